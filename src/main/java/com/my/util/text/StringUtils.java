/*
 * String checks, cutting text after its last punctuation mark, and one static slot for text passed
 * between input screens.
 */
package com.my.util.text;

/**
 * 字符串工具
 */
public class StringUtils {
    private static final String SPLIT_CHARS = "。！？；，、.!?;,\n";

    /**
     * 在输入页面之间传递的文字
     */
    private static String content;

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean hasText(CharSequence s) {
        // Unlike isEmpty, text made only of whitespace counts as having no text.
        return s != null && s.toString().trim().length() > 0;
    }

    /**
     * 分段长度：截到最后一个标点之后，没有标点则取整段
     */
    public static int getSplitLength(String s) {
        // Scans back from the end down to index 1. Example: "你好。世界" gives 3, so the cut falls
        // after 。; with no mark found, the whole length comes back.
        for (int i = s.length() - 1; i > 0; i--) {
            if (SPLIT_CHARS.indexOf(s.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return s.length();
    }

    public static String getContent() {
        return content;
    }

    public static void setContent(String text) {
        content = text;
    }
}
