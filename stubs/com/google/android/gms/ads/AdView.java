package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ads library's banner: an empty banner area that loads no ad.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
        setMinimumHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public boolean isLoading() {
        return request != null;
    }
}
