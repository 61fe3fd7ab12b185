// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: targeting of a request.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
