import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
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

public final class Apelsinki extends MIDlet
        implements CommandListener, ItemCommandListener {
    private String baseUrl = "http://mandarinki.example/j/";
    private static int[] ALBUM_OFFSETS = {0, 2, 3, 5};
    private Display mDisplay;
    RequestWorker mRequester;
    Image[] mIcons = new Image[26];
    private Image aboutImage;
    private Image image;
    private PhotoViewCanvas photoCanvas;
    List mainList;
    private Displayable previousScreen;
    private Form formScreen;
    private StringItem statusItem;
    private Request currentPage; // запрос для повтора после ошибки связи
    private Request activeRequest; // запрос, ответа на который ждёт экран загрузки
    Displayable currentScreen;
    private Vector screenStack = new Vector();
    private Hashtable screenStates = new Hashtable();
    private Form commentForm;
    private String errorText;
    private Displayable pendingScreen;
    private boolean busy;
    private String pendingText;
    private SplashScreen mainMenu;
    private Form loginForm;
    private TextField loginField2;
    private TextField passwordField;
    private ChoiceGroup albumChoice2;
    private String statusText = "";
    private Request feedPage;
    private String pageTitle;
    private int albumType;
    private Vector albums;
    private String lastQuery = "";
    String sessionId;
    private boolean notifyEnabled = true;
    private boolean moscowTime;
    private String lastCommandLabel = "";

    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);
    private Command exitCommand = new Command("Выход", Command.EXIT, 9);
    private Command loginCommand = new Command("Войти", Command.OK, 1);
    private Command saveCommand = new Command("Сохранить", Command.OK, 1);
    private Command photosCommand = new Command("Фотографии", Command.SCREEN, 3);
    private Command friendsCommand = new Command("Друзья", Command.SCREEN, 4);
    private Command feedCommand = new Command("Лента", Command.SCREEN, 5);
    private Command statusCommand = new Command("Статус", "Мой статус", Command.SCREEN, 2);
    private Command allFriendsCommand = new Command("Все друзья", Command.SCREEN, 2);
    private Command onSiteCommand = new Command("На сайте", "Только на сайте", Command.SCREEN, 2);
    private Command knownCommand = new Command("Вы знакомы?", "Возможно, вы знакомы", Command.SCREEN, 3);
    private Command firstCommand;
    private Command secondCommand;
    private Command thirdCommand;
    private Command repeatCommand = new Command("Повторить", Command.OK, 1);
    private Command previousCommand = new Command("Ранее", Command.ITEM, 1);
    private Command openPhotoCommand = new Command("Открыть фото", Command.ITEM, 1);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 3);
    private Command resetCommand = new Command("Сбросить", "Сбросить трафик", Command.SCREEN, 3);
    private Command openCommand = new Command("Открыть", Command.OK, 1);
    private Command closeCommand = new Command("Закрыть", Command.BACK, 2);
    private Command profileCommand = new Command("Профиль", Command.SCREEN, 3);
    private Command updateCommand = new Command("Обновление", "Проверить обновление", Command.SCREEN, 2);

    private static Random random = new Random();

    private String buildUrl(String fileName, String query) {
        StringBuffer url = new StringBuffer(baseUrl)
                .append(fileName)
                .append("?t=")
                .append(sessionId == null ? "" : sessionId);

        if (moscowTime) {
            try { url.append("&z=").append(TimeZone.getDefault().getRawOffset() / 60000); }
            catch (Throwable ignored) { }
        }
        if (query != null && query.length() > 0) {
            url.append('&').append(query);
        }
        return url.toString();
    }

    final Request newRequest(int requestId, String fileName, String query) {
        Request request = new Request(requestId, buildUrl(fileName, query));
        request.label = fileName;
        request.tag = query;
        return request;
    }

    private Request newDataRequest(int requestId, String fileName, String postData) {
        Request request = newRequest(requestId, fileName, "");
        request.postData = postData;
        return request;
    }

    private static String uniqueId() {
        return new StringBuffer()
                .append(Long.toString(System.currentTimeMillis(), 36))
                .append(Integer.toString(
                        ((random.nextInt() >>> 1) % (36 * 36 * 36 * 36)) + 36 * 36 * 36 * 36, 36))
                .toString();
    }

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

    private static boolean hasFileConnection() {
        try {
            if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    private static boolean hasVideoCapture() {
        try {
            return "true".equals(System.getProperty("supports.video.capture"));
        } catch (Throwable ignored) { return false; }
    }

    private static boolean hasMediaSupport() {
        return hasFileConnection() || hasVideoCapture();
    }

    private void showWaiting(Request request) {
        request.priority = true;
        appendNonce(request);
        if (request.screen == null) {
            request.screen = currentScreen;
        }
        if (activeRequest != null) {
            mRequester.cancel(activeRequest);
        }
        activeRequest = request;

        if (previousScreen == null) {
            mainMenu = new SplashScreen(aboutImage, null, false);
            previousScreen = mainMenu;
            previousScreen.setTitle("Мандаринки");
            previousScreen.addCommand(cancelCommand);
            previousScreen.setCommandListener(this);
        }
        mainMenu.statusText = request.postData != null
                ? "Отправка..."
                : "Загрузка...";
        mDisplay.setCurrent(previousScreen);
        mRequester.enqueue(request);
    }

    final void sendRequest(Request request) {
        request.priority = false;
        appendNonce(request);
        mRequester.enqueue(request);
    }

    final void showAlert(String text, Displayable nextScreen) {
        Alert alert = new Alert("Мандаринки", text, null, AlertType.INFO);
        alert.setTimeout(2500);
        if (nextScreen == null) {
            nextScreen = mainList;
        }
        currentScreen = nextScreen;
        mDisplay.setCurrent(alert, nextScreen);
    }

    private ViewState getScreenState(Displayable screen) {
        return screen == null ? null : (ViewState) screenStates.get(screen);
    }

    private ViewState createScreenState(Displayable screen, int listType) {
        ViewState state = new ViewState();
        state.width = listType;
        screenStates.put(screen, state);
        return state;
    }

    final void handleResponse(Request request) {
        try {
            if (request.quick) {
                applyImage(request);
                return;
            }
            String[] status = request.headers.isEmpty()
                    ? null
                    : (String[]) request.headers.elementAt(0);
            if (request.priority) {
                if (request.cancelled || request != activeRequest) {
                    return;
                }
                activeRequest = null;
            }
            if (status == null || !"OK".equals(status[0])) {
                String errorType = status != null && status.length > 1 ? status[1] : "bad";
                String errorMessage = status != null && status.length > 2
                        ? status[2]
                        : "Непонятный ответ сервера. Возможно, оператор подменил страницу — проверьте"
                        + " настройки интернета (точка доступа internet, не wap).";
                if ("auth".equals(errorType) && request.id != 1) {
                    showSessionExpired(request);
                    return;
                }
                if (request.id == 34) closeUploadSource();
                if (request.priority) {
                    busy = false;
                    pendingText = null;
                    showAlert(errorMessage, request.screen);
                }
                return;
            }
            request.headers.removeElementAt(0);
            switch (request.id) {
                case 1:  handleLoginResponse(request); break;
                case 2:  handleProfileResponse(request); break;
                case 3:  handleNewMessage(request); break;
                case 4:  showMessageList(request); break;
                case 5:  showMessageForm(request); break;
                case 6:  updateMessageForm(request); break;
                case 7:  forwardMessage(request); break;
                case 8:  showList(request); break;
                case 9:  showForm(request); break;
                case 10: removeComment(request); break;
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
                case 25: checkVersion(request); break;
                case 26: showMessageForm2(request); break;
                case 27: showStatusList(request); break;
                case 32: parseAlbums(request); break;
                case 33:
                    albumType = TextUtils.intAt(request.findHeader("id"), 1);
                    albums = null;
                    startUpload();
                    break;
                case 34: handleUploadReply(request); break;
                case 35: handleNotice(request); break;
                case 37: showSuggestions(request); break;
                case 39: showTopicForm(request); break;

                case 11:
                case 24:
                    sendComment(request.nextScreen, request.id == 24
                            ? "Комментарий удалён"
                            : null);
                    break;
                case 28: showStatus(request.nextScreen, "Статус изменён"); break;
                case 29: showStatus(request.nextScreen, "Статус удалён"); break;
                case 30: showStatus(request.nextScreen, "Сообщение изменено"); break;
                case 31: // all=1 — удаление у всех участников
                    showStatus(request.nextScreen, request.postData != null
                            && request.postData.indexOf("all=1") >= 0
                            ? "Сообщение удалено у всех"
                            : "Сообщение удалено у вас");
                    break;
                case 36: showStatus(request.nextScreen, "Статус убран со страницы"); break;
                case 38:
                    String[] msg = request.findHeader("msg");
                    showStatus(request.nextScreen, msg != null ? TextUtils.stringAt(msg, 1) : null);
                    break;

                case 40: // изменение темы
                    commentForm = null;
                    showScreen(request.nextScreen);
                    sendComment(request.nextScreen, "Тема изменена");
                    break;
                case 41: // запрос для редактирования комментария
                    String[] comment = request.findHeader("c");
                    if (comment != null) {
                        showTextBox("Изменить комментарий",
                                TextUtils.stringAt(comment, 2), 2000, 42,
                                TextUtils.intAt(comment, 1), 0,
                                request.nextScreen, request.nextScreen);
                    }
                    break;
                case 42: // изменение комментария
                    sendComment(request.nextScreen, "Комментарий изменён");
                    break;
                default:
                    break;
            }
            // отложенное сообщение показывается, когда больше нечего ждать
            if (request.priority && pendingText != null && activeRequest == null) {
                String text = pendingText;
                pendingText = null;
                showAlert(text, currentScreen);
            }
        } catch (Throwable t) {
            if (request.priority) {
                showAlert("Ошибка программы: " + t.toString(), request.screen);
            }
        }
    }

    final void handleFailure(Request request) {
        if (request.priority) {
            pendingText = null;
            busy = false;
        }
        if (request.priority) {
            if (request.cancelled || request != activeRequest) return;
            activeRequest = null;
            currentPage = request;
            if (formScreen == null) {
                formScreen = new Form("Нет связи");
                statusItem = new StringItem(null, "");
                formScreen.append(statusItem);
                formScreen.addCommand(repeatCommand);
                formScreen.addCommand(backCommand);
                formScreen.setCommandListener(this);
            }
            statusItem.setText("Не удалось связаться с сервером.\n\n"
                    + "Проверьте, что на телефоне включён GPRS-интернет (точка доступа internet,"
                    + " не wap), и попробуйте ещё раз.\n\n("
                    + (request.errorMessage == null ? "нет ответа" : request.errorMessage)
                    + ")");
            currentScreen = formScreen;
            mDisplay.setCurrent(formScreen);
            return;
        }
        if (request.quick && request.image instanceof ImageItem) {
            ((ImageItem) request.image).setAltText("нет фото");
        } else if (request.quick && request.image == photoCanvas && photoCanvas != null) {
            photoCanvas.loadingText = "Фото не загрузилось";
            ((Canvas) photoCanvas).repaint();
        }
    }

    private void retryFailedRequest() {
        Request request = currentPage;
        if (request == null) {
            goBack();
            return;
        }
        currentPage = null;
        if (request.id == 34) {
            startUploadThread();
        } else {
            showWaiting(request.copy());
        }
    }

    private void showSessionExpired(Request request) {
        feedPage = request == null || !request.priority || request.id == 23 || request.id == 34 || request.label == null
                ? null
                : request.copy();
        if (request != null && request.id == 34) closeUploadSource();
        sessionId = null;
        saveSettings2();
        stopRefreshTimer();
        screenStack.removeAllElements();
        screenStates.clear();
        showLoginForm();
        Alert alert = new Alert("Войдите снова", "Сеанс завершён (вышли на всех"
                + " устройствах или сменили пароль)."
                + (feedPage == null ? "" : " После входа программа продолжит."),
                null, AlertType.INFO);
        alert.setTimeout(4000);
        mDisplay.setCurrent(alert, loginForm);
    }

    final void showLoginForm() {
        if (loginForm == null) {
            loginForm = new Form("Мандаринки: вход");
            loginField2 = new TextField("Логин, e-mail или телефон:", lastQuery, 64, 0);
            passwordField = new TextField("Пароль:", "", 64, 65536);
            albumChoice2 = new ChoiceGroup(null, Choice.MULTIPLE,
                    new String[] { "Запомнить меня" }, null);
            loginForm.append(loginField2);
            loginForm.append(passwordField);
            loginForm.append(albumChoice2);
            loginForm.append(new StringItem(null, "Нет профиля?"
                    + " Зарегистрируйтесь на сайте mandarinki.example"));
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(this);
        }
        albumChoice2.setSelectedIndex(0, notifyEnabled);
        loginField2.setString(lastQuery);
        passwordField.setString("");
        showScreen(loginForm);
    }

}
