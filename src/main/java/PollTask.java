import java.util.TimerTask;

// Periodic poll: while a session is open and the request queue is ready, asks
// the server for anything newer than the last message seen.
final class PollTask extends TimerTask
{
    private final Apelsinki  app;

    PollTask(Apelsinki app)
    {
        this.app = app;
    }

    public final void run()
    {
        // Skips this tick without sending when no session is open or the queue is not ready. The
        // timer keeps firing.
        if (app.sessionId == null || !app.requestQueue.isIdle()) return;
        app.sendRequest(app.newRequest(3, "poll",
                "m=" + app.lastSeenMessage));
    }
}
