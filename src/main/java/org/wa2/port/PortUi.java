/*
 * Bridges activity lifecycle and touch input to the native widgets and file chooser: attach and
 * detach forward the activity to both, result passes activity results to the file chooser, and one
 * shared instance serves as the touch menu, toggling and hit-testing the floating menu button.
 */
package org.wa2.port;

import android.app.Activity;
import android.content.Intent;

final class PortUi implements GameTouchControls.Menu {
    private static final PortUi TOUCH = new PortUi();

    static String[] libraries() {
        return new String[] {"SDL2", "wa2_android"};
    }

    static void attach(Activity activity) {
        NativeWidgets.attach(activity);
        FileChooser.attach(activity);
    }

    /**
     * Releases the two helpers in the reverse order of attach.
     */
    static void detach(Activity activity) {
        FileChooser.detach();
        NativeWidgets.detach(activity);
    }

    static boolean result(Activity activity, int request, int result, Intent data) {
        return FileChooser.result(activity, request, result, data);
    }

    static GameTouchControls.Menu touchMenu() {
        return TOUCH;
    }

    @Override
    public void toggle() {
        // The flip runs on the UI thread; the button still stays hidden while the current menu is
        // empty.
        NativeWidgets.toggleMenuButton();
    }

    @Override
    public boolean contains(float x, float y) {
        // False when no button exists or it is not shown; otherwise true only for points inside
        // its window bounds.
        return NativeWidgets.menuButtonContains(x, y);
    }
}
