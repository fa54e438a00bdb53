package com.dormerio.util;

import android.database.*;

import java.io.*;
import java.util.*;

/** Maps a downloaded URL to its file in the app's cache. */
public class FileCacheMap {
    public static void put(String url, File file) {
        DBManager.db.execSQL("INSERT OR REPLACE INTO file_cache VALUES (?, ?)", new Object[]{url, file.getPath()});
    }

    /** Null when the URL is not cached. */
    public static String get(String url) {
        try (Cursor c = DBManager.db.rawQuery("SELECT path FROM file_cache WHERE url = ?", new String[]{url})) {
            return c.moveToFirst() && new File(c.getString(0)).exists() ? c.getString(0) : null;
        }
    }

    public static boolean allCachedBefore(List<String> urls) {
        for (String url : urls)
            if (get(url) == null)
                return false;
        return true;
    }
}
