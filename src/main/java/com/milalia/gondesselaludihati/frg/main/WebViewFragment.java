/*
 * Shows a web page inside a WebView and sends every navigation through one dispatcher, openURL.
 * The starting address comes from the host activity's intent extra. init sets up the WebView and
 * installs a client whose link handlers store the clicked address in the url field and call
 * openURL, then calls openURL itself. openURL picks a target by prefix: the dialer, a parsed
 * intent, a map helper, closing the activity, or loading the page in the WebView. The loading
 * overlay stays visible until onPageFinished hides it.
 */
package com.milalia.gondesselaludihati.frg.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.net.URISyntaxException;

public class WebViewFragment extends Fragment {
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Address most recently requested. init and both link handlers write it before each openURL
     * call, which reads it.
     */
    private String url;

    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        WebSettings webSettings = viewHolder.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Wide viewport plus overview mode fit pages laid out for a wide screen to the view when
        // first loaded, and built-in zoom lets the user enlarge them.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);

        // From Lollipop on, WebView refuses third-party cookies unless they are enabled per view,
        // so they are switched on there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView, true);
        }

        // Both overloads return true, so the WebView never navigates on its own. Each click goes
        // back through openURL, which may still show the page in this same WebView through
        // loadUrl.
        viewHolder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewFragment.this.url = url;
                openURL();
                return true;
            }

            // The request-based overload is the one called on Lollipop and newer; the string
            // overload serves older versions.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                WebViewFragment.this.url = request.getUrl().toString();
                openURL();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }
        });

        url = getActivity().getIntent().getStringExtra(Utility.EXTRA_URL);

        openURL();
    }

    /**
     * Checks run in this order, so a tel: address is dialed rather than loaded. "close" must match
     * exactly and finishes the host activity instead of loading anything.
     */
    private void openURL() {
        if (Utility.isOnline(getActivity())) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(intent);
            } else if(url.startsWith("whatsapp:")) {
                try {
                    // URI_INTENT_SCHEME parses the whole address into an Intent. Clearing the
                    // component and selector and adding the browsable category limit the launch to
                    // activities that accept browsable intents. resolveActivity skips the launch
                    // silently when none is installed.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (url.startsWith("https://www.google.com/maps")) {
                Utility.openMapUrl(getContext(), url);
            } else if (url.equals("close")) {
                getActivity().finish();
            } else if (Utility.isValidUrl(url)) {
                // The page stays hidden behind the loading layout until onPageFinished swaps the
                // two back.
                viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                viewHolder.webView.setVisibility(View.GONE);

                viewHolder.webView.loadUrl(url);
            } else {
                Toast.makeText(getContext(), R.string.wrong_url_format, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    public static class ViewHolder {
        public final WebView webView;
        public final RelativeLayout loadingLayout;

        public ViewHolder(View view, Activity activity) {
            webView = view.findViewById(R.id.web_view);
            loadingLayout = view.findViewById(R.id.loading);
        }
    }
}
