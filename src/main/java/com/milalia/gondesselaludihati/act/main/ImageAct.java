/*
 * Shows one image in a zoomable view. The image URL comes from the Utility.EXTRA_URL extra of the
 * launching intent, and Glide loads it with the shared default request options.
 */
package com.milalia.gondesselaludihati.act.main;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.CustomActivity;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.widget.TouchImageView;

public class ImageAct extends CustomActivity {

    private static final String TAG = ImageAct.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        String url = getIntent().getStringExtra(Utility.EXTRA_URL);

        TouchImageView image = findViewById(R.id.image);

        Glide.with(this).load(url).apply(Utility.defaultRequestOptions()).into(image);

        // Caps zooming at a factor of 4.
        image.setMaxZoom(4f);

    }

}
