/*
 * Tests how ResourceDirectory.prepareSelection and GameDocuments treat a game folder served by
 * ExternalStorageProvider from the temporary root. Calls run on a fresh single-thread executor,
 * since prepareSelection refuses the main looper's thread. The first test covers grants, the
 * thread check, a folder without archives, case-twin archives and a stale selection. The second
 * covers case-insensitive lookup, ambiguous folders and files met where folders are needed.
 */
package org.wa2.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.wa2.port.host.ExternalStorageProvider;

public class StorageTest extends HostCase {
    private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

    private static void expect(String message, Callable<?> call) throws Exception {
        try {
            // The call's exception arrives wrapped in ExecutionException. A call that returns
            // normally reaches fail instead, whose AssertionError is not caught here.
            Executors.newSingleThreadExecutor().submit(call).get();
            fail("Expected " + message);
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith(message));
        }
    }

    private static int prepare(File folder, int flags) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return Executors.newSingleThreadExecutor()
                .submit(() -> ResourceDirectory.prepareSelection(context, ExternalStorageProvider.tree(folder), flags))
                .get();
    }

    @Test
    public void preparingNeedsAReadAndWriteGrantAndDistinctArchives() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri tree = ExternalStorageProvider.tree(game);
        // Flags 0 takes no grant, so the permission scan finds no read-and-write grant for the
        // tree.
        expect("No read and write access to the game folder",
                () -> ResourceDirectory.prepareSelection(context, tree, 0));
        // Only read is taken, so isWritePermission fails the check.
        expect("No read and write access to the game folder", () -> ResourceDirectory.prepareSelection(context,
                tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        try {
            // Run on the test thread, which is the main looper's, so the thread check throws
            // first.
            ResourceDirectory.prepareSelection(context, tree, GRANT);
            fail("Prepared on the UI thread");
        } catch (IOException e) {
            assertEquals("Game folder must be prepared off the UI thread", e.getMessage());
        }
        // Two archives: data.pak at the root and IC/voice.PAK, whose upper-case suffix still
        // matches .pak.
        assertEquals(2, prepare(game, GRANT));
        // Flags 0 passes now because the grant taken by the previous call stays persisted.
        assertEquals(2, prepare(game, 0));
        ResourceDirectory.validatePreparedSelection(context);

        File other = new File(temp.getRoot(), "Other");
        new File(other, "IC").mkdirs();
        // Preparing Other succeeds with zero archives, as its IC folder is empty; only the
        // validation refuses it.
        expect("The game folder holds no PAK archive", () -> {
            ResourceDirectory.prepareSelection(context, ExternalStorageProvider.tree(other), GRANT);
            ResourceDirectory.validatePreparedSelection(context);
            return null;
        });
        write("Data.PAK", "twin");
        // Data.PAK and data.pak differ only in case, so registering both fails before the
        // preference is written, leaving Other as the prepared tree.
        expect("Ambiguous resource archive name: ", () -> ResourceDirectory.prepareSelection(context, tree, GRANT));
        expect("The game folder is not prepared", () -> {
            // Pointing the preference at the game folder while Other stays prepared makes the two
            // trees differ.
            context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                    .putString("resource-tree", tree.toString()).commit();
            ResourceDirectory.validatePreparedSelection(context);
            return null;
        });
    }

    @Test
    public void folderNamesMatchWithoutCaseAndRefuseAmbiguityAndFilesAsFolders() throws Exception {
        write("Movie/Op.mpg", "op");
        write("script/a.txt", "a");
        write("SCRIPT/A.TXT", "A");
        write("test-mode", "not a folder");
        prepare(game, GRANT);
        GameDocuments documents = new GameDocuments(RuntimeEnvironment.getApplication().getContentResolver(),
                ExternalStorageProvider.tree(game));
        // The lookup folds case, yet the entry keeps its stored name.
        assertEquals("Op.mpg", documents.find("movie/OP.MPG").name);
        assertEquals(null, documents.find("movie/ed.mpg"));
        expect("Ambiguous game storage path: script", () -> documents.open("script/a.txt"));
        expect("Ambiguous game storage path: Script", () -> ResourceDirectory.resourceFolder("Script"));
        // child meets the existing file test-mode where a folder is needed, before anything is
        // created.
        expect("Not a folder: test-mode", () -> {
            ResourceDirectory.replaceStorage("test-mode/sys.sav", ByteBuffer.wrap(new byte[] {1}));
            return null;
        });
        expect("Not a folder: test-mode", () -> {
            ResourceDirectory.createStorageFolder("test-mode");
            return null;
        });
        // Movie is matched to the existing folder, new is created under it, then the file, written
        // with "wt".
        documents.replace("Movie/new/ed.txt", ByteBuffer.wrap("ed".getBytes()));
        assertTrue(new File(game, "Movie/new/ed.txt").isFile());
        // find returns the Movie folder, which open refuses as a file.
        expect("Not a file: Movie", () -> documents.open("movie"));
    }
}
