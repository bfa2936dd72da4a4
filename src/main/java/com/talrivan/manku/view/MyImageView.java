/*
 * Chooses the scale type once, at construction: FIT_CENTER keeps a whole page inside the gallery
 * at its own ratio, and FIT_XY stretches the image to the row's bounds.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * Page image of the reader. In the gallery a page is fitted whole into the screen; in the
 * landscape list ImageViewAdapter sizes each row to the screen width and the page's aspect
 * ratio, so the image fills the row exactly.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context, boolean inGallery) {
		super(context);
		if (inGallery) {
			setScaleType(ScaleType.FIT_CENTER);
		} else {
			setScaleType(ScaleType.FIT_XY);
		}
	}
}
