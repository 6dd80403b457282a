/*
 * Stand-in for the Waps ad SDK's banner (cn.waps.AdView): the ad service is not rebuilt, so
 * the banner's place stays empty and showing it is written to the log.
 */
package cn.waps;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

public class AdView {
    public AdView(Context context, LinearLayout layout) {
    }

    public void DisplayAd() {
        Log.d("AdView", "DisplayAd");
    }
}
