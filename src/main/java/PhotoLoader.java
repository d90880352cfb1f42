// Worker that validates a picked file's size off the UI thread, then hands the
// path to the album chooser for the upload.
final class PhotoLoader implements Runnable
{
    private final Apelsinki app;
    private final String  path;

    PhotoLoader(Apelsinki app, String path)
    {
        this.app = app;
        this.path = path;
    }

    public final void run()
    {
        long bytes = FileUtils.fileSize(path);
        // fileSize gives -1 when the file can't be opened. A 0-byte file is treated as a failure
        // too.
        if (bytes <= 0)
        {
            app.showAlert("Файл не открылся", app.currentScreen);
        }
        else if (bytes > 8L * 1024L * 1024L)
        {
            // Files over 8 MB are rejected.
            app.showAlert("Фото больше 8 МБ — такое не загрузить", app.currentScreen);
        }
        else
        {
            app.photoPath = path;
            app.photoData = null;
            // Keeps the part after the last '/'. With no '/', lastIndexOf is -1 and the whole path
            // is used.
            app.photoName = Apelsinki.decodeUrl(path.substring(path.lastIndexOf('/') + 1));
            app.photoSize = bytes;
            app.showAlbumChooser();
        }
    }
}
