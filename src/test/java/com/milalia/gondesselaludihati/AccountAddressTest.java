package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.usr.AddressUpdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The delivery address (AddressUpdActivity with AddressUpdateFragment) and its province, city and district pickers. */
public class AccountAddressTest extends AccountStandInTest {

    /** The address screen as the cart starts it (for a result, no extras), once the saved address is in. */
    private static AddressUpdActivity openAddress() {
        // Waiting for a non-empty district field means the stored address has reached the form;
        // reading the fields before that would see blanks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressUpdActivity.class);
        AddressUpdActivity activity = Robolectric.buildActivity(AddressUpdActivity.class, intent).setup().get();
        idleUntil(() -> text(activity, R.id.address_district).length() > 0);
        return activity;
    }

    /** The choices the open picker lists, once the stand-in's list is in. */
    private static List<String> choices(Activity activity) {
        idleUntil(() -> activity.findViewById(R.id.list) != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        List<String> choices = new ArrayList<>();
        // Each item is turned into its string so tests can compare against plain lists such as the
        // two provinces.
        for (int i = 0; i < adapter.getCount(); i++) {
            choices.add(adapter.getItem(i).toString());
        }
        return choices;
    }

    /** Taps a choice of the open picker; the picker closes back to the form. */
    private static void pick(Activity activity, String choice) {
        // The choice must be one the picker lists, since its position drives the click below.
        int position = choices(activity).indexOf(choice);
        ListView list = activity.findViewById(R.id.list);
        // The adapter builds the row view for the click, and the position is passed as the item id
        // too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Closing is shown by the picker list going away and the form's city field being back.
        idleUntil(() -> activity.findViewById(R.id.list) == null && activity.findViewById(R.id.address_city) != null);
    }

    @Test
    public void theAddressIsPickedFromTheProvinceCityAndDistrictListsAndSaved() throws Exception {
        signInToApp("budi");
        AddressUpdActivity address = openAddress();
        assertEquals("Jl. Dago 12", text(address, R.id.address_address));
        assertEquals("Jawa Barat", text(address, R.id.address_province));

        address.findViewById(R.id.address_province_button).performClick();
        assertEquals(List.of("DKI Jakarta", "Jawa Barat"), choices(address));
        assertEquals(address.getString(R.string.my_list_form_select_province), text(address, R.id.toolbar_title));
        pick(address, "DKI Jakarta");
        assertEquals("DKI Jakarta", text(address, R.id.address_province));
        // Changing the province empties the city, so a city must be picked again before saving.
        assertEquals("", text(address, R.id.address_city));

        address.findViewById(R.id.address_city_button).performClick();
        assertEquals(List.of("Kota Jakarta Pusat", "Kota Jakarta Selatan"), choices(address));
        pick(address, "Kota Jakarta Selatan");
        address.findViewById(R.id.address_district_button).performClick();
        assertEquals(List.of("Kebayoran Baru"), choices(address));
        pick(address, "Kebayoran Baru");
        assertEquals("Kota Jakarta Selatan", text(address, R.id.address_city));
        assertEquals("Kebayoran Baru", text(address, R.id.address_district));

        ((EditText) address.findViewById(R.id.address_address)).setText("Jl. Senopati 8, Jakarta");
        clickCheck(address);

        // Saving finishes the screen with RESULT_OK, and the stored address then holds the new
        // street, the picked ids and names, and the full name already on the account.
        idleUntil(address::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        JSONObject saved = storedUser("u-budi").getJSONObject("address");
        assertEquals("Jl. Senopati 8, Jakarta", saved.getString("address"));
        assertEquals("Budi Santoso", saved.getString("full_name"));
        assertEquals(6, saved.getInt("province"));
        assertEquals(153, saved.getInt("city"));
        assertEquals("Jakarta Selatan", saved.getString("city_name"));
        assertEquals(2110, saved.getInt("district"));
        assertEquals("Kebayoran Baru", saved.getString("district_name"));
    }

    @Test
    public void savingBeforeTheAddressCameAsksForItsProvince() throws Exception {
        signInToApp("budi");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network while the screen is built, the saved address is never loaded and
        // the province field stays empty.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AddressUpdActivity address = Robolectric.buildActivity(AddressUpdActivity.class).setup().get();
        // The network is restored before saving, so the error below is the province field's empty
        // error and not a connectivity message.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        clickCheck(address);
        assertEquals(address.getString(R.string.form_error_empty, address.getString(R.string.my_user_address_form_province)),
                ((TextInputLayout) address.findViewById(R.id.address_province_layout)).getError().toString());
        assertFalse(address.isFinishing());
    }

    @Test
    public void aShortFieldStaysOnTheFormAndAProvinceWithoutItsCityIsRefused() throws Exception {
        signInToApp("budi");
        AddressUpdActivity address = openAddress();

        ((EditText) address.findViewById(R.id.address_phone_number)).setText("0812");
        // A four-digit phone is below the ten-digit minimum, so the field shows the min-length
        // error and no toast appears.
        clickCheck(address);
        assertEquals(String.format(address.getString(R.string.form_error_min_length),
                        address.getString(R.string.my_user_address_form_phone_number), 10),
                ((TextInputLayout) address.findViewById(R.id.address_phone_number_layout)).getError().toString());
        assertNull(toast());

        ((EditText) address.findViewById(R.id.address_phone_number)).setText("081234567890");
        address.findViewById(R.id.address_province_button).performClick();
        pick(address, "DKI Jakarta");
        clickCheck(address);

        idleUntil(() -> "Pilih kota di provinsi DKI Jakarta".equals(toast()));
        assertFalse(address.isFinishing());
        // The refused save leaves the stored city as it was.
        assertEquals("Bandung", storedUser("u-budi").getJSONObject("address").getString("city_name"));
    }
}
