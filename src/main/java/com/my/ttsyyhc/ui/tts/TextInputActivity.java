/*
 * Full-screen editor for the shared text held by StringUtils, opened at the cursor position given
 * in the "position" extra. On leaving, it writes the edited text back to StringUtils and returns
 * the cursor in the same extra. Result 101 means save, and 102 means save and play. Hiding the
 * soft keyboard also counts as leaving with 101; a layout listener registered before the views are
 * set up detects it.
 */
package com.my.ttsyyhc.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.my.util.text.StringUtils;
import com.my.ttsyyhc.R;

/**
 *  文本输入的页面
 *  return code 101:保存数据 102:保存，并播放发音
 */
public class TextInputActivity extends Activity implements View.OnClickListener{
	private static final String TAG = TextInputActivity.class.getSimpleName();
	private EditText contentEdit; //正文输入
	private int cursorPosition; //光标位置
	private boolean keyboardShown = false; //键盘是否已经显示
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_input);
		// Resize mode shrinks the content view while the keyboard is up, and that shrink is what
		// the height check in listenKeyboardVisibility measures.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		listenKeyboardVisibility();
		cursorPosition = getIntent().getIntExtra("position", 0);
		initViews();
	}
	/**
	 * 初始化控件
	 */
	private void initViews() {
		contentEdit = (EditText) findViewById(R.id.content);
		contentEdit.setText(StringUtils.getContent());
		// The passed position must lie within the stored text, since EditText rejects a selection
		// beyond its length.
		contentEdit.setSelection(cursorPosition);
		findViewById(R.id.delay_0_5).setOnClickListener(this);
		findViewById(R.id.delay_1).setOnClickListener(this);
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.input_delay).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}
	/**
	 * 监听键盘是否显示
	 */
	private void listenKeyboardVisibility() {
		final View rootView = findViewById(R.id.root_view);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The gap between the window root's height and this view's height approximates the
				// keyboard height; above 100 pixels the keyboard is taken as shown.
				int keyboardHeight = rootView.getRootView().getHeight() - rootView.getHeight();
				boolean show = keyboardHeight > 100;
				if(show){
					keyboardShown= true;
				}else if(keyboardShown) {
					keyboardShown = false;
					Intent data = new Intent();
					StringUtils.setContent(contentEdit.getText().toString());
					data.putExtra("position", contentEdit.getSelectionStart());
					setResult(101, data);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Pause markers are inserted at the selection start; for example "[1秒]" at position 3 of
		// "abcdef" gives "abc[1秒]def".
		int position = contentEdit.getSelectionStart(); //获取编辑框位置
		Editable editText = contentEdit.getText(); //获取编辑框内容
		switch (v.getId()) {
			case R.id.delay_0_5:
				editText.insert(position, "[0.5秒]");
				break;
			case R.id.delay_1:
				editText.insert(position, "[1秒]");
				break;
			case R.id.play:
				Intent data2 = new Intent();
				StringUtils.setContent(contentEdit.getText().toString());
				data2.putExtra("position", contentEdit.getSelectionStart());
				setResult(102, data2);
				finish();
				break;
			case R.id.ok:
			case R.id.back:
				Intent data = new Intent();
				StringUtils.setContent(contentEdit.getText().toString());
				data.putExtra("position", contentEdit.getSelectionStart());
				setResult(101, data);
				finish();
				break;
			case R.id.input_delay:
				// The checkbox only shows or hides the row of pause buttons.
				if(((CheckBox)v).isChecked()){
					findViewById(R.id.delay_layout).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.delay_layout).setVisibility(View.GONE);
				}
				break;
		}
	}
}
