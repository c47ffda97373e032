/*
 * Works in four steps: resolve the old root, make sure the new one exists, gather the old root's
 * top-level entries except any that holds the new root, then copy them all before saving the new
 * setting and deleting the originals.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.StringUtil;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the app's files (books, online chapters, covers, data) from the old app root into the new
 * one and makes the new one the app root. Everything is copied first; only when the whole copy
 * went through is the root switched and the old files deleted, so a failure leaves the old root
 * in use and intact.
 */
public class ChangeAppRootDirTask extends BaseRoboAsyncTask<Boolean> {

    private final String oldPath;

    private final String newRootDir;

    /** oldPath: the saved app root, null when none was chosen yet (the default root is used). */
    public ChangeAppRootDirTask(Context context, String oldPath, String newRootDir) {
        super(context);
        this.oldPath = oldPath;
        this.newRootDir = newRootDir;
    }

    @Override
    protected Boolean runTask() throws Exception {
        // An empty or null saved path means the default root, PathUtil.ROOT_PATH.
        File oldDir = new File(StringUtil.isEmpty(oldPath) ? PathUtil.ROOT_PATH : oldPath);
        File newDir = new File(newRootDir);
        if (!newDir.isDirectory() && !newDir.mkdirs()) {
            throw new IOException("无法创建目录:" + newRootDir);
        }
        // Canonical paths make two spellings of the same folder count as equal; in that case only
        // the setting is saved and nothing is copied.
        if (oldDir.getCanonicalPath().equals(newDir.getCanonicalPath())) {
            ShareRefrenceUtil.setAppRootDir(newRootDir);
            return true;
        }
        // The trailing separator makes the prefix test match whole folder names: for a new root
        // /a/books2, the entry /a/books compares /a/books2/ with /a/books/, finds no match, and is
        // moved; without the separator it would be held back.
        String newCanonical = newDir.getCanonicalPath() + File.separator;
        List<File> moving = new ArrayList<File>();
        // listFiles gives null when the old root is missing or not a folder; then nothing is
        // copied, but the root is still switched.
        File[] entries = oldDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // the new root itself may lie inside the old one: it stays where it is
                if (!newCanonical.startsWith(entry.getCanonicalPath() + File.separator)) {
                    moving.add(entry);
                }
            }
        }
        // Only targets that did not exist before are recorded, so a rollback never deletes what
        // was already in the new root.
        List<File> created = new ArrayList<File>();
        try {
            for (File entry : moving) {
                File target = new File(newDir, entry.getName());
                if (!target.exists()) {
                    created.add(target);
                }
                if (entry.isDirectory()) {
                    FileUtils.copyDirectory(entry, target);
                } else {
                    FileUtils.copyFile(entry, target);
                }
            }
        } catch (IOException e) {
            for (File target : created) {
                FileUtils.deleteQuietly(target);
            }
            throw e;
        }
        ShareRefrenceUtil.setAppRootDir(newRootDir);
        for (File entry : moving) {
            FileUtils.deleteQuietly(entry);
        }
        return true;
    }
}
