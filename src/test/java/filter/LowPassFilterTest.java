package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LowPassFilterTest {

    @Test
    public void smoothsWhenEnabledAndPassesTheReadingThroughWhenNot() {
        Filter filter = new LowPassFilter();
        // A delta of 0 demands an exact pass-through.
        assertEquals(10f, filter.filter(10f, false), 0);
        // Enabled, a jump is only followed part of the way, and a steady reading is closed in on.
        float first = filter.filter(20f, true);
        assertTrue(first > 10f && first < 20f);
        float second = filter.filter(20f, true);
        assertTrue(second > first && second < 20f);
        // Disabled after smoothing, the raw reading must come back exact, with nothing carried
        // over from earlier calls.
        assertEquals(-5f, filter.filter(-5f, false), 0);
    }
}
