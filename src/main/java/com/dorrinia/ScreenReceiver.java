package com.dorrinia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Screen off clears Utils.isClickable, as Home does; screen on starts the timer again. */
public class ScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Utils.isClickable = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Utils.setTimer(context, System.currentTimeMillis());
        }
    }
}
