/*
 * Copies a work's LRC file to the export folder, named like its audio export but with .lrc, for
 * example Hello.mp3 and Hello.lrc. The copy runs synchronously in onCreate and shows either the
 * path or a file-not-found message. The existence check comes first, so a work without lyrics
 * never attempts a copy.
 */
package com.my.ttsyyhc.ui.exportshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.util.FileUtils;

import java.io.File;

/**
 * 导出歌词：把作品的 LRC 文件复制到导出文件夹，并告诉用户位置
 */
public class ExportLrcActivity extends Activity {

    public static void launch(Activity activity, TtsData work) {
        Intent it = new Intent(activity, ExportLrcActivity.class);
        it.putExtra("data", work);
        activity.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_lrc);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TtsData work = (TtsData) getIntent().getSerializableExtra("data");
        // Shares its folder and naming with the audio export so the two files pair up.
        File target = ExportActivity.exportFile(work, ".lrc");
        ((TextView) findViewById(R.id.content)).setText(FileUtils.exists(work.lrcPath) && FileUtils.copyFile(work.lrcPath, target.getPath())
                ? getString(R.string.ExportLrcFile, target.getPath()) : getString(R.string.file_not_exist));
    }
}
