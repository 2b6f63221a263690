/*
 * Lists device audio flagged as music in MediaStore and turns each usable row into a
 * LocalMusicItem. Rows are dropped when they are small, lack a title or path, sit under a ttsyyhc
 * path, or are not named .mp3. Kept rows get their artist and title from the display name with the
 * file suffix cut. A null cursor yields an empty list.
 */
package com.my.ttsyyhc.bl.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicScanner
{
    public static List<LocalMusicItem> scanLocalMusic(Context context)
    {
        List<LocalMusicItem> result = new ArrayList<LocalMusicItem>();
        Cursor c =
            context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0",
                    null,
                    null);
        if (c != null)
        {
            while (c.moveToNext())
            {
                LocalMusicItem data = new LocalMusicItem();
                data.title =
                    c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                data.artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                data.path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                data.duration =
                    c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                data.size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                // Files of 400000 bytes or less are skipped, as are rows with no display name or
                // path.
                if (data.size <= 400000 || data.title == null || data.path == null)
                {
                    continue;
                }
                // Splits at the first hyphen only: "Singer - My Song.mp3" gives artist "Singer "
                // and title " My Song.mp3", replacing the ARTIST column; only the title is trimmed
                // later.
                if (data.title.contains("-"))
                {
                    String[] parts = data.title.split("-", 2);
                    data.artist = parts[0];
                    data.title = parts[1];
                }
                if (data.path.contains("ttsyyhc"))
                {
                    // 过滤自己的文件
                    continue;
                }
                if (!data.title.contains(".mp3"))
                {
                    continue;
                }
                // Each branch cuts exactly its suffix's length, " [mqms2].mp3" being 12
                // characters, and the spaced forms are tested first so the space goes too;
                // otherwise the last four characters are cut, turning " My Song.mp3" into "My
                // Song" after the trim.
                if (data.title.contains(" [mqms2].mp3"))
                {
                    data.title = data.title.substring(0, data.title.length() - 12);
                }
                else if (data.title.contains(" [mqms].mp3"))
                {
                    data.title = data.title.substring(0, data.title.length() - 11);
                }
                else if (data.title.contains("[mqms2].mp3"))
                {
                    data.title = data.title.substring(0, data.title.length() - 11);
                }
                else if (data.title.contains("[mqms].mp3"))
                {
                    data.title = data.title.substring(0, data.title.length() - 10);
                }
                else
                {
                    data.title = data.title.substring(0, data.title.length() - 4);
                }
                data.title = data.title.trim();
                if (data.title == null || data.title.isEmpty())
                {
                    continue;
                }
                result.add(data);
            }
            c.close();
        }
        return result;
    }
}
