/*
 * Builds the header of the my-list form: a spinner of list categories drives a ViewPager of child
 * pages, the toolbar title follows the chosen category and the create or update state, and two
 * rows show the item's component and submenu position. The state and the item come from the host
 * MyListActivity in onCreate. onCreateView inflates the views, init wires the spinner, pager and
 * selection dialogs, and loadList fills the position texts. When state is 0 and the item has no
 * parent yet, a Volley POST fetches submenus and takes the first one as the item's parent, then
 * refreshes the texts; onStop cancels that request.
 */
package com.milalia.gondesselaludihati.frg.mylist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.adpt.mylist.MyListAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.widget.dialog.SelectComponentDialog;
import com.milalia.gondesselaludihati.widget.dialog.SelectSubmenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListFormFragment extends Fragment {
    private static final String TAG = MyListFormFragment.class.getSimpleName();

    private static final String TAG_CHANGE_VISIBILITY = "change_visibility";
    private static final String TAG_LOAD_LIST_SUBMENU = "load_list_submenu";
    private static final String TAG_SELECT_COMPONENT = "select_component";
    private static final String TAG_SELECT_SUBMENU = "select_submenu";

    private static final String TAG_MESSAGE = "message";
    private static final String TAG_ITEMS = "items";
    private static final String TAG_STATUS = "status";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VERSION = "version";
    private static final String TAG_JUGGLE = "juggle";
    
    private View rootView;
    /**
     * Rebuilt on every onCreateView, so its view references always point at the current view
     * hierarchy rather than a destroyed one.
     */
    private ViewHolder viewHolder;

    private PrefManager prefManager;
    private MyListAdapter myListAdapter;
    /**
     * Only the most recent submenu request is kept here, and it is the only one onStop can cancel.
     */
    private StringRequest strReq;

    private SelectComponentDialog selectComponentDialog;
    private SelectSubmenuDialog selectSubmenuDialog;

    /**
     * Current spinner position; init clamps it to the tab count, and setToolbarTitle reads it to
     * pick the title.
     */
    private int lastTab;
    /**
     * 0 selects the create titles and allows the submenu fetch; any other value selects the update
     * titles and a type-based starting tab.
     */
    private int state;
    /**
     * Item object obtained from the host activity; the submenu response writes its parent fields
     * into it.
     */
    private Item item;

    /**
     * Set to true again in onCreate and cleared by the first onCreateView, so the first loads run
     * once per fragment instance even when its view is rebuilt.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These casts require the fragment to be hosted by MyListActivity; any other host throws
        // ClassCastException.
        state = ((MyListActivity) getActivity()).getState();
        item = ((MyListActivity) getActivity()).getItem();
        isFirst = true;
        // Created once per fragment instance and re-attached to each new pager in
        // setMyListTabLayout.
        myListAdapter = new MyListAdapter(getChildFragmentManager(), state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_form_header, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init must run before the loads, because loadList needs viewHolder and loadListSubmenu
        // needs the prefManager that init creates.
        init();
        if (isFirst) {
            isFirst = false;

            loadList();
            // Only the create state with no parent yet fetches submenus, so an existing parent is
            // never overwritten.
            if (state == 0 && item.parent_view_uid == null) {
                loadListSubmenu();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the position texts from item fields that may have changed while the fragment
        // was paused; on first display it repeats onCreateView's call without harm.
        loadList();
    }

    private void init() {

        prefManager = new PrefManager(getActivity());

        setMyListTabLayout();
        // Reads the state from the activity again instead of the state field; both come from the
        // same getter.
        if (((MyListActivity) getActivity()).getState() == 1) {
            Item item = ((MyListActivity) getActivity()).getItem();
            // item types 4 and 5 map to the tab one position lower
            if (item.type == Item.TYPE_PLACE) {
                // The result lines up with setToolbarTitle, which checks lastTab + 1 against 4 and
                // 5 for these two types.
                lastTab = item.type - 1;
            }
            else if (item.type == Item.TYPE_PPOB) {
                lastTab = item.type - 1;
            }
            else {
                // Any other type is used directly as the tab index and is clamped further down if
                // it is out of range.
                lastTab = item.type;
            }
        }
        else {
            lastTab = 0;
        }

        // When the fragment is detached, the spinner gets no adapter and no selection, and lastTab
        // stays unclamped.
        if (getContext() != null) {
            int len = Utility.MyListTabEnum.values().length;
            String[] items = new String[len];
            for (int i = 0; i < len; i++) {
                // Titles follow enum order, so a spinner position equals the enum ordinal and the
                // pager page index.
                items[i] = getString(Utility.MyListTabEnum.values()[i].getTitleId());
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_list, items);
            dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_list);
            viewHolder.myListSpinner.setAdapter(dataAdapter);

            // Example: with 5 tabs, a lastTab of 5 is reset to 0.
            if (lastTab >= len) {
                lastTab = 0;
            }
            // The listener set in setMyListTabLayout receives this selection, moves the pager and
            // sets the toolbar title.
            viewHolder.myListSpinner.setSelection(lastTab);
        }

        // Without a component uid, no dialogs are created and both position rows stay unclickable.
        if (item.component_view_uid != null) {
            selectComponentDialog = new SelectComponentDialog();
            // Passes the current value of strReq; on the first pass it is still null, because the
            // submenu request is built only after init returns.
            selectComponentDialog.init(strReq, prefManager, item, this);
            viewHolder.positionMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectComponentDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);
                }
            });

            selectSubmenuDialog = new SelectSubmenuDialog();
            selectSubmenuDialog.init(strReq, prefManager, item, this);
            viewHolder.positionSubmenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSubmenuDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_SUBMENU);
                }
            });
        }
    }

    public void loadList() {
        // A null component name leaves whatever text the row already shows.
        if (item.component_name != null) {
            viewHolder.positionMenuText.setText(item.component_name);
        }
        if (item.parent_name != null) {
            viewHolder.positionSubmenuText.setText(item.parent_name);
        }
        else {
            // A null parent always shows the no-submenu text, which is also what remains after an
            // empty submenu response.
            viewHolder.positionSubmenuText.setText(getString(R.string.my_list_form_position_no_submenu));
        }
    }

    private void setMyListTabLayout() {
        viewHolder.listPager.setAdapter(myListAdapter);
        viewHolder.myListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips callbacks that arrive after detach, since getString in setToolbarTitle
                // would throw without an attached context.
                if (getActivity() != null) {
                    // false jumps straight to the page without the smooth-scroll animation.
                    viewHolder.listPager.setCurrentItem(position, false);
                    lastTab = position;

                    setToolbarTitle();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setToolbarTitle() {
        // Example: lastTab 3 gives 3 + 1 == 4 and the place title, and lastTab 4 gives ppob; any
        // higher value leaves the title unchanged.
        if (state == 0) {
            if (lastTab == 0) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_product_create_toolbar_title));
            }
            else if (lastTab == 1) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_service_create_toolbar_title));
            }
            else if (lastTab == 2) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_blog_create_toolbar_title));
            }
            else if (lastTab + 1 == 4) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_place_create_toolbar_title));
            }
            else if (lastTab + 1 == 5) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_ppob_create_toolbar_title));
            }
        }
        else {
            if (lastTab == 0) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_product_update_toolbar_title));
            }
            else if (lastTab == 1) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_service_update_toolbar_title));
            }
            else if (lastTab == 2) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_blog_update_toolbar_title));
            }
            else if (lastTab + 1 == 4) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_place_update_toolbar_title));
            }
            else if (lastTab + 1 == 5) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_ppob_update_toolbar_title));
            }
        }
    }


    public void loadListSubmenu() {
        // Checks the connection first and the login second; each failure shows a toast and sends
        // no request.
        if (Utility.isOnline(getContext())) {
            if (prefManager.isLoggedIn()) {
                loadListSubmenuOnline();
            }
            else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }
    private void loadListSubmenuOnline() {
        // Stored in the field so onStop can cancel it before it delivers to a stopped fragment.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW_COMPONENT_SUBMENU, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing error key throws JSONException, which is caught below, so the item
                    // stays unchanged.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        ArrayList<Item> items = new ArrayList<>();
                        if (!jObj.isNull(TAG_ITEMS)) {
                            // A missing or null items key leaves the list empty, so the block
                            // below is skipped.
                            items = Item.fromJsonMylistSubmenu(jObj.getJSONArray(TAG_ITEMS), items);
                        }

                        if (items.size() >= 1) {
                            // Example: a response with two submenus makes the first one's view_uid
                            // and title the parent, and the second is ignored.
                            item.parent_view_uid = items.get(0).view_uid;
                            item.parent_name = items.get(0).title;
                            item.change_parent = true;
                            // Repaints the submenu row so the chosen parent appears without
                            // waiting for onResume.
                            loadList();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, Utility.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to page url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                // view_uid is sent only when the item has one, so a new item's request omits it.
                if (item.view_uid != null) {
                    params.put(TAG_VIEW_UID, item.view_uid);
                }
                params.put(TAG_VERSION, "1");

                return params;
            }

        };
        // Queued under this tag; the request is cancelled through the strReq field in onStop.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_SUBMENU);
    }

    @Override
    public void onStop() {
        // Stays null when no submenu fetch has started, for example in the update state.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }


    public static class ViewHolder {
        public final TextView toolbarText;

        public final Spinner myListSpinner;
        public final LinearLayout positionMenuLayout;
        public final TextView positionMenuText;
        public final LinearLayout positionSubmenuLayout;
        public final TextView positionSubmenuText;

        public final ViewPager listPager;

        public ViewHolder(View v, Activity activity) {
            // The toolbar belongs to the activity's layout, not this fragment's inflated root, so
            // it is looked up through the activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            myListSpinner = v.findViewById(R.id.my_list_spinner);
            positionMenuLayout = v.findViewById(R.id.position_menu_layout);
            positionMenuText = v.findViewById(R.id.position_menu_text);
            positionSubmenuLayout = v.findViewById(R.id.position_submenu_layout);
            positionSubmenuText = v.findViewById(R.id.position_submenu_text);

            listPager = v.findViewById(R.id.my_list_pager);
        }

    }
}
