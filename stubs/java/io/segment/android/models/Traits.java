// Stands in for Segment 0.x's Traits.
package io.segment.android.models;

public class Traits extends EasyJSONObject {
    public Traits(Object... keyValuePairs) {
        super(keyValuePairs);
    }
}
