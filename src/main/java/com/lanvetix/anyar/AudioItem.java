package com.lanvetix.anyar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an asset, uri is the file name inside the playlist's folder;
 * otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track. The track-types arrays name them in lower case: asset, file, stream,
	 * podcast. A podcast is a feed that expansion replaces with its episodes, each a FILE.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {

			return this == STREAM;
		}

		static TrackType parse(String name) {

			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {

		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The one empty item. It has no uri, so it is never the same track as a real one.
	 */
	public static AudioItem empty() {

		return EMPTY;
	}

	public boolean isAsset() {

		return trackType == TrackType.ASSET;
	}

	/**
	 * A file fetched over HTTP can be kept in the cache; assets and live streams cannot.
	 */
	public boolean isCacheable() {

		return trackType == TrackType.FILE && hasShareableUri();
	}

	/**
	 * True when the uri is a web URL that others can open.
	 */
	public boolean hasShareableUri() {

		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Same uri, title and type. Two rows of one URL under other titles are not the same track.
	 */
	public boolean isSameTrack(AudioItem other) {

		return other != null && uri != null && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title) && trackType == other.trackType;
	}

	public static boolean isSameTrack(AudioItem item, AudioItem other) {

		return item != null && item.isSameTrack(other);
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeString(uri);
		parcel.writeString(title);
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(year);
		parcel.writeString(description);
		parcel.writeString(trackType != null ? trackType.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel parcel) {

			AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), null, null);
			item.artist = parcel.readString();
			item.album = parcel.readString();
			item.year = parcel.readString();
			item.description = parcel.readString();
			String trackType = parcel.readString();
			item.trackType = trackType != null ? TrackType.valueOf(trackType) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {

			return new AudioItem[size];
		}
	};
}
