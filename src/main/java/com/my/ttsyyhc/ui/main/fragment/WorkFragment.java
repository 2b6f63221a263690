/*
 * Shows an expandable list with two groups: the built-in samples at group 0 and the user's saved
 * works at group 1. onCreate asks the application to load samples with this fragment as listener.
 * onSamplesLoaded turns each MusicSample into a TtsData and calls refreshList, which reloads the
 * works from NoteManager and creates or updates the adapter. The adapter reports item actions back
 * through the WorkItemListener methods, which edit, share, export, reopen in the TTS screen or
 * delete a work. A wall ad loads only when a config bit allows it.
 */
package com.my.ttsyyhc.ui.main.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.check.ox.sdk.OxWallView;
import com.my.util.PrefsHelper;
import com.my.util.log.DebugLogger;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.ui.DialogUtils;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.data.MusicSample;
import com.my.ttsyyhc.bl.data.NoteManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.share.ShareHelper;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.ui.exportshare.ExportActivity;
import com.my.ttsyyhc.ui.main.SamplesActivity;
import com.my.ttsyyhc.ui.main.fragment.work.WorkExpandableAdapter;
import com.my.ttsyyhc.ui.main.fragment.work.WorkListAdapter;
import com.my.ttsyyhc.ui.play.PlayActivity;
import com.my.ttsyyhc.ui.tts.TTSActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 我的作品页
 */
public class WorkFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener,
        MyApplication.SampleListener,
        WorkListAdapter.WorkItemListener{

    private static final String TAG = WorkFragment.class.getSimpleName();
    ExpandableListView listView;
    WorkExpandableAdapter adapter;
    View rootView;

    ArrayList<TtsData> sampleWorks;
    ArrayList<TtsData> myWorks;
    /**
     * Set in onCreate. Until then, onResume and setUserVisibleHint skip refreshList, because
     * listView is not bound yet.
     */
    boolean created;
    /**
     * Reloads the list on any message it receives.
     */
    RefreshHandler handler;

    private OxWallView wallAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.viewpager);
        rootView = inflater.inflate(R.layout.work_list, container, false);
        listView = (ExpandableListView)rootView.findViewById(R.id.exp_list);
        listView.setOnItemClickListener(this);
        listView.setOnChildClickListener(this);

        created = true;
        MyApplication.getInstance().loadSamples(this);
        handler = new RefreshHandler(this);

        int adCount = ConfigManager.getInstance(getActivity()).getStoreVerifyAdCount();
        // Bit 1 of the config value gates the wall ad: 5 (binary 101) loads it, while 4 (binary
        // 100) only logs.
        if((adCount & 1) == 1) {
            loadWallAd();
        } else {
            DebugLogger.debug(TAG, "Home ad close.");
        }
    }

    private void loadWallAd() {
        wallAdView = (OxWallView)rootView.findViewById(R.id.TMAw1);
        wallAdView.loadAd(257598);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (created) {
            refreshList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // ViewPager calls this when the page is shown. The list is reloaded here only while no
        // works are loaded, so swiping back to a filled list does not reread storage.
        if (created && isVisibleToUser) {
            if (myWorks == null || myWorks.size() <= 0) {
                refreshList();
            }
        }
    }

    /**
     * The first call creates the adapter and attaches it; later calls push new data into the same
     * adapter. sampleWorks stays null until onSamplesLoaded delivers a non-empty list.
     */
    private void refreshList() {
        myWorks = NoteManager.getInstance(MyApplication.getInstance()).loadWorks();
        if (adapter != null) {
            adapter.updateData(myWorks , sampleWorks);
            listView.setVisibility(View.VISIBLE);
        } else {
            adapter = new WorkExpandableAdapter(myWorks , sampleWorks , this, listView);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        }

        // A group is expanded when its stored flag is false. The listener below returns false and
        // saves isGroupExpanded before the default toggle runs, so the flag records the state the
        // user just left. Collapsing an open group stores true, and the next refresh leaves it
        // closed.
        if (myWorks != null && !AppSettings.getInstance(getActivity()).isWorkExpand()) {
            listView.expandGroup(1);
        }

        if (sampleWorks != null && !AppSettings.getInstance(getActivity()).isSampleExpand()) {
            listView.expandGroup(0);
        }

        //加监听
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int index, long l) {
                if (index == 0) {
                    AppSettings.getInstance(getActivity()).setSampleExpand(expandableListView.isGroupExpanded(index));
                } else {
                    AppSettings.getInstance(getActivity()).setWorkExpand(expandableListView.isGroupExpanded(index));
                }
                return false;
            }
        });
    }

    /**
     * Holds the fragment weakly so that a pending message does not keep a destroyed fragment in
     * memory.
     */
    private static class RefreshHandler extends Handler {

        WeakReference<WorkFragment> fragmentRef;

        public RefreshHandler(WorkFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            WorkFragment fragment = fragmentRef.get();
            fragment.refreshList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // Group 1 indexes myWorks with a bounds check. In group 0, the child at position 4 opens
        // the full sample list instead of playing; every other child plays that sample. Returning
        // true marks the click handled.
        if (groupPosition == 1) {
            //work group 的item
            if (myWorks != null && myWorks.size() >= 0 && childPosition < myWorks.size()) {
                PlayActivity.start(myWorks , childPosition, getActivity());
            }
        } else if (groupPosition == 0) {
            if (childPosition == 4) {
                SamplesActivity.start(sampleWorks , getActivity());
            } else {
                PlayActivity.start(sampleWorks , childPosition, getActivity());
            }
        }
        return true;
    }

    // samples group 的 morebutton.

    @Override
    public void onMoreSamples() {
        SamplesActivity.start(sampleWorks , getActivity());
    }



    @Override
    public void onEditWork(TtsData work) {
        DialogUtils.showNoteDialog(getActivity(), work);
    }


    @Override
    public void onShareWork(TtsData work, int pos) {
        ShareHelper.getInstance(getActivity()).share(work , getActivity());
    }

    @Override
    public void onExportWork(TtsData work) {
        ExportActivity.launch(getActivity(), work);
    }

    @Override
    public void onModifyWork(TtsData work, int pos) {
        // Hands the trimmed text to TTSActivity through the clipboard when that setting is on.
        // Otherwise it goes through preferences with the cursor at the end: " hi " is stored as
        // "hi" with position "2".
        Intent intent = new Intent(getActivity(), TTSActivity.class);
        String text = work.text.trim();
        if (AppSettings.getInstance(getActivity()).isClipboardEnable()) {
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(text);
        } else {
            PrefsHelper.getInstance(getActivity()).putString("tts_text", text);
            PrefsHelper.getInstance(getActivity()).putString("tts_position", String.valueOf(text.length()));
        }
        startActivity(intent);
    }

    @Override
    public void onDeleteWork(TtsData work, int pos) {
        // pos must index myWorks. The stored work is removed by object and the list entry by
        // index, so both must refer to the same work. The selection is reset to -1 before the
        // adapter reloads.
        if (pos < myWorks.size() && pos >= 0) {
            NoteManager.getInstance(getActivity()).removeWork(work);
            myWorks.remove(pos);
            adapter.setSelectedChild(-1);
            adapter.updateData(myWorks, sampleWorks);
            if (myWorks.size() <= 0) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wallAdView != null) {
            wallAdView.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    /**
     * May be called off the main thread, so the work is posted to the UI thread. A null or empty
     * result keeps the current samples, and a fragment no longer attached ignores the result.
     */
    @Override
    public void onSamplesLoaded(final ArrayList<MusicSample> samples) {
        // Each sample maps field by field to a TtsData. An id of 7 becomes "7".
        final ArrayList<TtsData> works = new ArrayList<TtsData>();
        for (MusicSample sample : samples) {
            TtsData work = new TtsData();
            work.id = String.valueOf(sample.id);
            work.title = sample.title;
            work.bgm = sample.musicName;
            work.audioUrl = sample.mp3Url;
            // totalTime is multiplied by 1000 and cast to int, so 12 gives 12000.
            work.duration = (int) (sample.totalTime * 1000);
            work.lrcUrl = sample.lrcUrl;
            work.anchor = sample.voiceName;
            works.add(work);
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (works != null && works.size() > 0) {
                    sampleWorks = works;
                    refreshList();
                }
            }
        });
    }
}
