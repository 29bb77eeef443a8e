// Stand-in for the site: its HTML pages and its torrent files, rendered from the data and the state.
package stubsite;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class Pages {

    static final int NEW_ROWS = 10, NEWS_ROWS = 8, CATALOGUE_ROWS = 10, COMMENT_ROWS = 10;
    static final String[] QUALITIES = {"1080p", "720p", "SD"};
    private static final String STATIC = "//static.fenvanix.tv";

    private final Data d;

    Pages(Data d) {
        this.d = d;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The frame every page shares; head link[rel] #0 is the style sheet, so a picture link added to head is #1. */
    static String page(String title, String head, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>\n"
                + "<link rel=\"stylesheet\" href=\"/css/site.css\">" + head + "\n</head>\n<body>\n"
                + "<div class=\"wrapper\"><div class=\"content\"><div class=\"left-pane\">\n" + body
                + "\n</div></div></div>\n</body></html>\n";
    }

    String home(Data.User u) {
        String body = "<h1>Сериалы</h1><p><a href=\"/new/\">Новые серии</a> <a href=\"/news/\">Новости</a></p>";
        if (u != null) body += "\n<script>\nUserData.session = '" + u.token() + "';\n</script>";
        return page("Сериалы", "", body);
    }

    String my(Data.User u) {
        if (u == null) return page("Профиль", "", "<p>Войдите на сайт.</p>");
        return page("Профиль", "", "<div class=\"avatar-box\"><div><img class=\"avatar\" src=\"" + u.avatar + "\"></div></div>\n"
                + "<table><tbody><tr><td class=\"alpha\"><div class=\"name\">" + esc(u.nick) + "</div></td></tr></tbody></table>");
    }

    String login() {
        return page("Вход", "", "<form method=\"post\" action=\"/ajaxik.php\"><input name=\"mail\"><input name=\"pass\" type=\"password\"></form>\n"
                + "<div class=\"kaptcha-pane\"><img src=\"/captcha.png\"></div>");
    }

    String reg() {
        return page("Регистрация", "", "<h1>Регистрация</h1><p>Регистрация новых пользователей закрыта.</p>");
    }

    /** Aired episodes, newest first; null past the last page. */
    String newEpisodes(int page) {
        List<Data.Episode> rows = slice(d.aired, page, NEW_ROWS);
        if (rows == null) return null;
        StringBuilder b = new StringBuilder("<div class=\"text-block serials-list\"><div class=\"body\">\n");
        for (Data.Episode ep : rows) {
            Data.Serial s = ep.serial();
            b.append("<div class=\"row\"><a style=\"display:block\" href=\"").append(ep.path()).append("\"></a>")
                    .append("<div class=\"picture-box\"><img class=\"thumb\" src=\"").append(STATIC).append("/Images/").append(s.id)
                    .append("/Posters/e").append(ep.season.number).append('_').append(ep.number).append(".jpg\">")
                    .append("<div class=\"overlay\"><div class=\"left-part\">").append(ep.label()).append("</div></div></div>")
                    .append("<div class=\"body\"><div class=\"name-ru\">").append(esc(s.name)).append("</div><div class=\"name-en\">")
                    .append(esc(ep.title())).append("</div><div class=\"date\">").append(ep.date.format(Data.DATE)).append("</div></div>")
                    .append("<div class=\"mark-green-box\">").append(d.mark(ep)).append("</div>")
                    .append("<a class=\"comment-blue-box\">").append(d.commentCount("episode", ep.eid())).append("</a></div>\n");
        }
        return page("Новые серии", "", b.append("</div></div>").toString());
    }

    /** Site news, newest first; null past the last page. */
    String news(int page) {
        List<Data.News> rows = slice(d.news, page, NEWS_ROWS);
        return rows == null ? null : page("Новости", "", newsBox(rows));
    }

    String serialNews(Data.Serial s) {
        List<Data.News> rows = new ArrayList<>();
        for (Data.News n : d.news) if (n.serial == s) rows.add(n);
        return page(s.name + ": новости", "", newsBox(rows));
    }

    private String newsBox(List<Data.News> rows) {
        StringBuilder b = new StringBuilder("<div class=\"content\"><div class=\"center-block\"><div class=\"text-block news-box\"><div class=\"body\">\n");
        for (Data.News n : rows) {
            String teaser = n.text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (teaser.length() > 100) teaser = teaser.substring(0, 100) + "…";
            b.append("<a class=\"row no-decoration\" href=\"/news/id").append(n.id).append("\">")
                    .append("<div class=\"image\"><img class=\"thumb\" src=\"").append(STATIC).append("/News/").append(n.id).append("/t.jpg\"></div>")
                    .append("<div class=\"body\"><div class=\"news-title\">").append(esc(n.title)).append("</div>")
                    .append("<div class=\"news-date\">").append(n.date.format(Data.DATE)).append("</div>")
                    .append("<div class=\"news-text\">").append(esc(teaser)).append("</div>")
                    .append("<div class=\"comment-blue-box\">").append(d.commentCount("news", n.id)).append("</div></div></a>\n");
        }
        return b.append("</div></div></div></div>").toString();
    }

    String article(Data.News n) {
        String related = n.serial == null ? "" : "<p>Сериал: <a href=\"" + n.serial.path() + "\">" + esc(n.serial.name) + "</a></p>";
        return page(n.title, "", "<div class=\"white-background clearfix\">"
                + "<div class=\"title-block\"><div class=\"news-header clearfix\"><div class=\"body\"><h1 class=\"title\">" + esc(n.title)
                + "</h1><div class=\"date\">" + n.date.format(Data.DATE) + "</div></div></div></div>\n"
                + "<div class=\"padding news_text_block\">" + n.text + related + "</div>\n"
                + "<p><a href=\"/news/id" + n.id + "/comments/\">Комментарии (" + d.commentCount("news", n.id) + ")</a></p></div>");
    }

    /** The catalogue from row offset o: every serial, or (followed) only those the user follows. */
    String catalogue(int offset, boolean followed, Data.User u) {
        List<Data.Serial> all = new ArrayList<>();
        for (Data.Serial s : d.serials) if (!followed || u != null && u.follows.contains(s.id)) all.add(s);
        StringBuilder b = new StringBuilder("<div class=\"content\"><div class=\"center-block margin-left\"><div class=\"text-block serials-list\"><div class=\"body\">\n");
        for (int i = Math.max(offset, 0); i < all.size() && i < offset + CATALOGUE_ROWS; i++) b.append(serialRow("row", all.get(i)));
        return page("Сериалы", "", b.append("</div></div></div></div>").toString());
    }

    String search(String q) {
        StringBuilder b = new StringBuilder("<div class=\"search-result\"><h1>Поиск: ").append(esc(q))
                .append("</h1><div class=\"text-block serials-list\">\n");
        for (Data.Serial s : d.search(q)) b.append(serialRow("row-search", s));
        return page("Поиск", "", b.append("</div></div>").toString());
    }

    private static String serialRow(String cls, Data.Serial s) {
        return "<div class=\"" + cls + "\"><a href=\"" + s.path() + "\"></a><div class=\"picture-box\"><img class=\"thumb\" src=\""
                + STATIC + "/Images/" + s.id + "/Posters/t.jpg\"></div><div class=\"body\"><div class=\"name-ru\">" + esc(s.name)
                + "</div><div class=\"name-en\">" + esc(s.orig) + "</div><div class=\"details-pane\">" + s.year + ", " + esc(s.genre)
                + "</div></div><div class=\"mark-green-box\">" + s.mark + "</div></div>\n";
    }

    /** Episodes not aired yet, soonest first. The cover src is 28 characters, the serial id, then 17 characters. */
    String schedule() {
        StringBuilder b = new StringBuilder("<div class=\"schedule-list-page\"><div class=\"content\"><div class=\"center-block\"><table class=\"schedule-list\"><tbody>\n");
        for (Data.Episode ep : d.coming) {
            Data.Serial s = ep.serial();
            b.append("<tr><td class=\"alpha\" onclick=\"location.href='").append(s.path()).append("'\"><div class=\"movie-block-pane\">")
                    .append("<div class=\"cover\"><img src=\"").append(STATIC).append("/Images/").append(s.id).append("/Posters/icon.jpg\"></div>")
                    .append("<div class=\"title-block\"><div class=\"ru\">").append(esc(s.name)).append("</div></div></div></td>")
                    .append("<td class=\"beta\"><div class=\"serie-number-box\"><div class=\"count\">").append(ep.label()).append("</div></div></td>")
                    .append("<td class=\"gamma\">").append(esc(ep.title())).append("</td><td class=\"delta\">")
                    .append(ep.date.format(Data.DATE)).append("</td></tr>\n");
        }
        return page("Расписание", "", b.append("</tbody></table></div></div></div>").toString());
    }

    String serial(Data.Serial s, Data.User u) {
        boolean on = u != null && u.follows.contains(s.id);
        return page(s.name, "\n<link rel=\"image_src\" href=\"http://static.fenvanix.tv/Images/" + s.id + "/Posters/poster.jpg\">",
                "<div class=\"title-block\"><h1 class=\"header\"><div class=\"title-ru\">" + esc(s.name) + "</div><div class=\"title-en\">"
                + esc(s.orig) + "</div></h1>\n<div class=\"overlay-pane\"><div class=\"serie-mark-pane\">" + s.mark + "</div></div>\n"
                + "<div class=\"" + (on ? "favorites-btn active" : "favorites-btn") + "\" onclick=\"FollowSerial(" + s.id + ")\"></div>\n"
                + "<div class=\"details-pane\">Год: " + s.year + "<br>Страна: " + esc(s.country) + "<br>Жанр: " + esc(s.genre)
                + "<br>Оригинальное название: " + esc(s.orig) + "<br>Сезонов: " + s.seasons.size() + "</div></div>\n"
                + "<div class=\"text-block description\"><div class=\"body\">" + s.desc + "</div></div>\n"
                + "<p><a href=\"" + s.path() + "/seasons/sort_1\">Гид по сериям</a> <a href=\"" + s.path() + "/news/\">Новости сериала</a></p>");
    }

    /** The episode guide: one block per season, the season's download code C-S, one row per episode. */
    String guide(Data.Serial s) {
        StringBuilder b = new StringBuilder("<h1>").append(esc(s.name)).append(": гид по сериям</h1><div class=\"series-block\">\n");
        for (Data.Season se : s.seasons) {
            b.append("<div class=\"serie-block\"><h2>").append(se.number).append(" сезон</h2><div class=\"movie-details-block\">")
                    .append("<div class=\"movie-cover-box\"><img src=\"").append(STATIC).append("/Images/").append(s.id)
                    .append("/Posters/t_s").append(se.number).append(".jpg\"></div><div class=\"body\"><div class=\"details\">Серий: ")
                    .append(se.episodes.size()).append("<br>Начало: ").append(se.episodes.get(0).date.format(Data.DATE)).append("</div></div>")
                    .append("<div class=\"mark-green-box\">").append(se.mark).append("</div><div class=\"")
                    .append(se.aired() ? "external-btn" : "external-btn inactive").append("\" data-code=\"").append(s.code).append('-')
                    .append(se.number).append("\"></div></div>\n<table class=\"movie-parts-list\"><tbody>\n");
            for (Data.Episode ep : se.episodes) {
                b.append("<tr><td class=\"alpha\">").append(esc(ep.title())).append("</td><td class=\"beta\">").append(ep.label())
                        .append("</td><td class=\"gamma\">").append(ep.date.format(Data.DATE)).append("</td><td class=\"epsilon\">")
                        .append("<div class=\"mark-green-box\">").append(d.mark(ep)).append("</div><div class=\"comment-blue-box\">")
                        .append(d.commentCount("episode", ep.eid())).append("</div></td><td class=\"zeta\"><div class=\"")
                        .append(ep.aired ? "external-btn" : "external-btn inactive").append("\"></div></td></tr>\n");
            }
            b.append("</tbody></table></div>\n");
        }
        return page(s.name, "", b.append("</div>").toString());
    }

    String episode(Data.Episode ep, Data.User u) {
        Data.Serial s = ep.serial();
        Integer own = u == null ? null : u.ratings.get(ep.eid());
        return page(s.name + ", " + ep.label(), "\n<link rel=\"image_src\" href=\"http://static.fenvanix.tv/Images/" + s.id + "/Posters/e"
                + ep.season.number + "_" + ep.number + ".jpg\">",
                "<div class=\"title-block\"><div class=\"breadcrumbs-pane\"><a href=\"" + s.path() + "\">" + esc(s.name) + "</a> / "
                + ep.label() + "</div>\n<h1 class=\"seria-header\"><div class=\"title-ru\">" + esc(ep.title()) + "</div></h1>\n"
                + "<div class=\"overlay-pane\"><div class=\"episode-mark-pane\">" + d.mark(ep) + "</div><div class=\"mark-rate-pane\" rel=\""
                + ep.eid() + "\"><div class=\"mark-rate-count\">" + (own == null ? "" : own) + "</div></div></div>\n"
                + "<div class=\"isawthat-btn\" data-code=\"" + s.code + "-" + ep.season.number + "-" + ep.number + "\" data-episode=\""
                + ep.eid() + "\"></div>\n<div class=\"details-pane\"><div class=\"left-box\">Дата выхода: " + ep.date.format(Data.DATE)
                + "<br>" + ep.label() + "</div><div>" + ep.number + "-я серия " + ep.season.number + "-го сезона сериала «" + esc(s.name)
                + "».</div></div></div>\n<p><a href=\"" + ep.path() + "/comments/\">Комментарии (" + d.commentCount("episode", ep.eid()) + ")</a></p>");
    }

    /** Page of top-level comments; base is the root-relative address of page 1, ending in "/comments/". */
    String comments(String sub, int item, String base, int page) {
        List<Data.Comment> top = d.topLevel(sub, item);
        int pages = Math.max(1, (top.size() + COMMENT_ROWS - 1) / COMMENT_ROWS);
        StringBuilder b = new StringBuilder("<div class=\"text-block comments-pane clearfix\"><div class=\"pagging-pane\">");
        for (int i = 1; i <= pages; i++) {
            b.append("<a class=\"item\" href=\"").append(base).append(i == 1 ? "" : "page_" + i).append("\">").append(i).append("</a>");
        }
        b.append("</div>\n<div class=\"all-comments\">\n");
        for (int i = Math.max(0, (page - 1) * COMMENT_ROWS); page >= 1 && i < top.size() && i < page * COMMENT_ROWS; i++) {
            Data.Comment c = top.get(i);
            b.append("<div class=\"comment-box clearfix\" rel-cid=\"").append(c.id).append("\"><a href=\"#c").append(c.id)
                    .append("\"><img class=\"avatar\" src=\"").append(c.avatar()).append("\"></a><div class=\"body\"><a class=\"author\">")
                    .append(esc(c.author)).append("</a><div class=\"text\">").append(esc(c.text)).append("</div></div></div>\n");
        }
        return page("Комментарии", "", b.append("</div></div>").toString());
    }

    /** Step 1 of the download lookup: an absolute link to the torrent list of (c, s, e), e = 999 for a whole season. */
    String vSearch(String c, String s, String e, Data.User u) {
        String key = key(c, s, e);
        String body = u == null ? "<p>Войдите на сайт.</p>" : key == null ? "<p>Ничего не найдено.</p>"
                : "<a href=\"http://www.fenvanix.tv/torrents/" + key + "\">Скачать</a>";
        return page("Загрузка", "", body);
    }

    /** Step 2: the torrent list of C-S-E; empty while that episode or season has not aired. */
    String torrents(String key) {
        String[] p = key.split("-");
        if (p.length != 3 || key(p[0], p[1], p[2]) == null) return null;
        StringBuilder b = new StringBuilder("<div class=\"inner-box\"><div class=\"container clearfix\"><div class=\"inner-box general\"><div class=\"inner-box--list\">\n");
        if (released(p)) {
            for (String q : QUALITIES) {
                b.append("<div class=\"inner-box--item\"><div class=\"inner-box--link main\"><a href=\"http://www.fenvanix.tv/files/")
                        .append(key).append('-').append(q).append(".torrent\">").append(q).append("</a></div><div class=\"inner-box--desc\">")
                        .append(esc(fileName(p, q))).append("</div></div>\n");
            }
        }
        return page("Торренты", "", b.append("</div></div></div></div>").toString());
    }

    /** A .torrent file for C-S-E-quality: a small bencoded dictionary; null if there is none. */
    byte[] torrentFile(String file) {
        String[] p = file.replaceFirst("\\.torrent$", "").split("-");
        if (p.length != 4 || !file.endsWith(".torrent") || key(p[0], p[1], p[2]) == null || !released(p)
                || !List.of(QUALITIES).contains(p[3])) return null;
        String name = fileName(p, p[3]);
        try {
            // The pieces field holds the SHA-1 of the file name, not of any file data, whereas a
            // BitTorrent metainfo file carries the SHA-1 of each piece of the content. Its length
            // is 100000 plus the name's length, always below the 262144 piece length, so the
            // single 20-byte hash matches the one piece. No download can be checked against these
            // files.
            byte[] pieces = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(("d8:announce" + str("http://www.fenvanix.tv/announce") + "4:infod6:lengthi" + (100000 + name.length())
                    + "e4:name" + str(name) + "12:piece lengthi262144e6:pieces20:").getBytes(StandardCharsets.UTF_8));
            out.writeBytes(pieces);
            out.writeBytes("ee".getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String str(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length + ":" + s;
    }

    /** "C-S-E" when (c, s, e) names an episode, or a season when e is 999; else null. */
    private String key(String c, String s, String e) {
        try {
            Data.Serial serial = d.serialByCode(c);
            int sn = Integer.parseInt(s), en = Integer.parseInt(e);
            boolean found = en == 999 ? d.season(serial, sn) != null : d.episode(serial, sn, en) != null;
            return found ? c + "-" + sn + "-" + en : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private boolean released(String[] p) {
        Data.Serial s = d.serialByCode(p[0]);
        int sn = Integer.parseInt(p[1]), en = Integer.parseInt(p[2]);
        return en == 999 ? d.season(s, sn).aired() : d.episode(s, sn, en).aired;
    }

    private String fileName(String[] p, String quality) {
        String base = d.serialByCode(p[0]).orig.replaceAll("[^A-Za-z0-9]+", ".");
        String season = String.format("S%02d", Integer.parseInt(p[1]));
        return base + "." + season + (p[2].equals("999") ? "" : String.format("E%02d", Integer.parseInt(p[2]))) + "." + quality + ".mkv";
    }

    private static <T> List<T> slice(List<T> all, int page, int size) {
        if (page < 1 || page > 1 && (page - 1) * size >= all.size()) return null;
        return all.subList((page - 1) * size, Math.min(all.size(), page * size));
    }
}
