// Stand-in for the maps library's CameraUpdate (com.google.android.gms.maps), which no registry serves here:
// a move of the stand-in map's camera to a new target (made by CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng mTarget;

    CameraUpdate(LatLng target) {
        mTarget = target;
    }
}
