/*
 * Fetches one item from the server by the id in the launching intent, then adds the fragment that
 * matches the item's type. The parsed Item and its raw JSON are kept in fields; the JSON is saved
 * across re-creation and parsed back before super.onCreate, so a restored screen skips the network
 * call. Hosted fragments read the item through getItem, can register a WebView through setWebView,
 * and can use getWebChromeClient. That client's file picker completes in onActivityResult, and
 * back presses step through the registered WebView's history before leaving.
 */
package com.milalia.gondesselaludihati.act.item;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.frg.im.ItemViewBlogFragment;
import com.milalia.gondesselaludihati.frg.im.ItemViewCourrierFragment;
import com.milalia.gondesselaludihati.frg.im.ItemViewPPOBFragment;
import com.milalia.gondesselaludihati.frg.im.ItemViewPlaceFragment;
import com.milalia.gondesselaludihati.frg.im.ItemViewProductFragment;
import com.milalia.gondesselaludihati.frg.im.ItemViewServiceFragment;
import com.milalia.gondesselaludihati.frg.im.ItemViewWebFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.SmartWebView;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewActivity extends CustomActivity {
    private static final String TAG = ItemViewActivity.class.getSimpleName();

    /**
     * Used both as a log prefix and as the Volley queue tag for the fetch request.
     */
    private static final String TAG_VIEW_ITEM = "view_item";
    /**
     * POST parameter name for the id taken from the intent.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ITEM = "item";
    /**
     * Bundle key for the raw item JSON kept across re-creation.
     */
    private static final String KEY_SAVED_ITEM = "saved_item";

    /**
     * Request code that links onActivityResult back to the WebView file picker.
     */
    private static final int REQUEST_FILE_CHOOSER = 1;

    private PrefManager prefManager;
    /**
     * Kept so onDestroy can cancel a fetch that is still in flight.
     */
    private StringRequest strReq;

    private String view_uid;
    private Item item;
    /**
     * Raw JSON behind item; this string, not the Item object, is what onSaveInstanceState stores.
     */
    private String itemJson;

    private WebView webView;
    /**
     * Pending upload callback, non-null only between onShowFileChooser and the matching
     * onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate, so item is already set when fragments re-created during
        // super.onCreate call getItem. If parsing fails, item stays null and the item is fetched
        // again below.
        if (savedInstanceState != null) {
            itemJson = savedInstanceState.getString(KEY_SAVED_ITEM);
            if (itemJson != null) {
                try {
                    item = new Item(new JSONObject(itemJson), Item.FROM_ITEM_VIEW);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // Read on every creation, so a refetch after a failed or empty restore uses the same id.
        view_uid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        // A restored item means the fragment manager brings back the type fragment itself, so
        // neither the fetch nor openItem runs again.
        if (item == null) {
            viewItem();
        }
    }

    private void viewItem() {
        // When offline, only a toast is shown and the container stays empty, with no retry.
        if (Utility.isOnline(this)) {
            viewItemOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewItemOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    // The response must hold a boolean error flag; on false, an item object is
                    // read, and on true, an error message that is shown to the user.
                    if (!error) {
                        JSONObject itemObj = jObj.getJSONObject(TAG_ITEM);
                        item = new Item(itemObj, Item.FROM_ITEM_VIEW);
                        itemJson = itemObj.toString();
                        openItem();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(ItemViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed, and no fragment is added.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user sees no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_VIEW_UID, view_uid);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    private void openItem() {
        Fragment fragment;
        switch (item.type) {
            case Item.TYPE_PRODUCT:
                fragment = new ItemViewProductFragment();
                break;
            case Item.TYPE_SERVICE:
                fragment = new ItemViewServiceFragment();
                break;
            case Item.TYPE_BLOG:
                fragment = new ItemViewBlogFragment();
                break;
            case Item.TYPE_COURRIER:
                fragment = new ItemViewCourrierFragment();
                break;
            case Item.TYPE_PLACE:
                fragment = new ItemViewPlaceFragment();
                break;
            case Item.TYPE_PPOB:
                fragment = new ItemViewPPOBFragment();
                break;
            case Item.TYPE_LINK:
            case Item.TYPE_WIDGET:
                fragment = new ItemViewWebFragment();
                break;
            default:
                // An unknown type adds no fragment and leaves the screen empty.
                return;
        }
        // commitAllowingStateLoss is used because the response can arrive after
        // onSaveInstanceState, where a plain commit would throw an IllegalStateException.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Returns null until the fetch succeeds or a saved item is restored.
     */
    public Item getItem() {
        return item;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebChromeClient getWebChromeClient() {
        // A new client is built on each call, but all of them share the single filePathCallback
        // field.
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A still-pending callback is answered with null first, so the earlier picker
                // request is closed before the new one replaces it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Multiple selection and, below, location permission both follow SmartWebView
                // flags; returning true tells the WebView the app is handling the picker.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, SmartWebView.ASWP_MULFILE);
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // retain is false, so the grant or denial is not remembered for later requests
                // from the same origin.
                callback.invoke(origin, SmartWebView.ASWP_LOCATION, false);
            }
        };
    }

    public void finishFragment() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            // parseResult covers a single pick and a cancel (null). When several files were
            // chosen, ClipData replaces that result; for example, three picked files give a
            // three-element array.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared after answering, so the next onShowFileChooser starts without a stale
            // callback.
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Walks the registered WebView's history before leaving the activity; the up arrow below
        // reaches this same logic through onBackPressed.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored until an item has loaded, so a screen rotated before the response
        // arrives will fetch again.
        if (itemJson != null) {
            outState.putString(KEY_SAVED_ITEM, itemJson);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps the listeners from running against a destroyed activity.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
