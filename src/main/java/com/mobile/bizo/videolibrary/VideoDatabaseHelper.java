/*
 * Manages a prebuilt videos.db shipped in assets. The asset is copied into the app's database
 * path, and the database is used through a handle opened by path, so SQLiteOpenHelper's onCreate
 * and onUpgrade do nothing. migrateDatabase must run before any query, because every query uses
 * that handle. It reads DBVersion from the Global table. When the version is missing or unreadable
 * it copies a fresh asset. When the version is older, it saves the stored videos and last update,
 * replaces the file and writes them back. Rows map to VideoInfo, with flags stored as 0/1
 * integers.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoDatabaseHelper extends SQLiteOpenHelper {
	private static final int COPY_BUFFER_SIZE = 10240;
	private static final String DATABASE_NAME = "videos.db";
	/**
	 * Compared with the DBVersion column in Global, not with the SQLiteOpenHelper version of 1
	 * passed in the constructor.
	 */
	private static final int LATEST_DB_VERSION = 3;
	
	private final Context context;
	
	private SQLiteDatabase database;
	/**
	 * Static and reassigned by every constructor. The name is fixed, so every instance resolves
	 * the same path.
	 */
	private static String databasePath; 
	
	public VideoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
		databasePath = resolveDatabasePath(context);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Keeps the database in the single file that copyDatabase overwrites, with no separate
        // write-ahead log file beside it.
        db.disableWriteAheadLogging();
    }
	
	private void copyDatabase(String targetFileName) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		// Called for its side effect of creating the database file and its directory, so the
		// FileOutputStream below can open its target.
		getReadableDatabase();
		try {
			inputStream = context.getAssets().open(DATABASE_NAME);
			outputStream = new FileOutputStream(targetFileName);
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
		} finally {
			// Close errors are swallowed, so an IOException from the copy itself is the one that
			// propagates.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(IOException e) {}
			}
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch(IOException e) {}
			}
		}
	}

	public static String resolveDatabasePath(Context context) {
		return context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}
	
	public boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}
	
	private boolean openDatabase() {
		if(!isDatabaseOpen()) {
			database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return database != null;
	}
	
	private Integer readOldVersion() {
		// Returning null makes migrateDatabase copy a fresh asset.
		if(!context.getDatabasePath(DATABASE_NAME).exists()) return null;
		
		SQLiteDatabase oldDatabase = null;
		
		try {
			oldDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch(SQLiteException e) {
			return null;
		}
		
		Cursor cursor = null;
		
		try {
			// If the Global table or DBVersion is missing, the SQLiteException yields null, which
			// leads to a full copy.
			cursor = oldDatabase.rawQuery("SELECT * FROM Global", null);
            cursor.moveToFirst();
            int columnPos = cursor.getColumnIndex("DBVersion");
            return cursor.getInt(columnPos);
        } catch(SQLiteException e) {
        	Logger.debug("UsersContentDB", "old version exc", e);
        	return null;
        } finally {
        	if(cursor != null) cursor.close();
			// Closed here, so the only open handle afterwards is the one migrateDatabase opens.
			oldDatabase.close();
        }
	}
	
	/**
	 * For example, DBVersion 2 keeps every row, including blocked and deleted ones, then recopies
	 * the asset and reinserts the rows. Version 3 or higher keeps the file as is. If any step
	 * fails, it logs the error and copies a fresh asset, and the saved rows are lost.
	 */
	public synchronized void migrateDatabase() throws IOException {
		Integer oldVersion = readOldVersion();
		boolean shouldCopyDatabase = false;
		if(oldVersion == null) {
			shouldCopyDatabase = true;
		} else if(oldVersion < LATEST_DB_VERSION) {
			try {
				if(openDatabase()) {
					List<VideoInfo> visibleVideos = getVisibleVideos(true, true);
					String lastUpdate = getLastUpdate();
					
					// The old handle must be closed before its file is overwritten.
					close();
					
					copyDatabase(databasePath);
					if(openDatabase()) {
						saveVideos(visibleVideos);
						setLastUpdate(lastUpdate);
					} else {
						throw new RuntimeException("New db not opened");
					}
				} else {
					throw new RuntimeException("Old db not opened");
				}
			} catch(Throwable e) {
				Logger.error("UsersContentDB", "Update failed", e);
				shouldCopyDatabase = true;
			} finally {
				// Runs even on success, and the database is reopened at the end.
				close();
			}
		}
		
		// Reached when no version could be read or the migration failed.
		if(shouldCopyDatabase) {
			copyDatabase(databasePath);
		}
		openDatabase();
	}
	
	public synchronized void setLastUpdate(String lastUpdate) {
		// Has no WHERE clause, so it sets LastUpdate on every Global row.
		database.execSQL("UPDATE Global SET LastUpdate=?", new String[] { lastUpdate });
	}
	
	public synchronized String getLastUpdate() {
		Cursor c = database.rawQuery("SELECT LastUpdate FROM Global", null);
		// Returns the first row's value, or null when Global has no rows.
		if(c.moveToFirst()) {
			String result = c.getString(c.getColumnIndex("LastUpdate"));
			c.close();
			return result;
		}
		return null;
	}
	
	/* videos */
	protected synchronized List<VideoInfo> queryVideos(String query, String[] arguments) {
		Cursor c = database.rawQuery(query, arguments);
		List<VideoInfo> list = new ArrayList<VideoInfo>(c.getCount());
		c.moveToFirst();
		for(int i = 0; i < c.getCount(); i++) {
			int trickColumnPos = c.getColumnIndex("Trick");
			// Trick is optional: a result without that column gives false, so schemas without it
			// still load.
			boolean trick = trickColumnPos >= 0 ? c.getInt(trickColumnPos) > 0 : false;
			VideoInfo video = new VideoInfo(c.getString(c.getColumnIndex("VideoId")), c.getString(c.getColumnIndex("ChannelId")),
					c.getString(c.getColumnIndex("Title")), c.getString(c.getColumnIndex("ThumbLink")),
					c.getInt(c.getColumnIndex("LikesCount")), c.getInt(c.getColumnIndex("Important")) > 0,
					c.getString(c.getColumnIndex("PublishDatetime")), c.getInt(c.getColumnIndex("Blocked")) > 0,
					c.getInt(c.getColumnIndex("Reported")) > 0, c.getInt(c.getColumnIndex("ReportSended")) > 0,
					c.getInt(c.getColumnIndex("Liked")) > 0, c.getInt(c.getColumnIndex("LikeSended")) > 0,
					c.getInt(c.getColumnIndex("Deleted")) > 0, c.getInt(c.getColumnIndex("Paid")) > 0, trick);
			list.add(video);
			c.moveToNext();
		}
		c.close();
		return list;
	}
	
	public synchronized List<VideoInfo> getVisibleVideos(boolean withBlocked, boolean withDeleted) {
		// true binds 1, which lets both 0 and 1 pass, and false binds 0, which allows only
		// unflagged rows.
		return queryVideos("SELECT * FROM Videos WHERE Blocked<=? AND Deleted<=?", new String[] { String.valueOf(withBlocked ? 1 : 0), String.valueOf(withDeleted ? 1 : 0) });
	}

	public synchronized List<VideoInfo> getImportantVideos(boolean withBlocked, boolean withDeleted) {
		return queryVideos("SELECT * FROM Videos WHERE Important=1 AND Blocked<=? AND Deleted<=?", new String[] { String.valueOf(withBlocked ? 1 : 0), String.valueOf(withDeleted ? 1 : 0) });
	}

	public synchronized int countImportantVideos(boolean withBlocked, boolean withDeleted) {
		Cursor c = database.rawQuery("SELECT Count(*) as impVidsCount FROM Videos WHERE Important=? AND Blocked<=? AND Deleted<=?", new String[] { String.valueOf(1), String.valueOf(withBlocked ? 1 : 0), String.valueOf(withDeleted ? 1 : 0) });
		try {
			if(c.moveToFirst()) {
				return c.getInt(c.getColumnIndex("impVidsCount"));
			}
			return 0;
		} finally {
			c.close();
		}
	}

	public synchronized List<VideoInfo> getUnsentLikes() {
		return queryVideos("SELECT * FROM Videos WHERE Liked=? AND LikeSended=?", new String[] { String.valueOf(1), String.valueOf(0) });
	}

	public synchronized List<VideoInfo> getUnsentReports() {
		return queryVideos("SELECT * FROM Videos WHERE Reported=? AND ReportSended=?", new String[] { String.valueOf(1), String.valueOf(0) });
	}
	
	protected boolean queryFlag(String fieldName, String videoId) throws SQLiteException {
		// The column name is concatenated into the SQL. Callers pass only fixed column names, and
		// the video ID is bound. The result is true only for a stored 1, and a missing row throws.
		Cursor c = database.rawQuery("SELECT " + fieldName + " FROM Videos WHERE VideoId=?", new String[] { String.valueOf(videoId) } );
		if(c.moveToFirst()) {
			boolean result = c.getInt(c.getColumnIndex(fieldName)) == 1;
			c.close();
			return result;
		} else {
			c.close();
			throw new SQLiteException("Is " + fieldName + " enabled: VideoId=" + videoId + " not found in db");
		}
	}

	public synchronized boolean isLiked(String videoId) {
		return queryFlag("Liked", videoId);
	}

	public synchronized boolean isLikeSent(String videoId) {
		return queryFlag("LikeSended", videoId);
	}

	public synchronized boolean isReported(String videoId) {
		return queryFlag("Reported", videoId);
	}

	public synchronized boolean isReportSent(String videoId) {
		return queryFlag("ReportSended", videoId);
	}
	
	protected void updateVideoFlag(String fName, String videoId, boolean state) throws RuntimeException {
		// An unknown video ID matches no row and updates nothing, without an error.
		database.execSQL("UPDATE Videos SET " + fName + "=? WHERE VideoId=?", new String[] { String.valueOf(state ? 1 : 0), String.valueOf(videoId) } );
	}

	public synchronized void setLiked(String videoId, boolean isLiked) {
		updateVideoFlag("Liked", videoId, isLiked);
	}

	public synchronized void setReported(String videoId, boolean isReported) {
		updateVideoFlag("Reported", videoId, isReported);
	}

	public synchronized void setLikeSent(String videoId, boolean isLikeSent) {
		updateVideoFlag("LikeSended", videoId, isLikeSent);
	}

	public synchronized void setReportSent(String videoId, boolean isReportSent) {
		updateVideoFlag("ReportSended", videoId, isReportSent);
	}

	public synchronized void incrementLikesCount(String videoId) {
		database.execSQL("UPDATE Videos SET LikesCount=LikesCount+1 WHERE VideoId=?", new String[] { videoId });
	}
	
	public synchronized boolean saveVideos(List<VideoInfo> videos) {
    	database.beginTransaction();
    	try {
    		for(VideoInfo video : videos) {
    			// Columns are filled in this order: getTitle→VideoId, getImageUrl→ChannelId,
    			// getVideoUrl→Title, getPosterUrl→ThumbLink, getDuration→LikesCount,
    			// isFree→Important, getCategories→PublishDatetime, isPremium→Blocked,
    			// isOffline→Deleted, isTrailer→Paid, isFeatured→Trick. The four subselects read
    			// the existing row's Reported, ReportSended, Liked and LikeSended before the
    			// replace, so local flags survive. For a new ID, they yield NULL.
    			database.execSQL("INSERT OR REPLACE INTO Videos (VideoId, ChannelId, Title, ThumbLink, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportSended, Liked, LikeSended, Deleted, Paid, Trick) VALUES (?,?,?,?,?,?,?,?,(SELECT Reported FROM Videos WHERE VideoId=?),(SELECT ReportSended FROM Videos WHERE VideoId=?),(SELECT Liked FROM Videos WHERE VideoId=?),(SELECT LikeSended FROM Videos WHERE VideoId=?),?, ?, ?)",
    					new String[] { video.getTitle(), video.getImageUrl(), video.getVideoUrl(), video.getPosterUrl(), String.valueOf(video.getDuration()),
    					String.valueOf(video.isFree() ? 1 : 0), video.getCategories(), String.valueOf(video.isPremium() ? 1 : 0), video.getTitle(), video.getTitle(), video.getTitle(), video.getTitle(),
    					String.valueOf(video.isOffline() ? 1 : 0), String.valueOf(video.isTrailer() ? 1 : 0), String.valueOf(video.isFeatured() ? 1 : 0) });
    		}
    		// Reached only when every insert succeeded. Otherwise endTransaction rolls back the
    		// whole batch.
    		database.setTransactionSuccessful();
    	} finally {
    		database.endTransaction();
    	}
    	// Always true. Failures surface as exceptions.
    	return true;
    }
	
	@Override
	public synchronized void close() {
		// Closes the handle opened by path, then any connection the helper itself opened.
		if(isDatabaseOpen()) database.close();
		super.close();
	}
}
