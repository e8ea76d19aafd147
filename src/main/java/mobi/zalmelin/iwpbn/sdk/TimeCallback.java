/*
 * Receives a single long time value through onTime.
 */
package mobi.zalmelin.iwpbn.sdk;

public interface TimeCallback {
    void onTime(long time);
}
