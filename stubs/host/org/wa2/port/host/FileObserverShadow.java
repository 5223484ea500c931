// Stand-in for the kernel's close-after-write notice to android.os.FileObserver, which Robolectric's
// FileObserver can't watch: closeWrite(file) tells the observers that watch that file.
package org.wa2.port.host;

import android.os.FileObserver;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class FileObserverShadow {
    private static final Map<String, FileObserver> WATCHING = new ConcurrentHashMap<>();
    @RealObject private FileObserver real;
    private String path;

    @Implementation
    protected void __constructor__(String path, int mask) {
        this.path = path;
    }

    @Implementation
    protected void startWatching() {
        WATCHING.put(path, real);
    }

    @Implementation
    protected void stopWatching() {
        WATCHING.remove(path, real);
    }

    /** The file was closed after writing. */
    public static void closeWrite(File file) {
        FileObserver observer = WATCHING.get(file.getPath());
        if (observer != null) observer.onEvent(FileObserver.CLOSE_WRITE, file.getName());
    }
}
