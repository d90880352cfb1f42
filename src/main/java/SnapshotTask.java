// Worker thread that triggers CameraCanvas.captureSnapshot off the UI thread.
final class SnapshotTask implements Runnable
{
    private final CameraCanvas canvas;

    SnapshotTask(CameraCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        // Runs on the thread keyPressed starts, one per accepted press.
        CameraCanvas.runSnapshot(canvas);
    }
}
