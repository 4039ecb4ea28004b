package com.lanvetix.anyar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one download at a time on its worker. The
 * file is written next to TO_PATH and moved there once complete, so TO_PATH only ever holds a
 * whole file. It asks for the ACCEPT_HEADER types and takes none of the UNACCEPTABLE_MIME_TYPES.
 * It broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI. CANCEL is handled in onStartCommand, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {

		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && "com.lanvetix.anyar.FileDownloader.action.CANCEL".equals(intent.getAction()) &&
			intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI").equals(currentUri))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A CANCEL was handled in onStartCommand; downloads come without an action.
		if (intent == null || intent.getAction() != null)
			return;
		String fromUri = intent.getStringExtra("com.lanvetix.anyar.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.lanvetix.anyar.extra.TO_PATH");
		File file = new File(toPath);
		// Not to overwrite: a file already at TO_PATH is the download.
		if (!intent.getBooleanExtra("com.lanvetix.anyar.extra.OVERWRITE", false) && file.exists()) {
			broadcast("DOWNLOADED", intent, null);
			return;
		}
		cancelled = false;
		currentUri = fromUri;
		File partFile = new File(toPath + ".part");
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.lanvetix.anyar.extra.ACCEPT_HEADER"));
			InputStream in = connection.getInputStream();
			try {
				String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanvetix.anyar.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(type))
					throw new IOException("Unacceptable content type " + type + " at " + fromUri);
				broadcast("DOWNLOADING", intent, null);
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!cancelled && (count = in.read(buffer)) > 0)
						out.write(buffer, 0, count);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (cancelled) {
				partFile.delete();
				broadcast("CANCELLED", intent, null);
			} else if (partFile.renameTo(file)) {
				broadcast("DOWNLOADED", intent, null);
			} else {
				throw new IOException("Unable to write " + toPath);
			}
		} catch (IOException e) {
			partFile.delete();
			broadcast("ERROR", intent, e.toString());
		}
		currentUri = null;
	}

	/**
	 * Broadcasts the outcome with the request's FROM_URI; DOWNLOADING and DOWNLOADED add TO_PATH,
	 * DOWNLOADED the AUTOPLAY flag, ERROR the message.
	 */
	private void broadcast(String outcome, Intent request, String errorMessage) {

		Intent intent = new Intent("com.lanvetix.anyar.FileDownloader.broadcast." + outcome);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanvetix.anyar.extra.FROM_URI", request.getStringExtra("com.lanvetix.anyar.extra.FROM_URI"));
		if (outcome.startsWith("DOWNLOAD"))
			intent.putExtra("com.lanvetix.anyar.extra.TO_PATH", request.getStringExtra("com.lanvetix.anyar.extra.TO_PATH"));
		if (outcome.equals("DOWNLOADED"))
			intent.putExtra("com.lanvetix.anyar.extra.AUTOPLAY", request.getBooleanExtra("com.lanvetix.anyar.extra.AUTOPLAY", false));
		if (errorMessage != null)
			intent.putExtra("com.lanvetix.anyar.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}
