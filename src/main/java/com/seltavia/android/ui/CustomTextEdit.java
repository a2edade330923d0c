/*
 * An EditText that loads a custom font from the app's assets. The asset path comes from the first
 * attribute of the CustomTextView styleable array, found by reflection. A missing attribute, a
 * missing styleable or a failed font load leaves the default typeface; the one-argument
 * constructor has no attributes and never loads a font.
 */
package com.seltavia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import com.seltavia.android.Util;

public class CustomTextEdit extends EditText {

    private static final String TAG = CustomTextEdit.class.getSimpleName();

    public CustomTextEdit(Context context) {
        super(context);
    }

    public CustomTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context, attrs);
    }

    public CustomTextEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // Preview rendering skips reflection and asset loading and shows the default typeface.
        if (isInEditMode()) {
            return;
        }

        int[] styleable = Util.getResourceDeclareStyleableIntArray(context, "CustomTextView");
        if (styleable != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
            // The attribute value is used as a path relative to the assets folder.
            String typeFace = ta.getString(0);
            ta.recycle();

            // Returning here leaves the inherited typeface untouched when the attribute is absent.
            if (typeFace == null) {
                return;
            }

            // Load failures are only logged, so a bad path never breaks inflation.
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), typeFace);
                setTypeface(typeface);
            } catch (Exception e) {
                Log.e(TAG, "can't find typeface for [" + typeFace + "]: " + e.getMessage());
            }
        }
    }
}
