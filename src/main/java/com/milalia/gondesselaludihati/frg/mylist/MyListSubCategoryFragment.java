/*
 * Lets the user pick a sub-category for the Item held by MyListActivity, with no network call.
 * init looks up the ItemCategoryEnum constant at the Item's category index and turns each of its
 * ItemSubCategoryEnum values into a localized title with getString. Tapping a row stores that
 * row's position as item.sub_category and goes back at once.
 */
package com.milalia.gondesselaludihati.frg.mylist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;

public class MyListSubCategoryFragment extends Fragment {

    private static final String TAG = MyListSubCategoryFragment.class.getSimpleName();

    private Item item;

    private Boolean updated;
    private int selectedPosition;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * The toolbar title is found through the activity's layout, and the list through the
     * fragment's root view.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final ListView categoryList;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            categoryList = rootView.findViewById(R.id.list_category);
        }
    }

    public MyListSubCategoryFragment() {
        updated = false;
        selectedPosition = -1;

        // No menu items are added, because onCreateOptionsMenu is empty.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_list_sub_category, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {

        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_sub_category));

        // item.category serves as an ordinal into values(); category 2, for example, selects the
        // third constant. The Item must be set, and the index must be in range.
        Utility.ItemSubCategoryEnum[] itemSubCategory = Utility.ItemCategoryEnum.values()[item.category].getItemSubCategory();
        // A category without sub-categories leaves the list with no adapter, so it shows nothing.
        if (itemSubCategory != null) {
            String[] itemSubCategoryString = new String[itemSubCategory.length];
            for (int i = 0; i < itemSubCategory.length; i++) {
                // Row i gets the title of sub-category i, so a list position equals the
                // sub-category's index.
                itemSubCategoryString[i] = getString(itemSubCategory[i].getTitleId());
            }

            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_sub_category,
                    itemSubCategoryString);
            viewHolder.categoryList.setAdapter(adapter);
            viewHolder.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedPosition = position;
                    // Stores the index, not an id: tapping the second row stores 1.
                    item.sub_category = selectedPosition;
                    // Immediately go back
                    getActivity().onBackPressed();
                }
            });
        }
    }

}
