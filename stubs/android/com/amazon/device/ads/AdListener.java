// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: the banner's events.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError adError);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);
}
