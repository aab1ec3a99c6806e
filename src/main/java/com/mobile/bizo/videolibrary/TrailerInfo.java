package com.mobile.bizo.videolibrary;

/**
 * One downloaded extra trailer, as listed in the trailers config.
 */
public class TrailerInfo {
	protected final String name;
	protected final String lang;
	protected final String videoUrl;
	protected final String videoFilepath;

	public TrailerInfo(String name, String lang, String videoUrl, String videoFilepath) {
		this.name = name;
		this.lang = lang;
		this.videoUrl = videoUrl;
		this.videoFilepath = videoFilepath;
	}

	public String getLang() {
		return lang;
	}

	public String getVideoFilepath() {
		return videoFilepath;
	}
}
