/*
 * Checks startup and exit. The first test sees the login form, checks two of the MIDlet's fields,
 * logs in with the session saved, and after a restart expects the main list straight away with
 * live counters. The second leaves through «Выход» on the login form, restarts, and leaves again
 * from the main list, each time waiting until the MIDlet has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Start and exit.
public class StartTest
{
    private AppHarness h;

    @Before
    public void start() throws Exception { h = new AppHarness(AppHarness.seed()); }

    @After
    public void stop() { h.stop(); }

    @Test
    public void startsOnLoginFormThenOnMainListWithSavedSession() throws Exception
    {
        Form form = (Form) h.waitForTitle("Мандаринки: вход");
        // baseUrl must point at the harness's own server port.
        assertEquals("local stand-in", "http://localhost:" + h.server.getPort() + "/j/", AppHarness.get(h.midlet(), "baseUrl"));
        // Only that one icon slot is checked for being loaded.
        assertTrue(((java.lang.Object[]) AppHarness.get(h.midlet(), "icons"))[25] != null);
        // The third argument true saves the session, so the restart below skips the login form.
        h.login("anna", "anna123", true);
        h.restart();
        List main = (List) h.waitFor(d -> d instanceof List && d.getTitle().equals("Апельсинки: Анна Смирнова"));
        // The main list has twelve rows.
        assertEquals(12, main.size());
        // The saved session is live: the counters arrive from «me» (one unread dialog).
        h.waitFor(d -> ((List) d).getString(1).equals("Сообщения (1)"));
    }

    @Test
    public void exitFromLoginFormAndFromMainMenu() throws Exception
    {
        h.waitForTitle("Мандаринки: вход");
        h.command("Выход");
        waitStopped();
        // A fresh start after exit shows the login form again, here logged into without saving.
        h.restart();
        h.login("anna", "anna123", false);
        h.select("Выход");
        waitStopped();
    }

    private void waitStopped() throws Exception
    {
        // Waits until the harness reports the MIDlet no longer running.
        AppHarness.soon(() -> assertFalse("MIDlet destroyed", h.running()));
    }
}
