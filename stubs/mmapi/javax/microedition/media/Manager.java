// Stand-in for JSR-135 (MMAPI), which is not served. It comes ahead of MicroEmulator's Manager on
// the classpath, whose createPlayer(String) returns null: a "capture://" locator gives a camera
// whose VideoControl snapshot is a real JPEG.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;
import org.microemu.midp.media.BasicPlayer;

public final class Manager
{
    private Manager() { }

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        // A null locator gets a MediaException here, unlike MMAPI, which throws
        // IllegalArgumentException.
        if (locator == null || !locator.startsWith("capture://"))
            throw new MediaException("Unsupported locator: " + locator);
        return new Camera();
    }

    private static final class Camera extends BasicPlayer implements VideoControl
    {
        public Control[] getControls() { return new Control[] { this }; }

        public Control getControl(String type)
        {
            return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
        }

        public String getContentType() { return "video/x-capture"; }

        public void close() { setState(CLOSED); }

        /**
         * Returns null for every mode, unlike MMAPI, whose USE_GUI_PRIMITIVE mode returns a GUI
         * object.
         */
        public Object initDisplayMode(int mode, Object arg) { return null; }

        public void setDisplayLocation(int x, int y) { }

        public void setDisplaySize(int width, int height) { }

        public void setDisplayFullScreen(boolean fullScreenMode) { }

        public void setVisible(boolean visible) { }

        /**
         * imageType is ignored; every call returns the same 320×240 JPEG.
         */
        public byte[] getSnapshot(String imageType) throws MediaException
        {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.ORANGE);
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.DARK_GRAY);
            g.fillOval(110, 70, 100, 100);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(image, "jpg", out); }
            catch (IOException e) { throw new MediaException(e.toString()); }
            return out.toByteArray();
        }
    }
}
