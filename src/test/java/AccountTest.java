/*
 * JUnit tests that run the Apelsinki MIDlet through AppHarness, each with a new harness, seed data
 * and in-memory record stores, stopped again in stop(). Each test works the phone screens by
 * label: it fills fields, fires commands and picks rows, then waits for the expected screen or
 * alert. It also checks the result on the server side with direct API calls made under a fresh
 * session. Only the no-connection test uses a second server, and stop() shuts it down as well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Login and logout, statuses, settings, about and update, session end and no connection.
public class AccountTest
{
    /**
     * Built anew for every test in start(), so no screen, session or record store carries over
     * between tests.
     */
    private AppHarness h;
    /**
     * Stays null except in the retry test, where it takes over the stopped server's port; stop()
     * shuts it down only when it was set.
     */
    private ApiServer second;

    @Before
    public void start() throws Exception { h = new AppHarness(AppHarness.seed()); }

    @After
    public void stop()
    {
        h.stop();
        if (second != null) second.stop();
    }

    @Test
    public void loginRefusesEmptyAndWrongThenLogsOutFromMainListAndSettings() throws Exception
    {
        // A fresh harness has empty record stores, so the app opens on the login form.
        h.waitForTitle("Мандаринки: вход");
        h.command("Войти");
        alert("Введите логин и пароль");
        // After the refusal alert, the app goes back to the same login form.
        h.waitForTitle("Мандаринки: вход");
        h.fill("Логин, e-mail или телефон:", "anna");
        h.fill("Пароль:", "wrong");
        h.command("Войти");
        alert("Неверный логин или пароль");
        // Without «Запомнить меня» the next start asks again, the login kept.
        h.login("anna", "anna123", false);
        // restart() keeps the record stores, so the typed login survives while the unticked
        // «Запомнить меня» sends the user back to the form.
        h.restart();
        Form form = (Form) h.waitForTitle("Мандаринки: вход");
        assertEquals("anna", ((TextField) form.get(0)).getString());

        h.login("anna", "anna123", true);
        // The counters come in after the main list is shown, so the test waits for rows 1 and 5 to
        // change rather than checking them at once.
        h.waitFor(d -> ((List) d).getString(1).equals("Сообщения (1)") && ((List) d).getString(5).equals("Моя страница (+1)"));
        // Read by reflection, since the MIDlet class comes from the emulator's loader; the value
        // is kept to prove later that the server closed this session.
        String session = (String) AppHarness.get(h.midlet(), "sessionId");
        h.command("Выйти");
        form = (Form) h.waitForTitle("Мандаринки: вход");
        // Logging out clears the password field (item 1) of the form.
        assertEquals("", ((TextField) form.get(1)).getString());
        loggedOut(session);
        // Even though this login was remembered, logging out drops the saved session, so a restart
        // shows the form again.
        h.restart();
        h.waitForTitle("Мандаринки: вход");

        // Boris has nothing unread, so his rows carry no counters.
        List main = h.login("boris", "boris123", true);
        assertEquals("Апельсинки: Борис Петров", main.getTitle());
        assertEquals("Сообщения", main.getString(1));
        assertEquals("Моя страница", main.getString(5));
        session = (String) AppHarness.get(h.midlet(), "sessionId");
        h.select("Настройки");
        h.waitForTitle("Настройки");
        h.command("Выйти");
        h.waitForTitle("Мандаринки: вход");
        loggedOut(session);
    }

    // The logout request goes out in the background after the login form is shown.
    private void loggedOut(String session) throws Exception
    {
        // A GET of "me" with the old session must start with "ERR|auth"; soon() keeps trying
        // because the logout may not have reached the server yet.
        AppHarness.soon(() -> assertTrue("session still open", h.http("me?t=" + session, null).startsWith("ERR|auth")));
    }

    @Test
    public void statusesPublishEditCommentsTakeOffAndDelete() throws Exception
    {
        // Boris comments before Anna logs in, so the comment is already there under «В отпуске».
        // The text is URL-encoded because it goes into a form body.
        h.api("boris", "comment", "", "ot=2&id=30&text=" + URLEncoder.encode("Хорошо отдохнуть", "UTF-8"));
        h.login("anna", "anna123", false);
        h.select("Статус");
        List list = (List) h.waitForTitle("Мой статус");
        assertEquals("Новый статус...", list.getString(0));
        // Row 0 is the action row, and the status now on the page carries the «сейчас на странице»
        // mark.
        assertTrue(list.getString(1).startsWith("В отпуске\nсейчас на странице, "));

        h.select("Новый статус...");
        h.waitForTitle("Новый статус");
        // fill(null, …) types into the TextBox. Text made only of spaces is refused, and the box
        // stays open.
        h.fill(null, "   ");
        h.command("Отправить");
        alert("Напишите статус");
        h.waitForTitle("Новый статус");
        h.fill(null, "На работе");
        h.command("Отправить");
        // Three rows means the action row plus two statuses, with the new one first and marked as
        // the current status.
        h.waitFor(d -> d instanceof List && ((List) d).size() == 3 && ((List) d).getString(1).startsWith("На работе\nсейчас на странице"));
        assertTrue(h.api("anna", "user", "", "id=1").contains("|На работе|"));

        // A status row opens a list of actions titled with the status text.
        h.select("В отпуске");
        h.waitForTitle("В отпуске");
        h.select("Комментарии");
        Form record = (Form) h.waitForTitle("Статус");
        assertTrue(text(record).contains("Хорошо отдохнуть"));
        h.command("Назад");

        h.waitForTitle("Мой статус");
        h.select("В отпуске");
        h.waitForTitle("В отпуске");
        h.select("Изменить");
        h.waitForTitle("Изменить статус");
        h.fill(null, "В отпуске на море");
        h.command("Сохранить");
        // The edited status keeps its place at row 2.
        h.waitFor(d -> d instanceof List && ((List) d).getString(2).startsWith("В отпуске на море\n"));

        h.select("На работе");
        h.waitForTitle("На работе");
        // Taking a status off the page keeps it in the list but drops the mark, and the server's
        // user reply no longer holds it.
        h.select("Убрать со страницы");
        h.waitFor(d -> d instanceof List && ((List) d).getString(1).startsWith("На работе\n")
                && !((List) d).getString(1).contains("сейчас на странице"));
        assertFalse(h.api("anna", "user", "", "id=1").contains("|На работе|"));

        h.select("В отпуске на море");
        h.waitForTitle("В отпуске на море");
        h.select("Удалить");
        // Deleting asks first, in an Alert that quotes the status.
        h.waitFor(d -> d instanceof Alert && ((Alert) d).getString().startsWith("Удалить статус «В отпуске на море»?"));
        h.command("Да");
        h.waitFor(d -> d instanceof List && ((List) d).size() == 2 && ((List) d).getString(1).startsWith("На работе"));
        assertFalse(h.api("anna", "statuses", "", null).contains("В отпуске"));
    }

    @Test
    public void settingsSaveAcrossRestartRestartTimerAndCountTraffic() throws Exception
    {
        h.login("anna", "anna123", true);
        // The timer task is kept so that a new task can be told apart from this one later.
        Object task = AppHarness.get(h.midlet(), "refreshTask");
        h.select("Настройки");
        Form form = (Form) h.waitForTitle("Настройки");
        // Item 4 holds the traffic text; its "всего" total is compared after a restart.
        String before = ((StringItem) form.get(4)).getText();
        // Choice state is changed on the event thread. In group 1, item 0 is cleared without
        // touching item 1, which stays selected.
        h.onUi(() -> {
            ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(0, false);
            ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
            ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        });
        h.command("Сохранить");
        alert("Настройки сохранены");
        h.waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
        // With the first option of group 0 saved, the app keeps no poll task.
        assertNull(AppHarness.get(h.midlet(), "refreshTask"));

        // Opening «Гости» makes traffic, so the saved total must grow by the time the app
        // restarts.
        h.select("Гости");
        h.waitForTitle("Гости");
        h.command("Назад");
        h.restart();
        h.waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
        h.select("Настройки");
        Form again = (Form) h.waitForTitle("Настройки");
        assertEquals(0, ((ChoiceGroup) again.get(0)).getSelectedIndex());
        assertFalse(((ChoiceGroup) again.get(1)).isSelected(0));
        assertTrue(((ChoiceGroup) again.get(1)).isSelected(1));
        assertEquals(1, ((ChoiceGroup) again.get(2)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) again.get(3)).getSelectedIndex());
        String after = ((StringItem) again.get(4)).getText();
        // The total survives the restart and has grown; the message shows both texts if the check
        // fails.
        assertTrue(before + " / " + after, total(after) > total(before));

        // Choosing option 3 of group 0 starts a timer again.
        h.onUi(() -> ((ChoiceGroup) again.get(0)).setSelectedIndex(3, true));
        h.command("Сохранить");
        h.waitFor(d -> d instanceof List && d.getTitle().startsWith("Апельсинки"));
        Object restarted = AppHarness.get(h.midlet(), "refreshTask");
        // The class is compared by name, because it is loaded by the emulator's class loader.
        assertEquals("PollTask", restarted.getClass().getName());
        assertNotSame(task, restarted);

        h.select("Настройки");
        h.waitForTitle("Настройки");
        h.command("Сбросить");
        // After reset, both this session and the total read zero, written with a decimal comma.
        assertEquals("за этот сеанс: 0,0 КБ\n(принято 0,0 КБ, отправлено 0,0 КБ)\nвсего: 0,0 КБ",
                ((StringItem) again.get(4)).getText());
    }

    @Test
    public void aboutAndUpdateCheck() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("О программе");
        Form about = (Form) h.waitForTitle("О программе");
        assertTrue(text(about).contains("social.example"));
        h.command("Обновление");
        // With the seed server's version, the app offers the update. After setVersion("1.5", …) it
        // reports that it is up to date.
        alert("Есть новая версия 1.6. Сейчас откроется загрузка.");
        h.waitForTitle("О программе");
        h.server.setVersion("1.5", "http://localhost/apelsinki.jad");
        h.command("Обновление");
        alert("У вас последняя версия (1.5)");
        h.waitForTitle("О программе");
    }

    @Test
    public void retryAfterServerDownAndReplayAfterSessionEnd() throws Exception
    {
        h.waitForTitle("Мандаринки: вход");
        // With the server down, logging in lands on the «Нет связи» screen instead of failing
        // silently.
        h.server.stop();
        h.fill("Логин, e-mail или телефон:", "anna");
        h.fill("Пароль:", "anna123");
        h.command("Войти");
        h.waitForTitle("Нет связи");
        // A new server on the same port with fresh seed data, so «Повторить» reaches it with no
        // change to the app's base URL.
        second = new ApiServer(h.server.getPort(), AppHarness.seed());
        second.start();
        h.command("Повторить");
        h.waitFor(d -> d instanceof List && ((List) d).getString(1).equals("Сообщения (1)"));

        // Ends the app's session directly on the server, so the app's next request («Гости») fails
        // on auth, the app asks for a login, and that request is run again after it.
        h.http("logout?t=" + AppHarness.get(h.midlet(), "sessionId"), "x=1");
        h.select("Гости");
        relogin();
        List guests = (List) h.waitForTitle("Гости");
        assertTrue(guests.getString(0).startsWith("Дмитрий Орлов"));
    }

    // Logs in again as anna; the replayed request may replace the main list at once. (The alert
    // «Войдите снова» is not waited for: MicroEmulator may put the login form over it.)
    private void relogin() throws Exception
    {
        h.waitForTitle("Мандаринки: вход");
        // Only the password is filled; the login field is expected to still hold anna.
        h.fill("Пароль:", "anna123");
        h.command("Войти");
    }

    private void alert(String text) throws InterruptedException
    {
        // Matches on a substring of the alert text, so longer alert wording still passes.
        h.waitFor(d -> d instanceof Alert && ((Alert) d).getString().contains(text));
    }

    private static String text(Form form)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem) b.append(((StringItem) form.get(i)).getText()).append('\n');
        return b.toString();
    }

    private static double total(String traffic)
    {
        // The 7 skipped characters are "всего: ". For example, "всего: 12,5 КБ" becomes 12,5, then
        // 12.5.
        return Double.parseDouble(traffic.substring(traffic.indexOf("всего: ") + 7).replace(" КБ", "").replace(',', '.'));
    }
}
