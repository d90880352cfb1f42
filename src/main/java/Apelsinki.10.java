import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that handles both screen and item commands. It keeps a ViewState per screen in
 * screenStates, and state.width selects which section a screen shows.
 */
public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {
    private static int[] DAY_OFFSETS = {0, 2, 3, 5};
    private static String[] DISCUSSION_FILTERS = {"", "&nw=1", "&f=1"};

    private Command exitCommand = new Command("Выход", Command.EXIT, 9);
    private Command feedCommand = new Command("Лента", Command.SCREEN, 5);

    private Command previousCommand = new Command("Ранее", Command.ITEM, 1);
    private Command openPhotoCommand = new Command("Открыть фото", Command.ITEM, 1);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 3);
    private Command answerCommand = new Command("Ответить", Command.ITEM, 1);
    private Command commentCommand = new Command("Коммент.", "Комментировать", Command.ITEM, 1);
    private Command editCommand = new Command("Изменить", Command.ITEM, 2);
    private Command deleteAllCommand = new Command("Удалить у всех", Command.ITEM, 3);
    private Command deleteSelfCommand = new Command("Удалить у себя", Command.ITEM, 4);

    List mainList;
    private Displayable previousScreen;
    private Image image;
    private TextField inputField;
    private String errorText;
    private String pendingText;
    private int uploadAlbumId;
    private int ownUserId;
    Image[] icons = new Image[26];

    Displayable currentScreen;
    private Vector screenStack = new Vector();
    private Hashtable screenStates = new Hashtable();

    private void openSection(Displayable screen, ViewState state) {
        Request request;

        switch (state.width) {
            case 1:
                request = newRequest(4, "dialogs", "page=1");
                break;
            case 2:
                request = newRequest(5, "msgs", "u=" + state.height);
                // cacheTime takes the same id that goes into the query here, and also for friends,
                // albums and photos.
                request.cacheTime = state.height;
                break;
            case 3:
                request = newRequest(8, "feed", state.height > 0 ? "u=" + state.height : "");
                break;
            case 4:
                request = newRequest(9, "obj", "ot=" + state.x + "&id=" + state.height);
                break;
            case 5:
                // pageSize indexes DISCUSSION_FILTERS, so it must be 0 to 2. Filter 0 adds nothing
                // to the query.
                request = newRequest(13, "disc", "page=1" + DISCUSSION_FILTERS[state.pageSize]);
                break;
            case 6:
                request = newRequest(14, "notif", "page=1");
                break;
            case 7:
            case 12:
                // "&on=1" is added only when ready is set. "&u=" is left out when the list is the
                // user's own.
                request = newRequest(15, "friends", "page=1" + (state.ready ? "&on=1" : "")
                        + (state.height != ownUserId ? "&u=" + state.height : ""));
                request.cacheTime = state.height;
                // Width 12 reuses the friends request but is marked "pick". Selecting a row in
                // that list opens a message box for that user instead of the profile.
                if (state.width == 12) {
                    request.userData = "pick";
                }
                break;
            case 8:
                request = newRequest(16, "user", "id=" + state.height);
                break;
            case 9:
                request = newRequest(18, "albums", state.height != ownUserId ? "u=" + state.height : "");
                request.cacheTime = state.height;
                break;
            case 10:
                request = newRequest(19, "photos", "a=" + state.height + "&page=1");
                request.cacheTime = state.height;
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
                // Widths with no case here send no request and leave the screen unchanged.
                return;
        }

        request.nextScreen = screen;
        // The waiting screen goes back to the top of screenStack, or to mainList when the stack is
        // empty.
        request.screen = screenStack.isEmpty() ? mainList : (Displayable) screenStack.lastElement();
        showWaiting(request);
    }

    private void handleEntry(List list, ViewState state, int index) {
        String[] entries;

        if (index < 0) {
            return;
        }
        // past the last entry: load the next page
        if (index >= state.entries.size()) {
            // state.y holds the next page or cursor. Zero or less means there is nothing more to
            // load, so selecting the extra row does nothing.
            if (state.y <= 0) {
                return;
            }

            switch (state.width) {
                case 1:
                    sendListRequest(list, state, 4, "dialogs", "page=" + state.y);
                    break;
                case 3:
                    // The feed pages with "before=" and state.y as a cursor, while the other
                    // sections send it as a page number.
                    sendListRequest(list, state, 8, "feed",
                            "before=" + state.y + (state.height > 0 ? "&u=" + state.height : ""));
                    break;
                case 5:
                    sendListRequest(list, state, 13, "disc", "page=" + state.y + DISCUSSION_FILTERS[state.pageSize]);
                    break;
                case 6:
                    sendListRequest(list, state, 14, "notif", "page=" + state.y);
                    break;
                case 7:
                case 12:
                    sendListRequest(list, state, 15, "friends", "page=" + state.y
                            + (state.ready ? "&on=1" : "")
                            + (state.height != ownUserId ? "&u=" + state.height : ""));
                    break;
                case 10:
                    sendListRequest(list, state, 19, "photos", "a=" + state.height + "&page=" + state.y);
                    break;
                case 11:
                    sendListRequest(list, state, 22, "guests", "page=" + state.y);
                    break;
                case 14:
                    sendListRequest(list, state, 27, "statuses", "page=" + state.y);
                    break;
                case 20:
                    sendListRequest(list, state, 37, "suggest", "page=" + state.y);
                    break;
            }
            return;
        }

        entries = (String[]) state.entries.elementAt(index);

        switch (state.width) {
            case 1: {
                int userId = TextUtils.intAt(entries, 1);
                TextUtils.stringAt(entries, 2);
                requestMessages(userId, list);
                break;
            }
            case 3:
                // A positive field 7 opens the object given by fields 7 and 8. Otherwise a
                // positive field 2 opens that user. Rows with neither do nothing.
                if (TextUtils.intAt(entries, 7) > 0) {
                    requestObject(TextUtils.intAt(entries, 7), TextUtils.intAt(entries, 8), list);
                } else if (TextUtils.intAt(entries, 2) > 0) {
                    requestUser(TextUtils.intAt(entries, 2));
                }
                break;
            case 5:
                requestObject(TextUtils.intAt(entries, 1), TextUtils.intAt(entries, 2), list);
                break;
            case 6:
                // Same rule as the feed, with the object in fields 5 and 6 and the user in field
                // 7.
                if (TextUtils.intAt(entries, 5) > 0) {
                    requestObject(TextUtils.intAt(entries, 5), TextUtils.intAt(entries, 6), list);
                } else if (TextUtils.intAt(entries, 7) > 0) {
                    requestUser(TextUtils.intAt(entries, 7));
                }
                break;
            case 7:
            case 11:
                requestUser(TextUtils.intAt(entries, 1));
                break;
            case 9: {
                // The upload album is set only when field 4 equals 1. Otherwise it is reset to 0,
                // so an earlier album choice does not carry over.
                uploadAlbumId = TextUtils.intAt(entries, 4) == 1 ? TextUtils.intAt(entries, 1) : 0;
                Request request = newRequest(19, "photos", "a=" + TextUtils.intAt(entries, 1) + "&page=1");
                request.cacheTime = TextUtils.intAt(entries, 1);
                request.userData = TextUtils.stringAt(entries, 2);
                showWaiting(request);
                break;
            }
            case 10:
                showPhoto(TextUtils.intAt(entries, 1));
                break;
            case 12:
                showTextBox("Сообщение: " + firstWord(TextUtils.stringAt(entries, 2)), "",
                        1000, 7, TextUtils.intAt(entries, 1), 0, list, null);
                break;
            case 13: {
                Request request = newRequest(24, "delcomment", "");
                request.postData = "id=" + TextUtils.intAt(entries, 0);
                request.nextScreen = state.screen;
                request.screen = state.screen;
                // These action lists are one-shot: their saved state is removed from screenStates
                // before the action runs.
                screenStates.remove(list);
                showWaiting(request);
                break;
            }
            case 14:
                // The "new" row starts a new status. Any other row shows actions for that status.
                if ("new".equals(entries[0])) {
                    showNewStatus(list);
                } else {
                    showStatusActions(list, entries);
                }
                break;
            case 15:
                handleStatusAction(list, state, entries[0]);
                break;
            case 16:
                screenStates.remove(list);
                showDeleteOptions((Form) state.screen, entries);
                break;
            case 17:
                screenStates.remove(list);
                handleMessageAction((Form) state.screen, state.height, state.title, entries[0]);
                break;
            case 18:
                if ("d".equals(entries[0])) {
                    uploadPhoto(entries[1]);
                } else {
                    startDownload(entries[1]);
                }
                break;
            case 19:
                screenStates.remove(list);
                if ("c".equals(entries[0])) {
                    startCamera();
                } else {
                    uploadPhoto(null);
                }
                break;
            case 20:
                // Rows with a single field have no actions.
                if (entries.length > 1) {
                    showFriendActions(list, entries);
                }
                break;
            case 21:
                handleFriendAction(list, state, entries[0]);
                break;
            case 22:
                screenStates.remove(list);
                requestComments(TextUtils.intAt(entries, 0), state.screen);
                break;
        }
    }

    private void loadEarlier(Displayable screen, ViewState state) {
        // A y of zero or less means there are no older items, so no request is sent.
        if (state.y <= 0) {
            return;
        }

        // Width 2 loads older messages of the user in height. Any other width loads older comments
        // of the object given by x and height.
        Request request = state.width == 2
                ? newRequest(6, "msgs", "u=" + state.height + "&before=" + state.y)
                : newRequest(10, "comments", "ot=" + state.x + "&id=" + state.height + "&before=" + state.y);
        request.nextScreen = screen;
        request.screen = screen;
        showWaiting(request);
    }

    public final void commandAction(Command command, Item item) {
        try {
            ViewState state = getScreenState(currentScreen);
            // Screens without saved state ignore item commands.
            if (state == null) {
                return;
            }

            // itemId is null for items not in the cache. The open-photo, delete and width-4 edit
            // branches need it, so those commands do nothing for such items.
            Integer itemId = (Integer) state.cache.get(item);
            String[] entry;

            if (command == previousCommand) {
                loadEarlier(currentScreen, state);
            } else if (command == answerCommand && state.width == 2) {
                showTextBox("Сообщение: " + firstWord(state.title), "", 1000, 7,
                        state.height, 0, currentScreen, currentScreen);
            } else if (command == commentCommand && state.width == 4) {
                showTextBox("Комментарий", "", 1000, 11,
                        state.height, state.x, currentScreen, currentScreen);
            } else if ((command == editCommand || command == deleteAllCommand || command == deleteSelfCommand)
                    && state.width == 2 && state.thumbnails.get(item) != null) {
                entry = (String[]) state.thumbnails.get(item);
                handleMessageAction((Form) currentScreen, TextUtils.intAt(entry, 1), TextUtils.stringAt(entry, 4),
                        command == editCommand ? "e" : command == deleteAllCommand ? "all" : "me");
            } else if (command == editCommand && state.width == 4 && itemId != null) {
                requestComments(itemId.intValue(), currentScreen);
            } else if (command == openPhotoCommand && itemId != null) {
                showPhoto(itemId.intValue());
            } else if (command == deleteCommand && itemId != null) {
                Request request = newRequest(24, "delcomment", "");
                request.postData = "id=" + itemId.intValue();
                request.nextScreen = currentScreen;
                request.screen = currentScreen;
                showWaiting(request);
            }
        } catch (Throwable throwable) {
            showAlert("Ошибка программы: " + throwable.toString(), currentScreen);
        }
    }
}
