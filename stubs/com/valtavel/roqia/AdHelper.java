// Stand-in for the ad network service, which is not part of this app: no ad is ever requested,
// so the ad layout stays empty.
package com.valtavel.roqia;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would fill adLayout with an ad; without an ad network it leaves the layout as it is.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would drop the loaded ad so the next loadAd fetches a new one; there is none to drop.
     */
    static void reset() {
    }
}
