package nz.co.brivetia.android.llt.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.seltavia.android.net.ApiRequest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the list requests. Every GET also carries the page number and, when one was set, the
 * location as latitude and longitude, after the subclass's own parameters.
 */
public abstract class LLApiPagedListRequest extends LLApiAuthHeaderRequest {
	
	public LLApiPagedListRequest(Context context, ApiRequest.ApiRequestCallback callback) {
		super(context, callback);
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Page to fetch, starting at 1
	private int mPage = 1;
	
	// Location to measure distances from (or null)
	private LatLng mLocation;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void adjustGetParams(String url, List<NameValuePair> httpRequestParams) throws Exception {
		httpRequestParams.add(new BasicNameValuePair("page", String.valueOf(mPage)));
		if (mLocation != null) {
			httpRequestParams.add(new BasicNameValuePair("latitude", String.valueOf(mLocation.latitude)));
			httpRequestParams.add(new BasicNameValuePair("longitude", String.valueOf(mLocation.longitude)));
		}
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	public void setPage(int page) {
		mPage = page;
	}
	
	public void setLocation(LatLng location) {
		mLocation = location;
	}
	
	/**
	 * Sends the request with the current page and location.
	 */
	public void startRequest() {
		start();
	}
}
