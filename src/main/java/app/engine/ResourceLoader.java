package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads resources from the MIDlet jar and keeps the preloaded ones until they are released.
 *
 * <p>An archive (.ajo) holds several resources in one jar entry:
 * <pre>
 *   short count;
 *   for each:
 *     UTF name;          (DataInput.readUTF)
 *     int length;
 *     byte data[length];
 * </pre>
 * {@link #openArchive} makes the next load read from the archive. The archive is read forward
 * and closed once an entry is taken, so a second entry needs {@link #reloadArchive}.
 */
public final class ResourceLoader {

    /**
     * Created on first use by getInstance.
     */
    private static ResourceLoader instance;

    // Preloaded resources by name
    private Hashtable cache = new Hashtable();

    // Name of the archive that the next load reads, or null
    private String archive;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public void openArchive(String name) {
        archive = name;
    }

    public void reloadArchive(String name) {
        openArchive(name);
    }

    /** Reads each resource into memory, showing the loading progress. */
    public void preload(String[] names) {
        for (int i = 0; i < names.length; i++) {
            byte[] data = loadBytes(names[i]);
            if (data != null) {
                cache.put(names[i], data);
            }
            // Called once for each name, even a missing one, so the progress counts names.
            PinballCanvas.startLoad();
        }
    }

    public void release(String name) {
        cache.remove(name);
    }

    public void releaseAll() {
        cache.clear();
    }

    public void reset() {
        releaseAll();
        archive = null;
    }

    /** Returns null when the resource is absent. */
    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /** Returns null when the resource is absent. */
    public byte[] loadBytes(String name) {
        // A cache hit returns before the archive is looked at, so a pending openArchive still
        // applies to the next load.
        byte[] data = (byte[]) cache.get(name);
        if (data != null) {
            return data;
        }
        try {
            if (archive != null) {
                DataInputStream dis = new DataInputStream(open(archive));
                // Cleared before reading, so one openArchive serves a single load.
                archive = null;
                int count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    String entry = dis.readUTF();
                    // Every entry is read in full, even one that is not wanted, to reach the next
                    // entry.
                    data = new byte[dis.readInt()];
                    dis.readFully(data);
                    if (entry.equals(name)) {
                        dis.close();
                        return data;
                    }
                }
                dis.close();
            }
            // A name not found in the archive is then loaded as a jar entry of its own.
            InputStream in = open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // A missing entry, made into an exception by open, also ends here as null.
            return null;
        }
    }

    private InputStream open(String name) throws Exception {
        // The leading slash makes the name relative to the jar root, not to this package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new Exception(name);
        }
        return in;
    }
}
