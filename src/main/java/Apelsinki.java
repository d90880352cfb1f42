import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class.
 * Handles the user interface, navigation, and application logic.
 */
public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {
    /**
     * Base URL of the API server.
     */
    private String baseUrl = "http://apelsinki.com/j/";
    private static int[] stepTable = {0, 2, 3, 5};

    /**
     * Display instance and UI components.
     */
    private Display display;
    RequestWorker requestQueue;
    Image[] icons = new Image[26];

    private Image aboutImage;
    private Image image;
    SplashScreen network;
    private PhotoViewCanvas photoCanvas;
    List mainList;
    private Displayable previousScreen;
    private Form formScreen;
    private StringItem statusItem;
    private Request currentPage;
    private Request activeRequest;
    Displayable currentScreen;

    /**
     * Navigation stack and screen state management.
     */
    private Vector screenStack = new Vector();
    private Hashtable screenStates = new Hashtable();
    /**
     * Input fields and text boxes.
     */
    private TextBox textBox;
    private Form commentForm;
    private TextField inputField;
    private TextField searchField;
    private TextField linkField;
    /**
     * Various state variables.
     */
    private String errorText;
    private int retryCount;
    private Displayable commentReturnScreen;
    private int editKind;
    private int messageId;
    private int replyTo;
    private Displayable chatScreen;
    private Displayable pendingScreen;
    private String originalText = "";
    private boolean busy;
    private String pendingText;
    private SplashScreen mainMenu;

    /**
     * Settings UI components.
     */
    private Form settingsForm;
    private ChoiceGroup checkIntervalGroup;
    private ChoiceGroup notifyGroup;
    private ChoiceGroup imagesGroup;
    private ChoiceGroup notifyChoice;
    private StringItem infoItem;
    private Form loginForm;
    private TextField loginField2;
    private TextField passwordField;
    private ChoiceGroup albumChoice2;
    private Alert errorAlert;
    private int lastMessageId;
    private String statusText = "";
    private Displayable returnScreen;

    private Timer refreshTimer;
    private TimerTask refreshTask;
    private Request feedPage;
    private Alert alert;
    private Request alertRequest;
    private Displayable alertReturnScreen;
    Displayable activeScreen;
    private int albumId;
    private int albumOwnerId;
    String photoPath;
    byte[] photoData;
    String cookie = "";
    long photoSize;
    private long bytesSent;
    private String pageTitle;
    private int albumType;

    private String caption = "";
    private boolean asAvatar;
    private Vector albums;
    Form albumForm;
    ChoiceGroup albumChoice;
    private TextField captionField;
    TextField loginField;
    private ChoiceGroup mainPhotoGroup;
    private Form cancelForm;
    private Gauge progressGauge;
    private StringItem progressText;
    /**
     * Camera and uploads.
     */
    private PhotoCameraCanvas camera;
    private String lastQuery = "";
    String sessionId;
    private boolean notifyEnabled = true;
    private int checkInterval = 2;
    private boolean notifyVibrate = true;
    private boolean notifySound = true;
    private boolean imagesLoad = true;
    private boolean moscowTime;
    private long lastPollTime;
    private long lastUpdateTime;
    int lastSeenMessage;
    private int ownUserId;
    private String lastCommandLabel = "";

    private int[] counters = new int[8];
    private Command backCommand = new Command("Назад", 2, 1);
    private Command selectCommand = new Command("Выбор", 8, 1);
    private Command refreshCommand = new Command("Обновить", 1, 6);
    private Command replyCommand = new Command("Ответить", 1, 1);
    private Command writeCommand = new Command("Написать", 1, 1);
    private Command newMessageCommand = new Command("Написать", "Новое сообщение", 1, 2);
    private Command sendCommand = new Command("Отправить", 4, 1);
    private Command cancelCommand = new Command("Отмена", 3, 2);
    private Command likeCommand = new Command("Нравится", 1, 2);
    private Command dislikeCommand = new Command("Не нравится", 1, 2);
    private Command commentCommand2 = new Command("Коммент.", "Комментировать", 1, 1);
    private Command authorCommand = new Command("Автор", 1, 4);
    private Command exitCommand = new Command("Выход", 7, 9);
    private Command loginCommand = new Command("Войти", 4, 1);
    private Command logoutCommand = new Command("Выйти", "Выйти из профиля", 1, 8);
    private Command saveCommand = new Command("Сохранить", 4, 1);
    private Command photosCommand = new Command("Фотографии", 1, 3);
    private Command friendsCommand = new Command("Друзья", 1, 4);
    private Command feedCommand = new Command("Лента", 1, 5);
    private Command statusCommand = new Command("Статус", "Мой статус", 1, 2);
    private Command allFriendsCommand = new Command("Все друзья", 1, 2);
    private Command onSiteCommand = new Command("На сайте", "Только на сайте", 1, 2);
    private Command knownCommand = new Command("Вы знакомы?", "Возможно, вы знакомы", 1, 3);
    private Command firstCommand;
    private Command secondCommand;
    private Command thirdCommand;
    private int commandIndex;
    private Command repeatCommand = new Command("Повторить", 4, 1);
    private Command previousCommand = new Command("Ранее", 8, 1);
    private Command openPhotoCommand = new Command("Открыть фото", 8, 1);
    private Command deleteCommand = new Command("Удалить", 8, 3);
    private Command resetCommand = new Command("Сбросить", "Сбросить трафик", 1, 3);
    private Command openCommand = new Command("Открыть", 4, 1);
    private Command closeCommand = new Command("Закрыть", 2, 2);
    private Command profileCommand = new Command("Профиль", 1, 3);
    private Command updateCommand = new Command("Обновление", "Проверить обновление", 1, 2);
    private Command earlierCommand = new Command("Ранее", "Показать ранее", 1, 7);
    private Command deleteCommentCommand = new Command("Удалить", "Удалить комментарий", 1, 8);
    private Command editCommentCommand = new Command("Изм. комм.", "Изменить комментарий", 1, 8);
    private Command editTopicCommand = new Command("Изм. тему", "Изменить тему", 1, 5);
    private Command clearCommand = new Command("Очистить", 1, 3);
    private Command photoCommand = new Command("Фото", "Открыть фото", 1, 3);
    private Command answerCommand = new Command("Ответить", 8, 1);
    private Command commentCommand = new Command("Коммент.", "Комментировать", 8, 1);
    private Command addFriendCommand = new Command("Дружить", "Добавить в друзья", 1, 4);
    private Command acceptCommand = new Command("Принять", "Принять в друзья", 1, 2);
    private Command rejectCommand = new Command("Отклонить", "Отклонить дружбу", 1, 5);
    private Command newCommand = new Command("Новый", "Новый статус", 1, 1);
    private Command newStatusCommand = new Command("Статус", "Новый статус", 1, 1);
    private Command actionsCommand = new Command("Действия", "Изменить или удалить", 1, 4);
    private Command editCommand = new Command("Изменить", 8, 2);
    private Command deleteAllCommand = new Command("Удалить у всех", 8, 3);
    private Command deleteSelfCommand = new Command("Удалить у себя", 8, 4);
    private Command uploadCommand = new Command("Загрузить", "Загрузить фото", 1, 2);
    private Command makeMainCommand = new Command("Сделать главной", "Сделать главной", 1, 3);
    private Command yesCommand = new Command("Да", 4, 1);
    private Command noCommand = new Command("Нет", 3, 2);
    private Command loadCommand = new Command("Загрузить", 4, 1);
    private static Random random = new Random();
    /**
     * Default settings and configuration arrays.
     */
    private static String[] sectionNames = {"Лента", "Сообщения", "Обсуждения", "Оповещения", "Друзья на сайте", "Моя страница", "Фото", "Гости", "Статус", "Настройки", "О программе", "Выход"};
    private static int[] sectionIcons = {0, 1, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14};
    private static String[] typeNames = {"", "Фотография", "Статус", "Запись", "Тема", "Мероприятие"};
    private static String[] discSuffixes = {"", "&nw=1", "&f=1"};
    private static String[] friendMessages = {"", "Ваш друг", "Вы предложили дружбу", "Предлагает вам дружить"};

    /**
     * Check whether a code is one of 13, 15-19, 21 or 22.
     *
     * @param key The code.
     * @return true if the code is in that set, false otherwise.
     */
    private static boolean isActionKey(int key) {
        if (key != 13 && key != 22 && key != 15 && key != 16 && key != 17 && key != 18 && key != 19 && key != 21) {
            return false;
        }
        return true;
    }

    // ── lifecycle ──

    /**
     * Start the MIDlet.
     */
    protected final void startApp() {
        // startApp also runs again when the MIDlet resumes after pauseApp, so a non-null display
        // means setup is done and must not be repeated.
        if (display != null) return;
        display = Display.getDisplay(this);
        String base = getAppProperty("Apelsinki-Base");
        if (base != null && base.startsWith("http://")) baseUrl = base;
        loadSettings();
        // Both images are optional. If the first one fails to load, the second is never attempted,
        // and the splash screen gets null for whatever did not load.
        try {
            aboutImage = Image.createImage("/logo.png");
            image = Image.createImage("/word.png");
        } catch (Throwable ignored) {
        }
        network = new SplashScreen(aboutImage, image, true);
        display.setCurrent(network);
        requestQueue = new RequestWorker(this);
        refreshTimer = new Timer();
        // Loading continues on its own thread so that startApp returns promptly while the splash
        // screen is shown.
        new Thread(new SplashLoader(this)).start();
    }

    /**
     * Pause the MIDlet.
     */
    protected final void pauseApp() {
        // Settings are written on every pause, so they survive if the application is later killed
        // without destroyApp being called.
        saveSettings2();
    }

    /**
     * Destroy the MIDlet.
     *
     * @param unconditional if true, destroy immediately
     */
    protected final void destroyApp(boolean unconditional) {
        saveSettings2();
    }

    /**
     * Shutdown the MIDlet.
     */
    private void shutdown() {
        saveSettings2();
        // The Throwable is swallowed so that notifyDestroyed is always reached, even when
        // refreshTimer is still null because startApp never completed.
        try {
            refreshTimer.cancel();
        } catch (Throwable ignored) {
        }
        notifyDestroyed();
    }

    /**
     * Build the user agent string.
     *
     * @return the user agent string
     */
    static String buildUserAgent() {
        String platform = System.getProperty("microedition.platform");
        return "Apelsinki-J2ME/1.5 (" + (platform == null ? "J2ME" : platform) + ") Profile/MIDP-2.0 Configuration/CLDC-1.0";
    }

    // ── settings / RMS ──

    /**
     * Load settings from RMS.
     */
    private void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("apelsinki", true);
            if (store.getNumRecords() > 0) {
                // Settings live only in record 1. Fields must be read in exactly the order
                // saveSettings2 writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The leading int is a format marker that is read and discarded.
                in.readInt();
                lastQuery = in.readUTF();
                sessionId = in.readUTF();
                // An empty string stands for "no session". saveSettings2 writes "" when
                // notifications are off or there is no session.
                if (sessionId.length() == 0) sessionId = null;
                notifyEnabled = in.readBoolean();
                checkInterval = in.readInt();
                notifyVibrate = in.readBoolean();
                notifySound = in.readBoolean();
                imagesLoad = in.readBoolean();
                moscowTime = in.readBoolean();
                // These two longs are running traffic totals. On each save, requestQueue's
                // received and sent byte counts are added to them.
                lastPollTime = in.readLong();
                lastUpdateTime = in.readLong();
                // If reading fails partway through, fields read so far keep their stored values
                // and the rest keep their defaults.
                lastSeenMessage = in.readInt();
            }
        } catch (Throwable t) {
            /* ignore */
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Save settings to RMS.
     */
    private void saveSettings2() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(1);
            out.writeUTF(lastQuery);
            // The session id is persisted only while notifications are enabled. Otherwise the next
            // launch starts with sessionId null.
            out.writeUTF((notifyEnabled && sessionId != null) ? sessionId : "");
            out.writeBoolean(notifyEnabled);
            out.writeInt(checkInterval);
            out.writeBoolean(notifyVibrate);
            out.writeBoolean(notifySound);
            out.writeBoolean(imagesLoad);
            out.writeBoolean(moscowTime);
            // requestQueue is null if a save happens before startApp has created it. In that case
            // only the stored totals are written back.
            out.writeLong(lastPollTime + (requestQueue != null ? requestQueue.bytesReceived : 0L));
            out.writeLong(lastUpdateTime + (requestQueue != null ? requestQueue.bytesSent : 0L));
            out.writeInt(lastSeenMessage);
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore("apelsinki", true);
            // This overwrites record 1 and assumes the first record ever added received id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Throwable t) {
            /* ignore */
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    // ── navigation ──

    /**
     * Show a screen.
     *
     * @param screen the screen to show
     */
    final void showScreen(Displayable screen) {
        currentScreen = screen;
        display.setCurrent(screen);
    }

    /**
     * Navigate to a screen.
     *
     * @param from the screen to navigate from
     * @param to   the screen to navigate to
     */
    private void navigateTo(Displayable from, Displayable to) {
        // Transient screens are never pushed: previousScreen, formScreen and textBox. goBack
        // returns from formScreen and textBox directly, so pushing them would revisit them.
        if (from != null && from != to && from != previousScreen && from != formScreen && from != textBox) {
            screenStack.addElement(from);
            // History is capped at 12 entries. When a 13th is pushed, the oldest is dropped.
            if (screenStack.size() > 12) screenStack.removeElementAt(0);
        }
        showScreen(to);
    }

    /**
     * Go back.
     */
    final void goBack() {
        Displayable current;
        // Leaving formScreen goes to the current page's screen, or mainList if it has none,
        // without popping the stack.
        if ((current = currentScreen) == formScreen && currentPage != null) {
            showScreen(currentPage.screen != null ? currentPage.screen : mainList);
            return;
        }
        // Leaving textBox returns to chatScreen when one is set, again leaving the stack
        // untouched.
        if (current == textBox && chatScreen != null) {
            showScreen(chatScreen);
            return;
        }
        Displayable prev = null;
        if (!screenStack.isEmpty()) {
            prev = (Displayable) screenStack.lastElement();
            screenStack.removeElementAt(screenStack.size() - 1);
        }
        // With an empty history, Back always lands on mainList.
        if (prev == null) prev = mainList;
        // Saved state for the screen being left is discarded unless that screen is still reachable
        // further down the stack or is the destination itself.
        if (current != null && !screenStack.contains(current) && current != prev) {
            screenStates.remove(current);
        }
        // The viewer's image is released only when Back leads to a different screen, so returning
        // to the same viewer does not lose the picture.
        if (current == photoCanvas && photoCanvas != null && prev != photoCanvas) photoCanvas.image = null;
        // Cancelled requests are purged before the new screen appears, so no stale reply can
        // update it.
        requestQueue.removeCancelled();
        showScreen(prev);
        // Returning to mainList refreshes the profile. Returning to the photo viewer requests the
        // photo at photoCanvas.index again.
        if (prev == mainList) requestProfile();
        else if (prev == photoCanvas && photoCanvas != null) sendRequest(newRequest(20, "ph", "id=" + photoCanvas.index));
    }

}
