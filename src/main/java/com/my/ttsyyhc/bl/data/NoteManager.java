/*
 * Keeps the user's works as one serialized ArrayList<TtsData> in works.data. Each change loads the
 * whole list, edits it and writes it back, and the synchronized methods keep those steps from
 * interleaving within the process. Works are matched by id.
 */
package com.my.ttsyyhc.bl.data;

import android.content.Context;

import com.my.ttsyyhc.bl.config.AppPathConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 我的作品：作品目录下的 works.data
 */
public class NoteManager {
    private static NoteManager instance;

    public static synchronized NoteManager getInstance(Context context) {
        if (instance == null) {
            instance = new NoteManager();
        }
        return instance;
    }

    private String getPath() {
        // Joined without a separator, so the works directory string must end with one.
        return AppPathConfig.getWorksDir() + "works.data";
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<TtsData> loadWorks() {
        Object data = DataStore.read(getPath());
        // A missing or unreadable file, or any other stored type, gives a new empty list.
        return data instanceof ArrayList ? (ArrayList<TtsData>) data : new ArrayList<TtsData>();
    }

    /** 新作品排在最前 */
    public synchronized void save(TtsData work) {
        ArrayList<TtsData> works = loadWorks();
        if (work.birthTime == null) {
            // A work keeps a birth time it already has; otherwise it is stamped with the current
            // minute.
            work.birthTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        }
        // The work is added even if its id is already listed, so saving an existing work twice
        // makes a duplicate.
        works.add(0, work);
        DataStore.write(getPath(), works);
    }

    public synchronized void updateNote(TtsData work) {
        ArrayList<TtsData> works = loadWorks();
        int i = indexOf(works, work);
        // An id not found leaves the file untouched.
        if (i >= 0) {
            works.set(i, work);
            DataStore.write(getPath(), works);
        }
    }

    /** 同时删除作品的声音和歌词文件 */
    public synchronized void removeWork(TtsData work) {
        ArrayList<TtsData> works = loadWorks();
        int i = indexOf(works, work);
        if (i >= 0) {
            works.remove(i);
            DataStore.write(getPath(), works);
            // Sound and lyric files are deleted only after the shortened list is written. Null
            // paths are skipped, and the result of delete() is ignored.
            for (String path : new String[]{work.ttsPcmPath, work.mixPcmPath, work.lrcPath}) {
                if (path != null) new File(path).delete();
            }
        }
    }

    private int indexOf(ArrayList<TtsData> works, TtsData work) {
        for (int i = 0; i < works.size(); i++) {
            // A stored work with a null id never matches, so it can't be updated or removed this
            // way.
            if (works.get(i).id != null && works.get(i).id.equals(work.id)) {
                return i;
            }
        }
        return -1;
    }
}
