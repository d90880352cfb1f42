/*
 * Opens records and drives their commands: a feed post with likes, comment paging and adding,
 * editing and deleting comments, an own discussion topic renamed, and an own photo reached from a
 * notification and made main. Each step waits through waitForm for a Form with the record's title
 * to contain a marker text, then often checks boris's API view of the object through record().
 * press fires an item's default command by calling its listener directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// A record with its comments, opened from a feed, discussion or notification row.
public class RecordTest
{
    private AppHarness h;

    @Before
    public void start() throws Exception { h = new AppHarness(AppHarness.seed()); }

    @After
    public void stop() { h.stop(); }

    @Test
    public void postFromFeedWithLikesCommentsAndPaging() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Лента");
        h.waitForTitle("Лента");
        h.select("Борис Петров\nГде починить велосипед?");
        // The post opens on its newest comments: «Совет 3» to «Совет 12», ten of the twelve, with
        // a «« Ранее» item above them.
        String text = waitForm("Запись", "Совет 12");
        assertTrue(text, text.contains("Где починить велосипед?") && text.contains("Пока никому не понравилось")
                && text.contains("Комментарии (12):") && text.contains("« Ранее") && text.contains("Совет 3"));
        // The trailing "\n" keeps «Совет 2» from matching inside a longer number.
        assertFalse(text.contains("Совет 2\n"));

        h.command("Нравится");
        waitForm("Запись", "Вам нравится");
        // Field 9 of boris's «o» row reads "1" once Анна likes the post.
        assertEquals("1", record("ot=3&id=40")[9]);
        h.command("Не нравится");
        waitForm("Запись", "Пока никому не понравилось");
        // Liking a second time leaves the post liked for the rest of the test.
        h.command("Нравится");
        waitForm("Запись", "Вам нравится");

        // Older comments, by the «« Ранее» item, then after a reload by the screen command.
        press("« Ранее");
        // The "\n" makes the wait need «Совет 1» itself, not «Совет 10», 11 or 12.
        text = waitForm("Запись", "Совет 1\n");
        // Older comments come before newer ones, and «« Ранее» goes away once no older ones
        // remain.
        assertTrue(text, text.indexOf("Совет 2\n") < text.indexOf("Совет 3\n") && !text.contains("« Ранее"));
        h.command("Обновить");
        // «Обновить» reloads the newest page, so the item comes back and the «Ранее» command can
        // page the same way.
        waitForm("Запись", "« Ранее");
        h.command("Ранее");
        text = waitForm("Запись", "Совет 1\n");
        assertFalse(text, text.contains("« Ранее"));

        comment("Мой совет");
        comment("Второй совет");
        // Twelve seeded comments plus two new ones give 14, listed in the order sent.
        text = waitForm("Запись", "Комментарии (14):");
        assertTrue(text, text.indexOf("Мой совет") < text.indexOf("Второй совет"));

        // «Изм. комм.» with two own comments offers a list of them.
        h.command("Изм. комм.");
        h.waitForTitle("Изменить комментарий");
        h.select("Мой совет");
        h.waitFor(d -> d instanceof TextBox && "Мой совет".equals(((TextBox) d).getString()));
        h.fill(null, "Мой новый совет");
        h.command("Сохранить");
        waitForm("Запись", "Мой новый совет");

        // With two own comments «Удалить» first asks which one; removing «Второй совет» drops the
        // count to 13.
        h.command("Удалить");
        h.waitForTitle("Удалить комментарий");
        h.select("Анна Смирнова: Второй совет");
        text = waitForm("Запись", "Комментарии (13):");
        assertFalse(text, text.contains("Второй совет"));
        // The item command then removes the one own comment left, bringing the count back to 12.
        h.itemCommand("Удалить");
        text = waitForm("Запись", "Комментарии (12):");
        assertFalse(text, text.contains("Мой новый совет"));
        // Lower-case «совет|» matches both own comments in boris's reply, but not the seeded
        // «Совет N».
        assertFalse(h.api("boris", "obj", "ot=3&id=40", null).contains("совет|"));

        h.command("Автор");
        h.waitForTitle("Борис Петров");
    }

    @Test
    public void ownTopicFromDiscussionsAndOwnPhotoFromNotifications() throws Exception
    {
        // boris comments on topic 51 through the API before Анна logs in, with the text
        // form-encoded.
        h.api("boris", "comment", "", "ot=4&id=51&text=" + URLEncoder.encode("Я иду", "UTF-8"));
        h.login("anna", "anna123", false);
        h.select("Обсуждения");
        h.waitFor(d -> d.getTitle().startsWith("Обсуждения"));
        h.select("Поход");
        waitForm("Тема", "Я иду");
        h.command("Изм. тему");
        h.waitForTitle("Изменить тему");
        // A title of spaces alone is refused with an alert, and the edit form stays open.
        h.fill("Название", "  ");
        h.command("Сохранить");
        assertEquals("Укажите название темы", alert());
        h.waitForTitle("Изменить тему");
        h.fill("Название", "Поход в горы");
        h.command("Сохранить");
        waitForm("Тема", "Поход в горы");
        // Field 6 of the topic's «o» row holds its title.
        assertEquals("Поход в горы", record("ot=4&id=51")[6]);

        // boris's like of photo 11 is a notification row; the photo is anna's, not her main one.
        h.command("Назад");
        h.waitFor(d -> d.getTitle().startsWith("Обсуждения"));
        h.command("Назад");
        h.waitFor(d -> d.getTitle().startsWith("Апельсинки"));
        h.select("Оповещения");
        h.waitFor(d -> d.getTitle().startsWith("Оповещения"));
        h.select("Борис Петров: нравится «Море»");
        Form photo = (Form) h.waitForTitle("Фотография");
        // Waits until the photo item has its image before commanding.
        h.waitFor(d -> ((ImageItem) photo.get(1)).getImage() != null);
        h.command("Сделать главной");
        assertEquals("Фото стало главным на вашей странице", alert());
        // Field 13 of the second line of the «ph» reply turns "1" once the photo is made main.
        assertEquals("1", h.api("boris", "ph", "id=11", null).split("\n")[1].split("\\|")[13]);
        h.waitForTitle("Фотография");
        h.command("Фото");
        h.waitFor(d -> d instanceof Canvas);
        // «Фото» opens the viewer on photo 11 itself.
        assertEquals(11, AppHarness.get(h.current(), "index"));
    }

    private String alert() throws Exception
    {
        // Only the alert's text is returned; its title and timeout are not checked.
        return ((Alert) h.waitFor(d -> d instanceof Alert)).getString();
    }

    private String waitForm(String title, String part) throws Exception
    {
        // A one-element array lets the lambda keep the text of the very form that passed the test.
        String[] text = new String[1];
        h.waitFor(d -> d instanceof Form && title.equals(d.getTitle()) && (text[0] = text((Form) d)).contains(part));
        return text[0];
    }

    private void comment(String text) throws Exception
    {
        h.command("Коммент.");
        h.waitForTitle("Комментарий");
        h.fill(null, text);
        h.command("Отправить");
        waitForm("Запись", text);
    }

    // Presses the select key on the item with this text: its default command, which
    // MicroEmulator's Item.setDefaultCommand does not add to the item's command list.
    private void press(String text) throws Exception
    {
        // Only the current Form is searched, for the first StringItem whose text matches exactly.
        Form form = (Form) h.current();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText()))
            {
                Item item = form.get(i);
                Command c = (Command) AppHarness.get(item, "defaultCommand");
                ItemCommandListener l = (ItemCommandListener) AppHarness.get(item, "commandListener");
                // The listener is called on the UI thread with the item's default command, as the
                // select key would.
                h.onUi(() -> l.commandAction(c, item));
                return;
            }
        throw new AssertionError("no item «" + text + "»");
    }

    static String text(Form form)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
        {
            Item it = form.get(i);
            // Non-StringItems show as «[img]», and a missing label appends as "null".
            b.append(it.getLabel()).append(' ').append(it instanceof StringItem ? ((StringItem) it).getText() : "[img]").append('\n');
        }
        return b.toString();
    }

    // The record's «o» row, as boris sees it.
    private String[] record(String query) throws Exception
    {
        // The limit -1 keeps trailing empty fields, so field indices stay fixed; the row is the
        // reply's second line.
        return h.api("boris", "obj", query, null).split("\n")[1].split("\\|", -1);
    }
}
