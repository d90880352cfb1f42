import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Full-screen camera preview. The capture runs on its own thread so the UI stays
// responsive while the viewfinder and the snapshot happen.
final class CameraCanvas extends Canvas implements Runnable
{
    private final Apelsinki      app;
    private Player        player;
    private VideoControl  videoControl;
    private String        status = "Включаю камеру...";
    private boolean       capturing;
    private final Font   font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    CameraCanvas(Apelsinki app)
    {
        this.app = app;
        // paint and run lay out the bars and viewfinder against the whole canvas, getWidth() by
        // getHeight().
        setFullScreenMode(true);
    }

    // Starts the camera preview on a separate thread.
    final void startCamera()
    {
        new Thread(this).start();
    }

    public final void run()
    {
        try
        {
            // Devices without video capture fall back to image capture. If that also fails, the
            // outer catch sets the status.
            try { player = Manager.createPlayer("capture://video"); }
            catch (Throwable videoUnsupported) { player = Manager.createPlayer("capture://image"); }

            player.realize();
            // If there is no VideoControl this is null, so the next call throws and the outer
            // catch reports the camera as unavailable.
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
            // Viewfinder area inside the canvas, leaving room for the two text bars.
            int textBar = font.getHeight() + 2;

            // Must precede setDisplayLocation and setDisplaySize, which are not valid until a
            // display mode is set.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            try
            {
                // For example, a font 14 high gives bars of 16, so a 320-high screen gets a
                // 288-high viewfinder starting at y = 16.
                int viewportHeight = getHeight() - 2 * textBar;
                videoControl.setDisplayLocation(0, textBar);
                videoControl.setDisplaySize(getWidth(), viewportHeight);
            }
            catch (Throwable noRotation)
            {
                // Geometry could not be set; fall back to the non-full-screen default.
                try { videoControl.setDisplayFullScreen(false); } catch (Throwable ignore) { }
            }
            videoControl.setVisible(true);
            player.start();
            // A null status makes paint leave the viewfinder area to the live video.
            status = null;
        }
        catch (SecurityException e) { status = "Нет разрешения на камеру"; }
        catch (Throwable e) { status = "Камера недоступна: " + e.toString(); }
        // Repaints on success and failure alike so the status or the cleared message shows.
        repaint();
    }

    protected final void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        int textBar = font.getHeight() + 2;

        g.setFont(font);

        // Top and bottom bars.
        g.setColor(0x000000);
        g.fillRect(0, 0, width, textBar);
        g.fillRect(0, height - textBar, width, textBar);

        // The middle is filled only when a message is shown; otherwise the video overlay covers
        // it.
        if (status != null)
        {
            // Status message centered over a blank viewfinder area.
            g.fillRect(0, textBar, width, height - 2 * textBar);
            g.setColor(0xCCCCCC);
            g.drawString(status, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }

        g.setColor(0xFFFFFF);
        g.drawString("Камера", 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFC27A);
        g.drawString(capturing ? "Снимаю..." : "Снять (5)", width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("Назад", width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void keyPressed(int keyCode)
    {
        int action = 0;
        // getGameAction can throw on key codes it does not know; action then stays 0 and only the
        // raw codes below match.
        try { action = getGameAction(keyCode); } catch (Throwable ignore) { }

        // Device soft/back/clear key codes and # leave the camera.
        if (keyCode == -7 || keyCode == -22 || keyCode == 22
                || keyCode == -8 || keyCode == -11 || keyCode == KEY_POUND)
        {
            releasePlayer();
            // A null result tells the app the camera was left without a photo.
            app.onPhotoCaptured(null);
        }
        else if ((action == Canvas.FIRE || keyCode == '5') && videoControl != null && !capturing)
        {
            // Set before the thread starts so further presses are ignored and the bar shows the
            // busy label.
            capturing = true;
            repaint();
            new Thread(new SnapshotTask(this)).start();
        }
    }

    // Runs on its own thread — getSnapshot can take a while and must not block
    // the UI. Tries each snapshot encoding in turn until one yields data.
    private void captureSnapshot()
    {
        byte[] jpeg = null;
        String[] chain = snapshotEncodings();
        // Tries at most three encodings and stops at the first one that returns data. A security
        // refusal ends the loop early.
        for (int i = 0; i < 3 && jpeg == null; i++)
        {
            try { jpeg = videoControl.getSnapshot(chain[i]); }
            catch (SecurityException forbidden) { status = "Нет разрешения на снимок"; break; }
            catch (Throwable unsupported) { jpeg = null; }
        }
        // Results under 100 bytes are treated as a failed capture.
        if (jpeg != null && jpeg.length >= 100)
        {
            // capturing stays set and closing the player nulls videoControl, so keyPressed
            // refuses any further snapshot.
            releasePlayer();
            app.onPhotoCaptured(jpeg);
        }
        else
        {
            // Cleared only after a failed shot, so it can be retried with another press.
            capturing = false;
            // Keeps the permission message if that is why no data came back.
            if (status == null) status = "Снимок не получился";
            repaint();
        }
    }

    // Picks the widest advertised JPEG snapshot encoding no wider than 640 from
    // video.snapshot.encodings, followed by fallbacks; the last entry is null,
    // which asks for the device default.
    private static String[] snapshotEncodings()
    {
        String best = null;
        int bestW = 0;
        try
        {
            String encodings = System.getProperty("video.snapshot.encodings");
            int from = 0;
            while (encodings != null && from < encodings.length())
            {
                // The property is a space-separated list of specs.
                int to = encodings.indexOf(' ', from);
                if (to < 0) to = encodings.length();
                String spec = encodings.substring(from, to);
                from = to + 1;
                // Only JPEG specs are considered.
                if (spec.indexOf("jpeg") < 0 && spec.indexOf("jpg") < 0) continue;
                int w = 0;
                int p = spec.indexOf("width=");
                if (p >= 0)
                {
                    int e = spec.indexOf('&', p);
                    // p + 6 skips "width=". For example, "encoding=jpeg&width=320&height=240"
                    // yields "320".
                    String num = spec.substring(p + 6, e < 0 ? spec.length() : e);
                    w = TextUtils.parseIntSafe(num);
                }
                // Using >= lets a later spec of equal width win. A spec with no width keeps w = 0
                // and can still be picked.
                if (w <= 640 && w >= bestW) { bestW = w; best = spec; }
            }
        }
        catch (Throwable ignore) { }
        // Order: best advertised spec, then a fixed 640x480 request, then null for the device
        // default.
        if (best != null) return new String[] { best, "encoding=jpeg&width=640&height=480", null };
        return new String[] { "encoding=jpeg&width=640&height=480", "encoding=jpeg", null };
    }

    private void releasePlayer()
    {
        // Close errors are ignored; the fields are cleared regardless.
        try { if (player != null) player.close(); } catch (Throwable ignore) { }
        player = null;
        videoControl = null;
    }

    // Lets SnapshotTask reach the private snapshot logic.
    static void runSnapshot(CameraCanvas canvas)
    {
        canvas.captureSnapshot();
    }
}
