package com.dorrinia.https;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** Apache's SSLSocketFactory over the given SSLContext. */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
    public CustomSSLSocketFactory(SSLContext context)
    {
        super(context);
    }
}
