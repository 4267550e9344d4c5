/*
 * Shows the detail screen for a service listing and handles its actions. onCreateView inflates the
 * layout, builds a ViewHolder and calls init, which themes the views and attaches the listeners
 * that do not depend on item data. On the first creation only, it takes the Item from the hosting
 * ItemViewActivity and calls loadItem, which fills the views and attaches item-specific listeners,
 * replacing some of the earlier ones. Liking sends a Volley POST, keeps the fab disabled until a
 * reply arrives, and the pending request is cancelled in onStop. The options menu offers sharing
 * and image download, and both read the same item.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.milalia.gondesselaludihati.act.cart.CartServiceAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemDiscussionListActivity;
import com.milalia.gondesselaludihati.act.item.ItemReviewActivity;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.adpt.itm.ItemImagePagerAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemReviewAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemWorkingHourAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.WorkingHour;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most actions open another activity and pass the item's or seller's view ids as intent extras;
 * liking is the only network call made here.
 */
public class ItemViewServiceFragment extends Fragment {
    private static final String TAG = ItemViewServiceFragment.class.getSimpleName();

    /**
     * Built in onCreateView for each new root view, so it only ever refers to the views of the
     * latest inflation.
     */
    private ViewHolder viewHolder;
    /**
     * Set from ItemViewActivity.getItem() on first creation; loadItem, the click listeners and the
     * options menu all dereference it.
     */
    private Item item;
    private PrefManager prefManager;
    /**
     * Holds the most recent like request so that onStop can cancel it; it is replaced on each like
     * tap.
     */
    private StringRequest strReq;
    /**
     * Guards loadItem so it runs only once per fragment lifetime; it is set to false before
     * loading and set back to true in onDestroy.
     */
    private Boolean isFirst = true;
    private View rootView;
    /**
     * Read again from the launching intent on every onCreateView.
     */
    private String view_uid;

    /**
     * Name of the POST parameter that carries the item's view_uid in the like request.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Used as the label in like-request log lines and as the Volley queue tag for that request.
     */
    private static final String TAG_LIKE_ITEM = "like_item";
    /**
     * Used both as the POST parameter for the requested like state and as the response key for the
     * resulting state.
     */
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_ADD_CART = "add_cart";
    private static final String TAG_ITEM = "item";

    /**
     * Opting into the options menu makes onCreateOptionsMenu run, and that method reads
     * item.hide_info_menu, so it relies on item already being set.
     */
    public ItemViewServiceFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_item_view_service, container, false);

        // The activity is passed as well because the toolbar title lives in the activity's layout,
        // not in this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Taken from the host activity's intent, so it is the list-view id the screen was opened
        // with.
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        // init runs on every view creation because each inflation produces fresh views that need
        // theming and listeners.
        init();
        // loadItem only runs on the first pass; if the view is recreated before onDestroy, the new
        // views keep init's defaults and no item data.
        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
            loadItem();
        }

        return rootView;
    }

    /**
     * Needs viewHolder to exist already. It creates prefManager, so the later loadItem, like and
     * menu code depend on it running first.
     */
    private void init() {
        prefManager = new PrefManager(getContext());
        // Sized before anything else so the image slider has its final height before the pager
        // adapter is set.
        setSliderHeight();

        // One listener is shared by the icon and the text, so tapping either opens the discussion
        // list.
        View.OnClickListener discussionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussion();
            }
        };

        viewHolder.discussionIcon.setOnClickListener(discussionListener);
        viewHolder.discussionText.setOnClickListener(discussionListener);

        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a seller app id; addCart then sends a logged-out user to
                // login instead of the cart.
                if (item.app_view_uid != null) {
                    addCart();
                }
            }
        });

        // Default seller action; both branches of loadItem replace this listener, so it only stays
        // active when loadItem did not run.
        viewHolder.sellerInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appViewIntent = new Intent(getContext(), AppViewActivity.class);
                appViewIntent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                startActivity(appViewIntent);
            }
        });

        // Utility helpers apply the configured theme colors to the price, seller button, buy
        // button, review button and working-hours text.
        Utility.changeTextColor(getContext(), (TextView) rootView.findViewById(R.id.price));
        Utility.changeBackgroundColorFont(getContext(), (TextView) rootView.findViewById(R.id.price));
        Utility.changeTextColor(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        Utility.changeBackgroundColorFont(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        Utility.changeBackgroundColor(getContext(), rootView.findViewById(R.id.button_buy));
        Utility.changeTextColorFont(getContext(), (Button) rootView.findViewById(R.id.button_buy));
        Utility.changeTextColor(getContext(), viewHolder.reviewSeeAllButton);
        Utility.changeBackgroundColorFont(getContext(), viewHolder.reviewSeeAllButton);
        Utility.changeTextColor(getContext(), viewHolder.serviceInfoWorkText);

        // The working-hours text opens the sliding panel that holds the working-hour list; tapping
        // the faded area outside it hides the panel again.
        viewHolder.serviceInfoWorkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        viewHolder.slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });

        Utility.changeBackgroundTintColor(getContext(), viewHolder.likeFab);
        // This icon only shows until loadItem calls setLikeFab, which replaces it with the like or
        // unlike image.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.likeFab.setImageResource(R.drawable.plus_black);
        }

        // The preference chooses dark text and icons (for light themes) or white ones; each stat
        // label and icon is set in both branches so recycled state never mixes the two.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.reviewText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_black);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_black);
        } else {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.reviewText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_white);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_white);
        }
    }

    /**
     * Derives the slider height from the screen width and a float dimen resource, e.g. a 1080 px
     * wide screen with ratio 0.75 gives (int)(1080 * 0.75) = 810 px.
     */
    private void setSliderHeight() {
        TypedValue value = new TypedValue();
        // resolveRefs is true so a dimen that references another resource still yields its final
        // float value.
        getResources().getValue(R.dimen.item_service_slider_height_from_width_ratio, value, true);
        float ratio = value.getFloat();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = (int) (metrics.widthPixels * ratio);
        // New RelativeLayout params replace the XML ones, so only the width (match parent) and the
        // computed height remain; any margins or rules declared in XML for sliderLayout are not
        // carried over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        viewHolder.sliderLayout.setLayoutParams(params);
    }

    /**
     * Requires item to be non-null along with its WorkingHours array. It fills every view, picks
     * seller or partner behaviour, and then applies the hide_info and purchasable flags, so the
     * later visibility steps override the earlier ones.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);
        setSlider();
        viewHolder.titleText.setText(item.title);
        // A price of zero or less clears the label. Otherwise it shows the currency and the
        // locale-formatted amount, e.g. currency "IDR" and price 150000 under an English locale
        // give "IDR 150,000".
        if (item.price > 0) {
            viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else {
            viewHolder.priceText.setText(null);
        }
        viewHolder.descriptionText.setText(item.content);

        // Only days with dayCheck set are listed, so unchecked weekdays are left out of the
        // working-hour panel.
        ArrayList<WorkingHour> dayList = new ArrayList<>();
        for (int i = 0, l = item.WorkingHours.length; i < l; i++) {
            if (item.WorkingHours[i].dayCheck) {
                dayList.add(item.WorkingHours[i]);
            }
        }
        ListAdapter dayAdapter = new ItemWorkingHourAdapter(getActivity(), R.layout.fr_work_hr, dayList);
        viewHolder.workingHourList.setAdapter(dayAdapter);

        viewHolder.sellerNameText.setText(item.app_name);
        viewHolder.soldText.setText(String.format(getString(R.string.item_view_info_success), item.sold));
        viewHolder.seenText.setText(String.valueOf(item.seen));
        viewHolder.likeText.setText(String.valueOf(item.like));
        // Services have no stock count, so a fixed string is shown instead of item data.
        viewHolder.quantityText.setText(getString(R.string.item_view_service_info_stock_service));
        viewHolder.byAppoinmentText.setText(getString(item.by_appoinment ?
                R.string.item_view_service_by_appointment_yes : R.string.item_view_service_by_appointment_no));
        viewHolder.sellerDiscussionRateText.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_discussion_rate), item.seller_discussion_rate));
        viewHolder.sellerMessageRateText.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_message_rate), item.seller_message_rate));

        // A partner id makes the seller block represent a user: the user-photo URL is used and the
        // seller taps open a chat. Without one, the block represents the app: the app-icon URL is
        // used and the seller taps open the app view.
        String imageUrl;
        if (item.partner_view_uid != null) {
            imageUrl = Utility.URL_USER_PHOTO + item.app_icon;

            View.OnClickListener createChatListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                    // From-type 2 is used for both branches; the to-type is 0 for a partner and 1
                    // for an app, and the partner id is the recipient.
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.partner_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                    startActivity(intent);
                }
            };

            // In the partner branch the seller block, the seller button and the message button all
            // open the same chat, with no login check.
            viewHolder.sellerInfoLayout.setOnClickListener(createChatListener);
            viewHolder.sellerInfoButton.setOnClickListener(createChatListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button_message);
            viewHolder.messageButton.setOnClickListener(createChatListener);
        } else {
            imageUrl = Utility.URL_APP_ICON + item.app_icon;

            View.OnClickListener openAppViewListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent appViewIntent = new Intent(getContext(), AppViewActivity.class);
                    appViewIntent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
                    startActivity(appViewIntent);
                }
            };
            viewHolder.sellerInfoLayout.setOnClickListener(openAppViewListener);
            viewHolder.sellerInfoButton.setOnClickListener(openAppViewListener);

            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button);
            viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged-out users go to login. For logged-in users a message to the app is
                    // opened only when the app id is known.
                    if (prefManager.isLoggedIn()) {
                        if (item.app_view_uid != null) {
                            Intent msgIntent = new Intent(getContext(), MessageConversationActivity.class);
                            msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                            msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            // Prefills the conversation with the item title and share text,
                            // followed by a blank line for the user's message.
                            msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share + "\n\n");
                            startActivity(msgIntent);
                        }
                    } else {
                        Intent lgnIntent = new Intent(getContext(), LgnAct.class);
                        startActivity(lgnIntent);
                    }
                }
            });
        }

        // Kept final so the anonymous Glide target can use it.
        final ImageView _appIcon = viewHolder.sellerIcon;
        Glide.with(getContext()).asBitmap().load(imageUrl)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(_appIcon) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bitmap is shown as a circular drawable; a null bitmap leaves the
                        // image view as it was.
                        if (resource != null) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            _appIcon.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });

        // Run here so the like icon and its listener reflect item.flag_like, overriding the
        // placeholder icon set in init.
        setLikeFab();
        Utility.setRating(getActivity(), viewHolder.sellerRatingLayout, item.seller_rating);

        // A view keeps only its last click listener, so in the app branch this one, which behaves
        // like the one set above, is the one that fires.
        if (item.partner_view_uid == null) viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefManager.isLoggedIn()) {
                    if (item.app_view_uid != null) {
                        Intent msgIntent = new Intent(getContext(), MessageConversationActivity.class);
                        msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                        msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                        msgIntent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share + "\n\n");
                        startActivity(msgIntent);
                    }
                } else {
                    Intent lgnIntent = new Intent(getContext(), LgnAct.class);
                    startActivity(lgnIntent);
                }
            }
        });

        // The hide_info_* fields are integer flags where 1 hides the section and any other value
        // shows it.
        if (item.hide_info_like == 1) {
            viewHolder.likeFab.setVisibility(View.GONE);
        } else {
            viewHolder.likeFab.setVisibility(View.VISIBLE);
        }
        if (item.working_hour) {
            viewHolder.serviceInfoWorkText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.serviceInfoWorkText.setVisibility(View.GONE);
        }

        // These views can be hidden again further down: a non-purchasable item hides the info,
        // sold, rating and discussion views whatever hide_info says.
        if (item.hide_info == 1) {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
        } else {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.soldText.setVisibility(View.VISIBLE);
            viewHolder.viewRatingLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);
        }

        if (item.hide_info_seller == 1) {
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
        } else {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
        }

        if (item.hide_info_product == 1) {
            viewHolder.productInfoLayout.setVisibility(View.GONE);
        } else {
            viewHolder.productInfoLayout.setVisibility(View.VISIBLE);
        }

        if (item.hide_info_message == 1) {
            viewHolder.messageButton.setVisibility(View.GONE);
        } else {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }

        // Reviews, counts, ratings and the buy button appear only for purchasable items;
        // everything else in this group is hidden in the else branch.
        if (item.purchasable) {
            View.OnClickListener createReviewListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReview();
                }
            };

            viewHolder.ratingLayout.setOnClickListener(createReviewListener);
            viewHolder.reviewText.setOnClickListener(createReviewListener);

            // The review preview needs at least one review and hide_info_rating equal to 0. The
            // empty header and footer views are added before setAdapter, the order ListView
            // requires for headers on older platform versions.
            if (item.review_count > 0 && item.hide_info_rating == 0) {
                viewHolder.reviewList.addHeaderView(new View(getActivity()));
                viewHolder.reviewList.addFooterView(new View(getActivity()));
                viewHolder.reviewSeeAllButton.setOnClickListener(createReviewListener);

                ListAdapter adapter = new ItemReviewAdapter(getContext(), R.layout.liviews, item.Reviews);
                viewHolder.reviewList.setAdapter(adapter);
                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);
                viewHolder.ratingText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);
                viewHolder.ratingText.setVisibility(View.GONE);
            }

            // The counts are set even when the preview list is hidden, since the review and
            // discussion labels stay visible.
            viewHolder.reviewText.setText(String.format(getString(R.string.item_view_review_count), item.review_count));
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussion_count));
            Utility.setRating(getActivity(), viewHolder.ratingLayout, item.review_rating);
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
        // A server-supplied label replaces the layout's default buy-button text; null keeps the
        // default.
        if (item.text_buy != null) {
            viewHolder.buyButton.setText(item.text_buy);
        }

        // A positive pre-discount price is shown struck through in the same currency format as the
        // main price. OR-ing the flag keeps the paint's existing flags.
        if (item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(), "%s %s",
                    item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
            viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the current like state and sets the next tap to request the opposite state. It
     * re-enables the fab because likeItemOnline disables it while a request is pending.
     */
    private void setLikeFab() {
        if (item.flag_like) {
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

    /**
     * Opens the full review list for this item, keyed by the item's own view id.
     */
    private void openReview() {
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(intent);
    }

    private void openDiscussion() {
        Intent commentIntent = new Intent(getContext(), ItemDiscussionListActivity.class);
        commentIntent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
        startActivity(commentIntent);
    }

    /**
     * Checks connectivity first, then login. A logged-out user is sent to the login screen and
     * nothing is posted; offline, only a toast is shown.
     */
    private void likeItem(final boolean flag) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                likeItemOnline(flag);
            } else {
                Intent logIntent = new Intent(getContext(), LgnAct.class);
                startActivity(logIntent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fab stays disabled from here until a reply arrives, which blocks duplicate taps. Every
     * outcome re-enables it: setLikeFab on success, and explicit calls when the flag is missing,
     * the server reports an error, the JSON fails to parse, or the request fails.
     */
    private void likeItemOnline(final boolean flag) {
        viewHolder.likeFab.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_LIKE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException if the key is missing, and that exception
                    // lands in the catch below.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_FLAG_LIKE)) {
                            // The server's integer decides the new state, e.g. 1 becomes liked and
                            // 0 becomes not liked. The icon then follows the server rather than
                            // the requested flag.
                            item.flag_like = jObj.getInt(TAG_FLAG_LIKE) > 0;
                            setLikeFab();
                        } else {
                            viewHolder.likeFab.setEnabled(true);
                        }
                    } else {
                        // The server's error text is both logged and shown to the user as a toast.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, errorMsg));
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.likeFab.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_FLAG_LIKE, flag ? "1" : "0");
                return params;
            }
        };
        // Tagged so that requests queued under the like tag can be identified in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIKE_ITEM);
    }

    /**
     * Logged-in users go to the service cart with both the item and app ids; everyone else is sent
     * to login.
     */
    private void addCart() {
        if (prefManager.isLoggedIn()) {
            Intent cartIntent = new Intent(getContext(), CartServiceAct.class);
            cartIntent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
            cartIntent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, item.app_view_uid);
            startActivity(cartIntent);
        } else {
            Intent lgnIntent = new Intent(getContext(), LgnAct.class);
            startActivity(lgnIntent);
        }
    }

    private void setSlider() {
        // Without an image list no adapter is set, so the pager stays empty and the indicator is
        // left as it is.
        if (item != null && item.imagesView != null) {
            ItemImagePagerAdapter viewPagerAdapter = new ItemImagePagerAdapter(getActivity(), item.imagesView);
            viewHolder.sliderPager.setAdapter(viewPagerAdapter);

            CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
            // Dots are shown only when there are at least two images. With one image the indicator
            // is made invisible, which hides it but keeps its space in the layout.
            if (item.imagesView.size() > 1) {
                indicator.setViewPager(viewHolder.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response, so the like callbacks never touch
        // views after the fragment has stopped.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting here means a new fragment lifecycle loads the item again.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hide_info_menu of 0 shows the share and download menu, black or light to match the
        // icon-color preference; any other value leaves the menu empty.
        if (item.hide_info_menu == 0) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.list_black, menu);
            } else {
                inflater.inflate(R.menu.list, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.share) {
            // Shares the item's share text as plain text through a chooser. NEW_DOCUMENT lets the
            // target open as its own recents entry.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.share);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.list_share_chooser)));
        } else if (id == R.id.download) {
            // The current pager index must be inside imagesView before it is used as an index; the
            // file name saved is the image entry itself.
            if (getContext() != null && viewHolder.sliderPager.getCurrentItem() < item.imagesView.size()) {
                String url = Utility.URL_ITEM_IMAGE + item.imagesView.get(viewHolder.sliderPager.getCurrentItem());
                // The full image URL is the item-image base URL plus the entry, loaded as a bitmap
                // and handed to Utility.saveImage when ready.
                Glide.with(getContext()).asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The pager index is read again when the bitmap arrives, not when
                                // the download was requested.
                                Utility.saveImage(getContext(), resource, item.imagesView.get(viewHolder.sliderPager.getCurrentItem()));
                            }
                        });
            }
        }
        // The result of the superclass call is returned for every item, including share and
        // download.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Looks up each view once per inflation so later code uses fields instead of repeated
     * findViewById calls. All references come from the fragment root except toolbarText, which is
     * taken from the activity.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;
        public final TextView descriptionText;
        public final ListView workingHourList;
        public final TextView byAppoinmentText;
        public final Button sellerInfoButton;
        public final TextView sellerNameText;
        public final ImageView sellerIcon;
        public final TextView soldText;
        public final TextView seenText;
        public final TextView likeText;
        public final TextView quantityText;
        public final FloatingActionButton likeFab;
        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final LinearLayout sellerRatingLayout;
        public final ListView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView ratingText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerDiscussionRateText;
        public final TextView sellerMessageRateText;
        public final Button buyButton;
        public final Button messageButton;
        public final LinearLayout infoLayout;
        public final LinearLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;
        public final ImageView seenIcon;
        public final TextView serviceInfoWorkText;
        public final SlidingUpPanelLayout slidingLayout;
        public final LinearLayout viewRatingLayout;
        public final LinearLayout discussionLayout;

        public ViewHolder(View v, Activity activity) {
            // Read from the activity because the toolbar belongs to the host layout; this requires
            // the activity's content view to be set before the fragment view is created.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            sliderLayout = v.findViewById(R.id.slider_layout);
            sliderPager = v.findViewById(R.id.slider_pager);
            titleText = v.findViewById(R.id.title);
            priceText = v.findViewById(R.id.price);
            priceBeforeDiscountText = v.findViewById(R.id.price_before_discount);
            descriptionText = v.findViewById(R.id.service_info_description);
            workingHourList = v.findViewById(R.id.service_info_working_hour);
            byAppoinmentText = v.findViewById(R.id.service_info_by_appointment);
            sellerInfoButton = v.findViewById(R.id.seller_info_view_button);
            sellerNameText = v.findViewById(R.id.seller_info_name);
            sellerIcon = v.findViewById(R.id.seller_info_image);
            soldText = v.findViewById(R.id.service_sold);
            seenText = v.findViewById(R.id.service_seen);
            likeText = v.findViewById(R.id.service_like);
            quantityText = v.findViewById(R.id.service_quantity);
            likeFab = v.findViewById(R.id.like_fab);
            reviewText = v.findViewById(R.id.review_text);
            ratingLayout = v.findViewById(R.id.rating_layout);
            sellerRatingLayout = v.findViewById(R.id.seller_rating_layout);
            reviewList = v.findViewById(R.id.review_list);
            reviewSeeAllButton = v.findViewById(R.id.review_see_all);
            ratingText = v.findViewById(R.id.service_rating_text);
            discussionIcon = v.findViewById(R.id.discussion_icon);
            discussionText = v.findViewById(R.id.discussion_text);
            sellerDiscussionRateText = v.findViewById(R.id.seller_info_rate_discussion);
            sellerMessageRateText = v.findViewById(R.id.seller_info_rate_message);
            buyButton = v.findViewById(R.id.button_buy);
            messageButton = v.findViewById(R.id.button_message);
            infoLayout = v.findViewById(R.id.info_layout);
            sellerInfoLayout = v.findViewById(R.id.seller_info_layout);
            productInfoLayout = v.findViewById(R.id.product_info_layout);
            seenIcon = v.findViewById(R.id.seen_icon);
            serviceInfoWorkText = v.findViewById(R.id.service_info_working_hour_text);
            slidingLayout = v.findViewById(R.id.sliding_layout);
            viewRatingLayout = v.findViewById(R.id.view_rating_layout);
            discussionLayout = v.findViewById(R.id.view_discussion_layout);
        }
    }
}
