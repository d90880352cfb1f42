import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Apelsinki extends MIDlet implements CommandListener, ItemCommandListener {

    private Display display;

    Image icons[]=new Image[26];

    private Image image;

    private PhotoCanvas photoCanvas;
    
    List mainList;
    
    private Displayable previousScreen;

    Displayable currentScreen;
    
    private TextBox textBox;

    private String errorText;

    private int editKind;

    private int messageId;

    private int replyTo;

    private Displayable chatScreen;

    private Displayable pendingScreen;

    private String originalText="";

    private static int []offsets={0,2,3,5};

    private boolean busy;

    private String pendingText;

    private String pageTitle;

    private boolean imagesLoad=true;

    private int ownUserId;

    private Command backCommand=new Command("Назад",Command.BACK,1);

    private Command refreshCommand=new Command("Обновить",Command.SCREEN,6);

    private Command sendCommand=new Command("Отправить",Command.OK,1);

    private Command cancelCommand=new Command("Отмена",Command.CANCEL,2);
    
    private Command likeCommand=new Command("Нравится",Command.SCREEN,2);

    private Command dislikeCommand=new Command("Не нравится",Command.SCREEN,2);

    private Command commentCommand2=new Command("Коммент.","Комментировать",Command.SCREEN,1);

    private Command authorCommand=new Command("Автор",Command.SCREEN,4);

    private Command exitCommand=new Command("Выход",Command.EXIT,9);

    private Command loginCommand=new Command("Войти",Command.OK,1);

    private Command saveCommand=new Command("Сохранить",Command.OK,1);

    private Command feedCommand=new Command("Лента",Command.SCREEN,5);

    private Command openPhotoCommand=new Command("Открыть фото",Command.ITEM,1);

    private Command earlierCommand=new Command("Ранее","Показать ранее",Command.SCREEN,7);

    private Command deleteCommentCommand=new Command("Удалить","Удалить комментарий",Command.SCREEN,8);

    private Command editCommentCommand=new Command("Изм. комм.","Изменить комментарий",Command.SCREEN,8);

    private Command editTopicCommand=new Command("Изм. тему","Изменить тему",Command.SCREEN,5);
    
    private Command clearCommand=new Command("Очистить",Command.SCREEN,3);

    private Command photoCommand=new Command("Фото","Открыть фото",Command.SCREEN,3);

    private Command newStatusCommand=new Command("Статус","Новый статус",Command.SCREEN,1);

    private Command makeMainCommand=new Command("Сделать главной","Сделать главной",Command.SCREEN,3);

    private void forwardMessage(Request request) {
        // A next screen whose state has width 2 is refetched in place with "msgs", keeping the
        // same target screens. Any other case goes through requestMessages.
        if (request.nextScreen!=null&&getScreenState(request.nextScreen)!=null&&getScreenState(request.nextScreen).width==2) {
            Request request1=newRequest(5,"msgs","u="+request.cacheTime);
            request1.nextScreen=request.nextScreen;
            request1.cacheTime=request.cacheTime;
            request1.screen=request.screen;
            showWaiting(request1);
        } else {
            requestMessages(request.cacheTime,request.screen);
        }
    }

    // Kinds 28, 30 and 42 edit existing text and are saved; the others are sent as new text.
    private void showTextBox(String title,String text,int constraints,int kind,int msgId,int replyId,Displayable chat,Displayable previous) {
        // The third argument is the maximum size. The TextBox constructor throws
        // IllegalArgumentException when the text is longer than that.
        try {
            textBox=new TextBox(title,text==null?"":text,constraints,TextField.ANY);
        } catch (IllegalArgumentException ex) {
            // Edits cannot drop the text without losing it, so they stop with an alert. New text
            // just starts from an empty box.
            if (kind==28||kind==30||kind==42) {
                showAlert("Текст слишком длинный для редактирования на телефоне",chat);
                return;
            } else {
                textBox=new TextBox(title,"",constraints,TextField.ANY);
            }
        }
        // This is kept so that submitText can refuse an edit that changed nothing.
        originalText=text==null?"":text;
        editKind=kind;
        messageId=msgId;
        replyTo=replyId;
        chatScreen=chat;
        pendingScreen=previous;
        // Reset so the new box can submit. It is set again once a request is sent.
        busy=false;
        // Kind 33 also shows "save" but is sent as a new album, not as an edit.
        textBox.addCommand(kind==28||kind==30||kind==42||kind==33?saveCommand:sendCommand);
        textBox.addCommand(cancelCommand);
        if (kind==17||kind==28) {
            textBox.addCommand(clearCommand);
        }
        textBox.setCommandListener(this);
        currentScreen=textBox;
        display.setCurrent(textBox);
    }

    private void submitText() {
        // Ignores repeated presses while the request started below is still pending.
        if (busy) {
            return;
        }
        String text=textBox.getString();
        // Whitespace-only text is rejected, with a message chosen by edit kind.
        if (text.trim().length()==0) {
            showAlert(editKind==17||editKind==28?"Напишите статус":editKind==30?"Пустое сообщение сохранить нельзя. Чтобы убрать его, удалите сообщение":editKind==42?"Пустой комментарий сохранить нельзя. Чтобы убрать его, удалите комментарий":"Напишите что-нибудь",textBox);
            return;
        }
        Request request;
        if (editKind==7) {
            request=newDataRequest(7,"send","u="+messageId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==11) {
            request=newDataRequest(11,"comment","ot="+replyTo+"&id="+messageId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==28||editKind==30) {
            // An unchanged edit is not sent. The alert returns to the chat screen.
            if (text.equals(originalText)) {
                showAlert("Текст не изменился",chatScreen);
                return;
            }
            request=newDataRequest(editKind,editKind==28?"stedit":"msgedit","id="+messageId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==42) {
            if (text.equals(originalText)) {
                showAlert("Текст не изменился",chatScreen);
                return;
            }
            request=newDataRequest(42,"cedit","id="+messageId+"&text="+TextUtils.urlEncode(text));
        } else if (editKind==33) {
            // Only the album title is trimmed before sending. Other text is sent as typed.
            request=newDataRequest(33,"albumnew","title="+TextUtils.urlEncode(text.trim()));
        } else {
            // Kind 17 and any unlisted kind are published as a status.
            request=newDataRequest(17,"status","text="+TextUtils.urlEncode(text));
            request.userData=text.trim();
        }
        // The response handlers read messageId from cacheTime, replyTo from flags, and the screens
        // from screen and nextScreen.
        request.cacheTime=messageId;
        request.flags=replyTo;
        request.screen=chatScreen;
        request.nextScreen=pendingScreen;
        busy=true;
        showWaiting(request);
    }

    private void showPublishStatus(Request request) {
        ScreenState current=getScreenState(request.nextScreen);
        // Only list states 14, 3 and 8 show the notice inside the section. Otherwise an alert
        // appears over request.screen.
        if (current!=null&&(current.width==14||current.width==3||current.width==8)) {
            showStatus(request.nextScreen,"Статус опубликован");
        } else {
            showAlert("Статус опубликован",request.screen);
        }
    }

    private void showStatus(Displayable target,String text) {
        ScreenState current=getScreenState(target);
        if (current==null) {
            // Without a state, the alert returns to the current screen, unless that is null or
            // equal to previousScreen; then it returns to mainList.
            Displayable previous=currentScreen!=previousScreen&&currentScreen!=null?currentScreen:mainList;
            showAlert(text,previous);
        } else {
            // Held for openSection to display once the section is reopened.
            pendingText=text;
            openSection(target,current);
        }
    }

    private void requestFeed(int cacheVersion,String title) {
        // The "u=" parameter is sent only for a positive cache version. Otherwise the query is
        // empty.
        Request request=newRequest(8,"feed",cacheVersion>0?"u="+cacheVersion:"");
        request.cacheTime=0;
        request.userData=title;
        showWaiting(request);
    }

    private void showList(Request request) {
        // A refresh reuses the list already shown. A new list takes its title from userData when
        // that is a String.
        List list=request.nextScreen!=null?(List)request.nextScreen:new List(request.userData instanceof String?(String)request.userData:"Лента",List.IMPLICIT);
        ScreenState current=getScreenState(list);
        // Only the first build creates state type 3 and reads the user id after "&u=" in the url.
        // With no such id the value is 0.
        if (current==null) {
            current=createScreenState(list,3);
            showScreen(list);
            int position=request.url.indexOf("&u=");
            current.height=position>0?TextUtils.parseIntSafe(request.url.substring(position+3)):0;
            // The new-status command is offered on the user's own feed or on the feed with no user
            // id.
            if (current.height==0||current.height==ownUserId) {
                list.addCommand(newStatusCommand);
            }
        }
        updateMessageList(list,current,request);
        for (int index=0;index<request.headers.size();index++) {
            String[] service=(String[])request.headers.elementAt(index);
            if ("e".equals(service[0])) {
                String label=TextUtils.stringAt(service,5);
                // An entry with no label but a positive photo field is shown as "[фото]".
                if (label.length()==0&&TextUtils.intAt(service,6)>0) {
                    label="[фото]";
                }
                // Lines are cut to 44 and 42 characters. entries is filled in the same order as
                // the items appended here.
                list.append(TextUtils.truncate(TextUtils.stringAt(service,3),44)+(label.length()>0?"\n"+TextUtils.truncate(label,42):""),icons[pickItemType(service)]);
                current.entries.addElement(service);
            }
        }
        appendMessages(list,current,request,"В ленте пока пусто. Добавьте друзей на сайте — здесь будут их новости.");
    }

    // Maps a feed entry's type to an index in icons.
    private static int pickItemType(String[] service) {
        // Every result is an index below 26. Unknown types fall back to 16.
        int type=TextUtils.intAt(service,12);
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
                // Types 4 and 12 are told apart by photo, link prefix and group prefix, checked in
                // that order.
                if (TextUtils.intAt(service,6)>0) {
                    return 9;
                }
                if (TextUtils.stringAt(service,5).startsWith("[ссылка]")) {
                    return 22;
                }
                if (TextUtils.stringAt(service,3).startsWith("Группа")) {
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
        return 16;
    }

    private void requestObject(int kind,int objectId,Displayable previous) {
        Request request=newRequest(9,"obj","ot="+kind+"&id="+objectId);
        request.cacheTime=objectId;
        request.flags=kind;
        request.screen=previous;
        showWaiting(request);
    }

    private void showForm(Request request) {
        Form form=request.nextScreen!=null?(Form)request.nextScreen:new Form("Запись");
        ScreenState current=getScreenState(form);
        if (current==null) {
            current=createScreenState(form,4);
            form.setCommandListener(this);
        }
        // The form is reused on refresh. All items, state and conditional commands are cleared so
        // that nothing from the previous load stays.
        form.deleteAll();
        current.cache.clear();
        current.items.removeAllElements();
        form.removeCommand(earlierCommand);
        form.removeCommand(deleteCommentCommand);
        form.removeCommand(editCommentCommand);
        form.removeCommand(editTopicCommand);
        current.queue.removeAllElements();
        String[] about=request.findHeader("o");
        current.x=TextUtils.intAt(about,1);
        current.height=TextUtils.intAt(about,2);
        current.selected=TextUtils.intAt(about,3);
        current.title=TextUtils.stringAt(about,4);
        current.offset=TextUtils.intAt(about,9);
        current.loaded=TextUtils.intAt(about,10)==1;
        current.busy=TextUtils.intAt(about,12)==1;
        current.dirty=TextUtils.intAt(about,13)==1;
        current.visible=TextUtils.intAt(about,14)==1;
        // Only type 4 carries the topic field. A positive value enables topic editing.
        current.total=current.x==4?TextUtils.intAt(about,15):0;
        if (current.total>0) {
            form.addCommand(editTopicCommand);
        }
        form.removeCommand(makeMainCommand);
        if (current.x==1&&current.dirty&&!current.visible) {
            form.addCommand(makeMainCommand);
        }
        // TYPE_NAMES is read only for types 1 to 5.
        form.setTitle(current.x>0&&current.x<6?TYPE_NAMES[current.x]:"Запись");
        markCommentRead(request.screen,current.x,current.height);
        String topic=TextUtils.stringAt(about,6);
        String title=current.title+", "+TextUtils.stringAt(about,5);
        String text=TextUtils.stringAt(about,7);
        if (current.x>=4&&topic.length()>0) {
            text=topic+"\n"+text;
        }
        Item header=new StringItem(title+":",(current.x==1&&current.visible?"(главное фото)\n":"")+(text.length()>0?text:current.x==1?"":"(без текста)"));
        header.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
        form.append(header);
        int photoId=TextUtils.intAt(about,8);
        if (photoId>0) {
            // With image loading off, the item shows "[фото]" and nothing is fetched. Opening
            // still works through the id stored in cache.
            ImageItem photo=new ImageItem(null,null,Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER,imagesLoad?"загрузка фото...":("[фото]"),Item.BUTTON);
            photo.setDefaultCommand(openPhotoCommand);
            photo.setItemCommandListener(this);
            current.cache.put(photo,photoId);
            form.append(photo);
            if (imagesLoad) {
                // Width is at most 168 and height is clamped to 60..150. For example, a 240x320
                // form gives 168x150, and a 128x96 form gives 120x60.
                int width=Math.min(form.getWidth()-8,168);
                int height=Math.min(150,Math.max(60,form.getHeight()-40));
                loadImage(photo,"p="+photoId+"&w="+width+"&h="+height);
            }
        }
        // Holds the photo id, or 0 when there is none.
        current.pageLimit=photoId;
        form.removeCommand(photoCommand);
        if (photoId>0) {
            form.addCommand(photoCommand);
        }
        form.removeCommand(likeCommand);
        form.removeCommand(dislikeCommand);
        form.removeCommand(commentCommand2);
        form.removeCommand(authorCommand);
        form.removeCommand(backCommand);
        form.removeCommand(refreshCommand);
        // Like counts and like/dislike appear only for types up to 3. Dislike is offered when
        // loaded is set.
        if (current.x<=3) {
            current.footerItem=new StringItem(null,likesText(current.offset,current.loaded));
            current.footerItem.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
            form.append(current.footerItem);
            form.addCommand(current.loaded?dislikeCommand:likeCommand);
        } else {
            current.footerItem=null;
        }
        // Commenting is offered only when field 12 of the header is 1.
        if (current.busy) {
            form.addCommand(commentCommand2);
        }
        form.addCommand(backCommand);
        form.addCommand(refreshCommand);
        form.addCommand(authorCommand);
        Item separator=new StringItem(null,"Комментарии ("+TextUtils.intAt(about,11)+"):");
        separator.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER);
        form.append(separator);
        // Comments are appended after the separator, starting at the current item count.
        Item firstMessage=addMessageItems(form,current,request,form.size());
        if (TextUtils.intAt(about,11)==0) {
            form.append(new StringItem(null,current.busy?"Комментариев пока нет. Будьте первым!":"Комментариев нет."));
        }
        // A new form is navigated to from request.screen. A refreshed form is shown in place.
        if (request.nextScreen==null) {
            navigateTo(request.screen,form);
        } else {
            showScreen(form);
            if (firstMessage!=null&&request.userData=="last") {
                // Failure to move focus is ignored so the form is still shown.
                try { display.setCurrentItem(firstMessage); } catch (Throwable ex) {}
            }
        }
    }

}
