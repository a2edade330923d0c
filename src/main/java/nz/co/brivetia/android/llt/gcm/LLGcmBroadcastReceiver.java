package nz.co.brivetia.android.llt.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Decouples the intent service (LLGcmIntentService) from the normal android receiver
 * that is responsible for receiving gcm messages.
 */
public class LLGcmBroadcastReceiver extends GCMBroadcastReceiver {
    private static final String TAG = LLGcmBroadcastReceiver.class.getSimpleName();

	/**
	 * GCMBroadcastReceiver starts the intent service named here, so received messages go to
	 * LLGcmIntentService instead of the library's default class name.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		String ret = LLGcmIntentService.class.getCanonicalName();
		Log.d(TAG, "getGCMIntentServiceClassName:" + ret);
		return ret;
	}

}
