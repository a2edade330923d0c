package nz.co.brivetia.android.llt.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;

/**
 * Receives what the push service delivers (started by LLGcmBroadcastReceiver) and hands it to
 * LLGcmManager: messages become notifications, registration ids go to the server.
 */
public class LLGcmIntentService extends GCMBaseIntentService {
    private static final String TAG = LLGcmIntentService.class.getSimpleName();

    /**
     * Extra that carries the message's JSON (action, title, text and url or id).
     */
    private static final String EXTRA_MESSAGE = "message";

    public LLGcmIntentService() {
        super(LLGcmManager.getGcmSenderId());
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        Log.d(TAG, "onMessage:" + message);
        if (message == null) {
            Log.e(TAG, "message without '" + EXTRA_MESSAGE + "' extra");
            return;
        }
        try {
            LLGcmManager.onNotification(context, message);
        } catch (JSONException e) {
            Log.e(TAG, "onMessage - bad message:" + e.getMessage());
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "onError:" + errorId);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.i(TAG, "onRegistered:" + regId);
        LLGcmManager.register(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "onUnregistered:" + regId);
        LLGcmManager.unregister(context, regId);
    }
}
