package com.mobile.bizo.videolibrary;

/**
 * Receives the outcome of MusicListManager's list dialog.
 */
public interface MusicSelectionListener {
  void onMusicSelected(FileMusicEntry entry);

  void onMusicListClosed(boolean confirmed);
}
