// Stand-in for Amazon Mobile Ads, which no registry here serves and whose ad network is out of
// reach here: the banner view. Loading always fails (there is no ad network), and the
// listener hears of it on the main thread, as it would of a failed request.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Context context, AdSize size) {
        super(context);
    }

    public void setTimeout(int millis) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError());
                }
            }
        });
        return true;
    }
}
