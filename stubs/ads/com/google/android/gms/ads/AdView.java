/*
 * Stand-in for Google Mobile Ads (not a copy of it): a placeholder of the banner's size that says
 * "Ad" and loads nothing. A tap opens the ad (onAdOpened); the ad closes (onAdClosed) when the
 * window next regains focus.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean opened;

    public AdView(Context context)
    {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setClickable(true);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
    }

    public void setAdSize(AdSize adSize)
    {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinWidth(Math.round(adSize.getWidth() * density));
        setMinHeight(Math.round(adSize.getHeight() * density));
    }

    public AdSize getAdSize()
    {
        return adSize;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        if (adListener != null) {
            opened = true;
            adListener.onAdOpened();
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && opened) {
            opened = false;
            adListener.onAdClosed();
        }
    }
}
