/*
 * An image view forced to be square, sized by the width it measures.
 */
package com.milalia.gondesselaludihati.widget.resizedimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    //constructors to satisfy usage elsewhere (e.g. in xml)
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is first measured normally. The measured width then replaces the height, so a
        // result of 200 by 120 becomes 200 by 200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //forces a square view
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

}
