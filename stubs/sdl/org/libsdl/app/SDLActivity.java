// Stand-in for SDL2's org.libsdl.app.SDLActivity: sets the SDL context, loads the libraries, shows the
// surface and prints the arguments that it would hand to the engine's main; keys are printed too.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    protected static SDLSurface mSurface;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SDL.setContext(this);
        for (String library : getLibraries()) System.loadLibrary(library);
        mSurface = new SDLSurface(this);
        setContentView(mSurface);
        System.out.println("SDL main " + String.join(" ", getArguments()));
    }

    public static void onNativeKeyDown(int keycode) {
        System.out.println("SDL key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        System.out.println("SDL key up " + keycode);
    }
}
