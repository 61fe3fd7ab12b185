/*
 * Robolectric tests of banner ads. The first test checks that a new manager puts an Amazon
 * AdLayout in the container, that draining the main looper replaces it with an AdMob AdView, and
 * that an Amazon load report puts the Amazon view back. It also checks which AdMob size each pair
 * of constructor flags gives. The second test checks that a paid build leaves the main screen's ad
 * area empty.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerManagerTest {

    @Test
    public void amazonFailureSwapsInAdMobAndSuccessSwapsBack() throws Exception {
        StandIns.twitter(); // any request of the ad library goes to the loopback proxy, not out
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        // With both flags true, the AdMob fallback is expected to be LARGE_BANNER. With both
        // false, it is expected to be MEDIUM_RECTANGLE.
        AdBannerManager manager = new AdBannerManager(activity, container, true, true);
        assertEquals(1, container.getChildCount());
        AdLayout amazon = (AdLayout) container.getChildAt(0);

        // Runs the queued main-thread work, including the failure callback that puts AdMob in
        // place of Amazon.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        AdView admob = (AdView) container.getChildAt(0);
        assertEquals(AdSize.LARGE_BANNER, admob.getAdSize());

        // Calls the Amazon listener method directly, as a successful load would. The container
        // must then hold only the Amazon view.
        manager.onAdLoaded(amazon, new AdProperties());
        assertEquals(amazon, container.getChildAt(0));
        assertEquals(1, container.getChildCount());

        // A second manager on the same container, used only to check the size chosen for the other
        // flags.
        new AdBannerManager(activity, container, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdSize.MEDIUM_RECTANGLE, ((AdView) container.getChildAt(0)).getAdSize());
    }

    @Test
    public void paidBuildShowsNoAds() throws Exception {
        MainActivity main = new Host().startMain(new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idle();
        // The test holds only in a paid build. In any other build this assertion fails.
        assertTrue(BuildConfig.PAID_VERSION);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_view)).getChildCount());
    }
}
