/*
 * Builds the navigation screen of an App inside a given FrameLayout, choosing among a
 * tab-and-pager, drawer, list, grid or flexible-span grid arrangement from app.layout and, for
 * some codes, a premium flag. generateLayout inflates the arrangement, hands it to one
 * setNavigation* helper and returns that helper's main view (pager, list, grid or recycler) to the
 * caller. Choosing an entry writes app.selectedComponent and, when the context is an
 * AppViewActivity, calls changeMenu. List and grid entries open a ComponentViewFragment in
 * R.id.container unless the component's first CTA runs instead. Slider variants size a header
 * slider after the first layout pass and advance it with a Timer that posts to a Handler.
 */
package com.milalia.gondesselaludihati.hlp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.adpt.app.AppSliderAdapter;
import com.milalia.gondesselaludihati.adpt.cmp.ComponentViewRecyclerAdapter;
import com.milalia.gondesselaludihati.adpt.cmp.ComponentViewListAdapter;
import com.milalia.gondesselaludihati.adpt.cmp.ComponentViewPagerAdapter;
import com.milalia.gondesselaludihati.adpt.cmp.ComponentViewDrawerAdapter;
import com.milalia.gondesselaludihati.adpt.cmp.ComponentViewGridAdapter;
import com.milalia.gondesselaludihati.frg.cmpt.ComponentViewFragment;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Component;
import com.milalia.gondesselaludihati.widget.ExpandableHeightGridView;
import com.milalia.gondesselaludihati.widget.tablayout.AppViewTabLayout;

import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * All methods are static and the class keeps no mutable state of its own; everything lives in the
 * views, the App and the listeners registered on them.
 */
public class AppLayoutGenerator {
    private static final String TAG = AppLayoutGenerator.class.getSimpleName();

    /**
     * Clears body, inflates one layout chosen by app.layout, wires it up and adds it to body, then
     * returns the view the helper produced. Codes 0 and 1 share the pager setup with different
     * layouts, 2 uses the drawer, 4 the list and 5 the grid. Codes 6 and 7 add a slider only when
     * the stored layout premium flag is set, while 8 and 9 use the flex grid only when
     * app.premium_flag is set and otherwise fall back to the plain grid. Any other code, 3
     * included, gets the ap_v_top pager layout. Example: layout 9 without premium inflates
     * ap_v_grid and returns its GridView.
     */
    public static Object generateLayout(final Context context, FrameLayout body, App app, StringRequest strReq, final SwipeRefreshLayout swipeRefreshLayout) {
        Object object = null;
        // Carries only the balance and currency copied from app; it is passed to the list, grid
        // and flex setups so CTA clicks from their entries receive those values.
        final Account account = new Account();
        account.balance_total = app.balance_total;
        account.currency = app.currency;

        PrefManager prf = new PrefManager(context);
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        // Cleared before inflating so a rebuild replaces the previous layout instead of stacking
        // on top of it.
        body.removeAllViews();
        if(app.layout == 0){
            view = layoutInflater.inflate(R.layout.ap_v_top, null);
            object = setNavigationLayout(context, view, app, strReq, swipeRefreshLayout);
        }
        else if(app.layout == 1){
            view = layoutInflater.inflate(R.layout.ap_view_btm, null);
            object = setNavigationLayout(context, view, app, strReq, swipeRefreshLayout);
        }
        else if(app.layout == 2){
            view = layoutInflater.inflate(R.layout.ap_view_lft, null);
            object = setNavigationDrawerLayout(context, view, app, prf, strReq);
        }
        else if(app.layout == 4){
            view = layoutInflater.inflate(R.layout.ap_view_lst, null);
            object = setNavigationListLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
        }
        else if(app.layout == 5){
            view = layoutInflater.inflate(R.layout.ap_v_grid, null);
            object = setNavigationGridLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
        }
        else if(app.layout == 6){
            // Codes 6 and 7 test the flag stored in PrefManager, whereas codes 8 and 9 below test
            // app.premium_flag.
            if(prf.getLayoutPremiumFlag()){
                view = layoutInflater.inflate(R.layout.ap_view_lst_slider, null);
                setSliderLayout(context, view, app);
                object = setNavigationListLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
            }
            else{
                view = layoutInflater.inflate(R.layout.ap_view_lst, null);
                object = setNavigationListLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
            }
        }
        else if(app.layout == 7){
            if(prf.getLayoutPremiumFlag()){
                view = layoutInflater.inflate(R.layout.ap_v_grid_slider, null);
                setSliderLayout(context, view, app);
                // Only the slider grid is switched to expanded mode; the plain ap_v_grid paths
                // leave the grid as inflated.
                ExpandableHeightGridView gridView = view.findViewById(R.id.grid_list);
                gridView.setExpanded(true);
                object = setNavigationGridLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
            }
            else{
                view = layoutInflater.inflate(R.layout.ap_v_grid, null);
                object = setNavigationGridLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
            }
        }
        else if(app.layout == 8){
            if(app.premium_flag){
                view = layoutInflater.inflate(R.layout.fragment_app_view_flex, null);
                object = setNavigationFlexLayout(context, view, app, prf, strReq, account);
            }
            else{
                view = layoutInflater.inflate(R.layout.ap_v_grid, null);
                object = setNavigationGridLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
            }
        }
        else if(app.layout == 9){
            if(app.premium_flag){
                view = layoutInflater.inflate(R.layout.fragment_app_view_flex_slider, null);
                setSliderLayout(context, view, app);
                object = setNavigationFlexLayout(context, view, app, prf, strReq, account);
            }
            else{
                view = layoutInflater.inflate(R.layout.ap_v_grid, null);
                object = setNavigationGridLayout(context, view, app, swipeRefreshLayout, prf, strReq, account);
            }
        }
        else{
            view = layoutInflater.inflate(R.layout.ap_v_top, null);
            object = setNavigationLayout(context, view, app, strReq, swipeRefreshLayout);
        }
        body.addView(view);
        return object;
    }

    /**
     * Syncs a tab bar and a ViewPager of components in both directions. Pager swipes move the tab
     * selection through TabLayoutOnPageChangeListener, and tab taps jump the pager without
     * animation. Each selection stores the index in app.selectedComponent, recolors the tabs and
     * refreshes the activity menu. Returns the pager.
     */
    private static Object setNavigationLayout(final Context context, View view, final App app, StringRequest strReq, final SwipeRefreshLayout swipeRefreshLayout){
        final AppViewTabLayout navigationLayout = view.findViewById(R.id.navigation_layout);
        navigationLayout.setBackgroundColor(Utility.getColorByPref(context));
        navigationLayout.createTabs(app);
        final ViewPager navigationPager = view.findViewById(R.id.navigation_pager);
        ComponentViewPagerAdapter mAdapter = new ComponentViewPagerAdapter(context, app, app.header, strReq);
        navigationPager.setAdapter(mAdapter);
        navigationPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(navigationLayout));

        navigationLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                navigationPager.setCurrentItem(tab.getPosition(), false);
                app.selectedComponent = tab.getPosition();
                setTabColor(context,navigationPager,navigationLayout,app);
                if(context instanceof AppViewActivity) ((AppViewActivity) context).changeMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the tab of a web-view component (category 3, or 5 with premium)
                // reloads attr1 into its stored web view. The web view is hidden and the loading
                // layout shown until the WebViewClient's onPageFinished swaps them back.
                // Components whose webView is null are ignored; ComponentViewGenerator resets that
                // field for every component it builds.
                Component component = app.components.get(tab.getPosition());
                if(component.category == 3 || (component.category == 5 && app.premium_flag)){
                    if(component.webView != null) {
                        component.loadingLayout.setVisibility(View.VISIBLE);
                        component.webView.setVisibility(View.GONE);
                        component.webView.loadUrl(component.attr1);}
                }
            }
        });

        // If tab 0 is already selected, select() reports a reselection rather than a selection, so
        // onTabSelected would not color the tabs; the explicit setTabColor call below covers that
        // starting state.
        if(navigationLayout.getTabAt(0) != null) navigationLayout.getTabAt(0).select();
        setTabColor(context,navigationPager,navigationLayout,app);
        return navigationPager;
    }

    /**
     * Fills the activity's own drawer rather than the inflated view. The DrawerLayout, toolbar,
     * header icon and text, and drawer list are looked up on the activity, so context must be an
     * Activity whose layout has those ids. Only content_frame comes from the inflated view;
     * components are swapped into it as drawer rows are tapped, starting with component 0. Returns
     * the drawer ListView.
     */
    private static Object setNavigationDrawerLayout(final Context context,
                                                    View view,
                                                    final App app,
                                                    final PrefManager prf,
                                                    final StringRequest strReq){
        final FrameLayout body = view.findViewById(R.id.content_frame);
        final Activity activity = (Activity) context;
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ImageView drawer_icon = activity.findViewById(R.id.drawer_header_icon);
        TextView drawer_text = activity.findViewById(R.id.drawer_header_text);
        drawer_text.setText(app.name);
        String image_url = Utility.URL_APP_ICON + app.icon;
        Glide.with(context).load(image_url)
                .apply(Utility.defaultRequestOptions()).into(drawer_icon);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity,
                drawer, toolbar,R.string.app_name, R.string.app_name);
        // The toggle icon is tinted black when the icon-color preference is set and white
        // otherwise.
        if(prf.getLayoutColorIcon()){
            mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(context, R.color.colorBlack));
        }
        else{
            mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(context, R.color.colorWhite));
        }
        // Makes the toggle icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();
        final ListView drawerListView = activity.findViewById(R.id.drawer_list);
        drawerListView.setAdapter(new ComponentViewDrawerAdapter(context, R.layout.lst_ap_viw_drw_ment, app));
        AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                loadComponentFromDrawer(context, drawer, body, app, position, strReq);
            }

        };
        // Component 0 is shown before the click listener is attached; with no components the
        // content frame stays empty.
        loadComponentFromDrawer(context, drawer, body, app, 0, strReq);
        drawerListView.setOnItemClickListener(mOnItemClickListener);
        drawerListView.setBackgroundColor(Utility.getColorByPref(context));
        drawerListView.setSelector(new ColorDrawable(Utility.darkenColor(Utility.getColorByPref(context))));
        return drawerListView;
    }

    /**
     * Closes the drawer if it is open and always clears the frame. A position past the end of
     * app.components leaves the frame empty and app.selectedComponent unchanged; otherwise the
     * view built by ComponentViewGenerator becomes the frame's only child.
     */
    private static void loadComponentFromDrawer(final Context context,
                                                final DrawerLayout drawer,
                                                final FrameLayout body,
                                                App app,
                                                int position,
                                                StringRequest strReq){
        if(drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawers();
        body.removeAllViews();
        if(position < app.components.size()){
            app.selectedComponent = position;
            body.addView(ComponentViewGenerator.generateView(context, body, app.components.get(position), app.header, app, strReq));
            if(context instanceof AppViewActivity) ((AppViewActivity) context).changeMenu();
        }
    }

    private static Object setNavigationListLayout(final Context context, View view, final App app, final SwipeRefreshLayout swipeRefreshLayout, final PrefManager prf, final StringRequest strReq, final Account account){
        final ListView drawerListView = view.findViewById(R.id.drawer_list);
        // border_type 1 gives 1-pixel dividers; every other value hides them.
        if(app.border_type == 1) drawerListView.setDividerHeight(1);
        else drawerListView.setDividerHeight(0);
        drawerListView.setAdapter(new ComponentViewListAdapter(context, R.layout.l_a_v_l_c, app));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                loadComponentFromList(context, app, position, prf, strReq, account);
            }
        });
        drawerListView.setBackgroundColor(Utility.getColorByPref(context));
        drawerListView.setSelector(new ColorDrawable(Utility.darkenColor(Utility.getColorByPref(context))));
        drawerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Pull-to-refresh is enabled only while the first row sits fully at the top. For
                // example, first visible position 0 with top 0 enables it, while a top of -12
                // after a small scroll disables it so the upward swipe scrolls the list instead.
                // Without a laid-out first child, the last state is kept.
                if(drawerListView.getChildAt(0) != null){
                    swipeRefreshLayout.setEnabled(drawerListView.getFirstVisiblePosition() == 0 &&
                            drawerListView.getChildAt(0).getTop() == 0);
                }
            }
        });
        return drawerListView;
    }

    /**
     * Positions out of range do nothing. When attr2 is the integer 1 and the component has at
     * least one CTA, the first CTA runs directly through Utility.CTAOnClick. Otherwise a
     * ComponentViewFragment replaces R.id.container and goes on the back stack, so Back returns to
     * the list. The fragment path needs context to be an AppCompatActivity, and changeMenu runs in
     * both cases.
     */
    public static void loadComponentFromList(Context context,
                                             App app,
                                             int position,
                                             PrefManager prf,
                                             StringRequest strReq,
                                             Account account){
        if(position < app.components.size()){
            app.selectedComponent = position;
            Component component = app.components.get(position);
            if(Utility.isInteger(component.attr2) && Integer.parseInt(component.attr2) == 1 && component.ctas != null && component.ctas.size() >0) {
                Utility.CTAOnClick(context, component.ctas.get(0), prf, strReq, account);
            }
            else {
                ComponentViewFragment cmpViewObj = ComponentViewFragment.newInstance(app.components.get(position), app.header, app);
                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.container, cmpViewObj)
                        .addToBackStack(cmpViewObj.getClass().getName())
                        .commit();
            }
            if(context instanceof AppViewActivity) ((AppViewActivity) context).changeMenu();
        }
    }
    /**
     * Follows the same fragment path as loadComponentFromList but has no CTA shortcut, so it needs
     * no PrefManager, request or Account.
     */
    public static void loadComponentFromListSlider(Context context,
                                             App app,
                                             int position){
        if(position < app.components.size()){
            app.selectedComponent = position;
            ComponentViewFragment cmpViewObj = ComponentViewFragment.newInstance(app.components.get(position), app.header, app);
            ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.container, cmpViewObj)
                    .addToBackStack(cmpViewObj.getClass().getName())
                    .commit();
            if(context instanceof AppViewActivity) ((AppViewActivity) context).changeMenu();
        }
    }

    /**
     * font_type 2 picks the fullscreen cell layout, 1 picks l_a_v_g_c, and any other value picks
     * the no-font cell layout. The column count is app.col_num. Clicks, selector color and the
     * pull-to-refresh gate match the list setup.
     */
    private static Object setNavigationGridLayout(final Context context, View view, final App app, final SwipeRefreshLayout swipeRefreshLayout, final PrefManager prf, final StringRequest strReq, final Account account){
        final GridView gridListView = view.findViewById(R.id.grid_list);

        if(app.font_type == 2) gridListView.setAdapter(new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component_fullscreen, app));
        else if(app.font_type == 1) gridListView.setAdapter(new ComponentViewGridAdapter(context, R.layout.l_a_v_g_c, app));
        else gridListView.setAdapter(new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component_no_font, app));

        gridListView.setNumColumns(app.col_num);
        gridListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                loadComponentFromGrid(context, app, position, prf, strReq, account);
            }
        });
        gridListView.setBackgroundColor(Utility.getColorByPref(context));
        gridListView.setSelector(new ColorDrawable(Utility.darkenColor(Utility.getColorByPref(context))));

        gridListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if(gridListView.getChildAt(0) != null){
                    swipeRefreshLayout.setEnabled(gridListView.getFirstVisiblePosition() == 0 &&
                            gridListView.getChildAt(0).getTop() == 0);
                }
            }
        });
        return gridListView;
    }

    /**
     * Follows the same rules as loadComponentFromList: the CTA shortcut when attr2 is 1 and ctas
     * is non-empty, otherwise a back-stacked ComponentViewFragment in R.id.container.
     */
    public static void loadComponentFromGrid(Context context,
                                             App app,
                                             int position,
                                             PrefManager prf,
                                             StringRequest strReq,
                                             Account account){
        if(position < app.components.size()){
            app.selectedComponent = position;
            Component component = app.components.get(position);
            if(Utility.isInteger(component.attr2) && Integer.parseInt(component.attr2) == 1 && component.ctas != null && component.ctas.size() >0) {
                Utility.CTAOnClick(context, component.ctas.get(0), prf, strReq, account);
            }
            else {
                ComponentViewFragment cmpViewObj = ComponentViewFragment.newInstance(app.components.get(position), app.header, app);
                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.container, cmpViewObj)
                        .addToBackStack(cmpViewObj.getClass().getName())
                        .commit();
            }
            if(context instanceof AppViewActivity) ((AppViewActivity) context).changeMenu();
        }
    }

    /**
     * Lays components out on a GridLayoutManager with app.col_num columns, where each component
     * spans its size capped at col_num. With 3 columns, a size of 2 takes two columns and a size
     * of 5 is cut to 3, a full row. The cell layout follows font_type as in the grid setup. prf,
     * strReq and account go to the adapter, and no item-click listener or pull-to-refresh gate is
     * set here.
     */
    private static Object setNavigationFlexLayout(final Context context, View view, final App app, final PrefManager prf, final StringRequest strReq, final Account account){
        RecyclerView flexRecyclerView = view.findViewById(R.id.recycler_list);
        flexRecyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, app.col_num);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return Math.min(app.components.get(position).size, app.col_num);
            }
        });
        flexRecyclerView.setLayoutManager(gridLayoutManager);
        ComponentViewRecyclerAdapter adapter;
        if(app.font_type == 2) adapter = new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component_fullscreen, app, prf, strReq, account);
        else if(app.font_type == 1) adapter = new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component, app, prf, strReq, account);
        else adapter = new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component_no_font, app, prf, strReq, account);
        flexRecyclerView.setAdapter(adapter);
        flexRecyclerView.setBackgroundColor(Utility.getColorByPref(context));
        return flexRecyclerView;
    }

    /**
     * Paints the custom view of the tab at the pager's current item with the darkened preference
     * color and every other tab with the plain color. It walks app.components by index, so there
     * must be a tab for every component; tabs without a custom view are skipped.
     */
    private static void setTabColor(Context context, ViewPager navigationPager, AppViewTabLayout navigationLayout, App app){
        int selected = navigationPager.getCurrentItem();
        for(int i = 0; i < app.components.size(); i++){
            View view = navigationLayout.getTabAt(i).getCustomView();
            if(view != null){
                if(selected == i) view.setBackgroundColor(Utility.darkenColor(Utility.getColorByPref(context)));
                else view.setBackgroundColor(Utility.getColorByPref(context));
            }
        }
    }

    /**
     * Colors the scroll view and defers slider setup to the global layout pass, when slider_layout
     * has a measured width to size from. setSliderLayoutSize removes the listener on its first
     * call, so the size, adapter and auto-swipe timer are set up once.
     */
    private static void setSliderLayout(final Context context, final View view, final App app){
        final NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setBackgroundColor(Utility.getColorByPref(context));
        final RelativeLayout sliderLayout = view.findViewById(R.id.slider_layout);
        sliderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setSliderLayoutSize(this, scrollView, sliderLayout, context);
                setSlider(context, view, app);
            }
        });
    }

    private static void setSliderLayoutSize(ViewTreeObserver.OnGlobalLayoutListener listener, final NestedScrollView scrollView, RelativeLayout sliderLayout, Context context){
        int width = sliderLayout.getWidth();
        int widthRatio = context.getResources().getInteger(R.integer.app_slider_layout_width_ratio);
        int heightRatio = context.getResources().getInteger(R.integer.app_slider_layout_height_ratio);
        // Height keeps the configured aspect ratio using integer division. With a width ratio of
        // 16, a height ratio of 9 and a width of 1080 px, the height is 1080*9/16 = 607.
        int height = (width * heightRatio)/ widthRatio;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height
        );
        sliderLayout.setLayoutParams(lp);
        // Posted so the scroll to the top runs after the resized slider has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        // removeGlobalOnLayoutListener is the older name used below API 16;
        // removeOnGlobalLayoutListener exists from API 16 on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            sliderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            sliderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Binds the slider pager and its indicator, then advances one slide per interval, wrapping
     * from the last slide to the first; with 3 sliders, item 2 goes to 0. The Timer thread only
     * posts showNextSlide to a Handler created here, so the pager is changed on the thread that
     * ran setSlider, which is the UI thread of the layout callback.
     */
    private static void setSlider(final Context context, final View view, final App app){
        final ViewPager viewPager = view.findViewById(R.id.slider_pager);
        viewPager.setAdapter(new AppSliderAdapter(context, app));
        CircleIndicator indicator = view.findViewById(R.id.slider_indicator);
        indicator.setViewPager(viewPager);
        final int length = app.sliders.size();
        final Handler handler = new Handler();
        final Runnable showNextSlide = new Runnable() {
            public void run() {
                int nextPage = (viewPager.getCurrentItem() == (length-1)) ? 0 : viewPager.getCurrentItem()+1;
                viewPager.setCurrentItem(nextPage, true);
            }
        };
        // Held in a one-element array so the listener can swap in a new Timer. A cancelled Timer
        // cannot schedule again, so reattaching cancels the old one and creates a fresh one, which
        // keeps a single active timer.
        final Timer[] swipeTimer = {new Timer()};
        scheduleSwipe(swipeTimer[0], handler, showNextSlide, app);
        viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                swipeTimer[0].cancel();
                swipeTimer[0] = new Timer();
                scheduleSwipe(swipeTimer[0], handler, showNextSlide, app);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // On detach the timer stops and any slide change already posted to the handler is
                // dropped, so nothing moves the pager while it is off screen.
                swipeTimer[0].cancel();
                handler.removeCallbacks(showNextSlide);
            }
        });
    }

    /**
     * The first run and the repeat period are both slider_interval seconds converted to
     * milliseconds; for example, 5 gives 5000 ms. The interval must be positive, since
     * Timer.schedule rejects a period of zero or less.
     */
    private static void scheduleSwipe(Timer swipeTimer, final Handler handler, final Runnable update, App app){
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(update);
            }
        }, app.slider_interval*1000, app.slider_interval*1000);
    }
}
