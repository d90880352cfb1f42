import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {
  
  private static int               HEADER_LENGTHS_MAPPING[] = { 0, 2, 3, 5 };

  // Состояние
  RequestWorker                    requestQueue;
  /**
   * Icons are chosen by fixed slot numbers; the highest used in this class is 21.
   */
  Image[]                          icons = new Image[26];
  private Image                    image;
  /** View photo activity. */
  private PhotoViewCanvas          photoCanvas;
  List                             mainList;
  private Displayable              previousScreen;
  /** Current visible screen. */
  Displayable                      currentScreen;
  /** The stack for back navigation. */
  private Vector                   screenStack = new Vector();
  /** Screen state cache. */
  private Hashtable                screenStates = new Hashtable();
  private String                   errorText;
  private String                   pendingText;
  private int                      albumOwnerId;
  private String                   pageTitle;
  /** Flag for loading images. */
  private boolean                  imagesLoad = true;
  /** User's ID. */
  private int                      ownUserId;
  
  // Команды
  private Command backCommand = new Command("Назад", Command.BACK, 1);
  private Command selectCommand = new Command("Выбор", Command.ITEM, 1);
  private Command refreshCommand = new Command("Обновить", Command.SCREEN, 6);
  private Command writeCommand = new Command("Написать", Command.SCREEN, 1);
  private Command exitCommand = new Command("Выход", Command.EXIT, 9);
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
  private Command befriendCommand = new Command("Дружить", "Добавить в друзья", Command.SCREEN, 4);
  private Command acceptCommand = new Command("Принять", "Принять в друзья", Command.SCREEN, 2);
  private Command rejectCommand = new Command("Отклонить", "Отклонить дружбу", Command.SCREEN, 5);
  private Command uploadCommand = new Command("Загрузить", "Загрузить фото", Command.SCREEN, 2);
  

  private void loadFriends(int userId, boolean online, String title, boolean select) {
    Request r = newRequest(15, "friends", "page=1" + (online ? "&on=1" : "")
                           + (userId == ownUserId ? "" : ("&u=" + userId)));
    // cacheTime carries the user id of the list owner, not a time; showFriends compares it with
    // ownUserId to pick the command set.
    r.cacheTime = userId;
    r.userData = select ? "pick" : title;
    showWaiting(r);
  }
  
  private void showFriends(Request r) {
    // The "pick" marker in userData switches the list into recipient-selection mode instead of
    // carrying a title.
    boolean select = "pick".equals(r.userData);
    // The online filter is not stored separately; it is recovered from the request URL, so the
    // "&on=1" text built in loadFriends must stay in this form.
    boolean resetOnline = (r.url.indexOf("&on=1") > 0);
    List screen;
    if (r.nextScreen != null) {
      screen = (List)r.nextScreen;
    } else {
      String title = "Друзья";
      if (select) {
        title = "Кому написать?";
      } else if (r.userData instanceof String) {
        title = "Друзья: " + r.userData;
      } else if (resetOnline) {
        title = "Друзья на сайте";
      }
      screen = new List(title, List.IMPLICIT);
    }
    ViewState vs = getScreenState(screen);
    if (vs == null) {
      vs = createScreenState(screen, select ? 12 : 7);
      configureList(screen);
      // For friend lists, height holds the owner's user id, set only when the screen state is
      // first created.
      vs.height = r.cacheTime;
    }
    // ready records whether the list shows only online friends, and is refreshed on every
    // response.
    vs.ready = resetOnline;
    // подменяем списки команд для своей страницы или страницы друзей
    if (r.cacheTime == ownUserId && !select) {
      screen.removeCommand(allFriendsCommand);
      screen.removeCommand(onSiteCommand);
      screen.addCommand(resetOnline ? allFriendsCommand : onSiteCommand);
      screen.addCommand(knownCommand);
      screen.setTitle(resetOnline ? "Друзья на сайте" : "Друзья");
    }
    updateMessageList(screen, vs, r);
    
    // Only "u" headers become rows, and entries gets one element per row in the same order.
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
    String moreText = resetOnline ? "Сейчас никого из друзей нет на сайте." : "Друзей пока нет.";
    appendMessages(screen, vs, r, moreText);
  }
  
  private void requestUser(int userId) {
    Request r = newRequest(16, "user", "id=" + userId);
    r.cacheTime = userId;
    showWaiting(r);
  }
  
  private void showProfile(Request r) {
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
    // For profiles, height holds the profile's user id, used for the photo request and to detect
    // the own page.
    vs.height = TextUtils.intAt(h, 1);
    vs.title = TextUtils.stringAt(h, 2);
    boolean own = (vs.height == ownUserId);
    boolean hasStatus = (TextUtils.intAt(h, 7) == 1);
    vs.busy = (TextUtils.intAt(h, 8) == 1);
    screen.setTitle( own ? "Моя страница" : vs.title );
    // Заголовок фото
    if (TextUtils.intAt(h, 13) == 1) {
      ImageItem ii = new ImageItem(null, null, Item.LAYOUT_LEFT, imagesLoad ? "фото..." : "");
      screen.append(ii);
      if (imagesLoad) loadImage(ii, "u=" + vs.height + "&s=64");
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
      // Only codes 1 to 3 index relationNames; any other value adds no relation line.
      if ((relation = TextUtils.intAt(h, 10)) > 0
          && relation < 4) {
        relationText = relationNames[relation] + "\n";
      } else {
        relationText = "";
      }
      screen.append(new StringItem(null, relationText + "Друзей: " + TextUtils.intAt(h, 11)
                                   + ", фото: " + TextUtils.intAt(h, 12)));
    } else {
      screen.append(new StringItem(null, TextUtils.stringAt(h, 9)));
    }
    // pageNumber holds the relation code: 3 offers accept and reject, 0 offers befriend unless the
    // note contains "ограничил".
    vs.pageNumber = TextUtils.intAt(h, 10);
    // пересборка команд
    Command[] removeCommands = new Command[] {
      writeCommand, photosCommand, friendsCommand, feedCommand, statusCommand,
      backCommand, refreshCommand, befriendCommand, acceptCommand, rejectCommand,
      uploadCommand
    };

    // Every command this method may add is removed first, so refreshing a reused form never
    // doubles its commands.
    for (int i = 0; i < removeCommands.length; i += 1) {
      screen.removeCommand(removeCommands[i]);
    }
    if (vs.busy) {
      screen.addCommand(writeCommand);
    }
    if (own) {
      screen.addCommand(statusCommand);
      if (hasMediaSupport()) screen.addCommand(uploadCommand);
    } else {
      if (vs.pageNumber == 3) {
        screen.addCommand(acceptCommand);
        screen.addCommand(rejectCommand);
      } else if (vs.pageNumber == 0 && TextUtils.stringAt(h, 9).indexOf("ограничил") < 0) {
        screen.addCommand(befriendCommand);
      }
    }
    if (hasStatus) {
      screen.addCommand(photosCommand);
      screen.addCommand(friendsCommand);
      screen.addCommand(feedCommand);
    }
    screen.addCommand(backCommand);
    screen.addCommand(refreshCommand);
    // A new screen is pushed onto the back stack; a reused screen is only shown, so the stack does
    // not grow on refresh.
    if (r.nextScreen == null) {
      navigateTo(r.screen, screen);
    } else {
      showScreen(screen);
    }
  }
  
  private void showMessageForm2(Request rUserProfile) {
    String[] h = rUserProfile.findHeader("msg");
    // Запрос профиля пользователя
    Request r = newRequest(16, "user", "id=" + rUserProfile.cacheTime);
    r.nextScreen = rUserProfile.nextScreen;
    // The request returns to the top of the back stack, or to the main list when the stack is
    // empty.
    r.screen = (Displayable)(screenStack.isEmpty() ? mainList : screenStack.lastElement());
    // Draft text from the "msg" header is kept for the next form; it is null when the header is
    // absent.
    pendingText = h != null ? TextUtils.stringAt(h, 1) : null;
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
    updateMessageList(screen, vs, r);
    for (int iFriend = 0; iFriend < r.headers.size(); iFriend += 1) {
      String[] h = (String[])r.headers.elementAt(iFriend);
      if ("sg".equals(h[0])) {
        int online = TextUtils.intAt(h, 3);
        String s1 = TextUtils.stringAt(h, 4), s2 = TextUtils.stringAt(h, 5), status;
        // The two parts are joined with ", " only when both are non-empty; otherwise whichever
        // exists is used.
        status = (s1.length() > 0 && s2.length() > 0) ? (s1 + ", " + s2) : (s1 + s2);
        screen.append(TextUtils.stringAt(h, 2) + (status.length() > 0 ? ("\n" + status) : ""),
          icons[online == 2 ? 6 : online == 1 ? 5 : 7]);
        vs.entries.addElement(h);
      }
    }
    appendMessages(screen, vs, r,
      "Пока некого предложить. Укажите на сайте школу, вуз и работу — станет больше.");
  }

  private void showFriendActions(List friends, String[] friend) {
    // The title is cut to 30 characters.
    List actions = new List(TextUtils.truncate(TextUtils.stringAt(friend, 2), 30), List.IMPLICIT);
    final ViewState vs = createScreenState(actions, 21);
    vs.screen = friends;
    vs.height = TextUtils.intAt(friend, 1);
    vs.title = TextUtils.stringAt(friend, 2);
    String[] actionTitles = new String[] { "Дружить", "Профиль", "Скрыть" };
    // Icon numbers run parallel to actionTitles; entries hold the titles so handleFriendAction can
    // match on them.
    int[] actionIcons = new int[] { 20, 8, 7 };

    for (int i = 0; i < actionTitles.length; i += 1) {
      actions.append(actionTitles[i], icons[actionIcons[i]]);
      vs.entries.addElement(new String[]{ actionTitles[i] });
    }
    actions.setSelectCommand(selectCommand);
    actions.addCommand(backCommand);
    actions.setCommandListener(this);
    showScreen(actions);
  }
  
  private void handleFriendAction(List screen, ViewState vs, String command) {
    Displayable friends = vs.screen;
    // The action list is single-use, so its state is dropped before the action runs.
    screenStates.remove(screen);
    if ("Профиль".equals(command)) {
      Request r = newRequest(16, "user", "id=" + vs.height);
      r.cacheTime = vs.height;
      r.screen = friends;
      showWaiting(r);
    } else {
      // Any choice other than "Профиль" posts a friend action: "Скрыть" sends hide and everything
      // else sends add.
      Request r = newDataRequest(38, "friend", "id=" + vs.height
        + "&a=" + ("Скрыть".equals(command) ? "hide" : "add"));
      // Pointing nextScreen at the suggestion list makes the reply refresh that list in place.
      r.nextScreen = friends;
      r.screen = friends;
      showWaiting(r);
    }
  }
  
  private void loadAlbums(int userId, String title) {
    Request r = newRequest(18, "albums", userId != ownUserId ? ("u=" + userId) : "");
    r.cacheTime = userId;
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
      vs.height = r.cacheTime;
      if (r.cacheTime == ownUserId && hasMediaSupport()) {
        screen.addCommand(uploadCommand);
      }
    }
    // Albums are not paged, so the list and its entries are rebuilt from scratch on each response.
    screen.deleteAll();
    vs.entries.removeAllElements();
    
    for (int iAlbum = 0; iAlbum < r.headers.size(); iAlbum += 1) {
      String[] h = (String[])r.headers.elementAt(iAlbum);
      if ("a".equals(h[0])) {
        screen.append(TextUtils.stringAt(h, 2) + " (" + TextUtils.intAt(h, 3) + ")", icons[21]);
        vs.entries.addElement(h);
      }
    }
    // A placeholder row appears when no "a" headers arrive.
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
      vs.height = r.cacheTime;
      // Upload is offered only for a positive album owner id that matches albumOwnerId, and busy
      // marks that case.
      if (albumOwnerId == r.cacheTime && r.cacheTime > 0 && hasMediaSupport()) {
        vs.busy = true;
        screen.addCommand(uploadCommand);
      }
    }
    updateMessageList(screen, vs, r);
    for (int iPhoto = 0; iPhoto < r.headers.size(); iPhoto += 1) {
      String[] h = (String[])r.headers.elementAt(iPhoto);
      if ("p".equals(h[0])) {
        String text = TextUtils.stringAt(h, 2);
        // Numbering continues from the entries already held, so with 20 entries the next row reads
        // "Фото 21".
        screen.append("Фото " + (vs.entries.size() + 1)
          + (text.length() > 0 ? (": " + text) : ""), icons[9]);
        vs.entries.addElement(h);
      }
    }
    appendMessages(screen, vs, r, "В альбоме нет фото");
  }
  
  private void showPhoto(int photoId) {
    if (photoCanvas == null) {
      photoCanvas = new PhotoViewCanvas(this);
    }
    // Paging between photos keeps the same canvas, so it is pushed onto the stack only once.
    if (currentScreen != photoCanvas) {
      navigateTo(currentScreen, photoCanvas);
    }
    photoCanvas.showPhoto(photoId);
  }
  
  /** Command for displaying the current photo. */
  final void requestPhotoView(PhotoViewCanvas vs) {
    // Cancelled requests are dropped before the info and image requests for the new photo are
    // queued.
    requestQueue.removeCancelled();
    Request r = newRequest(20, "ph", "id=" + vs.index);
    r.cacheTime = vs.index;
    sendRequest(r);
    // The image is requested at the canvas width and image-area height, keyed by photo id through
    // cacheTime.
    Request rImage = newRequest(21, "img",  "p=" + vs.index
      + "&w=" + vs.getWidth() + "&h=" + vs.getImageAreaHeight());
    rImage.quick = true;
    rImage.cacheTime = vs.index;
    rImage.userData = vs;
    sendRequest(rImage);
  }
  
  /** Processes the response of the photo info request. */
  private void applyPhotoInfo(Request r) {
    String[] h = r.findHeader("f");
    // A reply is ignored when the canvas has already moved to another photo, so late responses
    // cannot overwrite the current one.
    if (photoCanvas != null && h != null
        && TextUtils.intAt(h, 1) == photoCanvas.index) {
      photoCanvas.prevIndex = TextUtils.intAt(h, 2);
      photoCanvas.nextIndex = TextUtils.intAt(h, 3);
      photoCanvas.position = TextUtils.intAt(h, 4);
      photoCanvas.total = TextUtils.intAt(h, 5);
      String url = TextUtils.stringAt(h, 6);
      photoCanvas.statusText = TextUtils.stringAt(h, 8);
      photoCanvas.likes = TextUtils.intAt(h, 9);
      photoCanvas.liked = (TextUtils.intAt(h, 10) == 1);
      int albumId = TextUtils.intAt(h, 11);
      photoCanvas.isMain = (TextUtils.intAt(h, 13) == 1);
      photoCanvas.repaint();
    }
  }

  final void loadPhotoComments(PhotoViewCanvas vs) {
    requestObject(1, vs.index, vs);
  }
  
  final void likePhoto(PhotoViewCanvas vs) {
    Request r = newRequest(12, "like", "");
    r.postData = "ot=1&id=" + vs.index;
    r.userData = vs;
    sendRequest(r);
  }
  
  private void loadImage(Object control, String photoUrl) {
    Request r = newRequest(21, "img", photoUrl);
    r.quick = true;
    r.userData = control;
    sendRequest(r);
  }
  
  /** Clears image fields in all inactive controls on screen list. */
  private void releaseImages() {
    // The canvas keeps its image only while it is the visible screen.
    if (photoCanvas != null && currentScreen != photoCanvas) {
      photoCanvas.image = null;
    }
    Enumeration allScreens = screenStates.keys();
    while (allScreens.hasMoreElements()) {
      Object screen;
      // Only forms other than the visible screen lose their images; the alt text marks where a
      // photo was.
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
    // The collector runs right away so the dropped images can be reclaimed.
    System.gc();
  }

}
