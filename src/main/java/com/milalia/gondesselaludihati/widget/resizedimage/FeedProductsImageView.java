/*
 * An image view whose height always equals its width: onMeasure replaces the height spec with an
 * exact spec built from the width size.
 */
package com.milalia.gondesselaludihati.widget.resizedimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FeedProductsImageView extends ImageView {

	private Context context;

	public FeedProductsImageView(Context context) {
		super(context);
		this.context = context;
	}

	public FeedProductsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FeedProductsImageView(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// For a width spec of 300 px, the height spec becomes EXACTLY 300, whatever the parent
		// asked for.
		int height = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, height);
	}

}
