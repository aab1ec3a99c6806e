package com.mobile.bizo.videolibrary;

/**
 * One downloaded extra trailer, as listed in the trailers config.
 */
public class TrailerInfo {
	protected final String lang;
	protected final String videoFilepath;

	public TrailerInfo(String name, String lang, String videoUrl, String videoFilepath) {
		this.lang = lang;
		this.videoFilepath = videoFilepath;
	}

	public String getLang() {
		return lang;
	}

	public String getVideoFilepath() {
		return videoFilepath;
	}
}
