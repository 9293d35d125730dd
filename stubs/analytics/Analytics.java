/*
 * Stand-in for the analytics service's client library, which no registry serves. It keeps the
 * calls the app makes and does their work on this machine: a hit goes to the log under the tag
 * "Analytics", never over the network.
 */
package analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

public class Analytics {
    static final String TAG = "Analytics";

    private final Context context;
    private boolean dryRun;

    private Analytics(Context context) {
        this.context = context;
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context);
    }

    /** A dry run holds hits back: they are built but not dispatched. */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** Hits reach the log as they are sent, so there is no local queue to dispatch. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** Reads the tracking id from the tracker's xml resource (its string "ga_trackingId"). */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read tracker settings", e);
        }
        return new Tracker(this, trackingId);
    }

    void dispatch(Map<String, String> hit) {
        if (!dryRun) {
            Log.i(TAG, "hit " + hit);
        }
    }
}
