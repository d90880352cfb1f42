import java.util.Vector;
import javax.microedition.lcdui.Choice;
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

/**
 * MIDlet that drives the screens and commands and also receives item commands from the comment
 * items it builds.
 */
public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {

  private static int[] offsets = {
     0, 2, 3, 5 };

  private Display display;
  Image[] icons = new Image[26];
  private Image image;
  SplashScreen network;
  private PhotoViewCanvas photoCanvas;
  List mainList;
  Displayable currentScreen;
  private Vector screenStack = new Vector();
  private Form commentForm;
  private TextField inputField;
  private TextField searchField;
  private TextField linkField;
  private String sortMode;
  private int retryCount;
  private Displayable commentReturnScreen;
  private String pendingText;
  private String pageTitle;
  private boolean notifyVibrate = true;
  private int[] counters = new int[8];
  private Command cancelCommand  = new Command("Отмена", Command.CANCEL, 2);
  private Command likeCommand  = new Command("Нравится", Command.SCREEN, 2);
  private Command dislikeCommand  = new Command("Не нравится", Command.SCREEN, 2);
  private Command exitCommand  = new Command("Выход", Command.EXIT, 9);
  private Command saveCommand  = new Command("Сохранить", Command.OK, 1);
  private Command photosCommand  = new Command("Фотографии", Command.SCREEN, 3);
  private Command friendsCommand  = new Command("Друзья", Command.SCREEN, 4);
  private Command feedCommand  = new Command("Лента", Command.SCREEN, 5);
  private Command statusCommand  = new Command("Статус", "Мой статус", Command.SCREEN, 2);
  private Command allFriendsCommand  = new Command("Все друзья", Command.SCREEN, 2);
  private Command onSiteCommand  = new Command("На сайте", "Только на сайте", Command.SCREEN, 2);
  private Command firstCommand;
  private Command secondCommand;
  private Command thirdCommand;
  private int commandIndex;
  private Command deleteCommand  = new Command("Удалить", Command.ITEM, 3);
  private Command earlierCommand  = new Command("Ранее", "Показать ранее", Command.SCREEN, 7);
  private Command deleteCommentCommand  = new Command("Удалить", "Удалить комментарий", Command.SCREEN, 8);
  private Command editCommentCommand  = new Command("Изм. комм.", "Изменить комментарий", Command.SCREEN, 8);
  private Command commentCommand  = new Command("Коммент.", "Комментировать", Command.ITEM, 1);
  private Command editCommand  = new Command("Изменить", Command.ITEM, 2);

  /**
   * Builds the likes caption. For example, count 3 liked by the user gives "Вам и ещё 2 нравится",
   * and count 0 not liked gives "Пока никому не понравилось".
   */
  private static String likesText(int count, boolean byUser) {
    if(byUser) {
      return count > 1 ? new StringBuffer("Вам и ещё ").append(count - 1).append(" нравится").toString() : "Вам нравится";
    }
    return count > 0 ? "Нравится: " + count : "Пока никому не понравилось";
  }

  /**
   * Inserts the "k" comment items at index, in header order, and returns the last one inserted, or
   * null if there were none. The "more" header field 1 is the count of older comments not yet
   * shown.
   */
  private Item addMessageItems(Form form, ViewState viewState, Request request, int index) {
    Item result = null;
    String[] more = request.findHeader("more");
    int hidden = more != null ? TextUtils.intAt(more, 1) : 0;
    // The old header item is deleted only if it actually sits at index, so a stale reference
    // cannot remove some other item.
    if(viewState.headerItem != null && index < form.size() && form.get(index) == viewState.headerItem) {
      form.delete(index);
    }
    viewState.headerItem = null;
    if(hidden > 0) {
      viewState.headerItem = createEarlierItem();
      // index++ places the comments after the "earlier" item rather than before it.
      form.insert(index++, viewState.headerItem);
      form.addCommand(earlierCommand);
    } else {
      form.removeCommand(earlierCommand);
    }
    viewState.y = hidden;
    for(int i = 0; i < request.headers.size(); i++) {
      String[] fields = (String[]) request.headers.elementAt(i);
      if(!"k".equals(fields[0])) {
        continue;
      }
      Item item = new StringItem(new StringBuffer().append(TextUtils.stringAt(fields, 3)).append(", ").append(TextUtils.stringAt(fields, 4)).append(":").toString(), TextUtils.stringAt(fields, 5));
      // left-aligned, on a line of its own
      item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
      if(viewState.busy) {
        item.setDefaultCommand(commentCommand);
      }
      if(TextUtils.intAt(fields, 6) == 1) {
        item.addCommand(deleteCommand);
        // cache maps the item to its comment id from field 1, so item commands can find which
        // comment they act on.
        viewState.cache.put(item, new Integer(TextUtils.intAt(fields, 1)));
        viewState.items.addElement(new String[] {
           TextUtils.stringAt(fields, 1), TextUtils.stringAt(fields, 3), TextUtils.stringAt(fields, 5) });
        form.addCommand(deleteCommentCommand);
      }
      if(TextUtils.intAt(fields, 7) == 1) {
        item.addCommand(editCommand);
        viewState.cache.put(item, new Integer(TextUtils.intAt(fields, 1)));
        viewState.queue.addElement(new String[] {
           TextUtils.stringAt(fields, 1), TextUtils.stringAt(fields, 3), TextUtils.stringAt(fields, 5) });
        form.addCommand(editCommentCommand);
      }
      item.setItemCommandListener(this);
      // Advancing index keeps the comments in the same order as the headers.
      form.insert(index++, item);
      result = item;
    }

    return result;
  }

  private void requestComments(int messageId, Displayable nextScreen) {
    Request request = newRequest(41, "cget", "id=" + messageId);
    request.nextScreen = nextScreen;
    request.screen = nextScreen;
    showWaiting(request);
  }

  /**
   * Does nothing without a "tp" header. Field 5 equal to 2 marks a moderator edit, which changes
   * the title and adds a notice.
   */
  private void showTopicForm(Request request) {
    String[] fields = request.findHeader("tp");
    if(fields == null) {
      return;
    }
    Form form = new Form(TextUtils.intAt(fields, 5) == 2 ? "Тема (модератор)" : "Изменить тему");
    try {
      inputField = new TextField("Название", TextUtils.stringAt(fields, 2), 150, TextField.ANY);
      String topicText = TextUtils.stringAt(fields, 3);
      // The capacity is at least 3000 but grows to fit longer text.
      searchField = new TextField("Текст", topicText, Math.max(topicText.length(), 3000), TextField.ANY);
      linkField = new TextField("Ссылка", TextUtils.stringAt(fields, 4), 500, TextField.URL);
    } catch(IllegalArgumentException ignore) {
      showAlert("Текст темы слишком длинный для редактирования на телефоне", request.screen);
      return;
    }
    // The original link is kept so saveTopic can tell whether it changed.
    sortMode = TextUtils.stringAt(fields, 4);
    form.append(inputField);
    form.append(searchField);
    form.append(linkField);
    if(TextUtils.intAt(fields, 5) == 2) {
      form.append(new StringItem(null, "У темы будет пометка «изменено модератором»."));
    }
    form.addCommand(saveCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    commentForm = form;
    // retryCount holds the topic id from field 1, which saveTopic sends as id=.
    retryCount = TextUtils.intAt(fields, 1);
    commentReturnScreen = request.nextScreen;
    currentScreen = form;
    display.setCurrent(form);
  }

  /**
   * The title must be non-empty after trimming. The text is sent untrimmed.
   */
  private void saveTopic() {
    String topic = inputField.getString().trim();
    if(topic.length() == 0) {
      showAlert("Укажите название темы", commentForm);
      return;
    }
    String link = linkField.getString().trim();
    // the link is only sent when it was changed
    Request request = newDataRequest(40, "topicedit", new StringBuffer().append("id=")
        .append(retryCount)
        .append("&title=").append(TextUtils.urlEncode(topic))
        .append("&text=").append(TextUtils.urlEncode(searchField.getString()))
        .append(link.equals(sortMode) ? "" : "&link=" + TextUtils.urlEncode(link)).toString());
    request.nextScreen = commentReturnScreen;
    request.screen = commentForm;
    showWaiting(request);
  }

  /**
   * Re-renders the comments in place of the "earlier" item. Nothing happens if the screen has no
   * state or the item is no longer on the form.
   */
  private void removeComment(Request request) {
    Form form = (Form) request.nextScreen;
    ViewState viewState = getScreenState(form);
    if(viewState == null || viewState.headerItem == null) {
      return;
    }
    int headerIndex = -1;
    for(int i = 0; i < form.size(); i++) {
      if(form.get(i) == viewState.headerItem) {
        headerIndex = i;
      }
    }

    if(headerIndex < 0) {
      return;
    }
    // addMessageItems deletes the header at this index and inserts the new items there.
    addMessageItems(form, viewState, request, headerIndex);
    showScreen(form);
  }

  private void sendComment(Displayable screen, String comment) {
    ViewState viewState = getScreenState(screen);
    if(viewState == null) {
      goBack();
      return;
    }
    Request request = newRequest(9, "obj", new StringBuffer().append("ot=").append(viewState.x).append("&id=").append(viewState.height).toString());
    request.nextScreen = screen;
    // When the stack is empty, mainList is used as the fallback screen.
    request.screen = (Displayable) (screenStack.isEmpty() ? mainList : screenStack.lastElement());
    request.userData = "last";
    // The comment text is held until the "obj" reply arrives.
    pendingText = comment;
    showWaiting(request);
  }

  private void sendLike(Displayable screen) {
    ViewState viewState = getScreenState(screen);
    if(viewState == null) {
      return;
    }
    // Sent directly, without the waiting screen. The ids go in postData rather than the URL.
    Request request = newRequest(12, "like", "");
    request.postData = new StringBuffer().append("ot=").append(viewState.x).append("&id=").append(viewState.height).toString();
    request.nextScreen = screen;
    sendRequest(request);
  }

  private void updateLikeState(Request request) {
    String[] fields = request.findHeader("like");
    boolean liked = TextUtils.intAt(fields, 1) == 1;
    int likeCount = TextUtils.intAt(fields, 2);
    // The null check matters because a null userData would otherwise match a null photoCanvas.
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
    viewState.loaded = liked;
    viewState.offset = likeCount;
    if(viewState.footerItem != null) {
      viewState.footerItem.setText(likesText(likeCount, liked));
    }

    // Both commands are removed so that only the one opposite to the current state remains.
    form.removeCommand(likeCommand);
    form.removeCommand(dislikeCommand);
    form.addCommand(liked ? dislikeCommand : likeCommand);
  }

  private void vibrate(boolean liked) {
    if(!notifyVibrate) {
      return;
    }
    try {
      // A like gives a longer pulse (150 ms) than an unlike (60 ms). Throwable is caught so a
      // failed vibration never interrupts the update.
      display.vibrate(liked ? 150 : 60);
    } catch(Throwable ignore) {
    }
  }

  private void showDiscussions(Request request) {
    // "&f=1" selects section 2, "&nw=1" selects section 1, and anything else selects 0. The f
    // check comes first and wins if both are present.
    int section = request.url.indexOf("&f=1") > 0 ? 2 : request.url.indexOf("&nw=1") > 0 ? 1 : 0;
    // A list passed in nextScreen is reused, and its state is created only the first time.
    List list = request.nextScreen != null ? (List) request.nextScreen : new List("Обсуждения", Choice.IMPLICIT);
    ViewState viewState = getScreenState(list);
    if(viewState == null) {
      viewState = createScreenState(list, 5);
      showScreen(list);
    }
    // pageSize stores the section so markCommentRead can redraw the matching filter commands.
    viewState.pageSize = section;
    String[] counters = request.findHeader("dn");
    if(counters != null) {
      this.counters[1] = TextUtils.intAt(counters, 1);
      commandIndex = TextUtils.intAt(counters, 2);
      updateSectionList();
    }
    setFilterCommands(list, section);
    updateMessageList(list, viewState, request);
    int selected = -1;
    for(int i = 0; i < request.headers.size(); i++) {
      String[] fields = (String[]) request.headers.elementAt(i);
      if(!"d".equals(fields[0])) {
        continue;
      }
      // Remembers the first discussion that has unread comments (field 4).
      if(selected < 0 && TextUtils.intAt(fields, 4) > 0) {
        selected = list.size();
      }

      list.append(buildDiscussionLabel(fields), icons[TextUtils.intAt(fields, 4) > 0 ? 24 : 3]);
      viewState.entries.addElement(fields);
    }
    appendMessages(list, viewState, request, section == 2 ? "Друзья пока ничего не обсуждают." : section == 1 ? "Новых комментариев нет." : "Обсуждений пока нет. Они появятся, когда вы прокомментируете фото или запись.");
    // The selection jumps only when request.flags is at most 1.
    if(request.flags <= 1 && selected >= 0) {
      list.setSelectedIndex(selected, true);
    }
  }

  /**
   * Example label: "Title (+3)" when 3 comments are unread, followed by a second line "author:
   * text". The title is truncated to 40 and the text to 34. The second line appears only when
   * field 7 is non-empty.
   */
  private static String buildDiscussionLabel(String[] fields) {
    int unread = TextUtils.intAt(fields, 4);
    return new StringBuffer().append(TextUtils.truncate(TextUtils.stringAt(fields, 3), 40)).append(unread > 0 ? new StringBuffer().append(" (+").append(unread).append(")").toString() : "").append(TextUtils.stringAt(fields, 7).length() > 0 ? new StringBuffer().append("\n").append(TextUtils.stringAt(fields, 5)).append(": ").append(TextUtils.truncate(TextUtils.stringAt(fields, 7), 34)).toString() : "").toString();
  }

  /**
   * A command's label cannot change after creation, so all three are rebuilt with fresh counts and
   * the old ones removed first. The current section's command is left out.
   */
  private void setFilterCommands(List list, int section) {
    if(firstCommand != null) {
      list.removeCommand(firstCommand);
      list.removeCommand(secondCommand);
      list.removeCommand(thirdCommand);
    }
    String newCount = new StringBuffer().append("Новые").append(counters[1] > 0 ? new StringBuffer().append(" (").append(counters[1]).append(")").toString() : "").toString();
    String friendCount = new StringBuffer().append("Друзей").append(commandIndex > 0 ? new StringBuffer().append(" (").append(commandIndex).append(")").toString() : "").toString();
    firstCommand = new Command("Все", "Все обсуждения", Command.SCREEN, 2);
    secondCommand = new Command(newCount, new StringBuffer().append("Новые").append(counters[1] > 0 ? new StringBuffer().append(" (").append(counters[1]).append(")").toString() : "").toString(), Command.SCREEN, 2);
    thirdCommand = new Command(friendCount, new StringBuffer().append("Обсуждения друзей").append(commandIndex > 0 ? new StringBuffer().append(" (").append(commandIndex).append(")").toString() : "").toString(), Command.SCREEN, 2);
    if(section != 0) {
      list.addCommand(firstCommand);
    }
    if(section != 1) {
      list.addCommand(secondCommand);
    }
    if(section != 2) {
      list.addCommand(thirdCommand);
    }
    list.setTitle(new StringBuffer().append("Обсуждения: ").append(section == 2 ? friendCount : section == 1 ? newCount : "Все").toString());
  }

  private void markCommentRead(Displayable screen, int kind, int id) {
    ViewState viewState = screen instanceof List ? getScreenState(screen) : null;
    // Only lists whose state width is 5 are handled.
    if(viewState == null || viewState.width != 5) {
      return;
    }
    List list = (List) screen;
    for(int i = 0; i < viewState.entries.size(); i++) {
      String[] fields = (String[]) viewState.entries.elementAt(i);
      // Matches on kind (field 1) and id (field 2), and only while the entry still counts as
      // unread.
      if(TextUtils.intAt(fields, 1) != kind || TextUtils.intAt(fields, 2) != id || TextUtils.intAt(fields, 4) <= 0) {
        continue;
      }
      fields[4] = "0";
      list.set(i, buildDiscussionLabel(fields), icons[3]);
      // Counters are clamped at 0 so repeated reads never drive them negative.
      counters[1] = Math.max(0, counters[1] - 1);
      // The friends counter also drops when viewing the friends section or when field 8 is 1.
      if(viewState.pageSize == 2 || TextUtils.intAt(fields, 8) == 1) {
        commandIndex = Math.max(0, commandIndex - 1);
      }
      updateSectionList();
      setFilterCommands(list, viewState.pageSize);
      // Only the first matching entry is updated.
      return;
    }
  }

  private void showNotifications(Request request) {
    List list = request.nextScreen != null ? (List) request.nextScreen : new List("Оповещения", Choice.IMPLICIT);
    ViewState viewState = getScreenState(list);
    if(viewState == null) {
      viewState = createScreenState(list, 6);
      showScreen(list);
    }
    updateMessageList(list, viewState, request);
    for(int i = 0; i < request.headers.size(); i++) {
      String[] fields = (String[]) request.headers.elementAt(i);
      if(!"n".equals(fields[0])) {
        continue;
      }
      list.append(new StringBuffer().append(TextUtils.truncate(TextUtils.stringAt(fields, 3), 110)).append("\n").append(TextUtils.stringAt(fields, 2)).toString(), icons[TextUtils.intAt(fields, 4) == 1 ? 24 : 4]);
      viewState.entries.addElement(fields);
    }
    appendMessages(list, viewState, request, "Оповещений нет.");
    // Viewing the list clears the notification counter.
    counters[2] = 0;
    updateSectionList();
  }

  private void showGuests(Request request) {
    List list = request.nextScreen != null ? (List) request.nextScreen : new List("Гости", Choice.IMPLICIT);
    ViewState viewState = getScreenState(list);
    if(viewState == null) {
      viewState = createScreenState(list, 11);
      showScreen(list);
    }
    updateMessageList(list, viewState, request);
    for(int i = 0; i < request.headers.size(); i++) {
      String[] fields = (String[]) request.headers.elementAt(i);
      if(!"g".equals(fields[0])) {
        continue;
      }
      int rights = TextUtils.intAt(fields, 4);
      String statusText = TextUtils.stringAt(fields, 6);
      // The icon depends on field 4: 2 shows icon 6, 1 shows icon 5, and anything else shows icon
      // 7.
      list.append(new StringBuffer().append(TextUtils.stringAt(fields, 2)).append(TextUtils.intAt(fields, 5) == 1 ? " (новый)" : "").append("\n").append(TextUtils.stringAt(fields, 3)).append(statusText.length() > 0 ? new StringBuffer().append(", ").append(statusText).toString() : "").toString(), icons[rights == 2 ? 6 : rights == 1 ? 5 : 7]);
      viewState.entries.addElement(fields);
    }
    appendMessages(list, viewState, request, "Вашу страницу пока никто не смотрел.");
    // Viewing the list clears the guest counter.
    counters[3] = 0;
    updateSectionList();
  }

}
