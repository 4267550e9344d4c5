/*
 * Turns one Component into its on-screen view by category: text, a web view for a link or premium
 * balance HTML, a map marker, a paged item list or grid, or a premium list of CTA buttons, each
 * with an optional premium background image. Web views are configured by setSmartWebView, whose
 * client sends every navigation through openURL. openURL dials, opens intents, starts item or form
 * screens, selects another component, runs an action CTA or loads the page in the web view. Lists
 * fetch further pages through loadList, loadListOnline, setLists and setReloadButton, triggered by
 * the reload button or by scrolling to the bottom. The static strReq, prefManager and flag_loading
 * are shared by every generated view, and later callbacks use whatever generateView set last.
 */
package com.milalia.gondesselaludihati.hlp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.form.FormViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.adpt.app.AppCTAListAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridInfoAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridSpaceAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListListAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListListDetailAdapter;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.CTAButton;
import com.milalia.gondesselaludihati.model.Component;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.widget.ExpandableHeightGridView;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentViewGenerator {
    private static final String TAG = ComponentViewGenerator.class.getSimpleName();

    /**
     * Copied once when this class is initialized; since they are primitives, later changes to the
     * SmartWebView fields are not reflected here unless these fields are reassigned.
     */
    static boolean ASWP_JSCRIPT = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_JSCRIPT;
    static boolean ASWP_MULFILE = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL = com.milalia.gondesselaludihati.hlp.SmartWebView.ASWP_EXTURL;

    /**
     * Replaced on each generateView call and by every list page request; adapters and CTA calls
     * built afterwards receive whichever request object is current.
     */
    private static StringRequest strReq;
    /**
     * Created by generateView and read by getParams for the language and by openURL's action CTAs,
     * so both need a prior generateView call.
     */
    private static PrefManager prefManager;

    /**
     * One flag serves all list components. It is true while a page request runs or once the last
     * page is reached, which stops the scroll listener from requesting again, and false when
     * another page may be loaded.
     */
    private static boolean flag_loading;
    private static final String TAG_LOAD_LIST = "load_list";

    private static final String TAG_LISTS = "lists";
    private static final String TAG_LIST = "list";
    /**
     * Serves both as the response key and as the POST parameter name for the page number.
     */
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_WEB_VIEW = "web_view";

    /**
     * Returns a blank View when the component or the inflater is null. Otherwise the category
     * picks the layout: 0 text, 3 or premium 5 web view, 2 map, 1 list, premium 4 CTA list. Any
     * other case, including 4 or 5 without premium, falls back to the text layout showing name and
     * attr1. colorIndex is only passed on to the list adapters.
     */
    public static View generateView(final Context context, ViewGroup parent, final Component component, final int colorIndex, final App app, StringRequest stringRequest) {
        prefManager = new PrefManager(context);
        strReq = stringRequest;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View componentView;
        if(component != null && vi != null) {
            // Default every component web view as null
            component.webView = null;
            // The tab reselect handler in AppLayoutGenerator checks webView, so a component
            // rebuilt here as a non-web category no longer reloads on reselect.
            component.loadingLayout = null;

            // Component Text
            if(component.category == 0) {
                componentView = vi.inflate(R.layout.ap_view_menu_txt, parent, false);

                TextView titleText = componentView.findViewById(R.id.component_title);
                TextView contentText = componentView.findViewById(R.id.component_content);
                titleText.setText(component.name);
                contentText.setText(component.attr1);

                // A background image needs both a background name and a premium app; the name is
                // appended to Utility.URL_COMP_BACKGROUND.
                if (component.background != null && app.premium_flag) {
                    final NestedScrollView frame = componentView.findViewById(R.id.component_frame);
                    String url_image = Utility.URL_COMP_BACKGROUND + component.background;
                    Glide.with(context)
                        .load(url_image)
                        .apply(Utility.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable,
                                                        Transition<? super Drawable> transition) {
                            // setBackground exists from API 16, so older versions skip the image.
                            // The alpha is the component's alpha converted by
                            // Utility.scaleToAlphaInt.
                            if(Build.VERSION.SDK_INT >= 16) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(component.alpha));
                            }
                            }
                        });
                }
            }
            // Component Link, or Balance when premium
            else if(component.category == 3 || (component.category == 5 && app.premium_flag)) {
                componentView = vi.inflate(R.layout.ap_view_menu_lnk, parent, false);
                final WebView webView = componentView.findViewById(R.id.web_view);
                RelativeLayout loadingLayout = componentView.findViewById(R.id.loading);

                // setAcceptThirdPartyCookies exists only from API 21, so older versions keep the
                // WebView's default cookie handling.
                if(Build.VERSION.SDK_INT >= 21) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }

                // attr2 controls zoom for web-view components. The link path below casts parent's
                // context to Activity, so parent must belong to an Activity.
                setSmartWebView(context, webView, loadingLayout, component.attr2);

                // For category 5, attr1 is an HTML template. {saldo} becomes the currency followed
                // by the balance formatted with the device locale's grouping; for example,
                // currency X and balance 1500000 in an English locale give "X 1,500,000". {nama}
                // and {username} fall back to the user_anonymous string when unset, and {userid}
                // falls back to "-".
                if(component.category == 5) {
                    // Fill the balance and user placeholders of the HTML template
                    String html = component.attr1.replace("{saldo}", String.format(Locale.getDefault(), "%s %s", app.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(app.balance_total)));
                    if(app.user_name != null) {
                        html = html.replace("{nama}", app.user_name);
                    } else {
                        html = html.replace("{nama}", context.getString(R.string.user_anonymous));
                    }
                    if(app.user_username != null) {
                        html = html.replace("{username}", app.user_username);
                    } else {
                        html = html.replace("{username}", context.getString(R.string.user_anonymous));
                    }
                    // The filled template is wrapped in a full page with a device-width viewport,
                    // an external stylesheet and rules for large text and images no wider than the
                    // screen. It is then loaded with an empty base URL.
                    html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + (app.user_view_uid != null ? html.replace("{userid}", app.user_view_uid) : html.replace("{userid}", "-")) + "</body></html>";
                    webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                } else {
                    // Open the link of the component
                    openURL((Activity) parent.getContext(), webView, loadingLayout, component.attr1);
                }
                // Set web view to component
                component.webView = webView;
                // Stored on the component so reselecting its tab can show the loading layout and
                // reload attr1.
                component.loadingLayout = loadingLayout;
            }
            // Component Map
            else if(component.category == 2) {
                componentView = vi.inflate(R.layout.ap_view_menu_map, parent, false);
                final MapView mapView = componentView.findViewById(R.id.map_view);
                // A MapView outside a map fragment needs its lifecycle forwarded; calling onCreate
                // with an empty Bundle and onResume right away lets it start drawing here.
                mapView.onCreate(new Bundle());
                mapView.onResume();
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // attr1 and attr2 hold latitude and longitude as decimal strings;
                        // parseDouble throws inside this callback on anything else. The zoom level
                        // comes from an integer resource.
                        Double lat = Double.parseDouble(component.attr1);
                        Double lng = Double.parseDouble(component.attr2);
                        LatLng point = new LatLng(lat, lng);
                        googleMap.addMarker(new MarkerOptions().position(point).title(component.name));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));
                        // The my-location layer is turned on only when fine or coarse location is
                        // already granted; no permission is requested here.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        googleMap.setMyLocationEnabled(true);
                    }
                });
            }
            // Component Lists
            else if(component.category == 1) {
                componentView = vi.inflate(R.layout.ap_view_menu_lst, parent, false);
                // Make sure there is an items
                if(component.Items.size() > 0) {
                    // With no items, no reload button or scroll loading is wired from here; the
                    // background below is still applied.
                    final FrameLayout frame_list = componentView.findViewById(R.id.frame_list);
                    final RelativeLayout loadingLayout = componentView.findViewById(R.id.reload_loading);
                    final Button reloadButton = componentView.findViewById(R.id.reload_button);
                    RelativeLayout footerLayout = componentView.findViewById(R.id.cart_summary_layout);
                    // The footer found as cart_summary_layout is recolored and then handed to the
                    // list adapters along with colorIndex.
                    Utility.changeBackgroundColor(context, footerLayout);

                    // Builds the first adapter from the items the component already holds; later
                    // pages go through setLists.
                    final AbsListView componentList = setListAdapter(context, frame_list, component, colorIndex, footerLayout, app);
                    reloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(context, loadingLayout, reloadButton, component, componentList, colorIndex, footerLayout, app);
                        }
                    });
                    // Shows the reload button only if currentPage is below numPage.
                    setReloadButton(loadingLayout, reloadButton, component);
                    // Clears the shared flag after whatever setReloadButton set, so this list's
                    // scroll listener is able to request a page.
                    flag_loading = false;

                    NestedScrollView nestedScrollView = componentView.findViewById(R.id.component_frame);
                    nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldscrollX, int oldscrollY) {
                            // Fires when the scroll reaches the exact bottom, where scrollY equals
                            // the content height minus the frame height; a 2000-px child in an
                            // 800-px frame triggers at scrollY 1200. flag_loading blocks a second
                            // request while one is running or after the last page.
                            if (Math.abs(scrollY) == Math.abs(v.getMeasuredHeight() - v.getChildAt(0).getMeasuredHeight())) {
                                if(!flag_loading) {
                                    loadList(context, loadingLayout, reloadButton, component, componentList, colorIndex, footerLayout, app);
                                }
                            }
                        }
                    });
                }
                // Add an background for the layout if available and premium
                if (component.background != null && app.premium_flag) {
                    final NestedScrollView frame = componentView.findViewById(R.id.component_frame);
                    String url_image = Utility.URL_COMP_BACKGROUND + component.background;
                    Glide.with(context)
                        .load(url_image)
                        .apply(Utility.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable,
                                                        Transition<? super Drawable> transition) {
                                if(Build.VERSION.SDK_INT >= 16) {
                                    frame.setBackground(drawable);
                                    frame.getBackground().setAlpha(Utility.scaleToAlphaInt(component.alpha));
                                }
                            }
                        });
                }
            }
            // Component CTA
            else if(component.category == 4 && app.premium_flag) {
                // Uses the same title, content and background handling as the text layout, and
                // also shows the CTA list in frame_list when the component has at least one CTA;
                // ctas must not be null here.
                componentView = vi.inflate(R.layout.app_view_component_cta, parent, false);
                TextView titleText = componentView.findViewById(R.id.component_title);
                TextView contentText = componentView.findViewById(R.id.component_content);
                titleText.setText(component.name);
                contentText.setText(component.attr1);
                // Check for image background
                if (component.background != null && app.premium_flag) {
                    final NestedScrollView frame = componentView.findViewById(R.id.component_frame);
                    String url_image = Utility.URL_COMP_BACKGROUND + component.background;
                    Glide.with(context)
                        .load(url_image)
                        .apply(Utility.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            if(Build.VERSION.SDK_INT >= 16) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(component.alpha));
                            }
                            }
                        });
                }
                FrameLayout frame_list = componentView.findViewById(R.id.frame_list);
                if(component.ctas.size() > 0) {
                    setCTAAdapter(context, frame_list, component, app);
                }
            }
            // Component Others
            else {
                componentView = vi.inflate(R.layout.ap_view_menu_txt, parent, false);
                TextView titleText = componentView.findViewById(R.id.component_title);
                TextView contentText = componentView.findViewById(R.id.component_content);
                titleText.setText(component.name);
                contentText.setText(component.attr1);
                // Check for image background
                if (component.background != null && app.premium_flag) {
                    final NestedScrollView frame = componentView.findViewById(R.id.component_frame);
                    String url_image = Utility.URL_COMP_BACKGROUND + component.background;
                    Glide.with(context)
                        .load(url_image)
                        .apply(Utility.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable,
                                                        Transition<? super Drawable> transition) {
                            if(Build.VERSION.SDK_INT >= 16) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(component.alpha));
                            }
                            }
                        });
                }
            }
        } else {
            componentView = new View(context);
        }
        return componentView;
    }

    /**
     * Applies the WebView settings, installs a download handler and sets a client that sends links
     * through openURL. Overview mode together with a wide viewport fits pages to the screen width.
     */
    private static void setSmartWebView(final Context context, final WebView myWebView, final RelativeLayout loadingLayout, String attr2) {
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);

        // A positive integer in attr2 turns zoom off entirely. Otherwise the built-in zoom
        // controls are on and ASWP_ZOOM decides whether zoom is supported; for example, "1"
        // disables zoom, while "0" or a non-number leaves it to ASWP_ZOOM.
        if (Utility.isInteger(attr2) && Integer.parseInt(attr2) > 0) {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        }
        else {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }

        // FOR JAVASCRIPT
        if (!ASWP_OFFLINE) {
            // In offline mode JavaScript is not set and stays at the WebView default, which is
            // off.
            webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        }

        webSettings.setSaveFormData(ASWP_SFORM);
        webSettings.setGeolocationEnabled(ASWP_LOCATION);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Replaces the whole user-agent string, so pages see this fixed value instead of the
        // platform's.
        webSettings.setUserAgentString("customapp");

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to the system DownloadManager with the page's cookies and user
                // agent attached, so the request carries the same session. The file name is
                // guessed from the URL, content disposition and MIME type, and the file is saved
                // under the public Downloads folder.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                //------------------------COOKIE!!------------------------
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                //------------------------COOKIE!!------------------------
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.dl_downloading));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The request is enqueued only when storage permission is granted; without it a
                // toast reports the failure and nothing is downloaded.
                if(Utility.isStoragePermissionGranted(context)) {
                    dm.enqueue(request);
                    Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        // API 21 and later also allow mixed content, letting HTTPS pages load HTTP resources; API
        // 19 and 20 only get the hardware layer.
        if(Build.VERSION.SDK_INT >= 21) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else if(Build.VERSION.SDK_INT >= 19) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Remove vertical scroll bar
        myWebView.setVerticalScrollBarEnabled(false);

        // The string override is called on older platforms and the request override on newer ones.
        // Both route the URL to openURL and return true, so the WebView does not follow the link
        // by itself; openURL calls loadUrl when the link is an ordinary page.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL((Activity) view.getContext(), myWebView, loadingLayout, url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openURL((Activity) view.getContext(), myWebView, loadingLayout, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pairs with openURL and the tab reselect handler, which hide the web view and
                // show the loading layout before loading.
                loadingLayout.setVisibility(View.GONE);
                myWebView.setVisibility(View.VISIBLE);
            }
        });

        // Use the activity's chrome client when available
        if(context instanceof AppViewActivity) {
            myWebView.setWebChromeClient(((AppViewActivity) context).getWebChromeClient());
        }
    }

    /**
     * Requests the next page only when Utility.isOnline reports a connection. Offline, it shows a
     * toast and leaves the reload button and loading layout as they are. context must be an
     * Activity.
     */
    private static void loadList(Context context, RelativeLayout loadingLayout, Button reloadButton, Component component, AbsListView componentList, int colorIndex, RelativeLayout footerLayout, App app) {
        if(Utility.isOnline((Activity) context)) {
            loadListOnline(context, loadingLayout, reloadButton, component, componentList, colorIndex, footerLayout, app);
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Method to send request and output it to ListView
    private static void loadListOnline(final Context context, final RelativeLayout loadingLayout, final Button reloadButton, final Component component, final AbsListView componentList, final int colorIndex, final RelativeLayout cartSummaryLayout, final App app) {
        // Shows the loading layout and sets flag_loading before sending, so scroll events cannot
        // start a second request. Every outcome (success, server error, bad JSON or network error)
        // ends in setReloadButton, which hides the loading layout and resets the flag from the
        // page counters.
        setLoadingLayout(loadingLayout, reloadButton);
        // The new request replaces the shared strReq, so the adapters that setLists creates for
        // this page receive this request object.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_VIEW_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    // Check for error node in json
                    if (!error) {
                        JSONObject lists;
                        JSONArray list;
                        // A successful response must contain lists with list, currentPage and
                        // numPage; a missing key lands in the JSONException handler. Items are
                        // updated before the counters, and the counters then decide the button
                        // state.
                        lists = jObj.getJSONObject(TAG_LISTS);
                        list = lists.getJSONArray(TAG_LIST);
                        setLists(context, component, list, componentList, colorIndex, cartSummaryLayout, app);
                        component.currentPage = lists.getInt(TAG_CURRENT_PAGE);
                        component.numPage = lists.getInt(TAG_NUM_PAGE);
                        setReloadButton(loadingLayout, reloadButton, component);
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST, Utility.TAG_LOG_ERROR, errorMsg));
                        setReloadButton(loadingLayout, reloadButton, component);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setReloadButton(loadingLayout, reloadButton, component);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));
                setReloadButton(loadingLayout, reloadButton, component);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<String, String>();
                // Sends the language, the component's view uid and its currentPage as it stands
                // before this response updates it.
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, component.view_uid);
                params.put(TAG_CURRENT_PAGE, String.valueOf(component.currentPage));
                return params;
            }
        };
        // Queued with the load_list tag, which Volley can use to cancel these requests as a group.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST);
    }

    /**
     * Rebuilds the items with Item.fromJsonAppListView from the existing items and the new JSON
     * array, then installs a fresh adapter. The adapter type follows the same attr1 codes as
     * setListAdapter: on a GridView, 2 is the info grid, 3 the space grid and anything else the
     * default grid; on a list, 4 is the detail list and anything else the plain list.
     */
    private static void setLists(Context context, Component component, JSONArray list, AbsListView componentList, int colorIndex, RelativeLayout cartSummaryLayout, App app) {
        component.Items = Item.fromJsonAppListView(component.Items, list);
        // Adapter based on the list view
        if(componentList instanceof GridView) {
            // Check if it's info grid
            if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 2) {
                componentList.setAdapter(new AppListGridInfoAdapter(context, R.layout.l_a_l_g_i, component.Items, strReq, app.premium_flag));
            }
            // Check if it's space grid
            else if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 3) {
                componentList.setAdapter(new AppListGridSpaceAdapter(context, R.layout.l_a_l_g_s, component.Items, strReq, app.premium_flag));
            }
            // Check if it's default grid
            else {
                componentList.setAdapter(new AppListGridAdapter(context, R.layout.l_a_l_g, component.Items, strReq, app.premium_flag));
            }
        } else {
            // Check if it's detail list
            if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 4) {
                componentList.setAdapter(new AppListListDetailAdapter(context, R.layout.lst_ap_lt_lt_detail, component.Items, colorIndex, cartSummaryLayout, strReq, app.premium_flag));
            } else {
                // List
                componentList.setAdapter(new AppListListAdapter(context, R.layout.lst_ap_lt_lt, component.Items, colorIndex, cartSummaryLayout, strReq, app.premium_flag));
            }
        }
    }

    /**
     * INVISIBLE keeps the button's space, so the views around it do not shift while loading.
     */
    private static void setLoadingLayout(RelativeLayout loadingLayout, Button reloadButton) {
        // Show the loading layout
        reloadButton.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        flag_loading = true;
    }

    /**
     * Example: currentPage 2 of numPage 3 shows the button and clears flag_loading, while 3 of 3
     * hides both views and sets the flag, which the scroll listener reads as nothing left to load.
     */
    private static void setReloadButton(RelativeLayout loadingLayout, Button reloadButton, Component component) {
        // Determine which to show: Load More button, or End of Result?
        if(component.currentPage < component.numPage) {
            // Show button
            reloadButton.setVisibility(View.VISIBLE);
            // Hide other
            loadingLayout.setVisibility(View.INVISIBLE);
            flag_loading = false;
        } else {
            // End of result, don't enable reloading
            reloadButton.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            flag_loading = true;
        }
    }

    /**
     * Offline, it only shows a toast. Otherwise it checks in this order: tel: opens the dialer,
     * the second scheme is parsed as an intent URI and started only if some activity can handle
     * it, and the maps prefix goes to Utility.openMapUrl. These three checks come before
     * Utility.isValidUrl. Valid URLs are then matched against the app's link prefixes, and
     * anything unmatched is loaded in the given web view.
     */
    private static void openURL(Activity activity, WebView webView, RelativeLayout loadingLayout, String url) {
        if(Utility.isOnline(activity)) {
            if(url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(intent);
            } else if(url.startsWith("whatsapp:")) {
                Intent sendIntent;
                try{
                    sendIntent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                    if(sendIntent.resolveActivity(activity.getPackageManager())!=null)
                    {
                        activity.startActivity(sendIntent);
                    }
                }catch (URISyntaxException e){
                    Log.e(TAG , e.getMessage());
                }
            } else if(url.startsWith("https://www.google.com/maps")) {
                Utility.openMapUrl(activity, url);
            } else if(Utility.isValidUrl(url)) {
                // The suffix after PATTERN_LINK_VIEW is the item view uid; ItemViewActivity is
                // started for a result with REQUEST_ITEM_VIEW.
                if(url.startsWith(Utility.PATTERN_LINK_VIEW)) {
                    String target_app_view_uid = url.substring(Utility.PATTERN_LINK_VIEW.length());

                    Intent intent = new Intent(activity, ItemViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, target_app_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                    activity.startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                }
                else if(url.startsWith(Utility.PATTERN_COMPONENT_VIEW)) {
                    // The suffix after PATTERN_COMPONENT_VIEW names the component to switch to;
                    // outside an AppViewActivity the link is ignored.
                    String target_component_view_uid = url.substring(Utility.PATTERN_COMPONENT_VIEW.length());
                    if(activity instanceof AppViewActivity) {
                        ((AppViewActivity) activity).selectComponent(target_component_view_uid);
                    }
                }
                else if(url.startsWith(Utility.PATTERN_ACTION_VIEW)) {
                    // Builds a CTA from the action URL. Exact matches set types 10, 8, 9, 13, 14,
                    // 16 and 17, the near-me and search patterns are prefixes followed by trailing
                    // data, and an unmatched action keeps the default type 10. The CTA runs with
                    // the shared prefManager and strReq and no Account.
                    CTAButton cta = new CTAButton();
                    cta.value = null;
                    // Admin action by default
                    cta.type = 10;

                    // Admin
                    if(url.equals(Utility.PATTERN_ACTION_ADMIN)) {
                        cta.type = 10;
                    }
                    // Top up
                    else if(url.equals(Utility.PATTERN_ACTION_TOPUP)) {
                        cta.type = 8;
                    }
                    // Withdraw
                    else if(url.equals(Utility.PATTERN_ACTION_WITHDRAW)) {
                        cta.type = 9;
                    }
                    // Near me, with an optional label after the pattern
                    else if(url.startsWith(Utility.PATTERN_ACTION_NEARME)) {
                        cta.type = 12;
                        // The label is whatever follows the pattern plus one separator character,
                        // and it is set only when at least one character follows; for the pattern
                        // followed by "/cafe", the label is "cafe".
                        if(url.length() > Utility.PATTERN_ACTION_NEARME.length()+1) {
                            cta.label = url.substring(Utility.PATTERN_ACTION_NEARME.length()+1);
                        }
                    }
                    // Cart
                    else if(url.equals(Utility.PATTERN_ACTION_CART)) {
                        cta.type = 13;
                    }
                    // Account
                    else if(url.equals(Utility.PATTERN_ACTION_ACCOUNT)) {
                        cta.type = 14;
                    }
                    // Search, with an optional value and label after the pattern
                    else if(url.startsWith(Utility.PATTERN_ACTION_SEARCH)) {
                        cta.type = 15;
                        // Uses the same offset as near-me, and the rest is split on slashes into
                        // value and label. For example, the pattern followed by "/shoes/Sale"
                        // gives value "shoes" and label "Sale", while the pattern followed by
                        // "/shoes" sets only the value; parts after the second are ignored.
                        if(url.length() > Utility.PATTERN_ACTION_SEARCH.length()+1) {
                            String value = url.substring(Utility.PATTERN_ACTION_SEARCH.length()+1);
                            if(value.length() > 0) {
                                // Split value and label on slash
                                String[] msParts = value.split("/");
                                if (msParts.length >= 1) {
                                    cta.value = msParts[0];
                                }
                                if (msParts.length >= 2) {
                                    cta.label = msParts[1];
                                }
                            }
                        }
                    }
                    // Register driver
                    else if(url.equals(Utility.PATTERN_ACTION_REGISTER_DRIVER)) {
                        cta.type = 16;
                    }
                    // Register partner
                    else if(url.equals(Utility.PATTERN_ACTION_REGISTER_PARTNER)) {
                        cta.type = 17;
                    }
                    Utility.CTAOnClick(activity, cta, prefManager, strReq, null);
                }
                // Open form view
                else if(url.startsWith(Utility.PATTERN_FORM_VIEW)) {
                    // The suffix after PATTERN_FORM_VIEW is the id passed to FormViewActivity as
                    // EXTRA_SELECTED_FORM_ID.
                    String app_view_uid = url.substring(Utility.PATTERN_FORM_VIEW.length());

                    Intent intent = new Intent(activity, FormViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, app_view_uid);
                    activity.startActivity(intent);
                }
                else {
                    // Shows the loading layout and hides the web view until onPageFinished
                    // reverses them.
                    loadingLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    webView.loadUrl(url);
                }
            } else {
                // An invalid URL only produces a debug log, and the current page stays as it is.
                Log.d(TAG_WEB_VIEW, activity.getString(R.string.wrong_url_format));
            }
        } else {
            Toast.makeText(activity, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the content of frame_list with a list or grid chosen by attr1: 1 the default grid,
     * 2 the info grid, 3 the space grid, 4 the detail list, and any other value, non-numeric
     * included, the plain list. Grids are expanded and take their column count from attr3 when it
     * is an integer string, otherwise 3; for example, "2" gives two columns and "abc" gives three.
     * Returns the AbsListView so setLists can swap its adapter after later pages.
     */
    public static AbsListView setListAdapter(Context context, FrameLayout frame_list, Component component, int colorIndex, RelativeLayout cartSummaryLayout, App app) {
        AbsListView componentList;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clear the content of frame list
        frame_list.removeAllViews();
        // Grid View
        if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 1) {
            View vList = vi.inflate(R.layout.ap_li_st_gr, null);
            frame_list.addView(vList);
            ExpandableHeightGridView grid_list = vList.findViewById(R.id.list_grid);
            grid_list.setExpanded(true);
            if(component.attr3 != null && Utility.isInteger(component.attr3)) {
                grid_list.setNumColumns(Integer.parseInt(component.attr3));
            } else {
                grid_list.setNumColumns(3);
            }
            grid_list.setAdapter(new AppListGridAdapter(context, R.layout.l_a_l_g, component.Items, strReq, app.premium_flag));
            componentList = grid_list;
        }
        // Info Grid View
        else if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 2) {
            View vList = vi.inflate(R.layout.ap_li_st_gr_in, null);
            frame_list.addView(vList);
            ExpandableHeightGridView grid_list = vList.findViewById(R.id.list_grid_info);
            grid_list.setExpanded(true);
            if(component.attr3 != null && Utility.isInteger(component.attr3)) {
                grid_list.setNumColumns(Integer.parseInt(component.attr3));
            } else {
                grid_list.setNumColumns(3);
            }
            grid_list.setAdapter(new AppListGridInfoAdapter(context, R.layout.l_a_l_g_i, component.Items, strReq, app.premium_flag));
            componentList = grid_list;
        }
        // Space Grid View
        else if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 3) {
            View vList = vi.inflate(R.layout.ap_li_st_gr_sp, null);
            frame_list.addView(vList);
            ExpandableHeightGridView grid_list = vList.findViewById(R.id.list_grid_space);
            grid_list.setExpanded(true);
            if(component.attr3 != null && Utility.isInteger(component.attr3)) {
                grid_list.setNumColumns(Integer.parseInt(component.attr3));
            } else {
                grid_list.setNumColumns(3);
            }
            grid_list.setAdapter(new AppListGridSpaceAdapter(context, R.layout.l_a_l_g_s, component.Items, strReq, app.premium_flag));
            componentList = grid_list;
        }
        // Detail List View
        else if(Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 4) {
            View vList = vi.inflate(R.layout.ap_li_st_li_de, null);
            frame_list.addView(vList);
            ListView list = vList.findViewById(R.id.list);
            list.setAdapter(new AppListListDetailAdapter(context, R.layout.lst_ap_lt_lt_detail, component.Items, colorIndex, cartSummaryLayout, strReq, app.premium_flag));
            componentList = list;
        }
        // List View
        else {
            View vList = vi.inflate(R.layout.ap_li_st_li, null);
            frame_list.addView(vList);
            ListView list = vList.findViewById(R.id.list);
            list.setAdapter(new AppListListAdapter(context, R.layout.lst_ap_lt_lt, component.Items, colorIndex, cartSummaryLayout, strReq, app.premium_flag));
            componentList = list;
        }
        return componentList;
    }

    /**
     * Replaces frame_list's content with the CTA list layout and binds component.ctas to an
     * AppCTAListAdapter, together with the app and the shared strReq that generateView set.
     */
    public static void setCTAAdapter(Context context, FrameLayout frame_list, Component component, App app) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clear the content of frame list
        frame_list.removeAllViews();
        View vList = vi.inflate(R.layout.app_cta_list, null);
        frame_list.addView(vList);
        ListView list = vList.findViewById(R.id.list);
        list.setAdapter(new AppCTAListAdapter(context, R.layout.list_app_cta_list, component.ctas, app, strReq));
    }
}
