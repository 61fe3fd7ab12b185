// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: banner sizes.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_600x90 = new AdSize();
    public static final AdSize SIZE_300x250 = new AdSize();
}
