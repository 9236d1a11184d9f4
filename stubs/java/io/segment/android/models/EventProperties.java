// Stands in for Segment 0.x's EventProperties.
package io.segment.android.models;

public class EventProperties extends EasyJSONObject {
    public EventProperties(Object... keyValuePairs) {
        super(keyValuePairs);
    }
}
