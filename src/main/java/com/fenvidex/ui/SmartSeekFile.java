package com.fenvidex.ui;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Looks for files by their extension on the device's shared storage. */
public class SmartSeekFile {
    /** Folders deeper than this under the storage root are not searched. */
    private static final int MAX_DEPTH = 6;

    /** The paths of the files whose name ends with ext (in any case), or null when there is none. */
    public String[] seek(String ext) {
        List<String> found = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), ext.toLowerCase(), found, MAX_DEPTH);
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    private void walk(File dir, String ext, List<String> found, int depth) {
        File[] files = dir.listFiles();
        if (files == null || depth < 0)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (!f.getName().startsWith("."))
                    walk(f, ext, found, depth - 1);
            } else if (f.getName().toLowerCase().endsWith(ext))
                found.add(f.getAbsolutePath());
        }
    }
}
