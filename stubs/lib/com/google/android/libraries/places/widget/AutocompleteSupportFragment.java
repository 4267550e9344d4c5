/*
 * Stand-in for Places' AutocompleteSupportFragment (the Places releases served here dropped it, and the
 * Places service itself cannot be reached): a fragment that holds the location bias the app gives it.
 */
package com.google.android.libraries.places.widget;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.RectangularBounds;

public class AutocompleteSupportFragment extends Fragment {
    private RectangularBounds locationBias;

    public AutocompleteSupportFragment setLocationBias(RectangularBounds locationBias) {
        this.locationBias = locationBias;
        return this;
    }
}
