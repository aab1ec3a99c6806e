/*
 * Keeps the menu music playing while the user moves between this app's screens, and stops it on
 * other pauses. continueMusic is cleared at the end of every onResume, so a later onPause stops
 * the music unless startActivityKeepingMusic or a back press set the flag just before. Playback
 * starts only when the activity is both resumed and window-focused, whichever of the two happens
 * last. The sound on/off switch is stored in private preferences and defaults to on.
 */
package com.mobile.bizo.videolibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseMusicActivity extends PromoBaseActivity {
  protected static final String SOUND_PREFERENCES = "soundPreferences";
  protected static final String KEY_SOUND_ENABLED = "soundEnabled";
  
  protected static final String KEY_CONTINUE_MUSIC = "continueMusic";
  
  /**
   * The value continueMusic takes on a back press; subclasses may change it.
   */
  protected boolean continueMusicDefault = true;
  /**
   * When true, the next onPause leaves the music playing.
   */
  protected boolean continueMusic = true;
  protected boolean resumed;
  protected boolean windowFocused;

  private SharedPreferences getSoundPreferences() {
    return getSharedPreferences(SOUND_PREFERENCES, MODE_PRIVATE);
  }

  protected boolean isSoundEnabled() {
    return getSoundPreferences().getBoolean(KEY_SOUND_ENABLED, true);
  }

  protected void setSoundEnabled(boolean enabled) {
    // commit writes the setting synchronously before the music is started or stopped.
    getSoundPreferences().edit().putBoolean(KEY_SOUND_ENABLED, enabled).commit();

    if(enabled)
      playMusic();
    else
      stopMusic();
  }

  protected void startActivityKeepingMusic(Intent intent, boolean keepMusic) {
    continueMusic = keepMusic;
    startActivity(intent);
  }

  protected void startActivityForResultKeepingMusic(Intent intent, int requestCode, boolean keepMusic) {
    continueMusic = keepMusic;
    startActivityForResult(intent, requestCode);
  }
  
  protected void stopMusic() {
    MusicManager.pausePlayback();
  }
  
  /**
   * Returns whether playback was requested; it is false when sound is disabled.
   */
  protected boolean playMusic() {
    if (isSoundEnabled()) {
      MusicManager.playMenuMusic(this);
      return true;
    } else
      return false;
  }

  @Override
  public void onBackPressed() {
    continueMusic = continueMusicDefault;
    super.onBackPressed();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Restores the flag saved in onSaveInstanceState when the activity is recreated.
    if(savedInstanceState != null) {
      continueMusic = savedInstanceState.getBoolean(KEY_CONTINUE_MUSIC, continueMusic);
    }
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
    if(!continueMusic) {
      stopMusic();
    }
  }

  @Override
  protected void onResume() {
    resumed = true;
    if(windowFocused) {
      playMusic();
    }
    super.onResume();
    // The flag is reset after each resume, so any later pause stops the music unless a keeping
    // call sets it again.
    continueMusic = false;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if(outState != null) {
      outState.putBoolean(KEY_CONTINUE_MUSIC, continueMusic);
    }
    super.onSaveInstanceState(outState);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    windowFocused = hasFocus;
    // Calls playMusic on every focus change while resumed, including a loss of focus.
    if(resumed) {
      playMusic();
    }
    super.onWindowFocusChanged(hasFocus);
  }
}
