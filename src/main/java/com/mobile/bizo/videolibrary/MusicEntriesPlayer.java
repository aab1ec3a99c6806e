/*
 * Wraps one MediaPlayer for previewing media items, with play and playWithOptions both routing
 * into prepareAndPlay. The prepared flag gates every query and control call. Until preparation
 * succeeds, and after release, those calls do nothing or return -1 or false. IllegalStateException
 * from the player is logged and swallowed rather than thrown.
 */
package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class MusicEntriesPlayer {
  private MediaPlayer player;

  /**
   * Set only after prepare succeeds, and cleared on release or on an IllegalStateException during
   * preparation.
   */
  private boolean prepared;

  public MusicEntriesPlayer() {
    player = new MediaPlayer();
  }

  public int getPosition() {
    if(prepared) {
      try {
        return player.getCurrentPosition();
      } catch(IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
      }
    }
    // -1 means no position is available, either because nothing is prepared or because the player
    // rejected the call.
    return -1;
  }

  public int getDuration() {
    if (prepared){
      try {
        return player.getDuration();
      } catch (IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
      }
    }
    return -1;
  }

  public boolean isPlaying() {
    if(prepared) {
      try {
        return player.isPlaying();
      } catch(IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "isPlaying() has failed with exception: ", e);
      }
    }
    return false;
  }

  public void pause() {
    if(prepared) {
      try {
        player.pause();
      } catch(IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "pause() has failed with exception: ", e);
      }
    }
  }

  public boolean play(MediaItem musicEntry) throws IOException {
    return playWithOptions(musicEntry, false, 0L);
  }

  public boolean playWithOptions(MediaItem musicEntry, boolean looping, long fromTimestampMs) throws IOException {
    return prepareAndPlay(musicEntry, looping, fromTimestampMs, true);
  }

  public boolean prepareAndPlay(MediaItem musicEntry, boolean looping, long fromTimestampMs, boolean playWhenPrepared) throws IOException {
    try {
      // Resetting first returns the player to its idle state, which setDataSource requires even
      // when a previous track is loaded.
      player.reset();

      if(musicEntry instanceof AssetMusicEntry) {
        AssetFileDescriptor afd = ((AssetMusicEntry)musicEntry).openAssetFd();
        try {
          FileInputStream in = afd.createInputStream();
          try {
            // An asset descriptor can point into a larger file, so its start offset and length are
            // passed to play only that slice.
            player.setDataSource(in.getFD(), afd.getStartOffset(), afd.getLength());
          } finally {
            in.close();
          }
        } finally {
          afd.close();
        }
      } else {
        FileDescriptor fd = musicEntry.openStream().getFD();
        player.setDataSource(fd);
      }
      player.prepare();
      // Must be set before seekTo below, since seekTo does nothing while prepared is false.
      prepared = true;
      player.setLooping(looping);
      seekTo(fromTimestampMs);
      if(playWhenPrepared) {
        player.start();
      }
      return true;
    } catch(IllegalStateException e) {
      Log.w("MusicEntriesPlayer", "start() has failed with exception: ", e);
      prepared = false;
      return false;
    }
  }

  public void release() {
    player.release();
    prepared = false;
  }

  public void resume() {
    if(prepared) {
      try {
        player.start();
      } catch(IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "resume() has failed with exception: ", e);
      }
    }
  }

  public void seekTo(long ms) {
    if (prepared){
      try {
        if (player.isLooping()){
          // When looping, the target wraps into the track: with a 30000 ms track, 75000 becomes
          // 15000. Math.max keeps the divisor at least 1 when the duration is zero or negative.
          ms %= Math.max(1, player.getDuration());
        }
        player.seekTo((int) ms);
      } catch (IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
      }
    }
  }

  public void stop() {
    if(prepared) {
      try {
        player.stop();
      } catch(IllegalStateException e) {
        Log.w("MusicEntriesPlayer", "stop() has failed with exception: ", e);
      }
    }
  }
}
