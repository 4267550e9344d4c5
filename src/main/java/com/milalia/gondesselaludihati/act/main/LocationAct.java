/*
 * Tracks the device position and, for each location fix, posts it with the order id to the order
 * location endpoint, then draws the driver and customer positions from the reply as map markers. A
 * subclass supplies the map and order through init, which builds a fused-location request and a
 * Google API client. Updates normally begin in onConnected and follow the activity lifecycle. The
 * reply can also signal a driver assignment, which calls refreshDriver on an OrderDetailActivity,
 * and can change the polling interval, which rebuilds the location request. locationCheck, the two
 * markers, driver_assigned_flag and check_duration are state shared across these callbacks.
 */
package com.milalia.gondesselaludihati.act.main;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.Order;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAct extends CustomActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LocationAct.class.getSimpleName();
    private static final String TAG_LOCATION_UPDATE_ORDER = "location_update_order";
    private static final String TAG_ORDER = "order";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_DRIVER_ASSIGNED_FLAG = "driver_assigned_flag";
    private static final String TAG_CHECK_DURATION = "check_duration";
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    private static final long INTERVAL = 5 * 1000;
    private static final long FASTEST_INTERVAL = 5 * 1000;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    Location mCurrentLocation;
    String mLastUpdateTime;
    /**
     * Becomes true only in init once mGoogleApiClient exists; onStart, onResume, onDestroy and
     * onConnected check it first, so an activity that never calls init does not touch a null
     * client.
     */
    public boolean locationCheck = false;
    private GoogleMap mMap;
    private PrefManager prefManager;
    /**
     * Each marker stays null until the first reply with usable coordinates creates it; later
     * replies only move the existing marker.
     */
    private Marker customerMarker, driverMarker;
    private String order_unique_id;
    private StringRequest strReq;
    private Order order;
    /**
     * driver_assigned_flag starts at -1 so the first reply only records the server value and is
     * never taken as a new assignment; check_duration is the polling period in seconds, 5 until
     * the server sends another.
     */
    private int driver_assigned_flag = -1, check_duration = 5;

    /**
     * Both arguments are seconds and are turned into milliseconds; with the default 5 the request
     * asks for high-accuracy fixes every 5000 ms and no faster than 5000 ms. The new request only
     * takes effect when startLocationUpdates hands it to the fused API, so the reply handler stops
     * the old updates before rebuilding it.
     */
    protected void createLocationRequest(int checkDuration, int minCheckDuration) {
        check_duration = checkDuration;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(check_duration * 1000);
        mLocationRequest.setFastestInterval(minCheckDuration * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);

        // Reset here so onStart, onResume and onDestroy skip the API client until init has created
        // it.
        locationCheck = false;
    }

    /**
     * Called by the subclass with a ready map; it clears both markers so the first reply after
     * this call draws fresh ones. If Play services are not available, no client is built and no
     * updates are requested.
     */
    public void init(GoogleMap map, String orderUniqueId, Order o) {
        mMap = map;
        order_unique_id = orderUniqueId;
        order = o;
        customerMarker = null;
        driverMarker = null;

        if (isGooglePlayServicesAvailable()) {
            createLocationRequest(check_duration, check_duration);
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            locationCheck = true;
            // connect() returns before the connection completes, so isConnected is usually still
            // false here and updates normally start from onConnected instead.
            mGoogleApiClient.connect();
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects after the activity comes back from onStop; if the client already reports
        // connected, updates are restarted at once.
        if (locationCheck) {
            mGoogleApiClient.connect();
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling the queued POST keeps its listener from touching the markers and the map
        // after the activity stops; strReq holds only the most recent request.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so an activity whose init never ran does not touch a null client.
        if (locationCheck) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for any other status it shows the Play
     * services error dialog, when one exists for that status, and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (locationCheck) {
            startLocationUpdates();
        }
    }

    /**
     * The update-active preference is set before the permission check, so it is true even when
     * permission is missing and the method returns after asking for it. This class is passed as
     * the LocationListener, so each fix arrives in onLocationChanged.
     */
    protected void startLocationUpdates() {
        prefManager.setUpdateLocationActive(true);
        // Goes ahead if either fine or coarse location is granted; only when both are denied does
        // it ask for both.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION);
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is kept and sent to the server right away, so the POST rate follows the
        // interval of the location request.
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateLocationOrder();
    }

    private void updateLocationOrder() {
        // Skips the upload when there is no fix yet, when Utility.isOnline returns false, or when
        // prefManager.isLoggedIn returns false.
        if (mCurrentLocation != null && Utility.isOnline(this) && prefManager.isLoggedIn()) {
            updateLocationOrderOnline(String.valueOf(mCurrentLocation.getLatitude()), String.valueOf(mCurrentLocation.getLongitude()));
        }
    }

    private void updateLocationOrderOnline(final String lat, final String lng) {
        // Each call replaces strReq, so onStop can cancel only the newest request.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_LOCATION_UPDATE_ORDER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOCATION_UPDATE_ORDER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject obj = new JSONObject(response);
                    // The rest of the reply is ignored unless the error flag is false and an order
                    // object is present.
                    if (!obj.getBoolean(Utility.TAG_ERROR)) {
                        if (!obj.isNull(TAG_ORDER)) {
                            JSONObject orderObj = obj.getJSONObject(TAG_ORDER);
                            // Coordinates are checked for JSON null and for the literal text
                            // "null", because getDouble on that text would throw and skip
                            // everything after it in the reply.
                            if (!orderObj.isNull(TAG_DRIVER_LAT) && !orderObj.getString(TAG_DRIVER_LAT).equals("null") &&
                                    !orderObj.isNull(TAG_DRIVER_LNG) && !orderObj.getString(TAG_DRIVER_LNG).equals("null")) {
                                // A missing courier type is taken as 0 and is then matched against
                                // the Item constants like any other value.
                                int courrier_type = 0;
                                if (!orderObj.isNull(TAG_COURRIER_TYPE)) {
                                    courrier_type = orderObj.getInt(TAG_COURRIER_TYPE);
                                }
                                LatLng driver = new LatLng(orderObj.getDouble(TAG_DRIVER_LAT), orderObj.getDouble(TAG_DRIVER_LNG));
                                if (driverMarker == null) {
                                    final MarkerOptions driverMarkerOptions = new MarkerOptions().position(driver);
                                    if (order.driver_operator != null) {
                                        driverMarkerOptions.title(order.driver_operator);
                                    } else {
                                        driverMarkerOptions.title(getString(R.string.item_view_courrier_driver));
                                    }
                                    if (order.driver_icon != null) {
                                        // With a driver icon name the marker is added only when
                                        // Glide delivers the bitmap, so driverMarker stays null
                                        // until then and the marker appears later than the reply.
                                        Glide.with(LocationAct.this).asBitmap().load(Utility.URL_APP_DRIVER_ICON + order.driver_icon).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                driverMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(resource));
                                                driverMarker = mMap.addMarker(driverMarkerOptions);
                                            }
                                        });
                                    } else {
                                        // Without a custom icon, the courier type picks a bundled
                                        // drawable; any value not listed gets the generic driver
                                        // circle.
                                        if (courrier_type == Item.COURRIER_TYPE_CAR) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_MINI_TRUCK) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_truck_mini_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_TRUCK) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_truck_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_MINI_BUS) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_mini_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_BUS) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_TRICYCLE) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tricycle_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_SERVICE) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_service_circle));
                                        } else if (courrier_type == Item.COURRIER_TYPE_OTHER) {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_circle));
                                        } else {
                                            driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_circle));
                                        }
                                        driverMarker = mMap.addMarker(driverMarkerOptions);
                                    }
                                } else {
                                    // Later replies move the same marker instead of adding another
                                    // one.
                                    driverMarker.setPosition(driver);
                                }
                            }

                            // The customer position uses the same null and "null" checks; its
                            // marker is created once with the person icon and is moved after that.
                            if (!orderObj.isNull(TAG_CUSTOMER_LAT) && !orderObj.getString(TAG_CUSTOMER_LAT).equals("null") &&
                                    !orderObj.isNull(TAG_CUSTOMER_LNG) && !orderObj.getString(TAG_CUSTOMER_LNG).equals("null")) {
                                LatLng customer = new LatLng(orderObj.getDouble(TAG_CUSTOMER_LAT), orderObj.getDouble(TAG_CUSTOMER_LNG));
                                if (customerMarker == null) {
                                    final MarkerOptions customerMarkerOptions = new MarkerOptions().position(customer).title(getString(R.string.item_view_courrier_customer)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person));
                                    customerMarker = mMap.addMarker(customerMarkerOptions);
                                } else {
                                    customerMarker.setPosition(customer);
                                }

                            }
                            // Example: replies with flags 0 and then 1 call refreshDriver once,
                            // and more replies of 1 call it no more. A first reply of 1 only moves
                            // the stored flag from -1 to 1, so it does not refresh.
                            if (!orderObj.isNull(TAG_DRIVER_ASSIGNED_FLAG)) {
                                int assignedFlag = orderObj.getInt(TAG_DRIVER_ASSIGNED_FLAG);
                                // A driver has just been assigned: reload the driver details
                                if (driver_assigned_flag == 0 && assignedFlag == 1) {
                                    // refreshDriver is called only when this activity is an
                                    // OrderDetailActivity; other subclasses skip it.
                                    if (LocationAct.this instanceof OrderDetailActivity) {
                                        ((OrderDetailActivity) LocationAct.this).refreshDriver();
                                    }
                                }
                                driver_assigned_flag = assignedFlag;
                            }

                            // check_duration is read from the top-level reply, not from the order
                            // object, but only when an order is present. Example: a reply of 10
                            // while the current value is 5 removes the updates, rebuilds the
                            // request at 10000 ms and restarts it if the client is connected; a
                            // reply equal to the current value changes nothing.
                            if (!obj.isNull(TAG_CHECK_DURATION)) {
                                int checkDuration = obj.getInt(TAG_CHECK_DURATION);
                                if (check_duration != checkDuration) {
                                    check_duration = checkDuration;
                                    stopLocationUpdates();
                                    createLocationRequest(check_duration, check_duration);
                                    locationCheck = true;
                                    if (mGoogleApiClient.isConnected()) {
                                        startLocationUpdates();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing error field ends up here; markers and flags
                    // keep whatever was set before the parse failed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next location fix sends a new request.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOCATION_UPDATE_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                params.put(TAG_LAT, lat);
                params.put(TAG_LNG, lng);
                params.put(TAG_ORDER_UNIQUE_ID, order_unique_id);

                return params;
            }

        };

        // Queued through the shared AppController instance under the TAG_LOCATION_UPDATE_ORDER
        // tag.
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_LOCATION_UPDATE_ORDER);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                } else {
                    if (locationCheck) {
                        startLocationUpdates();
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void stopLocationUpdates() {
        // The preference is cleared every time, while removal from the fused API happens only when
        // locationCheck is set and the client is connected.
        prefManager.setUpdateLocationActive(false);
        if (locationCheck && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts updates on return to the foreground when the client is connected; onPause
        // leaves updates running.
        if (locationCheck && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }
}
