/*
 * Wraps a JSONObject and hands the same instance back on request.
 */
package com.melmevel;

import org.json.JSONObject;

public class CommonItem {
    private JSONObject json;

    public CommonItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSON() {
        return json;
    }
}
