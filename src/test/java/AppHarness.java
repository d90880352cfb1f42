import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: the API server stand-in on a free port, and MicroEmulator headless running the
// MIDlet Apelsinki in this JVM, driven through its own screens, commands, rows and keys.
// The MIDlet is loaded by MicroEmulator's MIDlet class loader (fresh statics on every start), so
// reach its fields through get(...), not through a cast to Apelsinki.
final class AppHarness
{
    static final long TIMEOUT = 10000;

    final ApiServer server;
    // Temporary root of the phone's file system (JSR-75); its folder c/photos is fileconn.dir.photos.
    final File root;
    final File photos;
    private final File jad;
    // Record stores live in memory for the harness's life: kept across restart(), fresh per harness.
    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private MIDlet midlet;

    AppHarness(Reader seed) throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = new ApiServer(port, seed);
        server.start();
        root = File.createTempFile("apelsinki", "");
        root.delete();
        photos = new File(root, "c/photos");
        photos.mkdirs();
        jad = new File(root, "Apelsinki.jad");
        try (FileWriter w = new FileWriter(jad))
        {
            w.write("MIDlet-1: Apelsinki, /ic.png, Apelsinki\nMIDlet-Name: Apelsinki\nMIDlet-Vendor: Apelsinki\n"
                    + "MIDlet-Version: 1.0.0\nApelsinki-Base: " + base() + "\n");
        }
        MIDletSystemProperties.setProperty("fileconn.dir.photos", "file:///c/photos/");
        MIDletSystemProperties.setProperty("supports.video.capture", "true");
        try { launch(); }
        catch (Exception | Error e) { stop(); throw e; }
    }

    private void launch() throws Exception
    {
        Headless headless = new Headless();
        Common emulator = (Common) get(headless, "emulator");
        emulator.setRecordStoreManager(rms);
        emulator.initParams(new ArrayList<Object>(Arrays.asList("Apelsinki", "--propertiesjad", jad.getPath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // What --impl org.microemu.cldc.file.FileSystem does, with the file system under root.
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", root.getPath() + "/");
        emulator.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !"Apelsinki".equals(midlet.getClass().getName()))
            throw new AssertionError("Apelsinki did not start: " + midlet);
        waitFor(d -> true);
    }

    // The tests' own seed data, src/test/resources/seed.txt, and these lines after it.
    static Reader seed(String... more) throws IOException
    {
        try (InputStream in = AppHarness.class.getResourceAsStream("/seed.txt"))
        {
            return new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n" + String.join("\n", more));
        }
    }

    // The stand-in's API root, the app's Apelsinki-Base.
    String base() { return "http://localhost:" + server.getPort() + "/j/"; }

    // The stand-in's HTTP API as the user, in a fresh login with the seed's password (login + "123"):
    // GETs <base><name>?t=<session>&<query>, or POSTs the form body when there is one. The reply, which must be OK.
    String api(String login, String name, String query, String body) throws Exception
    {
        String reply = http(name + "?t=" + session(login) + "&" + query, body);
        assertTrue(reply, reply.startsWith("OK\n"));
        return reply;
    }

    // A fresh session of the user's, from the API's login.
    String session(String login) throws Exception
    {
        return http("login", "login=" + login + "&password=" + login + "123").split("\n")[1].split("\\|")[3];
    }

    // One request to <base><path>: a POST of the form body when there is one, else a GET; the reply.
    String http(String path, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    // Logs in through the login form, «Запомнить меня» as given; returns the main list.
    List login(String login, String password, boolean remember) throws Exception
    {
        Form form = (Form) waitForTitle("Мандаринки: вход");
        fill("Логин, e-mail или телефон:", login);
        fill("Пароль:", password);
        onUi(() -> ((ChoiceGroup) form.get(2)).setSelectedIndex(0, remember));
        command("Войти");
        return (List) waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
    }

    MIDlet midlet() { return midlet; }

    // False once the MIDlet has been destroyed (notifyDestroyed or stop).
    boolean running() { return MIDletBridge.getMIDletContext(midlet) != null; }

    // Stops the MIDlet as the phone would (destroyApp) and starts a new one; RMS is kept.
    void restart() throws Exception
    {
        stopMidlet();
        launch();
    }

    // For @After: the MIDlet, the server and the temporary folder.
    void stop()
    {
        stopMidlet();
        server.stop();
        delete(root);
    }

    private void stopMidlet()
    {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (context == null) return;
        try { context.getMIDletAccess().destroyApp(true); } catch (Throwable ignored) { }
        MIDletBridge.destroyMIDletContext(context);
    }

    Displayable current() { return running() ? Display.getDisplay(midlet).getCurrent() : null; }

    // Polls until the current screen satisfies the condition; fails after TIMEOUT.
    Displayable waitFor(Predicate<Displayable> condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        Displayable d = current();
        while (d == null || !condition.test(d))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; current screen: " + (d == null ? null : d.getClass().getName() + " «" + d.getTitle() + "»"));
            Thread.sleep(50);
            d = current();
        }
        return d;
    }

    Displayable waitForTitle(String title) throws InterruptedException
    {
        return waitFor(d -> title.equals(d.getTitle()));
    }

    interface Step { void run() throws Exception; }

    // Runs the step until it passes: a reply may still change the screen or its commands, and a
    // notice (Alert) may cover it for a moment.
    static void soon(Step step) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true)
            try { step.run(); return; }
            catch (AssertionError | ClassCastException e) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(50); }
    }

    // Fires the current screen's command with this label, as its soft key does.
    void command(String label) throws Exception { soon(() -> fireCommand(label)); }

    private void fireCommand(String label) throws Exception
    {
        Displayable d = current();
        for (Object c : commands(d))
            if (label.equals(((Command) c).getLabel()))
            {
                CommandListener l = (CommandListener) call(d, Displayable.class, "getCommandListener");
                onUi(() -> l.commandAction((Command) c, d));
                return;
            }
        throw new AssertionError("no command «" + label + "» on «" + d.getTitle() + "»");
    }

    // The screen's commands (MicroEmulator keeps them in Displayable).
    static Vector<?> commands(Displayable d) throws Exception
    {
        return (Vector<?>) call(d, Displayable.class, "getCommands");
    }

    // Fires an item command with this label, of the first item on the current Form that has one.
    void itemCommand(String label) throws Exception { soon(() -> fireItemCommand(label)); }

    private void fireItemCommand(String label) throws Exception
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            for (Object c : (Vector<?>) get(item, "commands"))
                if (label.equals(((Command) c).getLabel()))
                {
                    ItemCommandListener l = (ItemCommandListener) get(item, "commandListener");
                    onUi(() -> l.commandAction((Command) c, item));
                    return;
                }
        }
        throw new AssertionError("no item command «" + label + "» on «" + form.getTitle() + "»");
    }

    // Selects the first row of the current List that starts with the text, and fires the list's
    // select command (List.SELECT_COMMAND unless the list set another).
    void select(String row) throws Exception { soon(() -> selectRow(row)); }

    private void selectRow(String row) throws Exception
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(row))
            {
                select(i);
                return;
            }
        throw new AssertionError("no row «" + row + "» on «" + list.getTitle() + "»");
    }

    void select(int index) throws Exception
    {
        List list = (List) current();
        Command select = (Command) get(list, "selCommand");
        CommandListener l = (CommandListener) call(list, Displayable.class, "getCommandListener");
        onUi(() -> {
            list.setSelectedIndex(index, true);
            if (select != null && l != null) l.commandAction(select, list);
        });
    }

    // Presses and releases a key (a Canvas key code such as Canvas.KEY_NUM5 or '5').
    void key(int keyCode) throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        onUi(() -> { });
    }

    // Types into the TextField with this label on the current Form, or into the current TextBox.
    void fill(String label, String text) throws Exception
    {
        Displayable d = current();
        if (d instanceof TextBox)
        {
            onUi(() -> ((TextBox) d).setString(text));
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel()))
            {
                TextField field = (TextField) form.get(i);
                onUi(() -> field.setString(text));
                return;
            }
        throw new AssertionError("no field «" + label + "» on «" + form.getTitle() + "»");
    }

    // Runs the action on the MIDlet's event thread, as MicroEmulator runs the user's input, and
    // waits for it; whatever it throws is thrown here.
    void onUi(Runnable action) throws Exception
    {
        Throwable[] thrown = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try { action.run(); } catch (Throwable t) { thrown[0] = t; }
            synchronized (done) { done[0] = true; done.notifyAll(); }
        });
        synchronized (done)
        {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!done[0] && System.currentTimeMillis() < end) done.wait(100);
        }
        if (!done[0]) throw new AssertionError("event thread busy for " + TIMEOUT + " ms");
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
    }

    // Reads a field, private or not, declared by the object's class or a superclass.
    static Object get(Object target, String name) throws Exception
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f.get(target);
                }
        throw new NoSuchFieldException(name);
    }

    private static Object call(Object target, Class<?> owner, String name) throws Exception
    {
        Method m = owner.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
