package com.pelverix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The storage places the app may keep its books on: its own folder on each mounted storage volume. */
public class Dev_MountInfo {

    private static final Dev_MountInfo instance = new Dev_MountInfo();

    public static Dev_MountInfo getInstance() {
        return instance;
    }

    /** A storage place: a folder and the space free on its volume. */
    public static class DevInfo {

        private final String path;
        private final long sizeMB;

        public DevInfo(String path, long sizeMB) {
            this.path = path;
            this.sizeMB = sizeMB;
        }

        public String getPath() {
            return path;
        }

        /** Free space in MB. */
        public long getSizeMB() {
            return sizeMB;
        }
    }

    /** The app's folder on every mounted volume, the primary one first; internal storage when none is mounted. */
    public List<DevInfo> getDevInfoList(Context context) {
        List<DevInfo> list = new ArrayList<DevInfo>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                list.add(toDevInfo(dir));
            }
        }
        if (list.isEmpty()) {
            list.add(toDevInfo(context.getFilesDir()));
        }
        return list;
    }

    private static DevInfo toDevInfo(File dir) {
        return new DevInfo(dir.getAbsolutePath(), dir.getUsableSpace() / (1024 * 1024));
    }
}
