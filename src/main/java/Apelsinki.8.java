import java.io.IOException;
import java.util.Vector;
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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Главный класс MIDlet.
public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {
  // Интервалы проверки новых сообщений (в минутах) по пунктам настроек.
  private static int[] checkIntervalMinutes = {0, 2, 3, 5};
  private Display display;
  RequestWorker requestQueue;
  Image[] images = new Image[26];
  private Image image;
  private PhotoCanvas photoCanvas;
  List mainList;
  private Displayable waitScreen;
  private Request uploadReq;
  Displayable currentScreen;
  private Vector screenStack = new Vector();
  private String pendingText;
  private Displayable pendingScreen;
  private String pendingTitle;
  private Form settingsForm;
  private ChoiceGroup checkIntervalGroup;
  private ChoiceGroup notifyGroup;
  private ChoiceGroup imagesGroup;
  private ChoiceGroup notifyChoice;
  private StringItem infoItem;
  Displayable activeScreen;
  private int albumId;
  String photoPath;
  byte[] photoData;
  String photoName = "";
  long photoSize;
  private long uploadedBytes;
  private String pageKey;
  private int albumType;
  private String pendingCaption = "";
  private boolean pendingAsMain;
  private Vector albums;
  Form albumForm;
  ChoiceGroup albumChoice;
  private TextField captionField;
  TextField loginField;
  private ChoiceGroup mainPhotoGroup;
  private Form uploadForm;
  private Gauge uploadGauge;
  private StringItem uploadStatus;
  private int checkInterval = 2;
  private boolean notifyVibrate = true;
  private boolean notifySound = true;
  private boolean imagesLoad = true;
  private boolean moscowTime;
  private long totalPolledBytes;
  private long totalRefreshBytes;
  private Command backCommand = new Command("Назад", 2, 1);
  private Command cancelCommand = new Command("Отмена", 3, 2);
  private Command exitCommand = new Command("Выход", 7, 9);
  private Command logoutCommand = new Command("Выйти", "Выйти из профиля", 1, 8);
  private Command saveCommand = new Command("Сохранить", 4, 1);
  private Command feedCommand = new Command("Лента", 1, 5);
  private Command statusCommand = new Command("Статус", "Мой статус", 1, 2);
  private Command allFriendsCommand = new Command("Все друзья", 1, 2);
  private Command onlineCommand = new Command("На сайте", "Только на сайте", 1, 2);
  private Command suggestionsCommand = new Command("Вы знакомы?", "Возможно, вы знакомы", 1, 3);
  private Command dynamicCommand;
  private Command contextCommand;
  private Command itemCommand;
  private Command retryCommand = new Command("Повторить", 4, 1);
  private Command resetCommand = new Command("Сбросить", "Сбросить трафик", 1, 3);
  private Command openCommand = new Command("Открыть", 4, 1);
  private Command closeCommand = new Command("Закрыть", 2, 2);
  private Command profileCommand = new Command("Профиль", 1, 3);
  private Command makeMainCommand = new Command("Сделать главной", "Сделать главной", 1, 3);
  private Command loadCommand = new Command("Загрузить", 4, 1);

  // ====================== ЗАГРУЗКА ФОТО ======================

  // Форма загрузки фото с выбором альбома. Если список альбомов ещё не
  // получен, сначала запрашивает его (операция 32).
  final void showAlbumChooser() {
    // A null list means albums were never fetched or were reset after an upload; the reply arrives
    // in parseAlbums, which calls back here.
    if (albums == null) {
      Request req;
      (req = newRequest(32, "albums", "")).screen = activeScreen;
      showWaiting(req);
      return;
    }
    Form form = new Form("Загрузка фото");
    form.append(new StringItem("Фото:", new StringBuffer().append(photoName).append(", ")
        .append(TextUtils.formatKb(photoSize)).toString()));
    // One slot more than there are albums: the last entry is always "Новый альбом...", and
    // submitUploadForm treats the last index as "create a new album".
    String[] labels = new String[albums.size() + 1];
    int selected = 0;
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
    // Created every time but added to the form here only when no real albums exist; index 2 places
    // it right after the album choice.
    loginField = new TextField("Название нового альбома:", "", 100, TextField.ANY);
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
    if (albumChoice.size() == 1) albumForm.insert(2, loginField);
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
    // This fallback keeps the list non-empty, so showAlbumChooser sees a non-null list and does
    // not request it again.
    if (albums.size() == 0) {
      albums.addElement(new String[]{"0", "Личные фотографии"});
    }
    showAlbumChooser();
  }

  // Команда «Загрузить»: для нового альбома сначала создаёт его (операция 33),
  // иначе сразу начинает отправку в выбранный альбом.
  private void submitUploadForm() {
    pendingCaption = captionField.getString().trim();
    pendingAsMain = mainPhotoGroup.isSelected(0);
    int sel;
    if ((sel = albumChoice.getSelectedIndex()) == albumChoice.size() - 1) {
      String newTitle;
      // An empty title does not create an album; it opens a text box for the name instead.
      if ((newTitle = loginField.getString().trim()).length() == 0) {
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
    albumType = TextUtils.parseIntSafe(
        ((String[]) albums.elementAt(sel))[0]);
    startUpload();
  }

  private void startUpload() {
    // A fresh key for each upload, sent as "k=" with every chunk, so chunks of different uploads
    // are not mixed.
    pageKey = uniqueId();
    uploadedBytes = 0L;
    // The progress form is built once and reused by later uploads.
    if (uploadForm == null) {
      uploadForm = new Form("Отправка фото");
      uploadGauge = new Gauge(null, false, 100, 0);
      uploadStatus = new StringItem(null, "");
      uploadForm.append(uploadGauge);
      uploadForm.append(uploadStatus);
      uploadForm.append(new StringItem(null, "Можно не ждать у экрана — только не выходите из программы."));
      uploadForm.addCommand(cancelCommand);
      uploadForm.setCommandListener(this);
    }
    updateProgress();
    currentScreen = uploadForm;
    display.setCurrent(uploadForm);
    startUploadThread();
  }

  private void updateProgress() {
    // Multiplying before dividing in long keeps small fractions from truncating to 0, e.g. 8192 of
    // 32768 bytes gives 25. A zero size avoids division by zero and shows 0%.
    int pct = photoSize > 0L ? (int) ((uploadedBytes * 100L) / photoSize) : 0;
    uploadGauge.setValue(pct);
    uploadStatus.setText(new StringBuffer().append(photoName)
        .append("\nОтправлено ").append(TextUtils.formatKb(uploadedBytes)).append(" из ")
        .append(TextUtils.formatKb(photoSize)).append(" (").append(pct).append("%)").toString());
  }

  // Отправляет один кусок фото (из памяти или из файла) начиная с uploadedBytes
  // (операция 34).
  final void sendChunk() {
    byte[] chunk;
    try {
      if (photoData != null) {
        int n;
        // Chunks are at most 16384 bytes; the last one is the remainder, e.g. size 40000 at offset
        // 32768 sends 7232 bytes.
        chunk = new byte[n = (int) Math.min(16384L, photoSize - uploadedBytes)];
        System.arraycopy(photoData, (int) uploadedBytes, chunk, 0, n);
      } else {
        // The stream can only move forward, so the file is reopened if the server asks for an
        // earlier offset, and skipped ahead if it asks for a later one.
        if (!FileUtils.isOpen() || uploadedBytes < FileUtils.getPosition()) {
          // Файл не открыт или нужно вернуться назад: открываем заново с uploadedBytes.
          FileUtils.openAt(photoPath, uploadedBytes);
        } else if (uploadedBytes > FileUtils.getPosition()) {
          FileUtils.skipTo(uploadedBytes);
        }
        if ((chunk = FileUtils.readChunk()) == null) {
          throw new IOException("файл закончился раньше времени");
        }
      }
    } catch (SecurityException e) {
      closeUploadSource();
      showAlert("Нет разрешения читать файл. Разрешите программе доступ к файлам в настройках Java на телефоне.", activeScreen);
      return;
    } catch (Throwable e) {
      closeUploadSource();
      showAlert(new StringBuffer("Файл не читается: ").append(e.toString()).toString(), activeScreen);
      return;
    }
    Request req;
    (req = newRequest(34, "up",
        new StringBuffer("k=").append(this.pageKey)
            .append("&off=").append(uploadedBytes)
            .append("&sz=").append(photoSize)
            .append("&a=").append(albumType)
            .append(pendingCaption.length() > 0
                ? new StringBuffer("&c=").append(TextUtils.urlEncode(pendingCaption)).toString() : "")
            .append(pendingAsMain ? "&ava=1" : "")
            .toString())).body = chunk;
    // A long timeout and priority are used because each request carries up to 16 KB of data.
    req.timeoutMillis = 90000;
    req.priority = true;
    req.screen = activeScreen;
    uploadReq = req;
    // The progress form is brought back if the user navigated away while chunks are still being
    // sent.
    if (currentScreen != uploadForm) {
      currentScreen = uploadForm;
      display.setCurrent(uploadForm);
    }
    requestQueue.enqueue(req);
  }

  // Ответ «ph» — фото загружено, показываем его; иначе в «up» приходит
  // смещение, с которого отправляется следующий кусок.
  private void handleUploadReply(Request req) {
    String[] h;
    if ((h = req.findHeader("ph")) != null) {
      closeUploadSource();
      // Resetting the list makes the next upload fetch albums again, so a newly created album
      // shows up.
      albums = null;
      currentScreen = activeScreen;
      showPhoto(TextUtils.intAt(h, 1));
      showAlert(pendingAsMain ? "Фото загружено и стало главным" : "Фото загружено", photoCanvas);
      return;
    }
    // The next offset comes from the server's reply rather than from local counting. This lets it
    // ask to resend a range or to skip what it already has.
    uploadedBytes = TextUtils.intAt(req.findHeader("up"), 1);
    updateProgress();
    sendChunk();
  }

  private void startUploadThread() {
    new Thread(new RefreshTask(this)).start();
  }

  private void closeUploadSource() {
    // Close errors are ignored. Setting photoData to null drops the in-memory copy, so a later
    // upload reads from photoPath instead.
    try { if (photoPath != null) FileUtils.closeStream(); } catch (Throwable e) { /* ignore */ }
    photoData = null;
  }

  // Ответ на «сделать главным фото»: убирает команду с экрана, отмечает фото
  // как главное и показывает сообщение сервера.
  private void handleNotice(Request req) {
    String[] h = req.findHeader("msg");
    if (req.nextScreen instanceof Form) {
      ((Form) req.nextScreen).removeCommand(makeMainCommand);
      ViewState s;
      if ((s = getScreenState(req.nextScreen)) != null) s.visible = true;
    }
    // The canvas is marked main only when it shows the photo whose index matches the value stored
    // for the reply's screen.
    if (photoCanvas != null && getScreenState(req.nextScreen) != null
        && photoCanvas.index == getScreenState(req.nextScreen).height)
      photoCanvas.isMain = true;
    showAlert(h != null ? TextUtils.stringAt(h, 1) : "Главное фото обновлено",
        req.nextScreen != null ? req.nextScreen : currentScreen);
  }

  // ====================== НАСТРОЙКИ ======================

  private void showSettings() {
    if (settingsForm == null) {
      settingsForm = new Form("Настройки");
      checkIntervalGroup = new ChoiceGroup("Проверять новые сообщения:", ChoiceGroup.POPUP,
          new String[]{"Не проверять", "Каждые 2 минуты", "Каждые 3 минуты", "Каждые 5 минут"}, null);
      notifyGroup = new ChoiceGroup("При новом сообщении:", ChoiceGroup.MULTIPLE,
          new String[]{"Вибрация", "Звук"}, null);
      imagesGroup = new ChoiceGroup("Картинки:", ChoiceGroup.POPUP,
          new String[]{"Загружать", "Не загружать (экономия)"}, null);
      notifyChoice = new ChoiceGroup("Время сообщений:", ChoiceGroup.POPUP,
          new String[]{"Московское", "Как в телефоне"}, null);
      infoItem = new StringItem("Трафик GPRS:", "");
      settingsForm.append(checkIntervalGroup);
      settingsForm.append(notifyGroup);
      settingsForm.append(imagesGroup);
      settingsForm.append(notifyChoice);
      settingsForm.append(infoItem);
      settingsForm.addCommand(saveCommand);
      settingsForm.addCommand(backCommand);
      settingsForm.addCommand(resetCommand);
      settingsForm.addCommand(logoutCommand);
      settingsForm.setCommandListener(this);
    }
    // checkInterval is an index, not minutes. It must stay in step with these labels and with
    // checkIntervalMinutes, e.g. the default 2 means 3 minutes.
    checkIntervalGroup.setSelectedIndex(checkInterval, true);
    notifyGroup.setSelectedIndex(0, notifyVibrate);
    notifyGroup.setSelectedIndex(1, notifySound);
    imagesGroup.setSelectedIndex(imagesLoad ? 0 : 1, true);
    notifyChoice.setSelectedIndex(moscowTime ? 1 : 0, true);
    updateTrafficInfo();
    navigateTo(currentScreen, settingsForm);
  }

  private void updateTrafficInfo() {
    long rx = requestQueue.bytesReceived;
    long tx = requestQueue.bytesSent;
    infoItem.setText(new StringBuffer("за этот сеанс: ")
        .append(TextUtils.formatKb(rx + tx))
        .append("\n(принято ").append(TextUtils.formatKb(rx))
        .append(", отправлено ").append(TextUtils.formatKb(tx)).append(")")
        .append("\nвсего: ").append(TextUtils.formatKb(totalPolledBytes + totalRefreshBytes + rx + tx))
        .toString());
  }

  private void saveSettings() {
    checkInterval = checkIntervalGroup.getSelectedIndex();
    notifyVibrate = notifyGroup.isSelected(0);
    notifySound = notifyGroup.isSelected(1);
    imagesLoad = imagesGroup.getSelectedIndex() == 0;
    moscowTime = notifyChoice.getSelectedIndex() == 1;
    saveSettings2();
    startRefreshTimer();
    // The alert target is taken from the stack top before that entry is popped, so the alert
    // returns to the screen that was under the settings.
    screenStack.removeElement(settingsForm);
    showAlert("Настройки сохранены", screenStack.isEmpty() ? mainList : (Displayable) screenStack.lastElement());
    if (!screenStack.isEmpty()) screenStack.removeElementAt(screenStack.size() - 1);
  }

}
