package app.talvevio;

import android.app.Application;

/**
 * The application. mLastPause is when a LockActivity was last paused, so entry protection can tell
 * a return to the app from a move between its screens.
 */
public class CustomApplication extends Application {
    public long mLastPause;
}
