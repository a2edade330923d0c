/*
 * Runs one HTTP call to a JSON API on a background AsyncTask and delivers the outcome to an
 * ApiRequestCallback on the UI thread. A subclass implements doRequest by calling one of the
 * doHttp methods, and overrides the JSON handlers to turn a parsed body into a Runnable. start
 * checks the network, reports the start, then runs the task. The background side stores its
 * outcome in mCallbackRunnable, and onPostExecute runs it. Hook methods let subclasses change
 * parameters and requests before they are sent.
 */
package com.seltavia.android.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.seltavia.android.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one callback, one pending result and its own timeouts, and it builds a fresh
 * HTTP client for every call.
 */
public abstract class ApiRequest {
	private static final String TAG = ApiRequest.class.getSimpleName();
	/**
	 * Static, so it applies to every request at once: it turns on the toasts and verbose logs, and
	 * the raw body shown for non-JSON replies.
	 */
	public static boolean sDebugEnabled = false;
	/**
	 * onRequestStarted and onNetworkNotAvailable are called from start on the caller's thread. The
	 * others are called from onPostExecute, and only when canHandleCallbacks returns true there.
	 */
	public interface ApiRequestCallback {
		void onRequestStarted();
		void onRequestEnded();
		void onNetworkError();
		void onNetworkNotAvailable();
		void onServerError(String msg);
		void onInternalError(String msg);
		void onApiError(String msg);
		boolean canHandleCallbacks();	
	}
	/**
	 * Raw value of the last Date response header seen by this instance. It is written on the
	 * background thread and stays null until a response carries one.
	 */
	private String mServerDate;
	
	// counts the debug toasts shown
	public static int sDebugMessageCounter = 0;

	/**
	 * Must be non-null before start; otherwise start only logs and returns.
	 */
	ApiRequestCallback mCallback;
	/**
	 * Written by the background task and run in onPostExecute on the UI thread; AsyncTask makes
	 * the write visible there. start() clears it, so a second run never delivers the first one's.
	 */
	Runnable mCallbackRunnable;
	Context mContext;
	
	/**
	 * Timeouts in milliseconds. A value of zero or less leaves the HTTP library's default in place
	 * (see getDefaultHttpClient).
	 */
	private int mSOTimeout = 0;
	private int mConnectTimeout = 0;

	public ApiRequest(Context c, ApiRequestCallback callback) {
		Log.v(TAG, "constructing with callback:" + callback);
		mContext = c;
		mCallback = callback;
	}
	
	/**
	 * Called on the background thread for a 200 or 201 object body, and with null for a 204. A
	 * null return on 200/201 falls through to onServerError with the parsed message. On 204 it
	 * leaves no result, so only onRequestEnded runs.
	 */
	protected Runnable onJsonObjectResponse(JSONObject responseObj) throws Exception {
		// override me!!!
		Log.e(TAG, "onJsonObjectResponse - you should implement this method");
		return null;
	}
	
	/**
	 * Called on the background thread for a 200 or 201 whose body parses as a JSON array; the
	 * returned Runnable runs on the UI thread.
	 */
	protected Runnable onJsonArrayResponse(JSONArray responseObj) throws Exception {
		// override me!!!
		Log.e(TAG, "onJsonArrayResponse - you should implement this method");
		return null;
	}
	
	/**
	 * Runs on the background thread. An IOException becomes onNetworkError and any other exception
	 * becomes onInternalError.
	 */
	protected abstract void doRequest() throws Exception;
	
	/**
	 * Order matters: network check, onRequestStarted, then clearing the old result before the task
	 * is queued. Each call runs a new AsyncTask.
	 */
	protected void start() {
		Log.v(TAG, "start");
		if (mCallback == null) {
			Log.e(TAG, "No callback registered before start");
			return;
		}
		if (Util.isDebugBuild(mContext)) {
			Util.checkUIThread();
		}
		if (!Util.isNetworkAvailable(mContext)) {
			Log.w(TAG, "start - network not available");
			mCallback.onNetworkNotAvailable();
			return;
		}
		mCallback.onRequestStarted();
		mCallbackRunnable = null;
		new AsyncRequestTask().execute();
	}

	/**
	 * Param hooks get the sorted list built from the caller's map and may add, remove or reorder
	 * entries; the list as left is what gets sent.
	 */
	protected void adjustGetParams(String url, List<NameValuePair> httpRequestParams) throws Exception {
		// empty
	}
	
	protected void adjustPostParams(String url, List<NameValuePair> httpRequestParams) throws Exception {
		// empty
	}
	
	protected void adjustPutParams(String url, List<NameValuePair> httpRequestParams) throws Exception {
		// empty
	}
	
	protected void adjustDeleteParams(String url, List<NameValuePair> httpRequestParams) throws Exception {
		// empty
	}
	
	protected void adjustPatchParams(String url, List<NameValuePair> httpRequestParams) throws Exception {
		// empty
	}
	
	/**
	 * Request hooks run after the gzip header and entity are set and before execute, so they can
	 * add or override headers.
	 */
	protected void adjustGetRequest(HttpGet request) {
		// empty
	}

	protected void adjustPostRequest(HttpPost request) {
		// empty
	}
	
	protected void adjustPutRequest(HttpPut request) {
		// empty
	}
	
	protected void adjustDeleteRequest(HttpDelete request) {
		// empty
	}
	
	protected void adjustPatchRequest(HttpPatch request) {
		// empty
	}
	
	
	/**
	 * Example: url "h/x?a=1" with {b:"2", a2:"c d"} sorts to a2,b and becomes
	 * "h/x?a=1&a2=c+d&b=2".
	 */
	protected void doHttpGet(String url, Map<String, String> params) throws Exception {
		// params contain all parameters
		List<NameValuePair> httpRequestParams = buildHttpRequestParams(params);
		adjustGetParams(url, httpRequestParams);
		
		if (!httpRequestParams.isEmpty()) {
			String extraQueryParams = URLEncodedUtils.format(httpRequestParams, "utf-8");
			url = appendQueryStringToUrl(url, extraQueryParams);
		}
		
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = getDefaultHttpClient(httpParams);
		
		HttpGet getMethod = new HttpGet(url);
		getMethod.setParams(httpParams);
		// The reply is unwrapped in processHttpResponse when Content-Encoding says gzip.
		getMethod.setHeader("Accept-Encoding", "gzip");
		adjustGetRequest(getMethod);
		
		// Blocks on the AsyncTask thread; the response is fully read and parsed before this
		// returns.
		HttpResponse httpResponse = httpClient.execute(getMethod);
		processHttpResponse(httpResponse);
	}
	
	/**
	 * Sends the params as a form-encoded body; a null map gives an empty body.
	 */
	protected void doHttpPost(String url, Map<String, String> params) throws Exception {
		Log.v(TAG, "doHttpPost start ["+ url + "] " + (params != null ? params.keySet() : null));
		
		// params contain all parameters
		List<NameValuePair> httpRequestParams = buildHttpRequestParams(params);
		adjustPostParams(url, httpRequestParams);
		
		// The form body is UTF-8, as are the query strings of GET and DELETE.
		UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(httpRequestParams, "UTF-8");
		
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = getDefaultHttpClient(httpParams);
		
		HttpPost postMethod = new HttpPost(url);
		postMethod.setHeader("Accept-Encoding", "gzip");
		postMethod.setEntity(httpEntity);
		adjustPostRequest(postMethod);
		
		// The toast is posted to the main looper, because this code runs on the background thread.
		if (sDebugEnabled) {
			String debugString = "doHttpPost:" + String.valueOf(postMethod.getURI()) + ":" + httpRequestParams;
			Log.v(TAG, debugString);
			showDebugMessage(debugString);

		}
		HttpResponse httpResponse = httpClient.execute(postMethod);
		processHttpResponse(httpResponse);
	}
	
	/**
	 * String parts are added first, then file parts, each in sorted key order, with a file's part
	 * named by its map key. mapKeyToLocalFile must be non-null, while postStrings may be null.
	 */
	protected void doMultipartHttpPost(String url, Map<String, String> postStrings, Map<String, String> mapKeyToLocalFile, MultipartEntityWithProgress.ProgressListener progressListener) 
		throws Exception {
		
		// build the POST request
		List<NameValuePair> httpPostRequestParams = buildHttpRequestParams(postStrings);
		
		// Allow inheritors to add something to the params
		adjustPostParams(url, httpPostRequestParams);
		
		// build a multipart POST request and add the POST string values
		MultipartEntity httpEntity =  new MultipartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener);
		for (NameValuePair nvp : httpPostRequestParams) {
			httpEntity.addPart(nvp.getName(), new StringBody(nvp.getValue(), Charset.forName("UTF-8")));
		}
		// add also the files to attach
		SortedSet<String> keys = new TreeSet<String>(mapKeyToLocalFile.keySet());
		for (String key : keys) {
			String filepath = mapKeyToLocalFile.get(key);
			// The size is only for the log; File.length gives 0 for a missing file.
			Log.d(TAG, "doMultipartHttpPost: adding file [" + key + "]:[" + filepath + "] size:" + new File(filepath).length());
			httpEntity.addPart(key, new FileBody(new File(mapKeyToLocalFile.get(key))));
		}

		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		
		HttpPost postMethod = new HttpPost(url);
		postMethod.setEntity(httpEntity);
		postMethod.setHeader("Accept-Encoding", "gzip");
		adjustPostRequest(postMethod);
		
		if (sDebugEnabled) {
			String debugString = "doMultipartHttpPost url [" + url + "][" + httpPostRequestParams + "]";
			Log.v(TAG, debugString);
			showDebugMessage(debugString);

		}
		HttpResponse httpResponse = httpClient.execute(postMethod);
		processHttpResponse(httpResponse);
	}

	/**
	 * Like GET, the params go into the query string rather than a body.
	 */
	protected void doHttpDelete(String url, Map<String, String> params) throws Exception {
		List<NameValuePair> httpRequestParams = buildHttpRequestParams(params);
		adjustDeleteParams(url, httpRequestParams);
		
		if (!httpRequestParams.isEmpty()) {
			String extraQueryParams = URLEncodedUtils.format(httpRequestParams, "utf-8");
			url = appendQueryStringToUrl(url, extraQueryParams);
		}
		
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = getDefaultHttpClient(httpParams);
		
		HttpDelete deleteMethod = new HttpDelete(url);
		deleteMethod.setParams(httpParams);
		deleteMethod.setHeader("Accept-Encoding", "gzip");
		adjustDeleteRequest(deleteMethod);
		
		if (sDebugEnabled) {
			String debugString = "doHttpDelete:" + String.valueOf(deleteMethod.getURI());
			Log.v(TAG, debugString);
			showDebugMessage(debugString);

		}
		HttpResponse httpResponse = httpClient.execute(deleteMethod);
		processHttpResponse(httpResponse);
	}

	/**
	 * Same flow as doHttpPost, but with PUT and the PUT hooks.
	 */
	protected void doHttpPut(String url, Map<String, String> params) throws Exception {
		Log.v(TAG, "doHttpPut start ["+ url + "] " + (params != null ? params.keySet() : null));
		
		// params contain all parameters
		List<NameValuePair> httpRequestParams = buildHttpRequestParams(params);
		adjustPutParams(url, httpRequestParams);
		
		UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(httpRequestParams, "UTF-8");
		
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = getDefaultHttpClient(httpParams);
		
		HttpPut putMethod = new HttpPut(url);
		putMethod.setHeader("Accept-Encoding", "gzip");
		putMethod.setEntity(httpEntity);
		adjustPutRequest(putMethod);
		
		if (sDebugEnabled) {
			String debugString = "doHttpPut:" + String.valueOf(putMethod.getURI()) + ":" + httpRequestParams;
			Log.v(TAG, debugString);
			showDebugMessage(debugString);

		}
		HttpResponse httpResponse = httpClient.execute(putMethod);
		processHttpResponse(httpResponse);
	}

	/**
	 * Same flow as doHttpPost, but with PATCH and the PATCH hooks.
	 */
	protected void doHttpPatch(String url, Map<String, String> params) throws Exception {
		Log.v(TAG, "doHttpPatch start ["+ url + "] " + (params != null ? params.keySet() : null));
		
		// params contain all parameters
		List<NameValuePair> httpRequestParams = buildHttpRequestParams(params);
		adjustPatchParams(url, httpRequestParams);
		
		UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(httpRequestParams, "UTF-8");
		
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = getDefaultHttpClient(httpParams);
		
		HttpPatch patchMethod = new HttpPatch(url);
		patchMethod.setHeader("Accept-Encoding", "gzip");
		patchMethod.setEntity(httpEntity);
		adjustPatchRequest(patchMethod);
		
		if (sDebugEnabled) {
			String debugString = "doHttpPatch:" + String.valueOf(patchMethod.getURI()) + ":" + httpRequestParams;
			Log.v(TAG, debugString);
			showDebugMessage(debugString);

		}
		HttpResponse httpResponse = httpClient.execute(patchMethod);
		processHttpResponse(httpResponse);
	}

	/**
	 * Builds the same multipart layout as doMultipartHttpPost but sends it with PUT and runs
	 * adjustPutRequest.
	 */
	protected void doMultipartHttpPut(String url, Map<String, String> postStrings, Map<String, String> mapKeyToLocalFile, MultipartEntityWithProgress.ProgressListener progressListener) 
			throws Exception {
			
			// build the PUT request
			List<NameValuePair> httpPutRequestParams = buildHttpRequestParams(postStrings);
			
			// Allow inheritors to add something to the params
			adjustPostParams(url, httpPutRequestParams);
			
			// build a multipart PUT request and add the string values
			MultipartEntity httpEntity =  new MultipartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener);
			for (NameValuePair nvp : httpPutRequestParams) {
				httpEntity.addPart(nvp.getName(), new StringBody(nvp.getValue(), Charset.forName("UTF-8")));
			}
			// add also the files to attach
			SortedSet<String> keys = new TreeSet<String>(mapKeyToLocalFile.keySet());
			for (String key : keys) {
				String filepath = mapKeyToLocalFile.get(key);
				Log.d(TAG, "doMultipartHttpPut: adding file [" + key + "]:[" + filepath + "] size:" + new File(filepath).length());
				httpEntity.addPart(key, new FileBody(new File(mapKeyToLocalFile.get(key))));
			}

			HttpParams httpParams = new BasicHttpParams();
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			
			HttpPut putMethod = new HttpPut(url);
			putMethod.setEntity(httpEntity);
			putMethod.setHeader("Accept-Encoding", "gzip");
			adjustPutRequest(putMethod);
			
			if (sDebugEnabled) {
				String debugString = "doMultipartHttpPut url [" + url + "][" + httpPutRequestParams + "]";
				Log.v(TAG, debugString);
				showDebugMessage(debugString);
			}
			HttpResponse httpResponse = httpClient.execute(putMethod);
			processHttpResponse(httpResponse);
		}

	protected Context getContext() {
		return mContext;
	}
	
	/**
	 * Stores the outcome in mCallbackRunnable. For every non-204 status that returns normally it
	 * is non-null; for a 204 it is whatever onHttp204Response gives. Exceptions thrown by the
	 * subclass handlers propagate to doInBackground.
	 */
	private void processHttpResponse(HttpResponse httpResponse) throws Exception {

		// extract the server Date 
		Log.d(TAG, "status line:" + String.valueOf(httpResponse.getStatusLine()));
		// The Date header is kept for any status, including errors.
		if (httpResponse.containsHeader("Date")) {
			mServerDate = httpResponse.getFirstHeader("Date").getValue();
		}
		// A 204 is handled before the entity is read, since it has no body.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
			// no content to process
			mCallbackRunnable = onHttp204Response();
		} else {
			// Get hold of the response entity        
			HttpEntity entity = httpResponse.getEntity();
	
			InputStream instream = entity.getContent();
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			// The match is case-insensitive, so "GZIP" is unwrapped too.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			    instream = new GZIPInputStream(instream);
			}
			
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			// Lines are rejoined with "\n" plus a trailing one, which the JSON parsers accept as
			// whitespace.
			final String responsePayload = convertStreamToString(instream);
			
			JSONObject responseObj = null;
			JSONArray responseArray = null;
			// Lookup order: human_message, error_description, message. An object with none of
			// these gives null; an array body leaves "unknown", so the defaults in the switch
			// below never replace it.
			String errorMsg = "unknown";
			try {
				// Array text and empty bodies throw here and fall through to the array attempt.
				responseObj = new JSONObject(responsePayload);
				errorMsg = responseObj.optString("human_message", null);
				if (errorMsg == null) errorMsg = responseObj.optString("error_description", null);
				if (errorMsg == null) errorMsg = responseObj.optString("message", null);	
			} catch (JSONException e) {
				Log.d(TAG, "HTTP response is not a json object");
			}
			// well, maybe this is an array
			if (responseObj == null) {
				// If the body is neither form, for example an HTML error page, the request ends as
				// onServerError whatever the status, even a 200.
				try {
					responseArray = new JSONArray(responsePayload);
				} catch (JSONException e2) {
					// neither a JSON object nor a JSON array
					mCallbackRunnable = new Runnable() {

						@Override
						public void run() {
							if (sDebugEnabled) {
								mCallback.onServerError(httpResponse.getStatusLine() + "\n------\n" + responsePayload);
							} else {
								mCallback.onServerError("Unexpected server response format");
							}
							
						}
					};
					return;
				}
			}
			
			
			// Only 200 and 201 reach the JSON handlers. Any other status, such as 202, gets a
			// message, e.g. "202: unknown response" for an object with no message fields.
			switch (responseCode) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_CREATED:
					// Server OK, process the JSON response
					if (responseArray != null) {
						mCallbackRunnable = onJsonArrayResponse(responseArray);
					} else if (responseObj != null) {
						mCallbackRunnable = onJsonObjectResponse(responseObj);
					} else {
						Log.e(TAG, "inexplicable NULL JSON");
					}
					break;
				// The subclass gets null here when the body was an array.
				case HttpStatus.SC_BAD_REQUEST:
					mCallbackRunnable = onHttp400Error(responseObj);
					// Example: {"x":1} with status 400 and no override gives errorMsg null, so the
					// credentials text is used.
					if (mCallbackRunnable == null && errorMsg == null) {
						// an unhandled 400 without a message is taken as wrong credentials
						errorMsg = "Looks like your email or password is wrong. Please check them and try again.";
					}
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					if (errorMsg == null) errorMsg = String.format("%d: not authorized", responseCode);
					break;
				case HttpStatus.SC_FORBIDDEN:
					if (errorMsg == null) errorMsg = String.format("%d: forbidden", responseCode);
					break;
				case HttpStatus.SC_NOT_FOUND:
					if (errorMsg == null) errorMsg = String.format("%d: requested item not found", responseCode);
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					if (errorMsg == null) errorMsg = String.format("%d: internal server error", responseCode);
					break;
				default:
					if (errorMsg == null) errorMsg = String.format("%d: unknown response", responseCode);
					break;
			}

			// Any case that produced no Runnable is reported as a server error with the message
			// worked out above.
			if (mCallbackRunnable == null) {
				final String fErrorMsg = errorMsg;
				mCallbackRunnable = new Runnable() {
					@Override
					public void run() {
						mCallback.onServerError(fErrorMsg);
					}
				};
			}
		}
	}

	/**
	 * The default returns null, which sends the 400 down the message path in processHttpResponse.
	 */
	protected Runnable onHttp400Error(JSONObject responseObj) throws Exception {
		// override me!!!
		Log.w(TAG, "unhandled HTTP error");
		return null;
	}

	/**
	 * Exceptions from the handler are printed and reported through onInternalError, as for other
	 * responses.
	 */
	protected Runnable onHttp204Response() {
		// a 204 is passed on as a null JSON object
		Runnable runnable = null;
		try {
			// onJsonObjectResponse must accept a null argument for this path.
			runnable = onJsonObjectResponse(null);
		} catch (Exception e) {
			e.printStackTrace();
			final String msg = e.getMessage();
			runnable = new Runnable() {
				@Override
				public void run() {
					mCallback.onInternalError(msg);
				}
			};
		}
		return runnable;
	}
	
	/**
	 * Decodes with the platform default charset. Closing the reader also closes the underlying,
	 * possibly gzip, stream.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
	    BufferedReader reader = null;
	    try {
	        reader = new BufferedReader(new InputStreamReader(is));
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	    } finally {
	        if (reader != null) {
	            reader.close();
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * A null map gives an empty list. Keys come out in natural String order, and null values are
	 * kept as they are.
	 */
	private List<NameValuePair> buildHttpRequestParams(Map<String, String> params) throws UnsupportedEncodingException {
		List<NameValuePair> httpRequestParams = new ArrayList<NameValuePair>();
		if (params != null) {
			// Copying the keys into a TreeSet fixes the parameter order, and a null key throws
			// NullPointerException.
			SortedSet<String> keys = new TreeSet<String>(params.keySet());
			for (String key : keys) {
				String value = params.get(key);
				httpRequestParams.add(new BasicNameValuePair(key, value));
			}
		}
		return httpRequestParams;
	}
	
	/**
	 * Examples: "h/x" becomes "h/x?"+qs, "h/x?a=1" becomes "h/x?a=1&"+qs, and "h/x?a=1&" gets qs
	 * appended directly.
	 */
	private static String appendQueryStringToUrl(String url, String qs) {
		if (url == null) return null;
		
		if (!url.contains("?")) url = url + "?";
		if (url.endsWith("?")) {
			// nothing
		} else if (url.endsWith("&")) {
			// nothing
		} else {
			// add it
			url = url + "&";
		}
		url = url + qs;
		return url;
	}
	
	/**
	 * Reflects the most recent response handled by this instance.
	 */
	protected String getServerDate() {
		return mServerDate;
	}
	
	/**
	 * Safe to call from the background thread, because it posts to the main looper; the counter is
	 * incremented on the main thread.
	 */
	void showDebugMessage(final String debugString) {
		new Handler(mContext.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, String.valueOf(++sDebugMessageCounter) + ":" + debugString, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * In milliseconds; it takes effect only for requests started after it is set.
	 */
	public void setConnectionTimeout(int t) {
		mConnectTimeout = t;
	}
	
	public void setSocketTimeout(int t) {
		mSOTimeout = t;
	}
	
	/**
	 * Each call configures the HttpParams it is given and returns a new client built on them.
	 */
	private DefaultHttpClient getDefaultHttpClient(HttpParams httpParams) {
		if (mConnectTimeout > 0) {
			HttpConnectionParams.setConnectionTimeout(httpParams, mConnectTimeout);
		}
		if (mSOTimeout > 0) {
			HttpConnectionParams.setSoTimeout(httpParams, mSOTimeout);
		}
		return new DefaultHttpClient(httpParams);
	}
	
	private class AsyncRequestTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// IOException covers connection failures and timeouts, and also read and gzip errors
			// raised inside processHttpResponse.
			try {
				doRequest();
			} catch (IOException e) {
				Log.e(TAG, "AsynTask IOException:" + e.getMessage());
				mCallbackRunnable = new Runnable() {
				
					@Override
					public void run() {
						mCallback.onNetworkError();
					}
				};
			 } catch (Exception e) {
				 e.printStackTrace();
				 final String msg = e.getMessage();
				 Log.e(TAG, "AsynTask Exception:" + msg);
				mCallbackRunnable = new Runnable() {
						
					@Override
					public void run() {
						mCallback.onInternalError(msg);
					}
				};
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground has finished.
			try {
				// When this is false, neither the result nor onRequestEnded is delivered.
				if (!mCallback.canHandleCallbacks()) {
					Log.w(TAG, "Callbacks cannot be handled by caller.");
				} else {
					if (mCallbackRunnable != null) {
						mCallbackRunnable.run();
					} else {
						Log.e(TAG, "No callback");
					}
		            // onRequestEnded runs after the result Runnable, so the caller sees the
		            // outcome before the end signal.
		            mCallback.onRequestEnded();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "exception:" + e.getLocalizedMessage());
			}
		}
	}

}
