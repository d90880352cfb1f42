import javax.microedition.lcdui.Image;

// Startup worker: cuts the 16x16 icons out of /ic.png, waits out the splash
// delay, then shows the login form or, with a saved session, the main list.
final class SplashLoader implements Runnable
{
    private final Apelsinki  app;

    SplashLoader(Apelsinki app)
    {
        this.app = app;
    }

    public final void run()
    {
        try
        {
            Image sheet = Image.createImage("/ic.png");
            for (int i = 0; i < 26; i++)
            {
                // Icons sit in one row of 16-pixel tiles, so icon i starts at x = i*16 (icon 3 at
                // x = 48).
                app.icons[i] = Image.createImage(sheet, i << 4, 0, 16, 16, 0);
            }
        }
        catch (Throwable ignored) { /* missing icons are ignored */ }

        // Runs whether or not any icons were cut, since a failed sheet load is swallowed above.
        app.ensureSectionList();

        try { Thread.sleep(1300); } catch (InterruptedException ignored) { }

        app.splashScreen.stop();
        if (app.sessionId == null)
        {
            app.showLoginForm();
        }
        else
        {
            app.showScreen(app.mainList);
            app.requestProfile();
            app.startRefreshTimer();
        }
        app.splashScreen = null;
    }
}
