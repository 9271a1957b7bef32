/*
 * Ad stand-in (play-services-ads is not served here): a banner view that the layout inflates.
 * It reaches no network: loadAd keeps the request and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        adRequest = request;
    }

    /** Stand-in only: the request last loaded, for tests. */
    public AdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * This body and those of resume and destroy are empty here, while the real AdView pauses,
     * resumes or releases its ad loading.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
