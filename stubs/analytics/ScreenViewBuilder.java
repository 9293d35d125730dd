/*
 * Stand-in for the analytics service's screen view hit builder (see Analytics).
 */
package analytics;

import java.util.HashMap;
import java.util.Map;

public class ScreenViewBuilder {
    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        return hit;
    }
}
