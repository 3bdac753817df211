/*
 * A TextView that draws its text in a bold typeface loaded from the app assets at
 * Helper.FontStyle. It is set from every constructor, so views made in code and views made from
 * XML look the same.
 */
package com.prinovik.mp3joiner;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MetaFont extends TextView {
    public MetaFont(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MetaFont(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MetaFont(Context context)
    {
        super(context);
        init();
    }

    public void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), Helper.FontStyle),Typeface.BOLD);
    }

}
