/*
 * The ad banner's state: whether ads are shown (not for paid accounts), and the banner the server
 * picked with how long it stays.
 */
package com.ebuddy.messenger;

public final class BannerManager {
    private boolean adsEnabled = true;
    private int timeout;
    private String bannerId;

    public synchronized void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public synchronized boolean isAdsEnabled() {
        return adsEnabled;
    }

    /** Seconds the banner stays. */
    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public synchronized String getBannerId() {
        return bannerId;
    }
}
