// Stand-in for SDL2's Java class org.libsdl.app.SDL: only the context that the port reads.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    private static Context context;

    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }
}
