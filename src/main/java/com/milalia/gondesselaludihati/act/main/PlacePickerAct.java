/*
 * Lets the user search for a place by name and returns the chosen one to the calling activity. A
 * search runs the platform Geocoder on a background thread, asking for up to MAX_RESULTS matches.
 * It then switches to the UI thread to replace the shared places list and rebuild the ListView
 * from it. Tapping a row looks up the Address at the same index and returns its latitude,
 * longitude and display name with RESULT_OK, then closes the screen.
 */
package com.milalia.gondesselaludihati.act.main;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacePickerAct extends CustomActivity {

    /**
     * The most results requested from the geocoder per search; the list can show fewer, or none.
     */
    private static final int MAX_RESULTS = 10;

    private EditText searchText;
    private ListView placeList;

    /**
     * Holds the addresses currently shown, in the same order as the list rows, so a row position
     * is also an index here. It is changed only inside the runOnUiThread block, on the main
     * thread.
     */
    private final List<Address> places = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the default action bar title; the visible heading is set on the toolbar's own
            // toolbar_title view below.
            setTitle(null);
            Utility.changeBackgroundColor(this, toolbar);
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            Utility.changeTextColorFont(this, title);
            title.setText(getString(R.string.place_picker_title));
        }

        searchText = findViewById(R.id.place_search);
        placeList = findViewById(R.id.place_list);
        Button searchButton = findViewById(R.id.place_search_button);

        Utility.changeBackgroundColor(this, searchButton);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a lookup. Returning true consumes it;
                // any other action returns false and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from places in the same order, so position maps straight to
                // the matching Address.
                selectPlace(places.get(position));
            }
        });
    }

    private void search() {
        // Trimmed so that a query made only of spaces counts as empty and nothing is looked up.
        final String query = searchText.getText().toString().trim();
        if (query.length() == 0) {
            return;
        }

        Utility.HideSoftKeyboard(this);

        // The geocoder asks the network: look it up off the main thread, then show what it found
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when the lookup throws IOException; the UI step then treats it like
                // no results.
                List<Address> found = null;
                try {
                    found = new Geocoder(PlacePickerAct.this, Locale.getDefault()).getFromLocationName(query, MAX_RESULTS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final List<Address> addresses = found;
                // Views and places are touched only on the main thread, so the result is handed
                // over here instead of being applied on the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even on failure, so rows from an earlier search cannot be picked
                        // against new results.
                        places.clear();
                        if (addresses != null) {
                            places.addAll(addresses);
                        }

                        ArrayList<String> names = new ArrayList<>();
                        for (Address address : places) {
                            names.add(getName(address));
                        }
                        placeList.setAdapter(new ArrayAdapter<>(PlacePickerAct.this, android.R.layout.simple_list_item_1, names));

                        if (places.isEmpty()) {
                            Toast.makeText(PlacePickerAct.this, R.string.place_picker_no_result, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uses the first address line when there is at least one (the max index is -1 when there are
     * none), and otherwise falls back to the feature name.
     */
    private String getName(Address address) {
        return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
    }

    /**
     * Sends the place back in the result extras under the Utility keys, so the caller reads
     * latitude, longitude and the same name the row showed.
     */
    private void selectPlace(Address address) {
        Intent data = new Intent();
        data.putExtra(Utility.TAG_PLACE_LAT, address.getLatitude());
        data.putExtra(Utility.TAG_PLACE_LNG, address.getLongitude());
        data.putExtra(Utility.TAG_PLACE_NAME, getName(address));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key and leaves without a result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
