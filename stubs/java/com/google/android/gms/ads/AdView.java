/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, which needs the Google Play
 * services app): a banner view, usable from layouts, that loads no ad and so takes no room unless
 * given an exact size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
