/*
 * Serves the app's bundled assets under the "moments" folder as file descriptors through
 * openAssetFile, using the last segment of the requested URI as the asset name. Every query,
 * insert, update, delete and type lookup returns null or zero, so the provider is only useful for
 * opening those assets. For example, a URI ending in "clip.mp4" opens "moments/clip.mp4".
 */
package com.mobile.bizo.videolibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MomentsMediaProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
    return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    Log.d("Content Provider", "Content Provider");
    AssetFileDescriptor afd = null;
    AssetManager am = getContext().getAssets();
    String fileName = uri.getLastPathSegment();
    // A URI with no path segments has no file name, so it is reported as a missing file.
    if (fileName == null) {
      throw new FileNotFoundException();
    } else {
      try {
        // AssetManager.openFd only works for assets stored uncompressed in the package; a
        // compressed asset raises IOException here.
        afd = am.openFd("moments/" + fileName);
      } catch (IOException e) {
        // openAssetFile may only throw FileNotFoundException, so the IOException is wrapped, and
        // initCause keeps the original error for logs.
        throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
      }
    }
    return afd;
  }
}
