package com.lanvetix.anyar;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (Shoutcast v1 "7.html", at the server's root) of the live stream
 * given to execute(streamUrl) and reads it into a ShoutcastInfo. The page's body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfoTask extends InfoLoaderTask<String, ShoutcastInfo> {

	/**
	 * Called on the UI thread. On a failure onError comes first, then onResult(null).
	 */
	public interface Listener {

		void onResult(ShoutcastInfo info);

		/**
		 * code -1: the page could not be read as a status page (html is the page); -2: the
		 * fetch failed (html is null); -3: the server answered an error status (html is its
		 * body).
		 */
		default void onError(String html, int code) {
		}
	}

	private final Listener listener;
	private String errorHtml;
	private int errorCode;

	public ShoutcastInfoTask(Listener listener) {

		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streamUrls) {

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
			// Shoutcast servers send the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			errorHtml = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			connection.disconnect();
			if (status >= 400) {
				errorCode = -3;
				return null;
			}
			errorCode = -1;
			String[] values = Html.fromHtml(errorHtml).toString().trim().split(",", 7);
			if (values.length < 7)
				return null;
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.serverStatus = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			info.songTitle = values[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		} catch (IOException e) {
			errorHtml = null;
			errorCode = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {

		if (info == null)
			listener.onError(errorHtml, errorCode);
		listener.onResult(info);
	}

	/**
	 * The whole stream as UTF-8 text, "" for none.
	 */
	private static String read(InputStream in) throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
