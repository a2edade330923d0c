package nz.co.brivetia.android.llt.api;

import android.content.Context;

import com.seltavia.android.net.ApiRequest;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * Base of the requests that act for the logged in user. Every method sends the stored access token
 * as a Bearer Authorization header; with no token stored the request goes out without one.
 */
public abstract class LLApiAuthHeaderRequest extends ApiRequest {
	
	public LLApiAuthHeaderRequest(Context context, ApiRequest.ApiRequestCallback callback) {
		super(context, callback);
	}
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void adjustGetRequest(HttpGet request) {
		addAuthHeader(request);
	}
	
	@Override
	protected void adjustPostRequest(HttpPost request) {
		addAuthHeader(request);
	}
	
	@Override
	protected void adjustPutRequest(HttpPut request) {
		addAuthHeader(request);
	}
	
	@Override
	protected void adjustDeleteRequest(HttpDelete request) {
		addAuthHeader(request);
	}
	
	@Override
	protected void adjustPatchRequest(HttpPatch request) {
		addAuthHeader(request);
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	private void addAuthHeader(HttpRequest request) {
		// The token is read when the request runs, so one stored after construction is used.
		String token = LLLocalSettingsManager.sharedManager().getAuthToken();
		if (token != null && token.length() > 0) {
			request.setHeader("Authorization", "Bearer " + token);
		}
	}
}
