/*
 * A ListView that measures itself tall enough for all its rows. onMeasure passes an AT_MOST height
 * of MEASURED_SIZE_MASK, the largest size a measure spec holds, then copies the measured height
 * into the layout params, so the list need not scroll and a scrolling parent can show every row.
 */
package com.milalia.gondesselaludihati.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollLV extends ListView {

    public NonScrollLV(Context context) {
        super(context);
    }

    public NonScrollLV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollLV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
