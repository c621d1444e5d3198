package com.seltevia.wandhelper;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean checkFilePathExists(String path) {
        return new File(path).exists();
    }

    /**
     * Size in bytes; 0 for a file that does not exist.
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    /**
     * Free space on the external storage, in KB.
     */
    public static long getFreeDiskSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / 1024;
    }

    /**
     * Total space of the external storage, in KB.
     */
    public static long getTotalDiskSpace() {
        return Environment.getExternalStorageDirectory().getTotalSpace() / 1024;
    }

    public static boolean reNamePath(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
