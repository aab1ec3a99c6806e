/*
 * Represents a music choice stored in the app's assets by keeping an AssetManager and an asset
 * path. For playback it hands itself to an asset-backed track, and for streaming it opens the
 * asset through a file descriptor. materialize copies the asset byte for byte into a file the
 * caller supplies and returns a FileMusicEntry with the same name that points at that copy, so
 * code that needs a real file can use it.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetMusicEntry extends MediaItem {

    private AssetManager assets;
    private String assetPath;

    public AssetMusicEntry(String displayName, String path, AssetManager assets) {
        super(displayName);
        this.assets = assets;
        this.assetPath = path;
    }

    /**
     * Streams the asset into the file in 10 KB chunks and overwrites anything already there. Both
     * streams are closed in finally, and close errors are swallowed, including the one from a
     * stream that never opened, so the original IOException is the one that propagates.
     */
    private void copyAssetTo(File file) throws IOException {
        InputStream src = null;
        OutputStream dst = null;
        try {
            src = assets.open(assetPath);
            dst = new FileOutputStream(file);
            byte[] buf = new byte[10240];
            int k;
            while ((k = src.read(buf)) > 0) {
                dst.write(buf, 0, k);
            }
        } finally {
            try {
                src.close();
            } catch (Exception e) {
            }
            try {
                dst.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public EpidemicTrack createPlayer(Context context) {
        return new EpidemicTrack.AssetTrack(this);
    }

    @Override
    public FileInputStream openStream() throws IOException {
        return assets.openFd(assetPath).createInputStream();
    }

    /**
     * The caller owns tmpFile, which is overwritten, and the returned entry refers to that copy
     * rather than to the asset.
     */
    public FileMusicEntry materialize(File tmpFile) throws IOException {
        copyAssetTo(tmpFile);
        return new FileMusicEntry(getName(), tmpFile);
    }

    /**
     * Each call opens a new descriptor, which the caller must close.
     */
    public AssetFileDescriptor openAssetFd() throws IOException {
        return assets.openFd(assetPath);
    }

    public String getAssetPath() {
        return assetPath;
    }

}
