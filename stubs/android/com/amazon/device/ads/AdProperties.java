// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: what a loaded ad is.
package com.amazon.device.ads;

public class AdProperties {
}
