/*
 * Shows a message in an alert dialog that cannot be cancelled and has a single button. The message
 * comes either from a string resource id or from literal text, and each comes through its own
 * factory and its own argument key. A Runnable passed to the factory runs when the dialog is
 * dismissed and is then dropped, so it runs at most once per instance. The callback lives only in
 * a field, not in the arguments bundle. The host activity must be LLMainActivity, because onAttach
 * casts to it and the button label is resolved through it.
 */
package nz.co.brivetia.android.llt.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import nz.co.brivetia.android.llt.LLMainActivity;

public class LLFragmentErrorDialog extends DialogFragment {

    /**
     * Argument keys; when both are present, onCreateDialog checks the resource key first.
     */
    public static final String INTENT_PARAMETER_TITLE_RESOURCE = "title_resource";
    public static final String INTENT_PARAMETER_TITLE_TEXT = "title_text";

    private static final String TAG = LLFragmentErrorDialog.class.getSimpleName();

    protected LLMainActivity mActivity;
    /**
     * Run in onDismiss, then set to null.
     */
    Runnable mCallback;
    String mMessage;

    /**
     * Despite its name, title is a string resource id that is shown as the dialog's message.
     */
    public static LLFragmentErrorDialog newInstance(int title, Runnable callback) {
        LLFragmentErrorDialog frag = new LLFragmentErrorDialog();

        frag.mCallback = callback;

        // Supply title input as an argument.
        Bundle args = new Bundle();
        args.putInt(INTENT_PARAMETER_TITLE_RESOURCE, title);
        frag.setArguments(args);

        return frag;
    }

    public static LLFragmentErrorDialog newInstance(String title, Runnable callback) {
        LLFragmentErrorDialog frag = new LLFragmentErrorDialog();

        frag.mCallback = callback;

        // Supply title input as an argument.
        Bundle args = new Bundle();
        args.putString(INTENT_PARAMETER_TITLE_TEXT, title);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the hosting activity is not an LLMainActivity.
        mActivity = (LLMainActivity)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Stays null when there are no arguments or neither key is present.
        AlertDialog dialog = null;

        Log.d(TAG, "onCreateDialog:" + mCallback);
        // DialogFragment applies its own flag to the dialog when shown, so it is cleared here too.
        setCancelable(false);

        Bundle params = getArguments();

        if (params != null) {

            if (params.containsKey(INTENT_PARAMETER_TITLE_RESOURCE)) {
                int i = params.getInt(INTENT_PARAMETER_TITLE_RESOURCE);

                // The negative button has no listener, so a click only dismisses the dialog, and
                // that dismissal reaches onDismiss and the callback.
                dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(i)
                        .setNegativeButton(mActivity.getResourceId("string/error_dialog_button"), null)
                        .setCancelable(false)
                                .create();

            } else if (params.containsKey(INTENT_PARAMETER_TITLE_TEXT)) {
                String s = params.getString(INTENT_PARAMETER_TITLE_TEXT);

                dialog = new AlertDialog.Builder(getActivity())
                .setMessage(s)
                .setNegativeButton(mActivity.getResourceId("string/error_dialog_button"), null)

                .setCancelable(false).create();
            }

        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // The callback is run and then cleared, so a second onDismiss call does not run it again.
        if (mCallback != null) {
            mCallback.run();
        }

        mCallback = null;
    }

    public static String getMessage() {
        return null;
    }
}
