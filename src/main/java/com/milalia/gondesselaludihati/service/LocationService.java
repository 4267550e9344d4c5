/*
 * Tracks the device location in a started service and reports each fix to the server as the
 * driver's position. onStart builds a fused location request from the stored update duration and
 * connects a GoogleApiClient; once connected, fixes reach onLocationChanged, which posts them with
 * Volley when the device is online, the user is logged in and the stored update-location-active
 * flag is off. The reply can store driver coordinates in PrefManager and carry a new
 * check_duration that rebuilds the request at that rate.
 */
package com.milalia.gondesselaludihati.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LocationService.class.getSimpleName();
    private static final int LOCATION_FOREGROUND_ID = 12345;
    private static final long INTERVAL = 1000;
    private static final long FASTEST_INTERVAL = 1000;
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_RESULT = "result";
    private static final String TAG_CHECK_DURATION = "check_duration";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";
    private PrefManager prefManager;
    private StringRequest strReq;
    GoogleApiClient mGoogleApiClient;
    public boolean locationCheck = false;
    Location mCurrentLocation;
    String mLastUpdateTime;
    /**
     * Interval in seconds used by the current location request; the server's check_duration is
     * compared with it to decide whether the request must be rebuilt.
     */
    private int check_duration = 5;
    LocationRequest mLocationRequest; //location request to get location updates

    //create location request for specified interval
    protected void createLocationRequest(int interval, int fastest_interval) {
        // Both arguments are seconds and are turned into milliseconds, e.g. an interval of 5 gives
        // updates every 5000 ms; recording check_duration here keeps it in step with the active
        // request.
        check_duration = interval;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval * 1000);
        mLocationRequest.setFastestInterval(fastest_interval * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefManager = new PrefManager(this);
        locationCheck = false;
        // getNotification uses NotificationChannel, which exists only from Android O, so the
        // foreground start and the channel are limited to those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(LOCATION_FOREGROUND_ID, getNotification());
        }
    }

    private Notification getNotification() {
        NotificationChannel channel = new NotificationChannel("CUSTOM_NOTIFICATION", "Custom Notification", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager service = getSystemService(NotificationManager.class);
        service.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "CUSTOM_NOTIFICATION");
        return builder.build();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if(isGooglePlayServicesAvailable()) {
            int interval = prefManager.getUpdateLocationDuration();
            createLocationRequest(interval, interval);
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            locationCheck = true;
            // connect() returns before the connection completes, so isConnected is usually still
            // false here and updates then start from onConnected.
            mGoogleApiClient.connect();
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    public void onDestroy() {
        // Cancelling the pending request keeps its response handler from running after the service
        // is gone; only the most recent request is held in strReq.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
        // Without Play services mGoogleApiClient is never built, so this guard keeps onDestroy
        // from calling it on null.
        if (locationCheck) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        //the google api is connected, start location updates
        if (locationCheck) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Updates are requested only if fine or coarse location permission is granted; otherwise the
     * call is skipped silently and onLocationChanged never runs.
     */
    protected void startLocationUpdates() {
        // Request location updates
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //request location updates with location request
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix and the time it arrived, in the default locale's time format,
        // before forwarding it.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateLocation(location);
    }

    private void updateLocation(Location location) {
        if (Utility.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                if (location != null) {
                    // A location is posted only when every check passes, and only while the stored
                    // update-location-active flag is false; otherwise the fix is dropped.
                    if (!prefManager.getUpdateLocationActive()) {
                        updateDriverLocationOnline(location);
                    }
                }
            }
        }
    }

    private void updateDriverLocationOnline(final Location location) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.isNull(TAG_RESULT)) {
                        JSONObject result = jsonObject.getJSONObject(TAG_RESULT);
                        if (!result.isNull(TAG_ACCOUNT)) {
                            JSONObject accountObject = result.getJSONObject(TAG_ACCOUNT);
                            // Driver coordinates are stored only when both are present, e.g. a
                            // reply with only driver_lat leaves the stored location unchanged.
                            if (!accountObject.isNull(TAG_DRIVER_LAT) && !accountObject.isNull(TAG_DRIVER_LNG)) {
                                prefManager.setDriverLocation(accountObject.getString(TAG_DRIVER_LAT), accountObject.getString(TAG_DRIVER_LNG));
                            }
                        }
                    }
                    // A changed check_duration restarts tracking at the new rate: with 5 active
                    // and 10 received, updates stop, a 10000 ms request is built and updates
                    // resume if the client is connected; an equal value changes nothing.
                    if (!jsonObject.isNull(TAG_CHECK_DURATION)) {
                        int interval = jsonObject.getInt(TAG_CHECK_DURATION);
                        if (check_duration != interval) {
                            check_duration = interval;
                            stopLocationUpdates();
                            createLocationRequest(check_duration, check_duration);
                            locationCheck = true;
                            if (mGoogleApiClient.isConnected()) {
                                startLocationUpdates();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply ends handling at the failing step, so driver coordinates
                    // may already be saved while a new interval is not applied.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                // Coordinates are sent as decimal strings from String.valueOf; without a location
                // only the token, language and app id would be sent.
                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }
                return params;
            }
        };
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    protected void stopLocationUpdates() {
        // Fused API calls need a connected client, so updates are removed only when it is
        // connected and was built by onStart.
        if (locationCheck && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
