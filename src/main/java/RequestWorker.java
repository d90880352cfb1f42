/*
 * Runs queued HTTP requests one at a time on its own thread. enqueue places a request, run takes
 * the head, and executeWithRetries calls performRequest up to two or three times, then hands the
 * request to the owner's handleResponse or handleFailure. Other threads reach the running exchange
 * through the shared current, connection, input and output fields, guarded by the worker's
 * monitor, so cancel and the RequestTimeout task can close it mid-transfer. Each attempt schedules
 * a RequestTimeout on the shared timer and cancels it in its finally block.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Фоновый поток, выполняющий HTTP-запросы по очереди: сначала приоритетные,
 * потом остальные.
 */
final class RequestWorker implements Runnable {
    /**
     * Pending requests: priority ones form a prefix at the front, and each group keeps arrival
     * order.
     */
    private final Vector queue = new Vector();
    private final Apelsinki owner;
    /**
     * One timer thread serves the deadlines of every attempt.
     */
    private final Timer timer = new Timer();
    /**
     * The request being executed, or null while the thread waits. It is set and cleared under this
     * monitor so cancel and RequestTimeout can compare against it.
     */
    private Request current;
    /**
     * These are published so another thread can close them; closeStreams resets all three to null.
     */
    private HttpConnection connection;
    private InputStream input;

    private OutputStream output;
    /**
     * Traffic counters updated in performRequest. Besides URL and body sizes they add fixed
     * per-request amounts, so they are estimates.
     */
    long bytesSent;
    long bytesReceived;

    RequestWorker(Apelsinki owner) {
        this.owner = owner;
        // The thread starts here and blocks in run until the first enqueue.
        new Thread(this).start();
    }

    /** Приоритетные запросы встают перед всеми фоновыми, но в порядке прихода. */
    synchronized void enqueue(Request request) {
        // Example: queue [P1, N1, N2] plus priority P2 becomes [P1, P2, N1, N2].
        if (request.priority) {
            int last = 0;
            while (last < queue.size() && ((Request) queue.elementAt(last)).priority) {
                last++;
            }
            queue.insertElementAt(request, last);
        } else {
            queue.addElement(request);
        }
        notify();
    }

    synchronized boolean isIdle() {
        // Both checks are needed, because a request taken from the queue still runs until run
        // clears current.
        return queue.isEmpty() && current == null;
    }

    /**
     * Отменяет запрос. Если он выполняется сейчас — закрывает соединение.
     */
    synchronized void cancel(Request request) {
        if (request == null) {
            return;
        }
        // executeWithRetries and run check this flag, so a request already taken from the queue
        // stops being reported.
        request.cancelled = true;
        queue.removeElement(request);
        if (current == request) {
            // Closing the published streams makes the write or read blocked in performRequest
            // fail, which ends the attempt early.
            closeStreams();
        }
    }

    /** Снимает с очереди все запросы с флагом isImage, помечая их отменёнными. */
    synchronized void cancelImageRequests() {
        // Walks backwards so removeElementAt does not shift entries not yet visited. The running
        // request is left alone.
        for (int i = queue.size() - 1; i >= 0; i--) {
            Request request = (Request) queue.elementAt(i);
            if (request.isImage) {
                request.cancelled = true;
                queue.removeElementAt(i);
            }
        }
    }

    /** Закрывает потоки и соединение текущего обмена. */
    synchronized void closeStreams() {
        // Each close has its own try so that one failure does not skip the rest. Nulling the
        // fields leaves nothing for a second call to close.
        try { if (input != null) input.close(); } catch (Throwable t) {}
        try { if (output != null) output.close(); } catch (Throwable t) {}
        try { if (connection != null) connection.close(); } catch (Throwable t) {}
        input = null;
        output = null;
        connection = null;
    }

    public void run() {
        while (true) {
            Request request;
            synchronized (this) {
                while (queue.isEmpty()) {
                    try { wait(); } catch (InterruptedException e) {}
                }
                request = (Request) queue.elementAt(0);
                queue.removeElementAt(0);
                // Set in the same block as the removal, so the request is never missing from both
                // the queue and current, which keeps isIdle accurate.
                current = request;
            }
            try {
                // Exceptions not caught inside, such as one thrown by the owner's handlers, land
                // in the catch below.
                executeWithRetries(request);
            } catch (Throwable t) {
                if (!request.cancelled) {
                    request.errorMessage = "Ошибка: " + t.toString();
                    owner.handleFailure(request);
                }
            }
            synchronized (this) {
                // Cleared only after the handler calls return, so isIdle stays false until the
                // result has been delivered.
                current = null;
            }
        }
    }

    /**
     * Выполняет запрос с повторами: две попытки для картинок, три для остальных,
     * с растущей паузой между ними. После двух таймаутов повторы прекращаются.
     */
    private void executeWithRetries(Request request) {
        int maxAttempts = request.isImage ? 2 : 3;
        String error = null;
        int timeoutStreak = 0;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            if (request.cancelled) {
                return;
            }
            // Reset on each attempt so a timeout on an earlier try does not relabel a later
            // ordinary I/O error.
            request.timedOut = false;
            try {
                performRequest(request);
                // A cancel during the transfer can still let performRequest return normally; this
                // check keeps the result from being delivered.
                if (request.cancelled) {
                    return;
                }
                if (!request.isImage) {
                    // Non-image responses are parsed into rows, and the raw bytes are dropped to
                    // free memory.
                    String text = TextUtils.decodeUtf8(request.response, request.responseLength);
                    request.headers = TextUtils.parseRows(text);
                    request.response = null;
                }
                owner.handleResponse(request);
                return;
            } catch (SecurityException se) {
                // Нет разрешения на выход в Интернет.
                error = "Нет разрешения на выход в интернет. Разрешите его в настройках программы.";
                // Breaks out at once, skipping the remaining attempts and the pause.
                break;
            } catch (IOException ie) {
                error = ie.getMessage();
                if (error == null || error.length() == 0) {
                    error = ie.toString();
                }
                if (request.timedOut) {
                    // The generic message from the closed stream is replaced. With the default
                    // non-image limit this reads 40000 / 1000 = 40 seconds.
                    error = "сервер не ответил за " + (timeoutFor(request) / 1000) + " секунд";
                    // The streak is never reset between attempts, so any two timed-out attempts
                    // stop the loop, not only consecutive ones.
                    timeoutStreak++;
                    // Two timeouts end the loop even when a non-image request still has a third
                    // attempt left.
                    if (timeoutStreak >= 2) {
                        break; // после второго таймаута повторы прекращаются
                    }
                }
                if (attempt + 1 < maxAttempts && !request.cancelled) {
                    // The pause grows with the attempt: 2 s after the first failure and 4 s after
                    // the second. No pause follows the last attempt.
                    try { Thread.sleep(2000L * (attempt + 1)); } catch (InterruptedException e) {}
                }
            }
        }
        // Reached when every attempt fails or after a break; error holds the last attempt's
        // message.
        if (!request.cancelled) {
            request.errorMessage = error;
            owner.handleFailure(request);
        }
    }

    /**
     * Время ожидания одного запроса, мс: заданное в запросе, иначе 45 с для
     * картинок и 40 с для остальных.
     */
    private static int timeoutFor(Request request) {
        // Example: timeoutMillis 0 on an image gives 45000; a negative value also falls back to
        // the default.
        if (request.timeoutMillis > 0) return request.timeoutMillis;
        return request.isImage ? 45000
                             : 40000;
    }

    /** Текущий выполняемый запрос — для RequestTimeout. */
    static Request currentRequest(RequestWorker worker) {
        // Reads without locking; RequestTimeout calls it while holding the worker's monitor.
        return worker.current;
    }

    private void performRequest(Request request) throws IOException {
        /*
         * По истечении лимита RequestTimeout закрывает соединение,
         * прерывая зависший обмен (см. timeoutFor).
         */
        TimerTask deadline = new RequestTimeout(this, request);
        // Scheduled before opening, so the time limit counts from before the connection is made.
        timer.schedule(deadline, timeoutFor(request));
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
            synchronized (this) {
                this.connection = connection;
            }
            connection.setRequestProperty("User-Agent", Apelsinki.buildUserAgent());
            bytesSent += request.url.length() + 140;
            if (request.postData != null || request.body != null) {
                // A byte body wins when both are set; postData is sent as UTF-8 bytes.
                byte[] body = request.body != null ? request.body : TextUtils.encodeUtf8(request.postData);
                connection.setRequestMethod(HttpConnection.POST);
                // Байтовое тело уходит как двоичный поток; форма — в UTF-8.
                connection.setRequestProperty("Content-Type",
                        request.body != null ? "application/octet-stream"
                                             : "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream os = ((OutputConnection) connection).openOutputStream();
                synchronized (this) {
                    output = os;
                }
                os.write(body);
                os.flush();
                os.close();
                synchronized (this) {
                    output = null;
                }
                bytesSent += body.length;
            }
            int code = connection.getResponseCode();
            // Any status other than 200 throws an IOException and is therefore retried like a
            // network error.
            if (code != HttpConnection.HTTP_OK) {
                bytesReceived += 200;
                throw new IOException(code == HttpConnection.HTTP_NOT_FOUND
                        ? "Не найдено" : "Сервер ответил " + code);
            }
            InputStream is = ((InputConnection) connection).openInputStream();
            synchronized (this) {
                input = is;
            }
            // getLength gives -1 when the length is unknown. Zero and negative values both take
            // the growing-buffer path below.
            int declared = (int) ((ContentConnection) connection).getLength();
            if (declared > 122880) {
                throw new IOException("слишком большой ответ (" + declared / 1024 + " КБ)");
            }
            // A known length gets an exact-size buffer, so the loop ends when it is full without
            // growing. Otherwise the buffer starts at 4096.
            byte[] buffer = new byte[declared > 0 ? declared : 4096];
            int total = 0;
            while (declared <= 0 || total < declared) {
                // Размер неизвестен — буфер растёт вдвое, но не дальше 120 КБ.
                if (total == buffer.length) {
                    // The cap is checked only when a full buffer must grow: 4096 doubles up to
                    // 131072, and filling that throws. So unknown-length bodies up to 131072 bytes
                    // are accepted.
                    if (total >= 122880) {
                        throw new IOException("слишком большой ответ");
                    }
                    byte[] grown = new byte[buffer.length << 1];
                    System.arraycopy(buffer, 0, grown, 0, total);
                    buffer = grown;
                }
                int read = is.read(buffer, total, buffer.length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            bytesReceived += total + 220;
            // A stream that ends before the declared length fails the attempt instead of returning
            // a truncated body.
            if (declared > 0 && total < declared) {
                throw new IOException("Связь прервалась");
            }
            // The buffer may be longer than the body; responseLength marks the valid part.
            request.response = buffer;
            request.responseLength = total;
        } finally {
            // Cancelled so this attempt's deadline cannot fire during the next attempt on the same
            // request, which would still be current.
            deadline.cancel();
            synchronized (this) {
                closeStreams();
            }
            // A timeout or cancel may already have nulled the field, so the local reference is
            // closed as well.
            if (connection != null) {
                try { connection.close(); } catch (Throwable t) {}
            }
        }
    }
}
