// Stand-in for the site: the ajaxik.php endpoints (login, search suggestions, follow, rating, comments) and the captcha.
package stubsite;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Ajax {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Data d;

    Ajax(Data d) {
        this.d = d;
    }

    static String randomId() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    StandInSite.Res handle(StandInSite.Req r) {
        switch (r.param("act") + "/" + r.param("type")) {
            case "users/login":
                return login(r);
            case "common/search":
                return suggestions(r.param("val"));
            case "serial/follow":
                return follow(r);
            case "serial/rate_episode":
                return rate(r);
            case "comments/show_thread":
                return thread(r);
            case "comments/send_comment":
                return send(r);
            case "comments/del":
                return delete(r);
            default:
                return error("1");
        }
    }

    /** The captcha picture: a new random code for the pre-login session; the answer sets the cookie only for a new session. */
    StandInSite.Res captcha(StandInSite.Req r) {
        String sid = r.cookies.getOrDefault("sid", "");
        if (sid.isEmpty()) sid = randomId();
        String code = String.format(Locale.ROOT, "%05d", RANDOM.nextInt(100000));
        d.captchas.put(sid, code);
        System.setProperty(StandInSite.CAPTCHA, code);
        System.out.println("[stand-in site] captcha code " + code + " for session " + sid);
        return sid.equals(r.cookies.get("sid")) ? StandInSite.Res.png() : StandInSite.Res.png().cookie("sid=" + sid + "; Path=/");
    }

    /**
     * Login. A wrong password answers error 3 and makes that e-mail's next login ask for a captcha;
     * the captcha attempt answers error 2 for a wrong code. Success sets the cookie that names the user.
     */
    private StandInSite.Res login(StandInSite.Req r) {
        String mail = r.param("mail").trim().toLowerCase(Locale.ROOT);
        Data.User u = d.userByMail(mail);
        if (r.param("need_captcha").isEmpty()) {
            if (d.needCaptcha.contains(mail)) {
                JsonObject o = new JsonObject();
                o.addProperty("need_captcha", "true");
                return StandInSite.Res.json(o);
            }
        } else {
            String code = d.captchas.remove(r.cookies.getOrDefault("sid", ""));
            if (code == null || !code.equals(r.param("captcha").trim())) return error("2");
        }
        if (u == null || !u.pass.equals(r.param("pass"))) {
            d.needCaptcha.add(mail);
            return error("3");
        }
        d.needCaptcha.remove(mail);
        return StandInSite.Res.json(new JsonObject()).cookie("uid=" + u.cookie() + "; Path=/");
    }

    private StandInSite.Res suggestions(String val) {
        JsonArray list = new JsonArray();
        for (Data.Serial s : d.search(val)) {
            JsonObject o = new JsonObject();
            o.addProperty("title", s.name);
            o.addProperty("title_orig", s.orig);
            if (list.size() < 10) list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("series", list);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return StandInSite.Res.json(o);
    }

    /** The user the action is for: the cookie's, if the session sent (when not empty) is that user's token. */
    private Data.User actor(StandInSite.Req r) {
        String session = r.param("session");
        return r.user != null && (session.isEmpty() || session.equals(r.user.token())) ? r.user : null;
    }

    private StandInSite.Res follow(StandInSite.Req r) {
        Data.User u = actor(r);
        Data.Serial s = d.serial(number(r.param("id")));
        if (u == null || s == null) return error("1");
        if (!u.follows.remove(s.id)) u.follows.add(s.id);
        JsonObject o = new JsonObject();
        o.addProperty("result", u.follows.contains(s.id) ? "on" : "off");
        return StandInSite.Res.json(o);
    }

    /** val = "n,RID": the user's rating n (0 clears it) of the aired episode RID. */
    private StandInSite.Res rate(StandInSite.Req r) {
        Data.User u = actor(r);
        String[] v = r.param("val").split(",");
        int n = number(v[0]);
        Data.Episode ep = v.length == 2 ? d.episode(number(v[1])) : null;
        if (u == null || ep == null || !ep.aired || n < 0 || n > 10) return error("1");
        if (n == 0) u.ratings.remove(ep.eid());
        else u.ratings.put(ep.eid(), n);
        JsonObject o = new JsonObject();
        o.addProperty("mark", d.mark(ep));
        return StandInSite.Res.json(o);
    }

    /** Replies of a thread, oldest first; "data" is always an array. Guests may read them too. */
    private StandInSite.Res thread(StandInSite.Req r) {
        JsonArray list = new JsonArray();
        String sub = r.param("sub");
        for (Data.Comment c : d.replies(sub, number(r.param("id")), number(r.param("thread_id")))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(c.id));
            o.addProperty("pid", String.valueOf(c.parent));
            o.addProperty("text", Pages.esc(c.text));
            o.addProperty("user_name", c.author);
            o.addProperty("avatar", c.avatar());
            Data.Comment target = d.comment(sub, c.reply);
            if (target != null) o.addProperty("reply_user_name", target.author);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", list);
        return StandInSite.Res.json(o);
    }

    /** A new top-level comment (empty parent_id), or a reply in thread parent_id to comment reply. */
    private StandInSite.Res send(StandInSite.Req r) {
        Data.User u = actor(r);
        String sub = r.param("sub"), text = r.param("text").trim();
        int item = number(r.param("id"));
        if (u == null || text.isEmpty() || !d.item(sub, item)) return error("1");
        Data.Comment c = new Data.Comment();
        if (!r.param("parent_id").isEmpty()) {
            Data.Comment parent = d.comment(sub, number(r.param("parent_id")));
            if (parent == null || parent.parent != 0 || parent.item != item) return error("1");
            Data.Comment target = d.comment(sub, number(r.param("reply")));
            boolean inThread = target != null && (target == parent || target.parent == parent.id);
            c.parent = parent.id;
            c.reply = inThread ? target.id : parent.id;
        }
        c.id = ++d.lastCommentId;
        c.sub = sub;
        c.item = item;
        c.author = u.nick;
        c.owner = u;
        c.text = text;
        d.comments.add(c);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        return StandInSite.Res.json(o);
    }

    /** Deletes the user's own comment; a top-level one takes its replies with it. */
    private StandInSite.Res delete(StandInSite.Req r) {
        Data.User u = actor(r);
        Data.Comment c = d.comment(r.param("sub"), number(r.param("id")));
        if (u == null || c == null || c.owner != u) return error("1");
        List<Data.Comment> gone = new ArrayList<>(d.replies(c.sub, c.item, c.id));
        gone.add(c);
        d.comments.removeAll(gone);
        return StandInSite.Res.json(new JsonObject());
    }

    private static StandInSite.Res error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return StandInSite.Res.json(o);
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
