/*
 * Shows one product's details on the item screen and lets the user like it, add it to the cart,
 * open its reviews or discussions, message the seller, share it and save one of its images.
 * onCreateView inflates the layout, builds a ViewHolder over its widgets and styles them in init.
 * On the first creation since onDestroy it then takes the Item from a hosting ItemViewActivity and
 * binds it to the widgets in loadItem. The like and cart actions each pass an online check and a
 * login check before a Volley POST is queued; the response updates the Item and the like button,
 * or shows a success dialog. The latest queued request is kept in strReq so that onStop can cancel
 * it.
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
import androidx.fragment.app.DialogFragment;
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
import com.milalia.gondesselaludihati.act.cart.CartAct;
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
import com.milalia.gondesselaludihati.widget.dialog.BuySuccessDialog;
import com.milalia.gondesselaludihati.widget.dialog.ProductVariantDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewProductFragment extends Fragment
{
    /**
     * TAG is the log tag. The other constants serve as Volley queue tags, dialog fragment tags,
     * and keys for the POST form and the JSON read back from the server.
     */
    private static final String TAG = ItemViewProductFragment.class.getSimpleName();
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_ADD_CART = "add_cart";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_BUY_SUCCESS = "buy_success";
    private static final String TAG_PRODUCT_VARIANT = "product_variant";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_ITEM = "item";
    private static final String TAG_ADD_CART_VARIANT = "add_cart_variant";
    private static final String TAG_VARIANT = "variant";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_QTY = "qty";

    /**
     * Kept after inflation so that init and setSlider can look up views that the ViewHolder does
     * not cache.
     */
    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Created in init. It supplies the login state, user token, language and the dark-icon
     * preference that the styling and the menu depend on.
     */
    private PrefManager prefManager;

    /**
     * Holds only the most recently queued request. Each like or cart call replaces it, so onStop
     * cancels just that one, and the variant dialog receives whatever value it has when the dialog
     * opens.
     */
    private StringRequest strReq;

    /**
     * The product being shown. It is assigned from ItemViewActivity on first creation and its like
     * flag is changed by the like response. Every method except setSlider reads it without a null
     * test, so it must be set before they run.
     */
    private Item itm;
    /**
     * Guards the one-time item read and binding in onCreateView. onDestroy sets it back to true so
     * that a new lifecycle of the same instance reads and binds the item again.
     */
    private Boolean isFirst = true;

    /**
     * Read from the launching intent in onCreateView. The requests below send itm.view_uid, not
     * this value.
     */
    private String view_uid;
    /**
     * Kept so that a successful variant cart response can dismiss the dialog it opened.
     */
    private ProductVariantDialog productVariantDialog;

    /**
     * Registering for the options menu here makes the host call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public ItemViewProductFragment()
    {
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout and builds the holder, then runs init on every view creation. The item
     * is read and bound only on the first creation since the last onDestroy. The ViewHolder is
     * also stored as the root view's tag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_item_view_product, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The extra is read from the host activity's intent; getStringExtra gives null when the
        // launcher did not supply it.
        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        init();

        if(isFirst)
        {
            isFirst = false;

            // The item is taken only from ItemViewActivity. With any other host, itm is not
            // assigned here before loadItem reads it.
            if(getActivity() instanceof ItemViewActivity)
            {
                ItemViewActivity activity = (ItemViewActivity)getActivity();
                itm = activity.getItem();
            }

            loadItem();
        }

        return rootView;
    }

    /**
     * Sets up the listeners and the theme colors. It must run after the ViewHolder exists, because
     * every step reads the holder's widgets, and before loadItem. On first creation the plus image
     * set here on the like button is replaced right away by setLikeFab in loadItem.
     */
    private void init()
    {
        prefManager = new PrefManager(getContext());

        // Sizes the slider before any images are attached to the pager.
        setSliderHeight();

        // One listener is shared by the discussion icon and its label, so tapping either opens the
        // same discussion list.
        View.OnClickListener discussionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openDiscussion();
            }
        };

        viewHolder.discussionIcon.setOnClickListener(discussionClickListener);
        viewHolder.discussionText.setOnClickListener(discussionClickListener);

        // Tapping buy does nothing when the item has no app_view_uid. An item that uses variants
        // opens a variant dialog whose confirm button posts the chosen variants; any other item
        // goes straight to addCart.
        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(itm.app_view_uid != null)
                {
                    if(itm.use_variant)
                    {
                        View.OnClickListener okListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabling the pressed confirm button keeps a second tap from
                                // queueing a second variant cart request.
                                v.setEnabled(false);
                                addCartVariant();
                            }
                        };

                        productVariantDialog = new ProductVariantDialog();
                        // The dialog receives the same Item object that getParams later reads, so
                        // the quantities it sends come from itm.listProductVariants as it stands
                        // when the request goes out.
                        productVariantDialog.init(strReq, prefManager, itm, okListener);
                        productVariantDialog.show(getActivity().getSupportFragmentManager(), TAG_PRODUCT_VARIANT);
                    }
                    else
                    {
                        addCart();
                    }
                }
            }
        });

        // Accent colors come from Utility. They are applied to the price, the seller button text,
        // the buy button background, the see-all text and the like button tint.
        Utility.changeTextColor(getContext(), (TextView)rootView.findViewById(R.id.price));
        Utility.changeTextColor(getContext(), (TextView)rootView.findViewById(R.id.seller_info_view_button));
        Utility.changeBackgroundColor(getContext(), rootView.findViewById(R.id.button_buy));
        Utility.changeTextColor(getContext(), viewHolder.reviewSeeAllButton);
        Utility.changeBackgroundTintColor(getContext(), viewHolder.likeFab);

        // With the dark-icon preference on, the like button starts with a black plus, and the
        // counters and their icons below use black; otherwise they use white.
        if(prefManager.getLayoutColorIcon())
        {
            viewHolder.likeFab.setImageResource(R.drawable.plus_black);
        }

        if(prefManager.getLayoutColorIcon())
        {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.quantum_black_text));
            viewHolder.reviewText.setTextColor(getResources().getColor(R.color.quantum_black_text));

            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_black);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_black);
        }
        else
        {
            viewHolder.seenText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.discussionText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.likeText.setTextColor(getResources().getColor(R.color.colorWhite));
            viewHolder.reviewText.setTextColor(getResources().getColor(R.color.colorWhite));

            viewHolder.seenIcon.setImageResource(R.drawable.ic_seen_white);
            viewHolder.discussionIcon.setImageResource(R.drawable.ic_chat_white);
        }
    }

    /**
     * Uses the same gate as addCart and likeItem. When offline it shows a toast. When logged out
     * it opens the login screen. Only a logged-in user who is online reaches the request.
     */
    private void addCartVariant()
    {
        if(Utility.isOnline(getActivity()))
        {
            if(prefManager.isLoggedIn())
            {
                addCartVariantOnline();
            }
            else
            {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the item and its variant quantities to the variant cart endpoint. On success it closes
     * the variant dialog and shows the buy success dialog. On a server error it shows the server's
     * message. Unlike addCartOnline, it does not disable or re-enable the buy button.
     */
    private void addCartVariantOnline()
    {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_ADD_CART_VARIANT, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, Utility.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject object = new JSONObject(response);
                    // The server reports failure through a boolean error field. A missing field or
                    // a body that is not JSON throws a JSONException, which is only printed, so
                    // the user sees nothing.
                    if(!object.getBoolean(Utility.TAG_ERROR))
                    {
                        // The variant dialog is dismissed only on success; after a server error it
                        // stays on screen.
                        if(productVariantDialog != null)
                        {
                            productVariantDialog.dismiss();
                        }

                        // Pressing back in the success dialog leaves the item screen through the
                        // host activity's own back handling.
                        View.OnClickListener backListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                getActivity().onBackPressed();
                            }
                        };

                        // Opens the cart for this seller app and passes the item's origin
                        // province, city, district and district name. The parent and partner ids
                        // are added only when the item has them.
                        View.OnClickListener cartListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(getContext(), CartAct.class);
                                intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);

                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, itm.province);
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, itm.city);
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, itm.district);
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, itm.district_name);

                                if(itm.parent_view_uid != null)
                                {
                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, itm.parent_view_uid);
                                }

                                if(itm.partner_view_uid != null)
                                {
                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, itm.partner_view_uid);
                                }

                                startActivity(intent);
                            }
                        };

                        DialogFragment dialogFragment = new BuySuccessDialog();
                        ((BuySuccessDialog)dialogFragment).setListener(backListener, cartListener);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_BUY_SUCCESS);
                        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                    }
                    else
                    {
                        // A server error with no message field throws here and ends in the catch
                        // block below without a toast.
                        String errorMessage = object.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failures are only logged; the user gets no feedback on this path.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART_VARIANT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, itm.view_uid);

                // Each variant becomes one JSON object that pairs variant_view_uid with the
                // variant's view_uid and qty with its quantity, and the whole array is sent as one
                // string field. If put throws partway through, the loop stops, but the variants
                // added so far are still sent.
                JSONArray array = new JSONArray();
                try
                {
                    int count = itm.listProductVariants.size();
                    for(int i = 0; i < count; i++)
                    {
                        JSONObject variant = new JSONObject();
                        variant.put(TAG_VARIANT_VIEW_UID, itm.listProductVariants.get(i).view_uid);
                        variant.put(TAG_QTY, itm.listProductVariants.get(i).qty);
                        array.put(variant);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }

                params.put(TAG_VARIANT, array.toString());
                return params;
            }
        };
        // Queued on the app-wide queue under its own tag, separate from plain cart adds and likes.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_CART_VARIANT);
    }

    /**
     * Makes the slider height a fixed fraction of the screen width, taken from a float dimension
     * resource. For example, a ratio of 0.75 on a display 1080 pixels wide gives (int)(1080 *
     * 0.75) = 810 pixels; the cast drops any fraction. The new RelativeLayout params replace those
     * from the layout XML, so only full width and this height remain, with no positioning rules.
     */
    private void setSliderHeight()
    {
        // set slider height
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, a dimension that points to another resource is followed to
        // its final float value.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);

        float value = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Display metrics are available before the view is laid out, so the full screen width is
        // used rather than the fragment's measured width.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int measuredWidth = displayMetrics.widthPixels;
        int measuredHeight = (int)(measuredWidth * value);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                measuredHeight);

        viewHolder.sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * Binds the item to the widgets and sets visibility from its flags. Later blocks override
     * earlier ones. For example, an item that cannot be bought hides the info, sold, rating,
     * discussion and quantity views even when hide_info has just made them visible.
     */
    private void loadItem()
    {
        viewHolder.toolbarText.setText(itm.title);

        setSlider();

        viewHolder.titleText.setText(itm.title);

        // A price of zero or less leaves the price text empty. Otherwise the currency string comes
        // first, then the number grouped for the default locale; for example, currency USD and a
        // price of 1500 in an English locale give "USD 1,500".
        if(itm.price > 0)
        {
            viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", itm.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price)));
        }
        else
        {
            viewHolder.priceText.setText(null);
        }

        viewHolder.descriptionText.setText(itm.content);

        // Weight, origin and shipping appear only when the seller app uses expedition (value 1)
        // and the item can be bought; in every other case the whole block is hidden.
        if((itm.app_use_expedition == 1) && itm.purchasable)
        {
            viewHolder.weightText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_weight_format), itm.weight));
            viewHolder.originText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_origin_format), itm.district_name, itm.city_name, itm.province_name));
            viewHolder.expeditionText.setText(itm.expedition);

            viewHolder.expeditionLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.expeditionLayout.setVisibility(View.GONE);
        }

        viewHolder.sellerNameText.setText(itm.app_name);

        // Sold, seen, stock and the two seller response rates fill format strings from resources,
        // so their wording and order depend on those resources.
        viewHolder.soldText.setText(String.format(getString(R.string.item_view_info_sold), itm.sold));
        viewHolder.seenText.setText(String.format(getString(R.string.item_view_service_info_seen), itm.seen));
        viewHolder.likeText.setText(String.valueOf(itm.like));
        viewHolder.quantityText.setText(String.format(getString(R.string.item_view_info_stock), itm.quantity));

        viewHolder.sellerDiscussionRateText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_discussion_rate), itm.seller_discussion_rate));
        viewHolder.sellerMessageRateText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_message_rate), itm.seller_message_rate));

        // A final local so that the Glide callback below can reach the seller image view.
        final ImageView sellerIconView = viewHolder.sellerIcon;

        String url;

        // When the item has a partner id, the seller image is the partner's user photo, and the
        // seller panel, the seller button and the message button all open a conversation with the
        // partner. Otherwise the image is the app icon, the panel and button open the app page,
        // and the message button opens a conversation with the app after a login check.
        if(itm.partner_view_uid != null)
        {
            url = Utility.URL_USER_PHOTO + itm.app_icon;

            View.OnClickListener messageListener = new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                    // The conversation screen receives type codes as plain numbers; the target
                    // type is 0 in this partner branch and 1 in the app branch below.
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, itm.partner_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                    startActivity(intent);
                }
            };

            viewHolder.sellerInfoLayout.setOnClickListener(messageListener);
            viewHolder.sellerInfoButton.setOnClickListener(messageListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button_message);

            viewHolder.messageButton.setOnClickListener(messageListener);
        }
        else
        {
            url = Utility.URL_APP_ICON + itm.app_icon;

            View.OnClickListener appViewListener = new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getContext(), AppViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);
                    startActivity(intent);
                }
            };

            viewHolder.sellerInfoLayout.setOnClickListener(appViewListener);
            viewHolder.sellerInfoButton.setOnClickListener(appViewListener);
            viewHolder.sellerInfoButton.setText(R.string.item_view_seller_view_button);

            viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-out user is sent to login. A logged-in user reaches the
                    // conversation only when the item has an app_view_uid; otherwise the tap does
                    // nothing.
                    if (prefManager.isLoggedIn()) {
                        if (itm.app_view_uid != null) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, itm.app_view_uid);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                            // The prefilled message is the title, a line break, the share text and
                            // two more line breaks. For example, a title Shoes gives "Shoes", then
                            // a new line with the share text, then a blank line for the user to
                            // type under.
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT, itm.title + "\n" + itm.share + "\n\n");
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getContext(), LgnAct.class);
                        startActivity(intent);
                    }
                }
            });
        }

        // Loaded as a bitmap so it can be wrapped in a circular RoundedBitmapDrawable. Because the
        // override does not call super, a null bitmap leaves whatever image the view already
        // showed.
        Glide.with(getActivity()).asBitmap().load(url).apply(Utility.centerCropRequestOptions()).into(new BitmapImageViewTarget(sellerIconView) {
            @Override
            protected void setResource(Bitmap resource) {
                if (resource != null) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                    drawable.setCircular(true);
                    sellerIconView.setImageDrawable(drawable);
                }
            }
        });

        // The like icon and its listener follow itm.flag_like; Utility.setRating fills the seller
        // star layout from seller_rating.
        setLikeFab();
        Utility.setRating(getActivity(), viewHolder.sellerRatingLayout, itm.seller_rating);

        // Each hide flag hides its views only when it is exactly 1; any other value shows them.
        if(itm.hide_info_like == 1)
        {
            viewHolder.likeFab.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.likeFab.setVisibility(View.VISIBLE);
        }

        if(itm.hide_info == 1)
        {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.quantityText.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
            viewHolder.soldText.setVisibility(View.VISIBLE);
            viewHolder.viewRatingLayout.setVisibility(View.VISIBLE);
            viewHolder.discussionLayout.setVisibility(View.VISIBLE);
            viewHolder.quantityText.setVisibility(View.VISIBLE);
        }

        if(itm.hide_info_seller == 1)
        {
            viewHolder.sellerInfoLayout.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.sellerInfoLayout.setVisibility(View.VISIBLE);
        }

        if(itm.hide_info_product == 1)
        {
            viewHolder.productInfoLayout.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.productInfoLayout.setVisibility(View.VISIBLE);
        }

        if(itm.hide_info_message == 1)
        {
            viewHolder.messageButton.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }

        // Only items that can be bought get review and discussion counts, the review listeners and
        // a visible buy button.
        if(itm.purchasable)
        {
            View.OnClickListener review_button_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    openReview();
                }
            };

            viewHolder.ratingLayout.setOnClickListener(review_button_listener);
            viewHolder.reviewText.setOnClickListener(review_button_listener);

            // The review preview appears only when the item has reviews and its rating info is not
            // hidden. The counts and the rating stars below are set in both cases.
            if((itm.review_count > 0) && (itm.hide_info_rating == 0))
            {
                // The empty header and footer are added before setAdapter, which older Android
                // versions require for a ListView. Loading happens once per lifecycle, so each new
                // view gets one pair.
                viewHolder.reviewList.addHeaderView(new View(getActivity()));
                viewHolder.reviewList.addFooterView(new View(getActivity()));

                viewHolder.reviewSeeAllButton.setOnClickListener(review_button_listener);
                viewHolder.reviewList.setAdapter(new ItemReviewAdapter(getContext(), R.layout.liviews, itm.Reviews));

                viewHolder.reviewSeeAllButton.setVisibility(View.VISIBLE);
                viewHolder.reviewList.setVisibility(View.VISIBLE);
                viewHolder.ratingText.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
                viewHolder.reviewList.setVisibility(View.GONE);
                viewHolder.ratingText.setVisibility(View.GONE);
            }

            viewHolder.reviewText.setText(String.format(getString(R.string.item_view_review_count), itm.review_count));
            viewHolder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), itm.discussion_count));
            Utility.setRating(getActivity(), viewHolder.ratingLayout, itm.review_rating);

            viewHolder.buyButton.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.reviewSeeAllButton.setVisibility(View.GONE);
            viewHolder.reviewList.setVisibility(View.GONE);
            viewHolder.ratingText.setVisibility(View.GONE);
            viewHolder.soldText.setVisibility(View.GONE);
            viewHolder.viewRatingLayout.setVisibility(View.GONE);
            viewHolder.discussionLayout.setVisibility(View.GONE);
            viewHolder.quantityText.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
        }

        // A custom buy label from the item replaces the layout's text; a null label keeps the
        // default.
        if(itm.text_buy != null)
        {
            viewHolder.buyButton.setText(itm.text_buy);
        }

        // The original price is shown only when it is above zero. It is formatted like the current
        // price and struck through by adding the strike-through flag to the existing paint flags.
        if(itm.price_before_discount > 0)
        {
            viewHolder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(), "%s %s", itm.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price_before_discount)));
            viewHolder.priceBeforeDiscountText.setPaintFlags(viewHolder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            viewHolder.priceBeforeDiscountText.setVisibility(View.GONE);
        }
    }

    /**
     * A liked item shows the filled icon, and its next tap sends an unlike; an unliked item shows
     * the outline icon, and its next tap sends a like. The method re-enables the button at the
     * end, which ends the disabled state that likeItemOnline sets.
     */
    private void setLikeFab()
    {
        if(itm.flag_like)
        {
            viewHolder.likeFab.setImageResource(R.drawable.like);
            viewHolder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    likeItem(false);
                }
            });
        }
        else
        {
            viewHolder.likeFab.setImageResource(R.drawable.like_transparent);
            viewHolder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    likeItem(true);
                }
            });
        }

        viewHolder.likeFab.setEnabled(true);
    }

    /**
     * Both the review and the discussion screens receive the item's view_uid under the same
     * list-view-id extra.
     */
    private void openReview()
    {
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, itm.view_uid);
        startActivity(intent);
    }

    private void openDiscussion()
    {
        Intent intent = new Intent(getContext(), ItemDiscussionListActivity.class);
        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, itm.view_uid);
        startActivity(intent);
    }

    /**
     * Uses the same online-then-login gate as the cart actions before any request is sent.
     */
    private void likeItem(boolean flag_like)
    {
        if(Utility.isOnline(getActivity()))
        {
            if(prefManager.isLoggedIn())
            {
                likeItemOnline(flag_like);
            }
            else
            {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the like button until an outcome arrives. A success that carries a flag re-enables
     * it through setLikeFab. A success without a flag, a server error, a parse failure and a
     * network error each re-enable it directly. A request cancelled in onStop delivers no
     * callback.
     */
    private void likeItemOnline(final boolean flag_like)
    {
        viewHolder.likeFab.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_LIKE, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject object = new JSONObject(response);
                    if(!object.getBoolean(Utility.TAG_ERROR))
                    {
                        // isNull is true for both an absent and a JSON null flag; in either case
                        // the like state and icon stay as they were.
                        if(!object.isNull(TAG_FLAG_LIKE))
                        {
                            // The state comes from the server's reply, not from the request: any
                            // value above 0 counts as liked. The like count text is not changed
                            // here.
                            itm.flag_like = object.getInt(TAG_FLAG_LIKE) > 0;
                            setLikeFab();
                        }
                        else
                        {
                            viewHolder.likeFab.setEnabled(true);
                        }
                    }
                    else
                    {
                        String errorMessage = object.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.likeFab.setEnabled(true);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    viewHolder.likeFab.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LIKE_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.likeFab.setEnabled(true);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, itm.view_uid);
                // The requested state is sent as "1" to like and "0" to unlike.
                params.put(TAG_FLAG_LIKE, flag_like ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIKE_ITEM);
    }

    /**
     * Uses the same gate as addCartVariant, for items that have no variants.
     */
    private void addCart()
    {
        if(Utility.isOnline(getActivity()))
        {
            if(prefManager.isLoggedIn())
            {
                addCartOnline();
            }
            else
            {
                Intent intent = new Intent(getContext(), LgnAct.class);
                startActivity(intent);
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the buy button while the request is pending. A success, a server error, a parse
     * failure and a network error each re-enable it, so the user can buy again after any delivered
     * outcome.
     */
    private void addCartOnline()
    {
        viewHolder.buyButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_ADD_CART, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, Utility.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject object = new JSONObject(response);
                    if(!object.getBoolean(Utility.TAG_ERROR))
                    {
                        View.OnClickListener backListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                getActivity().onBackPressed();
                            }
                        };

                        View.OnClickListener cartListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(getContext(), CartAct.class);
                                intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);

                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, itm.province);
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, itm.city);
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, itm.district);
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, itm.district_name);

                                if(itm.parent_view_uid != null)
                                {
                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, itm.parent_view_uid);
                                }

                                if(itm.partner_view_uid != null)
                                {
                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, itm.partner_view_uid);
                                }

                                startActivity(intent);
                            }
                        };

                        DialogFragment dialogFragment = new BuySuccessDialog();
                        ((BuySuccessDialog)dialogFragment).setListener(backListener, cartListener);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_BUY_SUCCESS);
                        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                        viewHolder.buyButton.setEnabled(true);
                    }
                    else
                    {
                        String errorMessage = object.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.buyButton.setEnabled(true);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    viewHolder.buyButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.buyButton.setEnabled(true);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Only the token, the language and the item id are sent; no quantity is part of
                // this request.
                params.put(TAG_VIEW_UID, itm.view_uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_CART);
    }

    /**
     * Does nothing when there is no item or no image list. The pager adapter shows the image list.
     * The dot indicator is bound to the pager only for two or more images; for zero or one it is
     * made invisible, so it still takes up its space.
     */
    private void setSlider()
    {
        if((itm == null) || (itm.imagesView == null))
        {
            return;
        }

        viewHolder.sliderPager.setAdapter(new ItemImagePagerAdapter(getActivity(), itm.imagesView));
        CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);

        if(itm.imagesView.size() > 1)
        {
            indicator.setViewPager(viewHolder.sliderPager);
        }
        else
        {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling keeps the latest request from delivering callbacks that touch views after the
     * fragment stops. Requests that strReq no longer holds still run.
     */
    @Override
    public void onStop()
    {
        if(strReq != null)
        {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Resetting the flag makes a later onCreateView of this same instance read and bind the item
     * again.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * The share and download menu appears only when hide_info_menu is 0. Its black-icon or default
     * version follows the same icon preference as init. The method reads itm, so the item must be
     * set before the menu is built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if(itm.hide_info_menu == 0)
        {
            if(prefManager.getLayoutColorIcon())
            {
                inflater.inflate(R.menu.list_black, menu);
            }
            else
            {
                inflater.inflate(R.menu.list, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Share sends the item's share text as plain text through a chooser.
        // FLAG_ACTIVITY_NEW_DOCUMENT asks for the chosen target to open as its own entry in
        // recents.
        if(id == R.id.share)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, itm.share);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));
        }
        else if(id == R.id.download)
        {
            if(getContext() != null)
            {
                // Download fetches the image at the pager's current position from the item image
                // URL. The bounds check skips the download when the position is not inside the
                // list; for example, an empty list at position 0 gives 0 < 0, which is false. The
                // position is read again when the bitmap is ready.
                if(viewHolder.sliderPager.getCurrentItem() < itm.imagesView.size())
                {
                    Glide.with(getContext()).asBitmap().load(Utility.URL_ITEM_IMAGE + itm.imagesView.get(viewHolder.sliderPager.getCurrentItem())).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                        {
                            Utility.saveImage(getContext(), resource, itm.imagesView.get(viewHolder.sliderPager.getCurrentItem()));
                        }
                    });
                }
            }
        }

        // Every selection falls through to the superclass result, so neither share nor download
        // marks the item as handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the widget lookups once for each inflated view. The toolbar title is looked up in the
     * activity rather than in the fragment layout, so the host must provide a toolbar_title view.
     */
    public static class ViewHolder
    {
        public final TextView toolbarText;

        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;

        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscountText;
        public final TextView descriptionText;
        public final TextView weightText;
        public final TextView originText;
        public final TextView expeditionText;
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
        public final RelativeLayout expeditionLayout;
        public final LinearLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;
        public final LinearLayout viewRatingLayout;
        public final LinearLayout discussionLayout;
        public final ImageView seenIcon;

        public ViewHolder(View view, Activity activity)
        {
            // The toolbar title belongs to the activity's layout, so this lookup needs the host
            // activity passed in; the fragment's root view would not contain it.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            sliderLayout = view.findViewById(R.id.slider_layout);
            sliderPager = view.findViewById(R.id.slider_pager);

            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            priceBeforeDiscountText = view.findViewById(R.id.price_before_discount);
            descriptionText = view.findViewById(R.id.product_info_description);
            weightText = view.findViewById(R.id.product_info_weight);
            originText = view.findViewById(R.id.product_info_origin);
            expeditionText = view.findViewById(R.id.product_info_expedition);
            sellerInfoButton = view.findViewById(R.id.seller_info_view_button);
            sellerNameText = view.findViewById(R.id.seller_info_name);
            sellerIcon = view.findViewById(R.id.seller_info_image);
            soldText = view.findViewById(R.id.product_sold);
            seenText = view.findViewById(R.id.product_seen);
            likeText = view.findViewById(R.id.product_like);
            quantityText = view.findViewById(R.id.product_quantity);

            likeFab = view.findViewById(R.id.like_fab);

            reviewText = view.findViewById(R.id.review_text);
            ratingLayout = view.findViewById(R.id.rating_layout);
            sellerRatingLayout = view.findViewById(R.id.seller_rating_layout);
            reviewList = view.findViewById(R.id.review_list);
            reviewSeeAllButton = view.findViewById(R.id.review_see_all);
            ratingText = view.findViewById(R.id.product_rating_text);
            discussionIcon = view.findViewById(R.id.discussion_icon);
            discussionText = view.findViewById(R.id.discussion_text);

            sellerDiscussionRateText = view.findViewById(R.id.seller_info_rate_discussion);
            sellerMessageRateText = view.findViewById(R.id.seller_info_rate_message);
            buyButton = view.findViewById(R.id.button_buy);
            messageButton = view.findViewById(R.id.button_message);
            infoLayout = view.findViewById(R.id.info_layout);
            expeditionLayout = view.findViewById(R.id.expedition_layout);
            sellerInfoLayout = view.findViewById(R.id.seller_info_layout);
            productInfoLayout = view.findViewById(R.id.product_info_layout);
            viewRatingLayout = view.findViewById(R.id.view_rating_layout);
            discussionLayout = view.findViewById(R.id.view_discussion_layout);
            seenIcon = view.findViewById(R.id.seen_icon);
        }
    }
}
