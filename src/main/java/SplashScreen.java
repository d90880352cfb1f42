/*
 * A splash canvas. The constructor starts a thread that, every 250 ms while the canvas is shown,
 * advances frame and requests a repaint, until stop clears the volatile running flag. paint draws
 * a gradient background, an optional logo, a banner or a fallback title, the statusText line, a
 * row of five dots whose highlight follows frame, and a footer line at the bottom edge.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Экран загрузки: логотип, баннер или название, строка состояния
 * и бегущие точки.
 */
final class SplashScreen extends Canvas implements Runnable {
    private final Image logo;
    private final Image banner;
    private int frame;
    private volatile boolean running;
    String statusText = "Загрузка...";

    SplashScreen(Image logo, Image banner, boolean fullScreen) {
        this.running = true;
        this.logo = logo;
        this.banner = banner;
        setFullScreenMode(fullScreen);
        new Thread(this).start();
    }

    /** Останавливает поток анимации точек. */
    final void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            // Frames advance only while the canvas is visible, so the animation pauses under
            // another screen while the thread keeps polling.
            if (isShown()) {
                frame++;
                repaint();
            }
            try { Thread.sleep(250); } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // Фон — вертикальный градиент от белого к светло-персиковому.
        for (int y = 0; y < h; y++) {
            // t runs from 0 at the top to just under 255 at the bottom; at t = 254 the colour is
            // (255, 228, 186).
            int t = y * 255 / h;
            g.setColor(255, 255 - t * 28 / 255, 255 - t * 70 / 255);
            g.drawLine(0, y, w, y);
        }

        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int smallHeight = small.getHeight();

        // Логотип — только на экранах высотой от 150 точек, баннер — если помещается по ширине.
        boolean showLogo = logo != null && h >= 150;
        boolean showBanner = banner != null && banner.getWidth() <= w;

        // Блок центрируется по высоте, но не ближе 2 точек к верхнему краю.
        int y = (h - smallHeight - 4
                - ((showLogo ? logo.getHeight() + 8 : 0)
                        + (showBanner ? banner.getHeight() + 10 : 0)
                        + smallHeight + 4 + 6)) / 2;
        // Example: with h = 200, no logo or banner and a 14-point small font, y = (200 - 14 - 4 -
        // 24) / 2 = 79.
        if (y < 2) {
            y = 2;
        }

        if (showLogo) {
            g.drawImage(logo, w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += logo.getHeight() + 8;
        }
        if (showBanner) {
            g.drawImage(banner, w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += banner.getHeight() + 10;
        } else {
            g.setColor(0xe86e00);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("Читалка", w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += g.getFont().getHeight() + 6;
        }
        // Строка состояния.
        g.setFont(small);
        g.setColor(0x996633);
        g.drawString(statusText, w / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += smallHeight + 4;

        // Бегущие точки: активная меняет цвет, создавая движение.
        for (int i = 0; i < 5; i++) {
            // With a tick every 250 ms, the highlight moves one dot right per tick and wraps after
            // five, completing a cycle in 1.25 s.
            g.setColor(i == frame % 5 ? 0xf07800 : 0xffd6a8);
            g.fillRect(w / 2 - 34 + i * 14, y, 10, 6);
        }

        g.setColor(0xb08860);
        g.drawString("mobile-reader.example", w / 2, h - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
