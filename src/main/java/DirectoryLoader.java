import java.util.Vector;

// Worker that lists a directory off the UI thread. On SecurityException it asks
// the user to allow file access; if a non-empty start path fails to open and no
// root was given, it retries with an empty path, otherwise it shows an error.
final class DirectoryLoader implements Runnable
{
    private final Apelsinki  app;
    private final String     path;
    private final String     root;

    DirectoryLoader(Apelsinki app, String path, String root)
    {
        this.app = app;
        this.path = path;
        this.root = root;
    }

    public final void run()
    {
        try
        {
            Vector listing = FileUtils.listFiles(path);
            app.showFileList(path, listing);
        }
        catch (SecurityException noAccess)
        {
            // Caught before the general Throwable handler so a permission refusal gets its own
            // message rather than the generic error.
            app.showAlert("Нет разрешения читать файлы. " +
                    "Разрешите программе доступ к файлам в настройках Java на телефоне.",
                    app.uploadReturnScreen);
        }
        catch (Throwable missing)
        {
            // Only a non-empty path with no root falls back to an empty path. An empty path or a
            // given root always ends in the alert.
            if (root == null && path.length() > 0)
            {
                // Start path failed to open: retry with an empty path.
                app.openFolder("");
            }
            else
            {
                app.showAlert("Папка не открылась: " + missing.toString(),
                        app.uploadReturnScreen);
            }
        }
    }
}
