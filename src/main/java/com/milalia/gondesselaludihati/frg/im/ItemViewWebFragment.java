/*
 * Shows one Item inside a WebView, either as inline HTML or as a loaded URL, and turns each link
 * the page follows into a native action or a further page load. onCreateView builds the ViewHolder
 * and, on first creation only, takes the Item from the hosting ItemViewActivity and calls
 * loadItem. loadItem configures the WebView through setSmartWebView, then renders widget HTML
 * directly, fetches the account profile first when that HTML holds placeholders, or hands the
 * content to openURL as a URL. The isFirst flag links these paths: while it is still true, openURL
 * finishes the activity after an in-app redirect, so an item whose content is itself such a link
 * acts as a jump.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.form.FormViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.SmartWebView;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.CTAButton;
import com.milalia.gondesselaludihati.model.Item;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewWebFragment extends Fragment {

    /**
     * Log tags, and a JSON key read from the balance response; TAG_VIEW_ACCOUNT_BALANCE also names
     * the Volley request in the queue.
     */
    private static final String TAG_WEB_VIEW = "web_view";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_FLAG_LIKE = "flag_like";

    private static final String TAG = ItemViewBlogFragment.class.getSimpleName();

    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Shared by viewBalanceOnline, onStop (which cancels it) and the CTA handler in openURL, which
     * receives it as an argument.
     */
    private StringRequest strReq;

    private PrefManager prefManager;

    // Web view options taken from SmartWebView
    static boolean ASWP_JSCRIPT = SmartWebView.ASWP_JSCRIPT;
    /**
     * These are plain static copies read once when the class is initialized, so later changes to
     * SmartWebView's values are not seen here.
     */
    static boolean ASWP_MULFILE = SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS = SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR = SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM = SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM = SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE = SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL = SmartWebView.ASWP_EXTURL;

    /**
     * Set only when the host activity is an ItemViewActivity; loadItem and setSmartWebView read
     * its type, content, title and style.
     */
    private Item currentItem;

    /**
     * True until the first loadItem finishes, and reset in onDestroy; openURL uses it to tell the
     * initial load apart from later link clicks.
     */
    private Boolean isFirst = true;

    public ItemViewWebFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated without attaching, since the fragment manager adds the returned
        // view to the container itself.
        rootView = inflater.inflate(R.layout.frg_web,
                container,
                false);

        viewHolder = new ViewHolder(rootView,
                getActivity());

        rootView.setTag(viewHolder);

        init();

        // loadItem runs only on the first onCreateView; if the view is rebuilt while the fragment
        // instance survives, isFirst is false and the item is not loaded again.
        if (isFirst){
            if (getActivity() instanceof ItemViewActivity){
                currentItem = ((ItemViewActivity)getActivity()).getItem();
            }
            // isFirst is still true during this call, so a redirect URL reached from loadItem also
            // finishes the activity.
            loadItem();
            isFirst = false;
        }
        return rootView;

    }

    private void init(){
        prefManager = new PrefManager(getContext());
    }

    /**
     * Picks one of three render paths from the item type and content, after the WebView has been
     * configured.
     */
    private void loadItem(){

        viewHolder.toolbarText.setText(currentItem.title);

        // setAcceptThirdPartyCookies exists only from Lollipop on, so older devices keep the
        // default cookie policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(viewHolder.webView, true);
        }

        setSmartWebView();

        // Type 7 content is HTML; placeholders need the account profile first
        if(currentItem.type == Item.TYPE_WIDGET && (currentItem.content.contains("{saldo}") || currentItem.content.contains("{nama}") || currentItem.content.contains("{username}") || currentItem.content.contains("{userid}"))){
            // Rendering is deferred to the balance response; if the device is offline or the user
            // is not logged in, only a toast is shown and nothing is loaded.
            viewBalance();
        }else {
            if (currentItem.type == Item.TYPE_WIDGET){
                // Widget content without placeholders is wrapped in a fixed HTML shell with a
                // viewport meta tag, an external stylesheet and rules that cap images at the
                // screen width.
                viewHolder.webView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + currentItem.content + "</body></html>", "text/html", "UTF-8", "");
            }else {
                // Any other item type treats its content as a URL, so it goes through the same
                // routing as a tapped link.
                openURL(currentItem.content);
            }
        }

    }

    /**
     * Checks connectivity first, then login state, and starts the network request only when both
     * pass.
     */
    private void viewBalance() {
        if (Utility.isOnline(getActivity())){
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Volley Method
    // --------------------------------------------------
    private void viewBalanceOnline(){
        // POSTs the user token, language and app id to the balance endpoint; the listener fills
        // the item's placeholders from the returned profile and renders the result.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObject = new JSONObject(response);
                    // The error flag must be false for rendering; when it is true, the server's
                    // message is logged and shown as a toast instead.
                    if (!jObject.getBoolean(Utility.TAG_ERROR)) {

                        if (!jObject.isNull(TAG_PROFILE)) {
                            JSONObject profileObject = jObject.getJSONObject(TAG_PROFILE);
                            Account account = new Account(profileObject,
                                    8);
                            // Each placeholder is replaced everywhere it occurs; for example, with
                            // name "A" the content "Hi {nama}" becomes "Hi A", and {saldo} becomes
                            // the currency, a space and balance_total in the default locale's
                            // number format, such as 1500 shown as "1,500" in an English locale.
                            String content = currentItem.content.replace("{saldo}", String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total))).replace("{nama}",account.name).replace("{username}", account.username).replace("{userid}",account.view_uid);
                            viewHolder.webView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + content + "</body></html>", "text/html", "UTF-8", "");
                        }else{
                            // A null profile still renders the page, with {saldo} as "0", both
                            // name placeholders as the anonymous-user string and {userid} as "-".
                            String content = currentItem.content.replace("{saldo}", "0").replace("{nama}",getString(R.string.user_anonymous)).replace("{username}", getString(R.string.user_anonymous)).replace("{userid}","-");
                            viewHolder.webView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + content + "</body></html>", "text/html", "UTF-8", "");
                        }

                    } else {
                        // Error. Get the error message
                        String errorMsg = jObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; the page stays unrendered and no message is
                    // shown.
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; no toast is shown and the WebView is left as
                // it was.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, error.getMessage()));

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to item url
                Map<String, String> params = new HashMap<>();
                // Token and language are read from preferences when Volley builds the body, not
                // when the request is created.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                // Configuring the content language for output
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                // Return the parameters
                return params;
            }

        }; //Volley-end-response

        // Queued under the balance tag so the request can be identified in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onStop() {
        // Cancelling here stops Volley from delivering the response to a fragment that is no
        // longer visible; strReq is null if no balance request was ever made.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void setSmartWebView(){

        WebSettings webSettings = viewHolder.webView.getSettings();

        webSettings.setLoadWithOverviewMode(true);
        // Items with a positive style get no zooming at all; other items get the built-in
        // controls, and whether zoom is supported follows ASWP_ZOOM.
        if (currentItem.style>0) {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        }else{
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }
        // In offline mode this call is skipped entirely, so JavaScript keeps the WebView's default
        // setting rather than being set from ASWP_JSCRIPT.
        if(!ASWP_OFFLINE){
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
        webSettings.setUserAgentString("customapp");

        // Downloader for Web App
        viewHolder.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The request carries the page's cookies and user agent, so the download uses the
                // same session as the WebView.
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(getString(R.string.dl_downloading));
                // The same guessed file name is used as the notification title and as the file
                // name in the public Downloads folder.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // The request is enqueued only when storage permission is already granted;
                // otherwise the user gets a toast and the download is dropped.
                if (Utility.isStoragePermissionGranted(getContext())){
                    dm.enqueue(request);
                    Toast.makeText(getContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show(); //Let the user know the file is downloading

                }else{
                    Toast.makeText(getContext(), getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();

                }
            }
        });

        // Hardware layering applies from KitKat on, while mixed-content loading is set only from
        // Lollipop on, where the setting exists.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // only for Lollipop and newer versions
            viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        viewHolder.webView.setVerticalScrollBarEnabled(false);
        // Both overloads route every navigation through openURL and return true, so the WebView
        // never follows a link by itself.
        viewHolder.webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openURL(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner that openURL shows before loadUrl, and reveals the page.
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }
        });

        // The host activity supplies the chrome client and keeps a reference to this WebView.
        if(getContext() instanceof  ItemViewActivity){
            viewHolder.webView.setWebChromeClient(((ItemViewActivity)getContext()).getWebChromeClient());
            ((ItemViewActivity)getContext()).setWebView(viewHolder.webView);
        }


    }

    /**
     * Dispatches by prefix in a fixed order: dial links, WhatsApp intents, map links, then the
     * app's own link patterns among valid URLs, and finally a plain page load; if offline, nothing
     * is opened.
     */
    private void openURL(String url){

        if (Utility.isOnline(getActivity())){

            if (url.startsWith("tel:")){
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(dialIntent);
            }else if(url.startsWith("whatsapp:")){
                try{
                    // The URI is parsed as an intent and started only when some installed app
                    // resolves it; parse errors are only logged.
                    Intent whatsappIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (whatsappIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(whatsappIntent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }
            }else if(url.startsWith("https://www.google.com/maps")){
                Utility.openMapUrl(getContext(), url);
            }else if(Utility.isValidUrl(url)){
                    if (url.startsWith(Utility.PATTERN_LINK_VIEW)){
                        // The id is whatever follows the prefix; with prefix P and url P+"42", the
                        // new ItemViewActivity receives "42" and a flag saying it was opened from
                        // a link.
                        String selectedListViewID = url.substring(Utility.PATTERN_LINK_VIEW.length());
                        Intent intent = new Intent(getContext(), ItemViewActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, selectedListViewID);
                        intent.putExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                        if (getContext()!=null){
                            getContext().startActivity(intent);
                        }
                        // True only during the initial load, so an item whose content is such a
                        // link is replaced rather than stacked; links clicked later keep this
                        // screen open.
                        if (isFirst){
                            getActivity().finish();
                        }

                    }else if (url.startsWith(Utility.PATTERN_COMPONENT_VIEW)){
                        String component_view_uid = url.substring(Utility.PATTERN_COMPONENT_VIEW.length());
                        Intent intent = new Intent();
                        intent.putExtra(Utility.RESULT_MENU_VIEW_UID, component_view_uid);
                        // Passes the component id back to the activity's caller as its result and
                        // closes this screen, so the caller decides what to open.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }else if (url.startsWith(Utility.PATTERN_ACTION_VIEW)){
                        // Starts as type 10 with a null value, so an action URL matching none of
                        // the branches below is handled as type 10.
                        CTAButton ctaButton = new CTAButton();
                        ctaButton.value = null;
                        ctaButton.type = 10;
                        if(url.equals(Utility.PATTERN_ACTION_ADMIN)){
                            ctaButton.type = 10;
                        }else if(url.equals(Utility.PATTERN_ACTION_TOPUP)){
                            ctaButton.type = 8;
                        }else if (url.equals(Utility.PATTERN_ACTION_WITHDRAW)){
                            ctaButton.type = 9;
                        }else if (url.startsWith(Utility.PATTERN_ACTION_NEARME)){
                            ctaButton.type = 12;
                            // Text is taken only after the prefix and one separator character, and
                            // only when at least one character follows them.
                            if (url.length()>Utility.PATTERN_ACTION_NEARME.length()+1){
                                ctaButton.label = url.substring(Utility.PATTERN_ACTION_NEARME.length()+1);
                            }
                        }else if (url.equals(Utility.PATTERN_ACTION_CART)){
                            ctaButton.type = 13;
                        }else if(url.equals(Utility.PATTERN_ACTION_ACCOUNT)){
                            ctaButton.type = 14;
                        }else if(url.startsWith(Utility.PATTERN_ACTION_SEARCH)){
                            ctaButton.type = 15;
                            if (url.length()>Utility.PATTERN_ACTION_SEARCH.length()+1){
                                String categoryQuery = url.substring(Utility.PATTERN_ACTION_SEARCH.length()+1);
                                if (categoryQuery.length()>0) {
                                    // The text after the prefix and separator is split on "/": the
                                    // first part becomes the value and the second the label, so
                                    // "a/b" gives value "a" and label "b".
                                    String [] categoryQuerys = categoryQuery.split("/");
                                    if (categoryQuerys.length>=1){
                                        ctaButton.value = categoryQuerys[0];
                                    }

                                    if (categoryQuerys.length>=2){
                                        ctaButton.label = categoryQuerys[1];
                                    }
                                }
                            }
                        }else if(url.equals(Utility.PATTERN_ACTION_REGISTER_DRIVER)){
                            ctaButton.type = 16;
                        }else if(url.equals(Utility.PATTERN_ACTION_REGISTER_PARTNER)){
                            ctaButton.type = 17;
                        }
                        // The filled button and the shared request are handed to
                        // Utility.CTAOnClick, which carries out the action.
                        Utility.CTAOnClick(getContext(), ctaButton, prefManager, strReq, null);
                        if (isFirst){
                            getActivity().finish();
                        }
                    }else if (url.startsWith(Utility.PATTERN_FORM_VIEW)){
                        // The form id is the text after the form prefix, passed to
                        // FormViewActivity; this screen stays open.
                        String formId = url.substring(Utility.PATTERN_FORM_VIEW.length());
                        Intent intent = new Intent(getContext(), FormViewActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, formId);
                        getContext().startActivity(intent);
                    } else{
                        // Shows the loading layout and hides the WebView until onPageFinished
                        // swaps them back.
                        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                        viewHolder.webView.setVisibility(View.GONE);
                        viewHolder.webView.loadUrl(url);
                    }
            }else{
                // Strings that fail Utility.isValidUrl are only logged, so the user sees no
                // feedback.
                Log.d(TAG_WEB_VIEW, getString(R.string.wrong_url_format));
            }
        }else{
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resetting makes the next onCreateView of this instance load the item again.
        isFirst = true;
    }

    /**
     * Holds the views used by loading and routing; the toolbar title comes from the activity's
     * layout, not the fragment's, so the host activity must contain it.
     */
    public static class ViewHolder {
        public final RelativeLayout loadingLayout;
        public final TextView toolbarText;
        public final WebView webView;

        public ViewHolder(View view,
                          Activity mActivity) {
            toolbarText = mActivity.findViewById(R.id.toolbar_title);
            webView = view.findViewById(R.id.web_view);
            loadingLayout = view.findViewById(R.id.loading);
        }
    } // End-View-Holder

}
