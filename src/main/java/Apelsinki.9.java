import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class Apelsinki extends MIDlet
        implements CommandListener, ItemCommandListener {

    private String baseUrl = "http://social.example/j/";

    private static int[] offsets = {0, 2, 3, 5};

    private Display display;
    RequestWorker requestQueue;
    Image[] icons = new Image[26];
    private Image aboutImage;
    private Image splashImage;
    List mainMenu;
    private Displayable waitingScreen;
    private Form errorForm;
    private StringItem errorText;
    private Request failedRequest;
    private Request pendingRequest;
    Displayable currentScreen;
    private Vector screenStack = new Vector();
    private Hashtable screenStates = new Hashtable();
    private TextBox textBox;
    private Form editForm;
    private String editText;
    private Displayable editReturnScreen;
    private Displayable textReturnScreen;
    private String textTitle;
    private Form settingsForm;
    private Form loginForm;
    private Alert actionAlert;
    private int alertAction;
    private String statusText = "";
    private Displayable alertReturnScreen;
    private Alert confirmAlert;
    private Request confirmRequest;
    private Displayable confirmReturnScreen;
    Displayable uploadReturnScreen;
    private String selectedFile;
    Form uploadForm;
    private Form uploadProgressForm;
    private String savedLogin = "";
    String sessionId;
    private long totalReceived;
    private long totalSent;
    int newMessagesCount;
    private int userId;
    private String userName = "";
    private int[] counters = new int[8];

    // Команды интерфейса.
    private Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);
    private Command selectCommand = new Command("\u0412\u044b\u0431\u043e\u0440", 8, 1);
    private Command refreshCommand = new Command("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c", 1, 6);
    private Command replyCommand = new Command("\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", 1, 1);
    private Command writeCommand = new Command("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c", 1, 1);
    private Command newMessageCommand = new Command("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c",
            "\u041d\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", 1, 2);
    private Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", 3, 2);
    private Command likeCommand = new Command("\u041d\u0440\u0430\u0432\u0438\u0442\u0441\u044f", 1, 2);
    private Command dislikeCommand = new Command("\u041d\u0435 \u043d\u0440\u0430\u0432\u0438\u0442\u0441\u044f", 1, 2);
    private Command commentCommand = new Command("\u041a\u043e\u043c\u043c\u0435\u043d\u0442.",
            "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c", 1, 1);
    private Command authorCommand = new Command("\u0410\u0432\u0442\u043e\u0440", 1, 4);
    private Command exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", 7, 9);
    private Command loginCommand = new Command("\u0412\u043e\u0439\u0442\u0438", 4, 1);
    private Command logoutCommand = new Command("\u0412\u044b\u0439\u0442\u0438",
            "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u043f\u0440\u043e\u0444\u0438\u043b\u044f", 1, 8);
    private Command saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", 4, 1);
    private Command photosCommand = new Command("\u0424\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438", 1, 3);
    private Command friendsCommand = new Command("\u0414\u0440\u0443\u0437\u044c\u044f", 1, 4);
    private Command feedCommand = new Command("\u041b\u0435\u043d\u0442\u0430", 1, 5);
    private Command statusCommand = new Command("\u0421\u0442\u0430\u0442\u0443\u0441",
            "\u041c\u043e\u0439 \u0441\u0442\u0430\u0442\u0443\u0441", 1, 2);
    private Command allFriendsCommand = new Command("\u0412\u0441\u0435 \u0434\u0440\u0443\u0437\u044c\u044f", 1, 2);
    private Command onlineFriendsCommand = new Command("\u041d\u0430 \u0441\u0430\u0439\u0442\u0435",
            "\u0422\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u0441\u0430\u0439\u0442\u0435", 1, 2);
    private Command firstFilterCommand;
    private Command secondFilterCommand;
    private Command thirdFilterCommand;
    private Command earlierCommand = new Command("\u0420\u0430\u043d\u0435\u0435", 8, 1);
    private Command openPhotoCommand = new Command("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u043e\u0442\u043e", 8, 1);
    private Command updateCommand = new Command("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
            "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
            1, 2);

    // Экран «О программе».
    private void showAbout() {
        Form form = new Form("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
        if (aboutImage != null) {
            form.append(new ImageItem(null, aboutImage, 515, ""));
        }
        StringItem item = new StringItem("\u041b\u0438\u043c\u043e\u043d\u0447\u0438\u043a\u0438 1.5",
                "Java-\u0432\u0435\u0440\u0441\u0438\u044f \u0441\u043e\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0435\u0442\u0438 social.example \u0434\u043b\u044f \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432.\n\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f, \u043b\u0435\u043d\u0442\u0430, \u0444\u043e\u0442\u043e, \u0434\u0440\u0443\u0437\u044c\u044f \u2014 \u0431\u044b\u0441\u0442\u0440\u043e \u0438 \u044d\u043a\u043e\u043d\u043e\u043c\u043d\u043e \u043f\u043e GPRS.");
        item.setLayout(513);
        form.append(item);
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
        showChild(currentScreen, form);
    }

    // Ответ на проверку обновления: при новой версии открывается загрузка.
    private void handleVersion(Request request) {
        String[] values = request.getValues("v");
        String version = TextUtil.getAt(values, 1);
        if (version.length() != 0 && !version.equals("1.5")) {
            showAlert(new StringBuffer("\u0415\u0441\u0442\u044c \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f ")
                    .append(version)
                    .append(". \u0421\u0435\u0439\u0447\u0430\u0441 \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430.")
                    .toString(), request.returnScreen);
            try {
                if (platformRequest(TextUtil.getAt(values, 2))) {
                    quit();
                }
                return;
            } catch (Throwable e1) {
                showAlert("\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0435 m.social.example/j",
                        request.returnScreen);
                return;
            }
        }
        showAlert("\u0423 \u0432\u0430\u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f (1.5)",
                request.returnScreen);
    }

    // Выход из профиля: сброс сессии, счётчиков и кэша экранов.
    private void logout() {
        if (sessionId != null) {
            Request request = newRequest(23, "logout", "");
            request.postData = "x=1";
            sendRequest(request);
        }
        sessionId = null;
        userId = 0;
        userName = "";
        newMessagesCount = 0;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        saveSettings();
        clearCache();
        screenStack.removeAllElements();
        screenStates.clear();
        showLoginForm();
    }

    public final void commandAction(Command command, Displayable displayable) {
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
        if (screen == actionAlert) {
            if (command == alertRetryCommand) {
                runAlertAction(alertAction, alertReturnScreen);
                return;
            }
            show(alertReturnScreen);
            return;
        }
        // Экран ожидания: отмена текущего запроса.
        if (screen == waitingScreen) {
            if (command == cancelCommand && this.pendingRequest != null) {
                Request request = this.pendingRequest;
                this.pendingRequest = null;
                requestQueue.cancel(request);
                show(request.returnScreen != null ? request.returnScreen : mainMenu);
            }
            return;
        }
        if (screen == errorForm) {
            if (command == retryCommand) {
                retryRequest();
                return;
            }
            if (failedRequest != null && failedRequest.type == 34) {
                closeUpload();
            }
            showMainMenu();
            return;
        }
        if (screen == confirmAlert) {
            Request request = this.confirmRequest;
            confirmAlert = null;
            this.confirmRequest = null;
            if (command == confirmCommand && request != null) {
                showWaiting(request);
                return;
            }
            show(confirmReturnScreen);
            return;
        }
        if (screen == uploadForm) {
            if (command == startUploadCommand) {
                startUpload();
                return;
            }
            closeUpload();
            uploadForm = null;
            show(uploadReturnScreen);
            return;
        }
        if (screen == uploadProgressForm) {
            if (command == cancelCommand) {
                Request request = this.pendingRequest;
                this.pendingRequest = null;
                requestQueue.cancel(request);
                closeUpload();
                showAlert("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430",
                        uploadReturnScreen);
            }
            return;
        }
        if (screen == editForm && editForm != null) {
            if (command == cancelCommand) {
                editForm = null;
                show(editReturnScreen);
                return;
            }
            submitEditForm();
            return;
        }
        if (screen == textBox) {
            if (command == cancelCommand) {
                show(textReturnScreen);
                return;
            }
            if (command == clearTextCommand) {
                textBox.setString("");
                return;
            }
            submitText();
            return;
        }
        if (screen == loginForm) {
            if (command == loginCommand) {
                doLogin();
                return;
            }
            if (command == exitCommand) {
                quit();
            }
            return;
        }
        if (command == exitCommand) {
            quit();
            return;
        }
        if (command == logoutCommand) {
            logout();
            return;
        }
        if (command == backCommand) {
            ViewState state = getViewState(screen);
            if (state != null && hasParent(state.type)) {
                screenStates.remove(screen);
                show(state.parent);
                return;
            }
            showMainMenu();
            return;
        }
        if (screen == mainMenu) {
            if (command != selectCommand && command != List.SELECT_COMMAND) {
                if (command == refreshCommand) {
                    refreshMainMenu();
                }
                return;
            }
            openMenuItem(mainMenu.getSelectedIndex());
            return;
        }
        if (screen == settingsForm) {
            if (command == saveCommand) {
                applySettings();
                return;
            }
            // Сброс счётчиков трафика.
            if (command == resetCountersCommand) {
                requestQueue.received = 0L;
                requestQueue.sent = 0L;
                totalReceived = 0L;
                totalSent = 0L;
                updateSettingsForm();
                saveSettings();
            }
            return;
        }
        if (command == updateCommand) {
            showWaiting(newRequest(25, "ver", ""));
            return;
        }
        ViewState state = getViewState(screen);
        if (state == null) {
            return;
        }
        if (screen instanceof List && (command == selectCommand || command == List.SELECT_COMMAND)) {
            openListItem((List) screen, state, ((List) screen).getSelectedIndex());
            return;
        }
        if (command == refreshCommand) {
            refresh(screen, state);
            return;
        }
        // Команды, зависящие от типа экрана.
        switch (state.type) {
            case 1:
                if (command == newMessageCommand) {
                    showFriends(userId, false, null, true);
                    return;
                }
                break;
            case 2:
                if (command == showMoreCommand) {
                    showMore((Form) screen, state);
                    return;
                }
                if (command == deleteCommand) {
                    deleteItem(screen, state);
                    return;
                }
                if (command == replyCommand) {
                    showTextBox(new StringBuffer("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435: ").append(displayName(state.name))
                            .toString(), "", 1000, 7, state.id, 0, screen, screen);
                    return;
                }
                if (command == profileCommand) {
                    showProfile(state.id);
                    return;
                }
                break;
            case 3:
            case 14:
                if (command != nextPageCommand && command != prevPageCommand) {
                    break;
                }
                changePage(screen);
                return;
            case 4:
                if (command == commentCommand) {
                    showTextBox("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439", "", 1000, 11, state.id, state.kind,
                            screen, screen);
                    return;
                }
                if (command != likeCommand && command != dislikeCommand) {
                    if (command == authorCommand && state.authorId > 0) {
                        showProfile(state.authorId);
                        return;
                    }
                    if (command == albumCommand && state.albumId > 0) {
                        openAlbum(state.albumId);
                        return;
                    }
                    if (command == deleteCommand) {
                        deleteItem(screen, state);
                        return;
                    }
                    if (command == setAvatarCommand && state.kind == 1) {
                        Request request = newPostRequest(35, "ava", new StringBuffer("id=").append(state.id).toString());
                        request.sourceScreen = screen;
                        request.returnScreen = screen;
                        showWaiting(request);
                        return;
                    }
                    if (command == topicCommand && state.topicCount > 0) {
                        Request request = newRequest(39, "topic", new StringBuffer("id=").append(state.id).toString());
                        request.sourceScreen = screen;
                        request.returnScreen = screen;
                        showWaiting(request);
                        return;
                    }
                    if (command == editCommentCommand && state.editableComments.size() > 0) {
                        if (state.editableComments.size() == 1) {
                            editComment(TextUtil.parseInt(((String[]) state.editableComments.elementAt(0))[0]), screen);
                            return;
                        }
                        List list = new List("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                                3);
                        ViewState listState = createScreenState(list, 22);
                        listState.parent = screen;
                        for (int i = state.editableComments.size() - 1; i >= 0; i--) {
                            String[] comment = (String[]) state.editableComments.elementAt(i);
                            list.append(TextUtil.truncate(comment[2], 60), icons[16]);
                            listState.items.addElement(comment);
                        }
                        list.setSelectCommand(selectCommand);
                        list.addCommand(backCommand);
                        list.setCommandListener(this);
                        show(list);
                        return;
                    }
                    if (command == deleteCommentCommand && state.deletableComments.size() > 0) {
                        List list = new List("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                                3);
                        ViewState listState = createScreenState(list, 13);
                        listState.parent = screen;
                        for (int i = state.deletableComments.size() - 1; i >= 0; i--) {
                            String[] comment = (String[]) state.deletableComments.elementAt(i);
                            list.append(new StringBuffer().append(comment[1]).append(": ").append(TextUtil.truncate(comment[2], 50)).toString(),
                                    icons[16]);
                            listState.items.addElement(comment);
                        }
                        list.setSelectCommand(selectCommand);
                        list.addCommand(backCommand);
                        list.setCommandListener(this);
                        show(list);
                        return;
                    }
                    break;
                }
                rate(screen);
                return;
            case 5:
                if (command != null && (command == firstFilterCommand || command == secondFilterCommand || command == thirdFilterCommand)) {
                    Request request = newRequest(13, "disc",
                            new StringBuffer("page=1").append(discussionFilters[command == thirdFilterCommand ? 2 : command == secondFilterCommand ? 1 : 0]).toString());
                    request.sourceScreen = screen;
                    request.returnScreen = (Displayable) (screenStack.isEmpty() ? mainMenu : screenStack.lastElement());
                    showWaiting(request);
                    return;
                }
                break;
            case 7:
                {
                    if (command == searchFriendsCommand) {
                        searchFriends(screen);
                        return;
                    }
                    if (command != allFriendsCommand && command != onlineFriendsCommand) {
                        break;
                    }
                    Request request = newRequest(15, "friends", new StringBuffer("page=1").append(command == onlineFriendsCommand ? "&on=1" : "").toString());
                    request.targetId = userId;
                    request.sourceScreen = screen;
                    request.returnScreen = (Displayable) (screenStack.isEmpty() ? mainMenu : screenStack.lastElement());
                    showWaiting(request);
                    break;
                }
            case 8:
                {
                    if (command == writeCommand) {
                        showTextBox(new StringBuffer("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435: ").append(displayName(state.name))
                                .toString(), "", 1000, 7, state.id, 0, screen, null);
                        return;
                    }
                    if (command == statusCommand) {
                        editStatus(screen);
                        return;
                    }
                    if (command == uploadPhotoCommand) {
                        showUploadForm(screen, 0);
                        return;
                    }
                    if (command == photosCommand) {
                        showPhotos(state.id, state.id == userId ? "\u041c\u043e\u0438 \u0444\u043e\u0442\u043e"
                                : new StringBuffer("\u0424\u043e\u0442\u043e: ").append(displayName(state.name)).toString());
                        return;
                    }
                    if (command == friendsCommand) {
                        showFriends(state.id, false, state.id == userId ? null : displayName(state.name), false);
                        return;
                    }
                    if (command == feedCommand) {
                        showFeed(state.id, state.id == userId ? "\u041c\u043e\u0438 \u0441\u043e\u0431\u044b\u0442\u0438\u044f"
                                : new StringBuffer("\u041b\u0435\u043d\u0442\u0430: ").append(displayName(state.name)).toString());
                        return;
                    }
                    if (command != addFriendCommand && command != acceptFriendCommand && command != declineFriendCommand) {
                        break;
                    }
                    Request request = newRequest(26, "friend", "");
                    request.postData = new StringBuffer("id=").append(state.id).append("&a=")
                            .append(command == addFriendCommand ? "add" : command == acceptFriendCommand ? "accept" : "decline").toString();
                    request.sourceScreen = screen;
                    request.targetId = state.id;
                    showWaiting(request);
                    return;
                }
            case 9:
            case 10:
                if (command == uploadPhotoCommand) {
                    showUploadForm(screen, state.type == 10 ? state.id : 0);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
