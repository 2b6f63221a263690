/*
 * Exports one work, passed as a serializable "data" extra, as an MP3 in the shared export folder.
 * A work with an audioUrl is copied from its cached sample file. Any other work is encoded from
 * PCM straight into the target file. The screen first shows an encoding message, then the result
 * text, set on the UI thread because converter callbacks may come from another thread. exportFile
 * is also used by ExportLrcActivity, so audio and lyrics land side by side.
 */
package com.my.ttsyyhc.ui.exportshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.audio.Mp3Converter;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.util.FileUtils;
import com.my.util.text.StringUtils;

import java.io.File;

/**
 * 导出音频：作品编码成 MP3（示例复制已缓存的 MP3），存到下载目录的 ttsyyhc 文件夹，并告诉用户位置
 */
public class ExportActivity extends Activity {
    private TextView contentView;

    public static void launch(Activity activity, TtsData work) {
        Intent it = new Intent(activity, ExportActivity.class);
        it.putExtra("data", work);
        activity.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentView = (TextView) findViewById(R.id.content);
        contentView.setText(R.string.AudioEncoding_content);
        TtsData work = (TtsData) getIntent().getSerializableExtra("data");
        final File target = exportFile(work, ".mp3");
        if (work.audioUrl != null) {
            // copyFile's boolean picks the text: the export path on success, otherwise the
            // file-not-found message.
            showResult(FileUtils.copyFile(AppPathConfig.getSampleFilePath(work.audioUrl), target.getPath())
                    ? getString(R.string.ExportMp3File, target.getPath()) : getString(R.string.file_not_exist));
            return;
        }
        // Same choice as sharing: the mixed PCM when present, otherwise the TTS PCM.
        String pcmPath = FileUtils.exists(work.mixPcmPath) ? work.mixPcmPath : work.ttsPcmPath;
        new Mp3Converter().convert(pcmPath, target.getPath(), new Mp3Converter.ConvertListener() {
            @Override
            public void onSuccess() {
                showResult(getString(R.string.ExportMp3File, target.getPath()));
            }

            @Override
            public void onError() {
                showResult(getString(R.string.Mp3EncodeError));
            }
        });
    }

    /**
     * runOnUiThread runs the update at once on the UI thread and posts it from any other thread.
     */
    private void showResult(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentView.setText(text);
            }
        });
    }

    /** &lt;下载目录&gt;/ttsyyhc/&lt;标题或编号&gt;&lt;ext&gt; */
    static File exportFile(TtsData work, String ext) {
        // mkdirs returns false when the folder already exists, which is fine because the result is
        // not needed.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ttsyyhc");
        dir.mkdirs();
        // Works with the same title map to the same path; for example, title "Hello" with ".mp3"
        // gives ttsyyhc/Hello.mp3, and an empty title uses the id.
        return new File(dir, (StringUtils.isEmpty(work.title) ? work.id : work.title) + ext);
    }
}
