/*
 * A serializable media item backed by a file on disk. Playback wraps this entry in
 * EpidemicTrack.FileTrack, and openStream opens a new stream on the file for each call, which the
 * caller must close.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

public class FileMusicEntry extends MediaItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private File file;

	public FileMusicEntry(String name, File file) {
		super(name);
		this.file = file;
	}

	@Override
	public EpidemicTrack createPlayer(Context context) {
		return new EpidemicTrack.FileTrack(this);
	}

	@Override
	public FileInputStream openStream() throws IOException {
		return new FileInputStream(file);
	}

	public File getFile() {
		return file;
	}
}
