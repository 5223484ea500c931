// The start: hosts the launcher in Robolectric, which stands in for Android. It serves the folder given as
// -Dwa2.folder through the storage stand-in, shows the launcher, prints what the screen shows and writes
// target/launcher.png; with a folder it then picks that folder as the system picker would and prints again.
package org.wa2.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.wa2.port.host.ExternalStorageProvider;

@RunWith(RobolectricTestRunner.class)
public class LauncherHost {
    @Test
    public void start() throws IOException {
        String folder = System.getProperty("wa2.folder");
        File game = folder == null ? null : new File(folder).getAbsoluteFile();
        if (game != null) ExternalStorageProvider.register(game.getParentFile());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle(launcher);
        System.out.println(describe(launcher));
        if (game != null) {
            pickFolder(launcher, game);
            System.out.println(describe(launcher));
        }
        screenshot(launcher, new File("target/launcher.png"));
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new IllegalStateException("Timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void collect(View view, List<TextView> result) {
        if (!view.isShown()) return;
        if (view instanceof TextView) result.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), result);
        }
    }

    /** Every visible text, button and switch of the activity's content, in screen order. */
    public static List<TextView> labels(Activity activity) {
        List<TextView> result = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), result);
        return result;
    }

    /** The launcher's status line, its last text. */
    public static TextView status(Activity launcher) {
        List<TextView> labels = labels(launcher);
        return labels.get(labels.size() - 1);
    }

    /** The first visible text, button or switch whose label starts with the given text. */
    public static TextView find(Activity activity, String label) {
        for (TextView view : labels(activity)) if (view.getText().toString().startsWith(label)) return view;
        throw new IllegalStateException("No control labelled " + label);
    }

    /** Waits until the launcher's status no longer shows work in progress. */
    public static void settle(Activity launcher) {
        until(() -> !status(launcher).getText().toString().endsWith("…"));
    }

    public static String describe(Activity activity) {
        StringBuilder result = new StringBuilder();
        for (TextView view : labels(activity)) {
            String kind = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[on] " : "[off] ")
                    : view instanceof Button ? "[button] " : "";
            result.append(kind).append(view.getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        return result.toString();
    }

    /** Taps "Choose folder" and answers the picker with the folder, as the system picker would. */
    public static void pickFolder(Activity launcher, File folder) {
        find(launcher, LauncherLocale.load(launcher).text(LauncherText.Key.PICK_FOLDER)).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        Intent answer = new Intent().setData(ExternalStorageProvider.tree(folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, answer);
        settle(launcher);
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
