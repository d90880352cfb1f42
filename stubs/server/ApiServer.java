// Stand-in for the social network's HTTP API server (shared/API.md), for local runs and tests.
// All state is held in memory, seeded at start from a small text file (format: see seed.txt).
// Every call is served under /j/<name>; replies are UTF-8 rows, fields split by '|'.
// Run: java ApiServer PORT SEEDFILE   (port 0 picks a free port; prints the URL base)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class ApiServer {
    static final int PAGE = 10;                       // rows per page in every paged list
    static final long MIN = 60_000L, DAY = 1440 * MIN, ONLINE = 10 * MIN;
    static final String[] TYPES = {"", "Фотография", "Статус", "Запись", "Тема", "Мероприятие"};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

    static class User {
        int id, online, status, ava;                  // online: seeded 0/1 (site); status, ava: record ids
        String login, pass, name, info = "";
        boolean closed, mod;                          // closed: only friends see the page and write
        long seen;
        Set<Integer> friends = new TreeSet<>(), asks = new TreeSet<>(), hidden = new HashSet<>();
    }
    /** A record: 1 photo, 2 status, 3 post, 4 topic, 5 event. */
    static class Rec {
        int id, type, author, album, photo;
        long date;
        String title = "", text = "", link = "";
        byte[] img;
        Set<Integer> likes = new HashSet<>();
    }
    static class Comment { int id, rec, author; long date; String text; }
    static class Msg { int id, from, to, photo; long date; String text; boolean read, edited, goneFrom, goneTo; }
    static class Album { int id, owner; String title; }
    /** Feed entry: type is the icon code; rec 0 with other > 0 is a new friendship. */
    static class Entry { int id, user, type, rec, other; long date; }
    static class Note { int id, user, from, ot, oid; long date; String text; boolean unread = true; }
    static class Visit { int guest, host; long date; boolean fresh = true; }
    static class Fail extends RuntimeException { final String kind; Fail(String k, String m) { super(m); kind = k; } }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Rec> recs = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Album> albums = new ArrayList<>();
    final List<Entry> entries = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<Visit> visits = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Integer> readMarks = new HashMap<>();      // "user:rec" -> last comment id read
    final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    final Map<String, Integer> uploaded = new HashMap<>();      // finished upload key -> photo id
    final Map<String, String> nonces = new HashMap<>();         // "user:nonce" -> reply already given
    final Map<Integer, Long> born = new HashMap<>();            // id -> date, to order rows and read cursors
    final HttpServer http;
    int seq = 1;
    String version = "", versionUrl = "";

    // the request being served (requests are served one at a time)
    Map<String, String> p;
    User me;
    ZoneOffset zone;
    StringBuilder out;
    String host;

    public ApiServer(int port, Reader seed) throws IOException {
        System.setProperty("java.awt.headless", "true");
        load(seed);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/j/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }
    public int getPort() { return http.getAddress().getPort(); }
    public synchronized void setVersion(String version, String url) { this.version = version; versionUrl = url; }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) { System.err.println("usage: java ApiServer PORT SEEDFILE"); System.exit(2); }
        ApiServer s;
        try (Reader r = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            s = new ApiServer(Integer.parseInt(args[0]), r);
        }
        s.start();
        System.out.println("http://localhost:" + s.getPort() + "/j/");
    }

    // ───────────── seed ─────────────

    void load(Reader reader) throws IOException {
        long now = System.currentTimeMillis();
        int n = 0;
        for (String line : new BufferedReader(reader).lines().collect(Collectors.toList())) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].strip().replace("\\n", "\n");
            Function<Integer, String> s = i -> i < f.length ? f[i] : "";
            Function<Integer, Integer> in = i -> parse(s.apply(i));
            Function<Integer, Long> ago = i -> now - in.apply(i) * MIN;
            try {
                switch (f[0]) {
                    case "ver" -> setVersion(s.apply(1), s.apply(2));
                    case "user" -> {
                        User u = new User();
                        u.id = id(in.apply(1), 0);
                        u.login = s.apply(2); u.pass = s.apply(3); u.name = s.apply(4); u.info = s.apply(5);
                        u.online = in.apply(6); u.closed = in.apply(7) == 1; u.mod = in.apply(8) == 1;
                        if (u.login.isEmpty() || u.pass.isEmpty()) throw new IllegalArgumentException("login and password needed");
                        users.put(u.id, u);
                    }
                    case "friend" -> befriend(ref(s.apply(1)), ref(s.apply(2)));
                    case "request" -> ref(s.apply(1)).asks.add(ref(s.apply(2)).id);
                    case "album" -> addAlbum(in.apply(1), ref(s.apply(2)), s.apply(3));
                    case "photo" -> {
                        Album a = albums.stream().filter(x -> x.id == in.apply(2)).findFirst().orElseThrow();
                        Rec r = addPhoto(in.apply(1), a, s.apply(3), drawPhoto(in.apply(1)), ago.apply(4));
                        if (in.apply(5) == 1) users.get(a.owner).ava = r.id;
                    }
                    case "status" -> addStatus(in.apply(1), ref(s.apply(2)), s.apply(3), ago.apply(4));
                    case "post" -> addRec(in.apply(1), 3, ref(s.apply(2)), "", s.apply(3), "", ago.apply(4)).photo = in.apply(5);
                    case "topic" -> addRec(in.apply(1), 4, ref(s.apply(2)), s.apply(3), s.apply(4), s.apply(5), ago.apply(6));
                    case "event" -> addRec(in.apply(1), 5, ref(s.apply(2)), s.apply(3), s.apply(4), "", ago.apply(5));
                    case "comment" -> addComment(rec(0, in.apply(1)), ref(s.apply(2)), s.apply(3), ago.apply(4));
                    case "like" -> like(rec(0, in.apply(1)), ref(s.apply(2)), ago.apply(3));
                    case "msg" -> {
                        Msg m = addMsg(ref(s.apply(1)), ref(s.apply(2)), s.apply(3), ago.apply(4));
                        m.read = in.apply(5) == 1; m.photo = in.apply(6);
                    }
                    case "visit" -> visit(ref(s.apply(1)), ref(s.apply(2)), ago.apply(3));
                    default -> throw new IllegalArgumentException("unknown kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + n + ": " + line + " (" + e + ")", e);
            }
        }
    }

    /** A user named by id or login. */
    User ref(String s) {
        User u = s.matches("\\d+") ? users.get(parse(s))
                : users.values().stream().filter(x -> x.login.equalsIgnoreCase(s)).findFirst().orElse(null);
        if (u == null) throw new IllegalArgumentException("no user " + s);
        return u;
    }

    int id(int wanted, long date) {
        int i = wanted > 0 ? wanted : seq;
        seq = Math.max(seq, i + 1);
        born.put(i, date);
        return i;
    }

    /** A seed photo: a gradient with a disc, drawn without fonts so it works on any headless JDK. */
    static byte[] drawPhoto(int id) {
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(id * 0.13f % 1, 0.6f, 0.95f),
                320, 240, Color.getHSBColor(id * 0.29f % 1, 0.7f, 0.4f)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(255, 255, 255, 200));
        g.fillOval(110 + id % 5 * 10, 70, 100, 100);
        g.dispose();
        return encode(im, "jpg");
    }

    // ───────────── state changes (used by the seed and by the calls) ─────────────

    void befriend(User a, User b) { a.friends.add(b.id); b.friends.add(a.id); a.asks.remove(b.id); b.asks.remove(a.id); }

    Album addAlbum(int id, User owner, String title) {
        Album a = new Album();
        a.id = id(id, 0); a.owner = owner.id; a.title = title;
        albums.add(a);
        return a;
    }

    Rec addRec(int id, int type, User author, String title, String text, String link, long date) {
        Rec r = new Rec();
        r.id = id(id, date); r.type = type; r.author = author.id; r.title = title; r.text = text; r.link = link; r.date = date;
        if (recs.containsKey(r.id)) throw new IllegalArgumentException("record id " + r.id + " is taken");
        recs.put(r.id, r);
        entry(author.id, type == 1 ? 1 : type == 2 ? 3 : type == 3 ? 4 : type == 4 ? 8 : 7, r.id, 0, date);
        return r;
    }

    Rec addPhoto(int id, Album a, String caption, byte[] img, long date) {
        Rec r = addRec(id, 1, users.get(a.owner), "", caption, "", date);
        r.album = a.id; r.img = img;
        return r;
    }

    Rec addStatus(int id, User u, String text, long date) {
        Rec r = addRec(id, 2, u, "", text, "", date);
        u.status = r.id;
        return r;
    }

    void entry(int user, int type, int rec, int other, long date) {
        Entry e = new Entry();
        e.id = id(0, date); e.user = user; e.type = type; e.rec = rec; e.other = other; e.date = date;
        entries.add(e);
    }

    Comment addComment(Rec r, User u, String text, long date) {
        Comment c = new Comment();
        c.id = id(0, date); c.rec = r.id; c.author = u.id; c.text = text; c.date = date;
        comments.add(c);
        readMarks.put(u.id + ":" + r.id, c.id);
        if (r.author != u.id) note(r.author, u.id, u.name + " комментирует «" + title(r) + "»: " + text, r.type, r.id, date);
        return c;
    }

    boolean like(Rec r, User u, long date) {
        if (r.likes.remove(u.id)) return false;
        r.likes.add(u.id);
        if (r.author != u.id) note(r.author, u.id, u.name + ": нравится «" + title(r) + "»", r.type, r.id, date);
        return true;
    }

    Msg addMsg(User from, User to, String text, long date) {
        Msg m = new Msg();
        m.id = id(0, date); m.from = from.id; m.to = to.id; m.text = text; m.date = date;
        msgs.add(m);
        return m;
    }

    void note(int user, int from, String text, int ot, int oid, long date) {
        Note n = new Note();
        n.id = id(0, date); n.user = user; n.from = from; n.text = text; n.ot = ot; n.oid = oid; n.date = date;
        notes.add(n);
    }

    void visit(User guest, User host, long date) {
        visits.removeIf(v -> v.guest == guest.id && v.host == host.id);
        Visit v = new Visit();
        v.guest = guest.id; v.host = host.id; v.date = date;
        visits.add(v);
    }

    void removeRec(Rec r) {
        recs.remove(r.id);
        comments.removeIf(c -> c.rec == r.id);
        entries.removeIf(e -> e.rec == r.id);
        notes.removeIf(n -> n.ot == r.type && n.oid == r.id);
        users.values().forEach(u -> { if (u.status == r.id) u.status = 0; if (u.ava == r.id) u.ava = 0; });
    }

    // ───────────── HTTP ─────────────

    synchronized void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String name = ex.getRequestURI().getPath().substring(3);
            p = form(ex.getRequestURI().getRawQuery());
            host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("localhost:" + getPort());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            int z = p.containsKey("z") ? Math.max(-1080, Math.min(1080, num("z"))) : 180;
            zone = ZoneOffset.ofTotalSeconds(z * 60);
            out = new StringBuilder("OK\n");
            me = null;
            if (name.equals("img")) {
                auth();
                byte[] img = image();
                if (img == null) { send(ex, 404, "нет фото".getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"); return; }
                send(ex, 200, img, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
                return;
            }
            if (!name.equals("login") && !name.equals("ver")) auth();
            String nonce = me != null && p.containsKey("n") ? me.id + ":" + p.get("n") : null;
            if (nonce != null && nonces.containsKey(nonce)) reply = nonces.get(nonce);   // a retried POST
            else if (!call(name, body)) { send(ex, 404, "Не найдено".getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8"); return; }
            else {
                reply = out.toString();
                if (nonce != null) nonces.put(nonce, reply);
            }
        } catch (Fail f) {
            reply = "ERR|" + esc(f.kind) + "|" + esc(f.getMessage()) + "\n";
        } catch (Exception e) {
            e.printStackTrace();
            reply = "ERR|server|" + esc("Ошибка сервера: " + e) + "\n";
        }
        send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Field escaping the app's TextUtils.splitFields undoes: \\ \n \! */
    static String esc(Object o) {
        return String.valueOf(o).replace("\\", "\\\\").replace("\r\n", "\n").replace("\r", "\n")
                .replace("\n", "\\n").replace("|", "\\!");
    }

    void row(Object... fields) {
        out.append(Arrays.stream(fields).map(ApiServer::esc).collect(Collectors.joining("|"))).append('\n');
    }

    void auth() {
        Integer id = sessions.get(p.getOrDefault("t", ""));
        if (id == null || !users.containsKey(id)) throw new Fail("auth", "Сеанс завершён, войдите снова");
        me = users.get(id);
        me.seen = now();
    }

    static int parse(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    int num(String k) { return parse(p.getOrDefault(k, "")); }
    String str(String k) { return p.getOrDefault(k, ""); }
    String text(String k) {
        String t = str(k).replace("\r\n", "\n").strip();
        if (t.isEmpty()) throw new Fail("bad", "Напишите что-нибудь");
        return t;
    }
    static long now() { return System.currentTimeMillis(); }
    String date(long ms) { return DATE.format(Instant.ofEpochMilli(ms).atOffset(zone)); }

    /** Rows of page `page` (1-based) of a list, then more|next page when rows follow. */
    <T> void paged(List<T> all, Function<T, Object[]> f) {
        int page = Math.max(1, num("page")), from = (page - 1) * PAGE;
        all.stream().skip(from).limit(PAGE).forEach(t -> row(f.apply(t)));
        if (all.size() > from + PAGE) row("more", page + 1);
    }

    /** The newest PAGE rows older than row before=, oldest first or newest first, then more|oldest id sent. */
    <T> void cursor(List<T> newestFirst, ToIntFunction<T> id, boolean oldestFirst, Function<T, Object[]> f) {
        int before = num("before");
        List<T> l = newestFirst.stream().filter(x -> before <= 0 || newer(before, id.applyAsInt(x))).collect(Collectors.toList());
        List<T> page = new ArrayList<>(l.subList(0, Math.min(PAGE, l.size())));
        int oldest = page.isEmpty() ? 0 : id.applyAsInt(page.get(page.size() - 1));
        if (oldestFirst) Collections.reverse(page);
        page.forEach(t -> row(f.apply(t)));
        if (l.size() > PAGE) row("more", oldest);
    }

    /** Whether item a is newer than item b: by date, then by id. */
    boolean newer(int a, int b) {
        int d = Long.compare(born.getOrDefault(a, 0L), born.getOrDefault(b, 0L));
        return d != 0 ? d > 0 : a > b;
    }

    <T> List<T> newest(Stream<T> s, ToIntFunction<T> id) {
        return s.sorted((x, y) -> {
            int a = id.applyAsInt(x), b = id.applyAsInt(y);
            return a == b ? 0 : newer(a, b) ? -1 : 1;
        }).collect(Collectors.toList());
    }

    // ───────────── lookups ─────────────

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail("notfound", "Нет такого пользователя");
        return u;
    }

    Rec rec(int ot, int id) {
        Rec r = recs.get(id);
        if (r == null || ot > 0 && r.type != ot) throw new Fail("notfound", "Запись не найдена или удалена");
        return r;
    }

    Rec own(int type, int id) {
        Rec r = rec(type, id);
        if (r.author != me.id) throw new Fail("denied", "Это можно только автору");
        return r;
    }

    String name(int id) { User u = users.get(id); return u == null ? "" : u.name; }
    String statusText(User u) { Rec r = recs.get(u.status); return r == null ? "" : r.text; }
    int online(User u) { return sessions.containsValue(u.id) && now() - u.seen < ONLINE ? 2 : u.online; }
    boolean canSee(User u) { return u.id == me.id || me.friends.contains(u.id) || !u.closed; }
    boolean canWrite(User u) { return u.id != me.id && canSee(u); }
    void needSee(User u) { if (!canSee(u)) throw new Fail("denied", u.name + " открывает страницу только друзьям"); }

    static String title(Rec r) {
        return r.type >= 4 ? r.title : !r.text.isEmpty() ? r.text : TYPES[r.type];
    }

    List<Comment> commentsOf(Rec r) { return newest(comments.stream().filter(c -> c.rec == r.id), c -> c.id); }

    int unread(Rec r) {
        int mark = readMarks.getOrDefault(me.id + ":" + r.id, 0);
        return (int) comments.stream().filter(c -> c.rec == r.id && c.author != me.id && c.id > mark).count();
    }

    /** Discussions: records with comments that I wrote or commented on; or, for friends, that my friends wrote. */
    List<Rec> discussions(boolean friends) {
        return newest(recs.values().stream().filter(r -> {
            List<Comment> cs = commentsOf(r);
            return !cs.isEmpty() && (friends ? me.friends.contains(r.author)
                    : r.author == me.id || cs.stream().anyMatch(c -> c.author == me.id));
        }), r -> commentsOf(r).get(0).id);
    }

    Stream<Msg> myMsgs() { return msgs.stream().filter(m -> m.from == me.id && !m.goneFrom || m.to == me.id && !m.goneTo); }
    int other(Msg m) { return m.from == me.id ? m.to : m.from; }

    Msg myMsg(int id) {
        Msg m = myMsgs().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail("notfound", "Сообщение не найдено"));
        return m;
    }

    Msg editableMsg(int id) {
        Msg m = myMsg(id);
        if (m.from != me.id || now() - m.date > DAY) throw new Fail("denied", "Изменить или удалить у всех можно только своё сообщение в течение суток");
        return m;
    }

    Comment comment(int id) {
        return comments.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new Fail("notfound", "Комментарий не найден"));
    }

    int topicRight(Rec r) { return r.type != 4 ? 0 : r.author == me.id ? 1 : me.mod ? 2 : 0; }

    List<Rec> photosOf(Album a) { return newest(recs.values().stream().filter(r -> r.type == 1 && r.album == a.id), r -> r.id); }

    Album album(int id) { return albums.stream().filter(a -> a.id == id).findFirst().orElseThrow(() -> new Fail("notfound", "Альбом не найден")); }

    void counters() {
        row("c", myMsgs().filter(m -> m.to == me.id && !m.read).map(m -> m.from).distinct().count(),
                discussions(false).stream().filter(r -> unread(r) > 0).count(),
                notes.stream().filter(n -> n.user == me.id && n.unread).count(),
                visits.stream().filter(v -> v.host == me.id && v.fresh).count(),
                me.friends.stream().filter(f -> online(users.get(f)) > 0).count(),
                users.values().stream().filter(u -> u.asks.contains(me.id)).count(), 0, 0);
    }

    Object[] commentRow(Comment c, Rec r) {
        return new Object[]{"k", c.id, 0, name(c.author), date(c.date), c.text,
                c.author == me.id || r.author == me.id ? 1 : 0, c.author == me.id ? 1 : 0};
    }

    // ───────────── calls ─────────────

    boolean call(String name, byte[] body) throws IOException {
        switch (name) {
            case "login" -> {
                String login = str("login").strip();
                User u = users.values().stream().filter(x -> x.login.equalsIgnoreCase(login)).findFirst().orElse(null);
                if (u == null || !u.pass.equals(str("password"))) throw new Fail("login", "Неверный логин или пароль");
                String t = UUID.randomUUID().toString().replace("-", "");
                sessions.put(t, u.id);
                u.seen = now();
                row("me", u.id, u.name, t);
            }
            case "me" -> { row("me", me.id, me.name, str("t")); counters(); }
            case "poll" -> {
                int m = num("m");
                counters();
                row("last", myMsgs().filter(x -> x.to == me.id).mapToInt(x -> x.id).max().orElse(0));
                myMsgs().filter(x -> x.to == me.id && !x.read && x.id > m).max(Comparator.comparingInt(x -> x.id))
                        .ifPresent(x -> row("n", x.id, x.from, name(x.from), x.text));
            }
            case "dialogs" -> {
                Map<Integer, Msg> last = new HashMap<>();
                myMsgs().forEach(m -> last.merge(other(m), m, (a, b) -> newer(a.id, b.id) ? a : b));
                paged(newest(last.values().stream(), m -> m.id), m -> {
                    User o = user(other(m));
                    return new Object[]{"d", o.id, o.name, myMsgs().filter(x -> x.from == o.id && !x.read).count(),
                            online(o), date(m.date), m.text};
                });
            }
            case "msgs" -> {
                User o = user(num("u"));
                if (o == me) throw new Fail("bad", "Это вы");
                boolean can = canWrite(o);
                row("p", o.id, o.name, can ? 1 : 0, can ? "" : o.name + " принимает сообщения только от друзей", online(o));
                List<Msg> l = newest(myMsgs().filter(m -> other(m) == o.id), m -> m.id);
                l.forEach(m -> { if (m.to == me.id) m.read = true; });
                cursor(l, m -> m.id, true, m -> new Object[]{"m", m.id, m.from == me.id ? 1 : 0, date(m.date), m.text,
                        m.photo, m.edited ? 1 : 0, m.from == me.id && now() - m.date <= DAY ? 3 : 0});
            }
            case "send" -> {
                User o = user(num("u"));
                if (!canWrite(o)) throw new Fail("denied", o.name + " принимает сообщения только от друзей");
                addMsg(me, o, text("text"), now());
            }
            case "feed" -> {
                int u = num("u");
                if (u > 0) needSee(user(u));
                cursor(newest(entries.stream().filter(e -> u > 0 ? e.user == u : e.user == me.id || me.friends.contains(e.user)),
                        e -> e.id), e -> e.id, false, e -> {
                    Rec r = recs.get(e.rec);
                    String text = r == null ? "теперь дружит с " + name(e.other) : r.type == 1 ? r.text : title(r);
                    return new Object[]{"e", e.id, e.user, name(e.user), date(e.date), text,
                            r == null ? 0 : r.type == 1 ? r.id : r.photo, r == null ? 0 : r.type, r == null ? 0 : r.id, 0, 0, 0, e.type};
                });
            }
            case "obj", "comments" -> {
                Rec r = rec(num("ot"), num("id"));
                List<Comment> cs = commentsOf(r);
                if (name.equals("obj")) {
                    User a = users.get(r.author);
                    if (!cs.isEmpty()) readMarks.merge(me.id + ":" + r.id, cs.get(0).id, Math::max);
                    row("o", r.type, r.id, a.id, a.name, date(r.date), r.title, r.text, r.type == 1 ? r.id : r.photo,
                            r.likes.size(), r.likes.contains(me.id) ? 1 : 0, cs.size(), canSee(a) ? 1 : 0,
                            a == me ? 1 : 0, r.type == 1 && a.ava == r.id ? 1 : 0, topicRight(r));
                }
                cursor(cs, c -> c.id, true, c -> commentRow(c, r));
            }
            case "comment" -> {
                Rec r = rec(num("ot"), num("id"));
                if (!canSee(user(r.author))) throw new Fail("denied", "Комментировать могут только друзья автора");
                addComment(r, me, text("text"), now());
            }
            case "like" -> {
                Rec r = rec(num("ot"), num("id"));
                row("like", like(r, me, now()) ? 1 : 0, r.likes.size());
            }
            case "disc" -> {
                boolean f = num("f") == 1, nw = num("nw") == 1;
                List<Rec> l = discussions(f).stream().filter(r -> !nw || unread(r) > 0).collect(Collectors.toList());
                row("dn", discussions(false).stream().filter(r -> unread(r) > 0).count(),
                        discussions(true).stream().filter(r -> unread(r) > 0).count());
                paged(l, r -> {
                    Comment c = commentsOf(r).get(0);
                    return new Object[]{"d", r.type, r.id, title(r), unread(r), name(c.author), date(c.date), c.text,
                            me.friends.contains(r.author) ? 1 : 0};
                });
            }
            case "notif" -> {
                List<Note> l = newest(notes.stream().filter(n -> n.user == me.id), n -> n.id);
                paged(l, n -> new Object[]{"n", n.id, date(n.date), n.text, n.unread ? 1 : 0, n.ot, n.oid, n.from});
                l.forEach(n -> n.unread = false);
            }
            case "friends" -> {
                User u = num("u") > 0 ? user(num("u")) : me;
                needSee(u);
                boolean on = num("on") == 1;
                paged(u.friends.stream().map(users::get).filter(x -> !on || online(x) > 0)
                                .sorted(Comparator.comparing((User x) -> x.name)).collect(Collectors.toList()),
                        x -> new Object[]{"u", x.id, x.name, online(x), statusText(x)});
            }
            case "user" -> {
                User u = user(num("id"));
                boolean open = canSee(u);
                int on = online(u);
                int rel = me.friends.contains(u.id) ? 1 : me.asks.contains(u.id) ? 2 : u.asks.contains(me.id) ? 3 : 0;
                long photos = recs.values().stream().filter(r -> r.type == 1 && r.author == u.id).count();
                row("u", u.id, u.name, on, u.info, statusText(u),
                        on > 0 ? "" : u.seen > 0 ? "заходил(а) " + date(u.seen) : "давно не заходил(а)",
                        open ? 1 : 0, canWrite(u) ? 1 : 0, open ? "" : u.name + " открывает страницу только друзьям",
                        rel, u.friends.size(), photos, u.ava > 0 ? 1 : 0);
                if (u != me) visit(me, u, now());
            }
            case "status" -> {
                String t = str("text").replace("\r\n", "\n").strip();
                if (t.isEmpty()) me.status = 0; else addStatus(0, me, t, now());
            }
            case "albums" -> {
                User u = num("u") > 0 ? user(num("u")) : me;
                needSee(u);
                albums.stream().filter(a -> a.owner == u.id)
                        .forEach(a -> row("a", a.id, a.title, photosOf(a).size(), u == me ? 1 : 0));
            }
            case "photos" -> {
                Album a = album(num("a"));
                needSee(user(a.owner));
                paged(photosOf(a), r -> new Object[]{"p", r.id, r.text});
            }
            case "ph" -> {
                Rec r = rec(1, num("id"));
                List<Rec> l = photosOf(album(r.album));
                int i = l.indexOf(r);
                row("f", r.id, i > 0 ? l.get(i - 1).id : 0, i + 1 < l.size() ? l.get(i + 1).id : 0, i + 1, l.size(),
                        "http://" + host + "/j/img?p=" + r.id, 0, r.text, r.likes.size(),
                        r.likes.contains(me.id) ? 1 : 0, r.album, 0, users.get(r.author).ava == r.id ? 1 : 0);
            }
            case "guests" -> {
                List<Visit> l = visits.stream().filter(v -> v.host == me.id)
                        .sorted(Comparator.comparingLong((Visit v) -> v.date).reversed()).collect(Collectors.toList());
                paged(l, v -> {
                    User g = users.get(v.guest);
                    return new Object[]{"g", g.id, g.name, date(v.date), online(g), v.fresh ? 1 : 0, statusText(g)};
                });
                l.forEach(v -> v.fresh = false);
            }
            case "logout" -> sessions.remove(str("t"));
            case "delcomment" -> {
                Comment c = comment(num("id"));
                if (c.author != me.id && recs.get(c.rec).author != me.id) throw new Fail("denied", "Удалить может автор комментария или записи");
                comments.remove(c);
            }
            case "ver" -> row("v", version, versionUrl);
            case "friend" -> row("msg", friend(user(num("id")), str("a")));
            case "statuses" -> paged(newest(recs.values().stream().filter(r -> r.type == 2 && r.author == me.id), r -> r.id),
                    r -> new Object[]{"s", r.id, date(r.date), r.text, me.status == r.id ? 1 : 0,
                            commentsOf(r).size(), r.likes.size()});
            case "stedit" -> own(2, num("id")).text = text("text");
            case "stdel" -> removeRec(own(2, num("id")));
            case "msgedit" -> { Msg m = editableMsg(num("id")); m.text = text("text"); m.edited = true; }
            case "msgdel" -> {
                if (num("all") == 1) msgs.remove(editableMsg(num("id")));
                else { Msg m = myMsg(num("id")); if (m.from == me.id) m.goneFrom = true; else m.goneTo = true; }
            }
            case "albumnew" -> row("id", addAlbum(0, me, text("title")).id);
            case "up" -> upload(body);
            case "ava" -> { me.ava = own(1, num("id")).id; row("msg", "Фото стало главным на вашей странице"); }
            case "suggest" -> {
                ToIntFunction<User> common = u -> (int) u.friends.stream().filter(me.friends::contains).count();
                paged(users.values().stream().filter(u -> u != me && !me.friends.contains(u.id) && !me.asks.contains(u.id)
                                        && !u.asks.contains(me.id) && !me.hidden.contains(u.id))
                                .sorted(Comparator.comparingInt(common).reversed().thenComparingInt(u -> u.id)).collect(Collectors.toList()),
                        u -> new Object[]{"sg", u.id, u.name, online(u),
                                common.applyAsInt(u) > 0 ? "общих друзей: " + common.applyAsInt(u) : "", u.info});
            }
            case "topic" -> {
                Rec r = rec(4, num("id"));
                if (topicRight(r) == 0) throw new Fail("denied", "Изменить тему может автор или модератор");
                row("tp", r.id, r.title, r.text, r.link, topicRight(r));
            }
            case "topicedit" -> {
                Rec r = rec(4, num("id"));
                if (topicRight(r) == 0) throw new Fail("denied", "Изменить тему может автор или модератор");
                String title = text("title");
                r.title = title;
                r.text = str("text").replace("\r\n", "\n");
                if (p.containsKey("link")) r.link = str("link").strip();
            }
            case "cget", "cedit" -> {
                Comment c = comment(num("id"));
                if (c.author != me.id) throw new Fail("denied", "Изменить можно только свой комментарий");
                if (name.equals("cget")) row("c", c.id, c.text); else c.text = text("text");
            }
            default -> { return false; }
        }
        return true;
    }

    String friend(User o, String a) {
        if (o == me) throw new Fail("bad", "Это вы");
        switch (a) {
            case "add", "accept" -> {
                if (me.friends.contains(o.id)) return "Вы уже друзья";
                if (o.asks.contains(me.id)) {
                    befriend(me, o);
                    entry(me.id, 5, 0, o.id, now());
                    note(o.id, me.id, me.name + " теперь ваш друг", 0, 0, now());
                    return o.name + " теперь ваш друг";
                }
                if (a.equals("accept")) throw new Fail("bad", o.name + " не предлагал(а) вам дружбу");
                if (me.asks.add(o.id)) note(o.id, me.id, me.name + " предлагает дружбу", 0, 0, now());
                return "Заявка отправлена: " + o.name;
            }
            case "decline" -> { o.asks.remove(me.id); me.asks.remove(o.id); return "Заявка отклонена"; }
            case "hide" -> { me.hidden.add(o.id); return o.name + " больше не будет в предложениях"; }
            default -> throw new Fail("bad", "Неизвестное действие");
        }
    }

    /** Chunks of one upload (key k) come in order; the reply names the offset wanted next. */
    void upload(byte[] chunk) throws IOException {
        String key = me.id + ":" + str("k");
        if (uploaded.containsKey(key)) { row("ph", uploaded.get(key)); return; }   // the last chunk again
        int off = num("off"), size = num("sz");
        if (size <= 0 || size > 8 << 20) throw new Fail("bad", "Неверный размер фото");
        ByteArrayOutputStream b = uploads.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        if (off == b.size() && off + chunk.length <= size) b.write(chunk);
        if (b.size() < size) { row("up", b.size()); return; }
        uploads.remove(key);
        byte[] data = b.toByteArray();
        if (ImageIO.read(new ByteArrayInputStream(data)) == null) throw new Fail("bad", "Это не фото: нужен JPEG или PNG");
        Album al;
        if (num("a") > 0) {
            al = album(num("a"));
            if (al.owner != me.id) throw new Fail("denied", "Загружать можно только в свои альбомы");
        } else {
            al = albums.stream().filter(x -> x.owner == me.id).findFirst().orElseGet(() -> addAlbum(0, me, "Личные фотографии"));
        }
        Rec r = addPhoto(0, al, str("c").strip(), data, now());
        if (num("ava") == 1) me.ava = r.id;
        uploaded.put(key, r.id);
        row("ph", r.id);
    }

    /** img: photo p scaled to fit w×h, or user u's main photo scaled to fit s×s; null when there is none. */
    byte[] image() throws IOException {
        Rec r;
        int w, h;
        if (p.containsKey("u")) {
            r = recs.get(user(num("u")).ava);
            w = h = num("s");
        } else {
            r = recs.get(num("p"));
            w = num("w"); h = num("h");
        }
        if (r == null || r.img == null) return null;
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(r.img));
        if (im == null || w <= 0 || h <= 0) return r.img;
        double k = Math.min(Math.min(w, 2000) / (double) im.getWidth(), Math.min(h, 2000) / (double) im.getHeight());
        int sw = Math.max(1, (int) Math.round(im.getWidth() * k)), sh = Math.max(1, (int) Math.round(im.getHeight() * k));
        boolean png = im.getColorModel().hasAlpha();   // PNG keeps transparency; anything else goes as JPEG
        BufferedImage s = new BufferedImage(sw, sh, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = s.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(im, 0, 0, sw, sh, null);
        g.dispose();
        return encode(s, png ? "png" : "jpg");
    }

    static byte[] encode(BufferedImage im, String format) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(im, format, b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
