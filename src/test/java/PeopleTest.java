/*
 * Drives the app through AppHarness over its people screens: friend lists and suggestions, other
 * users' profiles and their commands, friendship replies, and the album-to-viewer path. Each test
 * logs in as a seeded user and steps the UI with select, command and key. It waits on the current
 * Displayable with predicates, then checks the server's side through h.api as another user. The
 * fixture adds a friend request and a page visit from Глеб so that he appears among Вера's
 * suggestions and Анна's guests. The helpers read Lists row by row, Forms as label|text lines and
 * the photo viewer's fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Friends, the profile, albums and the photo viewer.
public class PeopleTest
{
    /**
     * One harness per test, made in start and stopped in stop, so each test begins on a fresh seed
     * and a freshly launched app.
     */
    private AppHarness h;

    @Before
    public void start() throws Exception
    {
        // The tests' seed, plus Глеб asking Анна for friendship and visiting her page.
        h = new AppHarness(AppHarness.seed("request|gleb|anna", "visit|gleb|anna|60"));
    }

    @After
    public void stop() { h.stop(); }

    @Test
    public void friendsOnSiteAllAndSuggestions() throws Exception
    {
        h.login("vera", "vera123", false);
        h.select("Друзья на сайте");
        // rows needs the exact title, row count and order, so an extra or reordered friend keeps
        // the wait from passing.
        h.waitFor(d -> rows(d, "Друзья на сайте", "Борис Петров"));
        h.command("Все друзья");
        // «Все друзья» switches to all friends; a friend's status shows as a second line of the
        // same row, after "\n".
        h.waitFor(d -> rows(d, "Друзья", "Анна Смирнова\nВ отпуске", "Борис Петров"));
        h.command("На сайте");
        h.waitFor(d -> rows(d, "Друзья на сайте", "Борис Петров"));
        h.command("Вы знакомы?");
        // Глеб's row carries a mutual-friend count and city, Дмитрий's only a city, and their
        // order is part of the check.
        h.waitFor(d -> rows(d, "Вы знакомы?", "Глеб Юдин\nобщих друзей: 1, Тверь", "Дмитрий Орлов\nМосква"));
        h.select("Глеб");
        h.waitFor(d -> rows(d, "Глеб Юдин", "Дружить", "Профиль", "Скрыть"));
        h.select("Профиль");
        Displayable gleb = h.waitFor(d -> d instanceof Form && d.getTitle().equals("Глеб Юдин"));
        // Passing text(gleb) as the message prints the whole form when the check fails.
        assertTrue(text(gleb), text(gleb).contains("Друзей: 1, фото: 0"));
        h.command("Назад");
        h.waitForTitle("Вы знакомы?");
        h.select("Дмитрий");
        h.waitForTitle("Дмитрий Орлов");
        // «Скрыть» drops Дмитрий and returns to the suggestions, which the next wait expects to
        // hold only Глеб.
        h.select("Скрыть");
        h.waitFor(d -> rows(d, "Вы знакомы?", "Глеб Юдин\nобщих друзей: 1, Тверь"));
        h.select("Глеб");
        h.waitForTitle("Глеб Юдин");
        h.select("Дружить");
        // After «Дружить» on the last suggestion the list's first row becomes a placeholder
        // starting «Пока некого».
        h.waitFor(d -> d instanceof List && d.getTitle().equals("Вы знакомы?") && ((List) d).getString(0).startsWith("Пока некого"));
        // Глеб got the request.
        String vera = h.api("gleb", "user", "id=3", null);
        assertTrue(vera, vera.contains("|Вера Ким|") && vera.endsWith("|3|2|0|0\n"));
    }

    @Test
    public void profilesShowDataAndOpenWritePhotosFriendsFeed() throws Exception
    {
        // The main List is kept so that «Назад» can be checked to return to this same instance.
        List main = h.login("anna", "anna123", false);
        h.select("Моя страница");
        Form own = (Form) h.waitForTitle("Моя страница");
        assertTrue(text(own), text(own).contains("В отпуске") && text(own).contains("Друзей: 2, фото: 3"));
        h.command("Назад");
        h.waitFor(d -> d == main);
        h.select("Друзья на сайте");
        h.waitFor(d -> rows(d, "Друзья на сайте", "Борис Петров"));
        h.select("Борис");
        Form boris = (Form) h.waitForTitle("Борис Петров");
        // City and online status share one item's text, as do the friend marker and the counts.
        assertTrue(text(boris), text(boris).contains("Питер\nна сайте") && text(boris).contains("Ваш друг\nДрузей: 3, фото: 1"));
        h.command("Написать");
        h.waitForTitle("Сообщение: Борис");
        h.fill(null, "Привет из профиля");
        h.command("Отправить");
        h.waitFor(d -> d instanceof Form && text(d).contains("Привет из профиля"));
        // The message is checked as boris, through his «msgs» reply for u=1.
        assertTrue(h.api("boris", "msgs", "u=1", null).contains("|Привет из профиля|"));
        h.command("Назад");
        h.waitFor(d -> d == boris);
        h.command("Фотографии");
        // Each «Назад» must land on the identical boris Form, so the sub-screens return to the
        // profile instead of rebuilding it.
        h.waitFor(d -> rows(d, "Фото: Борис", "Разное (1)"));
        h.command("Назад");
        h.waitFor(d -> d == boris);
        h.command("Друзья");
        h.waitFor(d -> rows(d, "Друзья: Борис", "Анна Смирнова\nВ отпуске", "Вера Ким", "Глеб Юдин"));
        h.command("Назад");
        h.waitFor(d -> d == boris);
        h.command("Лента");
        // Only the title and a row count above ten are checked for the feed.
        h.waitFor(d -> d instanceof List && d.getTitle().equals("Лента: Борис") && ((List) d).size() > 10);
    }

    @Test
    public void friendshipAcceptRejectAndAddReloadTheProfile() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Гости");
        // Waits for exactly three rows in «Гости», whatever their text.
        h.waitFor(d -> d instanceof List && ((List) d).size() == 3);
        h.select("Дмитрий");
        Form dima = (Form) h.waitForTitle("Дмитрий Орлов");
        // Дмитрий's page offers his pending request, which «Принять» answers.
        assertTrue(text(dima), text(dima).contains("Предлагает вам дружить"));
        h.command("Принять");
        // The same Form instance is reloaded in place after accepting.
        h.waitFor(d -> d == dima && text(d).contains("Ваш друг"));
        assertTrue(h.api("dima", "friends", "page=1", null).contains("|Анна Смирнова|"));
        h.command("Назад");
        h.waitForTitle("Гости");
        h.select("Глеб");
        Form gleb = (Form) h.waitForTitle("Глеб Юдин");
        h.command("Отклонить");
        // «Отклонить» removes the request text and brings back the «Дружить» command; hasCommand
        // reads the screen's command list.
        h.waitFor(d -> d == gleb && !text(d).contains("Предлагает") && hasCommand(d, "Дружить"));
        h.command("Дружить");
        // Sending a request replaces the «Дружить» command with a note on the form.
        h.waitFor(d -> d == gleb && text(d).contains("Вы предложили дружбу") && !hasCommand(d, "Дружить"));
        // The end state is read as gleb through the API.
        assertTrue(h.api("gleb", "user", "id=1", null).endsWith("|3|3|3|1\n"));
    }

    @Test
    public void albumsPhotosAndViewerKeys() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Фото");
        h.waitFor(d -> rows(d, "Мои фото", "Лето (3)"));
        h.select("Лето");
        List album = (List) h.waitFor(d -> rows(d, "Лето", "Фото 1: Закат", "Фото 2: Пирс", "Фото 3: Море"));
        h.select("Фото 2");
        // The viewer is matched by class name.
        Displayable viewer = h.waitFor(d -> d.getClass().getName().equals("PhotoViewCanvas"));
        // Photo 12 is the second of three, Анна's main photo, with no likes.
        waitViewer(viewer, 12, "2/3 главное Пирс", 0, false);
        h.key('6');
        waitViewer(viewer, 11, "3/3 Море", 1, false);
        // «*» likes the shown photo: its count goes from 1 to 2 and liked turns true, so photo 11
        // already had one like in the seed.
        h.key('*');
        waitViewer(viewer, 11, "3/3 Море", 2, true);
        assertTrue(h.api("boris", "obj", "ot=1&id=11", null).contains("|11|2|1|0|"));
        // From 3/3, «6» then «4» ends on 2/3, so «6» on the last photo leaves it in place rather
        // than wrapping to 1/3.
        h.key('6');
        h.key('4');
        waitViewer(viewer, 12, "2/3 главное Пирс", 0, false);
        // «5» opens the shown photo's record form, and «Назад» from there returns to the same
        // viewer.
        h.key('5');
        Form record = (Form) h.waitForTitle("Фотография");
        assertTrue(text(record), text(record).contains("Пирс") && text(record).contains("Комментарии (0)"));
        h.command("Назад");
        h.waitFor(d -> d == viewer);
        // «#» leaves the viewer for the album List it was opened from.
        h.key('#');
        h.waitFor(d -> d == album);
    }

    // ── helpers ──

    private static boolean rows(Displayable d, String title, String... rows)
    {
        // False for a non-List, another title or a different row count, so a waitFor using it
        // keeps waiting.
        if (!(d instanceof List) || !title.equals(d.getTitle()) || ((List) d).size() != rows.length) return false;
        for (int i = 0; i < rows.length; i++)
            if (!((List) d).getString(i).equals(rows[i])) return false;
        return true;
    }

    private static String text(Displayable d)
    {
        StringBuilder b = new StringBuilder();
        // The caller must pass a Form; any other Displayable throws ClassCastException.
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++)
        {
            Item item = f.get(i);
            // Only StringItems are written; a null label appends as "null", and images and other
            // items are left out.
            if (item instanceof StringItem) b.append(item.getLabel()).append('|').append(((StringItem) item).getText()).append('\n');
        }
        return b.toString();
    }

    private static boolean hasCommand(Displayable d, String label)
    {
        try
        {
            // Commands are read through AppHarness; any failure becomes a RuntimeException so the
            // helper fits inside waitFor lambdas.
            for (Object c : AppHarness.commands(d))
                if (label.equals(((javax.microedition.lcdui.Command) c).getLabel())) return true;
            return false;
        }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    // The viewer's state as its bars show it: photo id, «position/total [главное ]caption», likes, liked.
    private void waitViewer(Displayable v, int id, String top, int likes, boolean liked) throws Exception
    {
        // For example 12, «2/3 главное Пирс», 0 and false give «12 2/3 главное Пирс 0 false», the
        // same shape as the string built below.
        String want = id + " " + top + " " + likes + " " + liked;
        // The comparison goes through AppHarness.soon, since the viewer's fields change only after
        // the key press is handled; isMain adds the word «главное» between position and caption.
        AppHarness.soon(() -> assertEquals(want, AppHarness.get(v, "index") + " " + AppHarness.get(v, "position") + "/"
                + AppHarness.get(v, "total") + ((Boolean) AppHarness.get(v, "isMain") ? " главное " : " ")
                + AppHarness.get(v, "caption") + " " + AppHarness.get(v, "likes") + " " + AppHarness.get(v, "liked")));
    }
}
