/*
 * Serializable wrapper around a single story title fixed at construction.
 */
package com.melmevel.model;

import java.io.Serializable;

public class TopStoryItem implements Serializable {
    private String title;

    public TopStoryItem(String t) {
        this.title = t;
    }

    public String getTitle() {
        return title;
    }
}
