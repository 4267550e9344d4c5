/*
 * Shows an app's content inside this fragment's frame. init takes the App from the host
 * AppViewActivity, and AppLayoutGenerator builds the navigation view from it; that view is kept in
 * navigationObject. The navigation view restores app.lastPosition on creation and moves to a
 * component later through selectComponent. Pull-to-refresh asks the activity to reload the app. It
 * is enabled only while the pager is idle and the selected component's web view is scrolled to the
 * top. onStart registers the scroll listener that onStop removes, and onStop also cancels strReq
 * if it is set.
 */
package com.milalia.gondesselaludihati.frg.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.AppLayoutGenerator;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.widget.WebViewViewPager;

public class AppViewFragment extends Fragment {
    private static final String TAG = AppViewFragment.class.getSimpleName();

    private View rootView;
    private StringRequest strReq;
    private PrefManager prefManager;

    private SwipeRefreshLayout swipeRefreshLayout;
    private App app;
    /**
     * Holds the view generateLayout returned; its runtime type (ViewPager, ListView, GridView or
     * RecyclerView) picks the branch taken in onCreateView and selectComponent.
     */
    private Object navigationObject;

    /**
     * Kept in a field so onStop can remove the same listener instance that onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    public AppViewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.ap_view, container, false);
        FrameLayout frameLayout = rootView.findViewById(R.id.app_view);
        // init must run before generateLayout, because it loads app and swipeRefreshLayout, which
        // the generator receives.
        init();

        if (app != null) {
            navigationObject = AppLayoutGenerator.generateLayout(getContext(), frameLayout, app, strReq, swipeRefreshLayout);
            // Restoring runs only for a lastPosition of zero or more.
            if (app.lastPosition >= 0) {
                if (navigationObject instanceof ViewPager) {
                    ((ViewPager)navigationObject).setCurrentItem(app.lastPosition);
                } else if (navigationObject instanceof ListView) { // set last clicked position
                    // For a ListView, the last item is clicked again only when app.layout is 2;
                    // otherwise no item is re-selected.
                    if (app.layout == 2) {
                        ((ListView) navigationObject).performItemClick(((ListView) navigationObject).getChildAt(app.lastPosition),
                                app.lastPosition, ((ListView) navigationObject).getAdapter().getItemId(app.lastPosition));
                    }
                }
            }

            // track the selected page's web view and the swipe refresh state
            if (navigationObject instanceof ViewPager) {
                ((ViewPager) navigationObject).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        WebView selectedWebView = null;
                        // Resolves the web view of the newly selected page and hands it to the
                        // WebViewViewPager as its current page's web view, with component 0 as the
                        // fallback.
                        if (app != null && position != -1) {
                            selectedWebView = app.components.get(position).webView;
                        } else if (app.components.size() > 0) {
                            selectedWebView = app.components.get(0).webView;
                        }
                        ((WebViewViewPager) navigationObject).setCurrentPageWebView(selectedWebView);
                    }

                    // Disabling refresh while a page is being dragged or is settling keeps a
                    // sideways swipe from starting a pull-to-refresh; refresh is re-enabled once
                    // the state returns to SCROLL_STATE_IDLE.
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // set enabled or disabled swipe refresh
                        enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                    }
                });
            }
        }

        return rootView;
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enable);
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        // app stays null when the host is not an AppViewActivity, and onCreateView then builds no
        // layout.
        if (getActivity() instanceof AppViewActivity) {
            app = ((AppViewActivity) getActivity()).getApp();
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once; the actual reload is left to the activity's
                // refreshApp.
                swipeRefreshLayout.setRefreshing(false);

                if (getActivity() instanceof AppViewActivity) {
                    ((AppViewActivity) getActivity()).refreshApp();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                WebView selectedWebView = null;
                // Uses the component that app marks as selected, falling back to the first one;
                // when no web view is found, the refresh state is left unchanged.
                if (app != null && app.selectedComponent != -1) {
                    selectedWebView = app.components.get(app.selectedComponent).webView;
                } else if (app != null && app.components.size() > 0) {
                    selectedWebView = app.components.get(0).webView;
                }

                if (selectedWebView != null) {
                    // Refresh is allowed only at the very top of the page, so pulling down in the
                    // middle of a page scrolls it instead; for example, scrollY 0 enables refresh
                    // and scrollY 240 disables it.
                    if (selectedWebView.getScrollY() == 0)
                        swipeRefreshLayout.setEnabled(true);
                    else
                        swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
    }

    /**
     * Moves to the component at position using the call each navigation type understands: paging,
     * an item click, or, for a RecyclerView, loading the component directly through
     * AppLayoutGenerator.
     */
    public void selectComponent(int position) {
        if (navigationObject instanceof ViewPager) {
            ((ViewPager) navigationObject).setCurrentItem(position);
        } else if (navigationObject instanceof ListView) {
            ((ListView) navigationObject).performItemClick(((ListView) navigationObject).getChildAt(position),
                    position, ((ListView) navigationObject).getAdapter().getItemId(position));
        } else if (navigationObject instanceof GridView) {
            // The grid and recycler branches pop the top back-stack entry before opening the
            // component.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            ((GridView) navigationObject).performItemClick(((GridView) navigationObject).getChildAt(position),
                    position, ((GridView) navigationObject).getAdapter().getItemId(position));
        } else if (navigationObject instanceof RecyclerView) {
            // The component load receives an Account that carries only the app's total balance and
            // currency.
            Account account = new Account();
            account.balance_total = app.balance_total;
            account.currency = app.currency;

            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            AppLayoutGenerator.loadComponentFromGrid(getContext(), app, position, prefManager, strReq, account);
        }
    }

    @Override
    public void onStop() {
        // Matches the registration in onStart, so repeated start and stop cycles do not stack
        // listeners on the tree observer.
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);

        // Cancelling keeps Volley from delivering a response to this fragment after it has
        // stopped.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }
}
