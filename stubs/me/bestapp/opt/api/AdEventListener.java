// Stand-in for me.bestapp.opt.api.AdEventListener (ad SDK): what happens to an interstitial ad.
// Subclasses override the events they wait on.
package me.bestapp.opt.api;

public class AdEventListener {

    public void onLoaded() {
    }

    public void onOpened() {
    }

    public void onClosed() {
    }
}
