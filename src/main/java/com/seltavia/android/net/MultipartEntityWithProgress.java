package com.seltavia.android.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes it has written so far while it is
 * sent. The listener may be null, and then it sends like a plain MultipartEntity.
 */
@SuppressWarnings("deprecation")
public class MultipartEntityWithProgress extends MultipartEntity {

	public interface ProgressListener {
		/**
		 * Called on the sending thread after each write; totalBytes is -1 when unknown.
		 */
		void onProgress(long bytesWritten, long totalBytes);
	}

	private final ProgressListener mListener;

	public MultipartEntityWithProgress(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (mListener == null) {
			super.writeTo(outstream);
			return;
		}
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			private long mWritten = 0;

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mWritten++;
				mListener.onProgress(mWritten, total);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mWritten += len;
				mListener.onProgress(mWritten, total);
			}
		});
	}
}
