/*
 * Drives TouchGestures with made-up actions and times and compares the effect bits it returns.
 * down builds a tracker with press delay 300, long-press timeout 500 and slop 10, and puts the
 * first finger down at 1000, so the press deadline falls at 1300 and the long press at 1500. move
 * reports pointer 0's position before the event, because event reads the moved flag that pointer
 * sets.
 */
package org.wa2.port;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchGesturesTest {
    private static final int FORWARD = 1, REPLAY = 2, CANCEL = 4, CTRL_DOWN = 8, CTRL_UP = 0x10, MENU = 0x20,
            MOVE_COPY = 0x40;

    /** Long press on, press delay 300, long-press timeout 500, slop 10; first finger down at 1000. */
    private static TouchGestures down(boolean longPress) {
        TouchGestures gestures = new TouchGestures(longPress, 300, 500, 10);
        gestures.pointer(0, 100, 100);
        assertEquals(0, gestures.event(ACTION_DOWN, 0, 100, 100, 1, 1000));
        return gestures;
    }

    private static int move(TouchGestures gestures, int action, float x, long time) {
        gestures.pointer(0, x, 100);
        return gestures.event(action, 0, x, 100, 1, time);
    }

    @Test
    public void heldDownReachesTheGameOnceDecided() {
        TouchGestures tap = down(true);
        // While held, the next deadline is 1000 + 300; at 1299 it hasn't passed.
        assertEquals(1300, tap.nextDeadline());
        assertEquals(0, tap.tick(1299));
        // A lift while held replays the down and forwards the up, then ends the gesture.
        assertEquals(REPLAY | FORWARD, move(tap, ACTION_UP, 100, 1100));
        assertFalse(tap.active());
        assertEquals(-1, tap.nextDeadline());

        TouchGestures drag = down(true);
        // A shift of 10 squares to 100, not above slop squared 100; 11 squares to 121 and counts
        // as moved.
        assertEquals(0, move(drag, ACTION_MOVE, 110, 1050));
        assertEquals(REPLAY | FORWARD, move(drag, ACTION_MOVE, 111, 1060));
        assertEquals(FORWARD, move(drag, ACTION_MOVE, 100, 1070));
        assertEquals(-1, drag.nextDeadline());
        assertEquals(0, drag.tick(2000));
        assertEquals(FORWARD, move(drag, ACTION_UP, 100, 2100));

        TouchGestures press = down(false);
        // With long press off, the press delay alone hands the down to the game and no deadline
        // follows.
        assertEquals(REPLAY, press.tick(1300));
        assertEquals(-1, press.nextDeadline());
        assertEquals(0, press.tick(5000));
        assertEquals(FORWARD, move(press, ACTION_UP, 100, 5000));
    }

    @Test
    public void longPressHoldsControlUntilTheLastFingerLifts() {
        TouchGestures hold = down(true);
        assertEquals(REPLAY, hold.tick(1300));
        assertEquals(1500, hold.nextDeadline());
        // At 1500 the long press raises Ctrl and cancels the down the game got at 1300.
        assertEquals(CTRL_DOWN | CANCEL, hold.tick(1500));
        // In CONTROL, moves and second fingers reach nothing; only the final lift lowers Ctrl.
        assertEquals(0, move(hold, ACTION_MOVE, 200, 1600));
        assertEquals(0, hold.event(ACTION_POINTER_DOWN, 1, 50, 50, 2, 1700));
        assertEquals(0, hold.event(ACTION_POINTER_UP, 1, 50, 50, 2, 1800));
        assertEquals(CTRL_UP, move(hold, ACTION_UP, 200, 1900));

        TouchGestures together = new TouchGestures(true, 400, 400, 10);
        together.event(ACTION_DOWN, 0, 0, 0, 1, 1000);
        assertEquals(1400, together.nextDeadline());
        // Both deadlines fall at 1400; tick checks the long press first, so no replay comes with
        // Ctrl down.
        assertEquals(CTRL_DOWN, together.tick(1400));

        TouchGestures switchedOff = down(true);
        // One tick past both deadlines goes straight to CONTROL.
        switchedOff.tick(1600);
        assertEquals(CTRL_UP, switchedOff.enabled(false));
        // Switched off mid-hold, the gesture becomes IGNORED, so its lift sends nothing.
        assertEquals(0, move(switchedOff, ACTION_UP, 100, 1700));
        assertEquals(0, down(true).enabled(false));
    }

    @Test
    public void twoFingerTapTogglesTheMenuUnseenByTheGame() {
        TouchGestures tap = down(true);
        tap.pointer(1, 200, 100);
        // A second finger while held turns the gesture to FINGERS, which has no deadline.
        assertEquals(0, tap.event(ACTION_POINTER_DOWN, 1, 200, 100, 2, 1100));
        assertEquals(-1, tap.nextDeadline());
        assertEquals(0, tap.tick(1300));
        assertEquals(0, tap.event(ACTION_POINTER_UP, 1, 200, 100, 2, 1200));
        // The lift comes 500 after the down, within the timeout and with no movement, so it
        // toggles the menu.
        assertEquals(MENU, move(tap, ACTION_UP, 100, 1500));

        TouchGestures slow = down(true);
        slow.event(ACTION_POINTER_DOWN, 1, 200, 100, 2, 1100);
        // One past the timeout, so no menu.
        assertEquals(0, move(slow, ACTION_UP, 100, 1501));

        TouchGestures moved = down(true);
        moved.event(ACTION_POINTER_DOWN, 1, 200, 100, 2, 1100);
        moved.pointer(1, 200, 100);
        // Pointer 1 strays 30 from its start, past slop 10, so no menu.
        moved.pointer(1, 200, 130);
        assertEquals(0, moved.event(ACTION_POINTER_UP, 1, 200, 130, 2, 1200));
        assertEquals(0, move(moved, ACTION_UP, 100, 1300));

        TouchGestures late = down(true);
        late.tick(1300);
        // Once the game has the down, a second finger forwards MOVE copies and marks the gesture
        // moved, dropping the long-press deadline.
        assertEquals(MOVE_COPY, late.event(ACTION_POINTER_DOWN, 1, 200, 100, 2, 1350));
        assertEquals(-1, late.nextDeadline());
        assertEquals(MOVE_COPY, late.event(ACTION_POINTER_UP, 1, 200, 100, 2, 1400));
        assertEquals(FORWARD, move(late, ACTION_UP, 100, 1450));
    }

    @Test
    public void cancelUndoesWhatTheGameHas() {
        TouchGestures held = down(true);
        assertEquals(0, held.event(ACTION_CANCEL, 0, 100, 100, 1, 1100));
        assertFalse(held.active());

        TouchGestures pressed = down(true);
        pressed.tick(1300);
        assertTrue(pressed.active());
        // The game had the down since 1300, so cancel withdraws it.
        assertEquals(CANCEL, pressed.cancel());
        assertFalse(pressed.active());

        TouchGestures control = down(true);
        control.tick(1500);
        assertEquals(CTRL_UP, control.event(ACTION_CANCEL, 0, 100, 100, 1, 1600));
        // The first cancel ended the gesture, so a second one has nothing to undo.
        assertEquals(0, control.cancel());
    }

    @Test
    public void controlKeyIsDownWhileAnythingHoldsIt() {
        // Each call returns the change in the OR of touch, left and right: +1, -1 or 0.
        TouchGestures.ControlKey key = new TouchGestures.ControlKey();
        assertEquals(1, key.touch(true));
        assertEquals(0, key.physical(false, true));
        assertEquals(0, key.touch(false));
        assertEquals(0, key.physical(true, true));
        assertEquals(0, key.physical(false, false));
        assertEquals(-1, key.physical(true, false));
        assertEquals(0, key.physical(true, false));
        assertEquals(1, key.physical(true, true));
        assertEquals(-1, key.clear());
        assertEquals(0, key.clear());
    }
}
