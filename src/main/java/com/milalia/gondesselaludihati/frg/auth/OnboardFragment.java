/*
 * Downloads onboarding slides from the server and shows them in a ViewPager with a circle
 * indicator, ending with a start button that hands control to the LgnAct login screen.
 * onCreateView inflates the layout, wires the listeners in init, reads the view uid, and sends the
 * GET request only on the first view creation. A successful JSON reply passes its "onboards" array
 * to setSlider, which builds the adapter and binds the indicator. onStop cancels a pending
 * request, and onStart sends it again if it was cancelled before any adapter was set. Each request
 * carries the bearer token and language from PrefManager as headers.
 */
package com.milalia.gondesselaludihati.frg.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.adpt.myapp.Onboard.MyAppOnboardAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Onboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardFragment extends Fragment {
    private static final String TAG = OnboardFragment.class.getSimpleName();

    private static final String TAG_VIEW_ONBOARD = "view_onboard";
    private static final String TAG_ONBOARDS = "onboards";

    private StringRequest strReq;
    private Context context;
    private View rootView;

    private PrefManager prefManager;

    /**
     * Kept on the fragment instance, not the view, so a re-created view does not send the request
     * again; later reloads come only from onStart.
     */
    private Boolean isFirst = true;

    private ViewHolder viewHolder;

    private String app_view_uid;

    private ArrayList<Onboard> onboards;
    private MyAppOnboardAdapter myAppOnboardAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onboard, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();

        // Must be read before viewOnboard, because viewOnboardOnline appends it to
        // Utility.URL_AUTH to build the request URL.
        app_view_uid = getString(R.string.app_view_uid);

        if (isFirst) {
            isFirst = false;
            viewOnboard();
        }

        return rootView;
    }

    private void init() {
        context = getContext();

        prefManager = new PrefManager(context);

        viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only acts when hosted by LgnAct, and calls popBackStack before openLogin, in
                // that order.
                if (getActivity() != null && getActivity() instanceof LgnAct) {
                    ((LgnAct) getActivity()).popBackStack();
                    ((LgnAct) getActivity()).openLogin();
                }
            }
        });

        // the start button only shows on the last page
        viewHolder.sliderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: with 4 slides getCount() is 4, so only position 3 shows the button, and
                // swiping back to 2 hides it again. The listener can only fire once setSlider has
                // given the pager an adapter.
                if (position == viewHolder.sliderPager.getAdapter().getCount() - 1) {
                    viewHolder.startButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.startButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.startButton);
    }

    private void viewOnboard() {
        // When offline on the first load no request is built, so strReq stays null and onStart
        // will not retry it.
        if (Utility.isOnline(getContext())) {
            viewOnboardOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOnboardOnline() {
        strReq = new StringRequest(Request.Method.GET, Utility.URL_AUTH + app_view_uid, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ONBOARD, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A missing success key throws JSONException, which is caught below and only
                    // logged. A successful reply with null data shows nothing and gives no
                    // message.
                    boolean success = jsonObject.getBoolean(Utility.TAG_SUCCESS);

                    if (success) {
                        if (!jsonObject.isNull(Utility.TAG_DATA)) {
                            JSONObject data = jsonObject.getJSONObject(Utility.TAG_DATA);

                            setSlider(data.getJSONArray(TAG_ONBOARDS));
                        }
                    } else {
                        String errorMsg = jsonObject.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ONBOARD, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ONBOARD, Utility.TAG_LOG_RESPONSE, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and only when a body came back; the user sees
                // no toast and the slider stays empty.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // getHeaders runs when Volley performs the request, so the token and language are
                // read from PrefManager at send time.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }
        };

        // The TAG_VIEW_ONBOARD tag is passed to AppController together with the request.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ONBOARD);
    }

    private void setSlider(JSONArray dataArray) {
        // Each call replaces the list and the adapter, so a reload after onStart rebuilds the
        // slider from scratch.
        onboards = Onboard.fromJson(dataArray);

        myAppOnboardAdapter = new MyAppOnboardAdapter(context, onboards);
        viewHolder.sliderPager.setAdapter(myAppOnboardAdapter);

        // The indicator is bound after setAdapter because it reads its page count from the pager's
        // current adapter.
        CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
        indicator.setViewPager(viewHolder.sliderPager);

        // with a single page there is no page change, so show the button right away
        if (onboards != null && onboards.size() < 2) {
            viewHolder.startButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // reload the slider when the earlier request was cancelled before it was shown
        if (strReq != null && strReq.isCanceled() && viewHolder.sliderPager.getAdapter() == null) {
            viewOnboard();
        }
    }

    @Override
    public void onStop() {
        // Volley does not deliver the response of a cancelled request, so setSlider never runs
        // while stopped; the adapter then stays null, which is what makes onStart reload.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Looks up the pager and start button once; onCreateView stores it as the root view's tag.
     */
    public static class ViewHolder {
        public ViewPager sliderPager;
        public Button startButton;

        public ViewHolder(View view) {
            sliderPager = view.findViewById(R.id.slider_pager);
            startButton = view.findViewById(R.id.btn_next);
        }
    }
}
