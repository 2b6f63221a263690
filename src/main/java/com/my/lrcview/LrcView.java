/*
 * Shows LRC lyrics centred in the view and highlights the row being sung. setLrcPath parses every
 * timed line into rows and sorts them. It then replays the last time given to updateTime.
 * updateTime picks the current row from the sorted start times and redraws only when that row
 * changes. onDraw draws a window of rowCount rows around the current row, with the current row on
 * the vertical centre.
 */
package com.my.lrcview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.my.ttsyyhc.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词视图：读取 LRC 文件，按播放时间高亮当前行，上下各显示若干行
 */
public class LrcView extends View {
	/** [mm:ss.xx] */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{2}):(\\d{2})\\.(\\d{2})\\]");

	private List<LrcRow> rows = new ArrayList<LrcRow>();
	/** 当前行 */
	private int current;
	private int time;
	private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int dividerHeight;
	private final int rowCount;

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Lrc);
		currentPaint.setColor(a.getColor(R.styleable.Lrc_currentTextColor, Color.RED));
		normalPaint.setColor(a.getColor(R.styleable.Lrc_normalTextColor, getResources().getColor(R.color.lrc_nor_color)));
		float textSize = a.getDimension(R.styleable.Lrc_textSize, DimensionUtils.dpToPx(16, context));
		dividerHeight = a.getDimensionPixelSize(R.styleable.Lrc_dividerHeight, DimensionUtils.dpToPx(12, context));
		rowCount = a.getInt(R.styleable.Lrc_rows, 7);
		a.recycle();
		normalPaint.setTextSize(textSize);
		currentPaint.setTextSize(textSize);
		normalPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Reads the lyrics from an LRC file; lines without a [mm:ss.xx] tag are left out. */
	public void setLrcPath(String path) throws IOException {
		// Rows are cleared before reading, so the view draws nothing while the file loads, and
		// stays empty if reading throws.
		rows = new ArrayList<LrcRow>();
		invalidate();
		List<LrcRow> list = new ArrayList<LrcRow>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = TIME_TAG.matcher(line);
			// One text serves every tag on the line, so a line with two tags becomes two rows with
			// the same words.
			String content = m.replaceAll("").trim();
			// replaceAll leaves the matcher past the end of the line, so it is reset before find()
			// walks the tags again.
			m.reset();
			while (m.find()) {
				// Example: [01:02.50] gives (1*60+2)*1000 + 50*10 = 62500 ms; the two-digit
				// fraction counts hundredths.
				int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000
						+ Integer.parseInt(m.group(3)) * 10;
				list.add(new LrcRow(m.group(), ms, content));
			}
		}
		reader.close();
		// The order comes from LrcRow's own compareTo, and updateTime relies on it to walk rows in
		// time order.
		Collections.sort(list);
		rows = list;
		// Setting -1 guarantees that updateTime sees a changed row and redraws with the new
		// lyrics.
		current = -1;
		updateTime(time);
	}

	/** Moves the highlight to the row being sung at ms. */
	public void updateTime(int ms) {
		time = ms;
		int row = 0;
		// Advances while the next row has already started. Before the first time tag, and with no
		// rows, the result stays 0. Example: rows at 0, 5000 and 9000 ms with ms = 6000 give row
		// 1.
		while (row + 1 < rows.size() && rows.get(row + 1).getTime() <= ms) {
			row++;
		}
		if (row != current) {
			current = row;
			invalidate();
		}
	}

	public void refresh() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (rows.isEmpty()) {
			return;
		}
		// Both paints share one text size, so one line height spaces every row.
		float lineHeight = currentPaint.getTextSize() + dividerHeight;
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		// With rowCount 7, this draws rows current-3 to current+3, cut off at the first and last
		// rows.
		for (int i = Math.max(0, current - rowCount / 2); i <= current + rowCount / 2 && i < rows.size(); i++) {
			// y is the text baseline; each row sits (i - current) line heights above or below the
			// centre.
			canvas.drawText(rows.get(i).getContent(), x, y + (i - current) * lineHeight,
					i == current ? currentPaint : normalPaint);
		}
	}
}
