/*
 * An ImageView that sizes itself to keep its bitmap's aspect ratio. It fixes one side from the
 * measure spec and derives the other. A boolean attribute, read reflectively through the app's
 * styleable array, chooses whether width or height is fixed; it defaults to fixing width.
 * Non-bitmap, null or zero-sized images fall back to the standard ImageView measurement.
 */
package com.seltavia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import com.seltavia.android.Util;

public class AspectRatioImageView extends ImageView {

    private static final String TAG = AspectRatioImageView.class.getSimpleName();

    /**
     * True: width comes from the spec and height follows the ratio; false: the reverse.
     */
    private boolean mHorizontal = true;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        boolean isStateList = drawable instanceof StateListDrawable;
        // For a state list, such as one built by Util.setPressedStateToImageView, the ratio comes
        // from the drawable for the current state.
        if (isStateList) {
            drawable = ((StateListDrawable) drawable).getCurrent();
        }

        boolean isBitmap = drawable instanceof BitmapDrawable;
        if (!isBitmap) {
            Log.e(TAG, "not a bitmap:" + this);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
        if (bmp == null) {
            Log.e(TAG, "null bitmap");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // Guards the division below against a zero width and a zero or negative ratio.
        if (bmpWidth <= 0 || bmpHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float ratio = (float) bmpHeight / (float) bmpWidth;

        // Only the sizes are used; the spec modes are ignored, so an UNSPECIFIED spec of size 0
        // yields a zero dimension.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int newWidth = width;
        int newHeight = height;

        // Example: a 400x200 bitmap gives ratio 0.5; width 1080 gives height 540, while in
        // vertical mode height 300 gives width 600.
        if (mHorizontal) {
            // height scaled
            newHeight = (int) ((float) width * ratio);
        } else {
            newWidth = (int) ((float) height / ratio);
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // Layout previews skip the reflective lookup and keep the horizontal default.
        if (isInEditMode()) {
            return;
        }

        int[] styleable = Util.getResourceDeclareStyleableIntArray(context, "AspectRatioImageView");
        if (styleable != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
            // Index 0 is the first entry of the styleable array; a missing attribute keeps true.
            mHorizontal = ta.getBoolean(0, true);
            ta.recycle();
        }
    }
}
