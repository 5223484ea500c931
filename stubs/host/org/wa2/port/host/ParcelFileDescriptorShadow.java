// Stand-in for Android's ParcelFileDescriptor.detachFd and adoptFd, which Robolectric 4.18.1 lacks: a
// detached descriptor keeps its open file here until adoptFd takes it back.
package org.wa2.port.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ParcelFileDescriptorShadow extends ShadowParcelFileDescriptor {
    private static final Map<Integer, RandomAccessFile> DETACHED = new ConcurrentHashMap<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, ReflectionHelpers.getField(this, "file"));
        // The descriptor now belongs to the caller: closing this object leaves it open.
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "file", null);
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        RandomAccessFile file = DETACHED.remove(fd);
        if (file == null) throw new IllegalArgumentException("Not a detached descriptor: " + fd);
        ParcelFileDescriptor adopted = new ParcelFileDescriptor(new FileDescriptor());
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, Shadow.extract(adopted), "file", file);
        return adopted;
    }
}
