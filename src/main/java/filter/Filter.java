package filter;

/**
 * Filters a stream of sensor readings, one axis at a time.
 */
public interface Filter {
    /**
     * Called once per reading of one axis; enabled chooses whether this reading is smoothed.
     */
    float filter(float value, boolean enabled);
}
