// Stand-in for the maps library's CameraPosition (com.google.android.gms.maps.model), which no registry serves
// here: where the stand-in map is centred.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
