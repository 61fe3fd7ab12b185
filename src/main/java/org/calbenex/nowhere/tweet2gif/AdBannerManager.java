/*
 * Shows a banner ad in a given container, trying Amazon first and falling back to AdMob when
 * Amazon fails to load. The constructor sets up both networks, builds one view per network at
 * matching sizes, puts the Amazon view in the container and starts its load. Because this object
 * is the Amazon AdListener, the Amazon load outcome decides which view the container holds. The
 * amazonAdEnabled flag records which view is shown, so each swap happens once per change.
 */
package org.calbenex.nowhere.tweet2gif;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdBannerManager implements AdListener {

    private AdView admobAdView;
    private AdLayout amazonAdView;
    private ViewGroup adViewContainer;
    /**
     * True while the Amazon view is the one in the container; both load callbacks check it so the
     * container is rebuilt only when the state actually flips.
     */
    private boolean amazonAdEnabled;

    public AdBannerManager(final Context context, final ViewGroup adViewContainer,
                           final boolean debugMode, final boolean largeBanner) {

        this.adViewContainer = adViewContainer;

        String adUnitId = null;

        /////// Start Amazon Init
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        // Debug mode turns on Amazon testing and logging and picks the test AdMob unit; otherwise
        // the configured unit id is used.
        if (debugMode) {
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
            adUnitId = "ca-app-pub-3940256099942544/6300978111"; //Test ad unit
        } else {
            adUnitId = "YOUR_ADMOB_AD_UNIT_ID";
        }

        /////// Start AdMob init
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // A large banner pairs Amazon 600x90 with AdMob LARGE_BANNER; otherwise Amazon 300x250 is
        // paired with AdMob MEDIUM_RECTANGLE. Only the AdMob view takes the unit id.
        if (largeBanner) {
            amazonAdView = new AdLayout(context, AdSize.SIZE_600x90);
            admobAdView = new AdView(context);
            admobAdView.setAdUnitId(adUnitId);
            admobAdView.setAdSize(com.google.android.gms.ads.AdSize.LARGE_BANNER);
        } else {
            amazonAdView = new AdLayout(context, AdSize.SIZE_300x250);
            admobAdView = new AdView(context);
            admobAdView.setAdUnitId(adUnitId);
            admobAdView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);

        }
        // Amazon load timeout in milliseconds, 10 seconds.
        amazonAdView.setTimeout(10000);

        // Registering before loadAd below makes sure the load result reaches onAdLoaded or
        // onAdFailedToLoad here.
        amazonAdView.setListener(this);
        amazonAdEnabled = true;

        // Clears whatever the container held before, so the Amazon view is its only child.
        this.adViewContainer.removeAllViews();
        this.adViewContainer.addView(amazonAdView);

        debug("ADS - loadAd");
        amazonAdView.loadAd(new AdTargetingOptions());
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.i("Tweet2gif", "ADS - onAdLoaded");

        //In case it was failing before and now it is working again
        if (!amazonAdEnabled) {
            amazonAdEnabled = true;
            adViewContainer.removeAllViews();
            adViewContainer.addView(amazonAdView);
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        debug("ADS - onAdFailedToLoad");
        // Only the first failure while Amazon is shown swaps in the AdMob view and sends it a
        // request; later failures leave AdMob as it is until an Amazon load succeeds again.
        if (amazonAdEnabled) {
            amazonAdEnabled = false;
            adViewContainer.removeAllViews();
            adViewContainer.addView(admobAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            admobAdView.loadAd(adRequest);
        }
    }

    @Override
    public void onAdExpanded(Ad ad) {
        debug("ADS - onAdExpanded");
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        debug("ADS - onAdCollapsed");
    }

    /**
     * Logs at info level under the same tag that onAdLoaded uses.
     */
    private void debug(String s) {
        Log.i("Tweet2gif", s);
    }
}
