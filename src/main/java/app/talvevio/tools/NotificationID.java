/*
 * Supplies notification IDs: a few fixed constants for notifications that must replace themselves,
 * plus a thread-safe counter for one-off notifications.
 */
package app.talvevio.tools;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {
    private final static AtomicInteger idCounter = new AtomicInteger(0);
    public static final int UPDATE_APP_ID = 1112;
    public static final int NEW_FEATURE = 1113;
    public static final int ADD_ZONES = 6866;
    public static final int OPEN_TROUBLESHOOTING = 7877;
    public static final int NEED_PERMISSION = 9899;


    /**
     * The first call returns 1, then 2, and so on. AtomicInteger keeps the values distinct across
     * threads within one process; the counter starts again from 0 whenever the process restarts.
     */
    public static int getID() {
        return idCounter.incrementAndGet();
    }
}
