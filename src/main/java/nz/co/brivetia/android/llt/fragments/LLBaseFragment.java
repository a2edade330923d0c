/*
 * Shared base for the app's fragments: it resolves resources by name through the host activity,
 * loads list images, keeps at most one loading dialog and one error dialog, runs a
 * gallery-or-camera image pick, and answers the common ApiRequest callbacks. onAttach must run
 * before any resource or image call, because they all go through mActivity. Request start and end
 * toggle the loading dialog, and each error callback goes to showErrorDialog, which hides the
 * loading dialog first. Image picking starts in pickImage, comes back through onActivityResult and
 * ends in onSelectedImageFile with a resized file in the cache directory, which subclasses
 * override to receive.
 */
package nz.co.brivetia.android.llt.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.seltavia.android.net.ApiRequest;
import com.seltavia.android.net.ImageLoader;
import com.seltavia.android.util.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.brivetia.android.llt.LLMainActivity;

public class LLBaseFragment extends Fragment implements ApiRequest.ApiRequestCallback {

    private static final String TAG = LLBaseFragment.class.getSimpleName();

    protected LLMainActivity mActivity;
    /**
     * Non-null while an error dialog is up and reset only in mOnErrorDismissed, so it also blocks
     * further error dialogs until the current one closes.
     */
    private LLFragmentErrorDialog mErrorMessageDialog;
    /**
     * One-shot action run after the current error dialog closes; it is set only when
     * showErrorDialog actually showed a dialog.
     */
    private Runnable mErrorDialogDismissedCallback;
    /**
     * The single loading dialog, or null when none is shown; showLoading and hideLoading use it so
     * that at most one exists.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * True from onStart until onDestroy and reported by canHandleCallbacks; onStop does not clear
     * it.
     */
    private boolean mCanHandleCallbacks = false;
    /**
     * Target size passed to ImageLoader; both stay 0 in this class.
     */
    private int mImgWidth = 0;
    private int mImgHeight = 0;

    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // The cast means the host activity must be an LLMainActivity, or attaching throws
        // ClassCastException.
        mActivity = ((LLMainActivity) activity);
    }

    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        mCanHandleCallbacks = true;
    }

    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
        // Dismisses any loading dialog so it does not outlive the visible fragment.
        hideLoading();
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        mCanHandleCallbacks = false;
        super.onDestroy();
    }

    /**
     * Each lookup prefixes a resource type folder, so getViewId("deal_text") asks the activity for
     * "id/deal_text"; all of them need mActivity and so work only after onAttach.
     */
    protected int getViewId(String name) {
        return mActivity.getResourceId("id/" + name);
    }

    protected int getLayoutId(String name) {
        return mActivity.getResourceId("layout/" + name);
    }

    protected String getStringById(String name) {
        int id = mActivity.getResourceId("string/" + name);
        // The id goes straight to getString, so a name with no matching string resource fails
        // here.
        return mActivity.getString(id);
    }

    protected int getDrawableId(String name) {
        return mActivity.getResourceId("drawable/" + name);
    }

    protected void loadImageFromUrl(ImageView imgPreview, View imgProgress, String imgThumbnailUrl) {
        ImageLoader.setImageLargeForListView(imgPreview, imgProgress, imgThumbnailUrl, mImgWidth, mImgHeight, null);
    }

    /**
     * Hides the overlay view while the image loads and shows it again from the completion Runnable
     * passed to ImageLoader.
     */
    protected void loadImageFromUrl(ImageView imgPreview, View imgProgress, final View viewGradient, String imgThumbnailUrl) {
        viewGradient.setVisibility(View.INVISIBLE);
        Runnable onComplete = new Runnable() {
            public void run() {
                viewGradient.setVisibility(View.VISIBLE);
            }
        };
        ImageLoader.setImageLargeForListView(imgPreview, imgProgress, imgThumbnailUrl, mImgWidth, mImgHeight, onComplete);
    }

    public void showLoading() {
        View v = getView();
        Log.d(TAG, "showLoadingDialog:" + mLoadingDialog + ":" + v);
        // A dialog appears only when the fragment has a visible root view and none is already up,
        // so overlapping requests share one dialog.
        if (v != null && mLoadingDialog == null && v.getVisibility() == View.VISIBLE) {
            // Title and message are null because the content view is replaced with the
            // dialog_loading layout just below.
            mLoadingDialog = ProgressDialog.show(getActivity(), null, null);
            mLoadingDialog.setContentView(getLayoutId("dialog_loading"));
            // Not cancelable, so only hideLoading removes it, for example from onRequestEnded or
            // onStop.
            mLoadingDialog.setCancelable(false);
        }
    }

    public void hideLoading() {
        Log.d(TAG, "hideLoadingDialog:" + mLoadingDialog);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Returns true only when a new dialog was shown; a call while one is already up, or while the
     * fragment is not resumed, is dropped, and any exception is logged and also gives false. The
     * callers in these files pass message text, such as the result of getStringById or a server
     * message.
     */
    protected boolean showErrorDialog(String errorStringId) {
        Log.v(TAG, "showErrorDialog:" + mErrorMessageDialog + "[" + errorStringId + "]");
        boolean ok = false;
        try {
            if (mErrorMessageDialog != null) {
                //skip, second message ignored
                Log.v(TAG, "showErrorDialog - already on");
            } else if (!isResumed()) {
                Log.v(TAG, "showErrorDialog - fragment not current");
            } else {
                // The loading dialog is dismissed first so the error is not left behind a spinner
                // that cannot be cancelled.
                hideLoading();
                // mOnErrorDismissed is handed over so the dialog can clear mErrorMessageDialog
                // when it closes; without that, every later error would be skipped.
                mErrorMessageDialog = LLFragmentErrorDialog.newInstance(errorStringId, mOnErrorDismissed);
                if (mErrorMessageDialog != null) {
                    Log.d(TAG, "showErrorDialog - showing [" + errorStringId + "]");
                    mErrorMessageDialog.show(getFragmentManager(), null);
                    ok = true;
                } else {
                    Log.e(TAG, "mErrorMessageDialog/string is null");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on showErrorDialog [string]:" + e.getMessage());
        }
        return ok;
    }

    /**
     * The callback is stored only when the dialog really appeared, so a dropped error never leaves
     * a callback waiting on some later, unrelated dialog.
     */
    protected void showErrorDialog(String errorStringId, Runnable onDismissedCallback) {
        if (showErrorDialog(errorStringId)) {
            mErrorDialogDismissedCallback = onDismissedCallback;
        }
    }

    /**
     * Clears the dialog reference so later errors can be shown, then runs and drops the one-shot
     * callback.
     */
    private Runnable mOnErrorDismissed = new Runnable() {
        public void run() {
            Log.d(TAG, "mOnErrorDismissed");
            mErrorMessageDialog = null;
            if (mErrorDialogDismissedCallback != null) {
                mErrorDialogDismissedCallback.run();
            }
            mErrorDialogDismissedCallback = null;
        }
    };

    /**
     * Request code that ties the chooser result back to onActivityResult.
     */
    private static final int SELECT_PICTURE = 43343;

    protected void pickImage() {
        String file_name = "temp.jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file_name);
        // Inserts an empty MediaStore image entry first; its Uri is where the camera app is told
        // to write, and it is kept for getCameraCapturePath to read back.
        mCapturedImageURI = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of file system and camera app
        String chooserTitle = "Select or take a new Picture";
        Intent chooserIntent = Intent.createChooser(galleryIntent, chooserTitle);
        // The chooser lists apps for the GET_CONTENT intent and adds the camera intent as an extra
        // choice.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored.
        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            onPictureSelectData(data);
        }
    }

    /**
     * Three sources are tried in order: a Bitmap in the "data" extra, then a Uri from getData,
     * then the MediaStore entry made in pickImage. The result is resized into the cache directory
     * with 1000 and 1000 as size arguments, and onSelectedImageFile runs only when that gives a
     * non-null path.
     */
    private void onPictureSelectData(Intent data) {
        Log.d(TAG, "onActivityResultOk :" + data);
        String croppedFile = null;

        if (data != null && data.getExtras() != null) {
            Bitmap image = (Bitmap) data.getExtras().get("data");
            if (image != null) {
                Log.d(TAG, "Have image passed back");
                croppedFile = Image.resizeImageToTempFile(image, mActivity.getCacheDir(), 1000, 1000);
            }
        }

        if (croppedFile == null) {
            String imagePath;
            if (data != null && data.getData() != null) {
                imagePath = getImagePathFromUri(data.getData());
            } else {
                // With no Uri in the result, the image is taken to be the camera output written to
                // the entry inserted by pickImage.
                imagePath = getCameraCapturePath();
            }

            if (imagePath == null) {
                Log.e(TAG, "null imagePath!");
                return;
            } else {
                Log.d(TAG, "Have imagePath:" + imagePath);
            }

            croppedFile = Image.resizeImageToTempFile(imagePath, mActivity.getCacheDir(), 1000, 1000);
        }

        if (croppedFile == null) {
            Log.e(TAG, "null cropped file!");
        } else {
            Log.i(TAG, "All ok, returning " + croppedFile);
            onSelectedImageFile(croppedFile);
        }
    }

    /**
     * Empty hook for subclasses; a fragment that calls pickImage without overriding it discards
     * the picked file.
     */
    protected void onSelectedImageFile(String imagePath) {
    }

    /**
     * Set in pickImage and read in getCameraCapturePath; null until pickImage runs.
     */
    private Uri mCapturedImageURI = null;

    /**
     * Reads the DATA column of the row inserted in pickImage; any failure, such as a missing
     * cursor or row, is caught and logged and null is returned.
     */
    private String getCameraCapturePath() {
        Log.v(TAG, "getCameraCapturePath - workaround starting");
        String path = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = mActivity.getContentResolver()
                    .query(mCapturedImageURI, projection, null, null,
                            null);
            try {
                int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index_data);
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getIntentImagePath:" + e.getMessage());
        }

        return path;
    }

    private String getImagePathFromUri(Uri selectedImageUri) {
        Log.v(TAG, "getIntentImagePath:" + selectedImageUri);
        String picturePath = null;
        try {
            String strUri = selectedImageUri.toString();

            // Uris from these two providers are copied to a fixed file in the cache directory, so
            // each such pick overwrites the previous copy; other Uris are resolved through their
            // DATA column.
            if (strUri.startsWith("content://com.google.android.gallery3d")
                    || strUri.startsWith("content://com.sec.android.gallery3d")) {
                // Get input stream, and save to a local file
                InputStream is = mActivity.getContentResolver().openInputStream(selectedImageUri);
                File outfile = new File(mActivity.getCacheDir(), "picasa.jpg");
                OutputStream os = new FileOutputStream(outfile);
                try {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    is.close();
                    os.close();
                }
                picturePath = outfile.getAbsolutePath();

            } else { ///otherwise it's a valid data path to the image
                // Get the cursor
                Cursor cursor = mActivity.getContentResolver().query(selectedImageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                try {
                    cursor.moveToFirst();
                    // Column 0 is DATA, the only column requested.
                    picturePath = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getIntentImagePath:" + e.getMessage());
        }

        return picturePath;
    }

    // Common ApiRequest callbacks ----------------------------------------------------------------

    public void onRequestStarted() {
        // Request start and end drive the shared loading dialog; because showLoading refuses a
        // second dialog, nested requests show one spinner, and the first onRequestEnded hides it.
        showLoading();
    }

    public void onRequestEnded() {
        hideLoading();
    }

    public void onNetworkNotAvailable() {
        Log.w(TAG, "onNetworkNotAvailable");
        // Each error callback maps to a string resource by name; the raw error text only goes to
        // the log.
        showErrorDialog(getStringById("error_network_not_available"));
    }

    public void onNetworkError() {
        Log.w(TAG, "onNetworkError");
        showErrorDialog(getStringById("error_network_error"));
    }

    public void onApiError(String error) {
        Log.w(TAG, "onApiError:" + error);
        showErrorDialog(getStringById("error_api_error"));
    }

    public void onInternalError(String error) {
        Log.w(TAG, "onInternalError:" + error);
        showErrorDialog(getStringById("error_internal_error"));
    }

    /**
     * A non-empty server message is shown as given; null or empty falls back to a fixed text.
     */
    public void onServerError(String error) {
        Log.w(TAG, "onServerError:" + error);
        if (error != null && error.length() > 0) {
            showErrorDialog(error);
        } else {
            showErrorDialog("Server error");
        }
    }

    public boolean canHandleCallbacks() {
        return mCanHandleCallbacks;
    }
}
