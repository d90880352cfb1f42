import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/** Один HTTP-запрос: адрес, тело, параметры выполнения и результат. */
final class Request {
    int id;
    String url;
    String name;
    String query;
    String postData;
    /** Тело POST в виде байтов; отправляется как application/octet-stream. */
    byte[] body;
    /** Приоритетные запросы идут вне очереди. */
    boolean priority;
    /** true — ответ остаётся байтами и не разбирается как текст. */
    boolean isImage;
    /**
     * Once set, the worker stops retrying and calls no handler for this request.
     */
    boolean cancelled;
    /** Выставляется, когда соединение закрыто по таймауту. */
    boolean timedOut;
    /**
     * Время ожидания ответа, мс; 0 — по умолчанию.
     */
    int timeoutMillis;
    int targetId;
    int flags;
    Object userData;
    Displayable screen;
    Displayable nextScreen;
    /**
     * Raw body bytes; non-image requests have this cleared after parsing into headers.
     */
    byte[] response;
    int responseLength;
    /** Разобранные строки ответа: каждая — массив полей. */
    Vector headers;
    String errorMessage;

    Request(int id, String url) {
        this.id = id;
        this.url = url;
    }

    Request copy() {
        // Priority, cancellation, timeout state and results are not carried over, so the copy
        // starts fresh. The body array is shared, not cloned.
        Request copy = new Request(id, url);
        copy.name = name;
        copy.query = query;
        copy.postData = postData;
        copy.body = body;
        copy.isImage = isImage;
        copy.timeoutMillis = timeoutMillis;
        copy.targetId = targetId;
        copy.flags = flags;
        copy.userData = userData;
        copy.screen = screen;
        copy.nextScreen = nextScreen;
        return copy;
    }

    /**
     * Returns the first row whose first field equals name, or null if headers is unset or there is
     * no match.
     */
    String[] findHeader(String name) {
        if (headers == null) {
            return null;
        }
        for (int i = 0; i < headers.size(); i++) {
            String[] pair = (String[]) headers.elementAt(i);
            if (pair.length > 0 && pair[0].equals(name)) {
                return pair;
            }
        }
        return null;
    }
}
