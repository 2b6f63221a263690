/*
 * Writes timed LRC lyrics for synthesized text without real timing data. The text is split into
 * sentences, and each sentence's start is placed in proportion to the characters before it. The
 * timing repeats for each loop of playback.
 */
package com.my.ttsyyhc.bl.lrc;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * 按字数把时长分给每一句，写出 [mm:ss.xx] 歌词
 */
public class LrcWriter {

    public static void write(String lrcPath, String text, int durationMs) {
        // One loop with no start delay and no gap.
        write(lrcPath, 1, 0, 0, text, durationMs);
    }

    /** 文本播放 loopCount 遍：先延迟 offsetSeconds，每遍之间隔 intervalSeconds，每遍 ttsMs 毫秒 */
    public static void write(String lrcPath, int loopCount, int offsetSeconds, int intervalSeconds, String text, int ttsMs) {
        // Pause marks like "[1.5秒]" are removed. The split happens after each punctuation mark or
        // newline, so each line keeps its mark.
        String[] lines = text.replaceAll("\\[[0-9.]+秒\\]", "").split("(?<=[。！？；，、.!?;,\\n])");
        int total = 0;
        for (String line : lines) total += line.trim().length();
        StringBuilder sb = new StringBuilder();
        for (int loop = 0; loop < loopCount; loop++) {
            // Example: offset 2 s, gap 3 s, ttsMs 10000 put loop 0 at 2000 ms and loop 1 at 2000 +
            // 13000 = 15000 ms.
            long start = offsetSeconds * 1000L + loop * (ttsMs + intervalSeconds * 1000L);
            int done = 0;
            for (String line : lines) {
                if (line.trim().length() == 0) continue;
                // Example: 20 characters in all with 5 before this line and ttsMs 10000 gives
                // start + 2500 ms. Text with no characters puts every line at start.
                long ms = start + (total == 0 ? 0 : (long) ttsMs * done / total);
                // Example: 62500 ms is written as [01:02.50], the same form LrcView parses.
                sb.append(String.format(Locale.US, "[%02d:%02d.%02d]%s\n", ms / 60000, ms / 1000 % 60, ms / 10 % 100, line.trim()));
                done += line.trim().length();
            }
        }
        // The file is overwritten as UTF-8. Any failure is printed and the call returns normally.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(lrcPath), "UTF-8")) {
            w.write(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
