/*
 * Builds a partner screen whose tabs depend on a server reply. onCreate inflates the themed frame
 * and calls viewPartner, which checks connectivity and login before viewPartnerOnline posts the
 * user token, language and app uid. A successful reply stores discount_flag and calls loadPartner,
 * which builds the tab list, binds pager and tab strip through setPartnerInfoTabLayout, reselects
 * lastTab and recolours the tabs with setTabColor. Selecting a tab moves the pager, records
 * lastTab and recolours. onStop cancels the pending request, and onStart sends it again only when
 * it was cancelled before any tabs were built.
 */
package com.milalia.gondesselaludihati.act.partner;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.adpt.partner.PartnerInfoAdapter;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoDiscountFragment;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoProductFragment;
import com.milalia.gondesselaludihati.frg.partner.PartnerInfoSalesFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.TabMenuWithIcon;
import com.milalia.gondesselaludihati.widget.tablayout.PartnerInfoLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoActivity extends CustomActivity {
    private static final String TAG = PartnerInfoActivity.class.getSimpleName();

    /**
     * Serves both as the label in log lines and as the tag the request is queued under.
     */
    private static final String TAG_VIEW_ACCOUNT_PARTNER = "view_account_partner";
    /**
     * Key read from the server reply; a value of exactly 1 adds the discount tab.
     */
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";

    private PrefManager prefManager;
    /**
     * Latest partner request, kept so onStop can cancel it and onStart can tell that it was
     * cancelled.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;

    /**
     * Becomes 0 when the reply has no discount_flag key or holds null there.
     */
    private int discount_flag;
    /**
     * Stays null until the first successful reply; onStart treats null as "tabs not loaded yet".
     */
    private ArrayList<TabMenuWithIcon> partnerTabMenus;
    private PartnerInfoAdapter partnerInfoAdapter;
    /**
     * Starts at 0, so the first load selects the first tab; the tab listener updates it on each
     * selection.
     */
    private int lastTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // Either layout must provide the toolbar and container ids looked up below.
        setContentView(prefManager.getLayoutColorIcon() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            Utility.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        ViewGroup container = findViewById(R.id.container);
        // With attachToRoot true, inflate returns the container itself, so the ViewHolder finds
        // the pager and tab strip inside it.
        View rootView = getLayoutInflater().inflate(R.layout.activity_partner_info, container, true);
        viewHolder = new ViewHolder(rootView, this);

        // An app_type of 2 shows the app name in the toolbar instead of the partner title.
        if (getResources().getInteger(R.integer.app_type) == 2) {
            viewHolder.toolbarTitle.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarTitle.setText(getString(R.string.partner_info_title));
        }

        viewPartner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When offline or logged out it only shows a toast and sends no request, so the screen stays
     * without tabs.
     */
    private void viewPartner() {
        if (Utility.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                viewPartnerOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPartnerOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_PARTNER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // An error value of false means success; true carries a message that is logged
                    // and shown.
                    if (!json.getBoolean(Utility.TAG_ERROR)) {
                        // For example {"error":false,"discount_flag":1} gives three tabs, while a
                        // missing or null flag gives 0 and two tabs.
                        discount_flag = !json.isNull(TAG_DISCOUNT_FLAG) ? json.getInt(TAG_DISCOUNT_FLAG) : 0;
                        loadPartner();
                    } else {
                        String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(PartnerInfoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed; no tabs are built and no toast appears.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the screen stays without tabs.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PARTNER);
    }

    /**
     * Builds a fresh list on each call in the order product, sales, then optional discount; list
     * positions are the pager pages and tab indices.
     */
    private void loadPartner() {
        boolean black = prefManager.getLayoutColorIcon();

        partnerTabMenus = new ArrayList<>();
        partnerTabMenus.add(new TabMenuWithIcon(R.string.partner_info_tab_product,
                black ? R.drawable.ic_open_product_black : R.drawable.ic_open_product_white,
                PartnerInfoProductFragment.newInstance()));
        partnerTabMenus.add(new TabMenuWithIcon(R.string.partner_info_tab_sales,
                black ? R.drawable.ic_cart_black : R.drawable.ic_cart,
                PartnerInfoSalesFragment.newInstance()));
        if (discount_flag == 1) {
            partnerTabMenus.add(new TabMenuWithIcon(R.string.partner_info_tab_discount,
                    black ? R.drawable.ic_edit_discount_black : R.drawable.ic_edit_discount,
                    PartnerInfoDiscountFragment.newInstance()));
        }

        partnerInfoAdapter = new PartnerInfoAdapter(getSupportFragmentManager(), partnerTabMenus);
        setPartnerInfoTabLayout();

        // Runs after setPartnerInfoTabLayout so the tab exists. setTabColor is still called
        // directly, because selecting an already selected tab reaches onTabReselected, which does
        // nothing here.
        viewHolder.partnerInfoTabLayout.getTabAt(lastTab).select();
        setTabColor();
    }

    private void setPartnerInfoTabLayout() {
        viewHolder.partnerInfoPager.setAdapter(partnerInfoAdapter);
        // setTabColor later expects each tab to have a custom view holding tab_menu_text,
        // tab_menu_icon and tab_menu_layout.
        viewHolder.partnerInfoTabLayout.createTabs(partnerTabMenus);

        // Pager swipes select tabs through this listener, and tab taps move the pager through the
        // listener below, which keeps the two in step.
        viewHolder.partnerInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.partnerInfoTabLayout));
        viewHolder.partnerInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false switches the page without a smooth scroll.
                viewHolder.partnerInfoPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setTabColor() {
        // The highlight follows the pager's current page, not lastTab.
        int selected = viewHolder.partnerInfoPager.getCurrentItem();
        int tabSize = partnerTabMenus.size();

        // Assumes the tab strip holds one tab per menu entry.
        for (int i = 0; i < tabSize; i++) {
            View view = viewHolder.partnerInfoTabLayout.getTabAt(i).getCustomView();

            TextView tabTitle = view.findViewById(R.id.tab_menu_text);
            ImageView tabIcon = view.findViewById(R.id.tab_menu_icon);
            LinearLayout tabLayout = view.findViewById(R.id.tab_menu_layout);
            Utility.changeTextColorFont(this, tabTitle);
            tabIcon.setImageResource(partnerTabMenus.get(i).getIconId());
            if (selected == i) {
                // The selected tab gets a darker shade of the preferred colour; the others get the
                // plain preferred background.
                tabLayout.setBackgroundColor(Utility.darkenColor(Utility.getColorByPref(this)));
            } else {
                Utility.changeBackgroundColor(this, tabLayout);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Retries only when the earlier request was cancelled by onStop and no reply had built the
        // tabs yet.
        if (strReq != null && strReq.isCanceled() && partnerTabMenus == null)
            viewPartner();
    }

    @Override
    public void onStop() {
        // A cancelled Volley request does not call its listeners, so a reply arriving after stop
        // is dropped and onStart sends the request again.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * The toolbar title comes from the activity, because it sits in the frame layout rather than
     * in the inflated content.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager partnerInfoPager;
        public final PartnerInfoLayout partnerInfoTabLayout;

        public ViewHolder(View rootView, CustomActivity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            partnerInfoPager = rootView.findViewById(R.id.partner_info_pager);
            partnerInfoTabLayout = rootView.findViewById(R.id.partner_info_tab);
        }
    }
}
