/*
 * A TextView that loads a custom font from the app's assets, either from the first attribute of
 * the reflectively found CustomTextView styleable array when inflated or later through
 * setTypeFace. Inflation-time failures are logged and leave the default typeface; the one-argument
 * constructor reads no attributes.
 */
package com.seltavia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;
import com.seltavia.android.Util;

public class CustomTextView extends TextView {

    private static final String TAG = CustomTextView.class.getSimpleName();

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(context, attrs);
    }

    /**
     * fontPath is relative to the assets folder; unlike parseAttributes, exceptions from
     * createFromAsset are not caught here and reach the caller.
     */
    public void setTypeFace(String fontPath) {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        setTypeface(tf);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // Layout previews skip reflection and asset access, so they show the default font.
        if (isInEditMode()) {
            return;
        }

        int[] styleable = Util.getResourceDeclareStyleableIntArray(context, "CustomTextView");
        if (styleable != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
            // The path is read before recycle, because the TypedArray must not be used after it is
            // recycled.
            String typeFace = ta.getString(0);
            ta.recycle();

            if (typeFace == null) {
                return;
            }

            // Catching every exception keeps a missing or broken font file from failing inflation;
            // the view keeps its default typeface.
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), typeFace);
                setTypeface(typeface);
            } catch (Exception e) {
                Log.e(TAG, "can't find typeface for [" + typeFace + "]: " + e.getMessage());
            }
        }
    }
}
