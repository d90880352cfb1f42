import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The new-message check, dialogs and messages, and editing or deleting a message.
// The notice after an edit or delete («Сообщение изменено» …) is not asserted: the app shows it right
// after the reloaded dialog, and MicroEmulator sets a plain screen later (queued) but an alert at
// once, so the dialog often covers the notice before a test can see it.
public class MessagesTest
{
    private AppHarness h;

    @Before
    public void start() throws Exception { h = new AppHarness(AppHarness.seed()); }

    @After
    public void stop() { h.stop(); }

    @Test
    public void newMessagePopsUpOrReloadsTheOpenDialog() throws Exception
    {
        h.login("anna", "anna123", true);
        // The first poll (8 s after login) only notes the newest incoming message.
        waitLong(() -> (Integer) AppHarness.get(h.midlet(), "lastSeenMessage") > 0);
        h.restart(); // saved session: the timer starts again, the noted message kept
        h.waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
        h.api("boris", "send", "", "u=1&text=" + URLEncoder.encode("Привет, ты где?", "UTF-8"));
        Alert popup = (Alert) waitLong(d -> d instanceof Alert && "Новое сообщение".equals(d.getTitle()));
        assertEquals("Борис Петров:\nПривет, ты где?", popup.getString());
        h.command("Открыть");
        Form dialog = (Form) h.waitFor(d -> d instanceof Form && d.getTitle().startsWith("Борис Петров"));
        assertEquals("Привет, ты где?", lastText(dialog));

        // With the dialog open, a new message reloads it instead of popping up.
        h.restart();
        h.waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
        h.select("Сообщения");
        h.waitForTitle("Сообщения");
        h.select("Борис Петров");
        Form open = (Form) h.waitFor(d -> d instanceof Form && d.getTitle().startsWith("Борис Петров"));
        h.api("boris", "send", "", "u=1&text=" + URLEncoder.encode("Ответь!", "UTF-8"));
        waitLong(d -> d == open && "Ответь!".equals(lastText(open)));
    }

    @Test
    public void dialogsOpenReplyEarlierAndFirstMessageToFriend() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Сообщения");
        List dialogs = (List) h.waitForTitle("Сообщения");
        assertEquals("Вера Ким (1)\nТы будешь в клубе?", dialogs.getString(0));
        assertEquals("Борис Петров\nПисьмо 12", dialogs.getString(1));
        h.select("Борис Петров");
        Form dialog = (Form) h.waitFor(d -> d instanceof Form && d.getTitle().startsWith("Борис Петров"));
        assertEquals("« Ранее", ((StringItem) dialog.get(0)).getText());
        assertEquals(11, dialog.size());
        assertEquals("Письмо 3", ((StringItem) dialog.get(1)).getText());
        h.command("Ранее");
        h.waitFor(d -> d == dialog && dialog.size() == 12);
        assertEquals("Письмо 1", ((StringItem) dialog.get(0)).getText());
        assertEquals("Письмо 2", ((StringItem) dialog.get(1)).getText());

        h.command("Ответить");
        h.waitFor(d -> d instanceof TextBox && d.getTitle().equals("Сообщение: Борис"));
        h.fill(null, "Договорились");
        h.command("Отправить");
        h.waitFor(d -> d == dialog && "Договорились".equals(lastText(dialog)));
        assertTrue(h.api("boris", "msgs", "", "u=1").contains("|Договорились|"));

        h.command("Назад");
        h.waitFor(d -> d == dialogs);
        h.command("Написать");
        h.waitFor(d -> d instanceof List && ((List) d).size() > 0 && ((List) d).getString(0).startsWith("Борис"));
        h.select("Вера Ким");
        h.waitFor(d -> d instanceof TextBox && d.getTitle().equals("Сообщение: Вера"));
        h.fill(null, "Буду!");
        h.command("Отправить");
        Form vera = (Form) h.waitFor(d -> d instanceof Form && d.getTitle().startsWith("Вера Ким"));
        assertEquals("Буду!", lastText(vera));
        assertTrue(h.api("vera", "msgs", "", "u=1").contains("|Буду!|"));
    }

    @Test
    public void editAndDeleteMessages() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Сообщения");
        h.waitForTitle("Сообщения");
        h.select("Борис Петров");
        Form dialog = (Form) h.waitFor(d -> d instanceof Form && d.getTitle().startsWith("Борис Петров"));

        // «Действия»: pick the message, then «Изменить»; an unchanged or empty text is refused.
        h.command("Действия");
        h.waitForTitle("Какое сообщение?");
        h.select("Я: Письмо 12");
        h.waitForTitle("Письмо 12");
        h.select("Изменить");
        TextBox box = (TextBox) h.waitForTitle("Изменить сообщение");
        assertEquals("Письмо 12", box.getString());
        h.command("Сохранить");
        alert("Текст не изменился");
        h.waitFor(d -> d == dialog);
        h.itemCommand("Изменить"); // the first own message, «Письмо 4»
        h.waitForTitle("Изменить сообщение");
        h.fill(null, "  ");
        h.command("Сохранить");
        alert("Пустое сообщение сохранить нельзя. Чтобы убрать его, удалите сообщение");
        h.waitForTitle("Изменить сообщение");
        h.fill(null, "Письмо четыре");
        h.command("Сохранить");
        h.waitFor(d -> d == dialog && "Письмо четыре".equals(((StringItem) dialog.get(2)).getText()));
        assertTrue(dialog.get(2).getLabel().endsWith(" (изм.):"));
        assertTrue(h.api("boris", "msgs", "", "u=1").contains("|Письмо четыре|"));

        // Deleting for both sides, through «Действия», asks first; «Нет» keeps the message.
        h.command("Действия");
        h.waitForTitle("Какое сообщение?");
        h.select("Я: Письмо 12");
        h.waitForTitle("Письмо 12");
        h.select("Удалить у всех");
        alert("Удалить сообщение у вас и у собеседника?");
        h.command("Нет");
        h.waitFor(d -> d == dialog);
        h.command("Действия");
        h.waitForTitle("Какое сообщение?");
        h.select("Я: Письмо 12");
        h.waitForTitle("Письмо 12");
        h.select("Удалить у всех");
        alert("Удалить сообщение у вас и у собеседника?");
        h.command("Да");
        h.waitFor(d -> d == dialog && "Письмо 11".equals(lastText(dialog)));
        assertFalse(h.api("boris", "msgs", "", "u=1").contains("Письмо 12"));

        // Deleting only for you, through the item's command: the other side keeps it.
        h.itemCommand("Удалить у себя"); // the first message item, «Письмо 2» (newest page: 2 to 11)
        alert("Удалить сообщение только у вас? У собеседника оно останется.");
        h.command("Да");
        h.waitFor(d -> d == dialog && !texts(dialog).contains("|Письмо 2|"));
        assertEquals("Письмо 1", ((StringItem) dialog.get(0)).getText());
        assertTrue(h.api("boris", "msgs", "", "u=1").contains("|Письмо 2|"));
    }

    private Alert alert(String text) throws Exception
    {
        return (Alert) h.waitFor(d -> d instanceof Alert && text.equals(((Alert) d).getString()));
    }

    private static String lastText(Form form)
    {
        return form.size() == 0 || !(form.get(form.size() - 1) instanceof StringItem) ? null
                : ((StringItem) form.get(form.size() - 1)).getText();
    }

    private static String texts(Form form)
    {
        StringBuilder s = new StringBuilder("|");
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem) s.append(((StringItem) form.get(i)).getText()).append('|');
        return s.toString();
    }

    interface Check { boolean test(Displayable d) throws Exception; }
    interface Cond { boolean ok() throws Exception; }

    // A wait longer than the harness's, for the poll timer (first run 8 s after start).
    private Displayable waitLong(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < end)
        {
            Displayable d = h.current();
            if (d != null && check.test(d)) return d;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out; current screen: " + h.current());
    }

    private void waitLong(Cond cond) throws Exception { waitLong(d -> cond.ok()); }
}
