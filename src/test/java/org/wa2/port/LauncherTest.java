/*
 * Drives the launcher screen through its user flows and checks what it shows, what it stores in
 * the game folder's profile file, and which intent it starts. Each test builds launchers from
 * HostCase, acts by clicking labelled views or answering the latest dialog or activity result, and
 * then settles the main looper before reading the status line or the saved profile. Several tests
 * recreate the launcher to prove that choices persist, and then start and exit the game activity
 * to reach the diagnostics and argument paths.
 */
package org.wa2.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.wa2.port.host.ExternalStorageProvider;

public class LauncherTest extends HostCase {
    private static String status(Activity launcher) {
        return LauncherHost.status(launcher).getText().toString();
    }

    private static String text(Activity launcher, String label) {
        return LauncherHost.find(launcher, label).getText().toString();
    }

    /**
     * Idles the main looper for a second first, so layout direction changes posted after a
     * language choice have been applied to the content root.
     */
    private static View page(Activity launcher) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads the profile straight from the file in the game folder, so assertions see what the next
     * launch would load, not what the screen holds.
     */
    private LaunchProfile saved() throws Exception {
        return LaunchProfile.decode(Files.readAllBytes(new File(game, LaunchSettings.FILE).toPath()));
    }

    /**
     * Clicks an item by index in the most recent AlertDialog; callers pass list positions or
     * language constants that must match that order.
     */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void opensWithEveryControlAndAsksForAFolder() {
        LauncherActivity launcher = launcher();
        String screen = LauncherHost.describe(launcher);
        for (String control : new String[] {"[button] Interface language · English", "No game folder selected",
                "[button] Choose folder", "[button] Game language · 简体中文 (disabled)",
                "Script PAK (game folder): ./ck-gal.pak", "[button] Captions: Built-in (disabled)",
                "[on] Extra captions (disabled)", "[on] Show FPS (disabled)", "[on] Hold to skip (disabled)",
                "[on] Show top-right menu (disabled)", "[off] Test mode (unlock all) (disabled)",
                "[button] Start game (disabled)", "[button] Copy last run diagnostics"}) {
            // Appending a newline makes each entry match a whole line of the description, so
            // "Start game" cannot pass where the line continues with " (disabled)".
            assertTrue(control, screen.contains(control + "\n"));
        }
        assertEquals("Choose a game folder first.", status(launcher));
    }

    @Test
    public void interfaceLanguageRelabelsFlipsAndIsKept() {
        LauncherActivity launcher = launcher();
        LauncherHost.find(launcher, "Interface language").performClick();
        // The same index picks the dialog item and the LauncherText table, so expected strings
        // come from that table instead of literals.
        int arabic = java.util.Arrays.asList(LauncherText.names()).indexOf("العربية");
        choose(arabic);
        LauncherText ui = LauncherText.at(arabic);
        assertEquals(ui.text(LauncherText.Key.START), text(launcher, ui.text(LauncherText.Key.START)));
        assertEquals(ui.text(LauncherText.Key.NEED_FOLDER), status(launcher));
        assertEquals(View.LAYOUT_DIRECTION_RTL, page(launcher).getLayoutDirection());

        // A second launcher built from scratch must keep the Arabic labels and right-to-left
        // layout, which shows the interface language is stored.
        LauncherActivity again = launcher();
        assertEquals(ui.text(LauncherText.Key.START), text(again, ui.text(LauncherText.Key.START)));
        assertEquals(View.LAYOUT_DIRECTION_RTL, page(again).getLayoutDirection());
        LauncherHost.find(again, ui.text(LauncherText.Key.UI_LANGUAGE)).performClick();
        // The dialog is shown through the looper, so idling first lets its window exist before the
        // direction of its decor view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_RTL, dialog.getLayoutDirection());
    }

    @Test
    public void gameFolderIsPreparedKeptAndAskedForAgainWithoutAGrant() throws Exception {
        LauncherActivity launcher = picked();
        assertEquals(game.getName(), text(launcher, "Game"));
        assertTrue(new File(game, LaunchSettings.FILE).isFile());
        assertTrue(LauncherHost.find(launcher, "Start game").isEnabled());

        // A third archive added after picking is counted by the next launcher, so the scan runs
        // each time a launcher prepares the folder.
        write("IC/extra.pak", "extra");
        LauncherActivity again = launcher();
        assertEquals("Found 3 archives.", status(again));

        LauncherHost.find(again, "Choose folder").performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled; folder unchanged.", status(again));
        assertEquals(game.getName(), text(again, "Game"));

        Uri tree = ExternalStorageProvider.tree(game);
        // Dropping the persisted grant must make the saved folder unusable on the next launch,
        // with Start disabled rather than a crash.
        RuntimeEnvironment.getApplication().getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        LauncherActivity lost = launcher();
        assertEquals("Operation failed: No read and write access to the game folder\n"
                + "Grant read/write access to the game folder again.", status(lost));
        assertFalse(LauncherHost.find(lost, "Start game").isEnabled());

        // A folder picked while the launcher was recreated arrives as onCreate prepares the saved one.
        LauncherHost.find(lost, "Choose folder").performClick();
        int picker = shadowOf(lost).getNextStartedActivityForResult().requestCode;
        // The new launcher is only created and started, so the picker result arrives before
        // postCreate and resume prepare the saved folder.
        ActivityController<LauncherActivity> recreated = Robolectric.buildActivity(LauncherActivity.class).create().start();
        // The IC subfolder holds voice.PAK and extra.pak, so "Found 2 archives." proves the new
        // pick won over the saved folder.
        shadowOf(recreated.get()).callOnActivityResult(picker, Activity.RESULT_OK, new Intent()
                .setData(ExternalStorageProvider.tree(new File(game, "IC"))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        LauncherHost.settle(recreated.postCreate(null).resume().visible().get());
        assertEquals("Found 2 archives.", status(recreated.get()));
    }

    @Test
    public void launchSettingsAreSavedInTheFolder() throws Exception {
        LauncherActivity launcher = picked();
        LauncherHost.find(launcher, "Test mode").performClick();
        LauncherHost.settle(launcher);
        assertEquals("Saved for next launch.", status(launcher));
        assertTrue(saved().enabled(LaunchProfile.TEST_MODE));
        // Show FPS starts on, so one click turns it off and the file must drop FPS.
        LauncherHost.find(launcher, "Show FPS").performClick();
        LauncherHost.settle(launcher);
        assertFalse(saved().enabled(LaunchProfile.FPS));
    }

    @Test
    public void oldPreferencesAreImportedWhenTheSameFolderIsPreparedAgain() throws Exception {
        Uri tree = ExternalStorageProvider.tree(game);
        Context context = RuntimeEnvironment.getApplication();
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Writes the older preference keys directly, pointing at the same tree that already has a
        // persisted grant.
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putString("resource-tree",
                tree.toString()).putBoolean("show-fps", false).putBoolean("test-mode", true).commit();
        assertEquals("Found 2 archives.", status(launcher()));
        // Test mode comes from the old keys and FPS is gone because show-fps was false. Long press
        // and Chinese subtitles match their default on state.
        assertEquals(LaunchProfile.LONG_PRESS | LaunchProfile.TEST_MODE | LaunchProfile.CHINESE_SUBTITLES,
                saved().flags);
    }

    @Test
    public void gameLanguageFollowsScriptAndFont() throws Exception {
        LauncherActivity launcher = picked();
        LauncherHost.find(launcher, "Game language").performClick();
        // The language constant doubles as the dialog position, so ENGLISH selects the English
        // row.
        choose(LaunchProfile.ENGLISH);
        LauncherHost.settle(launcher);
        assertEquals("[button] Game language · English", "[button] " + text(launcher, "Game language"));
        assertEquals("Script PAK (game folder): ./script/ · IC/script/ · en.pak\n"
                + "Font PAK (game folder): ./fnt/ · en.pak / fon_en.pak", text(launcher, "Script PAK"));
        assertEquals(LaunchProfile.ENGLISH, saved().language);
    }

    private String pickCaptions(LauncherActivity launcher, Uri document, int flags) {
        LauncherHost.find(launcher, "Captions:").performClick();
        // Item 1 is the external source, which opens a document picker. A null document stands for
        // the user cancelling it.
        choose(1);
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(launcher).receiveResult(picker, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                document == null ? null : new Intent().setData(document).addFlags(flags));
        LauncherHost.settle(launcher);
        return status(launcher);
    }

    @Test
    public void captionSourceIsValidatedGrantedAndSaved() throws Exception {
        LauncherActivity launcher = picked();
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        Uri captions = ExternalStorageProvider.document(write("sub.yaml", "a: 1\nb: 2\n"));
        // "a: 1\nb: 2\n" is ten bytes across two newline-terminated lines, giving the counts in
        // the message.
        assertEquals("Captions enabled: 2 lines, 10 bytes", pickCaptions(launcher, captions, grant));
        assertEquals(captions.toString(), saved().subtitle);
        assertEquals("Captions: External", text(launcher, "Captions:"));
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions()
                .stream().anyMatch(permission -> permission.getUri().equals(captions)));

        assertEquals("Captions not enabled: 外置字幕文件为空",
                pickCaptions(launcher, ExternalStorageProvider.document(write("empty.yaml", "")), grant));
        // 1_048_577 bytes is one byte over 1 MiB (1_048_576), so the smallest oversized file is
        // refused.
        assertEquals("Captions not enabled: 外置字幕不能超过 1 MiB", pickCaptions(launcher,
                ExternalStorageProvider.document(write("big.yaml", "x".repeat(1_048_577))), grant));
        File binary = write("bad.yaml", "");
        // 0xC3 opens a two-byte UTF-8 sequence, and '\n' cannot continue it, so the bytes are not
        // valid UTF-8.
        Files.write(binary.toPath(), new byte[] {'a', (byte) 0xc3, '\n'});
        assertEquals("Captions not enabled: Caption file is not UTF-8 text",
                pickCaptions(launcher, ExternalStorageProvider.document(binary), grant));
        assertEquals("Captions not enabled: Caption file contains a NUL byte", pickCaptions(launcher,
                ExternalStorageProvider.document(write("nul.yaml", "a\0b")), grant));
        // A file: URI is refused even for readable content, because only a document URI with
        // persistent read access is accepted.
        assertEquals("Captions not enabled: Choose a local sub.yaml / Todokanai with persistent read access.",
                pickCaptions(launcher, Uri.fromFile(binary), grant));
        // Each refused or cancelled pick leaves the first good caption source saved.
        assertEquals("Cancelled; captions unchanged.", pickCaptions(launcher, null, 0));
        assertEquals(captions.toString(), saved().subtitle);

        write("sub.yaml", "");
        // Emptying the saved caption file makes Start check it again and fail, so start returns
        // null once the status stops ending in "…".
        assertNull(start(launcher));
        assertEquals("Operation failed: 外置字幕文件为空", status(launcher));

        LauncherHost.find(launcher, "Captions:").performClick();
        // Item 0 returns to built-in captions and clears the stored source to an empty string.
        choose(0);
        LauncherHost.settle(launcher);
        assertEquals("", saved().subtitle);
        assertEquals("Captions: Built-in", text(launcher, "Captions:"));
    }

    @Test
    public void diagnosticsAreMissingUntilAGameExitsNormally() {
        LauncherActivity launcher = picked();
        LauncherHost.find(launcher, "Copy last run diagnostics").performClick();
        LauncherHost.settle(launcher);
        assertEquals("No diagnostics yet. Exit the game normally and retry.", status(launcher));

        LauncherHost.find(launcher, "Test mode").performClick();
        LauncherHost.settle(launcher);
        // The game is destroyed without finish(), which is treated as an abnormal exit and leaves
        // no diagnostics.
        Robolectric.buildActivity(Wa2Activity.class, start(launcher)).setup().pause().stop().destroy();
        back();
        LauncherHost.find(launcher, "Copy last run diagnostics").performClick();
        LauncherHost.settle(launcher);
        assertEquals("No diagnostics yet. Exit the game normally and retry.", status(launcher));

        ActivityController<Wa2Activity> game = Robolectric.buildActivity(Wa2Activity.class, start(launcher)).setup();
        // Calling finish() before destroy counts as a normal exit, after which the launcher can
        // copy diagnostics.
        game.get().finish();
        game.pause().stop().destroy();
        back();
        LauncherHost.find(launcher, "Copy last run diagnostics").performClick();
        LauncherHost.settle(launcher);
        assertEquals("Diagnostics copied.", status(launcher));
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("WA2 1.0\nAndroid "));
        // The default game language adds "--language zh-CN" after the test-mode flag.
        assertTrue(copied, copied.contains("Arguments: --test-mode --language zh-CN\n"));
    }

    @Test
    public void startOpensTheGameWithTheSavedProfile() throws Exception {
        LauncherActivity launcher = picked();
        LauncherHost.find(launcher, "Test mode").performClick();
        LauncherHost.settle(launcher);
        LauncherHost.find(launcher, "Game language").performClick();
        choose(LaunchProfile.ENGLISH);
        LauncherHost.settle(launcher);
        // Drains earlier output so the later check sees only what the game start printed.
        printed();
        Intent intent = start(launcher);
        assertEquals(Wa2Activity.class.getName(), intent.getComponent().getClassName());
        // The status keeps its "Starting…" text after the intent is sent, since the launcher is
        // not resumed yet.
        assertEquals("Starting…", status(launcher));
        Robolectric.buildActivity(Wa2Activity.class, intent).setup();
        assertTrue(printed().contains("SDL main --test-mode --language en-US\n"));

        write("IC/extra.pak", "extra");
        // Resuming the launcher rescans the folder, so the archive added while the game ran is
        // counted.
        back();
        assertEquals("Found 3 archives.", status(launcher));

        new File(game, "data.pak").delete();
        new File(game, "IC/voice.PAK").delete();
        new File(game, "IC/extra.pak").delete();
        // With every archive deleted, Start fails before any intent is sent and reports that no
        // PAK is left.
        assertNull(start(launcher));
        assertEquals("Operation failed: The game folder holds no PAK archive", status(launcher));
    }
}
