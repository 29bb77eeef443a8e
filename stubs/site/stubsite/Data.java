// Stand-in for the site: its data (read from data.json) and the state it keeps while it runs.
package stubsite;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Data {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final String NO_AVATAR = "//static.fenvanix.tv/vision/no-avatar-50.jpg";

    static final class User {
        int id;
        String mail, pass, nick, avatar;
        final Set<Integer> follows = new LinkedHashSet<>();
        final Map<Integer, Integer> ratings = new HashMap<>();

        /** Value of the login cookie: the user's id and a signature, so it names the user by itself. */
        String cookie() {
            return id + "." + hash("uid:" + id + ":" + mail + ":" + pass).substring(0, 20);
        }

        /** The session token printed on the home page. */
        String token() {
            return hash("session:" + id + ":" + mail + ":" + pass).substring(0, 32);
        }
    }

    static final class Serial {
        int id, year;
        String slug, code, name, orig, genre, country, mark, desc;
        final List<Season> seasons = new ArrayList<>();

        String path() {
            return "/series/" + slug;
        }
    }

    static final class Season {
        Serial serial;
        int number;
        String mark;
        final List<Episode> episodes = new ArrayList<>();

        boolean aired() {
            return episodes.get(episodes.size() - 1).aired;
        }
    }

    static final class Episode {
        Season season;
        int number;
        LocalDate date;
        boolean aired;

        Serial serial() {
            return season.serial;
        }

        /** Comment-thread id and rating id of the episode. */
        int eid() {
            return serial().id * 10000 + season.number * 100 + number;
        }

        String path() {
            return serial().path() + "/season_" + season.number + "/episode_" + number;
        }

        String label() {
            return season.number + " сезон " + number + " серия";
        }

        String title() {
            return "Серия " + number;
        }
    }

    static final class News {
        int id;
        Serial serial;
        LocalDate date;
        String title, text;
    }

    static final class Comment {
        int id, item, parent, reply;
        String sub, author, text;
        User owner;

        String avatar() {
            return owner == null ? NO_AVATAR : owner.avatar;
        }
    }

    final LocalDate today;
    final List<User> users = new ArrayList<>();
    final List<Serial> serials = new ArrayList<>();
    final List<Episode> aired = new ArrayList<>();
    final List<Episode> coming = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    /** Captcha code per pre-login session cookie. */
    final Map<String, String> captchas = new HashMap<>();
    /** E-mails whose next login must pass a captcha. */
    final Set<String> needCaptcha = new HashSet<>();
    int lastCommentId;

    Data(Path file) throws IOException {
        JsonObject root;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        today = LocalDate.parse(root.get("today").getAsString());
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.mail = o.get("mail").getAsString();
            u.pass = o.get("pass").getAsString();
            u.nick = o.get("nick").getAsString();
            u.avatar = o.get("avatar").getAsString();
            for (JsonElement f : o.getAsJsonArray("follows")) u.follows.add(f.getAsInt());
            users.add(u);
        }
        for (JsonElement e : root.getAsJsonArray("serials")) {
            JsonObject o = e.getAsJsonObject();
            Serial s = new Serial();
            s.id = o.get("id").getAsInt();
            s.year = o.get("year").getAsInt();
            s.slug = o.get("slug").getAsString();
            s.code = o.get("code").getAsString();
            s.name = o.get("name").getAsString();
            s.orig = o.get("orig").getAsString();
            s.genre = o.get("genre").getAsString();
            s.country = o.get("country").getAsString();
            s.mark = o.get("mark").getAsString();
            s.desc = o.get("desc").getAsString();
            for (JsonElement se : o.getAsJsonArray("seasons")) {
                JsonArray a = se.getAsJsonArray();
                Season season = new Season();
                season.serial = s;
                season.number = s.seasons.size() + 1;
                season.mark = a.get(2).getAsString();
                LocalDate first = LocalDate.parse(a.get(0).getAsString());
                for (int n = 1; n <= a.get(1).getAsInt(); n++) {
                    Episode ep = new Episode();
                    ep.season = season;
                    ep.number = n;
                    ep.date = first.plusWeeks(n - 1);
                    ep.aired = !ep.date.isAfter(today);
                    season.episodes.add(ep);
                    (ep.aired ? aired : coming).add(ep);
                }
                s.seasons.add(season);
            }
            serials.add(s);
        }
        Comparator<Episode> byDate = Comparator.<Episode, LocalDate>comparing(ep -> ep.date)
                .thenComparing(ep -> -ep.serial().id).thenComparing(Episode::eid);
        aired.sort(byDate.reversed());
        coming.sort(byDate);
        for (JsonElement e : root.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            News n = new News();
            n.id = o.get("id").getAsInt();
            n.serial = o.has("serial") ? serial(o.get("serial").getAsInt()) : null;
            n.date = LocalDate.parse(o.get("date").getAsString());
            n.title = o.get("title").getAsString();
            n.text = o.get("text").getAsString();
            news.add(n);
        }
        news.sort(Comparator.<News, LocalDate>comparing(n -> n.date).thenComparing(n -> n.id).reversed());
        for (JsonElement e : root.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            c.id = o.get("id").getAsInt();
            c.sub = o.get("sub").getAsString();
            c.item = o.get("item").getAsInt();
            c.parent = o.has("p") ? o.get("p").getAsInt() : 0;
            c.reply = o.has("r") ? o.get("r").getAsInt() : 0;
            c.author = o.get("a").getAsString();
            c.text = o.get("t").getAsString();
            for (User u : users) if (u.nick.equals(c.author)) c.owner = u;
            comments.add(c);
            lastCommentId = Math.max(lastCommentId, c.id);
        }
    }

    Serial serial(int id) {
        for (Serial s : serials) if (s.id == id) return s;
        return null;
    }

    Serial serialBySlug(String slug) {
        for (Serial s : serials) if (s.slug.equals(slug)) return s;
        return null;
    }

    Serial serialByCode(String code) {
        for (Serial s : serials) if (s.code.equals(code)) return s;
        return null;
    }

    Season season(Serial s, int number) {
        return s == null || number < 1 || number > s.seasons.size() ? null : s.seasons.get(number - 1);
    }

    Episode episode(Serial s, int season, int number) {
        Season se = season(s, season);
        return se == null || number < 1 || number > se.episodes.size() ? null : se.episodes.get(number - 1);
    }

    Episode episode(int eid) {
        return episode(serial(eid / 10000), eid / 100 % 100, eid % 100);
    }

    News news(int id) {
        for (News n : news) if (n.id == id) return n;
        return null;
    }

    /** Whether a comment thread (sub, item) exists: an episode or a news article. */
    boolean item(String sub, int item) {
        return "episode".equals(sub) ? episode(item) != null : "news".equals(sub) && news(item) != null;
    }

    User userByMail(String mail) {
        for (User u : users) if (u.mail.equalsIgnoreCase(mail.trim())) return u;
        return null;
    }

    User userByCookie(String cookie) {
        for (User u : users) if (u.cookie().equals(cookie)) return u;
        return null;
    }

    Comment comment(String sub, int id) {
        for (Comment c : comments) if (c.id == id && c.sub.equals(sub)) return c;
        return null;
    }

    /** Top-level comments of an item, oldest first. */
    List<Comment> topLevel(String sub, int item) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) if (c.parent == 0 && c.item == item && c.sub.equals(sub)) list.add(c);
        return list;
    }

    /** Replies in a thread, oldest first. */
    List<Comment> replies(String sub, int item, int thread) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) if (thread != 0 && c.parent == thread && c.item == item && c.sub.equals(sub)) list.add(c);
        return list;
    }

    int commentCount(String sub, int item) {
        int n = 0;
        for (Comment c : comments) if (c.item == item && c.sub.equals(sub)) n++;
        return n;
    }

    /** An episode's mark: the average of the users' ratings, or its season's mark while nobody rated it. */
    String mark(Episode ep) {
        if (!ep.aired) return "0";
        int sum = 0, n = 0;
        for (User u : users) {
            Integer r = u.ratings.get(ep.eid());
            if (r != null) {
                sum += r;
                n++;
            }
        }
        return n == 0 ? ep.season.mark : String.format(Locale.ROOT, "%.1f", (double) sum / n);
    }

    List<Serial> search(String query) {
        List<Serial> list = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return list;
        for (Serial s : serials) {
            if (s.name.toLowerCase(Locale.ROOT).contains(q) || s.orig.toLowerCase(Locale.ROOT).contains(q)) list.add(s);
        }
        return list;
    }

    static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
