// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: an ad.
package com.amazon.device.ads;

public interface Ad {
}
