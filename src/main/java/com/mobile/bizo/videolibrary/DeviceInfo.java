package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceInfo {
    /**
     * Total device RAM in bytes, as reported by ActivityManager.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * The heap limit of this process, not device RAM.
     */
    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static int getCpuCoreCount() {
        // Private Class to display only CPU devices in the directory listing
        class CpuDirFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by one or more digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }      
        }

        // The pattern leaves out entries such as cpufreq and cpuidle. -1 also covers listFiles
        // returning null when the directory can't be read.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuDirFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            // Return -1 when the count can't be read
            return -1;
        }
    }

    /**
     * The longer side comes first whatever the orientation, so 1080x2340 gives (2340, 1080).
     */
    public static Point getScreenSize(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(Math.max(width, height), Math.min(width, height));
    }

    @SuppressLint("NewApi")
    public static long getAvailableStorage(File targetDir) {
        StatFs statFs = new StatFs(targetDir.getPath());
        return statFs.getAvailableBytes();
    }
    
    /**
     * Always true.
     */
    public static boolean isSupported() {
        return true;
    }
}
