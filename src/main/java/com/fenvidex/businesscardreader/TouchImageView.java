package com.fenvidex.businesscardreader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The card image of the edit screen (R.id.ivImg). The screen sets its bitmap and rotates it
 * through the BitmapDrawable that setImageBitmap gives.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
