package nz.co.brivetia.android.llt.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import nz.co.brivetia.android.llt.location.LLLocationManager;
import nz.co.brivetia.android.llt.location.LLNZLocations;

/**
 * Picks a place for a search: typed in and found with the Geocoder, or tapped on the map and named
 * after the nearest entry of LLNZLocations. "Use location" writes the place into mLocationInfo,
 * which the opening screen hands over by reference, and goes back to that screen.
 */
public class LLFragmentMap extends LLBaseFragment {

    private static final String TAG = LLFragmentMap.class.getSimpleName();

    /**
     * A place; a null location means the current location.
     */
    public static class LLLocationInfo {
        public LatLng location;
        public String name;
    }

    /**
     * Set by the opening screen right after navigateToScreen; shared with it.
     */
    public LLLocationInfo mLocationInfo;

    private GoogleMap mMap;
    private EditText mEditSearch;

    /**
     * The place found or tapped last, and its name; null until the user picks one.
     */
    private LatLng mPickedLocation;
    private String mPickedName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId("fragment_map"), container, false);

        mMap = ((MapView) view.findViewById(getViewId("map"))).getMap();
        mMap.setOnMapClickListener(mOnMapClick);

        // Start at the place chosen before, else at the current location.
        LatLng start = LLLocationManager.sharedManager().getLocation();
        if (mLocationInfo != null && mLocationInfo.location != null) {
            start = mLocationInfo.location;
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLng(start));

        mEditSearch = (EditText) view.findViewById(getViewId("edit_search_location"));
        mEditSearch.setOnEditorActionListener(mSearchActionListener);

        view.findViewById(getViewId("button_use_location")).setOnClickListener(mOnUseLocationClick);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.setTitle("Choose Location");
        mActivity.setToolbarButton(null, 0);
        // Dragging the map must not pull the menu open.
        mActivity.disableSliding();
    }

    private GoogleMap.OnMapClickListener mOnMapClick = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            String name = LLNZLocations.findLocation(point.latitude, point.longitude);
            Log.d(TAG, "onMapClick:" + point + ":" + name);
            showPlace(point, name == null ? null : name.trim());
        }
    };

    /**
     * Any editor action looks the typed place up.
     */
    private TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textEditor, int actionId, KeyEvent event) {
            mActivity.hideKeyboard();
            findPlace(mEditSearch.getText().toString().trim());
            return true;
        }
    };

    private View.OnClickListener mOnUseLocationClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a pick the place is the map's centre.
            LatLng location = mPickedLocation;
            String name = mPickedName;
            if (location == null) {
                location = mMap.getCameraPosition().target;
                name = LLNZLocations.findLocation(location.latitude, location.longitude);
                name = name == null ? null : name.trim();
            }

            if (mLocationInfo == null) {
                mLocationInfo = new LLLocationInfo();
            }
            mLocationInfo.location = location;
            mLocationInfo.name = name;
            Log.i(TAG, "use location:" + location + ":" + name);

            mActivity.navigateBack();
        }
    };

    private void findPlace(String placeName) {
        if (placeName.length() == 0) {
            return;
        }

        List<Address> addresses = null;
        try {
            addresses = new Geocoder(mActivity).getFromLocationName(placeName, 1);
        } catch (IOException e) {
            Log.e(TAG, "findPlace:" + e.getMessage());
        }

        if (addresses == null || addresses.isEmpty()) {
            showErrorDialog(getStringById("error_map_location_not_found"));
        } else {
            Address address = addresses.get(0);
            showPlace(new LatLng(address.getLatitude(), address.getLongitude()), placeName);
        }
    }

    private void showPlace(LatLng location, String name) {
        mPickedLocation = location;
        mPickedName = name;
        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        mEditSearch.setText(name);
    }
}
