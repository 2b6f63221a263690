/*
 * Holds one timed lyric line (time text, numeric time, content) and orders rows by numeric time
 * through Comparable, so a list of rows can be sorted.
 */
package com.my.lrcview;

/**
 * 行的数据模型
 * 
 */
public class LrcRow implements Comparable {
	/** 时间的字符串表示形式 **/
	private String timeStr = null;
	/** 时间 **/
	private int time = 0;
	/** 内容 **/
	private String content = null;
	private int id;

	@Override
	public int compareTo(Object another) {

		// Casts the argument, so comparing against anything that is not an LrcRow throws
		// ClassCastException.
		return this.compareTime((LrcRow) another);

	}

	public long getId() {
		return this.id;
	}

	public int getTime() {
		return this.time;
	}

	public String getContent() {
		return this.content;
	}

	/**
	 * 空的构造函数
	 */
	public LrcRow() {
		super();
	}

	/**
	 * 带参数的构造函数
	 */
	public LrcRow(String timeStr, int time, String content) {
		super();
		this.timeStr = timeStr;
		this.time = time;
		this.content = content;
	}

	/**
	 * 提供比较对象依对时间排序而作的比较
	 * 
	 * @param another
	 *            待比较的对象
	 * @return 返回时间之差值
	 */
	public int compareTime(LrcRow another) {

		// Negative when this row is earlier; times 1500 and 2000 give -500.
		return time - another.time;
	}

	@Override
	public String toString() {
		return "LrcRow [timeStr=" + timeStr + ", time=" + time + ", content="
				+ content + "]";
	}
}
