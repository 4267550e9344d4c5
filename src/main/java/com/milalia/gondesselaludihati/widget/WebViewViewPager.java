/*
 * A ViewPager that leaves horizontal drags to a registered WebView while that WebView can still
 * scroll that way, and turns the page only once the WebView reaches its edge.
 */
package com.milalia.gondesselaludihati.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

public class WebViewViewPager extends ViewPager {

    private WebView currentPageWebView;

    public WebViewViewPager(Context context) {
        super(context);
    }

    public WebViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPageWebView(WebView currentPageWebView) {
        this.currentPageWebView = currentPageWebView;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A positive dx (finger moving right) asks whether the WebView can scroll left, so the
        // direction is negated; with no WebView registered, only the default child check applies.
        if (currentPageWebView != null && currentPageWebView.canScrollHorizontally(-dx)) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
