package org.wa2.port;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.wa2.port.host.ExternalStorageProvider;

/** A game folder with two archives served by the storage stand-in, and what the stand-ins print. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostCase {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    protected File game;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    private ActivityController<LauncherActivity> shown;

    @Before
    public void storage() throws IOException {
        // A folder name of its own, so that no test meets the launcher profile that another one kept.
        game = new File(temp.getRoot(), "Game" + System.nanoTime());
        write("data.pak", "data");
        write("IC/voice.PAK", "voice");
        ExternalStorageProvider.register(temp.getRoot());
        console = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8") {
            @Override
            public void println(String line) {
                super.println(line);
                console.println(line);
            }
        });
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    protected File write(String path, String text) throws IOException {
        File file = new File(game, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** What the stand-ins printed since the last call. */
    protected String printed() {
        String text = new String(printed.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }

    protected LauncherActivity launcher() {
        shown = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherHost.settle(shown.get());
        return shown.get();
    }

    /** Returns to the launcher shown last. */
    protected void back() {
        shown.pause().stop().restart().start().resume();
        LauncherHost.settle(shown.get());
    }

    /** A launcher with the game folder picked. */
    protected LauncherActivity picked() {
        LauncherActivity launcher = launcher();
        LauncherHost.pickFolder(launcher, game);
        assertEquals("Found 2 archives.", LauncherHost.status(launcher).getText().toString());
        return launcher;
    }

    /** Taps Start and waits for the intent that it starts. */
    protected Intent start(LauncherActivity launcher) {
        while (shadowOf(launcher).getNextStartedActivity() != null) continue;
        LauncherHost.find(launcher, "Start game").performClick();
        Intent[] started = new Intent[1];
        LauncherHost.until(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null
                || !LauncherHost.status(launcher).getText().toString().endsWith("…"));
        return started[0];
    }

    /** Starts the game from a launcher with the folder picked. */
    protected Wa2Activity game(LauncherActivity launcher) {
        return Robolectric.buildActivity(Wa2Activity.class, start(launcher)).setup().get();
    }
}
