/*
 * Builds the list of music choices: a "no music" entry, bundled tracks from the assets music
 * folder, and user-chosen files remembered in SharedPreferences. User paths are stored oldest
 * first under the keys "0" to "14". recordRecent moves a path to the end and drops the oldest once
 * there are more than 15. Lengths saved per entry name under "length_" plus the name are applied
 * to user entries as their position when they load. getPlayableEntries turns each entry into a
 * player and keeps only those that produce one.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicEntriesManager {
    private static final String ASSET_MUSIC_DIR = "music";

    private static final String PREFS_NAME = "userMusic";
    private static final String LENGTH_KEY_PREFIX = "length_";
    private static final int MAX_USER_MUSIC = 15;

    public static void recordRecent(Context context, String path) {
        // Loads with onlyExisting set to true, so paths whose files are gone disappear when the
        // list is rewritten.
        List<String> paths = loadUserPaths(context, true);

        if(paths.contains(path)) {
            paths.remove(path);
        }

        paths.add(path);
        // With 15 paths stored, adding a new one makes 16, and index 0, the oldest, is removed.
        while(paths.size() > MAX_USER_MUSIC) {
            paths.remove(0);
        }

        saveList(context, paths);
    }

    /**
     * After writing the list, removes any remaining keys up to 15, so a shorter list leaves no old
     * paths behind. commit writes synchronously.
     */
    private static void saveList(Context context, List<String> paths) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for(int i = 0; i < paths.size(); i++) {
            editor.putString(String.valueOf(i), paths.get(i));
        }
        for(int i = paths.size(); i < MAX_USER_MUSIC; i++) {
            editor.remove(String.valueOf(i));
        }
        editor.commit();
    }

    private static AssetMusicEntry createAssetEntry(String name, String assetName, int positionMillis, AssetManager assets) {
        AssetMusicEntry entry = new AssetMusicEntry(name, ASSET_MUSIC_DIR+"/"+assetName, assets);
        entry.setPosition(positionMillis);
        return entry;
    }

    public static List<MediaItem> getAllEntries(Context context, boolean onlyExisting) {
        List<MediaItem> result = new ArrayList<>();
        result.add(new EmptyMusicEntry(context.getString(R.string.options_music_list_no_music)));
        result.addAll(loadAssetEntries(context.getAssets()));
        result.addAll(loadUserEntries(context, onlyExisting));
        return result;
    }

    public static List<EpidemicTrack> getPlayableEntries(Context context, boolean onlyExisting) {
        List<EpidemicTrack> result = new ArrayList<>();
        for(MediaItem entry : getAllEntries(context, onlyExisting)) {
            EpidemicTrack track = entry.createPlayer(context);
            if(track != null) {
                result.add(track);
            }
        }
        return result;
    }

    private static List<MediaItem> loadAssetEntries(AssetManager assets) {
        return listAssetEntries(assets);
    }

    private static List<MediaItem> loadUserEntries(Context context, boolean onlyExisting) {
        List<MediaItem> result = new ArrayList<>();

        for(String path : loadUserPaths(context, onlyExisting)) {
            File file = new File(path);
            MediaItem entry = new FileMusicEntry(file.getName(), file);
            int length = getStoredLength(context, entry);
            entry.setPosition(length);
            result.add(entry);
        }
        return result;
    }

    private static int getStoredLength(Context context, MediaItem item) {
        // Returns -1 when no length has been stored for this name.
        return prefs(context).getInt(LENGTH_KEY_PREFIX+item.getName(), -1);
    }

    private static List<String> loadUserPaths(Context context, boolean onlyExisting) {
        List<String> result = new ArrayList<>();
        for(int i = 0; i < MAX_USER_MUSIC; i++) {
            String path = prefs(context).getString(String.valueOf(i), null);
            // Empty slots are skipped. With onlyExisting false, paths to missing files are still
            // returned.
            if(path != null && ((!onlyExisting) || new File(path).exists())) {
                result.add(path);
            }
        }
        return result;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Names are sorted, and only .mp3 and .ogg files are used. The base name is split on
     * underscores into at most three parts. The middle part is the position, or -1 if it is not a
     * number. The rest becomes the title, with spaces and a capital first letter. For example,
     * "01_30000_happy_day.mp3" gives position 30000 and the title "Happy day". Names with fewer
     * than three parts are skipped.
     */
    private static List<MediaItem> listAssetEntries(AssetManager assetManager) {
        List<MediaItem> result = new ArrayList<>();
        String[] names = null;
        try {
            names = assetManager.list(ASSET_MUSIC_DIR);
        } catch (IOException e) {
            Logger.debug("MusicEntriesManager", "Error parsing assets music", e);
        }
        if(names != null && names.length > 0) {
            Arrays.sort(names);
            for(String asset : names) {
                if((asset.endsWith(".mp3") || asset.endsWith(".ogg"))) {
                    String[] tokens = asset.substring(0, asset.lastIndexOf(".")).split("_", 3);
                    if(tokens.length == 3) {
                        int position = -1;
                        try {
                            position = Integer.parseInt(tokens[1]);
                        } catch(Exception e) {

                        }
                        String name = tokens[2].replace("_"," ");
                        name = name.substring(0,1).toUpperCase()+name.substring(1);
                        result.add(createAssetEntry(name, asset, position, assetManager));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Updates the in-memory item and the stored value under its name, and commits synchronously.
     */
    public static void setStoredLength(Context context, MediaItem item, int length) {
        item.setPosition(length);
        prefs(context).edit().putInt(LENGTH_KEY_PREFIX + item.getName(), length).commit();
    }
}
