import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// JSR-75 file I/O: where photos live on the device and how to walk the
// filesystem. The streaming-upload cursor (open/skip/read/close) sits here too.
final class FileUtils
{
    /**
     * A single shared cursor, so only one upload stream can be open at a time. openAt closes the
     * previous one.
     */
    private static FileConnection connection;
    private static InputStream    input;
    private static long           position;

    // Returns the photos directory with a trailing slash, or null if unset,
    // not a file:/// URL, or the device doesn't expose the property.
    static String getPhotosDir()
    {
        try
        {
            String root = System.getProperty("fileconn.dir.photos");
            if (root == null || !root.startsWith("file:///")) return null;
            return root.endsWith("/") ? root : root + "/";
        }
        // No fileconn.dir.photos on this device.
        catch (Throwable ignored) { }
        return null;
    }

    // Lists folders and image files at path: folders first, then images.
    // Empty path = FS roots.
    static Vector listFiles(String path) throws IOException
    {
        Vector result = new Vector();
        Vector images = new Vector();

        if (path.length() == 0)
        {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements())
            {
                // Roots become file URLs that can be passed straight back in as a path.
                result.addElement("file:///" + roots.nextElement());
            }
            return result;
        }

        // path must be a directory URL ending in '/', because entry names are appended to it
        // unchanged.
        FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
        try
        {
            Enumeration names = fc.list();
            while (names.hasMoreElements())
            {
                String entry = (String) names.nextElement();
                if (entry.endsWith("/"))
                {
                    // Directory names from list() end in '/'.
                    result.addElement(path + entry);  // folder
                }
                else if (isImageFile(entry))
                {
                    images.addElement(path + entry);  // collect, sort, append
                }
            }
        }
        finally
        {
            // Closed even when list() throws.
            fc.close();
        }

        // Insertion sort, descending by case-insensitive name.
        for (int i = 1; i < images.size(); i++)
        {
            String key = (String) images.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((String) images.elementAt(j)).toLowerCase().compareTo(key.toLowerCase()) < 0) j--;
            // Safe because j + 1 is never past i, so the removal does not shift the target slot.
            images.removeElementAt(i);
            images.insertElementAt(key, j + 1);
        }
        for (int i = 0; i < images.size(); i++)
        {
            result.addElement(images.elementAt(i));
        }
        return result;
    }

    private static boolean isImageFile(String name)
    {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg")
            || lower.endsWith(".jpeg")
            || lower.endsWith(".png")
            || lower.endsWith(".gif")
            || lower.endsWith(".bmp");
    }

    // Returns the size of the file at path, or -1 if it can't be opened.
    static long fileSize(String path)
    {
        FileConnection fc = null;
        try
        {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            // Any failure, whether opening or sizing, ends as -1 in the catch below.
            return fc.fileSize();
        }
        catch (Throwable e) { return -1; }
        finally
        {
            // The return value is already computed, so closing here cannot change it.
            try { if (fc != null) fc.close(); } catch (Throwable ignore) { }
        }
    }

    // ---- Upload streaming cursor ----
    // Opens path, skips forward to startPos and returns the total file size.
    // Closes any previous stream first.
    static long openAt(String path, long startPos) throws IOException
    {
        closeStream();
        connection = (FileConnection) Connector.open(path, Connector.READ);
        long total = connection.fileSize();
        input = connection.openInputStream();
        position = 0;
        // The stream is fresh, so skipping starts from position 0.
        skipTo(startPos);
        return total;
    }

    // Advances input to target absolute file position.
    static void skipTo(long target) throws IOException
    {
        while (position < target)
        {
            // skip may move fewer bytes than asked, or none.
            long s = input.skip(target - position);
            if (s <= 0)
            {
                // A zero skip falls back to one read. This keeps the loop from spinning, and EOF
                // before target throws.
                if (input.read() < 0) throw new IOException("файл короче, чем ожидалось");
                s = 1;
            }
            position += s;
        }
    }

    static boolean isOpen()        { return input != null; }
    static long     getPosition()  { return position; }

    // Reads up to the next 16 KB from the stream. Returns null on EOF.
    static byte[] readChunk() throws IOException
    {
        byte[] buf = new byte[16384];
        int got = 0;
        // read can return fewer bytes than asked, so the loop fills the buffer unless EOF comes
        // first. Only the last chunk is short. For example, a 40000-byte file gives 16384, 16384,
        // 7232, then null.
        while (got < buf.length)
        {
            int r = input.read(buf, got, buf.length - got);
            if (r < 0) break;
            got += r;
        }
        // At EOF, position is left unchanged.
        if (got == 0) return null;
        position += got;
        // A full buffer is returned as is; a short one is copied to its exact length.
        if (got == buf.length) return buf;
        byte[] out = new byte[got];
        System.arraycopy(buf, 0, out, 0, got);
        return out;
    }

    static void closeStream()
    {
        try { if (input != null) input.close(); } catch (Throwable ignore) { }
        try { if (connection != null) connection.close(); } catch (Throwable ignore) { }
        input = null;
        connection = null;
        // After closing, isOpen is false and getPosition reads 0.
        position = 0;
    }
}
