/*
 * Runs the app's built-in regression list end to end against StandIns.twitter(), which is set up
 * before the Host is built. The menu opens the regression screen, and the test then polls that
 * screen's status text. Between the first and second passed test the screen is stopped, and it is
 * restarted before the end, so the run must go on while the screen is in the background. The final
 * report must contain no FAILED and exactly 14 PASSED.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.RegressionTestingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegressionTestingTest {

    @Test
    public void wholeListPassesAgainstStandIn() throws Exception {
        StandIns.twitter();
        final Host host = new Host();
        MainActivity main = host.startMain(new Intent(Intent.ACTION_MAIN));
        shadowOf(main).clickMenuItem(R.id.action_regression_testing);
        // Waits up to 10 s for the Host to open the activity that the menu asked for.
        host.runUntil(() -> host.opened.stream().anyMatch(a -> a instanceof RegressionTestingActivity), 10000);
        Activity regression = null;
        // If several regression screens were opened, the last one is used.
        for (Activity activity : host.opened) {
            if (activity instanceof RegressionTestingActivity) {
                regression = activity;
            }
        }
        final Activity screen = regression;
        // The screen goes to the background and comes back while the run goes on.
        host.runUntil(() -> Host.text(screen, R.id.txt_statusRegression).contains("TEST 1 PASSED"), 120000);
        // The instrumentation calls only the lifecycle callbacks of this one activity.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(screen);
        host.runUntil(() -> Host.text(screen, R.id.txt_statusRegression).contains("TEST 2 PASSED"), 120000);
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        // "EVERYTHING took" marks the end of the report; the whole list gets up to five minutes.
        host.runUntil(() -> Host.text(screen, R.id.txt_statusRegression).contains("EVERYTHING took"), 300000);
        String report = Host.text(regression, R.id.txt_statusRegression);
        System.out.println(report);
        assertTrue(report, !report.contains("FAILED"));
        // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number
        // of occurrences even when the report ends with PASSED. For example, "a PASSED b PASSED"
        // gives 3 pieces, so 2.
        assertEquals(14, report.split("PASSED", -1).length - 1);
    }
}
