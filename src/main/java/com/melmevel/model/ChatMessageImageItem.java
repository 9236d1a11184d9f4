/*
 * Serializable holder for one attachment image's URL, width and height.
 */
package com.melmevel.model;

import java.io.Serializable;

public class ChatMessageImageItem implements Serializable {

    public String url;
    public int width;
    public int height;

}
