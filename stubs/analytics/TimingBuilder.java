/*
 * Stand-in for the analytics service's timing hit builder (see Analytics).
 */
package analytics;

import java.util.HashMap;
import java.util.Map;

public class TimingBuilder {
    private final Map<String, String> hit = new HashMap<>();

    public TimingBuilder() {
        hit.put("&t", "timing");
    }

    public TimingBuilder setCategory(String category) {
        hit.put("&utc", category);
        return this;
    }

    public TimingBuilder setVariable(String variable) {
        hit.put("&utv", variable);
        return this;
    }

    public TimingBuilder setValue(long value) {
        hit.put("&utt", Long.toString(value));
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(hit);
    }
}
