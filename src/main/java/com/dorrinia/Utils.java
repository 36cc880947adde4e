package com.dorrinia;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;

/**
 * The app's shared state and helpers. MainActivity fills the screen size, user id, banner ids and
 * fonts when it starts; the screens read them.
 */
public class Utils
{
    public static int screenWidth, screenHeight;
    public static String userId;
    public static String balance;
    public static String GCM_ID = "";
    public static String incomeType = "Points";
    public static JSONArray bannerIds;
    public static Typeface font, fontDigital;

    public static boolean isClickable, isClickedOnFullScreen, isAdsClickable, isDialogCancelable;

    public static String internetErrorTitle = "No Internet Connection";
    public static String internetErrorMessage = "Please check your internet connection and try again.";
    public static String exceptionErrorTitle = "Something Went Wrong";
    public static String exceptionErrorMessage = "The server could not be reached. Please try again later.";

    /** Keeps the timer's start time, in milliseconds, in the app's preferences. */
    public static void setTimer(Context context, long millis)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putLong("timer", millis).apply();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showErrorDialog(Context context, String title, String message)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
