/*
 * Plain holder for one song from the media library; id and album_id stay strings, and
 * MusicPlayerActivity parses them to long for the artwork lookup.
 */
package com.lorderex.share.base;

/**
 * 媒体库中的一首歌
 */
public class MusicBean {
	private String id;
	private String album_id;
	private String name;

	public MusicBean(String id, String album_id, String name) {
		this.id = id;
		this.album_id = album_id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getAlbum_id() {
		return album_id;
	}

	public String getName() {
		return name;
	}
}
