/*
 * Shows one place-type item on screen and lets the user page in more of its children. On the first
 * onCreateView the item comes from the hosting ItemViewActivity, and loadItem fills the title,
 * description, image slider, origin and working hours, message button, closed banner and a
 * children list whose layout is picked by item.style. Further pages come from a POST to
 * Utility.URL_ITEM_VIEW_CHILDREN, started by the reload button or by scrolling to the bottom, and
 * each reply merges children into item.listChildren and rebuilds the list. The flag_loading flag
 * together with item.currentPage and item.numPage decides whether another page may be requested,
 * and onStop cancels any request still pending.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.app.Activity;
import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.adpt.app.AppListGridAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridInfoAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListGridSpaceAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListListAdapter;
import com.milalia.gondesselaludihati.adpt.app.AppListListDetailAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemImagePagerAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemWorkingHourAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.WorkingHour;
import com.milalia.gondesselaludihati.widget.ExpandableHeightGridView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewPlaceFragment extends Fragment {
    // request and response keys
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ITEM = "item";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";

    /**
     * The paging keys are read from the children response, and TAG_ITEM_CURRENT_PAGE is also sent
     * back as a request parameter.
     */
    private static final String TAG_ITEM_CURRENT_PAGE = "currentPage";
    private static final String TAG_ITEM_NUM_PAGE = "numPage";
    private static final String TAG_LIST_CHILDREN = "list_children";
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_ADD_CART = "add_cart";

    private static final String TAG = ItemViewPlaceFragment.class.getSimpleName();
    private static final String TAG_VIEW_ITEM = "view_item";
    /**
     * Used as the log label for children requests and as the request-queue tag under which they
     * are added.
     */
    private static final String TAG_VIEW_ITEM_CHILDREN = "view_item_children";

    private String view_uid;
    private Item item;
    /**
     * Set to false once the item has been loaded, so a later onCreateView on the same instance
     * skips loadItem; onDestroy sets it back to true.
     */
    private Boolean isFirst = true;
    private View rootView;

    private ViewHolder viewHolder;

    // whether more children are being loaded (or none are left)
    private static boolean flag_loading;

    /**
     * Latest children request, null until the first page is asked for; it is passed to the list
     * adapters and cancelled in onStop.
     */
    private StringRequest strReq;

    /**
     * Created in init and read later by the message button and by the request parameters.
     */
    private PrefManager prefManager;

    /**
     * Enabling the options menu makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected below.
     */
    public ItemViewPlaceFragment() {
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_view_place, container, false);

        // The holder is stored as the root view's tag so it can be fetched back from the view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        view_uid = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);

        // init must run before loadItem because it creates prefManager and sizes the slider before
        // images are put into it.
        init();

        if (isFirst) {
            isFirst = false;

            // The item is only taken when the host is an ItemViewActivity; with any other host the
            // field keeps whatever it held before.
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }

            loadItem();
        }

        return rootView;
    }

    /**
     * Wires listeners that do not depend on the item: the reload button fetches the next page, the
     * working-hour link slides the panel up, and tapping the faded area hides it.
     */
    private void init() {

        prefManager = new PrefManager(getContext());

        // set slider height
        setSliderHeight();

        // Same call that the scroll listener makes, so both ways of loading go through the online
        // check.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewListChildren();
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.reloadButton);

        Utility.changeBackgroundColor(getContext(), viewHolder.cartSummaryLayout);

        // show working hour.
        Utility.changeTextColor(getContext(), viewHolder.placeCheckWorkingText);
        viewHolder.placeCheckWorkingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        viewHolder.slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });
    }

    /**
     * The slider height follows the screen width, so the image area keeps one shape on every
     * device.
     */
    private void setSliderHeight() {
        TypedValue typedValue = new TypedValue();
        // The dimension resource holds a plain float ratio; the final true resolves any reference
        // to its value.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Truncating cast; for example a 1080 px wide screen and a ratio of 0.75 give 810 px.
        int sliderHeight = (int)(displayMetrics.widthPixels * ratio);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, sliderHeight);
        viewHolder.sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * Fills every item-dependent view once and attaches the scroll listener that drives paging.
     */
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);

        if (item.hide_image_flag) {
            viewHolder.sliderLayout.setVisibility(View.GONE);
        } else {
            viewHolder.sliderLayout.setVisibility(View.VISIBLE);
            setSlider();
        }

        viewHolder.titleText.setText(item.title);

        viewHolder.descriptionText.setText(item.content);

        // show working hour.
        if (item.set_origin_flag) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originLabel.setVisibility(View.VISIBLE);
            viewHolder.workingHourLabel.setVisibility(View.VISIBLE);
            viewHolder.workingHourList.setVisibility(View.VISIBLE);
            viewHolder.placeCheckWorkingText.setVisibility(View.VISIBLE);

            viewHolder.originText.setText(item.origin_address);

            ArrayList<WorkingHour> workingHourList = new ArrayList<WorkingHour>();
            // Keeps only the days whose dayCheck is true, so seven entries with two checked give a
            // two-row list in their stored order.
            for (int i=0, count=item.WorkingHours.length; i < count; i++) {
                if (item.WorkingHours[i].dayCheck) {
                    workingHourList.add(item.WorkingHours[i]);
                }
            }

            ItemWorkingHourAdapter adapter = new ItemWorkingHourAdapter(getActivity(), R.layout.fr_work_hr, workingHourList);
            viewHolder.workingHourList.setAdapter(adapter);
        } else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.originLabel.setVisibility(View.GONE);
            viewHolder.workingHourLabel.setVisibility(View.GONE);
            viewHolder.workingHourList.setVisibility(View.GONE);
            viewHolder.placeCheckWorkingText.setVisibility(View.GONE);
        }

        viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-in users get a conversation screen prefilled with the title and share
                // text, and nothing happens when the item has no app_view_uid; anyone else is sent
                // to the login screen.
                if (prefManager.isLoggedIn() == true) {
                    if (item.app_view_uid != null) {
                        Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.app_view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                        intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n" + item.share + "\n\n");
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getContext(), LgnAct.class);
                    startActivity(intent);
                }
            }
        });

        // Only the value 1 hides the button; any other value shows it.
        if (item.hide_info_message == 1) {
            viewHolder.messageButton.setVisibility(View.GONE);
        } else {
            viewHolder.messageButton.setVisibility(View.VISIBLE);
        }

        // Builds the list from the children already held in item.listChildren before any further
        // page is requested.
        setListAdapter();

        // show reload button.
        setReloadButton();

        // Cleared here after setReloadButton has run, so the scroll listener attached next may
        // request a page.
        flag_loading = false;
        NestedScrollView nestedScrollView = rootView.findViewById(R.id.scroll_view);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True when the view sits at the end of its content; for example a 1000 px
                // viewport over 2500 px of content is at the bottom when scrollY is 1500.
                if (Math.abs(scrollY) == Math.abs(v.getMeasuredHeight() - v.getChildAt(0).getMeasuredHeight())) {
                    // At the bottom of the scroll view list
                    if (!flag_loading) {
                        viewListChildren();
                    }
                }
            }
        });

        // Only the value 1 counts as open; any other value shows the closed banner with the
        // server's close_status text.
        if (item.is_open == 1) {
            viewHolder.closedView.setVisibility(View.GONE);
            viewHolder.closeStatusView.setVisibility(View.GONE);
        } else {
            viewHolder.closedView.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setVisibility(View.VISIBLE);
            viewHolder.closeStatusView.setText(item.close_status);
        }
    }

    /**
     * Clears the frame and inflates a fresh layout and adapter each time, so after every page the
     * adapter gets the whole accumulated list; styles 1 to 4 pick grid, grid with info, grid with
     * space and list with detail, and any other value falls back to the plain list.
     */
    private void setListAdapter() {
        viewHolder.listFrame.removeAllViews();

        // The three grid styles use item.col_num columns, while the two list styles also receive
        // item.header and the cart summary layout.
        int layoutNum = item.style;
        if (layoutNum == 1) {    // grid
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(R.layout.ap_li_st_gr, null);
            viewHolder.listFrame.addView(layoutView);

            ExpandableHeightGridView listView = layoutView.findViewById(R.id.list_grid);
            listView.setExpanded(true);

            listView.setNumColumns(item.col_num);

            // set list adapter from Array List
            AppListGridAdapter adapter = new AppListGridAdapter(getContext(), R.layout.l_a_l_g, item.listChildren, strReq, item.premium_flag);
            adapter.setIsOpen(item.is_open);
            listView.setAdapter(adapter);
        } else if (layoutNum == 2) {    // grid with info
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(R.layout.ap_li_st_gr_in, null);
            viewHolder.listFrame.addView(layoutView);

            ExpandableHeightGridView listView = layoutView.findViewById(R.id.list_grid_info);
            listView.setExpanded(true);

            listView.setNumColumns(item.col_num);

            // set list adapter from Array List
            AppListGridInfoAdapter adapter = new AppListGridInfoAdapter(getContext(), R.layout.l_a_l_g_i, item.listChildren, strReq, item.premium_flag);
            adapter.setIsOpen(item.is_open);
            listView.setAdapter(adapter);
        } else if (layoutNum == 3) {    // grid with space
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(R.layout.ap_li_st_gr_sp, null);
            viewHolder.listFrame.addView(layoutView);

            ExpandableHeightGridView listView = layoutView.findViewById(R.id.list_grid_space);
            listView.setExpanded(true);

            listView.setNumColumns(item.col_num);

            // set list adapter from Array List
            AppListGridSpaceAdapter adapter = new AppListGridSpaceAdapter(getContext(), R.layout.l_a_l_g_s, item.listChildren, strReq, item.premium_flag);
            adapter.setIsOpen(item.is_open);
            listView.setAdapter(adapter);
        } else if (layoutNum == 4) {    // list with detail
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(R.layout.ap_li_st_li_de, null);
            viewHolder.listFrame.addView(layoutView);

            ListView listView = layoutView.findViewById(R.id.list);

            // set list adapter from Array List
            AppListListDetailAdapter adapter = new AppListListDetailAdapter(getContext(), R.layout.lst_ap_lt_lt_detail, item.listChildren, item.header, viewHolder.cartSummaryLayout, strReq, item.premium_flag);
            adapter.setIsOpen(item.is_open);
            listView.setAdapter(adapter);
        } else {    // list
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(R.layout.ap_li_st_li, null);
            viewHolder.listFrame.addView(layoutView);

            ListView listView = layoutView.findViewById(R.id.list);

            // set list adapter from Array List
            AppListListAdapter adapter = new AppListListAdapter(getContext(), R.layout.lst_ap_lt_lt, item.listChildren, item.header, viewHolder.cartSummaryLayout, strReq, item.premium_flag);
            adapter.setIsOpen(item.is_open);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Does nothing when there is no item or no image list, leaving the pager without an adapter.
     */
    private void setSlider() {
        if (item == null || item.imagesView == null)
            return;

        // set slider pager and indicator
        viewHolder.sliderPager.setAdapter(new ItemImagePagerAdapter(getActivity(), item.imagesView));

        CircleIndicator sliderIndicator = rootView.findViewById(R.id.slider_indicator);
        // Dots are shown only for two or more images; with one image the indicator is made
        // invisible but keeps its space.
        if (item.imagesView.size() > 1) {
            sliderIndicator.setViewPager(viewHolder.sliderPager);
        } else {
            // Hide indicator.
            sliderIndicator.setVisibility(View.INVISIBLE);
        }
    }

    // load the next page of children.
    private void viewListChildren() {

        if (Utility.isOnline(getActivity()) == true) {
            viewListChildrenOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the loading view first, which sets flag_loading so the scroll listener cannot queue a
     * second request while this one runs.
     */
    private void viewListChildrenOnline() {
        // show loading
        setLoadingLayout();

        // Request a string response from the provided URL.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ITEM_VIEW_CHILDREN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The raw response is logged before parsing, so malformed replies still appear in
                // the log.
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_CHILDREN, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject obj = new JSONObject(response);

                    // check for error flag
                    if (obj.getBoolean(Utility.TAG_ERROR) == false) {
                        // Children are merged only when the key is present and not null;
                        // Item.fromJsonListChildren gets the new array plus the current list, and
                        // its result replaces item.listChildren before the list is rebuilt.
                        if (obj.isNull(TAG_LIST_CHILDREN) == false) {
                            // Import list children.
                            item.listChildren = Item.fromJsonListChildren(obj.getJSONArray(TAG_LIST_CHILDREN), item.listChildren);

                            // set list adapter from Array List
                            setListAdapter();
                        }

                        // update paging
                        if (obj.isNull(TAG_ITEM_CURRENT_PAGE) == false) {
                            // Paging values are only replaced when present, so a reply without
                            // them leaves the reload state as it was.
                            item.currentPage = obj.getInt(TAG_ITEM_CURRENT_PAGE);
                        }
                        if (obj.isNull(TAG_ITEM_NUM_PAGE) == false) {
                            item.numPage = obj.getInt(TAG_ITEM_NUM_PAGE);
                        }
                    } else {
                        // Received error from server
                        String errorMsg = obj.getString(Utility.TAG_ERROR_MESSAGE);
                        // A server-side error leaves the children and paging untouched and shows
                        // the server's message in a toast.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_CHILDREN, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
                // Runs after success, server error and JSON failure alike, so the loading view is
                // always swapped back to the reload state.
                setReloadButton();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the paging state is unchanged, so the reload button
                // reappears when pages remain.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM_CHILDREN, Utility.TAG_LOG_ERROR, error.getMessage()));
                setReloadButton();
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // Sent as form parameters: user token, language, the item's view_uid and the page
                // number currently stored on the item.
                Map<String, String> params = new HashMap<String, String>();

                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                if (item != null) {
                    params.put(TAG_ITEM_CURRENT_PAGE, String.valueOf(item.currentPage));
                }

                return params;
            }

        };

        // Queued under TAG_VIEW_ITEM_CHILDREN; the response listeners run later on the main
        // thread.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM_CHILDREN);
    }

    /**
     * Hides the reload button and shows the spinner while a page is in flight.
     */
    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        flag_loading = true;
    }

    /**
     * For example currentPage 1 with numPage 3 shows the reload button and clears flag_loading,
     * while 3 with 3 hides both views and sets the flag so scrolling stops loading; a null item
     * also takes the second branch.
     */
    private void setReloadButton() {
        if (item != null && item.currentPage < item.numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
            flag_loading = false;
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
            flag_loading = true;
        }
    }

    /**
     * Cancelling the pending Volley request keeps its listeners from running and touching views
     * after the fragment stops.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Resetting isFirst makes a later onCreateView load the item again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * The share and download menu is added only when hide_info_menu equals 0.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // hide menu info.
        if (item.hide_info_menu == 0) {
            inflater.inflate(R.menu.list, menu);
        }

    }

    /**
     * The MenuItem parameter hides the item field, so the item data is reached through this.item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Share sends the item's share text through a system chooser as plain text.
        if (id == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.item.share);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));
        } else if (id == R.id.download) {
            // Download the current slider image with Glide and save it.
            String imgUrl = Utility.URL_ITEM_IMAGE + this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem());

            // Download loads the image shown on the current slider page as a Bitmap and saves it
            // under its image name, read again from the current page when the bitmap is ready.
            Glide.with(getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(new SimpleTarget<Bitmap>(){
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            Utility.saveImage(
                                    getContext(),
                                    resource,
                                    // Image file name
                                    ItemViewPlaceFragment.this.item.imagesView.get(viewHolder.sliderPager.getCurrentItem()));
                        }
                    });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds every view the fragment updates so lookups happen once per inflated layout.
     */
    public static class ViewHolder {
        // toolbar text
        public final TextView toolbarText;

        // slider layout
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView titleText;
        public final TextView descriptionText;

        // message button.
        public final Button messageButton;

        public final ListView workingHourList;
        public final TextView originText;

        // list layout
        public final FrameLayout listFrame;

        // reload button.
        public final Button reloadButton;

        // loading.
        public final RelativeLayout loadingLayout;

        public final RelativeLayout cartSummaryLayout;

        public final TextView originLabel;
        public final TextView workingHourLabel;

        public final TextView closedView;
        public final TextView closeStatusView;

        public final TextView placeCheckWorkingText;
        public final SlidingUpPanelLayout slidingLayout;

        /**
         * The toolbar title is looked up in the activity because it belongs to the host layout;
         * all other views come from the fragment's root view.
         */
        public ViewHolder(final View rootView, Activity activity) {
            // toolbar text
            toolbarText = activity.findViewById(R.id.toolbar_title);

            // slider layout
            sliderLayout = rootView.findViewById(R.id.slider_layout);
            sliderPager = rootView.findViewById(R.id.slider_pager);
            titleText = rootView.findViewById(R.id.title);
            descriptionText = rootView.findViewById(R.id.place_info_description);

            // message button.
            messageButton = rootView.findViewById(R.id.button_message);

            workingHourList = rootView.findViewById(R.id.place_info_working_hour);

            originText = rootView.findViewById(R.id.place_info_origin);

            // list layout
            listFrame = rootView.findViewById(R.id.frame_list);

            // reload button
            reloadButton = rootView.findViewById(R.id.item_view_place_reload_button);

            // loading.
            loadingLayout = rootView.findViewById(R.id.item_view_place_reload_loading);

            // summary layout.
            cartSummaryLayout = rootView.findViewById(R.id.cart_summary_layout);

            originLabel = rootView.findViewById(R.id.place_info_origin_label);
            workingHourLabel = rootView.findViewById(R.id.place_info_working_hour_label);

            closedView = rootView.findViewById(R.id.closed);
            closeStatusView = rootView.findViewById(R.id.close_status);

            placeCheckWorkingText = rootView.findViewById(R.id.place_check_working_hour);
            slidingLayout = rootView.findViewById(R.id.sliding_layout);
        }
    }
}
