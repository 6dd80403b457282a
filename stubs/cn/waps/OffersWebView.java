/*
 * Stand-in for the Waps ad SDK's interstitial view (cn.waps.OffersWebView), which the app
 * extends in MyView: the ad service is not rebuilt, so it shows nothing.
 */
package cn.waps;

public class OffersWebView {
}
