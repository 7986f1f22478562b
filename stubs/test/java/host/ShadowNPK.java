/*
 * Stand-in for the NPK native library (androidnpk2) behind NPK: a package is a plain zip file
 * whose entries are the entities; keys are accepted and not used. One handle table serves NPK and
 * SSNPK (see ShadowSSNPK).
 */
package host;

import kr.co.sysavan.android_npk2.NPK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NPK.class)
public class ShadowNPK {
    private static final class Entity {
        final ZipFile zip;
        final ZipEntry entry;

        Entity(ZipFile zip, ZipEntry entry) {
            this.zip = zip;
            this.entry = entry;
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, ZipFile> packages = new ConcurrentHashMap<>();
    private static final Map<Long, Entity> entities = new ConcurrentHashMap<>();

    /** Opens a readable zip and returns its handle; 0 when it isn't one. */
    static long open(String fullPath) {
        try {
            long h = nextHandle.getAndIncrement();
            packages.put(h, new ZipFile(fullPath));
            return h;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static long openNPKPackage(String fullPath, int k1, int k2, int k3, int k4) {
        return open(fullPath);
    }

    @Implementation
    protected static void closeNPKPackage(long pkgHandle) {
        ZipFile zip = packages.remove(pkgHandle);
        if (zip == null) return;
        entities.values().removeIf(e -> e.zip == zip);
        try {
            zip.close();
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected static long getEntity(long pkgHandle, String path) {
        ZipFile zip = packages.get(pkgHandle);
        ZipEntry entry = zip == null ? null : zip.getEntry(path);
        if (entry == null || entry.isDirectory()) return 0;
        long h = nextHandle.getAndIncrement();
        entities.put(h, new Entity(zip, entry));
        return h;
    }

    @Implementation
    protected static int getEntitySize(long entityHandle) {
        Entity e = entities.get(entityHandle);
        return e == null ? -1 : (int) e.entry.getSize();
    }

    @Implementation
    protected static int getEntityReadySize(long entityHandle) {
        return getEntitySize(entityHandle);
    }

    /** Reads up to size bytes from the entity's position offset into outBytes; -1 past its end. */
    @Implementation
    protected static int readEntity(long entityHandle, byte[] outBytes, int offset, int size) {
        Entity e = entities.get(entityHandle);
        if (e == null || offset >= e.entry.getSize()) return -1;
        try (InputStream in = e.zip.getInputStream(e.entry)) {
            in.skipNBytes(offset);
            return in.readNBytes(outBytes, 0, Math.min(size, outBytes.length));
        } catch (IOException ex) {
            return -1;
        }
    }

    /** Where the entity's data starts in the package file: after its zip local header. */
    @Implementation
    protected static int getEntityOffsetInPackage(long entityHandle) {
        Entity e = entities.get(entityHandle);
        if (e == null) return -1;
        try {
            byte[] file = Files.readAllBytes(new File(e.zip.getName()).toPath());
            byte[] name = e.entry.getName().getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i + 30 + name.length <= file.length; i++) {
                if (file[i] == 'P' && file[i + 1] == 'K' && file[i + 2] == 3 && file[i + 3] == 4
                        && le16(file, i + 26) == name.length
                        && new String(file, i + 30, name.length, StandardCharsets.UTF_8).equals(e.entry.getName())) {
                    return i + 30 + name.length + le16(file, i + 28);
                }
            }
        } catch (IOException ignored) {
        }
        return -1;
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }
}
