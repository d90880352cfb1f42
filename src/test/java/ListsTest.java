/*
 * JUnit tests for the list screens of the Apelsinki MIDlet: main menu counters, feed paging,
 * discussion filters, notifications and guests. Each test logs in through a fresh AppHarness and
 * drives the screens by row text and command label. Several checks compare screens by identity (d
 * == list) to prove a list is reloaded in place, or returned to by «Назад», rather than rebuilt.
 * The server's side of a change is checked through the harness's direct API calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The main menu and counters, feed, discussions, notifications and guests.
public class ListsTest
{
    /**
     * A new harness per test, so logins, counters and server data start from the seed every time.
     */
    private AppHarness h;

    @Before
    public void start() throws Exception { h = new AppHarness(AppHarness.seed()); }

    @After
    public void stop() { h.stop(); }

    @Test
    public void mainMenuShowsCountersAndRefreshReloadsThem() throws Exception
    {
        h.login("anna", "anna123", false);
        // The counters arrive after the main list, so the test waits until row 1 shows them.
        List main = (List) h.waitFor(d -> ((List) d).getString(1).equals("Сообщения (1)"));
        assertEquals("Апельсинки: Анна Смирнова", main.getTitle());
        assertEquals("Обсуждения", main.getString(2));
        assertEquals("Оповещения (1)", main.getString(3));
        assertEquals("Друзья на сайте (1)", main.getString(4));
        // Row 5 shows a change count with "+", while the other rows show a count in plain
        // brackets.
        assertEquals("Моя страница (+1)", main.getString(5));
        assertEquals("Гости (2)", main.getString(7));
        // Борис writes to Анна meanwhile: «Обновить» shows a second unread dialog.
        h.api("boris", "send", "", "u=1&text=hi");
        h.command("Обновить");
        // The same List object is updated: 1 unread dialog from the seed plus Boris's new one
        // gives 2.
        h.waitFor(d -> d == main && main.getString(1).equals("Сообщения (2)"));
    }

    @Test
    public void feedPagesOpensRowsAndPostsNewStatus() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Лента");
        List feed = (List) h.waitFor(d -> "Лента".equals(d.getTitle()) && d instanceof List);
        // The first page has 10 records plus the «Ещё...» row.
        assertEquals(11, feed.size());
        assertEquals("Борис Петров\nГде починить велосипед?", feed.getString(0));
        assertEquals("Ещё...", feed.getString(10));
        h.select("Ещё...");
        // «Ещё...» appends the next 10 records to the same list and drops its own row, giving 20.
        h.waitFor(d -> d == feed && feed.size() == 20);
        assertEquals("Борис Петров\nЗаметка 10", feed.getString(10));
        // Selection moves to the first appended row, index 10.
        assertEquals(10, feed.getSelectedIndex());
        assertEquals("Борис Петров\nКот", feed.getString(19));
        // A row opens its record; Back returns to the same feed.
        h.select("Борис Петров\nГде починить");
        h.waitFor(d -> d instanceof Form && "Запись".equals(d.getTitle()));
        h.command("Назад");
        h.waitFor(d -> d == feed);
        // «Статус» on one's own feed: «Новый статус», sent, and the feed reloads with it on top.
        h.command("Статус");
        h.waitFor(d -> d instanceof TextBox && "Новый статус".equals(d.getTitle()));
        h.fill(null, "На море");
        h.command("Отправить");
        // Posting reloads the feed from the first page (10 records plus «Ещё...» again), with the
        // new status on top.
        h.waitFor(d -> d == feed && feed.size() == 11 && feed.getString(0).equals("Анна Смирнова\nНа море"));
        assertTrue(h.api("anna", "user", "id=1", null).contains("|На море|"));
        h.command("Назад");
        h.waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
    }

    @Test
    public void discussionsFilterAndOpeningOneMarksItRead() throws Exception
    {
        h.login("boris", "boris123", false);
        h.waitFor(d -> ((List) d).getString(2).equals("Обсуждения (2)"));
        h.select("Обсуждения");
        List disc = (List) h.waitFor(d -> "Обсуждения: Все".equals(d.getTitle()));
        assertEquals(2, disc.size());
        // Each row shows the topic with its new-comment count, then the last commenter and text on
        // a second line.
        assertEquals("Где починить велосипед? (+12)\nВера Ким: Совет 12", disc.getString(0));
        assertEquals("Книжный клуб (+1)\nВера Ким: Берём", disc.getString(1));
        // The current filter has no command of its own, so only the other filters show, with their
        // counts.
        assertEquals("[Новые (2), Друзей (1)]", labels(disc));
        h.command("Друзей (1)");
        // A filter reloads the same list, and the title takes the command's label.
        h.waitFor(d -> d == disc && "Обсуждения: Друзей (1)".equals(d.getTitle()));
        assertEquals(1, disc.size());
        assertEquals("[Все, Новые (2)]", labels(disc));
        h.select("Книжный клуб");
        h.waitFor(d -> d instanceof Form && "Тема".equals(d.getTitle()));
        h.command("Назад");
        // After the only friends' topic has been read, the title drops the friends' count, the row
        // loses "(+1)", and «Новые» falls from 2 to 1.
        h.waitFor(d -> d == disc && "Обсуждения: Друзей".equals(d.getTitle()));
        assertEquals("Книжный клуб\nВера Ким: Берём", disc.getString(0));
        assertEquals("[Все, Новые (1)]", labels(disc));
        assertTrue(h.api("boris", "disc", "page=1", null).contains("dn|1|0"));
        h.command("Новые (1)");
        // Only the topic still unread is left under «Новые».
        h.waitFor(d -> d == disc && "Обсуждения: Новые (1)".equals(d.getTitle()) && disc.size() == 1);
        assertTrue(disc.getString(0).startsWith("Где починить велосипед? (+12)"));
        h.command("Все");
        h.waitFor(d -> d == disc && "Обсуждения: Все".equals(d.getTitle()) && disc.size() == 2);
        h.command("Назад");
        // Back on the main menu, the discussions counter shows the read topic too.
        h.waitFor(d -> d.getTitle().startsWith("Апельсинки") && ((List) d).getString(2).equals("Обсуждения (1)"));
    }

    @Test
    public void notificationsClearTheirCounterAndOpenTheirRecord() throws Exception
    {
        List main = h.login("anna", "anna123", false);
        h.waitFor(d -> main.getString(3).equals("Оповещения (1)"));
        h.select("Оповещения");
        List notes = (List) h.waitFor(d -> "Оповещения".equals(d.getTitle()));
        assertEquals(1, notes.size());
        assertTrue(notes.getString(0).startsWith("Борис Петров: нравится «Море»\n"));
        // Opening the list clears the menu's counter at once, and the server's "me" reply agrees.
        assertEquals("Оповещения", main.getString(3));
        assertTrue(h.api("anna", "me", "", null).contains("\nc|1|0|0|"));
        h.command("Обновить");
        h.waitFor(d -> d == notes && notes.size() == 1);
        // Picks by index, because the row text runs over two lines.
        h.select(0);
        h.waitFor(d -> d instanceof Form && "Фотография".equals(d.getTitle()));
        h.command("Назад");
        h.waitFor(d -> d == notes);
        h.command("Назад");
        h.waitFor(d -> d == main);
    }

    @Test
    public void guestsClearTheirCounterAndOpenTheGuestsPage() throws Exception
    {
        List main = h.login("anna", "anna123", false);
        h.waitFor(d -> main.getString(7).equals("Гости (2)"));
        h.select("Гости");
        List guests = (List) h.waitFor(d -> "Гости".equals(d.getTitle()));
        assertEquals(2, guests.size());
        assertTrue(guests.getString(0).startsWith("Дмитрий Орлов (новый)\n"));
        assertTrue(guests.getString(1).startsWith("Борис Петров (новый)\n"));
        // Opening «Гости» clears its counter on the main menu.
        assertEquals("Гости", main.getString(7));
        // Refresh: the server has cleared them, they are no longer new.
        h.command("Обновить");
        // After a refresh the server no longer marks anyone «(новый)».
        h.waitFor(d -> d == guests && guests.getString(0).startsWith("Дмитрий Орлов\n"));
        h.select("Борис Петров");
        Form profile = (Form) h.waitFor(d -> d instanceof Form && "Борис Петров".equals(d.getTitle()));
        // A user's feed from the profile: no «Статус» there.
        h.command("Лента");
        // A feed opened from a profile is titled with the user's first name and shows only that
        // user's records.
        List feed = (List) h.waitFor(d -> "Лента: Борис".equals(d.getTitle()));
        assertEquals("Борис Петров\nГде починить велосипед?", feed.getString(0));
        assertFalse(labels(feed).contains("Статус"));
        h.command("Назад");
        h.waitFor(d -> d == profile);
        h.command("Назад");
        h.waitFor(d -> d == guests);
    }

    /**
     * Gathers, in command order, only the filter labels and «Статус» as a bracketed list, for
     * example "[Все, Новые (2)]". Other commands are ignored.
     */
    private static String labels(Displayable d) throws Exception
    {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (Object c : AppHarness.commands(d))
        {
            String s = ((Command) c).getLabel();
            if (s.startsWith("Все") || s.startsWith("Новые") || s.startsWith("Друзей") || s.equals("Статус")) l.add(s);
        }
        return l.toString();
    }
}
