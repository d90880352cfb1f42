import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

// Inserts the extra field at position 2 of the album form while the last entry
// of the choice group is selected, and removes it otherwise.
final class SelectionWatcher implements ItemStateListener
{
    private final Apelsinki  app;

    SelectionWatcher(Apelsinki app)
    {
        this.app = app;
    }

    public final void itemStateChanged(Item item)
    {
        if (item != app.albumChoice || app.albumForm == null) return;

        // Selecting the last choice-group entry is what counts as isNewAlbum.
        boolean isNewAlbum = app.albumChoice.getSelectedIndex() == app.albumChoice.size() - 1;

        // Scans the whole form because the field's index can shift. A value of -1 means it is
        // absent.
        int titleSlot = -1;
        for (int j = 0; j < app.albumForm.size(); j++)
        {
            if (app.albumForm.get(j) == app.albumTitleField) titleSlot = j;
        }

        // Checking presence first keeps at most one copy of the field. Inserting at 2 needs at
        // least two items.
        if (isNewAlbum && titleSlot < 0) app.albumForm.insert(2, app.albumTitleField);
        else if (!isNewAlbum && titleSlot >= 0) app.albumForm.delete(titleSlot);
    }
}
