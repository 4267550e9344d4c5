/*
 * Shows one item's detail page: an image slider, price, description, seller card, reviews, a like
 * toggle and a buy button. onCreateView inflates the layout and builds a ViewHolder, and init
 * wires the click handlers and theme colours. On the first creation only, it takes the Item from a
 * hosting ItemViewActivity and loadItem fills every view from it. Liking goes through likeItem to
 * a Volley POST, whose reply updates the shared item and rebinds the button. Buying, messaging and
 * liking send a logged-out user to LgnAct, and onStop cancels any pending like request.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.cart.CartPPOBAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionListActivity;
import com.milalia.gondesselaludihati.act.item.ItemReviewActivity;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.adpt.itm.ItemImagePagerAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemReviewAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_APP_VIEW_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_LIST_VIEW_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_MESSAGE_CONTENT;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_ERROR;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_ERROR_MESSAGE;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_HL;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_LOG_ERROR;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_LOG_RESPONSE;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_TOKEN;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_APP_ICON;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_ITEM_IMAGE;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_ITEM_LIKE;
import static com.milalia.gondesselaludihati.hlp.Utility.centerCropRequestOptions;
import static com.milalia.gondesselaludihati.hlp.Utility.setRating;
import static java.util.Locale.getDefault;

/**
 * The item, viewHolder and strReq fields are shared between the lifecycle callbacks, the click
 * handlers and the Volley callbacks, all of which run on the main thread.
 */
public class ItemViewPPOBFragment extends Fragment {
    private static final String TAG = ItemViewPPOBFragment.class.getSimpleName();

    /**
     * TAG_LIKE_ITEM is both the log label and the request-queue tag for like requests.
     * TAG_FLAG_LIKE and TAG_NUM_LIKE are keys read from the like reply, and TAG_FLAG_LIKE and
     * TAG_VIEW_UID are also request parameter names.
     */
    private static final String TAG_LIKE_ITEM    = "like_item";
    private static final String TAG_VIEW_ITEM    = "view_item";
    private static final String TAG_ADD_CART     = "add_cart";
    private static final String TAG_BUY_SUCCESS  = "buy_success";
    private static final String TAG_VIEW_UID     = "view_uid";
    private static final String TAG_FLAG_LIKE    = "flag_like";
    private static final String TAG_NUM_LIKE     = "num_like";
    private static final String TAG_ITEM         = "item";

    private PrefManager prefManager;

    /**
     * Read again from the host activity's launching intent each time the view is created.
     */
    private String view_uid;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Set from the host activity on first creation. Every binding and click handler reads it, and
     * a successful like reply changes its flag_like and like fields in place.
     */
    private Item item;

    /**
     * The most recent like request, kept so that onStop can cancel it before its reply is
     * delivered.
     */
    private StringRequest strReq;

    /**
     * Lets loadItem run only on the first onCreateView after the instance is created. onDestroy
     * sets it back to true.
     */
    private Boolean isFirst = true;

    /**
     * Calling setHasOptionsMenu here makes the host call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public ItemViewPPOBFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_item_view_ppob, container, false);
        // The activity is passed in because the toolbar title lives in the activity's layout, not
        // in this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        view_uid = getActivity().getIntent().getStringExtra(EXTRA_SELECTED_LIST_VIEW_ID);

        // init must run before loadItem: it creates prefManager, which loadItem's message handler
        // and setLikeFab's handlers use later.
        init();

        if(isFirst) {
            isFirst = false;

            // The item is fetched only when the host is an ItemViewActivity. Under any other host
            // the field keeps its current value.
            if(getActivity() instanceof ItemViewActivity)
                item = ((ItemViewActivity)getActivity()).getItem();
            loadItem();
        }

        return rootView;
    }

    private void init() {
        // Every login check, the icon-colour choice and the like request parameters read from this
        // instance.
        prefManager = new PrefManager(getContext());

        setSliderHeight();

        // The icon and the text share one listener, so tapping either opens the discussion list.
        View.OnClickListener discussionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscussion();
            }
        };
        viewHolder.discussionIcon.setOnClickListener(discussionClickListener);
        viewHolder.discussionText.setOnClickListener(discussionClickListener);

        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does nothing while the item has no app_view_uid. The check runs at
                // click time, so it reads whatever item is current.
                if(item.app_view_uid != null)
                    addCart();
            }
        });

        // The seller card and its button open the same screen, keyed by the item's app_view_uid.
        View.OnClickListener appViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), AppViewActivity.class);
                i.putExtra(EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                startActivity(i);
            }
        };
        viewHolder.sellerInfoLayout.setOnClickListener(appViewClickListener);
        viewHolder.sellerInfoButton.setOnClickListener(appViewClickListener);

        // These colour helpers restyle the price, the seller button, the buy button and the
        // see-all button according to the user's theme settings.
        Utility.changeTextColor(getContext(), (TextView) rootView.findViewById(R.id.price));
        Utility.changeTextColor(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        Utility.changeBackgroundColor(getContext(), rootView.findViewById(R.id.button_buy));
        Utility.changeTextColor(getContext(), viewHolder.reviewSeeAllButton);

        Utility.changeBackgroundTintColor(getContext(), viewHolder.likeFab);
        // When getLayoutColorIcon is true, dark icons and text are used for a light theme.
        // Otherwise the same views get white text and white icons.
        if(prefManager.getLayoutColorIcon()) {
            viewHolder.likeFab.setImageResource(R.drawable.plus_black);
        }

        if(prefManager.getLayoutColorIcon()) {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.reviewText.setTextColor(getResources().getColor(R.color.quantum_black_text));

            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_black);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_black);
        }
        else {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.reviewText.setTextColor(getResources().getColor(R.color.colorWhite));

            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_white);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_white);
        }
    }

    /**
     * Sizes the slider from the screen width and a ratio stored as a float dimension resource. For
     * example, width 1080 px and ratio 0.75 give a height of 810, and the cast truncates any
     * fraction.
     */
    private void setSliderHeight() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = (int) (width * ratio);

        // New LayoutParams replace the ones from the XML, so any RelativeLayout rules or margins
        // set there for the slider are dropped.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        viewHolder.sliderLayout.setLayoutParams(params);
    }

    /**
     * Copies every field of the item into the views and sets each optional group's visibility both
     * ways, shown or hidden. It needs item and viewHolder to be set, and it runs after init has
     * built prefManager.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);
        setSlider();

        viewHolder.titleText.setText(item.title);

        // Only a positive price is shown, as currency, a space, then the amount grouped for the
        // default locale. For example, "Rp" and 25000 under an English locale give "Rp 25,000". A
        // zero or negative price clears the text.
        if(item.price > 0)
            viewHolder.priceText.setText(String.format(getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(getDefault()).format(item.price)));
        else
            viewHolder.priceText.setText(null);

        viewHolder.descriptionText.setText(item.content);

        // The icon URL is the base icon URL with the item's icon path appended to it.
        final String url_app_icon = URL_APP_ICON +item.app_icon;
        final ImageView appIconView = viewHolder.sellerIcon;

        viewHolder.sellerNameText.setText(item.app_name);

        viewHolder.soldText.setText(String.format(getString(R.string.item_view_info_sold), item.sold));

        viewHolder.seenText.setText(String.valueOf(item.seen));
        viewHolder.likeText.setText(String.valueOf(item.like));

        viewHolder.sellerDiscussionRateText.setText(String.format(getDefault(),
                getString(R.string.item_view_discussion_rate), item.seller_discussion_rate));
        viewHolder.sellerMessageRateText.setText(String.format(getDefault(),
                getString(R.string.item_view_message_rate), item.seller_message_rate));

        // Glide decodes the icon as a bitmap, center-crops it, and the custom target wraps it in a
        // circular drawable. The null context check skips that step if the fragment has been
        // detached by the time the load finishes.
        Glide.with(getActivity())
                .asBitmap()
                .load(url_app_icon)
                .apply(centerCropRequestOptions())
                .into(new BitmapImageViewTarget(appIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if(getContext() != null) {
                            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory
                                    .create(getContext().getResources(), resource);
                            bitmapDrawable.setCircular(true);
                            appIconView.setImageDrawable(bitmapDrawable);
                        }
                    }
                });

        setLikeFab();

        setRating(getActivity(), viewHolder.sellerRatingLayout, item.seller_rating);

        // A logged-in user with a known seller opens a conversation prefilled with the title, the
        // share text and a blank line. A logged-out user is sent to login. A logged-in user with
        // no app_view_uid gets no response.
        viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefManager.isLoggedIn()) {
                    if(item.app_view_uid != null) {
                        Intent i = new Intent(getContext(), MessageConversationActivity.class);
                        i.putExtra(EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        i.putExtra(EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                        i.putExtra(EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                        i.putExtra(EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share + "\n\n");
                        startActivity(i);
                    }
                } else {
                    Intent i = new Intent(getContext(), LgnAct.class);
                    startActivity(i);
                }
            }
        });

        // Each hide flag hides its views only when it equals 1. Any other value shows them.
        if(item.hide_info_like == 1)
            viewHolder.likeFab.setVisibility(View.GONE);
        else
            viewHolder.likeFab.setVisibility(View.VISIBLE);

        // The purchasable block below runs afterwards and can hide some of these same views again,
        // so its result wins for non-purchasable items.
        if(item.hide_info == 1){
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
        }else{
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.soldText.setVisibility(View.VISIBLE);
            viewHolder.viewRatingLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);
        }

        if(item.hide_info_seller == 1){
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
            viewHolder.sellerInfoText.setVisibility(View.GONE);
        } else {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
            viewHolder.sellerInfoText.setVisibility(View.VISIBLE);
        }

        if(item.hide_info_message == 1){
            viewHolder.messageButton.setVisibility(View.GONE);
        } else {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }

        // Review and discussion counts, the rating and the buy button are shown only for
        // purchasable items.
        if(item.purchasable) {
            View.OnClickListener reviewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReview();
                }
            };
            viewHolder.ratingLayout.setOnClickListener(reviewClickListener);
            viewHolder.reviewText.setOnClickListener(reviewClickListener);
            // The preview list appears only when there is at least one review and ratings are not
            // hidden. The rating layout and review text stay clickable even when the list is
            // hidden.
            if(item.review_count > 0 && item.hide_info_rating==0) {
                // The empty header and footer are added before setAdapter, because ListView on
                // older platform versions accepts header views only before the adapter is set.
                viewHolder.reviewList.addHeaderView(new View(getActivity()));
                viewHolder.reviewList.addFooterView(new View(getActivity()));
                viewHolder.reviewSeeAllButton.setOnClickListener(reviewClickListener);
                viewHolder.reviewList.setAdapter(new ItemReviewAdapter(getContext(), R.layout.liviews, item.Reviews));
                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);

                viewHolder.ratingText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);

                viewHolder.ratingText.setVisibility(View.GONE);
            }

            viewHolder.reviewText.setText(String.format(getString(R.string.item_view_review_count), item.review_count));
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussion_count));

            setRating(getActivity(), viewHolder.ratingLayout, item.review_rating);

            viewHolder.buyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);

            viewHolder.ratingText.setVisibility(View.GONE);

            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);

            viewHolder.buyButton.setVisibility(View.GONE);
        }

        if(item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }

        // The old price is shown only when positive, in the same format as the price. OR-ing
        // STRIKE_THRU_TEXT_FLAG strikes it through while keeping the paint flags already set.
        if(item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(getDefault()).format(item.price_before_discount)));
            viewHolder.priceBeforeDiscountText.setPaintFlags(
                    viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        }
    }

    /**
     * The icon reflects the current like state, and the listener sends the opposite state. A liked
     * item's tap sends false (unlike) and an unliked item's tap sends true.
     */
    private void setLikeFab() {
        if (item.flag_like) {
            viewHolder.likeFab.setImageResource(R.drawable.like);
            viewHolder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeItem(false);
                }
            });
        } else {
            viewHolder.likeFab.setImageResource(R.drawable.like_transparent);
            viewHolder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeItem(true);
                }
            });
        }

        // Turns the button back on after likeItemOnline disabled it for a request.
        viewHolder.likeFab.setEnabled(true);
    }

    /**
     * Both screens are opened with the item's own view_uid, not the view_uid field read from the
     * intent.
     */
    private void openReview() {
        Intent i = new Intent(getContext(), ItemReviewActivity.class);
        i.putExtra(EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(i);
    }

    private void openDiscussion() {
        Intent i = new Intent(getContext(), ItemDiscussionListActivity.class);
        i.putExtra(EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(i);
    }

    /**
     * The connection check comes before the login check: offline users get a toast even if they
     * are logged out.
     */
    private void likeItem(boolean like) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                likeItemOnline(like);
            } else {
                Intent i = new Intent(getContext(), LgnAct.class);
                startActivity(i);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the like button until the reply or error arrives, so repeated taps cannot queue
     * duplicate requests. Every exit path turns it back on, and the success path does so through
     * setLikeFab.
     */
    private void likeItemOnline(boolean flag_like) {
        viewHolder.likeFab.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, URL_ITEM_LIKE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply of {"error":false,"flag_like":1,"num_like":12} sets flag_like to
                    // true and the count to 12. A missing or null num_like sets the count to 0.
                    boolean error = jObj.getBoolean(TAG_ERROR);

                    if (!error) {
                        // If error is false but flag_like is null or missing, nothing changes
                        // except that the button is re-enabled.
                        if(!jObj.isNull(TAG_FLAG_LIKE)) {
                            item.flag_like = jObj.getInt(TAG_FLAG_LIKE) > 0;
                            item.like   = ! jObj.isNull(TAG_NUM_LIKE) ? jObj.getInt(TAG_NUM_LIKE) : 0;
                            viewHolder.likeText.setText(String.valueOf(item.like));
                            setLikeFab();
                        } else {
                            viewHolder.likeFab.setEnabled(true);
                        }
                    } else {
                        // getString throws if the message key is absent, and the catch below then
                        // re-enables the button.
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.likeFab.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.likeFab.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures only log the error and re-enable the button, with no
                // toast for the user.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, TAG_LOG_ERROR, error.getMessage()));
                viewHolder.likeFab.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_FLAG_LIKE, flag_like ? "1" : "0");

                return params;
            }
        };

        // Queued under TAG_LIKE_ITEM, so the request can also be cancelled by that tag through the
        // queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIKE_ITEM);
    }

    /**
     * Same checks as likeItem: offline shows a toast, logged out opens login. Otherwise the cart
     * screen opens with both the item's and the seller's ids.
     */
    private void addCart() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                Intent i = new Intent(getContext(), CartPPOBAct.class);
                i.putExtra(EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                i.putExtra(EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                startActivity(i);
            } else {
                Intent i = new Intent(getContext(), LgnAct.class);
                startActivity(i);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is bound if the item or its image list is null. The indicator is attached only for
     * two or more images. With one image or none it is made INVISIBLE, so its space stays in the
     * layout.
     */
    private void setSlider() {
        if(item != null && item.imagesView != null) {
            viewHolder.sliderPager.setAdapter(new ItemImagePagerAdapter(getActivity(), item.imagesView));
            CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
            if(item.imagesView.size() > 1)
                indicator.setViewPager(viewHolder.sliderPager);
            else
                indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling keeps Volley from delivering a reply to the fragment's views after the fragment
     * has stopped.
     */
    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so that a newly created view of a fresh instance loads the item again.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share and download menu is added only when hide_info_menu is 0.
        if(item.hide_info_menu == 0)
            inflater.inflate(R.menu.list, menu);
    }

    /**
     * The parameter named item hides the field of the same name, which is why the Item is reached
     * through this.item below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_DOCUMENT opens the share chooser as its own document task instead
            // of inside this task.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.item.share);
            startActivity(Intent.createChooser(
                    sendIntent, getString(R.string.list_share_chooser)));
        } else if(id == R.id.download) {
            // The index bound check keeps get from throwing when the pager's position is past the
            // end of the list. The image URL is the base image URL plus the stored image name.
            if(getContext() != null && viewHolder.sliderPager.getCurrentItem() < this.item.imagesView.size()) {
                String uri = URL_ITEM_IMAGE + this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                Glide.with(getContext())
                        .asBitmap()
                        .load(uri)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The bitmap is saved under the image's stored name, looked up
                                // from the pager's current position when the bitmap arrives.
                                Utility.saveImage(
                                        getContext(),
                                        resource,
                                        ItemViewPPOBFragment.this.item.imagesView
                                                .get(viewHolder.sliderPager.getCurrentItem()));
                            }
                        });
            }
        }

        // Returns the superclass result even for share and download, instead of true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds each view lookup once so the binding code does not repeat findViewById. Every field
     * comes from the fragment's root view except the toolbar title.
     */
    public static class ViewHolder {
        public final TextView  toolbarText;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView  titleText;
        public final TextView  priceText;
        public final TextView  priceBeforeDiscountText;
        public final TextView  descriptionText;
        public final LinearLayout sellerInfoLayout;
        public final Button    sellerInfoButton;
        public final TextView  sellerInfoText;
        public final TextView  sellerNameText;
        public final ImageView sellerIcon;
        public final LinearLayout discussionLayout;
        public final TextView discussionText;
        public final ImageView discussionIcon;
        public final LinearLayout infoLayout;
        public final LinearLayout viewRatingLayout;
        public final TextView  soldText;
        public final TextView seenText;
        public final LinearLayout ratingLayout;
        public final TextView  reviewText;
        public final Button reviewSeeAllButton;
        public final LinearLayout sellerRatingLayout;
        public final ListView reviewList;
        public final TextView sellerDiscussionRateText;
        public final TextView sellerMessageRateText;
        public final Button messageButton;
        public final Button buyButton;
        public final TextView ratingText;
        public final ImageView seenIcon;
        public final TextView likeText;
        public final FloatingActionButton likeFab;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the activity, so the activity's content view must already contain
            // toolbar_title when this constructor runs from onCreateView.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            sliderLayout = view.findViewById(R.id.slider_layout);
            sliderPager = view.findViewById(R.id.slider_pager);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            priceBeforeDiscountText = view.findViewById(R.id.price_before_discount);
            descriptionText = view.findViewById(R.id.ppob_info_description);
            sellerInfoLayout = view.findViewById(R.id.seller_info_layout);
            sellerInfoButton = view.findViewById(R.id.seller_info_view_button);
            sellerInfoText = view.findViewById(R.id.seller_info_text);
            sellerNameText = view.findViewById(R.id.seller_info_name);
            sellerIcon = view.findViewById(R.id.seller_info_image);
            discussionLayout = view.findViewById(R.id.view_discussion_layout);
            discussionIcon = view.findViewById(R.id.discussion_icon);
            discussionText = view.findViewById(R.id.discussion_text);
            infoLayout = view.findViewById(R.id.info_layout);
            viewRatingLayout = view.findViewById(R.id.view_rating_layout);
            soldText = view.findViewById(R.id.ppob_sold);
            seenText = view.findViewById(R.id.ppob_seen);
            ratingLayout = view.findViewById(R.id.rating_layout);
            reviewText = view.findViewById(R.id.review_text);
            sellerRatingLayout = view.findViewById(R.id.seller_rating_layout);
            reviewList = view.findViewById(R.id.review_list);
            reviewSeeAllButton = view.findViewById(R.id.review_see_all);
            sellerDiscussionRateText = view.findViewById(R.id.seller_info_rate_discussion);
            sellerMessageRateText = view.findViewById(R.id.seller_info_rate_message);
            messageButton = view.findViewById(R.id.button_message);
            buyButton = view.findViewById(R.id.button_buy);
            ratingText = view.findViewById(R.id.ppob_rating_text);
            seenIcon = view.findViewById(R.id.seen_icon);
            likeText = view.findViewById(R.id.ppob_like);
            likeFab = view.findViewById(R.id.like_fab);
        }
    }
}
