/*
 * Pairs a local file path with its Bitmap; both are set once in the constructor and only read
 * afterwards.
 */
package com.melmevel.model;

import android.graphics.Bitmap;

public class ChatAttachmentItem {
    private String filePath;
    private Bitmap bitmap;

    public ChatAttachmentItem(String path, Bitmap bitmap) {
        this.filePath = path;
        this.bitmap = bitmap;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
