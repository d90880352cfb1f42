/*
 * Runs a MIDP client for a social site. It builds lists and forms from server replies, keeps a
 * navigation stack, and stores settings in a record store. Commands arrive through the two
 * commandAction methods and go to handleCommand, handleEntry or the item branches. These build
 * requests with newRequest and send them either through showWaiting, where the user waits and only
 * one such request is active, or through sendRequest in the background. handleResponse takes each
 * finished request and dispatches on its id to the method that builds or updates a screen. Each
 * screen built from a reply gets a ViewState in screenStates, and its type lets refresh, paging
 * and per-screen commands rebuild the matching request. Photo uploads run as a chain of chunk
 * requests that resume from the offset the server reports.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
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
    /**
     * Minutes between background checks, indexed by checkInterval in the same order as the
     * settings popup. Index 0 means no checks. Index 2, for example, gives 3 minutes, which
     * startRefreshTimer turns into 180000 ms.
     */
    private static int[] checkIntervalMinutes = {0, 2, 3, 5};

    /**
     * Display instance and UI components.
     */
    private Display display;
    /**
     * Every request goes through this queue. Besides enqueue, cancel and cancelImageRequests, its
     * bytesReceived and bytesSent counters feed the traffic line in settings and are added to the
     * saved totals on each save.
     */
    RequestWorker requestQueue;
    /**
     * Icons are referenced by index wherever a row, alert or item gets an image. updateSectionList
     * compares the menu's row images with this array and replaces any row whose image differs.
     */
    Image[] icons = new Image[26];

    private Image logoImage;
    private Image bannerImage;
    SplashScreen splashScreen;
    private PhotoViewCanvas photoCanvas;
    /**
     * Section menu, built once by ensureSectionList. It is the fallback target when goBack finds
     * the stack empty and when an alert is given no next screen.
     */
    List mainList;
    /**
     * Shared wait screen, built on first use by showWaiting. navigateTo never pushes it, so Back
     * from a result never lands on it.
     */
    private Displayable waitingScreen;
    /**
     * Built on the first connection failure of a priority request. Its Repeat command replays
     * failedRequest, and Back returns to that request's screen.
     */
    private Form errorForm;
    private StringItem errorItem;
    /**
     * Last priority request that failed to connect. retryFailedRequest resends a copy of it, and
     * goBack uses its screen as the way out of the error form.
     */
    private Request failedRequest;
    /**
     * The single priority request whose reply is still wanted. handleResponse and handleFailure
     * drop priority replies for any other request, so starting a new wait or pressing Cancel makes
     * an older reply harmless.
     */
    private Request activeRequest;
    /**
     * Screen the code treats as shown, kept by showScreen, showAlert and the other direct
     * setCurrent calls. State lookups, goBack and new requests read this field instead of the
     * display, because during an alert the display holds the alert itself.
     */
    Displayable currentScreen;

    /**
     * Navigation stack and screen state management.
     */
    private Vector screenStack = new Vector();
    /**
     * Maps each built screen to its ViewState. Refresh, select and the type-specific commands act
     * only on screens that have an entry here, so dropping the entry makes a screen inert.
     */
    private Hashtable screenStates = new Hashtable();
    /**
     * Input fields and text boxes.
     */
    private TextBox textBox;
    private Form topicForm;
    private TextField topicTitleField;
    private TextField topicTextField;
    private TextField linkField;
    /**
     * Various state variables.
     */
    private String originalLink;
    private int topicId;
    private Displayable topicReturnScreen;
    /**
     * Kind of the open text box, which equals the id of the request submitText sends: 7 message,
     * 11 comment, 28 status edit, 30 message edit, 33 new album, 42 comment edit. Any other kind,
     * including 17, is sent as a new status.
     */
    private int editKind;
    /**
     * Id the text applies to (user, object, message, status or comment). It is sent as u= or id=
     * and copied into the request's targetId.
     */
    private int textTargetId;
    /**
     * Object type for a new comment (kind 11), sent as ot= and copied into the request's flags.
     * The other kinds pass 0.
     */
    private int textObjectType;
    /**
     * Screen that Cancel, goBack and a failed send return to. It also becomes the request's screen
     * on submit.
     */
    private Displayable textReturnScreen;
    /**
     * Screen the reply reloads, copied to the request's nextScreen. It is null when the reply
     * should open a new screen, as when a message is written from a profile.
     */
    private Displayable textNextScreen;
    /**
     * Text the box opened with. Edits of kinds 28, 30 and 42 that match it are not sent.
     */
    private String originalText = "";
    /**
     * Set when a text is submitted and cleared on a failure or an error reply, so pressing Send
     * again before the reply doesn't queue the same text twice. showTextBox clears it for each new
     * box.
     */
    private boolean textSending;
    /**
     * Message held until a follow-up reload ends. handleResponse shows it only after a priority
     * reply, and only when no other priority request is waiting. Failures and errors discard it.
     */
    private String pendingNotice;
    /**
     * The same object as waitingScreen, kept with its SplashScreen type so showWaiting can set the
     * status text.
     */
    private SplashScreen waitingSplash;

    /**
     * Settings UI components.
     */
    private Form settingsForm;
    /**
     * The settings controls map by index to stored fields. The interval popup's index is
     * checkInterval itself, the notify group's items 0 and 1 are vibrate and sound, and the images
     * and time popups use 0 and 1.
     */
    private ChoiceGroup checkIntervalGroup;
    private ChoiceGroup notifyGroup;
    private ChoiceGroup imagesGroup;
    private ChoiceGroup timeChoice;
    private StringItem trafficItem;
    private Form loginForm;
    private TextField loginField;
    private TextField passwordField;
    private ChoiceGroup rememberChoice;
    /**
     * Popup for an incoming message. handleCommand recognises it by identity; its Open command
     * uses messageAlertUserId, and any other command returns to messageAlertReturnScreen.
     */
    private Alert messageAlert;
    private int messageAlertUserId;
    private String messageAlertName = "";
    private Displayable messageAlertReturnScreen;

    /**
     * One timer for the whole run, created in startApp. startRefreshTimer only swaps the task, and
     * the timer itself is cancelled just in shutdown.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Copy of a priority request that met an expired session. handleLoginResponse resends it after
     * the next successful login.
     */
    private Request replayRequest;
    /**
     * Yes/No alert and the request it guards. The request is sent only on Yes; any other command
     * shows confirmReturnScreen.
     */
    private Alert confirmAlert;
    private Request confirmRequest;
    private Displayable confirmReturnScreen;
    /**
     * Screen to return to when an upload is finished, cancelled or fails, and the screen under the
     * source and album choices.
     */
    Displayable uploadReturnScreen;
    /**
     * Album to preselect in the upload form. choosePhotoSource stores its mode here, and 0
     * preselects the first row.
     */
    private int albumId;
    /**
     * Id of the album last opened from an album list if its row marked it uploadable, otherwise 0.
     * showAlbumPhotos compares it with the album being opened to decide whether to offer upload.
     */
    private int uploadableAlbumId;
    /**
     * The photo to upload comes either from photoPath, read in chunks through FileUtils, or from
     * photoData held in memory. sendChunk uses photoData whenever it is not null.
     */
    String photoPath;
    byte[] photoData;
    String photoName = "";
    long photoSize;
    /**
     * Upload offset. The next chunk starts here, and each reply replaces it with the offset the
     * server reports.
     */
    private long bytesSent;
    /**
     * Key sent as k= with every chunk of one upload. startUpload renews it, so each upload is told
     * apart from an earlier one.
     */
    private String uploadKey;
    /**
     * Album the chunks go to, sent as a=. It is set from the chosen row, or from the id returned
     * when request 33 creates an album.
     */
    private int uploadAlbumId;

    /**
     * Caption and main-photo flag, read from the upload form once and sent with every chunk.
     */
    private String caption = "";
    private boolean asAvatar;
    /**
     * Uploadable albums as {id, title} pairs. Null means showAlbumChooser must fetch them again
     * with request 32; it is reset after a finished upload, after creating an album and in
     * clearCache.
     */
    private Vector albums;
    Form albumForm;
    ChoiceGroup albumChoice;
    private TextField captionField;
    TextField albumTitleField;
    private ChoiceGroup mainPhotoGroup;
    private Form progressForm;
    private Gauge progressGauge;
    private StringItem progressText;
    /**
     * Camera and uploads.
     */
    private CameraCanvas camera;
    /**
     * Persisted settings. saveSettings writes these fields and loadSettings reads them back, both
     * in one fixed order.
     */
    private String savedLogin = "";
    /**
     * Session token sent as t= in every URL built by buildUrl. Null means logged out, and then
     * requestProfile and startRefreshTimer do nothing.
     */
    String sessionId;
    private boolean rememberMe = true;
    /**
     * An index into checkIntervalMinutes, not a count of minutes. The default 2 selects 3 minutes.
     */
    private int checkInterval = 2;
    private boolean notifyVibrate = true;
    private boolean notifySound = true;
    private boolean imagesLoad = true;
    /**
     * When set, buildUrl adds the phone's UTC offset in minutes as z=.
     */
    private boolean phoneTime;
    /**
     * Traffic from earlier sessions only. This session's bytes stay in requestQueue and are added
     * when saving and in the settings display.
     */
    private long totalReceived;
    private long totalSent;
    /**
     * Highest message id seen so far. Zero marks the first check after a fresh install or logout,
     * when no popup is shown.
     */
    int lastSeenMessage;
    private int ownUserId;
    private String userName = "";

    /**
     * Counters from the server's c row, kept in server order. updateSectionList maps them onto
     * menu rows, for example counters[0] to messages and counters[4] to friends online.
     */
    private int[] counters = new int[8];
    /**
     * handleCommand compares commands by identity, so each of these instances must stay the one
     * added to its screens.
     */
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command selectCommand = new Command("Выбор", Command.ITEM, 1);
    private Command refreshCommand = new Command("Обновить", Command.SCREEN, 6);
    private Command replyCommand = new Command("Ответить", Command.SCREEN, 1);
    private Command writeCommand = new Command("Написать", Command.SCREEN, 1);
    private Command newMessageCommand = new Command("Написать", "Новое сообщение", Command.SCREEN, 2);
    private Command sendCommand = new Command("Отправить", Command.OK, 1);
    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);
    private Command likeCommand = new Command("Нравится", Command.SCREEN, 2);
    private Command dislikeCommand = new Command("Не нравится", Command.SCREEN, 2);
    private Command addCommentCommand = new Command("Коммент.", "Комментировать", Command.SCREEN, 1);
    private Command authorCommand = new Command("Автор", Command.SCREEN, 4);
    private Command exitCommand = new Command("Выход", Command.EXIT, 9);
    private Command loginCommand = new Command("Войти", Command.OK, 1);
    private Command logoutCommand = new Command("Выйти", "Выйти из профиля", Command.SCREEN, 8);
    private Command saveCommand = new Command("Сохранить", Command.OK, 1);
    private Command photosCommand = new Command("Фотографии", Command.SCREEN, 3);
    private Command friendsCommand = new Command("Друзья", Command.SCREEN, 4);
    private Command feedCommand = new Command("Лента", Command.SCREEN, 5);
    private Command statusCommand = new Command("Статус", "Мой статус", Command.SCREEN, 2);
    private Command allFriendsCommand = new Command("Все друзья", Command.SCREEN, 2);
    private Command onSiteCommand = new Command("На сайте", "Только на сайте", Command.SCREEN, 2);
    private Command suggestionsCommand = new Command("Вы знакомы?", "Возможно, вы знакомы", Command.SCREEN, 3);
    /**
     * Discussion filter commands. setFilterCommands rebuilds them each time because their labels
     * carry counts, and they stay null until the discussions list first appears.
     */
    private Command allFilterCommand;
    private Command newFilterCommand;
    private Command friendsFilterCommand;
    /**
     * Unread count for friends' discussions. It comes from the dn row and is lowered by
     * markCommentRead.
     */
    private int friendsNewCount;
    private Command repeatCommand = new Command("Повторить", Command.OK, 1);
    private Command earlierItemCommand = new Command("Ранее", Command.ITEM, 1);
    private Command openPhotoCommand = new Command("Открыть фото", Command.ITEM, 1);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 3);
    private Command resetCommand = new Command("Сбросить", "Сбросить трафик", Command.SCREEN, 3);
    private Command openCommand = new Command("Открыть", Command.OK, 1);
    private Command closeCommand = new Command("Закрыть", Command.BACK, 2);
    private Command profileCommand = new Command("Профиль", Command.SCREEN, 3);
    private Command updateCommand = new Command("Обновление", "Проверить обновление", Command.SCREEN, 2);
    private Command earlierCommand = new Command("Ранее", "Показать ранее", Command.SCREEN, 7);
    private Command deleteCommentCommand = new Command("Удалить", "Удалить комментарий", Command.SCREEN, 8);
    private Command editCommentCommand = new Command("Изм. комм.", "Изменить комментарий", Command.SCREEN, 8);
    private Command editTopicCommand = new Command("Изм. тему", "Изменить тему", Command.SCREEN, 5);
    private Command clearCommand = new Command("Очистить", Command.SCREEN, 3);
    private Command photoCommand = new Command("Фото", "Открыть фото", Command.SCREEN, 3);
    private Command answerCommand = new Command("Ответить", Command.ITEM, 1);
    private Command commentCommand = new Command("Коммент.", "Комментировать", Command.ITEM, 1);
    private Command addFriendCommand = new Command("Дружить", "Добавить в друзья", Command.SCREEN, 4);
    private Command acceptCommand = new Command("Принять", "Принять в друзья", Command.SCREEN, 2);
    private Command rejectCommand = new Command("Отклонить", "Отклонить дружбу", Command.SCREEN, 5);
    private Command newCommand = new Command("Новый", "Новый статус", Command.SCREEN, 1);
    private Command newStatusCommand = new Command("Статус", "Новый статус", Command.SCREEN, 1);
    private Command actionsCommand = new Command("Действия", "Изменить или удалить", Command.SCREEN, 4);
    private Command editCommand = new Command("Изменить", Command.ITEM, 2);
    private Command deleteAllCommand = new Command("Удалить у всех", Command.ITEM, 3);
    private Command deleteSelfCommand = new Command("Удалить у себя", Command.ITEM, 4);
    private Command uploadCommand = new Command("Загрузить", "Загрузить фото", Command.SCREEN, 2);
    private Command makeMainCommand = new Command("Сделать главной", "Сделать главной", Command.SCREEN, 3);
    private Command yesCommand = new Command("Да", Command.OK, 1);
    private Command noCommand = new Command("Нет", Command.CANCEL, 2);
    private Command loadCommand = new Command("Загрузить", Command.OK, 1);
    /**
     * Random source for the second half of uniqueId.
     */
    private static Random random = new Random();
    /**
     * Default settings and configuration arrays.
     */
    private static String[] sectionNames = {"Лента", "Сообщения", "Обсуждения", "Оповещения", "Друзья на сайте", "Моя страница", "Фото", "Гости", "Статус", "Настройки", "О программе", "Выход"};
    /**
     * Icon index for each menu row, parallel to sectionNames. Both follow the case order of
     * handleMenuSelection.
     */
    private static int[] sectionIcons = {0, 1, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Form titles by object type 1 to 5. Index 0 is never read, because showForm falls back to a
     * plain title outside that range.
     */
    private static String[] typeNames = {"", "Фотография", "Статус", "Запись", "Тема", "Мероприятие"};
    /**
     * Query suffixes for the discussion filter, indexed by ViewState.filter: 0 all, 1 new, 2
     * friends.
     */
    private static String[] discSuffixes = {"", "&nw=1", "&f=1"};
    /**
     * Relation notes for profile codes 1 to 3. Index 0 is empty.
     */
    private static String[] friendMessages = {"", "Ваш друг", "Вы предложили дружбу", "Предлагает вам дружить"};

    /**
     * Check whether a screen type is one of 13, 15-19, 21 or 22, the screens that return to the
     * parent kept in their state.
     *
     * @param type The screen type.
     * @return true if the type is in that set, false otherwise.
     */
    private static boolean hasParent(int type) {
        // Example: type 17 (delete options) returns true, so Back from it shows state.parent. Type
        // 2 (a dialog form) returns false, so Back goes through goBack.
        if (type != 13 && type != 22 && type != 15 && type != 16 && type != 17 && type != 18 && type != 19 && type != 21) {
            return false;
        }
        return true;
    }

    // ── lifecycle ──

    /**
     * Start the MIDlet.
     */
    protected final void startApp() {
        // MIDP calls startApp again when the app resumes from pause. This guard keeps that second
        // call from rebuilding the display, worker and timer.
        if (display != null) return;
        display = Display.getDisplay(this);
        String base = getAppProperty("Apelsinki-Base");
        if (base != null && base.startsWith("http://")) baseUrl = base;
        loadSettings();
        // If either image fails to load, the field stays null and the splash is built anyway.
        try {
            logoImage = Image.createImage("/logo.png");
            bannerImage = Image.createImage("/word.png");
        } catch (Throwable ignored) {
        }
        splashScreen = new SplashScreen(logoImage, bannerImage, true);
        display.setCurrent(splashScreen);
        requestQueue = new RequestWorker(this);
        refreshTimer = new Timer();
        new Thread(new SplashLoader(this)).start();
    }

    /**
     * Pause the MIDlet.
     */
    protected final void pauseApp() {
        // Saving on pause keeps the session and traffic totals even if the app is killed while
        // paused.
        saveSettings();
    }

    /**
     * Destroy the MIDlet.
     *
     * @param unconditional if true, destroy immediately
     */
    protected final void destroyApp(boolean unconditional) {
        saveSettings();
    }

    /**
     * Shutdown the MIDlet.
     */
    private void shutdown() {
        // notifyDestroyed does not call destroyApp, so settings are saved here and the timer is
        // cancelled before the MIDlet ends.
        saveSettings();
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
        // The platform name falls back to J2ME when the property is absent.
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
            // Opening with create set to true lets the first run start with an empty store,
            // keeping every field at its default.
            store = RecordStore.openRecordStore("apelsinki", true);
            // An empty store changes nothing. A read error stops at the failing field: fields read
            // before it keep their new values, later ones keep defaults, and the error is
            // swallowed.
            if (store.getNumRecords() > 0) {
                // Settings live only in record 1. Fields must be read in exactly the order
                // saveSettings writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Format version written by saveSettings, read and discarded.
                in.readInt();
                savedLogin = in.readUTF();
                sessionId = in.readUTF();
                // An empty string stands for "no session". saveSettings writes "" when
                // rememberMe is off or there is no session.
                if (sessionId.length() == 0) sessionId = null;
                rememberMe = in.readBoolean();
                checkInterval = in.readInt();
                notifyVibrate = in.readBoolean();
                notifySound = in.readBoolean();
                imagesLoad = in.readBoolean();
                phoneTime = in.readBoolean();
                totalReceived = in.readLong();
                totalSent = in.readLong();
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
    private void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Version marker that loadSettings skips. Every later field must stay in the same
            // order as the reads in loadSettings.
            out.writeInt(1);
            out.writeUTF(savedLogin);
            // The session id is persisted only while rememberMe is on. Otherwise the next
            // launch starts with sessionId null.
            out.writeUTF((rememberMe && sessionId != null) ? sessionId : "");
            out.writeBoolean(rememberMe);
            out.writeInt(checkInterval);
            out.writeBoolean(notifyVibrate);
            out.writeBoolean(notifySound);
            out.writeBoolean(imagesLoad);
            out.writeBoolean(phoneTime);
            // The stored totals add this session's counters without changing totalReceived or
            // totalSent. Saving on pause, destroy and shutdown therefore writes the same sum and
            // never counts the session twice. Example: 500000 saved plus 20000 received now writes
            // 520000 each time.
            out.writeLong(totalReceived + (requestQueue != null ? requestQueue.bytesReceived : 0L));
            out.writeLong(totalSent + (requestQueue != null ? requestQueue.bytesSent : 0L));
            out.writeInt(lastSeenMessage);
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore("apelsinki", true);
            // Record 1 is overwritten when it exists. The first save adds it, and the first record
            // of a new store gets id 1.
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
        // currentScreen has to change together with the display, because goBack, navigateTo and
        // the state lookups rely on it.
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
        // Transient screens are never pushed: waitingScreen, errorForm and textBox. goBack
        // returns from errorForm and textBox directly, so pushing them would revisit them.
        if (from != null && from != to && from != waitingScreen && from != errorForm && from != textBox) {
            screenStack.addElement(from);
            // The stack keeps at most 12 screens. The 13th push drops the oldest entry, so going
            // back far enough ends on mainList.
            if (screenStack.size() > 12) screenStack.removeElementAt(0);
        }
        showScreen(to);
    }

    /**
     * Go back.
     */
    final void goBack() {
        Displayable current;
        // Leaving errorForm goes to the failed request's screen, or mainList if it has none,
        // without popping the stack.
        if ((current = currentScreen) == errorForm && failedRequest != null) {
            showScreen(failedRequest.screen != null ? failedRequest.screen : mainList);
            return;
        }
        // Leaving textBox returns to textReturnScreen when one is set, again leaving the stack
        // untouched.
        if (current == textBox && textReturnScreen != null) {
            showScreen(textReturnScreen);
            return;
        }
        // Pops the top of the stack, or uses mainList when the stack is empty.
        Displayable prev = null;
        if (!screenStack.isEmpty()) {
            prev = (Displayable) screenStack.lastElement();
            screenStack.removeElementAt(screenStack.size() - 1);
        }
        if (prev == null) prev = mainList;
        // The state of the screen being left is removed unless that screen is still deeper on the
        // stack or is the one being returned to. Otherwise a late reply or refresh could target a
        // closed screen.
        if (current != null && !screenStack.contains(current) && current != prev) {
            screenStates.remove(current);
        }
        // Leaving the photo viewer for another screen frees its image.
        if (current == photoCanvas && photoCanvas != null && prev != photoCanvas) photoCanvas.image = null;
        // Pending image requests are cancelled before the new screen appears, so no stale reply can
        // update it.
        requestQueue.cancelImageRequests();
        showScreen(prev);
        // Returning to the menu refreshes the counters. Returning to the photo viewer asks again
        // for its photo info in the background.
        if (prev == mainList) requestProfile();
        else if (prev == photoCanvas && photoCanvas != null) sendRequest(newRequest(20, "ph", "id=" + photoCanvas.index));
    }


    /**
     * Builds baseUrl + fileName + ?t=session, then an optional z= and the query. Example: file me,
     * no session, phoneTime off and an empty query give baseUrl + me?t=. With phoneTime on at
     * UTC+3, the raw offset of 10800000 ms becomes &z=180.
     */
    private String buildUrl(String fileName, String query) {
        StringBuffer url = new StringBuffer(baseUrl)
                .append(fileName)
                .append("?t=")
                .append(sessionId == null ? "" : sessionId);

        if (phoneTime) {
            try { url.append("&z=").append(TimeZone.getDefault().getRawOffset() / 60000); }
            catch (Throwable ignored) { }
        }
        // A null or empty query adds nothing, so the URL never ends in a bare &.
        if (query != null && query.length() > 0) {
            url.append('&').append(query);
        }
        return url.toString();
    }

    /**
     * Stores fileName and query on the request next to the URL. showSessionExpired's replay needs
     * them, because after login handleLoginResponse rebuilds the URL with the new session id.
     */
    final Request newRequest(int requestId, String fileName, String query) {
        Request request = new Request(requestId, buildUrl(fileName, query));
        request.name = fileName;
        request.query = query;
        return request;
    }

    /**
     * Posted request with an empty query; the payload travels in the body, not the URL.
     */
    private Request newDataRequest(int requestId, String fileName, String postData) {
        Request request = newRequest(requestId, fileName, "");
        request.postData = postData;
        return request;
    }

    /**
     * Builds an id from the current time in base 36 followed by five more base-36 digits. (random
     * >>> 1) is never negative; modulo 36^4 = 1679616 it gives 0 to 1679615, and adding 1679616
     * keeps the value between 10000 and 1zzzz in base 36. startUpload also uses it as the upload
     * key.
     */
    private static String uniqueId() {
        return new StringBuffer()
                .append(Long.toString(System.currentTimeMillis(), 36))
                .append(Integer.toString(
                        ((random.nextInt() >>> 1) % (36 * 36 * 36 * 36)) + 36 * 36 * 36 * 36, 36))
                .toString();
    }

    /**
     * Adds n= with a fresh id to posted bodies, so each submission is distinct. Requests without a
     * body, login (id 1) and bodies that already start with or contain n= are left unchanged.
     */
    private static void appendNonce(Request request) {
        if (request.postData != null
                && request.id != 1
                && request.postData.indexOf("&n=") < 0
                && !request.postData.startsWith("n=")) {
            request.postData = new StringBuffer()
                    .append(request.postData)
                    .append("&n=")
                    .append(uniqueId())
                    .toString();
        }
    }

    /**
     * File access counts as present when the FileConnection version property is set. Any error
     * while reading the property counts as absent.
     */
    private static boolean hasFileConnection() {
        try {
            if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The camera counts only when supports.video.capture is exactly "true".
     */
    private static boolean hasVideoCapture() {
        try {
            return "true".equals(System.getProperty("supports.video.capture"));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Upload commands are offered when at least one photo source exists.
     */
    private static boolean hasMediaSupport() {
        return hasFileConnection() || hasVideoCapture();
    }

    /**
     * Sends a request the user waits for. The request is marked priority, any earlier active
     * request is cancelled, and this one becomes activeRequest. request.screen defaults to the
     * screen in use, so errors and Cancel return there.
     */
    private void showWaiting(Request request) {
        request.priority = true;
        appendNonce(request);
        if (request.screen == null) {
            request.screen = currentScreen;
        }
        if (activeRequest != null) {
            requestQueue.cancel(activeRequest);
        }
        activeRequest = request;

        // The wait screen is built once and then reused. handleCommand handles its Cancel by
        // identity.
        if (waitingScreen == null) {
            waitingSplash = new SplashScreen(logoImage, null, false);
            waitingScreen = waitingSplash;
            waitingScreen.setTitle("Мандаринки");
            waitingScreen.addCommand(cancelCommand);
            waitingScreen.setCommandListener(this);
        }
        // Posted requests show a sending text, all others a loading text.
        waitingSplash.statusText = request.postData != null
                ? "Отправка..."
                : "Загрузка...";
        // display.setCurrent is used instead of showScreen, so currentScreen keeps the screen the
        // user came from. finishList and the other openers then push that screen, not the wait
        // screen.
        display.setCurrent(waitingScreen);
        requestQueue.enqueue(request);
    }

    /**
     * Background request with no wait screen. handleResponse drops its errors silently, and
     * handleFailure only marks images that failed to load.
     */
    final void sendRequest(Request request) {
        request.priority = false;
        appendNonce(request);
        requestQueue.enqueue(request);
    }

    /**
     * The alert lasts 2.5 s and then shows nextScreen, or mainList when nextScreen is null.
     * currentScreen is set to that screen at once, so code that runs while the alert is up already
     * sees it.
     */
    final void showAlert(String text, Displayable nextScreen) {
        Alert alert = new Alert("Мандаринки", text, null, AlertType.INFO);
        alert.setTimeout(2500);
        if (nextScreen == null) {
            nextScreen = mainList;
        }
        currentScreen = nextScreen;
        display.setCurrent(alert, nextScreen);
    }

    /**
     * Returns null for a null screen and for a screen without state.
     */
    private ViewState getScreenState(Displayable screen) {
        return screen == null ? null : (ViewState) screenStates.get(screen);
    }

    /**
     * Replaces any state the screen had before.
     */
    private ViewState createScreenState(Displayable screen, int listType) {
        ViewState state = new ViewState();
        state.type = listType;
        screenStates.put(screen, state);
        return state;
    }

    /**
     * Routes a finished request. Images go to applyImage, error replies become alerts or the login
     * form, and OK replies go by request id to the method that builds or updates a screen.
     */
    final void handleResponse(Request request) {
        try {
            if (request.isImage) {
                applyImage(request);
                return;
            }
            // The first header row is the status row: OK, or an error type followed by a message.
            String[] status = request.headers.isEmpty()
                    ? null
                    : (String[]) request.headers.elementAt(0);
            // A priority reply counts only if it is still activeRequest. A cancelled or replaced
            // one is dropped before any screen changes.
            if (request.priority) {
                if (request.cancelled || request != activeRequest) {
                    return;
                }
                activeRequest = null;
            }
            // With no status row, or any first field other than OK, the error type defaults to bad
            // and the message to the generic wrong-reply text.
            if (status == null || !"OK".equals(status[0])) {
                String errorType = status != null && status.length > 1 ? status[1] : "bad";
                String errorMessage = status != null && status.length > 2
                        ? status[2]
                        : "Непонятный ответ сервера. Возможно, оператор подменил страницу — проверьте"
                        + " настройки интернета (точка доступа internet, не wap).";
                // An auth error on anything but login means the session has ended. A failed login
                // falls through instead and shows the server's message over the login form.
                if ("auth".equals(errorType) && request.id != 1) {
                    showSessionExpired(request);
                    return;
                }
                // A failed upload chunk releases its file or buffer.
                if (request.id == 34) closeUploadSource();
                // Background requests fail silently. Priority ones reset the text-box guard and
                // the pending notice, then show the message over the request's screen.
                if (request.priority) {
                    textSending = false;
                    pendingNotice = null;
                    showAlert(errorMessage, request.screen);
                }
                return;
            }
            // The handlers below see only data rows once the status row is removed.
            request.headers.removeElementAt(0);
            switch (request.id) {
                case 1:  handleLoginResponse(request); break;
                case 2:  handleProfileResponse(request); break;
                case 3:  handleNewMessage(request); break;
                case 4:  showMessageList(request); break;
                case 5:  showMessageForm(request); break;
                case 6:  updateMessageForm(request); break;
                case 7:  reloadDialog(request); break;
                case 8:  showList(request); break;
                case 9:  showForm(request); break;
                case 10: insertEarlierComments(request); break;
                case 12: updateLikeState(request); break;
                case 13: showDiscussions(request); break;
                case 14: showNotifications(request); break;
                case 15: showFriends(request); break;
                case 16: showProfile(request); break;
                case 17: showPublishStatus(request); break;
                case 18: showAlbums(request); break;
                case 19: showAlbumPhotos(request); break;
                case 20: applyPhotoInfo(request); break;
                case  22: showGuests(request); break;
                case 25: handleVersion(request); break;
                case 26: reloadProfile(request); break;
                case 27: showStatusList(request); break;
                case 32: parseAlbums(request); break;
                // An album was created: its id becomes the upload target, the album list is marked
                // stale, and the upload starts.
                case 33:
                    uploadAlbumId = TextUtils.intAt(request.findHeader("id"), 1);
                    albums = null;
                    startUpload();
                    break;
                case 34: handleUploadReply(request); break;
                case 35: handleMakeMainReply(request); break;
                case 37: showSuggestions(request); break;
                case 39: showTopicForm(request); break;

                // A comment was posted (11) or deleted (24). The record reloads, with a notice
                // only for deletion.
                case 11:
                case 24:
                    reloadRecord(request.nextScreen, request.id == 24
                            ? "Комментарий удалён"
                            : null);
                    break;
                case 28: reloadWithNotice(request.nextScreen, "Статус изменён"); break;
                case 29: reloadWithNotice(request.nextScreen, "Статус удалён"); break;
                case 30: reloadWithNotice(request.nextScreen, "Сообщение изменено"); break;
                case 31: // all=1 — удаление у всех участников
                    reloadWithNotice(request.nextScreen, request.postData != null
                            && request.postData.indexOf("all=1") >= 0
                            ? "Сообщение удалено у всех"
                            : "Сообщение удалено у вас");
                    break;
                case 36: reloadWithNotice(request.nextScreen, "Статус убран со страницы"); break;
                // Friend action from the suggestions: the server's msg row, if any, becomes the
                // notice after the reload.
                case 38:
                    String[] msg = request.findHeader("msg");
                    reloadWithNotice(request.nextScreen, msg != null ? TextUtils.stringAt(msg, 1) : null);
                    break;

                case 40: // изменение темы
                    // Clearing topicForm stops handleCommand from treating the old form as open.
                    // The record is shown before its reload so the wait has a screen to return to.
                    topicForm = null;
                    showScreen(request.nextScreen);
                    reloadRecord(request.nextScreen, "Тема изменена");
                    break;
                case 41: // запрос для редактирования комментария
                    // The c row holds the comment id in field 1 and its text in field 2. A reply
                    // without that row opens nothing.
                    String[] comment = request.findHeader("c");
                    if (comment != null) {
                        showTextBox("Изменить комментарий",
                                TextUtils.stringAt(comment, 2), 2000, 42,
                                TextUtils.intAt(comment, 1), 0,
                                request.nextScreen, request.nextScreen);
                    }
                    break;
                case 42: // изменение комментария
                    reloadRecord(request.nextScreen, "Комментарий изменён");
                    break;
                default:
                    break;
            }
            // отложенное сообщение показывается, когда больше нечего ждать
            if (request.priority && pendingNotice != null && activeRequest == null) {
                String text = pendingNotice;
                pendingNotice = null;
                showAlert(text, currentScreen);
            }
        } catch (Throwable t) {
            // A crash inside a handler is reported only for priority requests; background ones are
            // dropped.
            if (request.priority) {
                showAlert("Ошибка программы: " + t.toString(), request.screen);
            }
        }
    }

    /**
     * Handles a request that got no usable reply. Priority requests clear the text-box guard and
     * pending notice and, if still active, show the error form with Repeat. Background image
     * requests only mark their target as failed.
     */
    final void handleFailure(Request request) {
        if (request.priority) {
            pendingNotice = null;
            textSending = false;
        }
        if (request.priority) {
            if (request.cancelled || request != activeRequest) return;
            activeRequest = null;
            // Kept for Repeat, and so that leaving the error form returns to the request's screen.
            failedRequest = request;
            if (errorForm == null) {
                errorForm = new Form("Нет связи");
                errorItem = new StringItem(null, "");
                errorForm.append(errorItem);
                errorForm.addCommand(repeatCommand);
                errorForm.addCommand(backCommand);
                errorForm.setCommandListener(this);
            }
            errorItem.setText("Не удалось связаться с сервером.\n\n"
                    + "Проверьте, что на телефоне включён GPRS-интернет (точка доступа internet,"
                    + " не wap), и попробуйте ещё раз.\n\n("
                    + (request.errorMessage == null ? "нет ответа" : request.errorMessage)
                    + ")");
            // currentScreen must be errorForm so that goBack recognises it and navigateTo never
            // pushes it.
            currentScreen = errorForm;
            display.setCurrent(errorForm);
            return;
        }
        // An image item gets failure alt text. The photo viewer gets a failure line and is
        // redrawn.
        if (request.isImage && request.userData instanceof ImageItem) {
            ((ImageItem) request.userData).setAltText("нет фото");
        } else if (request.isImage && request.userData == photoCanvas && photoCanvas != null) {
            photoCanvas.loadingText = "Фото не загрузилось";
            photoCanvas.repaint();
        }
    }

    /**
     * Repeat sends a fresh copy of the failed request through showWaiting, while a failed upload
     * chunk restarts the upload thread instead. With nothing to repeat it behaves like Back.
     */
    private void retryFailedRequest() {
        Request request = failedRequest;
        if (request == null) {
            goBack();
            return;
        }
        // Cleared before resending, so a second failure stores the new attempt rather than the old
        // one.
        failedRequest = null;
        if (request.id == 34) {
            startUploadThread();
        } else {
            showWaiting(request.copy());
        }
    }

    /**
     * A copy is kept only for a named priority request other than logout (23) and an upload chunk
     * (34). Login requests are built without newRequest, so they have no name and are never
     * replayed.
     */
    private void showSessionExpired(Request request) {
        replayRequest = request == null || !request.priority || request.id == 23 || request.id == 34 || request.name == null
                ? null
                : request.copy();
        if (request != null && request.id == 34) closeUploadSource();
        // The session is cleared, saved, checks are stopped and all navigation state is dropped
        // before the login form appears, so nothing from the old session is reused.
        sessionId = null;
        saveSettings();
        stopRefreshTimer();
        screenStack.removeAllElements();
        screenStates.clear();
        showLoginForm();
        Alert alert = new Alert("Войдите снова", "Сеанс завершён (вышли на всех"
                + " устройствах или сменили пароль)."
                + (replayRequest == null ? "" : " После входа программа продолжит."),
                null, AlertType.INFO);
        alert.setTimeout(4000);
        // The alert shows for 4 s and then gives way to the login form.
        display.setCurrent(alert, loginForm);
    }

    /**
     * The form is built once. Each showing refills the saved login and remember flag and empties
     * the password.
     */
    final void showLoginForm() {
        if (loginForm == null) {
            loginForm = new Form("Мандаринки: вход");
            loginField = new TextField("Логин, e-mail или телефон:", savedLogin, 64, TextField.ANY);
            passwordField = new TextField("Пароль:", "", 64, TextField.PASSWORD);
            rememberChoice = new ChoiceGroup(null, Choice.MULTIPLE,
                    new String[] { "Запомнить меня" }, null);
            loginForm.append(loginField);
            loginForm.append(passwordField);
            loginForm.append(rememberChoice);
            loginForm.append(new StringItem(null, "Нет профиля?"
                    + " Зарегистрируйтесь на сайте mandarinki.example"));
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(this);
        }
        rememberChoice.setSelectedIndex(0, rememberMe);
        loginField.setString(savedLogin);
        passwordField.setString("");
        showScreen(loginForm);
    }  

    // ================ Major methods ================

    // Handle items on the login form
    private void submitLogin()
    {
        // The login is trimmed, but the password is sent exactly as typed.
        String login = loginField.getString().trim();
        String password = passwordField.getString();
        if (login.length() == 0 || password.length() == 0)
        {
            showAlert("Введите логин и пароль", loginForm);
            return;
        }

        savedLogin = login;

        // Program options
        rememberMe = rememberChoice.isSelected(0);

        // Built without newRequest, so the URL has no session parameter and the request has no
        // name. appendNonce also skips id 1.
        Request request = new Request(1, new StringBuffer().append(baseUrl).append("login").toString());
        request.postData = new StringBuffer()
            .append("login=").append(TextUtils.urlEncode(login))
            .append("&password=").append(TextUtils.urlEncode(password))
            .toString();
        // A failed login returns to this form.
        request.screen = loginForm;
        showWaiting(request);
    }

    // Received login response
    private void handleLoginResponse(Request request)
    {
        // The me row carries the user id in field 1, the display name in field 2 and the new
        // session id in field 3.
        String me[] = request.findHeader("me");
        ownUserId = TextUtils.intAt(me, 1);
        userName = TextUtils.stringAt(me, 2);
        sessionId = TextUtils.stringAt(me, 3);

        // Clear confidential settings in this login form
        passwordField.setString("");

        // The session is saved right away, or saved as empty when rememberMe is off.
        saveSettings();
        // Navigation from before the login is dropped, so Back can't return to screens of an
        // earlier session.
        screenStack.removeAllElements();
        screenStates.clear();
        ensureSectionList();
        showScreen(mainList);

        requestProfile(); // Check new message counters
        startRefreshTimer(); // Check for new messages at regular intervals

        // If a request was waiting for the login, run it now
        if (replayRequest != null)
        {
            Request temp = replayRequest;
            replayRequest = null;
            temp.url = buildUrl(temp.name, temp.query); // Rebuild the request URL
            // The old target screen went with the cleared stack, so the replayed reply opens a new
            // screen on top of mainList.
            temp.nextScreen = null;
            temp.screen = mainList; // Return here after viewing the result
            showWaiting(temp);
        }
    }

    // Create section list if it doesn't already exist
    final void ensureSectionList()
    {
        if (mainList == null)
        {
            // Create new list with section menu
            mainList = new List("Апельсинки", List.IMPLICIT);
            // Rows are appended once in sectionNames order. updateSectionList later edits them in
            // place by index.
            for (int ix = 0; ix < 12; ix++)
                mainList.append(sectionNames[ix], icons[sectionIcons[ix]]);
            mainList.setSelectCommand(selectCommand);
            mainList.addCommand(exitCommand);
            mainList.addCommand(refreshCommand);
            mainList.addCommand(logoutCommand);
            mainList.setCommandListener(this);
            // Any error from setFitPolicy is ignored, and the list keeps the phone's default.
            try
            {mainList.setFitPolicy(List.TEXT_WRAP_OFF);}
            catch (Throwable error) {}
        }
        // Also refreshes counters and title when the list already exists.
        updateSectionList();
    }

    // Update section counters from last message check
    private void updateSectionList()
    {
        // Add counter values to section names, using zeros for unknown values
        if (mainList == null) return;

        int sectionCounts[] =
        {
            0,           // 0: feed
            counters[0], // 1: dialogs
            counters[1], // 2: discussions
            counters[2], // 3: notifications
            counters[4], // 4: friends
            0,           // 5: profile
            0,           // 6: albums
            counters[3], // 7: guests
            0,           // 8: statuses
            0,           // 9: settings
            0,           // 10: about
            0            // 11: exit
        };

        // 'counters' and 'sectionCounts' use different indexes

        for (int ix = 0; ix < 12; ix++)
        {
            int icon = sectionIcons[ix];

            // Mark dialogs with a special icon if there are unread messages
            if (ix == 1 && sectionCounts[ix] > 0)
                icon = 2;

            // Example: counters[0] = 3 gives row 1 the label with (3) and icon 2. A zero count
            // shows the bare name.
            String name = sectionNames[ix] +
                (sectionCounts[ix] > 0 ? " (" + sectionCounts[ix] + ")" : "");

            // Section 5 shows its counter as an increment
            if (ix == 5 && counters[5] > 0)
                name = sectionNames[ix] + " (+" + counters[5] + ")";

            // Replace only items whose text or icon changed
            if (!name.equals(mainList.getString(ix)) || mainList.getImage(ix) != icons[icon])
                mainList.set(ix, name, icons[icon]);
        }

        // Append the label from the profile response to the title, if any
        mainList.setTitle(userName.length() > 0 ?
            ("Апельсинки: " + userName) : "Апельсинки");
    }

    // Get profile and message counters
    final void requestProfile()
    {
        // Don't load if not logged in
        if (sessionId != null)
            sendRequest(newRequest(2, "me", ""));
    }

    // Received user profile or counters
    private void handleProfileResponse(Request request)
    {
        // The me row is optional in this reply. Without it, only the counters are updated.
        String me[] = request.findHeader("me");
        if (me != null)
        {
            ownUserId = TextUtils.intAt(me, 1);
            userName = TextUtils.stringAt(me, 2);
        }
        updateSectionCounters(request.findHeader("c"));
    }

    // Update main screen counters from 'c' header
    private void updateSectionCounters(String c[])
    {
        if (c == null) return;
        // Field ix+1 of the c row fills counters[ix]. A shorter row updates only the leading
        // counters and leaves the rest. Example: {c, 3, 0, 1} sets counters 0, 1 and 2.
        for (int ix = 0; ix < counters.length && ix + 1 < c.length; ix++)
            counters[ix] = TextUtils.parseIntSafe(c[ix + 1]);
        updateSectionList();
    }

    // Execute command on main menu
    private void handleMenuSelection(int selection)
    {
        // Cases follow the row order of sectionNames. Most open a section through a priority
        // request; settings and about are built locally, and the last row exits.
        switch (selection)
        {
            case 0: // Feed
                requestFeed(0, "Лента");
                break;

            case 1: // Dialogs
                showWaiting(newRequest(4, "dialogs", "page=1"));
                break;

            case 2: // Discussions
                showWaiting(newRequest(13, "disc", "page=1"));
                break;

            case 3: // Notifications
                showWaiting(newRequest(14, "notif", "page=1"));
                break;

            case 4: // Friends
                // Opens the user's own friend list, filtered to friends who are online.
                loadFriends(ownUserId, true, null, false);
                break;

            case 5: // Own profile
                requestUser(ownUserId);
                break;

            case 6: // Albums
                loadAlbums(ownUserId, "Мои фото");
                break;

            case 7: // Guests
                showWaiting(newRequest(22, "guests", "page=1"));
                break;

            case 8:
                loadStatuses(mainList);
                break;

            case 9: // Settings
                showSettings();
                break;

            case 10: // About
                showAbout();
                break;

            case 11: // Exit
                shutdown();
        }
    }

    // ================ Periodic feed checks ================

    // Start next timer with the right interval
    void startRefreshTimer()
    {
        // Any running task is cancelled first, so calling this again after login or a settings
        // change still leaves only one task.
        stopRefreshTimer();
        // Index 0 or no session means no background checks.
        if (checkInterval > 0 && sessionId != null)
        {
            // Convert 'checkInterval' to actual period in milliseconds
            long period = checkIntervalMinutes[checkInterval] * 60 * 1000;

            // Run task first time after 8 seconds, then at the chosen period
            refreshTask = new PollTask(this);

            // Example: checkInterval 3 selects 5 minutes, so period is 300000 ms.
            refreshTimer.schedule(refreshTask, 8000, period);
        }
    }

    // Stop the timer
    private void stopRefreshTimer()
    {
        // Only the task is cancelled; the timer stays usable for the next schedule.
        if (refreshTask != null)
        {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    // Received new messages and section counters
    private void handleNewMessage(Request request)
    {
        // Update counters on main screen
        updateSectionCounters(request.findHeader("c"));

        // The last row holds the newest message id. lastSeenMessage only ever grows.
        String lastseen[] = request.findHeader("last");
        int lastSeenId = TextUtils.intAt(lastseen, 1);
        String n[] = request.findHeader("n");
        // startup is read before the update, so the first check after a fresh start records the id
        // but shows no popup.
        boolean startup = lastSeenMessage == 0;
        if (lastSeenId > lastSeenMessage)
            lastSeenMessage = lastSeenId;
        // The n row describes a new message: field 2 is the sender id, field 3 the name and field
        // 4 the text.
        if (n != null && !startup)
        {
            int userId = TextUtils.intAt(n, 2);

            // Is the dialog with this user currently opened?
            ViewState state = getScreenState(currentScreen);
            // A dialog form has state type 2, with id set to the other user.
            if (state != null && state.type == 2 && state.id == userId)
            {
                notifyUser(); // Vibrate and buzz as desired
                Request messages = newRequest(5, "msgs", "u=" + userId);
                messages.nextScreen = currentScreen; // Reload into the opened dialog
                messages.targetId = userId;
                // If the reload fails, it returns to the screen under the dialog.
                messages.screen = screenStack.isEmpty() ? mainList : (Displayable)screenStack.lastElement();
                sendRequest(messages);
            }
            else // Otherwise pop up a notification
            {
                messageAlertUserId = userId;
                messageAlertName = TextUtils.stringAt(n, 3);
                messageAlertReturnScreen = currentScreen == null ? mainList : currentScreen;
                messageAlert = new Alert( // Display popup for 6 seconds and clear
                    "Новое сообщение",
                    messageAlertName + ":\n" +
                    TextUtils.truncate(TextUtils.stringAt(n, 4), 100),
                    icons[2],
                    notifySound ? AlertType.INFO : null);
                // With sound off the alert has no type, so showing it plays no sound. After 6 s,
                // or on Close, handleCommand returns to messageAlertReturnScreen; Open loads the
                // dialog.
                messageAlert.setTimeout(6000);
                messageAlert.addCommand(openCommand); // Open incoming user's message form
                messageAlert.addCommand(closeCommand); // Throw the message away
                messageAlert.setCommandListener(this);
                notifyUser(); // Vibrate and buzz as desired
                display.setCurrent(messageAlert, messageAlertReturnScreen);
            }
        }
    }

    // Notify user on new message or other important event
    private void notifyUser()
    {
        // Vibration lasts 700 ms. A failure of either feature is ignored.
        if (notifyVibrate) try {display.vibrate(700);} catch (Throwable error) {};
        if (notifySound) try {AlertType.INFO.playSound(display);} catch (Throwable error) {};
    }

    // ================ Message list ================

    // Show list of dialogs
    private void showMessageList(Request request)
    {
        // A refresh or a page load reuses the existing list through nextScreen; otherwise a new
        // list is made.
        List list = request.nextScreen != null ?
            (List)request.nextScreen : new List("Сообщения", List.IMPLICIT);
        ViewState state = getScreenState(list);
        if (state == null)
        {
            // If first time, add key commands and set state
            state = createScreenState(list, 1);
            configureList(list);
            list.addCommand(newMessageCommand);
        }

        // Reset/trim selection based on page number
        prepareList(list, state, request);

        // Display loaded dialogs
        for (int ix = 0; ix < request.headers.size(); ix++)
        {
            String d[] = (String[])request.headers.elementAt(ix);
            if ("d".equals(d[0]))
            {
                // Row fields: 1 user id (handleEntry reads it), 2 name, 3 unread count, 4 online
                // status, 6 last text.
                int unreadCount = TextUtils.intAt(d, 3);
                int status = TextUtils.intAt(d, 4);
                // Unread rows get icon 2 first. Otherwise status 2 gives icon 6, status 1 gives 5,
                // and anything else gives 1.
                list.append(
                    TextUtils.stringAt(d, 2) + // Name
                        (unreadCount > 0 ? " (" + unreadCount + ")" : "") + // Unread messages
                        "\n" + TextUtils.truncate(TextUtils.stringAt(d, 6), 50), // Last message
                    icons[unreadCount > 0 ? 2 : 
                                status == 2 ? 6 :
                                status == 1 ? 5 : 1]);
                // Entries stay parallel to the list rows, so a selected index maps to its row.
                // Extra rows such as the more row sit past the end of entries.
                state.entries.addElement(d);
            }
        }

        // Show the list or go back after loading more messages
        finishList(list, state, request, "У вас пока нет переписки.\nОткройте друга в «Друзьях» и выберите «Написать».");
    }

    // Add standard commands to a list
    private void configureList(List list)
    {
        // Select, Back and Refresh all reach commandAction. Text wrapping is optional, and a
        // failure to set it is ignored.
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.addCommand(refreshCommand);
        list.setCommandListener(this);
        try
        {list.setFitPolicy(List.TEXT_WRAP_ON);}
        catch (Throwable error) {}
    }

    // Remove all contents from a list if it is not a page request
    private static void prepareList(List list, ViewState state, Request request)
    {
        // Fresh loads clear the list. For every id but the feed that means flags 0 or 1;
        // sendListRequest puts the next page there, so page 2 or later keeps the rows. The feed
        // (id 8) pages with a cursor, so only flags 0 clears it. A page load instead keeps the
        // rows and deletes the trailing more row, found as one row more than entries.
        if (request.flags <= 1 && request.id != 8 || // Not a page request
            request.id == 8 && request.flags == 0) // Just an update
        {
            list.deleteAll();
            state.entries.removeAllElements();
        }
        else if (list.size() > state.entries.size()) // Remove previous Еще
            list.delete(list.size() - 1);
    }

    // Add 'Еще' item to the list and show it
    private void finishList(List list, ViewState state, Request request, String empty)
    {
        // Add 'more' item if more entries are to follow
        String more[] = request.findHeader("more");
        // The more row gives the next page or cursor; 0 means there is nothing further.
        state.nextPage = more != null ? TextUtils.intAt(more, 1) : 0;
        if (state.nextPage > 0)
            list.append("Ещё...", icons[15]);

        // If nothing was retrieved from this request, display the "Empty" text entry
        if (list.size() == 0 && empty != null)
            list.append(empty, icons[13]);

        // Open the new list or refresh the existing one
        if (request.nextScreen == null)
            navigateTo(request.screen, list);
        else
        {
            // Refreshes and page loads show the same list without pushing it again.
            showScreen(list);
            // After a page load, targetId holds the row count from before the load, so this
            // selects the first new row. Example: with 20 entries loaded, a page of 20 more
            // selects row 20.
            if ((request.flags > 1 ||
                      request.id == 8 && request.flags > 0) && // Loaded more on page
                      request.targetId >= 0 && request.targetId < list.size())
                list.setSelectedIndex(request.targetId, true); // Select first newly loaded item
        }
    }

    // Retrieve more elements for the list already loaded
    private void sendListRequest(List list, ViewState state, int id, String label, String text)
    {
        // Pages into the same list: nextScreen is the list, targetId the entry count used for
        // selection, and flags the page, so prepareList keeps the rows. It goes out in the
        // background, so a failed page leaves the list as it was.
        Request request = newRequest(id, label, text);
        request.nextScreen = list;
        request.targetId = state.entries.size();
        request.flags = state.nextPage;
        request.screen = list;
        sendRequest(request);
    }

    // Load the dialog with a user
    private void requestMessages(int userId, Displayable screen)
    {
        // targetId carries the user id, so reloadDialog can fetch the same dialog again after a
        // send.
        Request request = newRequest(5, "msgs", "u=" + userId);
        request.targetId = userId;
        request.screen = screen;
        showWaiting(request);
    }

    // ================ Message form ================

    // Show message form
    private void showMessageForm(Request request)
    {
        Form form = request.nextScreen != null ?
            (Form)request.nextScreen : new Form("Сообщения");

        // Prepare for opening standard message form
        ViewState state = getScreenState(form);
        if (state == null)
        {
            state = createScreenState(form, 2);
            form.setCommandListener(this);
            form.setItemStateListener(null);
        }
        // A refresh rebuilds the form from scratch, including both item maps.
        form.deleteAll();
        state.itemIds.clear();
        state.messageRows.clear();

        // p row: 1 user id, 2 name, 3 can post, 4 a note shown when posting is off, 5 where the
        // other user is online.
        String p[] = request.findHeader("p");
        state.id = TextUtils.intAt(p, 1);
        state.title = TextUtils.stringAt(p, 2);
        state.canPost = TextUtils.intAt(p, 3) == 1;
        int originType = TextUtils.intAt(p, 5);
        form.setTitle(state.title + (originType == 2 ? " (с телефона)" : originType == 1 ? " (на сайте)" : ""));

        // Add reply command in case you can reply in this dialog
        form.removeCommand(replyCommand);
        // Every command is removed and then added again, so a refresh where posting is no longer
        // allowed drops Reply and each other command keeps one copy.
        form.removeCommand(backCommand);
        form.removeCommand(refreshCommand);
        form.removeCommand(profileCommand);
        form.removeCommand(earlierCommand);
        form.removeCommand(actionsCommand);
        if (state.canPost)
            form.addCommand(replyCommand); // Usual case: reply
        form.addCommand(backCommand);
        form.addCommand(refreshCommand); // Reload messages
        form.addCommand(profileCommand); // Access user from a chat
        
        // Download button before first message if any
        String more[] = request.findHeader("more");
        // A positive next page puts the Earlier item at the top and adds the Earlier command.
        state.nextPage = more != null ? TextUtils.intAt(more, 1) : 0;
        if (state.nextPage > 0)
        {
            state.headerItem = createEarlierItem(); // Header item
            form.append(state.headerItem);
            form.addCommand(earlierCommand); // Load earlier messages
        }
        else
            state.headerItem = null;

        // Add retrieved messages
        StringItem item = null;
        // Messages from the other user are labelled with their first name.
        String first = firstWord(state.title);
        for (int ix = 0; ix < request.headers.size(); ix++)
        {
            String m[] = (String[])request.headers.elementAt(ix);
            if ("m".equals(m[0]))
            {
                item = createMessageItem(state, m, first); // Store and add item
                form.append(item);
            }
        }
        // With no m rows, a placeholder is shown and there is no Actions command, since nothing
        // can be edited.
        if (item == null)
        {
            item = new StringItem(null, "Сообщений пока нет. Напишите первым!");
            form.append(item);
        }
        else
            form.addCommand(actionsCommand); // Edit and delete messages

        // Show the dialog's note at the end if replying is not possible
        if (!state.canPost && TextUtils.stringAt(p, 4).length() > 0)
        {
            item = new StringItem(null, "(" + TextUtils.stringAt(p, 4) + ")");
            form.append(item);
        }

        // Open the new form or refresh the existing one
        if (request.nextScreen == null)
            navigateTo(request.screen, form);
        else
            showScreen(form);

        // Focus the last item
        try {display.setCurrentItem(item);} catch (Throwable error) {};
    }

    // Create item for a single message
    private StringItem createMessageItem(ViewState state, String m[], String first)
    {
        // Create message text
        boolean fromSelf = TextUtils.intAt(m, 2) == 1;
        int permissions = TextUtils.intAt(m, 7); // Edit and delete options, bitwise
        // Label: Я for own messages, otherwise the first name, then field 3 and an edited mark
        // when field 6 is 1. Field 4 is the message text.
        StringItem item = new StringItem(
            (fromSelf ? "Я" : first) + ", " + 
            TextUtils.stringAt(m, 3) + 
            (TextUtils.intAt(m, 6) == 1 ? " (изм.)" : "") + ":",
            TextUtils.stringAt(m, 4)); // Message text
        // messageRows maps the item back to its row, so item commands and showMessageChoice can
        // find the message.
        state.messageRows.put(item, m);

        // Add edit and delete commands allowed for this message
        if ((permissions & 1) != 0) item.addCommand(editCommand); // Edit
        if ((permissions & 2) != 0) item.addCommand(deleteAllCommand); // Delete "for all"
        item.addCommand(deleteSelfCommand); // Delete "for yourself"
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER); // One message per line

        // Messages with a picture open it by default
        int pictureId = TextUtils.intAt(m, 5);
        if (pictureId > 0)
        {
            item.setDefaultCommand(openPhotoCommand);
            // itemIds maps the item to its picture id, which the open-photo command uses.
            state.itemIds.put(item, pictureId);
            if (state.canPost)
                item.addCommand(answerCommand); // But still reply to a picture
        }
        else if (state.canPost)
            item.setDefaultCommand(answerCommand); // When chatting with someone, reply by default
        item.setItemCommandListener(this);
        return item;
    }

    // Create item that loads earlier messages
    private StringItem createEarlierItem()
    {
        StringItem item = new StringItem(null, "« Ранее", Item.HYPERLINK); // Textual button
        item.setDefaultCommand(earlierItemCommand);
        item.setItemCommandListener(this);
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER); // Centered, on its own line
        return item;
    }

    // Return first word of a name
    private static String firstWord(String name)
    {
        // Example: "Ann Lee" gives "Ann". A name with no space, or with a space only at index 0,
        // is returned unchanged.
        int space = name.indexOf(' ');
        if (space > 0)
            name = name.substring(0, space);
        return name;
    }

    // Insert older message items at top of message form
    private void updateMessageForm(Request request)
    {
        Form form = (Form)request.nextScreen;

        // Remove the old 'earlier' item
        ViewState state = getScreenState(form);
        // The form may have been closed and its state dropped meanwhile; then the reply is
        // ignored.
        if (state == null) return;
        if (state.headerItem != null && form.size() > 0 &&
            form.get(0) == state.headerItem)
            form.delete(0);

        // Insert loaded messages at the top of the form
        int textItemIx = 0;
        StringItem item = null;
        String first = firstWord(state.title);
        for (int ix = 0; ix < request.headers.size(); ix++)
        {
            String m[] = (String[])request.headers.elementAt(ix);
            if ("m".equals(m[0]))
            {
                item = createMessageItem(state, m, first);
                // textItemIx grows with each insert, so the older messages keep server order above
                // the existing ones.
                form.insert(textItemIx++, item);
            }
        }

        // 'more' status and item
        String more[] = request.findHeader("more");
        state.nextPage = more != null ? TextUtils.intAt(more, 1) : 0;
        // When no older page remains, the Earlier command is removed as well as the item.
        if (state.nextPage > 0)
        {
            state.headerItem = createEarlierItem();
            form.insert(0, state.headerItem);
        }
        else
        {
            state.headerItem = null;
            form.removeCommand(earlierCommand);
        }

        // Show the form
        showScreen(form);

        // Focus the last inserted message
        try {if (item != null) display.setCurrentItem(item);} catch (Throwable error) {};
    }

    private void reloadDialog(Request request) {
        // A next screen whose state has type 2 is refetched in place with "msgs", keeping the
        // same target screens. Any other case goes through requestMessages.
        if (request.nextScreen!=null&&getScreenState(request.nextScreen)!=null&&getScreenState(request.nextScreen).type==2) {
            Request reload=newRequest(5,"msgs","u="+request.targetId);
            reload.nextScreen=request.nextScreen;
            reload.targetId=request.targetId;
            reload.screen=request.screen;
            showWaiting(reload);
        } else {
            // Also reached after a message is sent (request 7) from a screen other than the
            // dialog, which opens the dialog fresh.
            requestMessages(request.targetId,request.screen);
        }
    }

    // Kinds 28, 30 and 42 edit existing text and are saved; the others are sent as new text.
    private void showTextBox(String title,String text,int constraints,int kind,int msgId,int replyId,Displayable chat,Displayable previous) {
        // The third argument is the TextBox maximum size. Text longer than that makes the
        // constructor throw.
        try {
            textBox=new TextBox(title,text==null?"":text,constraints,TextField.ANY);
        } catch (IllegalArgumentException ex) {
            // Edits can't be shown cut short, so they stop with an alert. New texts simply start
            // empty.
            if (kind==28||kind==30||kind==42) {
                showAlert("Текст слишком длинный для редактирования на телефоне",chat);
                return;
            } else {
                textBox=new TextBox(title,"",constraints,TextField.ANY);
            }
        }
        // These fields hold the box's purpose until submitText reads them. Opening a new box
        // overwrites all of them.
        originalText=text==null?"":text;
        editKind=kind;
        textTargetId=msgId;
        textObjectType=replyId;
        textReturnScreen=chat;
        textNextScreen=previous;
        textSending=false;
        // Edits and album naming get Save, the rest get Send. Either one reaches submitText
        // through handleCommand.
        textBox.addCommand(kind==28||kind==30||kind==42||kind==33?saveCommand:sendCommand);
        textBox.addCommand(cancelCommand);
        if (kind==17||kind==28) {
            textBox.addCommand(clearCommand);
        }
        textBox.setCommandListener(this);
        // Set directly, so navigateTo never pushes the box. Cancel and goBack return to
        // textReturnScreen.
        currentScreen=textBox;
        display.setCurrent(textBox);
    }

    private void submitText() {
        if (textSending) {
            return;
        }
        String text=textBox.getString();
        // Text made only of spaces is refused with a message for its kind, and the box stays open.
        if (text.trim().length()==0) {
            showAlert(editKind==17||editKind==28?"Напишите статус":editKind==30?"Пустое сообщение сохранить нельзя. Чтобы убрать его, удалите сообщение":editKind==42?"Пустой комментарий сохранить нельзя. Чтобы убрать его, удалите комментарий":"Напишите что-нибудь",textBox);
            return;
        }
        Request request;
        if (editKind==7) {
            request=newDataRequest(7,"send","u="+textTargetId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==11) {
            request=newDataRequest(11,"comment","ot="+textObjectType+"&id="+textTargetId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==28||editKind==30) {
            // An unchanged edit is not sent; the alert returns to the original screen.
            if (text.equals(originalText)) {
                showAlert("Текст не изменился",textReturnScreen);
                return;
            }
            request=newDataRequest(editKind,editKind==28?"stedit":"msgedit","id="+textTargetId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==42) {
            if (text.equals(originalText)) {
                showAlert("Текст не изменился",textReturnScreen);
                return;
            }
            request=newDataRequest(42,"cedit","id="+textTargetId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==33) {
            // Only the album title is trimmed before sending.
            request=newDataRequest(33,"albumnew","title="+TextUtils.urlEncode(text.trim()));
        } else {
            request=newDataRequest(17,"status","text="+TextUtils.urlEncode(text));
            request.userData=text.trim();
        }
        // The response handlers read textTargetId from targetId, textObjectType from flags, and
        // the screens from screen and nextScreen.
        request.targetId=textTargetId;
        request.flags=textObjectType;
        request.screen=textReturnScreen;
        request.nextScreen=textNextScreen;
        textSending=true;
        showWaiting(request);
    }

    private void showPublishStatus(Request request) {
        ViewState current=getScreenState(request.nextScreen);
        // The status list (14), feed (3) and profile (8) show statuses, so they are reloaded.
        // Other screens get a plain alert.
        if (current!=null&&(current.type==14||current.type==3||current.type==8)) {
            reloadWithNotice(request.nextScreen,"Статус опубликован");
        } else {
            showAlert("Статус опубликован",request.screen);
        }
    }

    private void reloadWithNotice(Displayable target,String text) {
        ViewState current=getScreenState(target);
        if (current==null) {
            // Without a state, the alert returns to the current screen, unless that is null or
            // equal to waitingScreen; then it returns to mainList.
            Displayable previous=currentScreen!=waitingScreen&&currentScreen!=null?currentScreen:mainList;
            showAlert(text,previous);
        } else {
            // Held for reloadScreen to display once the section is reopened.
            pendingNotice=text;
            reloadScreen(target,current);
        }
    }

    private void requestFeed(int userId,String title) {
        // The "u=" parameter is sent only for a positive user id. Otherwise the query is
        // empty.
        Request request=newRequest(8,"feed",userId>0?"u="+userId:"");
        request.targetId=0;
        // The title is passed on to the new list.
        request.userData=title;
        showWaiting(request);
    }

    private void showList(Request request) {
        List list=request.nextScreen!=null?(List)request.nextScreen:new List(request.userData instanceof String?(String)request.userData:"Лента",List.IMPLICIT);
        ViewState current=getScreenState(list);
        if (current==null) {
            current=createScreenState(list,3);
            configureList(list);
            // The owner id is parsed from the URL after &u=. Example: ...feed?t=abc&u=42 gives 42,
            // and with no &u= it is 0, the general feed.
            int position=request.url.indexOf("&u=");
            current.id=position>0?TextUtils.parseIntSafe(request.url.substring(position+3)):0;
            // New status is offered on the general feed and on the user's own feed.
            if (current.id==0||current.id==ownUserId) {
                list.addCommand(newStatusCommand);
            }
        }
        prepareList(list,current,request);
        for (int index=0;index<request.headers.size();index++) {
            String[] row=(String[])request.headers.elementAt(index);
            // e rows: 3 headline, 5 text, 6 photo id, and the fields that pickFeedIcon and
            // handleEntry read.
            if ("e".equals(row[0])) {
                String label=TextUtils.stringAt(row,5);
                // An entry with no text but a photo shows [фото] as its second line.
                if (label.length()==0&&TextUtils.intAt(row,6)>0) {
                    label="[фото]";
                }
                // The headline is cut to 44 characters and the second line to 42.
                list.append(TextUtils.truncate(TextUtils.stringAt(row,3),44)+(label.length()>0?"\n"+TextUtils.truncate(label,42):""),icons[pickFeedIcon(row)]);
                current.entries.addElement(row);
            }
        }
        finishList(list,current,request,"В ленте пока пусто. Добавьте друзей на сайте — здесь будут их новости.");
    }

    // Maps a feed entry's type to an index in icons.
    private static int pickFeedIcon(String[] row) {
        int type=TextUtils.intAt(row,12);
        switch (type) {
            case 1:
            case 2:
            case 6:
            case 10:
                return 9;
            case 3:
                return 11;
            case 9:
            case 11:
                return 23;
            case 8:
                return 19;
            case 4:
            case 12:
                // For types 4 and 12: a photo gives icon 9, text starting with [ссылка] gives 22,
                // a headline starting with Группа gives 19, and otherwise 16.
                if (TextUtils.intAt(row,6)>0) {
                    return 9;
                }
                if (TextUtils.stringAt(row,5).startsWith("[ссылка]")) {
                    return 22;
                }
                if (TextUtils.stringAt(row,3).startsWith("Группа")) {
                    return 19;
                }
                return 16;
            case 13:
            case 14:
                return 25;
            case 5:
                return 20;
            case 7:
                return 18;
            case 15:
                return 17;
        }
        // Any type not listed gets icon 16.
        return 16;
    }

    void requestObject(int kind,int objectId,Displayable previous) {
        // targetId and flags keep the id and kind. Errors and Cancel return to previous.
        Request request=newRequest(9,"obj","ot="+kind+"&id="+objectId);
        request.targetId=objectId;
        request.flags=kind;
        request.screen=previous;
        showWaiting(request);
    }

    private void showForm(Request request) {
        Form form=request.nextScreen!=null?(Form)request.nextScreen:new Form("Запись");
        ViewState current=getScreenState(form);
        if (current==null) {
            current=createScreenState(form,4);
            form.setCommandListener(this);
        }
        // The form is rebuilt on every reply. Comment lists and item maps are cleared so that
        // removed comments can't be acted on.
        form.deleteAll();
        current.itemIds.clear();
        current.deletableComments.removeAllElements();
        form.removeCommand(earlierCommand);
        form.removeCommand(deleteCommentCommand);
        form.removeCommand(editCommentCommand);
        form.removeCommand(editTopicCommand);
        current.editableComments.removeAllElements();
        // o row: 1 object type, 2 id, 3 author id, 4 and 5 the header line, 6 topic, 7 text, 8
        // photo id, 9 likes, 10 liked by me, 11 comment count, 12 can post, 13 mine, 14 is main
        // photo, 15 topic edit right.
        String[] about=request.findHeader("o");
        current.objectType=TextUtils.intAt(about,1);
        current.id=TextUtils.intAt(about,2);
        current.authorId=TextUtils.intAt(about,3);
        current.title=TextUtils.stringAt(about,4);
        current.likes=TextUtils.intAt(about,9);
        current.likedByMe=TextUtils.intAt(about,10)==1;
        current.canPost=TextUtils.intAt(about,12)==1;
        current.mine=TextUtils.intAt(about,13)==1;
        current.isMainPhoto=TextUtils.intAt(about,14)==1;
        // Only topics (type 4) read field 15. Zero hides the edit command.
        current.canEditTopic=current.objectType==4?TextUtils.intAt(about,15):0;
        if (current.canEditTopic>0) {
            form.addCommand(editTopicCommand);
        }
        form.removeCommand(makeMainCommand);
        // Make-main is offered only on the user's own photo (type 1) when it is not main already.
        if (current.objectType==1&&current.mine&&!current.isMainPhoto) {
            form.addCommand(makeMainCommand);
        }
        // typeNames is read only for types 1 to 5.
        form.setTitle(current.objectType>0&&current.objectType<6?typeNames[current.objectType]:"Запись");
        // When the record was opened from the discussions list, that list's unread mark for it is
        // cleared.
        markCommentRead(request.screen,current.objectType,current.id);
        String topic=TextUtils.stringAt(about,6);
        String title=current.title+", "+TextUtils.stringAt(about,5);
        String text=TextUtils.stringAt(about,7);
        // Types 4 and up put the topic line above the text.
        if (current.objectType>=4&&topic.length()>0) {
            text=topic+"\n"+text;
        }
        // A photo with no text gets an empty body, while other types get a no-text note.
        Item header=new StringItem(title+":",(current.objectType==1&&current.isMainPhoto?"(главное фото)\n":"")+(text.length()>0?text:current.objectType==1?"":"(без текста)"));
        header.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
        form.append(header);
        int photoId=TextUtils.intAt(about,8);
        if (photoId>0) {
            // With image loading off, the item shows "[фото]" and nothing is fetched. Opening
            // still works through the id stored in itemIds.
            ImageItem photo=new ImageItem(null,null,Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER,imagesLoad?"загрузка фото...":("[фото]"),Item.BUTTON);
            photo.setDefaultCommand(openPhotoCommand);
            photo.setItemCommandListener(this);
            current.itemIds.put(photo,photoId);
            form.append(photo);
            if (imagesLoad) {
                // Example: a 240 by 320 form asks for w=168 (232 capped at 168) and h=150 (280
                // clamped to 60 to 150).
                int width=Math.min(form.getWidth()-8,168);
                int height=Math.min(150,Math.max(60,form.getHeight()-40));
                loadImage(photo,"p="+photoId+"&w="+width+"&h="+height);
            }
        }
        current.photoId=photoId;
        form.removeCommand(photoCommand);
        if (photoId>0) {
            form.addCommand(photoCommand);
        }
        form.removeCommand(likeCommand);
        form.removeCommand(dislikeCommand);
        form.removeCommand(addCommentCommand);
        form.removeCommand(authorCommand);
        form.removeCommand(backCommand);
        form.removeCommand(refreshCommand);
        // Like counts and like/dislike appear only for types up to 3. Dislike is offered when
        // likedByMe is set.
        if (current.objectType<=3) {
            current.footerItem=new StringItem(null,likesText(current.likes,current.likedByMe));
            current.footerItem.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
            form.append(current.footerItem);
            form.addCommand(current.likedByMe?dislikeCommand:likeCommand);
        } else {
            current.footerItem=null;
        }
        if (current.canPost) {
            form.addCommand(addCommentCommand);
        }
        form.addCommand(backCommand);
        form.addCommand(refreshCommand);
        form.addCommand(authorCommand);
        // Field 11 is the total number of comments, even when only some are loaded.
        Item separator=new StringItem(null,"Комментарии ("+TextUtils.intAt(about,11)+"):");
        separator.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
        form.append(separator);
        // Comments go right after the separator. The last one inserted is returned for focus.
        Item firstMessage=addCommentItems(form,current,request,form.size());
        if (TextUtils.intAt(about,11)==0) {
            form.append(new StringItem(null,current.canPost?"Комментариев пока нет. Будьте первым!":"Комментариев нет."));
        }
        if (request.nextScreen==null) {
            navigateTo(request.screen,form);
        } else {
            showScreen(form);
            // reloadRecord sets userData to the literal "last". Identical string literals are one
            // object in Java, so == matches it, and after a post or edit focus moves to the newest
            // comment.
            if (firstMessage!=null&&request.userData=="last") {
                try { display.setCurrentItem(firstMessage); } catch (Throwable ex) {}
            }
        }
    }

    /**
     * Example: (3, true) reads as you and 2 others, (1, true) as just you, and (0, false) as
     * nobody yet.
     */
    private static String likesText(int count, boolean byUser) {
        if(byUser) {
            return count > 1 ? new StringBuffer("Вам и ещё ").append(count - 1).append(" нравится").toString() : "Вам нравится";
        }
        return count > 0 ? "Нравится: " + count : "Пока никому не понравилось";
    }

    private Item addCommentItems(Form form, ViewState viewState, Request request, int index) {
        Item result = null;
        String[] more = request.findHeader("more");
        // hidden is the next page of older comments. A positive value adds a new Earlier item
        // above the comments.
        int hidden = more != null ? TextUtils.intAt(more, 1) : 0;
        if(viewState.headerItem != null && index < form.size() && form.get(index) == viewState.headerItem) {
            form.delete(index);
        }
        viewState.headerItem = null;
        if(hidden > 0) {
            viewState.headerItem = createEarlierItem();
            form.insert(index++, viewState.headerItem);
            form.addCommand(earlierCommand);
        } else {
            form.removeCommand(earlierCommand);
        }
        viewState.nextPage = hidden;
        for(int i = 0; i < request.headers.size(); i++) {
            String[] fields = (String[]) request.headers.elementAt(i);
            if(!"k".equals(fields[0])) {
                continue;
            }
            // k rows: 1 comment id, 3 and 4 the label, 5 text, 6 can delete, 7 can edit.
            Item item = new StringItem(new StringBuffer().append(TextUtils.stringAt(fields, 3)).append(", ").append(TextUtils.stringAt(fields, 4)).append(":").toString(), TextUtils.stringAt(fields, 5));
            // left-aligned, on a line of its own
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            if(viewState.canPost) {
                item.setDefaultCommand(commentCommand);
            }
            if(TextUtils.intAt(fields, 6) == 1) {
                item.addCommand(deleteCommand);
                // itemIds maps the item to its comment id from field 1, so item commands can find which
                // comment they act on.
                viewState.itemIds.put(item, new Integer(TextUtils.intAt(fields, 1)));
                viewState.deletableComments.addElement(new String[] {
                      TextUtils.stringAt(fields, 1), TextUtils.stringAt(fields, 3), TextUtils.stringAt(fields, 5) });
                // Adding a command that a screen already has has no effect, so several deletable
                // comments still give one form command.
                form.addCommand(deleteCommentCommand);
            }
            if(TextUtils.intAt(fields, 7) == 1) {
                item.addCommand(editCommand);
                viewState.itemIds.put(item, new Integer(TextUtils.intAt(fields, 1)));
                viewState.editableComments.addElement(new String[] {
                      TextUtils.stringAt(fields, 1), TextUtils.stringAt(fields, 3), TextUtils.stringAt(fields, 5) });
                form.addCommand(editCommentCommand);
            }
            item.setItemCommandListener(this);
            // index grows with each insert, so comments keep server order.
            form.insert(index++, item);
            result = item;
        }

        return result;
    }

    private void editComment(int commentId, Displayable nextScreen) {
        // The reply (41) opens an edit box with the current text. Both screens are the form, so
        // Cancel and the reload after saving return there.
        Request request = newRequest(41, "cget", "id=" + commentId);
        request.nextScreen = nextScreen;
        request.screen = nextScreen;
        showWaiting(request);
    }

    private void showTopicForm(Request request) {
        String[] fields = request.findHeader("tp");
        if(fields == null) {
            return;
        }
        Form form = new Form(TextUtils.intAt(fields, 5) == 2 ? "Тема (модератор)" : "Изменить тему");
        try {
            topicTitleField = new TextField("Название", TextUtils.stringAt(fields, 2), 150, TextField.ANY);
            String topicText = TextUtils.stringAt(fields, 3);
            // The text field's maximum is at least 3000 and never below the current text length.
            topicTextField = new TextField("Текст", topicText, Math.max(topicText.length(), 3000), TextField.ANY);
            // A value that a field rejects throws IllegalArgumentException, and then no form
            // opens.
            linkField = new TextField("Ссылка", TextUtils.stringAt(fields, 4), 500, TextField.URL);
        } catch(IllegalArgumentException ignore) {
            showAlert("Текст темы слишком длинный для редактирования на телефоне", request.screen);
            return;
        }
        // Kept so saveTopic can leave out a link that wasn't changed.
        originalLink = TextUtils.stringAt(fields, 4);
        form.append(topicTitleField);
        form.append(topicTextField);
        form.append(linkField);
        if(TextUtils.intAt(fields, 5) == 2) {
            form.append(new StringItem(null, "У темы будет пометка «изменено модератором»."));
        }
        form.addCommand(saveCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        topicForm = form;
        // The topic id from field 1, which saveTopic sends as id=.
        topicId = TextUtils.intAt(fields, 1);
        // Cancel and the reload after saving both return to this screen.
        topicReturnScreen = request.nextScreen;
        // Set directly, so navigateTo never pushes the topic form.
        currentScreen = form;
        display.setCurrent(form);
    }

    private void saveTopic() {
        // The title is trimmed and required. The text is sent as typed and may be empty.
        String topic = topicTitleField.getString().trim();
        if(topic.length() == 0) {
            showAlert("Укажите название темы", topicForm);
            return;
        }
        String link = linkField.getString().trim();
        // the link is only sent when it was changed
        Request request = newDataRequest(40, "topicedit", new StringBuffer().append("id=")
                .append(topicId)
                .append("&title=").append(TextUtils.urlEncode(topic))
                .append("&text=").append(TextUtils.urlEncode(topicTextField.getString()))
                .append(link.equals(originalLink) ? "" : "&link=" + TextUtils.urlEncode(link)).toString());
        request.nextScreen = topicReturnScreen;
        // An error alert returns to the form, so the edits are not lost.
        request.screen = topicForm;
        showWaiting(request);
    }

    private void insertEarlierComments(Request request) {
        Form form = (Form) request.nextScreen;
        ViewState viewState = getScreenState(form);
        if(viewState == null || viewState.headerItem == null) {
            return;
        }
        // The Earlier item moves when comments are inserted above it, so its position is searched
        // for on each reply.
        int headerIndex = -1;
        for(int i = 0; i < form.size(); i++) {
            if(form.get(i) == viewState.headerItem) {
                headerIndex = i;
            }
        }

        // If the item is gone, the form was rebuilt meanwhile and the reply is dropped.
        if(headerIndex < 0) {
            return;
        }
        // addCommentItems deletes the header at this index and inserts the new items there.
        addCommentItems(form, viewState, request, headerIndex);
        showScreen(form);
    }

    private void reloadRecord(Displayable screen, String comment) {
        ViewState viewState = getScreenState(screen);
        // Without state the record screen is gone, so this simply goes back.
        if(viewState == null) {
            goBack();
            return;
        }
        Request request = newRequest(9, "obj", new StringBuffer().append("ot=").append(viewState.objectType).append("&id=").append(viewState.id).toString());
        request.nextScreen = screen;
        // Errors return to the screen under the record.
        request.screen = (Displayable) (screenStack.isEmpty() ? mainList : screenStack.lastElement());
        request.userData = "last";
        // The notice waits until the reload is done.
        pendingNotice = comment;
        showWaiting(request);
    }

    private void sendLike(Displayable screen) {
        ViewState viewState = getScreenState(screen);
        if(viewState == null) {
            return;
        }
        // The reply gives the new state, so Like and Dislike send the same request. It goes out in
        // the background.
        Request request = newRequest(12, "like", "");
        request.postData = new StringBuffer().append("ot=").append(viewState.objectType).append("&id=").append(viewState.id).toString();
        request.nextScreen = screen;
        sendRequest(request);
    }

    private void updateLikeState(Request request) {
        String[] fields = request.findHeader("like");
        // like row: 1 liked now, 2 new count.
        boolean liked = TextUtils.intAt(fields, 1) == 1;
        int likeCount = TextUtils.intAt(fields, 2);
        // A like from the photo viewer updates the viewer and gives a short buzz.
        if(request.userData == photoCanvas && photoCanvas != null) {
            photoCanvas.liked = liked;
            photoCanvas.likes = likeCount;
            photoCanvas.repaint();
            vibrate(liked);
            return;
        }
        Form form = (Form) request.nextScreen;
        ViewState viewState = getScreenState(form);
        if(viewState == null) {
            return;
        }
        viewState.likedByMe = liked;
        viewState.likes = likeCount;
        if(viewState.footerItem != null) {
            viewState.footerItem.setText(likesText(likeCount, liked));
        }

        // Swaps Like and Dislike to match the new state.
        form.removeCommand(likeCommand);
        form.removeCommand(dislikeCommand);
        form.addCommand(liked ? dislikeCommand : likeCommand);
    }

    private void vibrate(boolean liked) {
        if(!notifyVibrate) {
            return;
        }
        try {
            // 150 ms after a like, 60 ms after an unlike.
            display.vibrate(liked ? 150 : 60);
        } catch(Throwable ignore) {
        }
    }

    private void showDiscussions(Request request) {
        // The filter is read back from the URL: &f=1 gives 2, &nw=1 gives 1, otherwise 0. These
        // values match discSuffixes.
        int section = request.url.indexOf("&f=1") > 0 ? 2 : request.url.indexOf("&nw=1") > 0 ? 1 : 0;
        List list = request.nextScreen != null ? (List) request.nextScreen : new List("Обсуждения", Choice.IMPLICIT);
        ViewState viewState = getScreenState(list);
        if(viewState == null) {
            viewState = createScreenState(list, 5);
            configureList(list);
        }
        // filter stores the section so markCommentRead can redraw the matching filter commands.
        viewState.filter = section;
        // dn row: 1 new-comment count, which is also the menu's discussion counter, and 2 the
        // friends' new count.
        String[] counters = request.findHeader("dn");
        if(counters != null) {
            this.counters[1] = TextUtils.intAt(counters, 1);
            friendsNewCount = TextUtils.intAt(counters, 2);
            updateSectionList();
        }
        // Filter commands are rebuilt with current counts before the rows.
        setFilterCommands(list, section);
        prepareList(list, viewState, request);
        int selected = -1;
        for(int i = 0; i < request.headers.size(); i++) {
            String[] fields = (String[]) request.headers.elementAt(i);
            if(!"d".equals(fields[0])) {
                continue;
            }
            // The first unread row is remembered so a fresh load can select it.
            if(selected < 0 && TextUtils.intAt(fields, 4) > 0) {
                selected = list.size();
            }

            // Icon 24 marks unread rows.
            list.append(buildDiscussionLabel(fields), icons[TextUtils.intAt(fields, 4) > 0 ? 24 : 3]);
            viewState.entries.addElement(fields);
        }
        finishList(list, viewState, request, section == 2 ? "Друзья пока ничего не обсуждают." : section == 1 ? "Новых комментариев нет." : "Обсуждений пока нет. Они появятся, когда вы прокомментируете фото или запись.");
        // Page loads keep finishList's selection. Only fresh loads jump to the first unread row.
        if(request.flags <= 1 && selected >= 0) {
            list.setSelectedIndex(selected, true);
        }
    }

    private static String buildDiscussionLabel(String[] fields) {
        int unread = TextUtils.intAt(fields, 4);
        // First line: field 3 cut to 40 characters, plus (+N) when N unread. When field 7 has
        // text, a second line gives field 5, a colon and field 7 cut to 34.
        return new StringBuffer().append(TextUtils.truncate(TextUtils.stringAt(fields, 3), 40)).append(unread > 0 ? new StringBuffer().append(" (+").append(unread).append(")").toString() : "").append(TextUtils.stringAt(fields, 7).length() > 0 ? new StringBuffer().append("\n").append(TextUtils.stringAt(fields, 5)).append(": ").append(TextUtils.truncate(TextUtils.stringAt(fields, 7), 34)).toString() : "").toString();
    }

    private void setFilterCommands(List list, int section) {
        // Commands can't be relabelled, so the old ones are removed and new ones are built with
        // current counts.
        if(allFilterCommand != null) {
            list.removeCommand(allFilterCommand);
            list.removeCommand(newFilterCommand);
            list.removeCommand(friendsFilterCommand);
        }
        String newCount = new StringBuffer().append("Новые").append(counters[1] > 0 ? new StringBuffer().append(" (").append(counters[1]).append(")").toString() : "").toString();
        String friendCount = new StringBuffer().append("Друзей").append(friendsNewCount > 0 ? new StringBuffer().append(" (").append(friendsNewCount).append(")").toString() : "").toString();
        allFilterCommand = new Command("Все", "Все обсуждения", Command.SCREEN, 2);
        newFilterCommand = new Command(newCount, new StringBuffer().append("Новые").append(counters[1] > 0 ? new StringBuffer().append(" (").append(counters[1]).append(")").toString() : "").toString(), Command.SCREEN, 2);
        friendsFilterCommand = new Command(friendCount, new StringBuffer().append("Обсуждения друзей").append(friendsNewCount > 0 ? new StringBuffer().append(" (").append(friendsNewCount).append(")").toString() : "").toString(), Command.SCREEN, 2);
        // The current filter is left out, so only the other two are offered.
        if(section != 0) {
            list.addCommand(allFilterCommand);
        }
        if(section != 1) {
            list.addCommand(newFilterCommand);
        }
        if(section != 2) {
            list.addCommand(friendsFilterCommand);
        }
        list.setTitle(new StringBuffer().append("Обсуждения: ").append(section == 2 ? friendCount : section == 1 ? newCount : "Все").toString());
    }

    private void markCommentRead(Displayable screen, int kind, int id) {
        ViewState viewState = screen instanceof List ? getScreenState(screen) : null;
        // Only lists whose state type is 5 are handled.
        if(viewState == null || viewState.type != 5) {
            return;
        }
        List list = (List) screen;
        for(int i = 0; i < viewState.entries.size(); i++) {
            String[] fields = (String[]) viewState.entries.elementAt(i);
            // Matches rows of the same kind (field 1) and id (field 2) that are still unread
            // (field 4 above 0).
            if(TextUtils.intAt(fields, 1) != kind || TextUtils.intAt(fields, 2) != id || TextUtils.intAt(fields, 4) <= 0) {
                continue;
            }
            // The row is marked read in entries too, so a later call won't count it again.
            fields[4] = "0";
            list.set(i, buildDiscussionLabel(fields), icons[3]);
            counters[1] = Math.max(0, counters[1] - 1);
            // The friends counter drops when the friends filter is on or when field 8 marks a
            // friend's discussion.
            if(viewState.filter == 2 || TextUtils.intAt(fields, 8) == 1) {
                friendsNewCount = Math.max(0, friendsNewCount - 1);
            }
            updateSectionList();
            setFilterCommands(list, viewState.filter);
            // At most one row is updated per call.
            return;
        }
    }

    private void showNotifications(Request request) {
        List list = request.nextScreen != null ? (List) request.nextScreen : new List("Оповещения", Choice.IMPLICIT);
        ViewState viewState = getScreenState(list);
        if(viewState == null) {
            viewState = createScreenState(list, 6);
            configureList(list);
        }
        prepareList(list, viewState, request);
        for(int i = 0; i < request.headers.size(); i++) {
            String[] fields = (String[]) request.headers.elementAt(i);
            if(!"n".equals(fields[0])) {
                continue;
            }
            // Text is cut to 110 characters. Icon 24 when field 4 is 1.
            list.append(new StringBuffer().append(TextUtils.truncate(TextUtils.stringAt(fields, 3), 110)).append("\n").append(TextUtils.stringAt(fields, 2)).toString(), icons[TextUtils.intAt(fields, 4) == 1 ? 24 : 4]);
            viewState.entries.addElement(fields);
        }
        finishList(list, viewState, request, "Оповещений нет.");
        // Opening notifications clears the menu counter locally.
        counters[2] = 0;
        updateSectionList();
    }

    private void showGuests(Request request) {
        List list = request.nextScreen != null ? (List) request.nextScreen : new List("Гости", Choice.IMPLICIT);
        ViewState viewState = getScreenState(list);
        if(viewState == null) {
            viewState = createScreenState(list, 11);
            configureList(list);
        }
        prepareList(list, viewState, request);
        for(int i = 0; i < request.headers.size(); i++) {
            String[] fields = (String[]) request.headers.elementAt(i);
            if(!"g".equals(fields[0])) {
                continue;
            }
            int rights = TextUtils.intAt(fields, 4);
            String statusText = TextUtils.stringAt(fields, 6);
            // Field 5 = 1 adds a new mark. Field 4 picks the icon: 2 gives 6, 1 gives 5, and
            // anything else 7.
            list.append(new StringBuffer().append(TextUtils.stringAt(fields, 2)).append(TextUtils.intAt(fields, 5) == 1 ? " (новый)" : "").append("\n").append(TextUtils.stringAt(fields, 3)).append(statusText.length() > 0 ? new StringBuffer().append(", ").append(statusText).toString() : "").toString(), icons[rights == 2 ? 6 : rights == 1 ? 5 : 7]);
            viewState.entries.addElement(fields);
        }
        finishList(list, viewState, request, "Вашу страницу пока никто не смотрел.");
        // Opening guests clears the menu counter locally.
        counters[3] = 0;
        updateSectionList();
    }
    

    private void loadFriends(int userId, boolean online, String title, boolean select) {
        // The user's own list omits u=. online adds on=1.
        Request r = newRequest(15, "friends", "page=1" + (online ? "&on=1" : "")
                                                      + (userId == ownUserId ? "" : ("&u=" + userId)));
        // targetId carries the user id of the list owner; showFriends compares it with
        // ownUserId to pick the command set.
        r.targetId = userId;
        // userData "pick" makes a list to choose a message recipient; otherwise it carries a title
        // or null.
        r.userData = select ? "pick" : title;
        showWaiting(r);
    }
    
    private void showFriends(Request r) {
        // Mode and filter are read back from the request, so reloadScreen's request rebuilds the
        // same kind of list.
        boolean select = "pick".equals(r.userData);
        boolean onlineOnly = (r.url.indexOf("&on=1") > 0);
        List screen;
        if (r.nextScreen != null) {
            screen = (List)r.nextScreen;
        } else {
            String title = "Друзья";
            if (select) {
                title = "Кому написать?";
            } else if (r.userData instanceof String) {
                title = "Друзья: " + r.userData;
            } else if (onlineOnly) {
                title = "Друзья на сайте";
            }
            screen = new List(title, List.IMPLICIT);
        }
        ViewState vs = getScreenState(screen);
        if (vs == null) {
            // Selecting a row in a type 12 list opens a message box, while in type 7 it opens the
            // profile.
            vs = createScreenState(screen, select ? 12 : 7);
            configureList(screen);
            // For friend lists, id holds the owner's user id, set only when the screen state is
            // first created.
            vs.id = r.targetId;
        }
        // onlineOnly records whether the list shows only online friends, and is refreshed on every
        // response.
        vs.onlineOnly = onlineOnly;
        // подменяем списки команд для своей страницы или страницы друзей
        if (r.targetId == ownUserId && !select) {
            screen.removeCommand(allFriendsCommand);
            screen.removeCommand(onSiteCommand);
            // The toggle offers the opposite filter.
            screen.addCommand(onlineOnly ? allFriendsCommand : onSiteCommand);
            screen.addCommand(suggestionsCommand);
            screen.setTitle(onlineOnly ? "Друзья на сайте" : "Друзья");
        }
        prepareList(screen, vs, r);
        
        for (int iFriend = 0; iFriend < r.headers.size(); iFriend += 1) {
            String[] h = (String[])r.headers.elementAt(iFriend);
            if ("u".equals(h[0])) {
                int online = TextUtils.intAt(h, 3);
                String status = TextUtils.stringAt(h, 4);
                screen.append(TextUtils.stringAt(h, 2) + (status.length() > 0 ? ("\n" + status) : ""),
                    icons[online == 2 ? 6 : online == 1 ? 5 : 7]);
                vs.entries.addElement(h);
            }
        }
        String moreText = onlineOnly ? "Сейчас никого из друзей нет на сайте." : "Друзей пока нет.";
        finishList(screen, vs, r, moreText);
    }
    
    private void requestUser(int userId) {
        Request r = newRequest(16, "user", "id=" + userId);
        r.targetId = userId;
        showWaiting(r);
    }
    
    private void showProfile(Request r) {
        // u row: 1 id, 2 name, 3 online, 4 extra line, 5 status, 6 text shown when offline, 7 has
        // full info, 8 can write, 9 note shown without full info, 10 relation, 11 friends, 12
        // photos, 13 has photo.
        String[] h = r.findHeader("u");
        Form screen;
        if (r.nextScreen != null) {
            screen = (Form)r.nextScreen;
        } else {
            screen = new Form(TextUtils.stringAt(h, 2));
        }
        ViewState vs = getScreenState(screen);
        if (vs == null) {
            vs = createScreenState(screen, 8);
            screen.setCommandListener(this);
        }
        screen.deleteAll();
        // For profiles, id holds the profile's user id, used for the photo request and to detect
        // the own page.
        vs.id = TextUtils.intAt(h, 1);
        vs.title = TextUtils.stringAt(h, 2);
        boolean own = (vs.id == ownUserId);
        boolean hasStatus = (TextUtils.intAt(h, 7) == 1);
        vs.canPost = (TextUtils.intAt(h, 8) == 1);
        screen.setTitle( own ? "Моя страница" : vs.title );
        // Заголовок фото
        if (TextUtils.intAt(h, 13) == 1) {
            ImageItem ii = new ImageItem(null, null, Item.LAYOUT_LEFT, imagesLoad ? "фото..." : "");
            screen.append(ii);
            // A 64 px photo, skipped when images are off.
            if (imagesLoad) loadImage(ii, "u=" + vs.id + "&s=64");
        }
        // Имя со статусом он-лайн с телефона/с сайта
        int onlineStatus = TextUtils.intAt(h, 3);
        StringItem nameItem = new StringItem(vs.title, (
            (0 < TextUtils.stringAt(h, 4).length() ? (TextUtils.stringAt(h, 4) + "\n") : "")
            + (onlineStatus == 2 ? "на сайте с телефона" :
                  onlineStatus == 1 ? "на сайте" : TextUtils.stringAt(h, 6))));
        nameItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        screen.append(nameItem);
        // Секция статуса или сообщение об ошибке
        if (hasStatus) {
            String status = TextUtils.stringAt(h, 5);
            StringItem statusItem = new StringItem("Статус:",
                status.length() > 0 ? status : "не указан");
            statusItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            screen.append(statusItem);
            int relation;
            String relationText;
            // Only codes 1 to 3 index friendMessages; any other value adds no relation line.
            if ((relation = TextUtils.intAt(h, 10)) > 0
                    && relation < 4) {
                relationText = friendMessages[relation] + "\n";
            } else {
                relationText = "";
            }
            screen.append(new StringItem(null, relationText + "Друзей: " + TextUtils.intAt(h, 11)
                                                                      + ", фото: " + TextUtils.intAt(h, 12)));
        } else {
            screen.append(new StringItem(null, TextUtils.stringAt(h, 9)));
        }
        // relation holds the relation code: 3 offers accept and reject, 0 offers befriend unless the
        // note contains "ограничил".
        vs.relation = TextUtils.intAt(h, 10);
        // пересборка команд
        Command[] removeCommands = new Command[] {
            writeCommand, photosCommand, friendsCommand, feedCommand, statusCommand,
            backCommand, refreshCommand, addFriendCommand, acceptCommand, rejectCommand,
            uploadCommand
        };

        // Every variable command is removed before adding, so a refresh after a friend action
        // drops stale ones.
        for (int i = 0; i < removeCommands.length; i += 1) {
            screen.removeCommand(removeCommands[i]);
        }
        if (vs.canPost) {
            screen.addCommand(writeCommand);
        }
        if (own) {
            screen.addCommand(statusCommand);
            // Upload is offered only when the phone has a file or camera source.
            if (hasMediaSupport()) screen.addCommand(uploadCommand);
        } else {
            if (vs.relation == 3) {
                screen.addCommand(acceptCommand);
                screen.addCommand(rejectCommand);
            } else if (vs.relation == 0 && TextUtils.stringAt(h, 9).indexOf("ограничил") < 0) {
                screen.addCommand(addFriendCommand);
            }
        }
        if (hasStatus) {
            screen.addCommand(photosCommand);
            screen.addCommand(friendsCommand);
            screen.addCommand(feedCommand);
        }
        screen.addCommand(backCommand);
        screen.addCommand(refreshCommand);
        if (r.nextScreen == null) {
            navigateTo(r.screen, screen);
        } else {
            showScreen(screen);
        }
    }
    
    private void reloadProfile(Request rUserProfile) {
        // After a friend action (26), the profile reloads into the same form, and the server's msg
        // becomes the notice shown after it.
        String[] h = rUserProfile.findHeader("msg");
        // Запрос профиля пользователя
        Request r = newRequest(16, "user", "id=" + rUserProfile.targetId);
        r.nextScreen = rUserProfile.nextScreen;
        r.screen = (Displayable)(screenStack.isEmpty() ? mainList : screenStack.lastElement());
        pendingNotice = h != null ? TextUtils.stringAt(h, 1) : null;
        showWaiting(r);
    }
    
    private void loadSuggestions(Displayable returnScreen) {
        Request r = newRequest(37, "suggest", "page=1");
        r.screen = returnScreen;
        showWaiting(r);
    }
    
    private void showSuggestions(Request r) {
        List screen;
        if (r.nextScreen != null) {
            screen = (List)r.nextScreen;
        } else {
            screen = new List("Вы знакомы?", List.IMPLICIT);
        }
        ViewState vs = getScreenState(screen);
        if (vs == null) {
            vs = createScreenState(screen, 20);
            configureList(screen);
        }
        prepareList(screen, vs, r);
        for (int iFriend = 0; iFriend < r.headers.size(); iFriend += 1) {
            String[] h = (String[])r.headers.elementAt(iFriend);
            if ("sg".equals(h[0])) {
                int online = TextUtils.intAt(h, 3);
                String s1 = TextUtils.stringAt(h, 4), s2 = TextUtils.stringAt(h, 5), status;
                // Fields 4 and 5 are joined with a comma when both are present; otherwise
                // whichever is present is used.
                status = (s1.length() > 0 && s2.length() > 0) ? (s1 + ", " + s2) : (s1 + s2);
                screen.append(TextUtils.stringAt(h, 2) + (status.length() > 0 ? ("\n" + status) : ""),
                    icons[online == 2 ? 6 : online == 1 ? 5 : 7]);
                vs.entries.addElement(h);
            }
        }
        finishList(screen, vs, r,
            "Пока некого предложить. Укажите на сайте школу, вуз и работу — станет больше.");
    }

    private void showFriendActions(List friends, String[] friend) {
        // A small action list (type 21). Its parent lets Back return straight to the suggestions.
        List actions = new List(TextUtils.truncate(TextUtils.stringAt(friend, 2), 30), List.IMPLICIT);
        final ViewState vs = createScreenState(actions, 21);
        vs.parent = friends;
        vs.id = TextUtils.intAt(friend, 1);
        vs.title = TextUtils.stringAt(friend, 2);
        String[] actionTitles = new String[] { "Дружить", "Профиль", "Скрыть" };
        int[] actionIcons = new int[] { 20, 8, 7 };

        for (int i = 0; i < actionTitles.length; i += 1) {
            actions.append(actionTitles[i], icons[actionIcons[i]]);
            // Entries hold the action titles, which handleFriendAction compares.
            vs.entries.addElement(new String[]{ actionTitles[i] });
        }
        actions.setSelectCommand(selectCommand);
        actions.addCommand(backCommand);
        actions.setCommandListener(this);
        // showScreen, not navigateTo, so the action list is never pushed.
        showScreen(actions);
    }
    
    private void handleFriendAction(List screen, ViewState vs, String command) {
        Displayable friends = vs.parent;
        // The action list's state is dropped first, since it won't be shown again.
        screenStates.remove(screen);
        if ("Профиль".equals(command)) {
            Request r = newRequest(16, "user", "id=" + vs.id);
            r.targetId = vs.id;
            r.screen = friends;
            showWaiting(r);
        } else {
            // Hide and add both go as request 38 and reload the suggestions, with the server's
            // message as notice.
            Request r = newDataRequest(38, "friend", "id=" + vs.id
                + "&a=" + ("Скрыть".equals(command) ? "hide" : "add"));
            r.nextScreen = friends;
            r.screen = friends;
            showWaiting(r);
        }
    }
    
    private void loadAlbums(int userId, String title) {
        Request r = newRequest(18, "albums", userId != ownUserId ? ("u=" + userId) : "");
        r.targetId = userId;
        r.userData = title;
        showWaiting(r);
    }
    
    private void showAlbums(Request r) {
        List screen;
        if (r.nextScreen != null) {
            screen = (List)r.nextScreen;
        } else {
            screen = new List((String)r.userData, List.IMPLICIT);
        }
        ViewState vs = getScreenState(screen);
        if (vs == null) {
            vs = createScreenState(screen, 9);
            configureList(screen);
            vs.id = r.targetId;
            if (r.targetId == ownUserId && hasMediaSupport()) {
                screen.addCommand(uploadCommand);
            }
        }
        // Albums are not paged, so every reply clears the list.
        screen.deleteAll();
        vs.entries.removeAllElements();
        
        for (int iAlbum = 0; iAlbum < r.headers.size(); iAlbum += 1) {
            String[] h = (String[])r.headers.elementAt(iAlbum);
            if ("a".equals(h[0])) {
                // Label: name plus the count from field 3.
                screen.append(TextUtils.stringAt(h, 2) + " (" + TextUtils.intAt(h, 3) + ")", icons[21]);
                vs.entries.addElement(h);
            }
        }
        if (screen.size() == 0) {
            screen.append("Фотографий пока нет", icons[13]);
        }
        if (r.nextScreen == null) {
            navigateTo(r.screen, screen);
        } else {
            showScreen(screen);
        }
    }
    
    private void showAlbumPhotos(Request r) {
        List screen;
        if (r.nextScreen != null) {
            screen = (List)r.nextScreen;
        } else {
            screen = new List((String)r.userData, List.IMPLICIT);
        }
        ViewState vs = getScreenState(screen);
        if (vs == null) {
            vs = createScreenState(screen, 10);
            configureList(screen);
            vs.id = r.targetId;
            // Upload is offered only for a positive album id that matches uploadableAlbumId, and
            // canPost marks that case.
            if (uploadableAlbumId == r.targetId && r.targetId > 0 && hasMediaSupport()) {
                vs.canPost = true;
                screen.addCommand(uploadCommand);
            }
        }
        prepareList(screen, vs, r);
        for (int iPhoto = 0; iPhoto < r.headers.size(); iPhoto += 1) {
            String[] h = (String[])r.headers.elementAt(iPhoto);
            if ("p".equals(h[0])) {
                String text = TextUtils.stringAt(h, 2);
                // Photos are numbered by position across pages.
                screen.append("Фото " + (vs.entries.size() + 1)
                    + (text.length() > 0 ? (": " + text) : ""), icons[9]);
                vs.entries.addElement(h);
            }
        }
        finishList(screen, vs, r, "В альбоме нет фото");
    }
    
    private void showPhoto(int photoId) {
        if (photoCanvas == null) {
            photoCanvas = new PhotoViewCanvas(this);
        }
        // The viewer is pushed only when not already showing, so moving between photos inside it
        // keeps one stack entry.
        if (currentScreen != photoCanvas) {
            navigateTo(currentScreen, photoCanvas);
        }
        photoCanvas.showPhoto(photoId);
    }
    
    /** Command for displaying the current photo. */
    final void requestPhotoView(PhotoViewCanvas canvas) {
        // Pending image requests are cancelled before the info and image requests for the new photo
        // are queued.
        requestQueue.cancelImageRequests();
        Request r = newRequest(20, "ph", "id=" + canvas.index);
        r.targetId = canvas.index;
        sendRequest(r);
        // The image is requested at the canvas width and image-area height, keyed by photo id through
        // targetId.
        Request rImage = newRequest(21, "img",  "p=" + canvas.index
            + "&w=" + canvas.getWidth() + "&h=" + canvas.getImageAreaHeight());
        rImage.isImage = true;
        rImage.targetId = canvas.index;
        rImage.userData = canvas;
        sendRequest(rImage);
    }
    
    /** Processes the response of the photo info request. */
    private void applyPhotoInfo(Request r) {
        String[] h = r.findHeader("f");
        // Info for a photo no longer shown is ignored.
        if (photoCanvas != null && h != null
                && TextUtils.intAt(h, 1) == photoCanvas.index) {
            photoCanvas.prevIndex = TextUtils.intAt(h, 2);
            photoCanvas.nextIndex = TextUtils.intAt(h, 3);
            photoCanvas.position = TextUtils.intAt(h, 4);
            photoCanvas.total = TextUtils.intAt(h, 5);
            photoCanvas.caption = TextUtils.stringAt(h, 8);
            photoCanvas.likes = TextUtils.intAt(h, 9);
            photoCanvas.liked = (TextUtils.intAt(h, 10) == 1);
            photoCanvas.isMain = (TextUtils.intAt(h, 13) == 1);
            photoCanvas.repaint();
        }
    }

    final void loadPhotoComments(PhotoViewCanvas canvas) {
        requestObject(1, canvas.index, canvas);
    }
    
    final void likePhoto(PhotoViewCanvas canvas) {
        Request r = newRequest(12, "like", "");
        r.postData = "ot=1&id=" + canvas.index;
        // userData marks the viewer, so updateLikeState updates it instead of a form.
        r.userData = canvas;
        sendRequest(r);
    }
    
    private void loadImage(Object control, String photoUrl) {
        // Background image request. applyImage or handleFailure later fill the control.
        Request r = newRequest(21, "img", photoUrl);
        r.isImage = true;
        r.userData = control;
        sendRequest(r);
    }
    
    /** Clears image fields in all inactive controls on screen list. */
    private void releaseImages() {
        if (photoCanvas != null && currentScreen != photoCanvas) {
            photoCanvas.image = null;
        }
        // Only forms other than the current one lose their images, and those items get [фото] alt
        // text.
        Enumeration allScreens = screenStates.keys();
        while (allScreens.hasMoreElements()) {
            Object screen;
            if ((screen = allScreens.nextElement()) != currentScreen
                    && (screen instanceof Form)) {
                Form form = (Form)screen;
                for (int iItem = 0; iItem < form.size(); iItem += 1) {
                    Item item;
                    if ((item = form.get(iItem)) instanceof ImageItem
                            && ((ImageItem)item).getImage() != null) {
                        ((ImageItem)item).setImage(null);
                        ((ImageItem)item).setAltText("[фото]");
                    }
                }
            }
        }
        // Collection is requested at once so applyImage's retry can use the freed memory.
        System.gc();
    }

    private void applyImage(Request request) {
        Image img = null;
        try {
            // On OutOfMemoryError, images held by hidden screens are released and decoding is
            // tried once more. Any other failure leaves img null.
            img = Image.createImage(request.response, 0, request.responseLength);
        } catch (OutOfMemoryError e) {
            releaseImages();
            try {
                img = Image.createImage(request.response, 0, request.responseLength);
            } catch (Throwable t) {}
        } catch (Throwable t) {}

        // The raw bytes are dropped once decoded.
        request.response = null;

        if (request.userData instanceof ImageItem) {
            ImageItem item = (ImageItem) request.userData;
            if (img != null) {
                item.setImage(img);
            } else {
                item.setAltText("фото не открылось");
            }
        } else if (request.userData == photoCanvas && photoCanvas != null) {
            // An image for an earlier photo is discarded when the viewer has moved on.
            if (photoCanvas.index == request.targetId) {
                photoCanvas.image = img;
                if (img == null) {
                    photoCanvas.loadingText = "Фото не открылось";
                }
                photoCanvas.repaint();
            }
        }
    }

    private void loadStatuses(Displayable screen) {
        Request request = newRequest(27, "statuses", "page=1");
        request.screen = screen;
        showWaiting(request);
    }

    private void showNewStatus(Displayable returnScreen) {
        // Kind 17 with a 255-character limit. Both screens are the caller's.
        showTextBox("Новый статус", "", 255, 17,
                0, 0, returnScreen, returnScreen);
    }

    private void showStatusList(Request request) {
        List list = request.nextScreen != null
                ? (List) request.nextScreen
                : new List("Мой статус", Choice.IMPLICIT);
        ViewState state = getScreenState(list);
        if (state == null) {
            state = createScreenState(list, 14);
            configureList(list);
            list.addCommand(newCommand);
        }
        prepareList(list, state, request);
        // A fresh load leaves entries empty, so a New status row with a {new} entry comes first.
        // Page loads skip it.
        if (state.entries.size() == 0) {
            list.append("Новый статус...", icons[11]);
            state.entries.addElement(new String[] {"new"});
        }
        for (int i = 0; i < request.headers.size(); i++) {
            String[] fields = (String[]) request.headers.elementAt(i);
            if (!"s".equals(fields[0])) {
                continue;
            }
            // s rows: 1 id, 2 second-line text, 3 text, 4 pinned, 5 comments, 6 likes.
            boolean pinned = TextUtils.intAt(fields, 4) == 1;
            int comments = TextUtils.intAt(fields, 5);
            int likes = TextUtils.intAt(fields, 6);
            String title = TextUtils.truncate(TextUtils.stringAt(fields, 3), 70) + "\n"
                    + (pinned ? "сейчас на странице, " : "") + TextUtils.stringAt(fields, 2)
                    + (comments > 0 ? ", комм.: " + comments : "")
                    + (likes > 0 ? ", нрав.: " + likes : "");
            list.append(title, icons[pinned ? 11 : 16]);
            state.entries.addElement(fields);
        }
        // No empty text is needed, because the New status row is always there.
        finishList(list, state, request, null);
    }

    private void showStatusActions(List owner, String[] fields) {
        List list = new List(TextUtils.truncate(TextUtils.stringAt(fields, 3), 30), Choice.IMPLICIT);
        ViewState state = createScreenState(list, 15);
        state.parent = owner;
        // id holds the status id here, and title holds the full text, for handleStatusAction.
        state.id = TextUtils.intAt(fields, 1);
        state.title = TextUtils.stringAt(fields, 3);
        boolean pinned = TextUtils.intAt(fields, 4) == 1;
        // Remove from page appears only for a pinned status.
        String[] labels = pinned
                ? new String[] {"Комментарии", "Изменить", "Убрать со страницы", "Удалить"}
                : new String[] {"Комментарии", "Изменить", "Удалить"};
        // A local array of indexes into this.icons.
        int[] icons = pinned
                ? new int[] {3, 11, 7, 14}
                : new int[] {3, 11, 14};
        for (int i = 0; i < labels.length; i++) {
            list.append(labels[i], this.icons[icons[i]]);
            state.entries.addElement(new String[] {labels[i]});
        }
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        showScreen(list);
    }

    private void handleStatusAction(List list, ViewState state, String action) {
        Displayable owner = state.parent;
        // The action list closes, so its state is dropped.
        screenStates.remove(list);
        if ("Комментарии".equals(action)) {
            requestObject(2, state.id, owner);
        } else if ("Изменить".equals(action)) {
            showTextBox("Изменить статус", state.title, 255, 28,
                    state.id, 0, owner, owner);
        } else if ("Убрать со страницы".equals(action)) {
            // Removing from the page posts an empty status.
            Request mr = newDataRequest(36, "status", "text=");
            mr.nextScreen = owner;
            mr.screen = owner;
            showWaiting(mr);
        } else {
            // Deletion asks for confirmation first.
            Request dr = newDataRequest(29, "stdel", "id=" + state.id);
            dr.nextScreen = owner;
            dr.screen = owner;
            showConfirm("Удалить статус «" + TextUtils.truncate(state.title, 40)
                    + "»? Комментарии к нему тоже удалятся.", dr, owner);
        }
    }

    private void showConfirm(String text, Request request, Displayable returnScreen) {
        Alert a = new Alert("Апельсинки", text, null, AlertType.WARNING);
        // No timeout, so the alert stays until Yes or No.
        a.setTimeout(Alert.FOREVER);
        a.addCommand(yesCommand);
        a.addCommand(noCommand);
        a.setCommandListener(this);
        confirmAlert = a;
        confirmRequest = request;
        confirmReturnScreen = returnScreen;
        // While the alert is up, code reading currentScreen sees the return screen, as with
        // showAlert.
        currentScreen = returnScreen;
        display.setCurrent(a);
    }

    private void showMessageChoice(Form conversation, ViewState state) {
        List list = new List("Какое сообщение?", List.IMPLICIT);
        ViewState ls = createScreenState(list, 16);
        ls.parent = conversation;
        String other = firstWord(state.title);
        // Walking backwards lists the last form item first. Items with no fields in messageRows are
        // not messages and are skipped.
        for (int i = conversation.size() - 1; i >= 0; i--) {
            String[] f = (String[]) state.messageRows.get(conversation.get(i));
            if (f == null) {
                continue;
            }
            boolean mine = TextUtils.intAt(f, 2) == 1;
            String body = TextUtils.stringAt(f, 4);
            String who = mine ? "Я" : other;
            list.append(who + ": " + TextUtils.truncate(body.length() > 0 ? body : "[фото]", 50)
                    + (TextUtils.intAt(f, 6) == 1 ? " (изм.)" : ""), icons[mine ? 16 : 1]);
            // Entries are kept in the same reversed order as the rows.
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
        ls.parent = conversation;
        ls.id = TextUtils.intAt(fields, 1);
        ls.title = TextUtils.stringAt(fields, 4);
        // Bit 1 allows edit and bit 2 delete for all. Delete for self is always there.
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
        // For the user's own message without bit 2, a hint row is added with no entry. Selecting
        // it finds nextPage 0 in handleEntry and does nothing.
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
            // Edit opens a 1000-character box with the current text (kind 30).
            showTextBox("Изменить сообщение", body, 1000, 30,
                    msgId, 0, conversation, conversation);
            return;
        }
        boolean forAll = "all".equals(action);
        // all=1 deletes on both sides. handleResponse reads it back to pick the notice.
        Request dr = newDataRequest(31, "msgdel", "id=" + msgId
                + (forAll ? "&all=1" : ""));
        dr.nextScreen = conversation;
        dr.screen = conversation;
        showConfirm(forAll
                ? "Удалить сообщение у вас и у собеседника?"
                : "Удалить сообщение только у вас? У собеседника оно останется.", dr, conversation);
    }

    private void choosePhotoSource(Displayable returnScreen, int mode) {
        uploadReturnScreen = returnScreen;
        // mode is an album id to preselect, or 0 for none.
        albumId = mode;
        // Data from an earlier choice is dropped first.
        photoPath = null;
        photoData = null;
        boolean hasFile = hasFileConnection();
        boolean hasCam = hasVideoCapture();
        // With both sources a choice list (type 19) opens; with only one, that source starts; with
        // none, an alert explains.
        if (hasFile && hasCam) {
            List list = new List("Откуда фото?", List.IMPLICIT);
            ViewState ls = createScreenState(list, 19);
            ls.parent = returnScreen;
            list.append("Из памяти телефона", icons[21]);
            list.append("Снять камерой", icons[9]);
            ls.entries.addElement(new String[] {"f"});
            ls.entries.addElement(new String[] {"c"});
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            list.setCommandListener(this);
            showScreen(list);
        } else if (hasFile) {
            openFolder(null);
        } else if (hasCam) {
            startCamera();
        } else {
            showAlert("Телефон не даёт Java-программам доступ к фото."
                    + " Загрузите фото через браузер телефона: m.service.example",
                    uploadReturnScreen);
        }
    }

    private void startCamera() {
        // Any failure building or starting the camera returns to the upload screen with the error.
        try {
            camera = new CameraCanvas(this);
            showScreen(camera);
            camera.startCamera();
        } catch (Throwable t) {
            camera = null;
            showAlert("Камера недоступна: " + t.toString(), uploadReturnScreen);
        }
    }

    final void onPhotoCaptured(byte[] data) {
        camera = null;
        // Null means the capture produced no photo, so it goes back without uploading.
        if (data == null) {
            showScreen(uploadReturnScreen);
            return;
        }
        photoData = data;
        // The photo is held in memory, so there is no file path. photoName holds a caption instead of
        // a file name.
        photoPath = null;
        photoName = "Снимок камеры";
        photoSize = data.length;
        // Next step: choosing the album.
        showAlbumChooser();
    }

    final void openFolder(String dir) {
        // null starts at the photos folder when one is known, otherwise at the root list, shown as
        // an empty dir.
        String startDir = dir != null ? dir : (FileUtils.getPhotosDir() != null ? FileUtils.getPhotosDir() : "");
        // Listing runs off the UI thread.
        new Thread(new DirectoryLoader(this, startDir, dir)).start();
    }

    final void showFileList(String dir, Vector entries) {
        // An empty dir is the root list.
        List list = new List(dir.length() == 0 ? "Где фото?" : getFolderTitle(dir), Choice.IMPLICIT);
        ViewState state = createScreenState(list, 18);
        state.parent = uploadReturnScreen;
        state.title = dir;
        // Non-root folders start with an up row pointing at the parent, or at the root list from
        // the top level.
        if (dir.length() > 0) {
            String parent = getParentPath(dir);
            list.append(parent.length() == 0 ? "« Все папки" : "« Наверх", icons[15]);
            state.entries.addElement(new String[] {"d", parent});
        }
        for (int i = 0; i < entries.size(); i++) {
            String path = (String) entries.elementAt(i);
            // Paths ending in / are folders.
            boolean isDir = path.endsWith("/");
            list.append(isDir ? getFolderTitle(path) : path.substring(path.lastIndexOf('/') + 1),
                    icons[isDir ? 21 : 9]);
            state.entries.addElement(new String[] {isDir ? "d" : "f", path});
        }
        if (entries.size() == 0) {
            list.append("Здесь нет фото", icons[13]);
        }
        list.setSelectCommand(selectCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        try { list.setFitPolicy(Choice.TEXT_WRAP_OFF); } catch (Throwable e) {}
        // Replace a previous folder listing instead of stacking it
        ViewState current = getScreenState(currentScreen);
        if (current != null && current.type == 18) {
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
        String trimmed = dir.substring(0, dir.length() - 1);
        int cut = trimmed.lastIndexOf('/');
        String parent = cut >= 0 ? trimmed.substring(0, cut + 1) : "";
        // Anything up to the length of "file:///" counts as the top level
        return parent.length() <= 8 ? "" : parent;
    }

    /**
     * Decodes %XX escapes as UTF-8 bytes, for example "a%20b" gives "a b" and "%D0%A4" gives one
     * Cyrillic letter. Text without '%' is returned unchanged.
     */
    static String decodeUrl(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Needs two characters after %. A % in the last two places, or one followed by bad
            // hex, is copied as it is.
            if (ch == '%' && i + 2 < text.length()) {
                try {
                    buffer.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (Exception e) {}
            }
            // Other characters are added as UTF-8, so the whole buffer decodes in one pass.
            byte[] bytes = TextUtils.encodeUtf8(String.valueOf(ch));
            buffer.write(bytes, 0, bytes.length);
        }
        byte[] data = buffer.toByteArray();
        return TextUtils.decodeUtf8(data, data.length);
    }

    private void loadPhotoFile(String path) {
        // The file is read off the UI thread.
        new Thread(new PhotoLoader(this, path)).start();
    }

    // ====================== ЗАГРУЗКА ФОТО ======================

    // Форма загрузки фото с выбором альбома. Если список альбомов ещё не
    // получен, сначала запрашивает его (операция 32).
    final void showAlbumChooser() {
        if (albums == null) {
            Request req;
            (req = newRequest(32, "albums", "")).screen = uploadReturnScreen;
            showWaiting(req);
            return;
        }
        Form form = new Form("Загрузка фото");
        form.append(new StringItem("Фото:", new StringBuffer().append(photoName).append(", ")
                .append(TextUtils.formatKb(photoSize)).toString()));
        String[] labels = new String[albums.size() + 1];
        int selected = 0;
        // Labels follow the albums order, and the new-album row comes last.
        for (int i = 0; i < albums.size(); i++) {
            String[] a = (String[]) albums.elementAt(i);
            labels[i] = a[1];
            // Предвыбираем альбом с тем же id, если он задан.
            if (TextUtils.parseIntSafe(a[0]) == albumId && albumId > 0) selected = i;
        }
        labels[labels.length - 1] = "Новый альбом...";
        albumChoice = new ChoiceGroup("Альбом:", ChoiceGroup.POPUP, labels, null);
        albumChoice.setSelectedIndex(selected, true);
        form.append(albumChoice);
        albumTitleField = new TextField("Название нового альбома:", "", 100, TextField.ANY);
        captionField = new TextField("Подпись (можно пусто):", "", 500, TextField.ANY);
        form.append(captionField);
        mainPhotoGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[]{"Сделать главным фото"}, null);
        form.append(mainPhotoGroup);
        form.append(new StringItem(null,
                "Сервер сам уменьшит фото. Отправка идёт по частям: если связь прервётся, продолжится с того же места."));
        form.addCommand(loadCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        form.setItemStateListener(new SelectionWatcher(this));
        albumForm = form;
        // Если в списке только «Новый альбом...», сразу показываем поле для названия.
        if (albumChoice.size() == 1) albumForm.insert(2, albumTitleField);
        showScreen(form);
    }

    // Разбор ответа со списком альбомов: берутся строки «a», доступные для загрузки.
    private void parseAlbums(Request req) {
        albums = new Vector();
        for (int i = 0; i < req.headers.size(); i++) {
            String[] h = (String[]) req.headers.elementAt(i);
            if ("a".equals(h[0]) && TextUtils.intAt(h, 4) == 1) {
                albums.addElement(new String[]{TextUtils.stringAt(h, 1), TextUtils.stringAt(h, 2)});
            }
        }
        // With no uploadable album, a default entry with id 0 is offered.
        if (albums.size() == 0) {
            albums.addElement(new String[]{"0", "Личные фотографии"});
        }
        showAlbumChooser();
    }

    // Команда «Загрузить»: для нового альбома сначала создаёт его (операция 33),
    // иначе сразу начинает отправку в выбранный альбом.
    private void submitUploadForm() {
        caption = captionField.getString().trim();
        asAvatar = mainPhotoGroup.isSelected(0);
        int sel;
        // The last row is the new-album choice.
        if ((sel = albumChoice.getSelectedIndex()) == albumChoice.size() - 1) {
            String newTitle;
            if ((newTitle = albumTitleField.getString().trim()).length() == 0) {
                // With no title, a text box of kind 33 asks for one, and sending it creates the
                // album.
                showTextBox("Название нового альбома", "", 100, 33,
                        0, 0, albumForm, albumForm);
                return;
            }
            Request req;
            (req = newDataRequest(33, "albumnew",
                    new StringBuffer("title=").append(TextUtils.urlEncode(newTitle)).toString())).screen = albumForm;
            showWaiting(req);
            return;
        }
        // id выбранного альбома — первый элемент записи
        uploadAlbumId = TextUtils.parseIntSafe(
                ((String[]) albums.elementAt(sel))[0]);
        startUpload();
    }

    private void startUpload() {
        // A new key marks a new upload starting at offset 0.
        uploadKey = uniqueId();
        bytesSent = 0L;
        if (progressForm == null) {
            progressForm = new Form("Отправка фото");
            progressGauge = new Gauge(null, false, 100, 0);
            progressText = new StringItem(null, "");
            progressForm.append(progressGauge);
            progressForm.append(progressText);
            progressForm.append(new StringItem(null, "Можно не ждать у экрана — только не выходите из программы."));
            progressForm.addCommand(cancelCommand);
            progressForm.setCommandListener(this);
        }
        updateProgress();
        // Set directly, so navigateTo never pushes the progress form.
        currentScreen = progressForm;
        display.setCurrent(progressForm);
        startUploadThread();
    }

    private void updateProgress() {
        // Example: 49152 of 196608 bytes gives 25%. A photoSize of 0 shows 0 and avoids dividing
        // by zero.
        int pct = photoSize > 0L ? (int) ((bytesSent * 100L) / photoSize) : 0;
        progressGauge.setValue(pct);
        progressText.setText(new StringBuffer().append(photoName)
                .append("\nОтправлено ").append(TextUtils.formatKb(bytesSent)).append(" из ")
                .append(TextUtils.formatKb(photoSize)).append(" (").append(pct).append("%)").toString());
    }

    // Отправляет один кусок фото (из памяти или из файла) начиная с bytesSent
    // (операция 34).
    final void sendChunk() {
        byte[] chunk;
        try {
            if (photoData != null) {
                int n;
                // At most 16 KB per chunk. Example: photoSize 40000 and bytesSent 32768 give a
                // 7232-byte chunk.
                chunk = new byte[n = (int) Math.min(16384L, photoSize - bytesSent)];
                System.arraycopy(photoData, (int) bytesSent, chunk, 0, n);
            } else {
                if (!FileUtils.isOpen() || bytesSent < FileUtils.getPosition()) {
                    // Файл не открыт или нужно вернуться назад: открываем заново с bytesSent.
                    FileUtils.openAt(photoPath, bytesSent);
                } else if (bytesSent > FileUtils.getPosition()) {
                    // Skips forward when the server reports an offset beyond the read position.
                    FileUtils.skipTo(bytesSent);
                }
                if ((chunk = FileUtils.readChunk()) == null) {
                    throw new IOException("файл закончился раньше времени");
                }
            }
        } catch (SecurityException e) {
            // A denied file permission gets its own hint; other read errors show the error text.
            closeUploadSource();
            showAlert("Нет разрешения читать файл. Разрешите программе доступ к файлам в настройках Java на телефоне.", uploadReturnScreen);
            return;
        } catch (Throwable e) {
            closeUploadSource();
            showAlert(new StringBuffer("Файл не читается: ").append(e.toString()).toString(), uploadReturnScreen);
            return;
        }
        Request req;
        (req = newRequest(34, "up",
                new StringBuffer("k=").append(this.uploadKey)
                        .append("&off=").append(bytesSent)
                        .append("&sz=").append(photoSize)
                        .append("&a=").append(uploadAlbumId)
                        .append(caption.length() > 0
                                ? new StringBuffer("&c=").append(TextUtils.urlEncode(caption)).toString() : "")
                        .append(asAvatar ? "&ava=1" : "")
                        .toString())).body = chunk;
        // Each chunk may take up to 90 s.
        req.timeoutMillis = 90000;
        // Priority and activeRequest are set here instead of through showWaiting, so the progress
        // form stays in place and no nonce is added.
        req.priority = true;
        req.screen = uploadReturnScreen;
        activeRequest = req;
        if (currentScreen != progressForm) {
            currentScreen = progressForm;
            display.setCurrent(progressForm);
        }
        requestQueue.enqueue(req);
    }

    // Ответ «ph» — фото загружено, показываем его; иначе в «up» приходит
    // смещение, с которого отправляется следующий кусок.
    private void handleUploadReply(Request req) {
        String[] h;
        // A ph row means the server has the whole photo, and its id opens the viewer.
        if ((h = req.findHeader("ph")) != null) {
            closeUploadSource();
            albums = null;
            // Set first so showPhoto pushes the return screen instead of the progress form.
            currentScreen = uploadReturnScreen;
            showPhoto(TextUtils.intAt(h, 1));
            showAlert(asAvatar ? "Фото загружено и стало главным" : "Фото загружено", photoCanvas);
            return;
        }
        // Otherwise the up row gives the next offset, which may differ from what was sent, and the
        // next chunk starts there.
        bytesSent = TextUtils.intAt(req.findHeader("up"), 1);
        updateProgress();
        sendChunk();
    }

    private void startUploadThread() {
        new Thread(new RefreshTask(this)).start();
    }

    private void closeUploadSource() {
        // Only a file source has a stream to close. Both kinds drop photoData.
        try { if (photoPath != null) FileUtils.closeStream(); } catch (Throwable e) { /* ignore */ }
        photoData = null;
    }

    // Ответ на «сделать главным фото»: убирает команду с экрана, отмечает фото
    // как главное и показывает сообщение сервера.
    private void handleMakeMainReply(Request req) {
        String[] h = req.findHeader("msg");
        if (req.nextScreen instanceof Form) {
            ((Form) req.nextScreen).removeCommand(makeMainCommand);
            ViewState s;
            if ((s = getScreenState(req.nextScreen)) != null) s.isMainPhoto = true;
        }
        // The viewer is marked main too when it shows the same photo as the form.
        if (photoCanvas != null && getScreenState(req.nextScreen) != null
                && photoCanvas.index == getScreenState(req.nextScreen).id)
            photoCanvas.isMain = true;
        showAlert(h != null ? TextUtils.stringAt(h, 1) : "Главное фото обновлено",
                req.nextScreen != null ? req.nextScreen : currentScreen);
    }

    // ====================== НАСТРОЙКИ ======================

    private void showSettings() {
        // Built once. Each opening reloads the controls from the fields, so unsaved changes are
        // discarded.
        if (settingsForm == null) {
            settingsForm = new Form("Настройки");
            checkIntervalGroup = new ChoiceGroup("Проверять новые сообщения:", ChoiceGroup.POPUP,
                    new String[]{"Не проверять", "Каждые 2 минуты", "Каждые 3 минуты", "Каждые 5 минут"}, null);
            notifyGroup = new ChoiceGroup("При новом сообщении:", ChoiceGroup.MULTIPLE,
                    new String[]{"Вибрация", "Звук"}, null);
            imagesGroup = new ChoiceGroup("Картинки:", ChoiceGroup.POPUP,
                    new String[]{"Загружать", "Не загружать (экономия)"}, null);
            timeChoice = new ChoiceGroup("Время сообщений:", ChoiceGroup.POPUP,
                    new String[]{"Московское", "Как в телефоне"}, null);
            trafficItem = new StringItem("Трафик GPRS:", "");
            settingsForm.append(checkIntervalGroup);
            settingsForm.append(notifyGroup);
            settingsForm.append(imagesGroup);
            settingsForm.append(timeChoice);
            settingsForm.append(trafficItem);
            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.addCommand(resetCommand);
            settingsForm.addCommand(logoutCommand);
            settingsForm.setCommandListener(this);
        }
        // The interval index is checkInterval itself. The images and time popups use 0 and 1.
        checkIntervalGroup.setSelectedIndex(checkInterval, true);
        notifyGroup.setSelectedIndex(0, notifyVibrate);
        notifyGroup.setSelectedIndex(1, notifySound);
        imagesGroup.setSelectedIndex(imagesLoad ? 0 : 1, true);
        timeChoice.setSelectedIndex(phoneTime ? 1 : 0, true);
        updateTrafficInfo();
        navigateTo(currentScreen, settingsForm);
    }

    private void updateTrafficInfo() {
        // Session counts come from requestQueue. The total adds the saved totals.
        long rx = requestQueue.bytesReceived;
        long tx = requestQueue.bytesSent;
        trafficItem.setText(new StringBuffer("за этот сеанс: ")
                .append(TextUtils.formatKb(rx + tx))
                .append("\n(принято ").append(TextUtils.formatKb(rx))
                .append(", отправлено ").append(TextUtils.formatKb(tx)).append(")")
                .append("\nвсего: ").append(TextUtils.formatKb(totalReceived + totalSent + rx + tx))
                .toString());
    }

    private void applySettings() {
        checkInterval = checkIntervalGroup.getSelectedIndex();
        notifyVibrate = notifyGroup.isSelected(0);
        notifySound = notifyGroup.isSelected(1);
        imagesLoad = imagesGroup.getSelectedIndex() == 0;
        phoneTime = timeChoice.getSelectedIndex() == 1;
        saveSettings();
        // Restarts checks with the new interval.
        startRefreshTimer();
        // Any stack copy of the settings form is removed. The alert then returns to the screen
        // under it, which is popped because it is now the one shown.
        screenStack.removeElement(settingsForm);
        showAlert("Настройки сохранены", screenStack.isEmpty() ? mainList : (Displayable) screenStack.lastElement());
        if (!screenStack.isEmpty()) screenStack.removeElementAt(screenStack.size() - 1);
    }

    // Экран «О программе».
    private void showAbout() {
        Form form = new Form("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
        if (logoImage != null) {
            form.append(new ImageItem(null, logoImage, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, ""));
        }
        StringItem item = new StringItem("\u041b\u0438\u043c\u043e\u043d\u0447\u0438\u043a\u0438 1.5",
                "Java-\u0432\u0435\u0440\u0441\u0438\u044f \u0441\u043e\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0435\u0442\u0438 social.example \u0434\u043b\u044f \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432.\n\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f, \u043b\u0435\u043d\u0442\u0430, \u0444\u043e\u0442\u043e, \u0434\u0440\u0443\u0437\u044c\u044f \u2014 \u0431\u044b\u0441\u0442\u0440\u043e \u0438 \u044d\u043a\u043e\u043d\u043e\u043c\u043d\u043e \u043f\u043e GPRS.");
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
        // Memory is shown in KB, bytes divided by 1024.
        Runtime runtime = Runtime.getRuntime();
        String platform = System.getProperty("microedition.platform");
        form.append(new StringItem("\u0422\u0435\u043b\u0435\u0444\u043e\u043d:",
                platform == null ? "\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e" : platform));
        form.append(new StringItem("\u041f\u0430\u043c\u044f\u0442\u044c:",
                new StringBuffer("\u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e ")
                        .append(runtime.freeMemory() / 1024L).append(" \u0438\u0437 ").append(runtime.totalMemory() / 1024L)
                        .append(" \u041a\u0411").toString()));
        form.append(new StringItem(null,
                "\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u043d\u043e\u0432\u043e: m.social.example/j\n\u00a9 2026 porting.example"));
        form.addCommand(backCommand);
        form.addCommand(updateCommand);
        form.setCommandListener(this);
        navigateTo(currentScreen, form);
    }

    // Ответ на проверку обновления: при новой версии открывается загрузка.
    private void handleVersion(Request request) {
        String[] values = request.findHeader("v");
        String version = TextUtils.stringAt(values, 1);
        // An empty version, or 1.5, means up to date.
        if (version.length() != 0 && !version.equals("1.5")) {
            showAlert(new StringBuffer("\u0415\u0441\u0442\u044c \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f ")
                    .append(version)
                    .append(". \u0421\u0435\u0439\u0447\u0430\u0441 \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430.")
                    .toString(), request.screen);
            try {
                // Field 2 is passed to platformRequest. When it returns true the MIDlet must exit
                // before the platform acts, so shutdown follows.
                if (platformRequest(TextUtils.stringAt(values, 2))) {
                    shutdown();
                }
                return;
            } catch (Throwable e1) {
                showAlert("\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0435 m.social.example/j",
                        request.screen);
                return;
            }
        }
        showAlert("\u0423 \u0432\u0430\u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f (1.5)",
                request.screen);
    }

    // Выход из профиля: сброс сессии, счётчиков и кэша экранов.
    private void logout() {
        if (sessionId != null) {
            // Sent before the session is cleared, because newRequest puts the current id into the
            // URL. It is a background request, and its reply doesn't matter.
            Request request = newRequest(23, "logout", "");
            request.postData = "x=1";
            sendRequest(request);
        }
        sessionId = null;
        ownUserId = 0;
        userName = "";
        // lastSeenMessage 0 keeps the next account's first check silent.
        lastSeenMessage = 0;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        // Saves the cleared session.
        saveSettings();
        clearCache();
        screenStack.removeAllElements();
        screenStates.clear();
        showLoginForm();
    }

    // Drops what is still held of the old profile besides the screen stack: images and the upload album list.
    private void clearCache() {
        releaseImages();
        albums = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any exception from a command becomes an alert over currentScreen instead of escaping.
        try {
            handleCommand(command, displayable);
            return;
        } catch (Throwable e1) {
            showAlert(new StringBuffer("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b: ")
                    .append(e1.toString()).toString(), currentScreen);
            return;
        }
    }

    private void handleCommand(Command command, Displayable screen) {
        // Special screens are checked by identity before the global Exit, Logout and Back, so
        // their commands get their own handling.
        if (screen == messageAlert) {
            if (command == openCommand) {
                requestMessages(messageAlertUserId, messageAlertReturnScreen);
                return;
            }
            // Any other command, including the dismiss sent when the 6 s timeout ends, returns to
            // the screen under the popup.
            showScreen(messageAlertReturnScreen);
            return;
        }
        // Экран ожидания: отмена текущего запроса.
        if (screen == waitingScreen) {
            // Cancel drops the active request so its late reply is ignored, then returns to where
            // it started.
            if (command == cancelCommand && this.activeRequest != null) {
                Request request = this.activeRequest;
                this.activeRequest = null;
                requestQueue.cancel(request);
                showScreen(request.screen != null ? request.screen : mainList);
            }
            return;
        }
        if (screen == errorForm) {
            if (command == repeatCommand) {
                retryFailedRequest();
                return;
            }
            // Leaving the error form after a failed chunk releases the source.
            if (failedRequest != null && failedRequest.id == 34) {
                closeUploadSource();
            }
            goBack();
            return;
        }
        if (screen == confirmAlert) {
            Request request = this.confirmRequest;
            // Cleared before acting, so the same confirmation can't fire twice.
            confirmAlert = null;
            this.confirmRequest = null;
            if (command == yesCommand && request != null) {
                showWaiting(request);
                return;
            }
            showScreen(confirmReturnScreen);
            return;
        }
        if (screen == albumForm) {
            if (command == loadCommand) {
                submitUploadForm();
                return;
            }
            // Cancel drops the source and forgets the form.
            closeUploadSource();
            albumForm = null;
            showScreen(uploadReturnScreen);
            return;
        }
        // Only Cancel acts: it cancels the chunk in flight and releases the source.
        if (screen == progressForm) {
            if (command == cancelCommand) {
                Request request = this.activeRequest;
                this.activeRequest = null;
                requestQueue.cancel(request);
                closeUploadSource();
                showAlert("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430",
                        uploadReturnScreen);
            }
            return;
        }
        // Every command but Cancel saves.
        if (screen == topicForm && topicForm != null) {
            if (command == cancelCommand) {
                topicForm = null;
                showScreen(topicReturnScreen);
                return;
            }
            saveTopic();
            return;
        }
        if (screen == textBox) {
            if (command == cancelCommand) {
                showScreen(textReturnScreen);
                return;
            }
            if (command == clearCommand) {
                textBox.setString("");
                return;
            }
            // Send or Save.
            submitText();
            return;
        }
        if (screen == loginForm) {
            if (command == loginCommand) {
                submitLogin();
                return;
            }
            if (command == exitCommand) {
                shutdown();
            }
            return;
        }
        // Exit and Logout work from any remaining screen.
        if (command == exitCommand) {
            shutdown();
            return;
        }
        if (command == logoutCommand) {
            logout();
            return;
        }
        if (command == backCommand) {
            ViewState state = getScreenState(screen);
            // Child lists (the hasParent types) go straight back to their parent and drop their
            // own state.
            if (state != null && hasParent(state.type)) {
                screenStates.remove(screen);
                showScreen(state.parent);
                return;
            }
            goBack();
            return;
        }
        if (screen == mainList) {
            // On the menu only select and Refresh act.
            if (command != selectCommand && command != List.SELECT_COMMAND) {
                if (command == refreshCommand) {
                    requestProfile();
                }
                return;
            }
            handleMenuSelection(mainList.getSelectedIndex());
            return;
        }
        if (screen == settingsForm) {
            if (command == saveCommand) {
                applySettings();
                return;
            }
            // Сброс счётчиков трафика.
            if (command == resetCommand) {
                // Reset clears both this session's counts and the saved totals, and saves right
                // away.
                requestQueue.bytesReceived = 0L;
                requestQueue.bytesSent = 0L;
                totalReceived = 0L;
                totalSent = 0L;
                updateTrafficInfo();
                saveSettings();
            }
            return;
        }
        // Reached from the about screen, the one that adds this command.
        if (command == updateCommand) {
            showWaiting(newRequest(25, "ver", ""));
            return;
        }
        ViewState state = getScreenState(screen);
        // Screens without state ignore the remaining commands.
        if (state == null) {
            return;
        }
        // Select on a stateful list goes to handleEntry with the selected row.
        if (screen instanceof List && (command == selectCommand || command == List.SELECT_COMMAND)) {
            handleEntry((List) screen, state, ((List) screen).getSelectedIndex());
            return;
        }
        if (command == refreshCommand) {
            reloadScreen(screen, state);
            return;
        }
        // Команды, зависящие от типа экрана.
        switch (state.type) {
            case 1:
                if (command == newMessageCommand) {
                    // New message lists the user's own friends in pick mode to choose a recipient.
                    loadFriends(ownUserId, false, null, true);
                    return;
                }
                break;
            case 2:
                if (command == earlierCommand) {
                    loadEarlier((Form) screen, state);
                    return;
                }
                if (command == actionsCommand) {
                    showMessageChoice((Form) screen, state);
                    return;
                }
                if (command == replyCommand) {
                    showTextBox(new StringBuffer("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435: ").append(firstWord(state.title))
                            .toString(), "", 1000, 7, state.id, 0, screen, screen);
                    return;
                }
                if (command == profileCommand) {
                    requestUser(state.id);
                    return;
                }
                break;
            case 3:
            case 14:
                if (command != newStatusCommand && command != newCommand) {
                    break;
                }
                showNewStatus(screen);
                return;
            case 4:
                if (command == earlierCommand) {
                    loadEarlier(screen, state);
                    return;
                }
                if (command == addCommentCommand) {
                    showTextBox("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439", "", 1000, 11, state.id, state.objectType,
                            screen, screen);
                    return;
                }
                // Like and Dislike both fall through to sendLike. Other commands are checked in
                // turn.
                if (command != likeCommand && command != dislikeCommand) {
                    if (command == authorCommand && state.authorId > 0) {
                        requestUser(state.authorId);
                        return;
                    }
                    if (command == photoCommand && state.photoId > 0) {
                        showPhoto(state.photoId);
                        return;
                    }
                    if (command == deleteCommand) {
                        showMessageChoice((Form) screen, state);
                        return;
                    }
                    if (command == makeMainCommand && state.objectType == 1) {
                        // Make-main posts the id. The reply removes the command and marks the
                        // photo.
                        Request request = newDataRequest(35, "ava", new StringBuffer("id=").append(state.id).toString());
                        request.nextScreen = screen;
                        request.screen = screen;
                        showWaiting(request);
                        return;
                    }
                    if (command == editTopicCommand && state.canEditTopic > 0) {
                        Request request = newRequest(39, "topic", new StringBuffer("id=").append(state.id).toString());
                        request.nextScreen = screen;
                        request.screen = screen;
                        showWaiting(request);
                        return;
                    }
                    if (command == editCommentCommand && state.editableComments.size() > 0) {
                        // One editable comment opens directly. Several open a chooser (type 22),
                        // newest first.
                        if (state.editableComments.size() == 1) {
                            editComment(TextUtils.parseIntSafe(((String[]) state.editableComments.elementAt(0))[0]), screen);
                            return;
                        }
                        List list = new List("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                                Choice.IMPLICIT);
                        ViewState listState = createScreenState(list, 22);
                        listState.parent = screen;
                        for (int i = state.editableComments.size() - 1; i >= 0; i--) {
                            String[] comment = (String[]) state.editableComments.elementAt(i);
                            list.append(TextUtils.truncate(comment[2], 60), icons[16]);
                            listState.entries.addElement(comment);
                        }
                        list.setSelectCommand(selectCommand);
                        list.addCommand(backCommand);
                        list.setCommandListener(this);
                        showScreen(list);
                        return;
                    }
                    if (command == deleteCommentCommand && state.deletableComments.size() > 0) {
                        List list = new List("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                                Choice.IMPLICIT);
                        // Delete chooser, type 13, newest first. Its entries hold {id, author,
                        // text}.
                        ViewState listState = createScreenState(list, 13);
                        listState.parent = screen;
                        for (int i = state.deletableComments.size() - 1; i >= 0; i--) {
                            String[] comment = (String[]) state.deletableComments.elementAt(i);
                            list.append(new StringBuffer().append(comment[1]).append(": ").append(TextUtils.truncate(comment[2], 50)).toString(),
                                    icons[16]);
                            listState.entries.addElement(comment);
                        }
                        list.setSelectCommand(selectCommand);
                        list.addCommand(backCommand);
                        list.setCommandListener(this);
                        showScreen(list);
                        return;
                    }
                    break;
                }
                sendLike(screen);
                return;
            case 5:
                // Filter commands reload the same list. The chosen index matches discSuffixes.
                if (command != null && (command == allFilterCommand || command == newFilterCommand || command == friendsFilterCommand)) {
                    Request request = newRequest(13, "disc",
                            new StringBuffer("page=1").append(discSuffixes[command == friendsFilterCommand ? 2 : command == newFilterCommand ? 1 : 0]).toString());
                    request.nextScreen = screen;
                    request.screen = (Displayable) (screenStack.isEmpty() ? mainList : screenStack.lastElement());
                    showWaiting(request);
                    return;
                }
                break;
            case 7:
                {
                    if (command == suggestionsCommand) {
                        loadSuggestions(screen);
                        return;
                    }
                    if (command != allFriendsCommand && command != onSiteCommand) {
                        break;
                    }
                    // The toggle reloads the user's own friends list in place.
                    Request request = newRequest(15, "friends", new StringBuffer("page=1").append(command == onSiteCommand ? "&on=1" : "").toString());
                    request.targetId = ownUserId;
                    request.nextScreen = screen;
                    request.screen = (Displayable) (screenStack.isEmpty() ? mainList : screenStack.lastElement());
                    showWaiting(request);
                    break;
                }
            case 8:
                {
                    if (command == writeCommand) {
                        // Next screen is null, so the send reply opens the dialog through
                        // requestMessages instead of reloading the profile.
                        showTextBox(new StringBuffer("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435: ").append(firstWord(state.title))
                                .toString(), "", 1000, 7, state.id, 0, screen, null);
                        return;
                    }
                    if (command == statusCommand) {
                        loadStatuses(screen);
                        return;
                    }
                    if (command == uploadCommand) {
                        choosePhotoSource(screen, 0);
                        return;
                    }
                    if (command == photosCommand) {
                        loadAlbums(state.id, state.id == ownUserId ? "\u041c\u043e\u0438 \u0444\u043e\u0442\u043e"
                                : new StringBuffer("\u0424\u043e\u0442\u043e: ").append(firstWord(state.title)).toString());
                        return;
                    }
                    if (command == friendsCommand) {
                        // The user's own list gets no title suffix.
                        loadFriends(state.id, false, state.id == ownUserId ? null : firstWord(state.title), false);
                        return;
                    }
                    if (command == feedCommand) {
                        requestFeed(state.id, state.id == ownUserId ? "\u041c\u043e\u0438 \u0441\u043e\u0431\u044b\u0442\u0438\u044f"
                                : new StringBuffer("\u041b\u0435\u043d\u0442\u0430: ").append(firstWord(state.title)).toString());
                        return;
                    }
                    if (command != addFriendCommand && command != acceptCommand && command != rejectCommand) {
                        break;
                    }
                    // Friend actions go as request 26, whose reply reloads this profile.
                    Request request = newRequest(26, "friend", "");
                    request.postData = new StringBuffer("id=").append(state.id).append("&a=")
                            .append(command == addFriendCommand ? "add" : command == acceptCommand ? "accept" : "decline").toString();
                    request.nextScreen = screen;
                    request.targetId = state.id;
                    showWaiting(request);
                    return;
                }
            case 9:
            case 10:
                if (command == uploadCommand) {
                    // A photo list preselects its album; the album list preselects none.
                    choosePhotoSource(screen, state.type == 10 ? state.id : 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void reloadScreen(Displayable screen, ViewState state) {
        Request request;

        switch (state.type) {
            case 1:
                request = newRequest(4, "dialogs", "page=1");
                break;
            case 2:
                request = newRequest(5, "msgs", "u=" + state.id);
                // targetId takes the same id that goes into the query here, and also for friends,
                // albums and photos.
                request.targetId = state.id;
                break;
            case 3:
                request = newRequest(8, "feed", state.id > 0 ? "u=" + state.id : "");
                break;
            case 4:
                request = newRequest(9, "obj", "ot=" + state.objectType + "&id=" + state.id);
                break;
            case 5:
                // filter indexes discSuffixes, so it must be 0 to 2. Filter 0 adds nothing
                // to the query.
                request = newRequest(13, "disc", "page=1" + discSuffixes[state.filter]);
                break;
            case 6:
                request = newRequest(14, "notif", "page=1");
                break;
            case 7:
            case 12:
                // "&on=1" is added only when onlineOnly is set. "&u=" is left out when the list is the
                // user's own.
                request = newRequest(15, "friends", "page=1" + (state.onlineOnly ? "&on=1" : "")
                        + (state.id != ownUserId ? "&u=" + state.id : ""));
                request.targetId = state.id;
                // Type 12 reuses the friends request but is marked "pick". Selecting a row in
                // that list opens a message box for that user instead of the profile.
                if (state.type == 12) {
                    request.userData = "pick";
                }
                break;
            case 8:
                request = newRequest(16, "user", "id=" + state.id);
                break;
            case 9:
                request = newRequest(18, "albums", state.id != ownUserId ? "u=" + state.id : "");
                request.targetId = state.id;
                break;
            case 10:
                request = newRequest(19, "photos", "a=" + state.id + "&page=1");
                request.targetId = state.id;
                break;
            case 11:
                request = newRequest(22, "guests", "page=1");
                break;
            case 14:
                request = newRequest(27, "statuses", "page=1");
                break;
            case 20:
                request = newRequest(37, "suggest", "page=1");
                break;
            default:
                // Types with no case here send no request and leave the screen unchanged.
                return;
        }

        // Reloads into the same screen. Errors return to the screen below it.
        request.nextScreen = screen;
        request.screen = screenStack.isEmpty() ? mainList : (Displayable) screenStack.lastElement();
        showWaiting(request);
    }

    private void handleEntry(List list, ViewState state, int index) {
        String[] entry;

        // -1 means no row is selected.
        if (index < 0) {
            return;
        }
        // past the last entry: load the next page
        if (index >= state.entries.size()) {
            // state.nextPage holds the next page or cursor. Zero or less means there is nothing more to
            // load, so selecting the extra row does nothing.
            if (state.nextPage <= 0) {
                return;
            }

            // Each type pages with the same parameters as its first load, plus the next page.
            switch (state.type) {
                case 1:
                    sendListRequest(list, state, 4, "dialogs", "page=" + state.nextPage);
                    break;
                case 3:
                    // The feed pages with "before=" and state.nextPage as a cursor, while the other
                    // sections send it as a page number.
                    sendListRequest(list, state, 8, "feed",
                            "before=" + state.nextPage + (state.id > 0 ? "&u=" + state.id : ""));
                    break;
                case 5:
                    sendListRequest(list, state, 13, "disc", "page=" + state.nextPage + discSuffixes[state.filter]);
                    break;
                case 6:
                    sendListRequest(list, state, 14, "notif", "page=" + state.nextPage);
                    break;
                case 7:
                case 12:
                    sendListRequest(list, state, 15, "friends", "page=" + state.nextPage
                            + (state.onlineOnly ? "&on=1" : "")
                            + (state.id != ownUserId ? "&u=" + state.id : ""));
                    break;
                case 10:
                    sendListRequest(list, state, 19, "photos", "a=" + state.id + "&page=" + state.nextPage);
                    break;
                case 11:
                    sendListRequest(list, state, 22, "guests", "page=" + state.nextPage);
                    break;
                case 14:
                    sendListRequest(list, state, 27, "statuses", "page=" + state.nextPage);
                    break;
                case 20:
                    sendListRequest(list, state, 37, "suggest", "page=" + state.nextPage);
                    break;
            }
            return;
        }

        entry = (String[]) state.entries.elementAt(index);

        switch (state.type) {
            case 1: {
                // Dialog rows hold the user id in field 1.
                int userId = TextUtils.intAt(entry, 1);
                requestMessages(userId, list);
                break;
            }
            case 3:
                // Feed rows: fields 7 and 8 give object type and id. Without an object, field 2
                // opens the user.
                if (TextUtils.intAt(entry, 7) > 0) {
                    requestObject(TextUtils.intAt(entry, 7), TextUtils.intAt(entry, 8), list);
                } else if (TextUtils.intAt(entry, 2) > 0) {
                    requestUser(TextUtils.intAt(entry, 2));
                }
                break;
            case 5:
                // Discussion rows: field 1 type, field 2 id.
                requestObject(TextUtils.intAt(entry, 1), TextUtils.intAt(entry, 2), list);
                break;
            case 6:
                // Notifications: fields 5 and 6 give an object; otherwise field 7 a user.
                if (TextUtils.intAt(entry, 5) > 0) {
                    requestObject(TextUtils.intAt(entry, 5), TextUtils.intAt(entry, 6), list);
                } else if (TextUtils.intAt(entry, 7) > 0) {
                    requestUser(TextUtils.intAt(entry, 7));
                }
                break;
            case 7:
            case 11:
                requestUser(TextUtils.intAt(entry, 1));
                break;
            case 9: {
                // Field 4 = 1 marks the album uploadable, which showAlbumPhotos reads to offer
                // upload.
                uploadableAlbumId = TextUtils.intAt(entry, 4) == 1 ? TextUtils.intAt(entry, 1) : 0;
                Request request = newRequest(19, "photos", "a=" + TextUtils.intAt(entry, 1) + "&page=1");
                request.targetId = TextUtils.intAt(entry, 1);
                request.userData = TextUtils.stringAt(entry, 2);
                showWaiting(request);
                break;
            }
            case 10:
                showPhoto(TextUtils.intAt(entry, 1));
                break;
            case 12:
                // Pick mode opens a message box. The null next screen makes the reply open the
                // dialog.
                showTextBox("Сообщение: " + firstWord(TextUtils.stringAt(entry, 2)), "",
                        1000, 7, TextUtils.intAt(entry, 1), 0, list, null);
                break;
            case 13: {
                Request request = newRequest(24, "delcomment", "");
                request.postData = "id=" + TextUtils.intAt(entry, 0);
                request.nextScreen = state.parent;
                request.screen = state.parent;
                // The chooser closes, so its state is dropped before sending.
                screenStates.remove(list);
                showWaiting(request);
                break;
            }
            case 14:
                // The first row of a fresh status list is the {new} marker.
                if ("new".equals(entry[0])) {
                    showNewStatus(list);
                } else {
                    showStatusActions(list, entry);
                }
                break;
            case 15:
                handleStatusAction(list, state, entry[0]);
                break;
            case 16:
                screenStates.remove(list);
                showDeleteOptions((Form) state.parent, entry);
                break;
            case 17:
                screenStates.remove(list);
                handleMessageAction((Form) state.parent, state.id, state.title, entry[0]);
                break;
            case 18:
                if ("d".equals(entry[0])) {
                    // Folders reopen the listing; files load in the background.
                    openFolder(entry[1]);
                } else {
                    loadPhotoFile(entry[1]);
                }
                break;
            case 19:
                screenStates.remove(list);
                if ("c".equals(entry[0])) {
                    startCamera();
                } else {
                    openFolder(null);
                }
                break;
            case 20:
                // Only real suggestion rows, with more than one field, open actions.
                if (entry.length > 1) {
                    showFriendActions(list, entry);
                }
                break;
            case 21:
                handleFriendAction(list, state, entry[0]);
                break;
            case 22:
                screenStates.remove(list);
                editComment(TextUtils.intAt(entry, 0), state.parent);
                break;
        }
    }

    private void loadEarlier(Displayable screen, ViewState state) {
        // A nextPage of zero or less means there are no older items, so no request is sent.
        if (state.nextPage <= 0) {
            return;
        }

        // Type 2 loads older messages of the user in id. Any other type loads older comments
        // of the object given by objectType and id.
        Request request = state.type == 2
                ? newRequest(6, "msgs", "u=" + state.id + "&before=" + state.nextPage)
                : newRequest(10, "comments", "ot=" + state.objectType + "&id=" + state.id + "&before=" + state.nextPage);
        // Older items are inserted into the same screen, and errors return to it.
        request.nextScreen = screen;
        request.screen = screen;
        showWaiting(request);
    }

    public final void commandAction(Command command, Item item) {
        try {
            // Item commands act on the screen in currentScreen, whose state maps items to ids and
            // rows.
            ViewState state = getScreenState(currentScreen);
            if (state == null) {
                return;
            }

            // itemId is null for items not in itemIds. The open-photo, delete and type-4 edit
            // branches need it, so those commands do nothing for such items.
            Integer itemId = (Integer) state.itemIds.get(item);
            String[] entry;

            if (command == earlierItemCommand) {
                loadEarlier(currentScreen, state);
            } else if (command == answerCommand && state.type == 2) {
                showTextBox("Сообщение: " + firstWord(state.title), "", 1000, 7,
                        state.id, 0, currentScreen, currentScreen);
            } else if (command == commentCommand && state.type == 4) {
                showTextBox("Комментарий", "", 1000, 11,
                        state.id, state.objectType, currentScreen, currentScreen);
            } else if ((command == editCommand || command == deleteAllCommand || command == deleteSelfCommand)
                    && state.type == 2 && state.messageRows.get(item) != null) {
                entry = (String[]) state.messageRows.get(item);
                // Message item commands map to the same actions as the choice list: e, all or me.
                handleMessageAction((Form) currentScreen, TextUtils.intAt(entry, 1), TextUtils.stringAt(entry, 4),
                        command == editCommand ? "e" : command == deleteAllCommand ? "all" : "me");
            } else if (command == editCommand && state.type == 4 && itemId != null) {
                editComment(itemId.intValue(), currentScreen);
            } else if (command == openPhotoCommand && itemId != null) {
                showPhoto(itemId.intValue());
            } else if (command == deleteCommand && itemId != null) {
                // Deleting a comment this way sends request 24 at once, with no confirmation.
                Request request = newRequest(24, "delcomment", "");
                request.postData = "id=" + itemId.intValue();
                request.nextScreen = currentScreen;
                request.screen = currentScreen;
                showWaiting(request);
            }
        } catch (Throwable throwable) {
            // Errors become an alert, as in the screen command handler.
            showAlert("Ошибка программы: " + throwable.toString(), currentScreen);
        }
    }
}
