import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {

    private String baseUrl = "http://service.example/j/";
    private static int[] offsets = { 0, 2, 3, 5 };
    private Display display;
    Image[] icons = new Image[26];
    private Image stamp;
    private Image image;
    private PhotoViewCanvas photoCanvas;
    private Displayable previousScreen;
    private StringItem statusItem;
    private Request currentPage;
    Displayable currentScreen;
    private Hashtable screenStates = new Hashtable();
    private TextField inputField;
    private String errorText;
    private Displayable pendingScreen;
    private String pendingText;
    private String statusText = "";
    private Alert alert;
    private Request alertRequest;
    private Displayable alertReturnScreen;
    Displayable activeScreen;
    private int albumId;
    String photoPath;
    byte[] photo;
    String cookie = "";
    long fileSize;
    private String filePath;
    private CameraCanvas camera;

    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command selectCommand = new Command("Выбор", Command.ITEM, 1);
    private Command exitCommand = new Command("Выход", Command.EXIT, 9);
    private Command friendsCommand = new Command("Друзья", Command.SCREEN, 4);
    private Command feedCommand = new Command("Лента", Command.SCREEN, 5);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 3);
    private Command resetCommand = new Command("Сбросить", "Сбросить трафик", Command.SCREEN, 3);
    private Command newCommand = new Command("Новый", "Новый статус", Command.SCREEN, 1);
    private Command yesCommand = new Command("Да", Command.OK, 1);
    private Command noCommand = new Command("Нет", Command.CANCEL, 2);

    private void applyImage(Request request) {
        Image img = null;
        try {
            // If decoding runs out of memory, cached images are released and the decode is tried
            // once more. Any other failure leaves img null, which shows the "could not open" text
            // below.
            img = Image.createImage(request.response, 0, request.responseLength);
        } catch (OutOfMemoryError e) {
            releaseImages();
            try {
                img = Image.createImage(request.response, 0, request.responseLength);
            } catch (Throwable t) {}
        } catch (Throwable t) {}

        // The raw bytes are dropped as soon as decoding is done, so only the Image stays in
        // memory.
        request.response = null;

        if (request.userData instanceof ImageItem) {
            ImageItem item = (ImageItem) request.userData;
            if (img != null) {
                item.setImage(img);
            } else {
                item.setAltText("фото не открылось");
            }
        } else if (request.userData == photoCanvas && photoCanvas != null) {
            // The result only counts if the viewer still shows the photo this request was made
            // for. A late response for a photo the user has moved past is thrown away.
            if (photoCanvas.index == request.cacheTime) {
                photoCanvas.image = img;
                if (img == null) {
                    photoCanvas.loadingText = "Фото не открылось";
                }
                ((Canvas) photoCanvas).repaint();
            }
        }
    }

    private void loadStatuses(Displayable screen) {
        Request request = newRequest(27, "statuses", "page=1");
        request.screen = screen;
        showWaiting(request);
    }

    private void showNewStatus(Displayable returnScreen) {
        showTextBox("Новый статус", "", 255, 17,
                0, 0, returnScreen, returnScreen);
    }

    private void showStatusList(Request request) {
        // On later pages the existing list is passed back in nextScreen and extended. Only the
        // first page builds a new list and state.
        List list = request.nextScreen != null
                ? (List) request.nextScreen
                : new List("Мой статус", Choice.IMPLICIT);
        ViewState state = getScreenState(list);
        // Setup and the "new" command run once per list, so they are not added again on paging.
        if (state == null) {
            state = createScreenState(list, 14);
            configureList(list);
            list.addCommand(newCommand);
        }
        updateMessageList(list, state, request);
        // With no rows yet, a "new status" row goes first. Its {"new"} entry keeps state.entries
        // aligned with the list indexes.
        if (state.entries.size() == 0) {
            list.append("Новый статус...", icons[11]);
            state.entries.addElement(new String[] {"new"});
        }
        for (int i = 0; i < request.headers.size(); i++) {
            String[] fields = (String[]) request.headers.elementAt(i);
            // Only records of type "s" are statuses. Every other record is skipped.
            if (!"s".equals(fields[0])) {
                continue;
            }
            boolean pinned = TextUtils.intAt(fields, 4) == 1;
            if (pinned) {
                TextUtils.stringAt(fields, 3);
            }
            int comments = TextUtils.intAt(fields, 5);
            int likes = TextUtils.intAt(fields, 6);
            String title = TextUtils.truncate(TextUtils.stringAt(fields, 3), 70) + "\n"
                    + (pinned ? "сейчас на странице, " : "") + TextUtils.stringAt(fields, 2)
                    + (comments > 0 ? ", комм.: " + comments : "")
                    + (likes > 0 ? ", нрав.: " + likes : "");
            list.append(title, icons[pinned ? 11 : 16]);
            state.entries.addElement(fields);
        }
        appendMessages(list, state, request, null);
    }

    private void showStatusActions(List owner, String[] fields) {
        List list = new List(TextUtils.truncate(TextUtils.stringAt(fields, 3), 30), Choice.IMPLICIT);
        ViewState state = createScreenState(list, 15);
        state.screen = owner;
        // height holds the status id here, and title holds the full text, for handleStatusAction.
        state.height = TextUtils.intAt(fields, 1);
        state.title = TextUtils.stringAt(fields, 3);
        boolean pinned = TextUtils.intAt(fields, 4) == 1;
        String[] labels = pinned
                ? new String[] {"Комментарии", "Изменить", "Убрать со страницы", "Удалить"}
                : new String[] {"Комментарии", "Изменить", "Удалить"};
        // This local array shadows the icons field, so the images are read through this.icons.
        int[] icons = pinned
                ? new int[] {3, 11, 7, 14}
                : new int[] {3, 11, 14};
        for (int i = 0; i < labels.length; i++) {
            list.append(labels[i], this.icons[icons[i]]);
            // The label itself is the action key. handleStatusAction compares these exact strings,
            // so the two must change together.
            state.entries.addElement(new String[] {labels[i]});
        }
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        showScreen(list);
    }

    private void handleStatusAction(List list, ViewState state, String action) {
        Displayable owner = state.screen;
        // The actions list is one-shot, so its state is dropped before moving on.
        screenStates.remove(list);
        if ("Комментарии".equals(action)) {
            requestObject(2, state.height, owner);
        } else if ("Изменить".equals(action)) {
            showTextBox("Изменить статус", state.title, 255, 28,
                    state.height, 0, owner, owner);
        } else if ("Убрать со страницы".equals(action)) {
            // Removing a status from the page sends it as an empty status text.
            Request mr = newDataRequest(36, "status", "text=");
            mr.nextScreen = owner;
            mr.screen = owner;
            showWaiting(mr);
        } else {
            Request dr = newDataRequest(29, "stdel", "id=" + state.height);
            dr.nextScreen = owner;
            dr.screen = owner;
            showConfirm("Удалить статус «" + TextUtils.truncate(state.title, 40)
                    + "»? Комментарии к нему тоже удалятся.", dr, owner);
        }
    }

    /**
     * Only one confirmation can be pending at a time. A new call overwrites the stored alert,
     * request and return screen.
     */
    private void showConfirm(String text, Request request, Displayable returnScreen) {
        Alert a = new Alert("Апельсинки", text, null, AlertType.WARNING);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(yesCommand);
        a.addCommand(noCommand);
        a.setCommandListener(this);
        alert = a;
        alertRequest = request;
        alertReturnScreen = returnScreen;
        // currentScreen points at the screen under the alert, not at the alert.
        currentScreen = returnScreen;
        display.setCurrent(a);
    }

    private void showMessageChoice(Form conversation, ViewState state) {
        List list = new List("Какое сообщение?", List.IMPLICIT);
        ViewState ls = createScreenState(list, 16);
        ls.screen = conversation;
        String other = firstWord(state.title);
        // Walking backwards lists the last form item first. Items with no fields in thumbnails are
        // not messages and are skipped.
        for (int i = conversation.size() - 1; i >= 0; i--) {
            String[] f = (String[]) state.thumbnails.get(conversation.get(i));
            if (f == null) {
                continue;
            }
            boolean mine = TextUtils.intAt(f, 2) == 1;
            String body = TextUtils.stringAt(f, 4);
            String who = mine ? "Я" : other;
            list.append(who + ": " + TextUtils.truncate(body.length() > 0 ? body : "[фото]", 50)
                    + (TextUtils.intAt(f, 6) == 1 ? " (изм.)" : ""), icons[mine ? 16 : 1]);
            ls.entries.addElement(f);
        }
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        try { list.setFitPolicy(Choice.TEXT_WRAP_ON); } catch (Throwable e) {}
        showScreen(list);
    }

    private void showDeleteOptions(Form conversation, String[] fields) {
        int flags = TextUtils.intAt(fields, 7);
        List list = new List(TextUtils.truncate(TextUtils.stringAt(fields, 4), 30), Choice.IMPLICIT);
        ViewState ls = createScreenState(list, 17);
        ls.screen = conversation;
        ls.height = TextUtils.intAt(fields, 1);
        ls.title = TextUtils.stringAt(fields, 4);
        // Bit 1 of the flags allows editing and bit 2 allows deleting for both sides. Deleting for
        // yourself is always offered.
        if ((flags & 1) != 0) {
            list.append("Изменить", icons[11]);
            ls.entries.addElement(new String[] {"e"});
        }
        if ((flags & 2) != 0) {
            list.append("Удалить у всех", icons[14]);
            ls.entries.addElement(new String[] {"all"});
        }
        list.append("Удалить у себя", icons[7]);
        ls.entries.addElement(new String[] {"me"});
        // The hint row for your own messages has no entry, so selecting it finds nothing in
        // ls.entries.
        if (TextUtils.intAt(fields, 2) == 1 && (flags & 2) == 0) {
            list.append("(изменить и удалить у всех можно в течение суток после отправки)", icons[13]);
        }
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        showScreen(list);
    }

    private void handleMessageAction(Form conversation, int msgId, String body, String action) {
        if ("e".equals(action)) {
            showTextBox("Изменить сообщение", body, 1000, 30,
                    msgId, 0, conversation, conversation);
            return;
        }
        // Any action other than "all" deletes only on this side.
        boolean forAll = "all".equals(action);
        Request dr = newDataRequest(31, "msgdel", "id=" + msgId
                + (forAll ? "&all=1" : ""));
        dr.nextScreen = conversation;
        dr.screen = conversation;
        showConfirm(forAll
                ? "Удалить сообщение у вас и у собеседника?"
                : "Удалить сообщение только у вас? У собеседника оно останется.", dr, conversation);
    }

    private void choosePhotoSource(Displayable returnScreen, int mode) {
        // Earlier photo data and the path are cleared, so a new pick never sends the old photo.
        activeScreen = returnScreen;
        albumId = mode;
        photoPath = null;
        photo = null;
        boolean hasFile = hasFileConnection();
        boolean hasCam = hasVideoCapture();
        // The source list appears only when both file access and the camera exist. With just one,
        // that source opens directly.
        if (hasFile && hasCam) {
            List list = new List("Откуда фото?", List.IMPLICIT);
            ViewState ls = createScreenState(list, 19);
            ls.screen = returnScreen;
            list.append("Из памяти телефона", icons[21]);
            list.append("Снять камерой", icons[9]);
            ls.entries.addElement(new String[] {"f"});
            ls.entries.addElement(new String[] {"c"});
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            list.setCommandListener(this);
            showScreen(list);
        } else if (hasFile) {
            uploadPhoto(null);
        } else if (hasCam) {
            startCamera();
        } else {
            showAlert("Телефон не даёт Java-программам доступ к фото."
                    + " Загрузите фото через браузер телефона: m.service.example",
                    activeScreen);
        }
    }

    private void startCamera() {
        try {
            camera = new CameraCanvas(this);
            showScreen(camera);
            // Creating or starting the camera can throw errors as well as exceptions, so Throwable
            // is caught and the camera field is cleared.
            camera.start();
        } catch (Throwable t) {
            camera = null;
            showAlert("Камера недоступна: " + t.toString(), activeScreen);
        }
    }

    final void onPhotoCaptured(byte[] data) {
        camera = null;
        // A null result means nothing was captured, and the user goes back to the screen the photo
        // was picked from.
        if (data == null) {
            showScreen(activeScreen);
            return;
        }
        photo = data;
        // The photo is held in memory, so there is no file path. cookie holds a caption instead of
        // a file name.
        photoPath = null;
        cookie = "Снимок камеры";
        fileSize = data.length;
        showAlbumChooser();
    }

    final void uploadPhoto(String dir) {
        // With no folder given, listing starts in the phone's photo folder if there is one,
        // otherwise at the top level ("").
        String startDir = dir != null ? dir : (FileUtils.getPhotosDir() != null ? FileUtils.getPhotosDir() : "");
        // Reading folders runs on its own thread so the UI thread is never blocked.
        new Thread(new DirectoryLoader(this, startDir, dir)).start();
    }

    final void showFileList(String dir, Vector entries) {
        List list = new List(dir.length() == 0 ? "Где фото?" : getFolderTitle(dir), Choice.IMPLICIT);
        ViewState state = createScreenState(list, 18);
        state.screen = activeScreen;
        state.title = dir;
        if (dir.length() > 0) {
            String parent = getParentPath(dir);
            list.append(parent.length() == 0 ? "« Все папки" : "« Наверх", icons[15]);
            // The parent is stored as a "d" entry, so going up works like opening any other
            // folder. "" means the top level.
            state.entries.addElement(new String[] {"d", parent});
        }
        for (int i = 0; i < entries.size(); i++) {
            String path = (String) entries.elementAt(i);
            // Paths ending in "/" are folders. Everything else is a file.
            boolean isDir = path.endsWith("/");
            list.append(isDir ? getFolderTitle(path) : path.substring(path.lastIndexOf('/') + 1),
                    icons[isDir ? 21 : 9]);
            state.entries.addElement(new String[] {isDir ? "d" : "f", path});
        }
        // The "no photos" row has no entry in state.entries.
        if (entries.size() == 0) {
            list.append("Здесь нет фото", icons[13]);
        }
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        try { list.setFitPolicy(Choice.TEXT_WRAP_OFF); } catch (Throwable e) {}
        // Replace a previous folder listing instead of stacking it
        ViewState current = getScreenState(currentScreen);
        if (current != null && current.width == 18) {
            screenStates.remove(currentScreen);
        }
        showScreen(list);
    }

    private static String getFolderTitle(String dir) {
        String trimmed = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
        int cut = trimmed.lastIndexOf('/');
        String name = cut >= 0 ? trimmed.substring(cut + 1) : trimmed;
        return name.length() > 0 ? decodeUrl(name) : "/";
    }

    private static String getParentPath(String dir) {
        // Expects a non-empty dir ending in "/", because the last character is cut without
        // checking it.
        String trimmed = dir.substring(0, dir.length() - 1);
        int cut = trimmed.lastIndexOf('/');
        String parent = cut >= 0 ? trimmed.substring(0, cut + 1) : "";
        // Anything up to the length of "file:///" counts as the top level
        return parent.length() <= 8 ? "" : parent;
    }

    /**
     * Decodes %XX escapes into single chars, for example "a%20b" gives "a b". Text without '%' is
     * returned unchanged.
     */
    static String decodeUrl(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '%' && i + 2 < text.length()) {
                try {
                    buffer.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (Exception e) {}
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    private void startDownload(String path) {
        // The photo is read on its own thread so the UI thread is never blocked.
        new Thread(new PhotoLoader(this, path)).start();
    }
}
