// Stands in for Segment 0.x's EasyJSONObject: a JSONObject built from key/value pairs in order, skipping nulls.
package io.segment.android.models;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyJSONObject extends JSONObject {
    public EasyJSONObject(Object... keyValuePairs) {
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            try {
                putOpt(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
            } catch (JSONException e) {
                // a NaN or infinite number is left out
            }
        }
    }
}
