/*
 * Serves as the application object: on start it stores itself in a static instance, turns on
 * WebView cookie acceptance, configures Firebase from string resources and subscribes to a
 * messaging topic. It also owns one lazily created Volley queue, and its add methods tag each
 * request, turn off response caching and choose a timeout policy before queuing it.
 */
package com.milalia.gondesselaludihati.hlp;

import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milalia.gondesselaludihati.R;

import java.util.concurrent.TimeUnit;

public class AppController extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static AppController mInstance;
    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue mRequestQueue;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public void onCreate() {
        super.onCreate();
        // Must come before initializeFirebase, which reads its resources through this static
        // instance.
        mInstance = this;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        initializeFirebase();
    }

    private static void initializeFirebase() {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(mInstance.getString(R.string.firebase_api_key))
                .setApplicationId(mInstance.getString(R.string.firebase_application_id))
                .build();
        FirebaseApp.initializeApp(mInstance.getApplicationContext(), options);
        // Runs after initializeApp, so FirebaseMessaging uses the default app configured just
        // above.
        FirebaseMessaging.getInstance().subscribeToTopic(Utility.TAG_FIREBASE_TOPIC);
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and then reused by every later call.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class TAG, so these requests can still be grouped
        // and cancelled by tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);
        // Each attempt gets 60000 ms (60 s), and retry rethrows the error, so Volley reports the
        // first failure to the error listener without another attempt.
        req.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueueLong(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);
        // Same as addToRequestQueue, but each attempt gets 3600000 ms (one hour), and failures
        // still surface after the first attempt.
        req.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 3600000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        getRequestQueue().add(req);

    }

    public <T> void addToRequestQueueNoRetry(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);

        int socketTimeout = 20;
        // 20 s becomes 20000 ms; DefaultRetryPolicy with one retry and a backoff multiplier of 1
        // allows a second attempt whose timeout grows to 40000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(socketTimeout), 1, 1f));

        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Keeps the request's own retry policy and changes only the tag and the cache setting.
        req.setTag(TAG);
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }
}
