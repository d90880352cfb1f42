/*
 * Fires once per attempt from the worker's timer; if that request is still current, it flags the
 * timeout and closes the worker's streams so the pending exchange fails.
 */
import java.util.TimerTask;

/** Закрывает зависшее соединение по истечении лимита времени. */
final class RequestTimeout extends TimerTask {
    private final RequestWorker worker;
    private final Request request;

    RequestTimeout(RequestWorker worker, Request request) {
        this.worker = worker;
        this.request = request;
    }

    public void run() {
        synchronized (worker) {
            if (RequestWorker.currentRequest(worker) == request) {
                request.timedOut = true;
                worker.closeStreams();
            }
        }
    }
}
