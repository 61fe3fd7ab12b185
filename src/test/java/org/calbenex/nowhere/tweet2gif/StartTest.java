/*
 * Robolectric test of a text share opening the main screen. The test sends a plain-text share
 * intent and expects the tweet link alone to be taken out of the surrounding words into the URL
 * field, the status to read "Ready" and the intro line to name a download folder.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void sharedTweetShowsOnMainScreen() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look https://twitter.com/user/status/123 wow");
        // setup() runs the activity through create, start and resume, so the shared intent has
        // already been handled when the views are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals("https://twitter.com/user/status/123",
                ((EditText) activity.findViewById(R.id.txt_url)).getText().toString());
        assertEquals("Ready", ((TextView) activity.findViewById(R.id.txt_status)).getText().toString());
        // Only the prefix is asserted; the folder text after it is not checked.
        assertTrue(((TextView) activity.findViewById(R.id.txt_intro)).getText().toString().startsWith("Download to: "));
    }
}
