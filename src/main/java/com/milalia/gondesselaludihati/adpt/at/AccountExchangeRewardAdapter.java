/*
 * RecyclerView adapter that shows each Point's cost and reward, formatted for the default locale,
 * with an exchange button. Tapping the button disables it and POSTs to the exchange URL with the
 * point's unique_id appended, sending a bearer token and language as headers. A reply with success
 * true shows its message and calls the fragment's viewBalance. The button is re-enabled once any
 * reply or error arrives. Each exchange overwrites the strReq field, so it refers only to the
 * latest request.
 */
package com.milalia.gondesselaludihati.adpt.at;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.at.AccountExchangeRewardFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Point;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewards the user can exchange points for; exchanging refreshes the point balance of the fragment.
 */

public class AccountExchangeRewardAdapter extends RecyclerView.Adapter<AccountExchangeRewardAdapter.ViewHolder> {
    private static final String TAG = AccountExchangeRewardAdapter.class.getSimpleName();
    private static final String TAG_EXCHANGE_REWARD = "exchange_reward";

    private Context context;
    private ArrayList<Point> points;
    private AccountExchangeRewardFragment fragment;
    private PrefManager prefManager;
    /**
     * Reassigning this field replaces only the adapter's copy of the reference; the variable the
     * caller passed in keeps whatever it held.
     */
    private StringRequest strReq;

    public AccountExchangeRewardAdapter(Context context, ArrayList<Point> points, AccountExchangeRewardFragment fragment, PrefManager prefManager, StringRequest strReq) {
        this.context = context;
        this.points = points;
        this.fragment = fragment;
        this.prefManager = prefManager;
        this.strReq = strReq;
    }

    /**
     * Caches the two text views and the button of one row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView pointsText;
        public final TextView rewardText;
        public final Button exchangeButton;

        public ViewHolder(View view) {
            super(view);
            pointsText = view.findViewById(R.id.points);
            rewardText = view.findViewById(R.id.reward);
            exchangeButton = view.findViewById(R.id.button_exchange);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_account_exchange_reward, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // final so the click listener uses the point bound here; each rebind sets a new listener,
        // so a recycled row acts on its current point.
        final Point point = points.get(position);
        // Uses locale grouping; for example, 1500 becomes 1,500 under an English (US) default
        // locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

        // The formatted number is placed into the string resource's format pattern.
        holder.pointsText.setText(String.format(Locale.getDefault(), context.getString(R.string.account_exchange_reward_points), numberFormat.format(point.points)));
        holder.rewardText.setText(String.format(Locale.getDefault(), context.getString(R.string.account_exchange_reward_reward), numberFormat.format(point.reward)));
        Utility.changeTextColor(context, holder.rewardText);

        Utility.changeBackgroundColor(context, holder.exchangeButton);
        holder.exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isOnline(context)) {
                    // The row's own button is passed along so the reply re-enables exactly that
                    // button.
                    exchangeRewardOnline(point, holder.exchangeButton);
                } else {
                    Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void exchangeRewardOnline(Point point, final Button exchangeButton) {
        // Keeps the same row from sending a duplicate exchange while one is pending.
        exchangeButton.setEnabled(false);

        // The point's unique_id is appended as text to the end of the URL.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_EXCHANGE_REWARD + point.unique_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_EXCHANGE_REWARD, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // This endpoint signals the outcome with a success field rather than
                            // error. Both success and message are read before branching, so a
                            // reply missing either goes to the catch and no toast is shown.
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);
                            String message = jObj.getString(Utility.TAG_MESSAGE);
                            if (success) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                fragment.viewBalance();
                            } else {
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_EXCHANGE_REWARD, Utility.TAG_LOG_ERROR, message));
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try, so the button is re-enabled on success, on failure
                        // and on a parse error.
                        exchangeButton.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error, only the raw response body is logged, at info level, when there is
                // one; the user sees no message.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // new String(byte[]) decodes with the platform default charset.
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
                exchangeButton.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Sent as the word Bearer, a space, then the stored token.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_EXCHANGE_REWARD);
    }

    @Override
    public int getItemCount() {
        // One row per Point in the list given to the constructor.
        return points.size();
    }
}
