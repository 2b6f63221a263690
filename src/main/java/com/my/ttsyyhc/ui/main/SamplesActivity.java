/*
 * Lists the TtsData samples handed over in the intent and plays one when it is tapped. start()
 * puts the list into the intent as a serializable extra under "data", and onCreate reads it back
 * under the same key. Each row shows the item's title, anchor and bgm. A tap passes the whole list
 * and the tapped position to PlayActivity.
 */
package com.my.ttsyyhc.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.ui.play.PlayActivity;

import java.util.ArrayList;

/**
 * 全部示例：点一项即播放
 */
public class SamplesActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Filled from the intent in onCreate; the adapter and the click handler share this list, so a
     * position from the list view indexes it directly.
     */
    private ArrayList<TtsData> samples;

    public static void start(ArrayList<TtsData> samples, Context context) {
        Intent it = new Intent(context, SamplesActivity.class);
        it.putExtra("data", samples);
        context.startActivity(it);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samples);
        // Unchecked cast: start() writes this extra as an ArrayList<TtsData>, and the key must
        // match the one used there.
        samples = (ArrayList<TtsData>) getIntent().getSerializableExtra("data");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.work_list);
        listView.setAdapter(new ArrayAdapter<TtsData>(this, R.layout.sample_item, R.id.work_name, samples) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter inflates or reuses sample_item and puts the item's toString() into
                // work_name; the next lines overwrite that with the title and fill the info line.
                View view = super.getView(position, convertView, parent);
                TtsData sample = getItem(position);
                ((TextView) view.findViewById(R.id.work_name)).setText(sample.title);
                ((TextView) view.findViewById(R.id.tts_info)).setText(
                        String.format("发音人:%1$s   背景音乐:%2$s", sample.anchor, sample.bgm));
                return view;
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The full list goes along, not just the item, with position as the starting index.
        PlayActivity.start(samples, position, this);
    }
}
