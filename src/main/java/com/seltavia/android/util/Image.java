package com.seltavia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image helpers: scales a picture to fit a box and writes it as a JPEG temp file.
 */
public final class Image {

	private static final String TAG = Image.class.getSimpleName();

	private static final int JPEG_QUALITY = 90;

	private Image() {
	}

	/**
	 * Scales the bitmap to fit within maxWidth x maxHeight, keeping its aspect ratio and never
	 * enlarging it, and writes it as a JPEG temp file in dir. Returns the file's path, or null on
	 * failure.
	 */
	public static String resizeImageToTempFile(Bitmap image, File dir, int maxWidth, int maxHeight) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		float scale = Math.min(1f, Math.min((float) maxWidth / w, (float) maxHeight / h));
		Bitmap scaled = image;
		if (scale < 1f) {
			scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
		}

		OutputStream out = null;
		try {
			File file = File.createTempFile("image", ".jpg", dir);
			out = new FileOutputStream(file);
			if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				Log.e(TAG, "resizeImageToTempFile - compress failed");
				file.delete();
				return null;
			}
			Log.d(TAG, "resizeImageToTempFile - " + w + "x" + h + " to " + scaled.getWidth() + "x" + scaled.getHeight() + " in " + file);
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "resizeImageToTempFile - cannot write", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
			if (scaled != image) {
				scaled.recycle();
			}
		}
	}

	/**
	 * Decodes the image file at path, subsampled no smaller than the fitted size, then does as
	 * resizeImageToTempFile(Bitmap, ...). Returns the new file's path, or null on failure.
	 */
	public static String resizeImageToTempFile(String path, File dir, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Log.e(TAG, "resizeImageToTempFile - not an image: " + path);
			return null;
		}

		// halve while the decoded image stays at least as big as the fitted result
		float fit = Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight);
		int sampleSize = 1;
		while (fit > 0f && sampleSize * 2 * fit <= 1f) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Log.e(TAG, "resizeImageToTempFile - cannot decode " + path);
			return null;
		}
		try {
			return resizeImageToTempFile(bitmap, dir, maxWidth, maxHeight);
		} finally {
			bitmap.recycle();
		}
	}
}
