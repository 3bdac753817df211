/*
 * Makes an ImageView square on the side given by its height: measurement passes the height spec
 * for both dimensions.
 */
package com.prinovik.mp3joiner.musicplayerdialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView{
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed as both arguments, so the width is measured against the
        // height's constraint and the view comes out as square as that spec allows.
        super.onMeasure(heightMeasureSpec,heightMeasureSpec);
    }
}
