package com.mobile.bizo.videolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Service that kills leftover ffmpeg processes and removes the processing temp directory.
 */
public class EditorCleanService extends IntentService {
  public static final String EXTRA_EDITOR_PID = "editorPid";
  
  public EditorCleanService() {
    super("EditorCleanService");
  }

  public static void killProcesses(Context context, Set<Integer> pids) {
    for (Integer processId : pids) {
      android.os.Process.killProcess(processId);
    }
  }

  /**
   * Kills running ffmpeg processes and deletes the processing temp directory.
   * Returns true if the directory removal succeeded.
   */
  public static boolean cleanUpTempFiles(Context context, Set<Integer> justKilledPids) {
    for (Integer processId : VideoUtils.runningPids) {
      android.os.Process.killProcess(processId);
    }
    
    File workingDir = FilePaths.getProcessingTempDir(context);
    List<String> command = new ArrayList<String>();
    command.add("rm");
    command.add("-rf");
    command.add(workingDir.getAbsolutePath());
    
    Process process = null;
    // Stays -1 when the command cannot start or the wait is interrupted, so the method returns
    // false.
    int result = -1;

    try {
      process = new ProcessBuilder(command).start();
      result = process.waitFor();
    } catch (Exception e) {
      Logger.debug("EditorCleanService", "deleting InternalProcessingTempDirectory failed", e);
    } finally {
      try {
        if (process != null) {
          process.destroy();
        }
      } catch (Exception e) {
      }
    }
    return result == 0;
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // A missing extra gives -1, which never matches a real pid, so cleanup runs.
    int pid = -1;
    if (intent != null) {
      pid = intent.getIntExtra(EXTRA_EDITOR_PID, -1);
    }
    
    int ownPid = EditorTask.findOwnPid(this);
    if (pid != ownPid) {
      // Clean up only when the request doesn't come from the current editor process
      Set<Integer> savedPids = VideoUtils.getSavedPids(this);
      killProcesses(this, savedPids);
      cleanUpTempFiles(this, savedPids);
      // Saved pids are cleared only after cleanup has run.
      VideoUtils.clearPids(this);
    }
  }

}
