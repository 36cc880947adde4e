/*
 * Stand-in for Google Mobile Ads (not a copy of it): the ad events the app listens to.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    /** The ad's content opened over the app. */
    public void onAdOpened()
    {
    }

    /** The user came back to the app from the ad's content. */
    public void onAdClosed()
    {
    }
}
