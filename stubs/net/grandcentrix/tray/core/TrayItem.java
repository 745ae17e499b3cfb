/*
 * Stand-in for net.grandcentrix.tray's TrayItem (the Tray library is not served): one stored entry.
 */
package net.grandcentrix.tray.core;

/**
 * Lacks Tray's key() and value().
 */
public class TrayItem {
    private final String mKey;
    private final String mValue;

    public TrayItem(String key, String value) {
        mKey = key;
        mValue = value;
    }
}
