/*
 * Shows a waiting screen while the server looks for a driver for an order, and polls until a
 * driver is assigned or one minute passes. onCreateView reads the order id and the driver and
 * partner flags from the host activity's intent, picks one of two layouts by the driver flag,
 * fills the texts in init, sends one find request and starts a 60-second countdown shown on the
 * finish button. The find response may carry check_duration in seconds; if it does,
 * checkOrderOnline is posted on the shared handler. Each check response then either finishes the
 * activity when driver_assigned_flag is 1, or schedules the next check with the delay it returns.
 * The countdown, the finish button and an assignment all end the screen by finishing the activity.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDriverFindFragment extends Fragment {
    private static final String TAG = OrderDriverFindFragment.class.getSimpleName();

    /**
     * Used both as log labels and as the Volley queue tags for the two requests.
     */
    private static final String TAG_DRIVER_FIND      = "driver_find";
    private static final String TAG_CHECK_ORDER      = "check_order";

    /**
     * Request parameter and response key names. unique_id and the flags are sent by both requests;
     * check_duration and driver_assigned_flag are read from the responses.
     */
    private static final String TAG_UNIQUE_ID        = "unique_id";
    private static final String TAG_CHECK_DURATION   = "check_duration";
    // Flag untuk driver
    private static final String TAG_DRIVER_FLAG      = "driver_flag";
    // Flag partner
    private static final String TAG_PARTNER_FLAG     = "partner_flag";
    // Flag admin
    private static final String TAG_ADMIN_FLAG       = "admin_flag";
    private static final String TAG_DRIVER_ASSIGNED_FLAG = "driver_assigned_flag";



    private PrefManager prefManager;
    /**
     * Holds only the most recently built request, so the cancels in onStop and onDestroy reach
     * that one alone.
     */
    private StringRequest strReq;
    /**
     * Runs the delayed poll runnables; onDestroy clears it with a null token, which removes every
     * runnable posted to it.
     */
    private final Handler handler = new Handler();
    private View rootView;

    private ViewHolder viewHolder;

    /**
     * Makes the first find request fire once per fragment instance; onDestroy sets it back to
     * true.
     */
    private Boolean isFirst = true;
    /**
     * Seconds shown on the finish button; starts at 60 and drops by one on each timer tick.
     */
    private int duration;
    /**
     * The button's layout label plus " (%d)", so a tick with duration 59 shows e.g. "Finish (59)".
     */
    private String finishText;

    /**
     * A value of 1 selects the driver layout and texts. Both flags default to 0 when the extra is
     * absent and are sent to the server as strings.
     */
    private int driverFlag;
    private int partnerFlag;
    private String unique_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // State comes from the host activity's intent, not from fragment arguments, so the
        // activity must carry these extras.
        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
        driverFlag = intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0);
        partnerFlag = intent.getIntExtra(Utility.EXTRA_PARTNER_FLAG, 0);


        if (driverFlag == 1) {
            rootView = inflater.inflate(R.layout.fragment_order_driver_find_driver, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_order_driver_find, container, false);
        }
        // The toolbar title is looked up in the activity and the other views in rootView, so the
        // activity must already have its layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);


        // Must run before driverFind, because init creates the prefManager that driverFind and the
        // request parameters use.
        init();

        if (isFirst) {
            isFirst = false;
            driverFind();
        }

        // Read after init, so it picks up the text set in the layout.
        finishText = viewHolder.finishButton.getText().toString() + " (%d)";
        duration = 60;

        // Ticks every 1000 ms over 60000 ms. onFinish closes the activity whether or not a driver
        // was found, and both callbacks check getActivity so nothing runs against a detached
        // fragment.
        new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (getActivity() != null) {
                    duration--;
                    viewHolder.finishButton.setText(String.format(finishText, duration));
                }
            }

            @Override
            public void onFinish() {
                if (getActivity() != null)
                    getActivity().finish();
            }
        }.start();

        return rootView;
    }

    /**
     * Inisialisasi semua ux
     */
    private void init() {

        prefManager = new PrefManager(getContext());

        // Each text fills its string resource's format with the driver word stored in preferences.
        viewHolder.toolbarText.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_title), prefManager.getTextDriver()));

        if (driverFlag == 1) {
            viewHolder.contentFirstDriver.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_driver_content_first), prefManager.getTextDriver()));
            viewHolder.contentSecondDriver.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_driver_content_second), prefManager.getTextDriver()));

        } else {
            viewHolder.contentFirst.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_content_first), prefManager.getTextDriver()));
            viewHolder.contentSecond.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_content_second), prefManager.getTextDriver()));
        }



        // Button
        Utility.changeBackgroundColor(getContext(), viewHolder.finishButton);
        // Only finishes the activity; any scheduled poll is dropped later in onDestroy.
        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

    }


    ///////////////////////////////
    ///////////////////////////////
    // Fungsi untuk cari driver //
    /////////////////////////////
    ///////////////////////////
    private void driverFind() {

        // Connectivity is checked first, then login. Either failure only shows a toast, no polling
        // starts, and the screen stays until the countdown ends.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                driverFindOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

    }

    private void driverFindOnline() {

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_DRIVER_FIND, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_DRIVER_FIND, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject responseObject = new JSONObject(response);

                    // An error flag only shows a toast and does not stop polling; check_duration
                    // is still read below.
                    if (responseObject.getBoolean(Utility.TAG_ERROR)) {
                        String errorMessage = responseObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DRIVER_FIND, Utility.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    // A missing or null check_duration starts no polling. For example,
                    // check_duration 5 schedules checkOrderOnline after 5 * 1000 = 5000 ms.
                    if (!responseObject.isNull(TAG_CHECK_DURATION) && getActivity() != null) {
                        int duration = responseObject.getInt(TAG_CHECK_DURATION);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkOrderOnline();
                            }
                        }, duration * 1000);
                    }

                } catch (JSONException e) {
                    // A malformed response is only printed, and the poll chain never starts.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged; nothing is retried or scheduled here.
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DRIVER_FIND, Utility.TAG_LOG_ERROR, errorMessage));
            }
        }) {
            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                // Flags go out as "0" or "1" strings.
                params.put(TAG_DRIVER_FLAG, String.valueOf(driverFlag));
                params.put(TAG_PARTNER_FLAG, String.valueOf(partnerFlag));
                // When the app_type integer resource is 3, admin_flag=1 is added; otherwise the
                // key is left out.
                if (getContext().getResources().getInteger(R.integer.app_type) == 3) {
                    params.put(TAG_ADMIN_FLAG, "1");
                }
                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(strReq, TAG_DRIVER_FIND);

    }

    /**
     * Each call sends one check, and its response decides whether to finish or to schedule the
     * next call. This forms a chain that goes on only while responses keep carrying
     * check_duration.
     */
    private void checkOrderOnline() {

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_CHECK_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_ORDER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Driver sudah ditetapkan -> tutup, selain itu cek lagi
                    if (!responseObject.isNull(TAG_DRIVER_ASSIGNED_FLAG) && responseObject.getInt(TAG_DRIVER_ASSIGNED_FLAG) == 1) {
                        if (getActivity() != null)
                            getActivity().finish();
                    } else if (!responseObject.isNull(TAG_CHECK_DURATION) && getActivity() != null) {
                        // Reached only when no driver is assigned. A missing check_duration ends
                        // polling here, leaving the countdown to close the screen.
                        int duration = responseObject.getInt(TAG_CHECK_DURATION);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkOrderOnline();
                            }
                        }, duration * 1000);
                    }



                } catch (JSONException e) {
                    // A malformed check response ends the poll chain, because no next check is
                    // scheduled.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed check is logged only and schedules no next check, so polling stops.
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ORDER, Utility.TAG_LOG_ERROR, errorMessage));

            }
        }) {
            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_DRIVER_FLAG, String.valueOf(driverFlag));
                params.put(TAG_PARTNER_FLAG, String.valueOf(partnerFlag));
                // The null check matters because this runs from a delayed poll, when the fragment
                // may no longer be attached.
                if (getContext() != null && getContext().getResources().getInteger(R.integer.app_type) == 3) {
                    params.put(TAG_ADMIN_FLAG, "1");
                }
                return params;
            }
        };

        // Queued through addToRequestQueueNoRetry, unlike the find request, which uses
        // addToRequestQueue.
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECK_ORDER);

    }


    @Override
    public void onStop() {
        // Only the latest request is cancelled here; posted handler callbacks stay until
        // onDestroy, so a scheduled check can still run while the fragment is stopped.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The null token removes every pending poll runnable before the last request is cancelled.
        handler.removeCallbacksAndMessages(null);
        if (strReq != null) strReq.cancel();
        super.onDestroy();
        // Set after super so the one-time find guard reads as unset again if this instance builds
        // a new view.
        isFirst = true;
    }


    /**
     * Looks up both the driver and the non-driver content views; init only touches the pair that
     * matches driverFlag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final Button finishButton;
        public final TextView contentFirstDriver;
        public final TextView contentSecondDriver;
        public final TextView contentFirst;
        public final TextView contentSecond;

        public ViewHolder(View view, Activity activity) {
            // The toolbar lives in the activity's layout, so it is looked up through the activity.
            this.toolbarText = activity.findViewById(R.id.toolbar_title);

            // Bawah
            this.finishButton = view.findViewById(R.id.button_finish);

            // Cari driver
            this.contentFirstDriver = view.findViewById(R.id.content_first_driver);
            this.contentSecondDriver = view.findViewById(R.id.content_second_driver);
            this.contentFirst = view.findViewById(R.id.content_first);
            this.contentSecond = view.findViewById(R.id.content_second);


        }
    }
}
