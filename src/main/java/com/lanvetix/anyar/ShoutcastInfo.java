package com.lanvetix.anyar;

/**
 * A Shoutcast server's figures, as its status page (7.html) gives them.
 */
public final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** 1 while the stream has a source, 0 when it is offline. */
	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String songTitle = "";

	/**
	 * The one instance that stands for "no figures"; the screens test for it by reference.
	 */
	public static ShoutcastInfo empty() {

		return EMPTY;
	}

	/**
	 * The title the stream plays now; empty when the server names none.
	 */
	public String getSongTitle() {

		return songTitle;
	}
}
