// Stand-in for the maps library's GoogleMap (com.google.android.gms.maps), which no registry serves here: the
// camera target and click listener of the plain stand-in MapView that owns it.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    private static final String TAG = GoogleMap.class.getSimpleName();

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView mView;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnMapClickListener mOnMapClickListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        Log.d(TAG, "moveCamera:" + update.mTarget);
        mCameraPosition = new CameraPosition(update.mTarget);
        mView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    void onClick(LatLng point) {
        Log.d(TAG, "onMapClick:" + point);
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }
}
