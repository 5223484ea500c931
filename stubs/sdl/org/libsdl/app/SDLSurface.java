// Stand-in for SDL2's org.libsdl.app.SDLSurface: prints each touch as the engine would receive it.
package org.libsdl.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements View.OnTouchListener {
    public SDLSurface(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // A MOVE reports every pointer; any other action only the pointer that it concerns.
        int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
        int last = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() - 1 : first;
        for (int i = first; i <= last; i++) {
            System.out.println("SDL touch " + MotionEvent.actionToString(action) + " "
                    + event.getPointerId(i) + " " + event.getX(i) + "," + event.getY(i));
        }
        return true;
    }
}
