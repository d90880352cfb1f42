/*
 * Shows one photo full-screen on a black background, with a top bar holding position, caption and
 * like count, a bottom bar of soft-key labels, and side arrows when neighbouring photos exist. The
 * fields are read on each repaint; showPhoto clears the image, loading text and neighbour ids,
 * repaints, and asks the app to display this canvas. Key presses move to a neighbour through
 * showPhoto, request the photo's details, send a like request, or go back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PhotoCanvas extends Canvas {
    int photoId;
    /**
     * A neighbour id of zero or less means there is no neighbour, so its arrow is not drawn and
     * its key does nothing.
     */
    int prevId;
    int nextId;
    int index;
    int total;
    int likes;
    boolean liked;
    String caption = "";
    /**
     * While null, paint shows loadingText, or the default message when that is null too.
     */
    Image image;
    String loadingText;
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Apelsinki app;

    PhotoCanvas(Apelsinki app) {
        this.app = app;
        this.setFullScreenMode(true);
    }

    final void showPhoto(int photoId) {
        this.photoId = photoId;
        this.image = null;
        this.loadingText = null;
        // Neighbour ids are zeroed so arrows and navigation stay off until they are set again for
        // the new photo.
        this.nextId = 0;
        this.prevId = 0;
        this.repaint();
        this.app.showScreen(this);
    }

    protected final void sizeChanged(int width, int height) {
        this.repaint();
    }

    protected final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setFont(this.font);
        int fontHeight = this.font.getHeight();
        if (this.image != null) {
            // The image is drawn first, so the bars painted afterwards cover its top and bottom
            // edges.
            graphics.drawImage(this.image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.setColor(13421772);
            String message = "Загрузка фото...";
            if (this.loadingText != null) {
                message = this.loadingText;
            }

            graphics.drawString(message, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, fontHeight + 2);
        graphics.fillRect(0, height - fontHeight - 2, width, fontHeight + 2);
        graphics.setColor(15759360);
        graphics.fillRect(0, fontHeight + 2, width, 1);
        graphics.fillRect(0, height - fontHeight - 3, width, 1);
        String likesText = "Нрав.: " + this.likes;
        graphics.setColor(this.liked ? 16752704 : 13421772);
        graphics.drawString(likesText, width - 2, 1, Graphics.TOP | Graphics.RIGHT);
        String title = "";
        if (this.total > 0) {
            // With total 0 there is no position prefix; index 3 and total 10 give "3/10 " before
            // the caption.
            title = this.index + "/" + this.total + " ";
        }

        title = title + this.caption;
        // Width left for the title after the likes text and an 8-pixel gap. The trim below stops
        // at one character, so that character can still overflow.
        int maxTitleWidth = width - 8 - this.font.stringWidth(likesText);

        // Trim the title until it fits beside the likes
        while (title.length() > 1 && this.font.stringWidth(title) > maxTitleWidth) {
            title = title.substring(0, title.length() - 1);
        }

        graphics.setColor(16777215);
        graphics.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
        String leftLabel = this.liked ? "Не нравится" : "Нравится";
        // The short label is used when the full label, the text "Инфо Назад" and 16 pixels of
        // padding are wider than the screen.
        if (this.font.stringWidth(leftLabel) + this.font.stringWidth("Инфо Назад") + 16 > width) {
            leftLabel = this.liked ? "Не нрав." : "Нрав.";
        }

        graphics.drawString(leftLabel, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("Назад", width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        // Same width test as above, still using the chosen label, so on narrow screens the centre
        // label is left out and only two labels show.
        if (this.font.stringWidth(leftLabel) + this.font.stringWidth("Инфо Назад") + 16 <= width) {
            graphics.setColor(16761466);
            graphics.drawString("Инфо", width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }

        graphics.setColor(15759360);
        int midY = height / 2;
        if (this.prevId > 0) {
            graphics.fillTriangle(2, midY, 9, midY - 7, 9, midY + 7);
        }

        if (this.nextId > 0) {
            graphics.fillTriangle(width - 3, midY, width - 10, midY - 7, width - 10, midY + 7);
        }

    }

    // Returns 1 for the left soft key, 2 for the right soft key, 0 otherwise
    private int keyRole(int keyCode) {
        // The listed key codes are mapped first; other keys fall back to matching their key name.
        if (keyCode != -6 && keyCode != -21 && keyCode != 21) {
            if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
                String keyName = "";

                try {
                    // If getKeyName throws, the name stays empty and the key gets role 0.
                    keyName = this.getKeyName(keyCode).toUpperCase();
                } catch (Throwable e) {
                }

                if (keyName.indexOf("SOFT1") < 0 && keyName.indexOf("SOFT 1") < 0
                        && keyName.indexOf("LEFT SOFT") < 0 && !keyName.equals("LSK")) {
                    if (keyName.indexOf("SOFT2") < 0 && keyName.indexOf("SOFT 2") < 0
                            && keyName.indexOf("RIGHT SOFT") < 0 && !keyName.equals("RSK")) {
                        return 0;
                    }
                    return 2;
                }
                return 1;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    protected final void keyPressed(int keyCode) {
        int gameAction = 0;

        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Throwable e) {
        }

        int role = this.keyRole(keyCode);
        // A soft key may also map to a game action, so that action is dropped to stop it
        // navigating.
        if (role != 0) {
            gameAction = 0;
        }

        // && binds tighter than ||, so KEY_NUM4 goes to the previous photo whatever its role.
        if (role == 0 && gameAction == LEFT || keyCode == KEY_NUM4) {
            if (this.prevId > 0) {
                this.showPhoto(this.prevId);
            }

        } else if (role == 0 && gameAction == RIGHT || keyCode == KEY_NUM6) {
            if (this.nextId > 0) {
                this.showPhoto(this.nextId);
            }

        } else {
            if (role == 0 && gameAction == FIRE || keyCode == KEY_NUM5) {
                // Sends request type 1 for the current photo id, passing this canvas to the app.
                this.app.requestObject(1, this.photoId, this);
            } else if (role == 1 || keyCode == KEY_STAR) {
                Request request = this.app.newRequest(12, "like", "");
                // The like request is built with type 12 and posts ot=1 and the photo id, with
                // this canvas attached as userData.
                request.postData = "ot=1&id=" + this.photoId;
                request.userData = this;
                this.app.sendRequest(request);
            } else if (role == 2 || keyCode == -8 || keyCode == -11 || keyCode == -12 || keyCode == KEY_POUND
                    || keyCode == KEY_NUM0) {
                this.app.goBack();
            }
        }
    }
}
