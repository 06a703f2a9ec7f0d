package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's request, as Utils.loadBanner builds it.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
