/*
 * Carries one list view's data as plain package-visible fields with no methods, so other code
 * reads and writes them directly; the collections and title start empty, while headerItem,
 * footerItem and parent start null until assigned.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

// State kept for one list view.
final class ViewState
{
    /**
     * Starts as an empty string rather than null, so it can be concatenated or measured without a
     * null check.
     */
    String     title = "";
    StringItem headerItem;
    StringItem footerItem;
    Vector     entries = new Vector();
    Hashtable  messageRows = new Hashtable();
    int        likes;
    int        canEditTopic;
    boolean    likedByMe;
    boolean    canPost;
    boolean    mine;
    boolean    isMainPhoto;
    Vector     editableComments = new Vector();
    Hashtable  itemIds = new Hashtable();

    int        filter;
    int        photoId;
    int        relation;
    int        authorId;
    int        objectType;
    int        nextPage;
    int        type;
    int        id;
    boolean    onlineOnly;
    Vector     deletableComments = new Vector();
    Displayable parent;
}
