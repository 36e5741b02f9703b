/*
 * Carries a song between the parser, database, adapters and services as public fields, and crosses
 * intent and process boundaries as a Parcelable.
 */
package com.yyxu.download.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song found on the MP3 site, and its download.
 */
public class SongItem implements Parcelable {
	public int _id;
	public String _name;
	public String _singer;
	public String _album;
	public String _urlDownloadWindow;
	public String _urlDownloadDirect;
	/**
	 * -1 for a failed download, 0 to 99 while downloading, 100 when finished.
	 */
	public int _progress;
	public int _hasView;
	public long _date;

	public SongItem() {
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them; a field added on one side must
	 * be added at the same place on the other.
	 */
	private SongItem(Parcel in) {
		_id = in.readInt();
		_name = in.readString();
		_singer = in.readString();
		_album = in.readString();
		_urlDownloadWindow = in.readString();
		_urlDownloadDirect = in.readString();
		_progress = in.readInt();
		_hasView = in.readInt();
		_date = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_id);
		out.writeString(_name);
		out.writeString(_singer);
		out.writeString(_album);
		out.writeString(_urlDownloadWindow);
		out.writeString(_urlDownloadDirect);
		out.writeInt(_progress);
		out.writeInt(_hasView);
		out.writeLong(_date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SongItem> CREATOR = new Parcelable.Creator<SongItem>() {
		public SongItem createFromParcel(Parcel in) {
			return new SongItem(in);
		}

		public SongItem[] newArray(int size) {
			return new SongItem[size];
		}
	};
}
