/*
 * A full-screen viewer for one photo. showPhoto clears the image and the neighbour indices,
 * repaints a loading placeholder, and passes this canvas to the controller's requestPhotoView,
 * whose results are read back from the package-visible fields. paint draws the photo centred on
 * black, then covers it with a header and a footer bar showing likes, position, caption, key
 * labels and arrows for neighbours. keyPressed maps arrows, number keys and soft keys to moving
 * between photos, comments, liking and going back through the controller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PhotoViewCanvas
  extends Canvas
{
  /**
   * Every request passes this canvas to the controller, so the state it works from lives in the
   * fields below.
   */
  private final Apelsinki controller;
  int index;
  int prevIndex;
  int nextIndex;
  int position;
  int total;
  int likes;
  boolean liked;
  boolean isMain;
  String caption = "";
  Image image;
  String loadingText;
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  PhotoViewCanvas(Apelsinki controller)
  {
    this.controller = controller;
    setFullScreenMode(true);
  }
  
  /**
   * Each bar takes fh + 2 pixels plus a 1-pixel orange line; with h = 320 and fh = 16 this gives
   * 320 - 38 = 282.
   */
  final int getImageAreaHeight()
  {
    return getHeight() - 2 * (font.getHeight() + 3);
  }
  
  final void showPhoto(int absIndex)
  {
    index = absIndex;
    // A null image with null loadingText makes paint show the default loading text until new data
    // arrives.
    image = null;
    loadingText = null;
    isMain = false;
    // Zero means there is no neighbour, which hides the arrows and blocks navigation until
    // requestPhotoView sets real indices.
    nextIndex = 0;
    prevIndex = 0;
    repaint();
    controller.requestPhotoView(this);
  }
  
  protected final void sizeChanged(int w, int h)
  {
    repaint();
  }
  
  protected final void paint(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    
    g.setFont(font);
    int fh = font.getHeight();
    if (image != null) {
      // The image is not scaled; the bars drawn after it hide any overflow at the top and bottom.
      g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    } else {
      g.setColor(13421772);
      g.drawString(loadingText != null ? loadingText : "Загрузка фото...", 
        w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
    }
    
    g.setColor(0);
    g.fillRect(0, 0, w, fh + 2);
    g.fillRect(0, h - fh - 2, w, fh + 2);
    
    g.setColor(15759360);
    g.fillRect(0, fh + 2, w, 1);
    g.fillRect(0, h - fh - 3, w, 1);
    
    String likesText = new StringBuffer("Нрав.: ").append(likes).toString();
    g.setColor(liked ? 16752704 : 13421772);
    g.drawString(likesText, w - 2, 1, Graphics.TOP | Graphics.RIGHT);
    
    String leftText = (total > 0 ? new StringBuffer().append(position).append("/").append(total).append(" ").toString() : "") + (isMain ? "главное " : "") + caption;
    // The 8 pixels leave margins around the likes text; the loop then trims one character at a
    // time but keeps at least one.
    int maxTextWidth = w - 8 - font.stringWidth(likesText);
    while (leftText.length() > 1 && font.stringWidth(leftText) > maxTextWidth)
      leftText = leftText.substring(0, leftText.length() - 1);
    g.setColor(16777215);
    g.drawString(leftText, 2, 1, Graphics.TOP | Graphics.LEFT);
    
    String likeAction = liked ? "Не нравится" : "Нравится";
    // The full label is shortened when it plus the centred Info and right Back labels plus 16
    // pixels of gaps would not fit.
    if (font.stringWidth(likeAction) + font.stringWidth("Инфо Назад") + 16 > w)
      likeAction = liked ? "Не нрав." : "Нрав.";
    g.drawString(likeAction, 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("Назад", w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
    // Checked again with the possibly shortened label, so Info is left out when even the short
    // form does not fit.
    if (font.stringWidth(likeAction) + font.stringWidth("Инфо Назад") + 16 <= w) {
      g.setColor(16761466);
      g.drawString("Инфо", w / 2, h - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    g.setColor(15759360);
    int cy = h / 2;
    if (prevIndex > 0) g.fillTriangle(2, cy, 9, cy - 7, 9, cy + 7);
    if (nextIndex > 0) g.fillTriangle(w - 3, cy, w - 10, cy - 7, w - 10, cy + 7);
  }
  
  // Returns 1 for the left soft key, 2 for the right soft key, 0 otherwise.
  private int getSoftKeyType(int keyCode)
  {
    if ((keyCode == -6) || (keyCode == -21) || (keyCode == 21))
      return 1;
    if ((keyCode == -7) || (keyCode == -22) || (keyCode == 22)) {
      return 2;
    }
    // getKeyName may throw for unknown codes; the name then stays empty and no name test matches,
    // giving 0.
    String name = "";
    try {
      name = getKeyName(keyCode).toUpperCase();
    } catch (Throwable ignored) {
    }
    if ((name.indexOf("SOFT1") >= 0) || (name.indexOf("SOFT 1") >= 0) || (name.indexOf("LEFT SOFT") >= 0) || (name.equals("LSK"))) {
      return 1;
    }
    if ((name.indexOf("SOFT2") >= 0) || (name.indexOf("SOFT 2") >= 0) || (name.indexOf("RIGHT SOFT") >= 0) || (name.equals("RSK"))) {
      return 2;
    }
    return 0;
  }
  
  protected final void keyPressed(int keyCode)
  {
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (Throwable ignored) {
    }
    int soft = getSoftKeyType(keyCode);
    // Some devices report soft keys as game actions, so a soft key must not also move between
    // photos or open comments.
    if (soft != 0) action = 0;
    // The number keys work even when soft is nonzero, since they are tested without it.
    if (((soft == 0) && (action == LEFT)) || (keyCode == KEY_NUM4)) {
      if (prevIndex > 0) showPhoto(prevIndex);
    } else if (((soft == 0) && (action == RIGHT)) || (keyCode == KEY_NUM6)) {
      if (nextIndex > 0) showPhoto(nextIndex);
    } else if (((soft == 0) && (action == FIRE)) || (keyCode == KEY_NUM5)) {
      controller.loadPhotoComments(this);
    } else if ((soft == 1) || (keyCode == KEY_STAR)) {
      controller.likePhoto(this);
    } else if ((soft == 2) || (keyCode == -8) || (keyCode == -11) || (keyCode == -12) || (keyCode == KEY_POUND) || (keyCode == KEY_NUM0)) {
      controller.goBack();
    }
  }
}
