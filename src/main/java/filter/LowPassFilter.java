package filter;

/**
 * Exponential low-pass filter: each reading moves the output a fixed fraction of the way towards
 * it. Disabled, it passes the reading through and starts the next smoothing from it.
 */
public class LowPassFilter implements Filter {
    private static final float ALPHA = 0.2f;
    private float last = 0;

    @Override
    public float filter(float value, boolean enabled) {
        if (enabled) {
            // Moves a fifth of the way towards the reading: from 0, a reading of 10 gives 2, then
            // 3.6.
            last += ALPHA * (value - last);
        } else {
            last = value;
        }
        return last;
    }
}
