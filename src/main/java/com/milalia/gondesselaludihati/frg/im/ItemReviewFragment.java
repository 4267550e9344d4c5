/*
 * Shows the reviews of one item: an overall rating, a count per star value, and the written
 * reviews. onCreateView reads the item id from the intent, adds blank header and footer rows to
 * the list, then POSTs the token, language and id. The reply's review node fills review_count,
 * rating, the five per-star counts with their maximum, and the Review models. loadItemReview then
 * binds these to ItemRatingAdapter and ItemReviewAdapter. A count of zero shows the empty-state
 * text, and a null review node closes the hosting activity with RESULT_OK.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.itm.ItemRatingAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemReviewAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Review;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemReviewFragment extends Fragment {
    // Log Tag
    private static final String TAG = ItemReviewFragment.class.getSimpleName();

    // JSON Nodes
    private static final String TAG_ITEM_REVIEW = "item_review";
    /**
     * Key for the item id posted to the server, followed by the keys read from the reply's review
     * node.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_REVIEW = "review";
    private static final String TAG_REVIEW_COUNT = "review_count";
    private static final String TAG_REVIEW_RATING = "review_rating";
    /**
     * Per-star count keys, where index 0 is one star and index 4 is five stars. The parse loop
     * reads them backwards.
     */
    private static final String[] TAG_REVIEW_NUM = {"review_1", "review_2", "review_3", "review_4", "review_5"};
    private static final String TAG_REVIEW_1 = "review_1";
    private static final String TAG_REVIEW_2 = "review_2";
    private static final String TAG_REVIEW_3 = "review_3";
    private static final String TAG_REVIEW_4 = "review_4";
    private static final String TAG_REVIEW_5 = "review_5";
    /**
     * Key of the array that is turned into Review models.
     */
    private static final String TAG_REVIEWS = "reviews";

    private View rootView;
    private ViewHolder viewHolder; // view lookup cache
    private PrefManager prefManager;
    /**
     * Holds the only fetch this screen makes, so onStop can cancel it.
     */
    private StringRequest strReq;

    private String view_uid;

    /**
     * Stays null when review_count is zero. loadItemReview reads it only when the count is
     * positive.
     */
    private ArrayList<Review> Reviews;

    /**
     * The largest single per-star count, passed to ItemRatingAdapter next to the counts. It starts
     * at 0 and only ever grows.
     */
    private int rating_max = 0;
    /**
     * rating_num[0] holds the five-star count and rating_num[4] the one-star count.
     */
    private int[] rating_num;
    /**
     * rating is the overall rating passed to Utility.setRating; review_count picks which view
     * loadItemReview shows.
     */
    private int rating, review_count;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_itm_rvw, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // get data from previous activity
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        init();
        // The fetch runs after init, so the header and footer are added before loadItemReview sets
        // any adapter.
        getReview();

        return rootView;
    }

    private void init() {
        // preference manager
        prefManager = new PrefManager(getActivity());

        // set title text
        viewHolder.toolbarText.setText(getString(R.string.item_review_title));

        // empty header and footer views
        viewHolder.reviewList.addHeaderView(new View(getActivity()));
        // Blank views give the review list an empty row at the top and bottom. They are added
        // here, before the adapter is set later in loadItemReview.
        viewHolder.reviewList.addFooterView(new View(getActivity()));
    }

    private void getReview() {
        if (Utility.isOnline(getActivity())) {
            // preference manager
            prefManager = new PrefManager(getActivity());

            getReviewOnline();
        } else {
            // When offline, nothing is fetched and the layout keeps its default visibility.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to load review from server
     */
    private void getReviewOnline() {
        /** Creating a volley request */
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_REVIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    /** Checking for error node in json */
                    if (!error) {
                        // A missing or null review node is taken as nothing to show: the activity
                        // returns RESULT_OK and closes.
                        if (!jObj.isNull(TAG_REVIEW)) {
                            // parse JSON
                            JSONObject review = jObj.getJSONObject(TAG_REVIEW);
                            // getInt throws when review_count is absent. The catch below then only
                            // prints the trace and the views stay unchanged.
                            review_count = review.getInt(TAG_REVIEW_COUNT);

                            // rating, the counts and the list are parsed only when there is at
                            // least one review. With zero, loadItemReview shows the empty text
                            // without reading them.
                            if (review_count > 0) {
                                rating = review.getInt(TAG_REVIEW_RATING);

                                rating_num = new int[5];
                                for (int i = 0; i < 5; i++) {
                                    // The index is reversed: i=0 reads review_5 and i=4 reads
                                    // review_1. With review_5=7, review_4=2 and the rest 0,
                                    // rating_num becomes {7,2,0,0,0} and rating_max becomes 7.
                                    rating_num[i] = review.getInt(TAG_REVIEW_NUM[4 - i]);

                                    // track the highest count among the rating values
                                    rating_max = Math.max(rating_max, rating_num[i]);
                                }

                                // The written reviews are turned into Review models from the
                                // reviews array.
                                Reviews = Review.fromItemReview(review.getJSONArray(TAG_REVIEWS));
                            }

                            // Called for zero and for positive counts alike; loadItemReview
                            // chooses which view to show.
                            loadItemReview();
                        } else { // set result and finish activity
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed; no toast is shown.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_REVIEW, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_REVIEW);
    }

    private void loadItemReview() {
        // The same count checked during parsing picks the view here, so Reviews and rating_num are
        // never read when they were not filled.
        if (review_count > 0) {
            // show reviews
            viewHolder.noReviewText.setVisibility(View.GONE);
            viewHolder.reviewScroll.setVisibility(View.VISIBLE);

            // The count is put into the item_view_review_count string through String.format.
            viewHolder.reviewText.setText(String.format(getString(R.string.item_view_review_count), review_count));
            // Utility.setRating fills ratingLayout from the integer rating.
            Utility.setRating(getActivity(), viewHolder.ratingLayout, rating);
            // Five rows in the lirat layout, five stars first, each drawn against rating_max.
            viewHolder.ratingList.setAdapter(new ItemRatingAdapter(getContext(), R.layout.lirat, rating_num, rating_max));
            // Written reviews use the liviews layout. The blank header and footer added in init
            // surround them.
            viewHolder.reviewList.setAdapter(new ItemReviewAdapter(getContext(), R.layout.liviews, Reviews));
        } else {
            viewHolder.noReviewText.setVisibility(View.VISIBLE);
            viewHolder.reviewScroll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // cancel request when stop
        if (strReq != null) {
            // Cancelling keeps a late reply from touching views after the stop.
            strReq.cancel();
        }

        super.onStop();
    }

    // View lookup cache
    public static class ViewHolder {
        public final TextView toolbarText, reviewText, noReviewText;
        public final LinearLayout ratingLayout;
        public final ListView ratingList, reviewList;
        public final ScrollView reviewScroll;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is looked up in the activity; the rest are looked up in the
            // fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            reviewText = view.findViewById(R.id.review_text);
            ratingLayout = view.findViewById(R.id.rating_layout);
            ratingList = view.findViewById(R.id.rating_list);
            reviewList = view.findViewById(R.id.review_list);
            noReviewText = view.findViewById(R.id.no_review_text);
            reviewScroll = view.findViewById(R.id.review_scroll);
        }
    }
}
