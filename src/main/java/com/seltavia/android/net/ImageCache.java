package com.seltavia.android.net;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.seltavia.android.ui.RecyclingBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Images by URL, kept decoded in a memory cache and as downloaded files in a disk cache. A
 * request that misses the memory cache is read from disk, or fetched over HTTP, on a background
 * thread, and its callback runs on the main thread.
 */
public class ImageCache {

	private static final String TAG = ImageCache.class.getSimpleName();

	private static final int THREAD_COUNT = 3;

	private static final int CONNECT_TIMEOUT_MS = 15000;

	private static final int READ_TIMEOUT_MS = 30000;

	public enum Status {
		Available,
		DownloadFailed,
		DecodeFailed
	}

	public interface ImageCallback {
		void imageAvailable(Status status, RecyclingBitmapDrawable drawable);
	}

	private final Resources mResources;

	private final File mDiskDir;

	private final String mDiskPrefix;

	private final int mDiskCount;

	private final LruCache<String, Bitmap> mMemoryCache;

	/** Callbacks waiting for each key being loaded; a key is loaded once at a time. */
	private final Map<String, List<ImageCallback>> mPending = new HashMap<String, List<ImageCallback>>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Files go in the context's cache dir, named diskPrefix, '-' and a hash of the URL; past
	 * diskCount files the least recently used are deleted. The memory cache takes an eighth of
	 * the heap.
	 */
	public ImageCache(Context context, String diskPrefix, int diskCount) {
		mResources = context.getResources();
		mDiskDir = context.getCacheDir();
		mDiskPrefix = diskPrefix;
		mDiskCount = diskCount;
		int memoryBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mMemoryCache = new LruCache<String, Bitmap>(memoryBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Returns the image at once when it is in memory. Otherwise returns null and loads it in the
	 * background, decoded near width x height (the screen size when these are 0), and then calls
	 * callback on the main thread. Throws at once for a malformed URL.
	 */
	public RecyclingBitmapDrawable getBitmap(final String url, final int width, final int height, ImageCallback callback) throws IOException {
		new URL(url);
		final String key = url + "#" + width + "x" + height;
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			return new RecyclingBitmapDrawable(mResources, bitmap);
		}

		synchronized (mPending) {
			List<ImageCallback> waiting = mPending.get(key);
			if (waiting != null) {
				waiting.add(callback);
				return null;
			}
			waiting = new ArrayList<ImageCallback>();
			waiting.add(callback);
			mPending.put(key, waiting);
		}

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				load(url, key, width, height);
			}
		});
		return null;
	}

	private void load(String url, String key, int width, int height) {
		Status status;
		Bitmap bitmap = null;
		File file = new File(mDiskDir, mDiskPrefix + "-" + hash(url));
		try {
			if (file.exists()) {
				file.setLastModified(System.currentTimeMillis());
			} else {
				download(url, file);
			}
			bitmap = decode(file, width, height);
			if (bitmap == null) {
				Log.w(TAG, "load - cannot decode " + url);
				file.delete();
				status = Status.DecodeFailed;
			} else {
				mMemoryCache.put(key, bitmap);
				status = Status.Available;
			}
		} catch (IOException e) {
			Log.w(TAG, "load - cannot download " + url + ": " + e);
			status = Status.DownloadFailed;
		}
		deliver(key, status, bitmap);
	}

	private void deliver(final String key, final Status status, final Bitmap bitmap) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<ImageCallback> callbacks;
				synchronized (mPending) {
					callbacks = mPending.remove(key);
				}
				if (callbacks == null) {
					return;
				}
				for (ImageCallback callback : callbacks) {
					if (callback != null) {
						callback.imageAvailable(status, bitmap == null ? null : new RecyclingBitmapDrawable(mResources, bitmap));
					}
				}
			}
		});
	}

	/**
	 * Fetches url into file through a temp file, so a failed fetch leaves no partial file, then
	 * trims the disk cache.
	 */
	private void download(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		File temp = null;
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			temp = File.createTempFile(mDiskPrefix, ".tmp", mDiskDir);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("cannot rename " + temp + " to " + file);
			}
			temp = null;
		} finally {
			connection.disconnect();
			if (temp != null) {
				temp.delete();
			}
		}
		trimDisk();
	}

	private synchronized void trimDisk() {
		final String start = mDiskPrefix + "-";
		File[] files = mDiskDir.listFiles();
		if (files == null) {
			return;
		}
		List<File> cached = new ArrayList<File>();
		for (File f : files) {
			if (f.getName().startsWith(start)) {
				cached.add(f);
			}
		}
		if (cached.size() <= mDiskCount) {
			return;
		}
		File[] sorted = cached.toArray(new File[cached.size()]);
		Arrays.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.compare(lhs.lastModified(), rhs.lastModified());
			}
		});
		for (int i = 0; i < sorted.length - mDiskCount; i++) {
			Log.v(TAG, "trimDisk - deleting " + sorted[i]);
			sorted[i].delete();
		}
	}

	/**
	 * Decodes file subsampled by a power of two while it stays at least width x height.
	 */
	private Bitmap decode(File file, int width, int height) {
		if (width <= 0 || height <= 0) {
			width = mResources.getDisplayMetrics().widthPixels;
			height = mResources.getDisplayMetrics().heightPixels;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private static String hash(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return Integer.toHexString(url.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return Integer.toHexString(url.hashCode());
		}
	}
}
