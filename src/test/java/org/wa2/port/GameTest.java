/*
 * Robolectric tests that drive the game activity end to end. Each test starts Wa2Activity from
 * picked() and then feeds it touches, keys and engine callbacks through NativeWidgets,
 * FileChooser, FrameHud, ExternalSubtitles and the storage calls of ResourceDirectory. Most checks
 * compare engine(), the SDL and native lines printed since the previous call, so a test calls
 * engine() once to drop earlier output before the step it checks. Work that the code posts to the
 * paused main looper runs only when idle or idleFor is called, and calls that must stay off the UI
 * thread go through offMainThread.
 */
package org.wa2.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.wa2.port.host.ExternalStorageProvider;
import org.wa2.port.host.FileObserverShadow;

public class GameTest extends HostCase {
    /**
     * Runs every task queued on the main looper, such as posted view updates, before a test reads
     * views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines that the SDL and engine stand-ins printed since the last call. */
    private String engine() {
        // Keeps only lines that start with "SDL " or "native", in order and each ending in a
        // newline, so no matching output gives "".
        StringBuilder result = new StringBuilder();
        for (String line : printed().split("\n")) {
            if (line.startsWith("SDL ") || line.startsWith("native")) result.append(line).append('\n');
        }
        return result.toString();
    }

    /**
     * Depth-first, with the parent before its children and children in layout order, so get(0) and
     * get(1) in the tests pick controls by their position in the layout.
     */
    private static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> result = new ArrayList<>();
        if (type.isInstance(root)) result.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return result;
    }

    /**
     * Takes ownership of a detached descriptor: adoptFd wraps it, and the auto-close stream closes
     * it after the whole file is read as UTF-8.
     */
    private static String read(int fd) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(fd))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the call on a new single-thread executor and waits for it. An ExecutionException is
     * unwrapped, so the test sees the call's own exception and its message.
     */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Passes only when the call throws an Exception whose message equals message. fail throws an
     * AssertionError, which is an Error and not an Exception, so it escapes the catch and fails
     * the test when nothing is thrown.
     */
    private static void expect(String message, Callable<?> call) {
        try {
            call.call();
            fail("Expected " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * The first child of the content frame, which the touch tests treat as the surface that
     * Wa2Activity listens on.
     */
    private static View surface(Activity game) {
        return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Builds one finger event from x,y pairs, with pointer ids 0..count-1; for example, four
     * floats give two pointers with ids 0 and 1. Every event of one gesture must share downTime,
     * while the event time is the current uptime.
     */
    private static void touch(View surface, int action, long downTime, float... points) {
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i * 2];
            coords[i].y = points[i * 2 + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatching through the view reaches the touch listener that Wa2Activity sets on its
        // surface.
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts the game again after flipping a launcher switch. */
    private Wa2Activity gameWithout(String setting) {
        // Clicks the launcher view found by this text, lets the launcher settle, and starts a new
        // game from it.
        LauncherActivity launcher = picked();
        LauncherHost.find(launcher, setting).performClick();
        LauncherHost.settle(launcher);
        return game(launcher);
    }

    @Test
    public void fpsOverlayShowsReportsThenThePlaceholder() {
        Wa2Activity game = game(picked());
        // 59.94 is shown with one decimal and 16.68 ms with two.
        FrameHud.report(59.94f, 16.68f);
        idle();
        assertEquals("FPS 59.9  |  16.68 ms", LauncherHost.find(game, "FPS").getText().toString());
        // Two seconds with no new report make the overlay fall back to dashes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("FPS --  |  -- ms", LauncherHost.find(game, "FPS").getText().toString());

        Wa2Activity quiet = gameWithout("Show FPS");
        FrameHud.report(30f, 33f);
        idle();
        // With the FPS switch flipped, the content view holds no TextView at all, not just an
        // empty one.
        assertTrue(views(quiet.findViewById(android.R.id.content), TextView.class).isEmpty());
    }

    @Test
    public void touchReachesTheGameAsItShould() {
        Wa2Activity game = game(picked());
        View surface = surface(game);
        // Drops the output of starting the game, so the first assertion sees only this tap.
        engine();
        long down = SystemClock.uptimeMillis();
        // A quick tap: TouchGestures holds the DOWN back and replays it just before forwarding the
        // UP, so the game sees both in order.
        touch(surface, MotionEvent.ACTION_DOWN, down, 100, 100);
        touch(surface, MotionEvent.ACTION_UP, down, 100, 100);
        assertEquals("SDL touch ACTION_DOWN 0 100.0,100.0\nSDL touch ACTION_UP 0 100.0,100.0\n", engine());

        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 10, 10);
        // The move from x 10 to 80 passes the touch slop while the DOWN is still held, so the DOWN
        // is replayed and then the MOVE is forwarded.
        touch(surface, MotionEvent.ACTION_MOVE, down, 80, 10);
        touch(surface, MotionEvent.ACTION_UP, down, 80, 10);
        assertEquals("SDL touch ACTION_DOWN 0 10.0,10.0\nSDL touch ACTION_MOVE 0 80.0,10.0\n"
                + "SDL touch ACTION_UP 0 80.0,10.0\n", engine());

        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 50, 50);
        // The press delay passes before the long-press timeout, so the game first gets the DOWN.
        // The long press then cancels it and holds Ctrl, and the UP only releases Ctrl.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        touch(surface, MotionEvent.ACTION_UP, down, 50, 50);
        assertEquals("SDL touch ACTION_DOWN 0 50.0,50.0\nSDL touch ACTION_CANCEL 0 50.0,50.0\n"
                + "SDL key down " + KeyEvent.KEYCODE_CTRL_LEFT + "\nSDL key up " + KeyEvent.KEYCODE_CTRL_LEFT + "\n", engine());

        // Giving the engine a menu makes the menu button appear, so its visibility can be checked.
        NativeWidgets.menu(1, "[{\"id\":1,\"text\":\"Save\",\"type\":0,\"state\":0,\"children\":[]}]");
        idle();
        View menu = LauncherHost.find(game, "\u2630");
        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down, 50, 50);
        // A second finger while the DOWN is still held moves the gesture to FINGERS, so nothing
        // reaches the game. A quick UP without movement then toggles the menu button, which hides
        // it.
        touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down,
                50, 50, 90, 50);
        touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down,
                50, 50, 90, 50);
        touch(surface, MotionEvent.ACTION_UP, down, 50, 50);
        idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("", engine());

        // Ctrl stays down while either physical key holds it, so these four events give one Ctrl
        // down and one Ctrl up, both reported with the left Ctrl key code.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_RIGHT));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
        assertEquals("SDL key down " + KeyEvent.KEYCODE_CTRL_LEFT + "\nSDL key up " + KeyEvent.KEYCODE_CTRL_LEFT + "\n", engine());

        // With "Hold to skip" flipped, the same long hold gives the game a plain DOWN and UP and
        // no Ctrl.
        View still = surface(gameWithout("Hold to skip"));
        engine();
        down = SystemClock.uptimeMillis();
        touch(still, MotionEvent.ACTION_DOWN, down, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        touch(still, MotionEvent.ACTION_UP, down, 50, 50);
        assertEquals("SDL touch ACTION_DOWN 0 50.0,50.0\nSDL touch ACTION_UP 0 50.0,50.0\n", engine());
    }

    private static String dib() {
        // A 2x2 32-bit icon: BITMAPINFOHEADER, then opaque red pixels, then an empty AND mask.
        StringBuilder hex = new StringBuilder();
        int[] header = {40, 2, 4, 1 | 32 << 16, 0, 0, 0, 0, 0, 0};
        // Each int is written as eight hex digits, least significant byte first.
        for (int value : header) {
            for (int i = 0; i < 4; i++) hex.append(String.format("%02x", (value >> (8 * i)) & 255));
        }
        for (int i = 0; i < 4; i++) hex.append("0000ffff");
        return hex.append("0000000000000000").toString();
    }

    /**
     * The JSON for one control. The x of its bounds is token*10, so controls differ, and more is
     * appended as it is, so a non-empty value must start with a comma.
     */
    private static String control(int token, int id, String type, int style, String text, String more) {
        return "{\"token\":" + token + ",\"id\":" + id + ",\"type\":\"" + type + "\",\"style\":" + style
                + ",\"bounds\":[" + (token * 10) + ",5,60,20],\"enabled\":true,\"visible\":true,\"text\":\""
                + text + "\"" + more + "}";
    }

    /**
     * Window token 100 with ten controls; only label varies between calls, so the update step can
     * be checked against one changed text.
     */
    private static String dialog(String title, String label) {
        return "{\"token\":100,\"title\":\"" + title + "\",\"width\":200,\"height\":150,\"visible\":true,"
                + "\"controls\":[" + String.join(",",
                control(1, 10, "#128", 0, "&OK", ""),
                control(2, 11, "#128", 3, "&Sound", ",\"check\":0"),
                control(3, 12, "#128", 9, "Fast", ",\"check\":1"),
                control(4, 13, "#129", 0, "name", ""),
                control(5, 14, "#130", 0, label, ""),
                control(6, 15, "#130", 3, "", ",\"icon\":{\"width\":2,\"height\":2,\"dib\":\"" + dib() + "\"}"),
                control(7, 16, "#131", 0, "", ",\"items\":[\"One\",\"Two\"],\"selection\":0"),
                control(8, 17, "msctls_trackbar32", 0, "", ",\"minimum\":10,\"maximum\":20,\"position\":15"),
                control(9, 18, "#128", 7, "Group", ""),
                control(10, 19, "#129", 4, "notes", "")) + "]}";
    }

    @Test
    public void engineDialogsShowTheirControlsAndReportInput() {
        game(picked());
        NativeWidgets.create(dialog("Options", "Label"));
        idle();
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        View root = window.getWindow().getDecorView();
        // The ampersand in "&OK" is dropped from the button label.
        assertEquals("OK", views(root, Button.class).get(0).getText().toString());
        // The control sent with check 1 shows as a checked RadioButton.
        assertTrue(views(root, RadioButton.class).get(0).isChecked());
        assertEquals(0xffff0000, ((BitmapDrawable) views(root, ImageView.class).get(0).getDrawable())
                .getBitmap().getPixel(0, 0));
        // The trackbar range 10..20 at position 15 becomes SeekBar progress counted from the
        // minimum: 15 - 10 = 5.
        assertEquals(5, views(root, SeekBar.class).get(0).getProgress());
        // The second EditText is the "notes" control, which is multi-line.
        assertFalse(views(root, EditText.class).get(1).isSingleLine());
        // Drops the output of building the dialog, so only the input events below are compared.
        engine();

        views(root, Button.class).get(0).performClick();
        views(root, CheckBox.class).get(0).performClick();
        views(root, EditText.class).get(0).setText("Player");
        views(root, ListView.class).get(0).performItemClick(null, 1, 1);
        SeekBar bar = views(root, SeekBar.class).get(0);
        bar.setProgress(3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Each input gives a message 0x111 whose lParam is the control's token, and for OK the
        // wParam is its id, 10 = 0xa. Controls with a value also send a typed event: the checkbox
        // 11 reports 1, the edit 13 its text, the list 16 the picked index 1, and the trackbar 17
        // its progress 3 plus the minimum 10, which is 13, followed by a 0x114 message.
        assertEquals(String.join("\n",
                "nativeEvent type=0 window=100 message=0x111 wParam=0xa lParam=1 control=0 value=0 text=null",
                "nativeEvent type=4 window=100 message=0x0 wParam=0x0 lParam=0 control=11 value=1 text=null",
                "nativeEvent type=0 window=100 message=0x111 wParam=0xb lParam=2 control=0 value=0 text=null",
                "nativeEvent type=1 window=100 message=0x0 wParam=0x0 lParam=0 control=13 value=0 text=Player",
                "nativeEvent type=0 window=100 message=0x111 wParam=0x300000d lParam=4 control=0 value=0 text=null",
                "nativeEvent type=2 window=100 message=0x0 wParam=0x0 lParam=0 control=16 value=1 text=null",
                "nativeEvent type=0 window=100 message=0x111 wParam=0x10010 lParam=7 control=0 value=0 text=null",
                "nativeEvent type=3 window=100 message=0x0 wParam=0x0 lParam=0 control=17 value=13 text=null",
                "nativeEvent type=0 window=100 message=0x114 wParam=0xd0008 lParam=8 control=0 value=0 text=null",
                ""), engine());

        // update keeps token 100, so it changes the shown dialog in place, and exactly one
        // TextView must read "Changed".
        NativeWidgets.update(dialog("Options", "Changed"));
        NativeWidgets.title(100, "Settings");
        // focus takes a control token; 4 is the name field, which is the first EditText.
        NativeWidgets.focus(4);
        idle();
        assertEquals(1, views(root, TextView.class).stream().filter(v -> v.getText().toString().equals("Changed")).count());
        assertEquals("Settings", shadowOf(window).getTitle().toString());
        assertTrue(views(root, EditText.class).get(0).isFocused());
        // show hides and reshows the same window, destroy dismisses it, and none of these calls
        // send anything back to the engine.
        NativeWidgets.show(100, false);
        idle();
        assertFalse(window.isShowing());
        NativeWidgets.show(100, true);
        idle();
        assertTrue(window.isShowing());
        NativeWidgets.destroy(100);
        idle();
        assertFalse(window.isShowing());
        assertEquals("", engine());
    }

    /**
     * Each menu level opens a new AlertDialog, so this is called again after every click that
     * opens one.
     */
    private static ListView menuList() {
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void engineMenuOpensItemsAndSubmenus() {
        Wa2Activity game = game(picked());
        // As the labels below show, state 8 adds a check mark, state 3 disables the item, and the
        // type 2048 entry is left out of the list.
        NativeWidgets.menu(200, "[{\"id\":1,\"text\":\"&Save\",\"type\":0,\"state\":0,\"children\":[]},"
                + "{\"id\":2,\"text\":\"Auto\",\"type\":0,\"state\":8,\"children\":[]},"
                + "{\"id\":3,\"text\":\"Locked\",\"type\":0,\"state\":3,\"children\":[]},"
                + "{\"id\":0,\"text\":\"\",\"type\":2048,\"state\":0,\"children\":[]},"
                + "{\"id\":4,\"text\":\"More\",\"type\":0,\"state\":0,\"children\":["
                + "{\"id\":5,\"text\":\"Quit\",\"type\":0,\"state\":0,\"children\":[]}]}]");
        idle();
        View button = LauncherHost.find(game, "\u2630");
        assertEquals(View.VISIBLE, button.getVisibility());
        engine();
        button.performClick();
        ListView items = menuList();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) labels.add(items.getAdapter().getItem(i).toString());
        assertEquals(List.of("Save", "\u2713 Auto", "Locked", "More"), labels);
        assertFalse(items.getAdapter().isEnabled(2));
        // Clicking the disabled "Locked" sends nothing, and "More" opens a submenu whose "Quit"
        // (id 5) is sent first. The second round through the button sends "Save" (id 1).
        items.performItemClick(null, 2, 2);
        items.performItemClick(null, 3, 3);
        menuList().performItemClick(null, 0, 0);
        button.performClick();
        menuList().performItemClick(null, 0, 0);
        assertEquals("nativeEvent type=0 window=200 message=0x111 wParam=0x5 lParam=0 control=0 value=0 text=null\n"
                + "nativeEvent type=0 window=200 message=0x111 wParam=0x1 lParam=0 control=0 value=0 text=null\n",
                engine());

        // Toggling hides the button that the menu made visible.
        NativeWidgets.toggleMenuButton();
        idle();
        assertEquals(View.GONE, button.getVisibility());

        Wa2Activity hidden = gameWithout("Show top-right menu");
        NativeWidgets.menu(200, "[{\"id\":1,\"text\":\"Save\",\"type\":0,\"state\":0,\"children\":[]}]");
        idle();
        // The first Button in the content view is taken as the menu button.
        View hiddenButton = views(hidden.findViewById(android.R.id.content), Button.class).get(0);
        // With the top-right menu switch flipped, the button stays hidden even after a menu
        // arrives, yet the toggle can still show it.
        assertEquals(View.GONE, hiddenButton.getVisibility());
        NativeWidgets.toggleMenuButton();
        idle();
        assertEquals(View.VISIBLE, hiddenButton.getVisibility());
    }

    /**
     * Sends the chooser request, runs its posted work, and returns the intent it started so that
     * the test can answer it.
     */
    private Intent chooserIntent(Wa2Activity game, int request, String json) {
        FileChooser.choose(request, json);
        idle();
        return shadowOf(game).getNextStartedActivityForResult().intent;
    }

    /**
     * Polls the engine output until a "nativeSelection" line for this request appears, then
     * returns the rest of that line. Lines for other requests that are read while waiting are
     * consumed.
     */
    private String selection(int request) {
        String prefix = "nativeSelection " + request + " ";
        String[] found = new String[1];
        LauncherHost.until(() -> {
            for (String line : engine().split("\n")) if (line.startsWith(prefix)) found[0] = line.substring(prefix.length());
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void engineFileChooserOpensSavesAndBrowses() throws Exception {
        Wa2Activity game = game(picked());
        File picked = write("saves/slot.sav", "slot data");
        Intent open = chooserIntent(game, 7, "{\"directory\":false,\"save\":false,\"extension\":\"sav\"}");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Opening a document gives the engine a copy inside the app's files folder, not the picked
        // document itself.
        shadowOf(game).receiveResult(open, Activity.RESULT_OK,
                new Intent().setData(ExternalStorageProvider.document(picked)));
        File copy = new File(selection(7));
        assertTrue(copy.getPath().startsWith(game.getFilesDir().getPath()));
        assertEquals("slot data", Files.readString(copy.toPath()));

        File export = write("saves/export.wa2s", "");
        Intent save = chooserIntent(game, 8,
                "{\"directory\":false,\"save\":true,\"name\":\"save1\",\"extension\":\"wa2s\"}");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("save1.wa2s", save.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(game).receiveResult(save, Activity.RESULT_OK,
                new Intent().setData(ExternalStorageProvider.document(export)));
        File written = new File(selection(8));
        Files.writeString(written.toPath(), "exported save");
        // For a save, the engine gets a local file; closing it after writing makes its content
        // reach the created document, which the test waits for.
        FileObserverShadow.closeWrite(written);
        LauncherHost.until(() -> export.length() > 0);
        assertEquals("exported save", Files.readString(export.toPath()));

        Intent cancelled = chooserIntent(game, 9, "{\"directory\":false,\"save\":false,\"extension\":\"\"}");
        // Request 12, made while request 9 still waits, is answered with null straight away, and
        // the cancelled request 9 then also gets null.
        FileChooser.choose(12, "{\"directory\":false,\"save\":false,\"extension\":\"\"}");
        assertEquals("null", selection(12));
        shadowOf(game).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertEquals("null", selection(9));

        // A tree with root/a and root/b/c for the folder browser.
        new File(game.getFilesDir(), "root/a").mkdirs();
        new File(game.getFilesDir(), "root/b/c").mkdirs();
        String root = new File(game.getFilesDir(), "root").getCanonicalPath();
        FileChooser.choose(10, "{\"directory\":true,\"root\":\"" + root + "\",\"initial\":\"" + root
                + "\",\"title\":\"Folder\"}");
        idle();
        // At root, index 0 is a and index 1 is b. Inside b, c sits at index 1 and index 0 leads
        // back up, which lists a again; picking index 1 re-enters b, and confirming selects
        // root/b.
        folderList().performItemClick(null, 1, 1);
        assertEquals("c", folderList().getAdapter().getItem(1).toString());
        folderList().performItemClick(null, 0, 0);
        assertEquals("a", folderList().getAdapter().getItem(0).toString());
        folderList().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(root + "/b", selection(10));
    }

    private static ListView folderList() {
        // The folder list is the second child of the dialog's LinearLayout.
        return (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
    }

    @Test
    public void captionsInTheGameAreTheSessionsFileAndGlyphRasters() throws Exception {
        LauncherActivity launcher = picked();
        File captions = write("sub.yaml", "line: 1\n");
        // Takes the second caption option, answers the picker with sub.yaml and a persistable read
        // grant, and starts the game from that launcher.
        LauncherHost.find(launcher, "Captions:").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.document(captions))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        LauncherHost.settle(launcher);
        ActivityController<Wa2Activity> game = Robolectric.buildActivity(Wa2Activity.class, start(launcher)).setup();
        assertEquals("line: 1\n", new String(offMainThread(ExternalSubtitles::readForGame), StandardCharsets.UTF_8));

        // The result starts with the glyph count, and each glyph then takes five ints plus
        // width*height coverage values. Starting at index 1, the walk reads width and height at +2
        // and +3, needs +4 to be positive, and advances by 5 + width*height. The three letters
        // reach full coverage 255, while the space has none.
        int[] glyphs = ExternalSubtitles.rasterize(new int[] {'A', 0x4e2d, 0x3042, ' '});
        assertEquals(4, glyphs[0]);
        int at = 1;
        for (int glyph = 0; glyph < 4; glyph++) {
            int width = glyphs[at + 2];
            int height = glyphs[at + 3];
            assertTrue(glyphs[at + 4] > 0);
            int ink = 0;
            for (int i = 0; i < width * height; i++) ink = Math.max(ink, glyphs[at + 5 + i]);
            assertEquals(glyph == 3 ? 0 : 255, ink);
            at += 5 + width * height;
        }
        assertEquals(glyphs.length, at);
        // A code point of 1 is rejected with this message.
        expect("无效的字幕 Unicode 字符", () -> ExternalSubtitles.rasterize(new int[] {'A', 1}));

        // After this game closes, turning "Extra captions" off makes the next game read no
        // captions.
        game.pause().stop().destroy();
        back();
        LauncherHost.find(launcher, "Extra captions").performClick();
        LauncherHost.settle(launcher);
        Robolectric.buildActivity(Wa2Activity.class, start(launcher)).setup();
        assertNull(offMainThread(ExternalSubtitles::readForGame));
    }

    @Test
    public void gameStorageServesTheFolder() throws Exception {
        write("script/Main.txt", "main");
        write("SYS.SAV", "sys");
        write("SYSTEM.ini", "settings");
        // Used as a path prefix for the legacy save and settings files.
        String documents = LegacySavePath.DIRECTORIES[1];
        write(documents + "SAVE_01.SAV", "one");
        game(picked());

        // Archive, folder and file names match regardless of case: "ic/voice.pak" finds the IC
        // archive, and "Script/main.TXT" finds script/Main.txt.
        assertEquals("data", read(ResourceDirectory.openArchive("DATA.PAK")));
        assertEquals("voice", read(ResourceDirectory.openArchive("ic/voice.pak")));
        assertEquals("main", read(ResourceDirectory.openResource("Script/main.TXT")));
        assertEquals(-1, ResourceDirectory.openResource("script/missing.txt"));
        // Folder listings come back folded and sorted, so Main.txt is listed as "main.txt".
        assertArrayEquals(new String[] {"main.txt"}, ResourceDirectory.resourceFolder("SCRIPT"));
        assertNull(ResourceDirectory.resourceFolder("movie"));
        // A missing file gives -1 in its slot, while the other files still open.
        int[] batch = ResourceDirectory.openResources(new String[] {"script/main.txt", "missing.txt", "sys.sav"});
        assertEquals("main", read(batch[0]));
        assertEquals(-1, batch[1]);
        assertEquals("sys", read(batch[2]));
        assertEquals("sys", read(ResourceDirectory.openStorage("sys.sav")));
        assertEquals("one", read(ResourceDirectory.openLegacySave(documents + "save_01.sav")));
        assertEquals("settings", read(ResourceDirectory.openLegacySettings("SYSTEM.ini")));

        // Writes create missing folders, and a name that differs only in case replaces the
        // existing file: "SYS.sav" is written into SYS.SAV.
        ResourceDirectory.replaceStorage("test-mode/save_02.sav", ByteBuffer.wrap("two".getBytes()));
        assertEquals("two", Files.readString(new File(game, "test-mode/save_02.sav").toPath()));
        ResourceDirectory.replaceStorage("SYS.sav", ByteBuffer.wrap("new".getBytes()));
        assertEquals("new", Files.readString(new File(game, "SYS.SAV").toPath()));
        ResourceDirectory.replaceLegacySave("save_q.sav", ByteBuffer.wrap("quick".getBytes()));
        assertEquals("quick", Files.readString(new File(game, "save_q.sav").toPath()));
        ResourceDirectory.replaceLegacySettings(documents + "D3D.ini", ByteBuffer.wrap("d3d".getBytes()));
        assertEquals("d3d", Files.readString(new File(game, documents + "D3D.ini").toPath()));
        ResourceDirectory.createStorageFolder("test-mode/documents/leaf");
        assertTrue(new File(game, "test-mode/documents/leaf").isDirectory());

        // Each bad name fails with the message of the parser that rejects it.
        expect("Unknown resource chapter directory", () -> ResourceDirectory.openArchive("../x.pak"));
        expect("Resource archive is missing: other.pak", () -> ResourceDirectory.openArchive("other.pak"));
        expect("Invalid loose resource path component", () -> ResourceDirectory.openResource("a/../b"));
        expect("Unsupported selected-directory save/configuration path: notes.txt",
                () -> ResourceDirectory.openStorage("notes.txt"));
        expect("Invalid original manual-save path", () -> ResourceDirectory.openLegacySave("save_1.sav"));
        expect("Invalid original settings path", () -> ResourceDirectory.openLegacySettings("system.ini"));
    }

    @Test
    public void fatalErrorShowsTheFailureScreen() {
        Wa2Activity game = game(picked());
        // fatal posts its work to the UI thread, so the failure screen starts and the game
        // finishes only after idle.
        Wa2Activity.fatal("Script error");
        idle();
        assertTrue(game.isFinishing());
        Intent failure = shadowOf(game).getNextStartedActivity();
        assertEquals(FailureActivity.class.getName(), failure.getComponent().getClassName());
        FailureActivity screen = Robolectric.buildActivity(FailureActivity.class, failure).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The failure text is the app's name and version, a blank line, then the engine's message.
        assertEquals("WA2 1.0\n\nScript error", shadowOf(dialog).getMessage().toString());
        // The neutral button copies the text and keeps the screen open; the positive button closes
        // it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WA2 1.0\n\nScript error", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }
}
