/*
 * Checks that a crash report sent through Bugsnag carries, in its metadata, the engine's log with
 * a parameter set just before and the system log.
 */
package com.sybevia.earth3d;

import static org.junit.Assert.assertTrue;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.JsonStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class EarthApplicationTest {

    @Test
    public void eachCrashReportGetsTheEngineLogAndTheSystemLog() throws Exception {
        // Setting the parameter writes a known line to the engine's log for the match below to
        // find.
        AppThread.getInstance().setParameter("ReportMarker", 3);
        StringWriter metaData = new StringWriter();
        Bugsnag.notify(new RuntimeException("test"), report -> {
            try {
                // Writes the report's metadata as JSON text, and any failure there turns into a
                // test failure.
                report.getError().getMetaData().toStream(new JsonStream(metaData));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String json = metaData.toString();
        // (?s) lets .* run across the log's line breaks.
        assertTrue(json, json.matches("(?s).*\"Log\":\\{.*\"Ogre\":\"[^\"]*Parameter ReportMarker = 3.*"));
        assertTrue(json, json.contains("\"System\":"));
    }
}
