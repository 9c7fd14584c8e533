/*
 * Background service that downloads one URI per queued intent into a file and reports each stage
 * as a local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the request's extras plus its own. Downloads run one at a time on the IntentService
 * worker thread, from onHandleIntent through downloadFile into UrlDownloader with a
 * ProgressListener. Cancel intents act at once in onStartCommand on the main thread by setting the
 * volatile cancelled flags on the service and the current listener. The listener hands its flag
 * back to UrlDownloader from each progress callback.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	// region Intent actions
	private static final String ACTION_CANCEL = "com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.action.CANCEL";
	// endregion

	// region Broadcast actions
	private static final String BROADCAST_CANCELLED = "com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_DOWNLOADING = "com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_PROGRESS = "com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_ERROR = "com.evrodex.thebestthingieveridid.mp3.jklg.FileDownloader.broadcast.ERROR";
	// endregion

	// region Intent keys
	// Required for downloads; for ACTION_CANCEL a missing value cancels the current download
	private static final String EXTRA_FROM_URI = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.FROM_URI";

	// Optional for ACTION_CANCEL
	private static final String EXTRA_TIMESTAMP = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.TIMESTAMP";

	// Required for downloads
	private static final String EXTRA_TO_PATH = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.TO_PATH";

	// Optional for downloads
	private static final String EXTRA_ACCEPT_HEADER = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.OVERWRITE";

	// For BROADCAST_PROGRESS
	private static final String EXTRA_PROGRESS_BYTES = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.TOTAL_BYTES";

	// For BROADCAST_ERROR
	private static final String EXTRA_ERROR_MESSAGE  = "com.evrodex.thebestthingieveridid.mp3.jklg.extra.ERROR_MESSAGE";
	// endregion

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Timestamp and URI of the download in progress, written on the worker thread and read by
	 * onStartCommand on the main thread; a timestamp of 0 means the request carried none.
	 */
	private volatile long timestamp;
	private volatile boolean cancelled;
	private volatile String fromUri;
	/**
	 * Listener of the latest download, replaced each time downloadFile starts one; onStartCommand
	 * and onDestroy flag it so a running download learns of a cancel.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}



	/**
	 * Downloads a file, broadcasting its progress. Returns null if the download failed.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);

		// If toFile is a directory, assume that we should use the filename from fromUri.
		if (toFile.isDirectory()) {
			// With no Content-Disposition or MIME type the name comes from the URL alone, e.g. a
			// URI ending in /song.mp3 with toPath /music gives /music/song.mp3.
			String newFilename = URLUtil.guessFileName(fromUri, null, null);
			if (newFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, newFilename);
		}

		// An existing file counts as done: no request is made, and onHandleIntent still broadcasts
		// DOWNLOADED for it.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		// We want to prevent the wifi radio from sleeping on long downloads.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees the lock however
				// many times it was acquired.
				wifiLock.setReferenceCounted(false);

				// Carry on without the lock if acquiring it fails.
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			try {
				String resolvedPath = toFile.getAbsolutePath();

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					// The caller's extras travel with the broadcast; FROM_URI and TO_PATH are put
					// after them so receivers see the resolved absolute path, not a directory the
					// caller passed.
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, resolvedPath);
				localBroadcastManager.sendBroadcast(broadcastIntent);

				// Stored in the field before the download starts so a cancel arriving meanwhile on
				// the main thread can reach it.
				progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
				UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
				return null;
			}
		} finally {
			// isHeld covers the case where acquire threw and the lock was never taken.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return toFile;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}



	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags any running download as cancelled, so its next progress callback returns true to
		// UrlDownloader.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still reach this queue through super.onStartCommand, but their work was
		// already done there.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Handled in onStartCommand; a cancel is not a download
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// 0 when absent, which onStartCommand treats as matching any cancel.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Reset per request so a cancel aimed at an earlier download does not carry over to this
		// one.
		cancelled = false;
		File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result: a cancel flagged at any point, even after the file finished
		// or failed, yields CANCELLED and no DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (downloaded != null) {
			String fromUri = FileDownloader.this.fromUri;
			String resolvedPath = downloaded.getAbsolutePath();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, resolvedPath);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel stops the current download unless both carry timestamps and the
				// cancel's is older: with the download at 100, a cancel stamped 90 is ignored,
				// while 100, 150 or 0 stops it.
				boolean stopCurrent = (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);
				// A cancel without FROM_URI stops whatever is running regardless of timestamps; an
				// empty URI matches nothing; otherwise the URI must equal the current one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && stopCurrent)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
				}
			}
		}

		// Cancel intents are passed on too, so they are queued like downloads and then dropped in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Callback for UrlDownloader that turns each progress report into a PROGRESS broadcast and
	 * passes the cancel flag back through its return value.
	 */
	private final class ProgressListener implements UrlDownloader.Callback
	{
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// 5% of the total with a 2097152-byte floor: 100,000,000 bytes gives 5,000,000, while
			// 10,000,000 gives 500,000 and so the floor; before setTotalBytes the total is 0,
			// giving the floor.
			return Math.max((int)(totalBytes * 0.05), 2097152);  // Minimum 2MB
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// After a cancel no more PROGRESS is sent, and the true return reports the cancel to
			// the caller.
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
