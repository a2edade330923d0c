// Stand-in for the maps library's MapView (com.google.android.gms.maps), which no registry serves here. It
// draws no map: a plain light background with a marker dot at the camera target (the view's centre). A tap is
// turned into a LatLng by a linear projection around the camera target, the view's longer side spanning
// SPAN_DEGREES, and handed to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {
    private static final String TAG = MapView.class.getSimpleName();

    private static final double SPAN_DEGREES = 0.5;
    private static final int BACKGROUND_COLOR = Color.rgb(0xE4, 0xEE, 0xDC);
    private static final int MARKER_COLOR = Color.rgb(0xD0, 0x30, 0x30);

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setColor(MARKER_COLOR);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        float radius = 8 * getResources().getDisplayMetrics().density;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            double degreesPerPixel = SPAN_DEGREES / Math.max(1, Math.max(getWidth(), getHeight()));
            LatLng target = mMap.getCameraPosition().target;
            double latitude = target.latitude - (event.getY() - getHeight() / 2.0) * degreesPerPixel;
            double longitude = target.longitude + (event.getX() - getWidth() / 2.0) * degreesPerPixel;
            Log.d(TAG, "tap at " + event.getX() + "," + event.getY());
            mMap.onClick(new LatLng(latitude, longitude));
        }
        return true;
    }
}
