package com.dorrinia.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrinia.Utils;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** DataLoader's HTTPS POST to the API server stand-in, whose certificate the JVM is told to trust. */
public class DataLoaderTest
{
    private static List<NameValuePair> pairs(String userId)
    {
        return new ArrayList<>(List.of(new BasicNameValuePair("user_id", userId)));
    }

    @Test
    public void postsPairsAppNameAndGcmIdWhenSet() throws Exception
    {
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(ApiServer.PASSWORD));
        HttpServer server = ApiServer.serve(ApiServer.https(0, Paths.get("stubs/server/localhost.p12")),
                new ApiServer(Paths.get("stubs/server/data")));
        String url = "https://localhost:" + server.getAddress().getPort() + "/wallet";
        try {
            Utils.GCM_ID = "";
            HttpResponse response = new DataLoader().secureLoadData(url, pairs("u100"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertTrue(EntityUtils.toString(response.getEntity()).contains("\"total_credit\":\"1,250\""));
            assertEquals(Map.of("user_id", "u100", "app_name", "click_cash_miner"), ApiServer.lastForm);

            Utils.GCM_ID = "gcm-42";
            new DataLoader().secureLoadData(url, pairs("u200"));
            assertEquals(Map.of("user_id", "u200", "gcm_id", "gcm-42", "app_name", "click_cash_miner"), ApiServer.lastForm);

            new DataLoader().secureLoadData(url, pairs("Zo\u00eb"));
            assertEquals("Zo\u00eb", ApiServer.lastForm.get("user_id"));
        } finally {
            Utils.GCM_ID = "";
            server.stop(0);
        }
    }
}
