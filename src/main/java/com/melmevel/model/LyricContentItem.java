/*
 * Mutable pair of strings with no behaviour; callers set both fields directly.
 */
package com.melmevel.model;

public class LyricContentItem {

    /**
     * 歌词内容
     */
    public String content;

    public String lang;//多语言翻译
}
