/*
 * Stand-in for Google Mobile Ads (not a copy of it): a request carries nothing, as no ad is loaded.
 */
package com.google.android.gms.ads;

public final class AdRequest
{
    private AdRequest()
    {
    }

    public static final class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
