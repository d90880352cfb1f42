import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

// State kept for one list view.
final class ViewState
{
    /**
     * The title starts empty rather than null, and every collection is built up front. Number and
     * flag fields start at 0 and false.
     */
    String     title = "";
    StringItem headerItem;
    StringItem footerItem;
    Vector     entries = new Vector();
    Hashtable  thumbnails = new Hashtable();
    int        offset;
    int        total;
    boolean    loaded;
    boolean    busy;
    boolean    dirty;
    boolean    visible;
    Vector     queue = new Vector();
    Hashtable  cache = new Hashtable();

    int        pageSize;
    int        pageLimit;
    int        pageNumber;
    int        selected;
    int        x;
    int        y;
    int        width;
    int        height;
    boolean    ready;
    Vector     items = new Vector();
    Displayable screen;
}
