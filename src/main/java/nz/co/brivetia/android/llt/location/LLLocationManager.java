/*
 * Keeps one shared location listener that remembers the most recent fix from the platform
 * LocationManager. init must run with a Context before sharedManager returns anything but null.
 * Construction seeds the cached fix from the last known GPS, network or passive location, then
 * registers for updates. Each update overwrites the cached fix, and getLocation turns it into a
 * map LatLng, with fixed fallback coordinates while none exists.
 */
package nz.co.brivetia.android.llt.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class LLLocationManager implements LocationListener {
    private static final String TAG = LLLocationManager.class.getSimpleName();

    LocationManager mLocationManager;

    private static final String PROVIDER_STATUS = "location provider [%s] is [%s]";

    private static LLLocationManager mInstance = null;

    Location mLastKnownLocation;

    private LLLocationManager(LocationManager locationManager) {
        mLocationManager = locationManager;
        // Providers are tried in order GPS, network, passive; the first non-null fix wins, and if
        // all are null the cache stays null.
        Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) 
        	loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) 
        	loc = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (loc != null)
        	mLastKnownLocation = loc;
        // Registering here means updates begin as soon as init first runs.
        start();	// start listening to all location providers
	}

	public static void init(Context context) {
    	// Later calls keep the first instance, so any later Context is ignored.
    	if (null == mInstance) {
    		mInstance = new LLLocationManager((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		}
	}
	
	public static LLLocationManager sharedManager() {
		// Returns null until init has run.
		return mInstance;
	}
	

	//Request updates at startup
	public void start() {
		Log.i(TAG, "start - registering all location providers");
		try {
			// Updates come at most every 10000 ms and after at least 100 m of movement; each
			// request has its own try, so a GPS failure is only logged and network registration
			// still runs.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, this);
			Log.i(TAG, "registered for GPS updates");
		} catch (Exception e) {
			Log.e(TAG, "start/GPS_PROVIDER:" + e.getMessage());
		}

		try {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100, this);
			Log.i(TAG, "registered for network updates");
		} catch (Exception e) {
			Log.e(TAG, "start/NETWORK_PROVIDER:" + e.getMessage());
		}
    }

	public void stop() {
		Log.v(TAG, "stop - unregistering all location provides");
		// Calling start again afterwards re-registers both providers.
		mLocationManager.removeUpdates(this);
	}

	// Do something when the location changes
	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "Location Changed:"+location+":"+this);
		// No accuracy or age check is made, so whichever provider reported most recently wins.
		mLastKnownLocation = location;
	}
    
	// Fired if the user disables a location provider
	@Override
	public void onProviderDisabled(String provider) {
		Log.v(TAG, String.format(PROVIDER_STATUS, provider, "disabled"));
    }

	//Fired when the user enables a location provider
	@Override
	public void onProviderEnabled(String provider) {
		Log.v(TAG, String.format(PROVIDER_STATUS, provider, "enabled"));
    }

	@Override // Interface method called if a provider's status changes.
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status codes outside these three are not logged.
		switch(status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.v(TAG, "Status Changed: Out of Service ["+provider+"]");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v(TAG, "Status Changed: Temporarily Unavailable ["+provider+"]");
			break;
		case LocationProvider.AVAILABLE:
			Log.v(TAG, "Status Changed: Available ["+provider+"]");
			break;
		}
	}
	
	public LatLng getLocation() {
		// These fixed coordinates are returned only while no fix has been cached.
		double lat = -36.875911712646484;	// default location
		double lon = 174.76553344726562;
		if (mLastKnownLocation != null) {
			lat = mLastKnownLocation.getLatitude();
			lon = mLastKnownLocation.getLongitude();
		} 
		return new LatLng(lat, lon);
	}
}
