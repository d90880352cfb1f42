/*
 * Uploads photos to Анна's albums from a file and from the camera, and cancels one mid-way. The
 * seed adds her second album Зима with id 14. Tests write images into the harness photos folder,
 * walk the source list and file browser, fill the upload form, and check the result through API
 * rows found with row. The file tests also cover refused files, a new album named in the form or
 * in a separate TextBox, and folder navigation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Photo upload from a file and from the camera.
public class UploadTest
{
    private AppHarness h;

    @Before
    public void start() throws Exception
    {
        // The tests' seed and a second album of anna's, to see which album the form picks.
        h = new AppHarness(AppHarness.seed("album|14|anna|Зима"));
    }

    @After
    public void stop() { h.stop(); }

    @Test
    public void uploadsFileInChunksToNewAlbum() throws Exception
    {
        // Random pixels compress badly, so the jpg is expected to be over 32768 bytes, three or
        // more chunks of 16384 bytes.
        picture(new File(h.photos, "big.jpg"), "jpg", 400, 300);    // noise: three chunks or more
        assertTrue(new File(h.photos, "big.jpg").length() > 2 * 16384);
        openSources();
        h.select("Из памяти телефона");
        h.waitFor(d -> d instanceof List && "photos".equals(d.getTitle()) && ((List) d).size() == 2);
        h.select("big.jpg");
        Form form = (Form) h.waitForTitle("Загрузка фото");
        ChoiceGroup albums = (ChoiceGroup) form.get(1);
        // Лето comes first and is preselected; choosing index 2, the last of three entries, adds a
        // field labelled for a new album name.
        assertEquals(3, albums.size());
        assertEquals("Лето", albums.getString(0));
        assertEquals(0, albums.getSelectedIndex());
        pick(form, albums, 2);
        assertEquals("Название нового альбома:", form.get(2).getLabel());
        h.fill("Название нового альбома:", "Дача");
        h.fill("Подпись (можно пусто):", "Грядки");
        // Item 4's first option is set without the listener; the upload is later checked as the
        // main photo.
        h.onUi(() -> ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true));
        h.command("Загрузить");
        h.waitFor(d -> d.getClass().getSimpleName().equals("PhotoViewCanvas"));
        // Field 3 of the new album's row is its photo count, "1" after this upload.
        String[] album = row(h.api("anna", "albums", "", null), "a|", "Дача");
        assertEquals("1", album[3]);
        String[] photo = row(h.api("anna", "photos", "a=" + album[1] + "&page=1", null), "p|", "Грядки");
        String[] info = h.api("anna", "ph", "id=" + photo[1], null).split("\n")[1].split("\\|", -1);
        assertEquals("main photo", "1", info[13]);
        // The stored bytes equal the file's, so the chunks arrive in order and unscaled.
        assertArrayEquals(Files.readAllBytes(new File(h.photos, "big.jpg").toPath()), image(photo[1]));
    }

    @Test
    public void cancelStopsUpload() throws Exception
    {
        // A bigger noisy file gives more chunks and time to cancel between them.
        picture(new File(h.photos, "big.jpg"), "jpg", 1200, 900);
        openSources();
        h.select("Из памяти телефона");
        h.waitFor(d -> "photos".equals(d.getTitle()));
        h.select("big.jpg");
        h.waitForTitle("Загрузка фото");
        h.command("Загрузить");
        Form progress = (Form) h.waitForTitle("Отправка фото");
        // Cancelled once the first chunk's reply has moved the gauge.
        h.waitFor(d -> ((Gauge) progress.get(0)).getValue() > 0);
        h.command("Отмена");
        h.waitForTitle("Моя страница");
        // The pause lets any chunk already sent be answered before the album count, still 3, is
        // read.
        Thread.sleep(1500);
        assertEquals("no photo added", "3", row(h.api("anna", "albums", "", null), "a|", "Лето")[3]);
    }

    @Test
    public void uploadsCameraShotIntoOpenAlbum() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Фото");
        h.waitForTitle("Мои фото");
        h.select("Зима");
        h.waitForTitle("Зима");
        h.command("Загрузить");
        h.waitForTitle("Откуда фото?");
        h.select("Снять камерой");
        h.waitFor(d -> d.getClass().getSimpleName().equals("CameraCanvas"));
        // The camera's videoControl is polled every 50 ms until set or TIMEOUT passes, before «5»
        // takes the shot.
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT;
        while (AppHarness.get(h.current(), "videoControl") == null && System.currentTimeMillis() < end) Thread.sleep(50);
        h.key('5');
        Form form = (Form) h.waitForTitle("Загрузка фото");
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Снимок камеры"));
        // The form preselects Зима, the album the upload was started from.
        assertEquals("Зима", ((ChoiceGroup) form.get(1)).getString(((ChoiceGroup) form.get(1)).getSelectedIndex()));
        h.fill("Подпись (можно пусто):", "Снимок");
        h.command("Загрузить");
        h.waitFor(d -> d.getClass().getSimpleName().equals("PhotoViewCanvas"));
        assertEquals("1", row(h.api("anna", "albums", "", null), "a|", "Зима")[3]);
        row(h.api("anna", "photos", "a=14&page=1", null), "p|", "Снимок");
    }

    @Test
    public void filePickRulesAndNewAlbumNamedInTextBox() throws Exception
    {
        // A zero-length file is refused with «Файл не открылся».
        new File(h.photos, "empty.jpg").createNewFile();
        // 9 << 20 is 9,437,184 bytes, over the 8 MB limit the alert names.
        try (RandomAccessFile f = new RandomAccessFile(new File(h.photos, "huge.jpg"), "rw")) { f.setLength(9 << 20); }
        picture(new File(h.photos, "small.png"), "png", 40, 30);
        new File(h.root, "c/%D0%A4%D0%BE%D1%82%D0%BE").mkdir();
        openSources();
        h.select("Из памяти телефона");
        h.waitFor(d -> "photos".equals(d.getTitle()));
        h.select("« Наверх");
        h.waitFor(d -> "c".equals(d.getTitle()) && ((List) d).getString(0).equals("« Все папки"));
        h.select("« Все папки");
        h.waitFor(d -> "Где фото?".equals(d.getTitle()) && ((List) d).getString(0).equals("c"));
        h.select("c");
        h.waitFor(d -> "c".equals(d.getTitle()));
        // A folder name as some phones list it: percent-encoded UTF-8.
        h.select("Фото");
        h.waitFor(d -> "Фото".equals(d.getTitle()));
        h.select("« Наверх");
        h.waitFor(d -> "c".equals(d.getTitle()));
        h.select("photos");
        h.waitFor(d -> "photos".equals(d.getTitle()));
        h.select("empty.jpg");
        h.waitFor(d -> d instanceof Alert && ((Alert) d).getString().equals("Файл не открылся"));
        h.waitFor(d -> "photos".equals(d.getTitle()));
        h.select("huge.jpg");
        h.waitFor(d -> d instanceof Alert && ((Alert) d).getString().startsWith("Фото больше 8 МБ"));
        h.waitFor(d -> "photos".equals(d.getTitle()));
        h.select("small.png");
        Form form = (Form) h.waitForTitle("Загрузка фото");
        // Choosing a new album with no name filled makes «Загрузить» ask for it in a separate
        // screen.
        pick(form, (ChoiceGroup) form.get(1), 2);
        h.command("Загрузить");
        h.waitForTitle("Название нового альбома");
        h.fill(null, "Осень");
        h.command("Сохранить");
        h.waitFor(d -> d.getClass().getSimpleName().equals("PhotoViewCanvas"));
        String[] album = row(h.api("anna", "albums", "", null), "a|", "Осень");
        assertEquals("1", album[3]);
    }

    // Logs in as anna, opens her page and its «Загрузить»: the source list.
    private void openSources() throws Exception
    {
        h.login("anna", "anna123", false);
        h.select("Моя страница");
        h.waitForTitle("Моя страница");
        h.command("Загрузить");
        List list = (List) h.waitForTitle("Откуда фото?");
        assertEquals("Из памяти телефона", list.getString(0));
        assertEquals("Снять камерой", list.getString(1));
    }

    // Picks a choice-group entry as the user does: the form's item listener hears of it.
    private void pick(Form form, ChoiceGroup group, int index) throws Exception
    {
        ItemStateListener l = (ItemStateListener) AppHarness.get(form, "itemStateListener");
        // Both steps run on the UI thread; setSelectedIndex alone does not notify the form's
        // ItemStateListener, so it is called directly.
        h.onUi(() -> { group.setSelectedIndex(index, true); l.itemStateChanged(group); });
    }

    private static void picture(File f, String format, int w, int hgt) throws Exception
    {
        BufferedImage im = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        // Seeding with the width gives the same pixels for the same size on every run.
        Random r = new Random(w);
        for (int y = 0; y < hgt; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, r.nextInt());
        ImageIO.write(im, format, f);
    }

    // The stored photo as it arrived («img» without a box sends it unscaled), as anna fetches it.
    private byte[] image(String id) throws Exception
    {
        // «img» is fetched with Анна's session.
        return new URL(h.base() + "img?t=" + h.session("anna") + "&p=" + id).openStream().readAllBytes();
    }

    // The first row with this prefix whose fields hold the text.
    private static String[] row(String reply, String prefix, String text)
    {
        for (String line : reply.split("\n"))
            if (line.startsWith(prefix) && line.contains(text)) return line.split("\\|", -1);
        throw new AssertionError("no row " + prefix + "…" + text + " in\n" + reply);
    }
}
