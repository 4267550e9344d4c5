/*
 * Shows one blog-style item: on the first view creation it takes the Item from a hosting
 * ItemViewActivity, binds its title, content, counters and image slider into a ViewHolder, and
 * shows or hides panels by the item's hide flags. The like button posts a Volley request and, on a
 * usable response, flips the shared Item.flag_like and rebinds itself. onStop cancels that
 * request. The options menu shares the item's share text or saves the image on the current slider
 * page through Glide. Item and prefManager are set during onCreateView and read by every click and
 * menu handler.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionListActivity;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.adpt.itm.ItemImagePagerAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewBlogFragment extends Fragment {

    private static final String TAG = ItemViewBlogFragment.class.getSimpleName();
    /**
     * TAG_VIEW_UID and TAG_FLAG_LIKE are POST keys for the like request, and TAG_FLAG_LIKE is also
     * read back from its JSON reply. TAG_LIKE_ITEM labels both the log lines and the request in
     * the queue.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_LIKE_ITEM = "like_item";

    private View rootView;
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    /**
     * Guards the item lookup and binding so they run once per fragment instance; it is set true
     * again only in onDestroy.
     */
    private Boolean isFirst = true;

    /**
     * Holds the most recent like request so onStop can cancel it; each like tap replaces it.
     */
    private StringRequest strReq;
    private Item Item;

    /**
     * Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
     * called.
     */
    public ItemViewBlogFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frg_blog, container, false);

        // The holder needs the activity as well as the view, because the toolbar title lives in
        // the activity's layout, not in this fragment's.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init must come before loadItem: it creates prefManager, which the message and like
        // handlers set up by loadItem read when tapped.
        init();

        if (isFirst) {
            isFirst = false;

            // Item is taken only from an ItemViewActivity host; with any other host the field
            // keeps its earlier value.
            if (getActivity() instanceof ItemViewActivity) {
                Item = ((ItemViewActivity) getActivity()).getItem();
            }
            loadItem();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        setSliderHeight();

        // One listener serves both the discussion icon and its counter text, so a tap on either
        // opens the discussion list.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemViewBlogFragment.this.openDiscussion();
            }
        };
        viewHolder.discussionIcon.setOnClickListener(onClickListener);
        viewHolder.discussionText.setOnClickListener(onClickListener);

        // The FAB icon chosen here is replaced by setLikeFab once loadItem runs, which picks the
        // icon from the like state.
        Utility.changeBackgroundTintColor(getContext(), viewHolder.likeFab);
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.likeFab.setImageResource(R.drawable.plus_black);
        }

        // The colored-icon preference picks black text and black icons; otherwise white ones are
        // used.
        if(prefManager.getLayoutColorIcon()){
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_black);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_black);
            viewHolder.likeIcon.setImageResource(R.drawable.ic_like_black);
        } else {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_white);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_white);
            viewHolder.likeIcon.setImageResource(R.drawable.ic_like_white);
        }

        Utility.changeBackgroundColor(getContext(), viewHolder.productSeenLayout);
        Utility.changeBackgroundColor(getContext(), viewHolder.ratingDiscussionLayout);
        Utility.changeBackgroundColor(getContext(), viewHolder.productLikeLayout);
    }

    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionListActivity.class);
        // The discussion screen is identified by the item's view_uid passed as an intent extra.
        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, Item.view_uid);
        startActivity(intent);
    }

    private void setSliderHeight() {
        TypedValue typedValue = new TypedValue();
        // resolveRefs true follows resource references so the stored float ratio is read directly.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Height is the screen width times the ratio, truncated by the cast; for example a
        // 1080-pixel width with a ratio of 0.5 gives 540 pixels.
        int height = (int) (displayMetrics.widthPixels * ratio);

        RelativeLayout.LayoutParams layoutParamsImageSlider = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        viewHolder.sliderLayout.setLayoutParams(layoutParamsImageSlider);
    }

    private void loadItem() {

        // The toolbar shows the item's title, the same text as the title view below.
        viewHolder.toolbarText.setText(Item.title);

        setSlider();
        viewHolder.titleText.setText(Item.title);
        viewHolder.descriptionText.setText(Item.content);
        viewHolder.seenText.setText(String.valueOf(Item.seen));

        viewHolder.likeText.setText(String.valueOf(Item.like));

        // Sets the like icon and tap handler from the current flag_like before the visibility
        // rules decide whether the FAB is shown.
        setLikeFab();

        viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user opens a conversation only when the item has an app_view_uid;
                // with a null one the tap does nothing. A logged-out user is sent to the login
                // screen.
                if(prefManager.isLoggedIn()) {
                    if (Item.app_view_uid != null) {
                        Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, Item.app_view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                        // The message is prefilled as the title, a newline, the share text and two
                        // newlines.
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT, Item.title + "\n" + Item.share+"\n\n");
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getContext(), LgnAct.class);
                    startActivity(intent);
                }
            }
        });

        // Each hide flag hides its part only when it equals 1; any other value shows it.
        if (Item.hide_info_like == 1) {
            viewHolder.likeFab.setVisibility(View.GONE);
        } else {
            viewHolder.likeFab.setVisibility(View.VISIBLE);
        }

        if (Item.hide_info == 1) {
            viewHolder.productSeenLayout.setVisibility(View.GONE);
            viewHolder.productLikeLayout.setVisibility(View.GONE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.productSeenLayout.setVisibility(View.VISIBLE);
            viewHolder.productLikeLayout.setVisibility(View.VISIBLE);
            viewHolder.ratingDiscussionLayout.setVisibility(View.VISIBLE);
            // The discussion count is written only when the info panels are visible.
            viewHolder.discussionText.setText(String.valueOf(Item.discussion_count));
        }

        if (Item.hide_info_message == 1) {
            viewHolder.messageButton.setVisibility(View.GONE);
        } else {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call replaces the FAB's click listener, so a tap always requests the opposite of the
     * current state: liked sends false, not liked sends true. It also re-enables the FAB after
     * likeItemOnline disabled it.
     */
    private void setLikeFab() {
        if (Item.flag_like) {
            viewHolder.likeFab.setImageResource(R.drawable.like);
            viewHolder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeItem(false);
                }
            });
        } else {
            viewHolder.likeFab.setImageResource(R.drawable.like_transparent);
            viewHolder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeItem(true);
                }
            });
        }
        viewHolder.likeFab.setEnabled(true);
    }

    private void likeItem(boolean flag) {
        // Checks connectivity first, then login; only when both hold is the request sent,
        // otherwise a toast is shown or the login screen opens.
        if (Utility.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                likeItemOnline(flag);
            } else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the like / unlike request for the current item and updates the like button.
     */
    private void likeItemOnline(final boolean flag) {
        // Disabled until a reply or error arrives, so repeated taps cannot queue several requests
        // for the same item.
        viewHolder.likeFab.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_LIKE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A reply without a flag_like value leaves the like state as it was and
                        // only re-enables the button.
                        if (!jObj.isNull(TAG_FLAG_LIKE)) {

                            int responseFlagLike = jObj.getInt(TAG_FLAG_LIKE);
                            // Any positive value counts as liked; for example 1 gives true and 0
                            // gives false. setLikeFab then swaps icon and listener and re-enables
                            // the FAB.
                            Item.flag_like = responseFlagLike > 0;
                            setLikeFab();

                        } else {
                            viewHolder.likeFab.setEnabled(true);
                        }

                    } else {
                        // On a server-reported error the message is logged and shown in a toast,
                        // and the like state is left unchanged.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.likeFab.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON or lacks the error key lands here; the button
                    // is re-enabled so the user can retry.
                    e.printStackTrace();
                    viewHolder.likeFab.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures only log and re-enable the button; the user sees no
                // toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.likeFab.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to  url
                Map<String, String> params = new HashMap<>();

                // Volley calls this when building the POST body; the token and language come from
                // the stored preferences.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_VIEW_UID, Item.view_uid);
                // The requested state is sent as "1" for like and "0" for unlike.
                params.put(TAG_FLAG_LIKE, flag ? "1" : "0");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIKE_ITEM);
    }

    private void setSlider() {
        // With no item or no image list the pager gets no adapter and the indicator is left as
        // inflated.
        if (Item != null && Item.imagesView != null) {

            viewHolder.sliderPager.setAdapter(new ItemImagePagerAdapter(getActivity(), Item.imagesView));
            CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
            // The indicator is tied to the pager only for two or more images; with one or none it
            // is made invisible, which keeps its space in the layout.
            if (Item.imagesView.size() > 1) {
                indicator.setViewPager(viewHolder.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling the pending like request keeps Volley from delivering its reply, so its
        // handlers do not touch the views after the fragment stops.
        if (null != strReq)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the flag lets a new view creation for this instance read the item and bind it
        // again.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when hide_info_menu is 0; the black variant matches the
        // colored-icon preference.
        if (Item.hide_info_menu == 0) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.list_black, menu);
            } else {
                inflater.inflate(R.menu.list, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_DOCUMENT asks the system to open the chooser target as its own
            // task in recents.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, Item.share);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));

        } else if (id == R.id.download) {
            // Saving runs only with a live context and when the pager's current page indexes an
            // existing image name.
            if (null != getContext() && viewHolder.sliderPager.getCurrentItem() < Item.imagesView.size()) {
                // The full image URL is the image base URL followed by the name stored for the
                // current page.
                String imageUrl = Utility.URL_ITEM_IMAGE + Item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                Glide.with(getContext())
                        .asBitmap()
                        .load(imageUrl)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The bitmap is saved under the image name of the page shown when
                                // Glide delivers it.
                                Utility.saveImage(ItemViewBlogFragment.this.getContext(), resource, Item.imagesView.get(viewHolder.sliderPager.getCurrentItem()));
                            }
                        });
            }
        }

        // The parent's result is returned in both branches.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches every view the fragment writes to, found once when the view is created, so later
     * binding needs no further lookups.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;

        public final TextView titleText;
        public final TextView seenText;
        public final TextView likeText;
        public final TextView descriptionText;
        public final FloatingActionButton likeFab;
        public final Button messageButton;

        public final LinearLayout ratingDiscussionLayout;
        public final ImageView discussionIcon;
        public final TextView discussionText;

        public final LinearLayout productSeenLayout;
        public final LinearLayout productLikeLayout;
        public final ImageView seenIcon;
        public final ImageView likeIcon;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the activity, not the fragment view, because the toolbar belongs to the
            // hosting activity's layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            sliderLayout = view.findViewById(R.id.slider_layout);
            sliderPager = view.findViewById(R.id.slider_pager);

            titleText = view.findViewById(R.id.title);
            seenText = view.findViewById(R.id.product_seen);
            likeText = view.findViewById(R.id.product_like);
            descriptionText = view.findViewById(R.id.blog_info_description);
            likeFab = view.findViewById(R.id.like_fab);
            messageButton = view.findViewById(R.id.button_message);

            ratingDiscussionLayout = view.findViewById(R.id.rating_discussion_layout);
            discussionIcon = view.findViewById(R.id.discussion_icon);
            discussionText = view.findViewById(R.id.discussion_text);

            productSeenLayout = view.findViewById(R.id.product_seen_layout);
            productLikeLayout = view.findViewById(R.id.product_like_layout);

            seenIcon = view.findViewById(R.id.seen_icon);
            likeIcon = view.findViewById(R.id.like_icon);
        }
    }

}
