/*
 * Plays looping menu music through one static MediaPlayer shared by all callers. Pausing keeps the
 * player, so the next play resumes it. Releasing nulls the field, so the next play creates a new
 * player.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicManager {

	private static MediaPlayer player;
	
	public static void pausePlayback(){
		if(player != null){
			player.pause();
		}
	}
	
	public static void releasePlayer(){
		if(player != null){
			player.release();
		}
		player = null;
	}
	
	public static void playMenuMusic(Context context){
		if(player == null){
			player = MediaPlayer.create(context, R.raw.menumusic);
		}
		// MediaPlayer.create returns null when the resource can't be prepared, so in that case the
		// call only logs.
		if(player != null){
			player.setLooping(true);
			player.start();
		}
		else{
			Log.d("MusicManager", "Player not created");
		}
	}
}
