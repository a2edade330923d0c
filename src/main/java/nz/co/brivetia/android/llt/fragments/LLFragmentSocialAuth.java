/*
 * Drives two social logins and hands the resulting tokens to subclasses through the two abstract
 * callbacks. For Twitter, doTwitterLogin runs a task that builds the signpost consumer and
 * provider, fetches a request token and opens the authorize URL in the app's web browser screen.
 * When the redirect comes back, the activity holds the URL in mTwitterReverseAuthTokenUrl, and
 * onStart passes it to processTwitterAuthReverseUrl. That method exchanges the verifier for an
 * access token on a background thread and then calls onTwitterTokenAvailable on the UI thread;
 * this second step relies on the consumer and provider that step one left in the fields. For
 * Facebook, doFacebookLogin opens a publish session, onActivityResult forwards results to it, and
 * its status callback calls onFacebookTokenAvailable once the session is open.
 */
package nz.co.brivetia.android.llt.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.LLSettings;
import nz.co.brivetia.android.llt.R;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

// handles common social auth functionality, e.g. Facebook and Twitter.
abstract public class LLFragmentSocialAuth extends LLBaseFragment {
	
	private static final String TAG = LLFragmentSocialAuth.class.getSimpleName();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult:" + requestCode + ":" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results stop here and are never passed to the Facebook session, so
		// its status callback is not fired for them.
		if (resultCode != Activity.RESULT_OK) {
			Log.w(TAG, "onActivityResult: not ok:" + resultCode);
			return;
		} else {
            // Hands the result to the session made active in doFacebookLogin, so the SDK can
            // finish the login and call SessionStatusCallback.
            Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}

	/**
	 * Created in TwitterOAuthHandler.onPreExecute and reused by twitterRetrieveToken; after
	 * retrieveAccessToken it holds the access token and its secret.
	 */
	private CommonsHttpOAuthConsumer mTwitterConsumer;
	private OAuthProvider mTwitterProvider;

	@Override
	public void onStart() {
		super.onStart();

		// we were called because of a redirect intent
		if (mActivity.mTwitterReverseAuthTokenUrl != null) {
			// Twitter first step has returned
			showLoading();
			// The loading indicator shown above stays up until onTwitterTokenAvailable or an error
			// dialog takes over.
			processTwitterAuthReverseUrl(mActivity.mTwitterReverseAuthTokenUrl);
			// Cleared so that a later onStart, for example after returning from another screen,
			// does not process the same redirect twice.
			mActivity.mTwitterReverseAuthTokenUrl = null;
		}
	}
	
	/**
	 * Step one of the Twitter login; loading stays shown until the browser screen opens or an
	 * error dialog appears.
	 */
	public void doTwitterLogin() {
		TwitterOAuthHandler oauthhandler = new TwitterOAuthHandler();
		showLoading();
		oauthhandler.execute();
	}
	
	/**
	 * Runs on a background thread because retrieveAccessToken does network I/O. A failure shows an
	 * error dialog, which closes the loading one, and onTwitterTokenAvailable is then never called.
	 */
	private void twitterRetrieveToken(String oauth_verifier) {		
		Log.v(TAG, "twitterRetrieveToken:" + oauth_verifier);
		try {
			// will let signpost talk to twitter and deliver tokens
			mTwitterProvider.retrieveAccessToken(mTwitterConsumer, oauth_verifier);
			
			final String token = mTwitterConsumer.getToken();
			final String secret = mTwitterConsumer.getTokenSecret();
			
			Log.d(TAG, "have twitter tokens");
			
			// switch to UI thread - this is from AsyncTask
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					onTwitterTokenAvailable(token, secret);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "twitterRetrieveToken:" + e.getMessage());
			final String error = e.getLocalizedMessage();
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					showErrorDialog(error);
				}
			});
		}
	}
	
	// part 2 of Twitter login
	private boolean processTwitterAuthReverseUrl(String reverse) {
		boolean isProcessed = false;
		Uri uri = Uri.parse(reverse);
		// Only URLs with the callback prefix given in TwitterOAuthHandler are handled; any other
		// URL returns false and starts no request.
		if (uri.toString().startsWith("nz.co.brivetia.android://twitter_oauth")) {
			// Uri.getQueryParameter returns null when the parameter is absent, and that null is
			// passed on unchanged to the token exchange.
			final String verifier = uri.getQueryParameter("oauth_verifier");
			// The access-token exchange is network I/O, so it runs in doInBackground rather than
			// on the UI thread that calls onStart.
			AsyncTask<Void, Void, Void> wait = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					twitterRetrieveToken(verifier);
					return null;
				}
			};
			wait.execute();
			isProcessed = true;
		}
		return isProcessed;
	}
	
	// callback when we have the final Twitter token...
	abstract protected void onTwitterTokenAvailable(String token, String secret);
	
	/**
	 * Step one of the Twitter login: get a request token, then show the authorize page in the
	 * in-app browser.
	 */
	private class TwitterOAuthHandler extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so both fields are set
			// before the request-token call uses them.
			mTwitterConsumer = new CommonsHttpOAuthConsumer(
					"YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET");
			mTwitterProvider = new DefaultOAuthProvider(
					"https://api.twitter.com/oauth/request_token",
					"https://api.twitter.com/oauth/access_token",
					"https://api.twitter.com/oauth/authorize");
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			try {
				// The callback URL passed here is the prefix that processTwitterAuthReverseUrl
				// checks, which is how the redirect is recognised as this login's reply.
				url = mTwitterProvider.retrieveRequestToken(mTwitterConsumer, "nz.co.brivetia.android://twitter_oauth");
			} catch (OAuthException e) {
				Log.e(TAG, e.getMessage(), e);
				showErrorDialog(e.getLocalizedMessage());
			}
			// Stays null when the request-token call fails, which tells onPostExecute to do
			// nothing.
			return url;
		}

		@Override
		public void onPostExecute(String url) {
			// A failed request token has shown its error dialog already.
			if (url == null) {
				return;
			}
			// open in our webview
			LLFragmentWebBrowser webBrowserScreen = (LLFragmentWebBrowser)
				mActivity.navigateToScreen(LLMainActivity.Screen.WEB_BROWSER);
			// Both fields are set on the fragment returned by navigateToScreen.
			webBrowserScreen.mTitle = getString(R.string.title_twitter_auth);
			webBrowserScreen.mUrl = url;
		}
	}
	
	/**
	 * An exception shows an error dialog and ends the flow; otherwise only an open session passes
	 * its token on, and every other state is just logged.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	if (exception != null) {
        		Log.e(TAG, "facebook login problem", exception);
				showErrorDialog("Facebook login unavailable, please use a different login method");
        		return;
        	}
            Log.i(TAG, "called with state: " + state);
            if (session.isOpened()) {
                Log.i(TAG, "facebook session opened: " + session.getAccessToken());
                String accessToken = session.getAccessToken();
                onFacebookTokenAvailable(accessToken);
            }
        }

    }
	
	protected void doFacebookLogin() {
        Session session = new Session.Builder(mActivity)
            .setApplicationId(LLSettings.FACEBOOK_APP_ID)
            .build();
        // Making it the active session is what lets onActivityResult forward results to it through
        // Session.getActiveSession.
        Session.setActiveSession(session);
        session.openForPublish(new Session.OpenRequest(this)
                .setPermissions(LLSettings.FACEBOOK_PERMISSIONS)
                .setCallback(new SessionStatusCallback()));
        Log.i(TAG, "opened for publish!");
        // the callback is invoked when we're done
	}
	
	protected abstract void onFacebookTokenAvailable(String token);

}
