package org.wa2.port;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

/** The game: the native engine on SDL2, with the views and input that it calls back into. */
public final class Wa2Activity extends SDLActivity {
    private GameTouchControls touch;

    @Override
    protected String[] getLibraries() {
        return PortUi.libraries();
    }

    @Override
    protected String[] getArguments() {
        return LaunchSettings.gameArguments(this);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        RuntimeDiagnostics.begin(this, getArguments());
        PortUi.attach(this);
        FrameHud.install(this);
        touch = new GameTouchControls(mSurface, LaunchSettings.longPressFastForward(this),
                event -> mSurface.onTouch(mSurface, event), PortUi.touchMenu());
        mSurface.setOnTouchListener((view, event) -> touch.touch(event));
    }

    @Override
    protected void onResume() {
        super.onResume();
        FrameHud.setResumed(true);
    }

    @Override
    protected void onPause() {
        FrameHud.setResumed(false);
        touch.cancel();
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return touch.physicalKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (!PortUi.result(this, request, result, data)) super.onActivityResult(request, result, data);
    }

    @Override
    protected void onDestroy() {
        touch.detach();
        FrameHud.detach();
        PortUi.detach(this);
        // Only a game that finishes leaves its record as the last run's diagnostics.
        if (isFinishing()) RuntimeDiagnostics.save(this);
        super.onDestroy();
    }

    /** Called by the engine on a fatal error: shows the failure screen and ends the game. */
    public static void fatal(String message) {
        Context context = SDL.getContext();
        if (!(context instanceof Wa2Activity)) return;
        Wa2Activity game = (Wa2Activity) context;
        RuntimeDiagnostics.error(message);
        game.runOnUiThread(() -> {
            game.startActivity(new Intent(game, FailureActivity.class).putExtra("message", message));
            game.finish();
        });
    }
}
