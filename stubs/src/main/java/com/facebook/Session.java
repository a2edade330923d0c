// Stand-in for the Facebook SDK's Session (com.facebook), which no registry serves here. There is no
// Facebook sign-in here: openForPublish opens the session at once with a random access token and reports
// SessionState.OPENED to the request's callback, as a finished sign-in would.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class Session {
    private static final String TAG = Session.class.getSimpleName();

    private static Session sActiveSession;

    private final String mApplicationId;
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    private Session(String applicationId) {
        mApplicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /** Opens the session with the request's permissions and reports it to the request's callback. */
    public void openForPublish(OpenRequest openRequest) {
        mAccessToken = UUID.randomUUID().toString().replace("-", "");
        mState = SessionState.OPENED;
        Log.i(TAG, "opened app:" + mApplicationId + " permissions:" + openRequest.mPermissions);
        if (openRequest.mCallback != null) {
            openRequest.mCallback.call(this, mState, null);
        }
    }

    /** No sign-in screen is started here, so no result is ours. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode);
        return false;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String mApplicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(mApplicationId);
        }
    }

    public static class OpenRequest {
        private List<String> mPermissions;
        private StatusCallback mCallback;

        /** The fragment a sign-in screen would report to; none is started here. */
        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }
}
