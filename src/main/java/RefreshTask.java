// Runs the app's next chunk step on its own thread.
final class RefreshTask implements Runnable
{
    private final Apelsinki  app;

    RefreshTask(Apelsinki app)
    {
        this.app = app;
    }

    public final void run()
    {
        // Makes a single sendChunk call; nothing in this class repeats it.
        app.sendChunk();
    }
}
