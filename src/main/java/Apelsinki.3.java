import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Apelsinki extends MIDlet
  implements CommandListener, ItemCommandListener
{

  // --------------- Constants ---------------

  private String baseUrl = "http://service.example/j/";
  private static int offsets[] = 
    { 0, 2, 3, 5 }; // Periods in minutes between message checks

  // --------------- Shared global variables ---------------

  // Display interface
  private Display display;

  // Program-wide states
  Image icons[] = new Image[26]; // List icons
  private Image aboutImage;
  private Image image;
  SplashScreen network;
  List mainList; // Main section menu
  Displayable currentScreen; // Screen currently displayed
  private Vector screenStack = new Vector(); //Stack of screens and lists to return to
  private Hashtable screenStates = new Hashtable(); // States of opened lists and forms

  private Form commentForm;
  private String errorText, pendingText;

  // Login form
  private Form loginForm;
  private TextField loginField2;
  private TextField passwordField;
  private ChoiceGroup albumChoice2;

  // Messages
  private Alert errorAlert; // New message popup
  private int lastMessageId; // ID of last user that sent you a message
  private String statusText = ""; // Sender of last message
  private Displayable returnScreen; // Screen to return to from message
  private Timer refreshTimer; // Timer for checking for new messages
  private TimerTask refreshTask; // .. and target of the timer
  private Request feedPage; // Request to run once login is done
  private String pageTitle;
  private String lastQuery = "";

  // Current session settings
  String sessionId; // Current session ID or 'null' if not logged in
  private boolean notifyEnabled = true;
  private int checkInterval = 2; // Index into 'offsets'
  private boolean notifyVibrate = true; // Should we vibrate on new message
  private boolean notifySound = true; // Should we play sound on new message
  int lastSeenMessage; // ID of last message seen on your feed
  private int ownUserId; // Your own user ID, used in profile
  private String lastCommandLabel = ""; // Label shown in the main list title

  // Counters for main screen
  private int counters[] = new int[8];

  // Major actions
  private Command backCommand = new Command("Назад", Command.BACK, 1);
  private Command selectCommand = new Command("Выбор", Command.ITEM, 1);
  private Command refreshCommand = new Command("Обновить", Command.SCREEN, 6);
  private Command replyCommand = new Command("Ответить", Command.SCREEN, 1);
  private Command newMessageCommand = new Command("Написать", "Новое сообщение", Command.SCREEN, 2);
  private Command exitCommand = new Command("Выход", Command.EXIT, 9);
  private Command loginCommand = new Command("Войти", Command.OK, 1);
  private Command logoutCommand = new Command("Выйти", "Выйти из профиля", Command.SCREEN, 8);
  private Command feedCommand = new Command("Лента", Command.SCREEN, 5);
  private Command secondCommand;
  private Command previousCommand = new Command("Ранее", Command.ITEM, 1); // Go to previous page
  private Command openPhotoCommand = new Command("Открыть фото", Command.ITEM, 1); // Open attached picture
  private Command openCommand = new Command("Открыть", Command.OK, 1);
  private Command closeCommand = new Command("Закрыть", Command.BACK, 2);
  private Command profileCommand = new Command("Профиль", Command.SCREEN, 3);
  private Command earlierCommand = new Command("Ранее", "Показать ранее", Command.SCREEN, 7);
  private Command answerCommand = new Command("Ответить", Command.ITEM, 1);
  private Command actionsCommand = new Command("Действия", "Изменить или удалить", Command.SCREEN, 4);
  private Command editCommand = new Command("Изменить", Command.ITEM, 2);
  private Command deleteAllCommand = new Command("Удалить у всех", Command.ITEM, 3);
  private Command deleteSelfCommand = new Command("Удалить у себя", Command.ITEM, 4);

  private static int sectionIcons[] = // Icon to draw next to each section name
    { 0, 1, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14 }; 

  // ================ Major methods ================

  // Handle items on the login form
  private void submitLogin()
  {
    String login = loginField2.getString().trim();
    String password = passwordField.getString();
    if (login.length() == 0 || password.length() == 0)
    {
      showAlert("Введите логин и пароль", loginForm);
      return;
    }

    lastQuery = login;

    // Program options
    notifyEnabled = albumChoice2.isSelected(0);

    Request request = new Request(1, new StringBuffer().append(baseUrl).append("login").toString());
    request.postData = new StringBuffer()
      .append("login=").append(TextUtils.urlEncode(login))
      .append("&password=").append(TextUtils.urlEncode(password))
      .toString();
    request.screen = loginForm;
    showWaiting(request);
  }

  // Received login response
  private void handleLoginResponse(Request request)
  {
    String me[] = request.findHeader("me");
    ownUserId = TextUtils.intAt(me, 1);
    lastCommandLabel = TextUtils.stringAt(me, 2);
    sessionId = TextUtils.stringAt(me, 3);

    // Clear confidential settings in this login form
    passwordField.setString("");

    saveSettings2();
    screenStack.removeAllElements();
    screenStates.clear();
    ensureSectionList();
    showScreen((Displayable)mainList);

    requestProfile(); // Check new message counters
    startRefreshTimer(); // Check for new messages at regular intervals

    // If a request was waiting for the login, run it now
    if (feedPage != null)
    {
      Request temp = feedPage;
      feedPage = null;
      temp.url = buildUrl(temp.action, temp.params); // Rebuild the request URL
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
      for (int ix = 0; ix < 12; ix++)
        mainList.append(sectionNames[ix], icons[sectionIcons[ix]]);
      mainList.setSelectCommand(selectCommand);
      mainList.addCommand(exitCommand);
      mainList.addCommand(refreshCommand);
      mainList.addCommand(logoutCommand);
      mainList.setCommandListener(this);
      try
      {mainList.setFitPolicy(List.TEXT_WRAP_OFF);}
      catch (Throwable error) {}
    }
    updateSectionList();
  }

  // Update section counters from last message check
  private void updateSectionList()
  {
    // Add counter values to section names, using zeros for unknown values
    if (mainList == null) return;

    int counterIDs[] =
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

    // 'counters' and 'counterIDs' use different indexes

    for (int ix = 0; ix < 12; ix++)
    {
      int icon = sectionIcons[ix];

      // Mark dialogs with a special icon if there are unread messages
      if (ix == 1 && counterIDs[ix] > 0)
        icon = 2;

      String name = sectionNames[ix] +
        (counterIDs[ix] > 0 ? " (" + counterIDs[ix] + ")" : "");

      // Section 5 shows its counter as an increment
      if (ix == 5 && counters[5] > 0)
        name = sectionNames[ix] + " (+" + counters[5] + ")";

      // Replace only items whose text or icon changed
      if (!name.equals(mainList.getString(ix)) || mainList.getImage(ix) != icons[icon])
        mainList.set(ix, name, icons[icon]);
    }

    // Append the label from the profile response to the title, if any
    mainList.setTitle(lastCommandLabel.length() > 0 ?
      ("Апельсинки: " + lastCommandLabel) : "Апельсинки");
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
    String me[] = request.findHeader("me");
    if (me != null)
    {
      ownUserId = TextUtils.intAt(me, 1);
      lastCommandLabel = TextUtils.stringAt(me, 2);
      TextUtils.stringAt(me, 3);
    }
    updateSectionCounters(request.findHeader("c"));
  }

  // Update main screen counters from 'c' header
  private void updateSectionCounters(String c[])
  {
    if (c == null) return;
    for (int ix = 0; ix < counters.length && ix + 1 < c.length; ix++)
      counters[ix] = TextUtils.parseIntSafe(c[ix + 1]);
    updateSectionList();
  }

  // Execute command on main menu
  private void handleMenuSelection(int selection)
  {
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
  private void startRefreshTimer()
  {
    stopRefreshTimer();
    if (checkInterval > 0 && sessionId != null)
    {
      // Convert 'checkInterval' to actual period in milliseconds
      long period = offsets[checkInterval] * 60 * 1000;

      // Run task first time after 8 seconds, then at the chosen period
      refreshTask = new PollTask(this);

      refreshTimer.schedule(refreshTask, 8000, period);
    }
  }

  // Stop the timer
  private void stopRefreshTimer()
  {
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

    String lastseen[] = request.findHeader("last");
    int lastSeenId = TextUtils.intAt(lastseen, 1);
    String n[] = request.findHeader("n");
    boolean startup = lastSeenMessage == 0;
    if (lastSeenId > lastSeenMessage)
      lastSeenMessage = lastSeenId;
    if (n != null && !startup)
    {
      int userId = TextUtils.intAt(n, 2);

      // Is the dialog with this user currently opened?
      ViewState state = getScreenState(currentScreen);
      if (state != null && state.type == 2 && state.userId == userId)
      {
        notifyUser(); // Vibrate and buzz as desired
        Request messages = newRequest(5, "msgs", "u=" + userId);
        messages.nextScreen = currentScreen; // Reload into the opened dialog
        messages.cacheTime = userId;
        messages.screen = screenStack.isEmpty() ? (Displayable)mainList : (Displayable)screenStack.lastElement();
        sendRequest(messages);
      }
      else // Otherwise pop up a notification
      {
        lastMessageId = userId;
        statusText = TextUtils.stringAt(n, 3);
        returnScreen = currentScreen == null ? (Displayable)mainList : currentScreen;
        errorAlert = new Alert( // Display popup for 6 seconds and clear
          "Новое сообщение",
          statusText + ":\n" +
          TextUtils.truncate(TextUtils.stringAt(n, 4), 100),
          icons[2],
          notifySound ? AlertType.INFO : null);
        errorAlert.setTimeout(6000);
        errorAlert.addCommand(openCommand); // Open incoming user's message form
        errorAlert.addCommand(closeCommand); // Throw the message away
        errorAlert.setCommandListener(this);
        notifyUser(); // Vibrate and buzz as desired
        display.setCurrent(errorAlert, returnScreen);
      }
    }
  }

  // Notify user on new message or other important event
  private void notifyUser()
  {
    if (notifyVibrate) try {display.vibrate(700);} catch (Throwable error) {};
    if (notifySound) try {AlertType.INFO.playSound(display);} catch (Throwable error) {};
  }

  // ================ Message list ================

  // Show list of dialogs
  private void showMessageList(Request request)
  {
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
    updateMessageList(list, state, request);

    // Display loaded dialogs
    for (int ix = 0; ix < request.headers.size(); ix++)
    {
      String d[] = (String[])request.headers.elementAt(ix);
      if ("d".equals(d[0]))
      {
        int unreadCount = TextUtils.intAt(d, 3);
        int status = TextUtils.intAt(d, 4);
        list.append(
          TextUtils.stringAt(d, 2) + // Name
            (unreadCount > 0 ? " (" + unreadCount + ")" : "") + // Unread messages
            "\n" + TextUtils.truncate(TextUtils.stringAt(d, 6), 50), // Last message
          icons[unreadCount > 0 ? 2 : 
                status == 2 ? 6 :
                status == 1 ? 5 : 1]);
        state.entries.addElement(d);
      }
    }

    // Show the list or go back after loading more messages
    appendMessages(list, state, request, "У вас пока нет переписки.\nОткройте друга в «Друзьях» и выберите «Написать».");
  }

  // Add standard commands to a list
  private void configureList(List list)
  {
    list.setSelectCommand(selectCommand);
    list.addCommand(backCommand);
    list.addCommand(refreshCommand);
    list.setCommandListener(this);
    try
    {list.setFitPolicy(List.TEXT_WRAP_ON);}
    catch (Throwable error) {}
  }

  // Remove all contents from a list if it is not a page request
  private static void updateMessageList(List list, ViewState state, Request request)
  {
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
  private void appendMessages(List list, ViewState state, Request request, String empty)
  {
    // Add 'more' item if more entries are to follow
    String more[] = request.findHeader("more");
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
      showScreen(list);
      if ((request.flags > 1 ||
           request.id == 8 && request.flags > 0) && // Loaded more on page
           request.cacheTime >= 0 && request.cacheTime < list.size())
        list.setSelectedIndex(request.cacheTime, true); // Select first newly loaded item
    }
  }

  // Retrieve more elements for the list already loaded
  private void sendListRequest(List list, ViewState state, int id, String label, String text)
  {
    Request request = newRequest(id, label, text);
    request.nextScreen = list;
    request.cacheTime = state.entries.size();
    request.flags = state.nextPage;
    request.screen = list;
    sendRequest(request);
  }

  // Load the dialog with a user
  private void requestMessages(int userId, Displayable screen)
  {
    Request request = newRequest(5, "msgs", "u=" + userId);
    request.cacheTime = userId;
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
    form.deleteAll();
    state.cache.clear();
    state.thumbnails.clear();

    String p[] = request.findHeader("p");
    state.userId = TextUtils.intAt(p, 1);
    state.name = TextUtils.stringAt(p, 2);
    state.busy = TextUtils.intAt(p, 3) == 1;
    int originType = TextUtils.intAt(p, 5);
    form.setTitle(state.name + (originType == 2 ? " (с телефона)" : originType == 1 ? " (на сайте)" : ""));

    // Add reply command in case you can reply in this dialog
    form.removeCommand(replyCommand);
    form.removeCommand(backCommand);
    form.removeCommand(refreshCommand);
    form.removeCommand(profileCommand);
    form.removeCommand(earlierCommand);
    form.removeCommand(actionsCommand);
    if (state.busy)
      form.addCommand(replyCommand); // Usual case: reply
    form.addCommand(backCommand);
    form.addCommand(refreshCommand); // Reload messages
    form.addCommand(profileCommand); // Access user from a chat
    
    // Download button before first message if any
    String more[] = request.findHeader("more");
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
    String first = firstWord(state.name);
    for (int ix = 0; ix < request.headers.size(); ix++)
    {
      String m[] = (String[])request.headers.elementAt(ix);
      if ("m".equals(m[0]))
      {
        item = createMessageItem(state, m, first); // Store and add item
        form.append(item);
      }
    }
    if (item == null)
    {
      item = new StringItem(null, "Сообщений пока нет. Напишите первым!");
      form.append(item);
    }
    else
      form.addCommand(actionsCommand); // Edit and delete messages

    // Show the dialog's note at the end if replying is not possible
    if (!state.busy && TextUtils.stringAt(p, 4).length() > 0)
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
    StringItem item = new StringItem(
      (fromSelf ? "Я" : first) + ", " + 
      TextUtils.stringAt(m, 3) + 
      (TextUtils.intAt(m, 6) == 1 ? " (изм.)" : "") + ":",
      TextUtils.stringAt(m, 4)); // Message text
    state.thumbnails.put(item, m);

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
      state.cache.put(item, pictureId);
      if (state.busy)
        item.addCommand(answerCommand); // But still reply to a picture
    }
    else if (state.busy)
      item.setDefaultCommand(answerCommand); // When chatting with someone, reply by default
    item.setItemCommandListener(this);
    return item;
  }

  // Create item that loads earlier messages
  private StringItem createEarlierItem()
  {
    StringItem item = new StringItem(null, "« Ранее", Item.HYPERLINK); // Textual button
    item.setDefaultCommand(previousCommand);
    item.setItemCommandListener(this);
    item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER); // Centered, on its own line
    return item;
  }

  // Return first word of a name
  private static String firstWord(String name)
  {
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
    if (state == null) return;
    if (state.headerItem != null && form.size() > 0 &&
      form.get(0) == state.headerItem)
      form.delete(0);

    // Insert loaded messages at the top of the form
    int textItemIx = 0;
    StringItem item = null;
    String first = firstWord(state.name);
    for (int ix = 0; ix < request.headers.size(); ix++)
    {
      String m[] = (String[])request.headers.elementAt(ix);
      if ("m".equals(m[0]))
      {
        item = createMessageItem(state, m, first);
        form.insert(textItemIx++, item);
      }
    }

    // 'more' status and item
    String more[] = request.findHeader("more");
    state.nextPage = more != null ? TextUtils.intAt(more, 1) : 0;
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

}
