/*
 * Stand-in for the Flutter embedding's ActivityPluginBinding (the Flutter engine is a host
 * program, not served): the activity the engine runs in.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * A class here; Flutter's is an interface.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
