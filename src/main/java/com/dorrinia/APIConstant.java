package com.dorrinia;

/**
 * The API's addresses. The base URL is a setting: the system property "api.base", else the API
 * server stand-in on this machine.
 */
public class APIConstant
{
    public static final String BASE_URL = System.getProperty("api.base", "http://localhost:8089/");
    public static final String API_FAQ = BASE_URL + "faq";
    public static final String API_WALLET = BASE_URL + "wallet";
}
