/*
 * Shows a partner's products as a paged list and lets the partner start adding a product by
 * picking a component in a dialog. When the view is created it sends two POST requests through the
 * shared Volley queue. One fetches the component list and an info banner; the other fetches a page
 * of products. Paging lives in currentPage and numPage: the product response updates them, and
 * they decide whether the reload button stays visible to fetch the next page. The first visible
 * row is kept in listPosition across state saves and reapplied each time the adapter is rebuilt.
 */
package com.milalia.gondesselaludihati.frg.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.partner.PartnerInfoProductAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Component;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.widget.dialog.SelectPartnerComponentDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class PartnerInfoProductFragment extends Fragment {
    private static final String TAG = PartnerInfoProductFragment.class.getSimpleName();
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Each of these two tags marks a request's log lines and is also the tag under which that
     * request is added to the Volley queue.
     */
    private static final String TAG_VIEW_PARTNER_PRODUCT = "view_partner_product";
    private static final String TAG_VIEW_PARTNER_COMPONENT_PRODUCT = "view_partner_component_product";
    /**
     * Names a key read from the response's "product" object; currentPage is also the name of the
     * parameter sent back to the server.
     */
    private static final String TAG_ITEM_CURRENT_PAGE = "currentPage";
    private static final String TAG_ITEM_NUM_PAGE = "numPage";
    private static final String TAG_PRODUCT = "product";
    private static final String TAG_COMPONENT = "component";
    private static final String TAG_INFO = "info";
    private static final String TAG_ITEM = "item";
    private static final String TAG_SELECT_COMPONENT = "select_component";

    private PrefManager prefManager;
    private StringRequest strReq;
    private ArrayList<Item> items;
    private ArrayList<Component> components;
    private View rootView;
    /**
     * Page cursor that starts at 0, is sent with each product request and is overwritten by the
     * server's value; setReloadButton compares it with numPage.
     */
    private int currentPage;
    private int numPage;
    /**
     * Adapter index of the top visible row, restored after each list rebuild; 0 means no scroll is
     * restored.
     */
    private int listPosition;
    private PartnerInfoProductFragment.ViewHolder viewHolder;
    /**
     * Kept as a field so onActivityResult can dismiss the dialog after the create screen returns.
     */
    private SelectPartnerComponentDialog selectPartnerComponentDialog;

    public PartnerInfoProductFragment() {
        // Required empty public constructor
    }

    public static PartnerInfoProductFragment newInstance() {
        return new PartnerInfoProductFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_partner_info_product, container, false);
        // getActivity() must be non-null here, because ViewHolder looks up the toolbar title in
        // the activity's views, not in rootView.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Must run before either request, since it creates prefManager and the lists and sets the
        // paging values that getParams and the response handlers use.
        init();

        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        // Both requests go out back to back and their responses may arrive in either order. Each
        // assigns strReq, so the field ends up holding the product request.
        viewComponentProduct();
        viewProduct();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also copied into the field, which outlives the view, so a later loadProducts in this
        // instance scrolls back to the same row.
        outState.putInt(SCROLL_POSITION, viewHolder.listProduct.getFirstVisiblePosition());
        listPosition = viewHolder.listProduct.getFirstVisiblePosition();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView but before any response can arrive, so the value set here is the
        // one loadProducts applies.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the create request the result code is not checked: the dialog is closed if it is
        // still showing and the list reloads from the first page.
        if (requestCode == Utility.REQUEST_PARTNER_VIEW_PRODUCT_CREATE) {
            // Dismisses only a dialog that exists, is visibly showing and is not already being
            // removed.
            if (selectPartnerComponentDialog != null && selectPartnerComponentDialog.getDialog() != null && selectPartnerComponentDialog.getDialog().isShowing() && !selectPartnerComponentDialog.isRemoving()) {
                selectPartnerComponentDialog.dismiss();
            }
            // Resets to the init values. A new empty list means the next response builds the list
            // from scratch instead of adding to the old pages.
            currentPage = 0;
            numPage = 1;
            items = new ArrayList<Item>();
            viewProduct();
        } else if (requestCode == Utility.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE) {
            // The update request reloads only on RESULT_OK; a cancelled edit leaves the list as it
            // is.
            if (resultCode == Activity.RESULT_OK) {
                currentPage = 0;
                numPage = 1;
                items = new ArrayList<Item>();
                viewProduct();
            }
        }
    }

    /**
     * Caches the view lookups once per view; the instance is also stored as rootView's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listProduct;
        public final TextView noProductView;
        public final TextView infoView;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final FloatingActionButton addFab;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listProduct = view.findViewById(R.id.product_list);
            noProductView = view.findViewById(R.id.no_product);
            infoView = view.findViewById(R.id.partner_info_text);
            reloadButton = view.findViewById(R.id.partner_info_product_reload_button);
            loadingLayout = view.findViewById(R.id.partner_info_product_reload_loading);
            addFab = view.findViewById(R.id.add_product);
        }
    }

    private void init() {
        currentPage = 0;
        numPage = 1;
        prefManager = new PrefManager(getActivity());
        items = new ArrayList<Item>();
        components = new ArrayList<Component>();

        Utility.changeBackgroundColor(getContext(), viewHolder.reloadButton);

        // Placeholder handler that only shows a toast (a warning when logged in, the login error
        // otherwise). The component response replaces it with one that opens the dialog.
        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefManager.isLoggedIn()) {
                    Toast.makeText(getContext(), R.string.partner_info_product_warning, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        // When this preference is set, the FAB uses the black plus icon instead of the layout
        // default.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }

        // Fetches the page named by the currentPage value the last product response set, so the
        // button acts as "load more" and not as a fresh reload.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewProduct();
            }
        });
    }

    /**
     * Sends the request only when the device is online and the user is logged in; otherwise it
     * shows a toast and the view is left as it is. PrefManager is rebuilt so the login state is
     * read fresh.
     */
    private void viewProduct() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()){
                viewProductOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewProductOnline(){
        // The list is hidden and the spinner shown until setReloadButton or loadProducts runs in a
        // handler.
        viewHolder.listProduct.setVisibility(View.INVISIBLE);
        setLoadingLayout();
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_PRODUCT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jsonObject.isNull(TAG_PRODUCT)) {
                            // The current items list is passed to the parser together with the new
                            // page's item array, and its result becomes the list the adapter
                            // shows.
                            items = Item.fromJsonPartnerProductView(items, jsonObject.getJSONObject(TAG_PRODUCT).getJSONArray(TAG_ITEM));
                            viewHolder.noProductView.setVisibility(View.GONE);
                            viewHolder.listProduct.setVisibility(View.VISIBLE);
                            loadProducts();
                        } else {
                            // A null "product" object means there are no products, so the
                            // empty-state text replaces the list.
                            viewHolder.noProductView.setVisibility(View.VISIBLE);
                            viewHolder.listProduct.setVisibility(View.GONE);
                        }
                    } else {
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_PRODUCT, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    // These lines run even after a server error. If "product" is missing or null,
                    // getJSONObject throws, the catch skips both updates and the paging values
                    // stay as they were.
                    if (!jsonObject.getJSONObject(TAG_PRODUCT).isNull(TAG_ITEM_CURRENT_PAGE)) {
                        currentPage = jsonObject.getJSONObject(TAG_PRODUCT).getInt(TAG_ITEM_CURRENT_PAGE);
                    }
                    if (!jsonObject.getJSONObject(TAG_PRODUCT).isNull(TAG_ITEM_NUM_PAGE)) {
                        numPage = jsonObject.getJSONObject(TAG_PRODUCT).getInt(TAG_ITEM_NUM_PAGE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every parse, failed or not, so the spinner never stays up. For
                // example, currentPage 1 and numPage 3 leave the reload button showing.
                setReloadButton();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_PRODUCT, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network failure also hides the spinner, and while pages remain the reload
                // button lets the user retry.
                setReloadButton();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_ITEM_CURRENT_PAGE, String.valueOf(currentPage));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_PRODUCT);
    }

    private void viewComponentProduct() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()){
                viewComponentProductOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewComponentProductOnline(){
        viewHolder.listProduct.setVisibility(View.INVISIBLE);
        // The loading layout set here is cleared only by the product request's handlers, since
        // this request's callbacks never call setReloadButton.
        setLoadingLayout();
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW_COMPONENT_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_COMPONENT_PRODUCT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // Only a non-null "component" array makes the FAB visible and swaps in the
                        // handler that opens the selection dialog.
                        if (!jsonObject.isNull(TAG_COMPONENT)) {
                            components = Component.fromJsonPartnerProductView(jsonObject.getJSONArray(TAG_COMPONENT));
                            viewHolder.addFab.setVisibility(View.VISIBLE);
                            viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A new dialog is built on each tap and stored in the field.
                                    // It gets this fragment and the parsed components, then is
                                    // shown under the select_component tag.
                                    selectPartnerComponentDialog = new SelectPartnerComponentDialog();
                                    selectPartnerComponentDialog.init(PartnerInfoProductFragment.this, components);
                                    selectPartnerComponentDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);
                                }
                            });
                        }
                        // A non-null "info" string is shown as a coloured banner; otherwise the
                        // banner is hidden.
                        if (!jsonObject.isNull(TAG_INFO)) {
                            viewHolder.infoView.setVisibility(View.VISIBLE);
                            viewHolder.infoView.setText(jsonObject.getString(TAG_INFO));
                            Utility.changeBackgroundColor(getContext(), viewHolder.infoView);
                        } else {
                            viewHolder.infoView.setVisibility(View.GONE);
                        }
                    } else {
                        // A server error here is only logged, with no toast, unlike the product
                        // request.
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_COMPONENT_PRODUCT, Utility.TAG_LOG_ERROR, errorMessage));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_COMPONENT_PRODUCT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_COMPONENT_PRODUCT);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering this request's response after the fragment
        // stops. Only the request held in strReq is cancelled.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadProducts() {
        // Null or empty items show the empty-state text instead of the list.
        if (items != null && items.size() > 0) {
            viewHolder.listProduct.setVisibility(View.VISIBLE);
            viewHolder.noProductView.setVisibility(View.GONE);
            // A new adapter is built on every call, which resets the scroll; it is given this
            // fragment and prefManager.
            viewHolder.listProduct.setAdapter(new PartnerInfoProductAdapter(getActivity(), R.layout.list_partner_info_product, items, this, prefManager));
            if (listPosition != 0) {
                // Posted so the selection is applied after the list has taken in the new adapter.
                viewHolder.listProduct.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listProduct.setSelection(listPosition);
                    }
                });
            }
            viewHolder.listProduct.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listProduct.setVisibility(View.GONE);
            viewHolder.noProductView.setVisibility(View.VISIBLE);
        }
    }

    private void setLoadingLayout(){
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton() {
        // The reload button stays while the server reports more pages. For example, currentPage 3
        // and numPage 3 hide both it and the spinner.
        if (currentPage < numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes the row at position and rebuilds the list. position must be from 0 to
     * items.size()-1, or ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void deleteAppList(int position) {
        items.remove(position);
        loadProducts();
    }
}
