// Part of the stand-in for the app's backend (for local runs and tests): forums, threads (also the
// comment threads of items and collection items, and private threads between users), comments,
// votes, subscriptions, flags and comment translations.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.Handler;

final class ForumApi {

    private final Store s;

    ForumApi(Store s) {
        this.s = s;
    }

    void register(Map<String, Handler> r) {
        r.put("/api/forum/list.json", this::forums);
        r.put("/api/forum/thread/list.json", this::threads);
        r.put("/api/forum/thread/get.json", c -> Backend.ok(s.threadView(thread(c, c.lng("threadId", 0)), c.me)));
        r.put("/api/forum/thread/comment/list.json", this::comments);
        r.put("/api/secure/forum/thread/private/list.json", this::privateThreads);
        r.put("/api/secure/forum/thread/private/get.json", this::privateThread);
        r.put("/api/secure/forum/thread/create.json", this::saveThread);
        r.put("/api/secure/forum/thread/create-by-subject.json", this::threadForSubject);
        r.put("/api/secure/forum/thread/delete.json", this::deleteThread);
        r.put("/api/secure/forum/thread/flag.json", c -> flag(c, "forum_thread", thread(c, c.lng("threadId", 0)).optLong("id")));
        r.put("/api/secure/forum/thread/vote.json", this::vote);
        r.put("/api/secure/forum/thread/subscribe.json", this::subscribeThread);
        r.put("/api/secure/forum/subscribe.json", this::subscribeForum);
        r.put("/api/secure/forum/thread/view.json", this::viewThread);
        r.put("/api/secure/forum/thread/comment/create.json", this::saveComment);
        r.put("/api/secure/forum/thread/comment/delete.json", this::deleteComment);
        r.put("/api/secure/forum/thread/comment/flag.json", c -> flag(c, "forum_comment", comment(c.lng("commentId", 0)).optLong("id")));
        r.put("/api/translation/translate.json", this::translate);
    }

    /** A thread the caller may read: private ones only for their participants. */
    private JSONObject thread(Call c, long id) {
        JSONObject t = s.threads.get(id);
        if (t == null || (t.optBoolean("isPrivate") && !s.participants(t).contains(c.meId()))) {
            throw new Fail(404, "This conversation doesn't exist.");
        }
        return t;
    }

    private JSONObject comment(long id) {
        JSONObject cm = s.comments.get(id);
        if (cm == null) {
            throw new Fail(404, "This comment doesn't exist.");
        }
        return cm;
    }

    private boolean mayChange(Call c, long authorId) {
        return authorId == c.me().optLong("id") || c.me().optBoolean("isAdmin");
    }

    /** Forums in the asked language and those of no language. */
    private JSONObject forums(Call c) {
        String language = Store.lang(c.str("languageTag", c.deviceTag()));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : s.forums.values()) {
            String tag = f.optString("languageTag", "");
            if (tag.isEmpty() || Store.lang(tag).equals(language)) {
                list.add(Json.pub(f));
            }
        }
        return Backend.ok(c.page(list, 500));
    }

    private JSONObject threads(Call c) {
        long forumId = c.lng("forumId", 0);
        if (!s.forums.containsKey(forumId)) {
            throw new Fail(404, "This forum doesn't exist.");
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : s.threads.values()) {
            if (t.optLong("forumId") == forumId && !t.optBoolean("isPrivate")
                    && (!t.optBoolean("invisible") || mayRead(c, t))) {
                list.add(t);
            }
        }
        return Backend.ok(views(c, list), Json.obj("subscribed", Boolean.TRUE.equals(s.forumSubscriptions.get(c.meId() + ":" + forumId))));
    }

    private boolean mayRead(Call c, JSONObject t) {
        return c.me != null && (t.optLong("_userId") == c.meId() || c.me.optBoolean("isAdmin"));
    }

    /** Threads by last comment, newest first, as one page. */
    private JSONObject views(Call c, List<JSONObject> threads) {
        threads.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("lastCommented")).reversed());
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : threads) {
            list.add(s.threadView(t, c.me));
        }
        return c.page(list, 20);
    }

    /** The last size comments with the given parent (top level when none), oldest first. */
    private JSONObject comments(Call c) {
        JSONObject t = thread(c, c.lng("threadId", 0));
        List<JSONObject> all = s.threadComments(t.optLong("id"), c.lng("parentId", 0));
        int size = Math.max(1, c.num("size", 20));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject cm : all.subList(Math.max(0, all.size() - size), all.size())) {
            list.add(s.commentView(cm, c.me));
        }
        boolean subscribed = Boolean.TRUE.equals(s.threadSubscriptions.get(c.meId() + ":" + t.optLong("id")));
        return Backend.ok(Json.obj("list", list), Json.obj("subscribed", subscribed));
    }

    private JSONObject privateThreads(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : s.threads.values()) {
            if (t.optBoolean("isPrivate") && s.participants(t).contains(c.meId())) {
                list.add(t);
            }
        }
        return Backend.ok(views(c, list));
    }

    /** The private thread between the signed-in user and userId, started when there is none. */
    private JSONObject privateThread(Call c) {
        long me = c.me().optLong("id"), other = c.lng("userId", 0);
        if (!s.users.containsKey(other) || other == me) {
            throw new Fail(404, "This user doesn't exist.");
        }
        for (JSONObject t : s.threads.values()) {
            List<Long> people = s.participants(t);
            if (t.optBoolean("isPrivate") && people.size() == 2 && people.contains(me) && people.contains(other)) {
                return Backend.ok(s.threadView(t, c.me));
            }
        }
        JSONObject t = s.addThread(me, 0, "", "", true, null, 0);
        Json.put(t, "_participants", List.of(me, other));
        s.threadSubscriptions.put(other + ":" + t.optLong("id"), true);
        return Backend.ok(s.threadView(t, c.me));
    }

    /** Starts a thread in a forum (no threadId), or edits one of the caller's. */
    private JSONObject saveThread(Call c) {
        long threadId = c.lng("threadId", 0);
        JSONObject t;
        if (threadId > 0) {
            t = thread(c, threadId);
            if (!mayChange(c, t.optLong("_userId"))) {
                throw new Fail(403, "Only the author can change this thread.");
            }
        } else {
            long forumId = c.lng("forumId", 0);
            if (!s.forums.containsKey(forumId)) {
                throw new Fail(404, "This forum doesn't exist.");
            }
            t = s.addThread(c.meId(), forumId, "", "", false, null, 0);
            JSONObject forum = s.forums.get(forumId);
            Json.put(forum, "lastCommented", Store.now());
            for (Map.Entry<String, Boolean> e : s.forumSubscriptions.entrySet()) {
                if (e.getValue() && e.getKey().endsWith(":" + forumId)) {
                    long userId = Long.parseLong(e.getKey().substring(0, e.getKey().indexOf(':')));
                    s.notify(userId, c.meId(), "forum_thread_id_" + t.optLong("id"), "started a thread in " + forum.optString("title"),
                            "forum_thread", t.optLong("id"));
                }
            }
        }
        Json.put(t, "title", c.need("title"));
        Json.put(t, "message", c.str("message", ""));
        Json.put(t, "_mediaIds", known(c.ids("mediaIds")));
        Json.put(t, "lastUpdated", Store.now());
        return Backend.ok(s.threadView(t, c.me));
    }

    private List<Long> known(List<Long> mediaIds) {
        List<Long> ids = new ArrayList<>();
        for (Long id : new LinkedHashSet<>(mediaIds)) {
            if (s.media.containsKey(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The comment thread of a collection item, started when there is none. */
    private JSONObject threadForSubject(Call c) {
        String type = c.need("subjectType");
        long subjectId = c.lng("subjectId", 0);
        if (!type.equals("collection_item") || !s.collectionItems.containsKey(subjectId)) {
            throw new Fail(404, "There is nothing to talk about.");
        }
        JSONObject ci = s.collectionItems.get(subjectId);
        JSONObject folder = s.folders.get(ci.optLong("folderId"));
        if (folder == null || s.roles(folder, c.me().optLong("id")) == 0) {
            throw new Fail(404, "This collection doesn't exist.");
        }
        JSONObject t = s.subjectThread(type, subjectId);
        if (t == null) {
            JSONObject item = s.pick(ci.optLong("_rootId"), c.locales(), c.me);
            t = s.addThread(c.meId(), 0, item != null ? item.optString("title") : "", "", false, type, subjectId);
        }
        return Backend.ok(s.threadView(t, c.me));
    }

    /** Deletes a thread (its author or an admin); a private one is left, and gone once nobody is in it. */
    private JSONObject deleteThread(Call c) {
        JSONObject t = thread(c, c.lng("threadId", 0));
        long id = t.optLong("id");
        if (t.optBoolean("isPrivate")) {
            List<Long> people = s.participants(t);
            people.remove(Long.valueOf(c.meId()));
            Json.put(t, "_participants", people);
            if (!people.isEmpty()) {
                return Backend.ok(Json.obj("id", id));
            }
        } else if (!mayChange(c, t.optLong("_userId"))) {
            throw new Fail(403, "Only the author can delete this thread.");
        }
        s.threads.remove(id);
        s.comments.values().removeIf(cm -> cm.optLong("threadId") == id);
        return Backend.ok(Json.obj("id", id));
    }

    private JSONObject flag(Call c, String type, long id) {
        long me = c.me().optLong("id");
        s.flags.removeIf(f -> f.optLong("_userId") == me && type.equals(f.optString("subjectType")) && f.optLong("subjectId") == id);
        s.flags.add(Json.obj("subjectType", type, "subjectId", id, "_userId", me, "created", Store.now()));
        return Backend.ok(Json.obj("subjectType", type, "subjectId", id));
    }

    /** 1 or -1; no vote takes the caller's vote back. */
    private JSONObject vote(Call c) {
        JSONObject t = thread(c, c.lng("threadId", 0));
        String key = c.me().optLong("id") + ":" + t.optLong("id");
        int vote = c.num("vote", 0);
        if (vote == 0) {
            s.votes.remove(key);
        } else {
            s.votes.put(key, vote > 0 ? 1 : -1);
        }
        JSONObject view = s.threadView(t, c.me);
        return Backend.ok(Json.obj("id", t.optLong("id"), "vote", view.opt("vote"), "voteSum", view.optInt("voteSum")));
    }

    private JSONObject subscribeThread(Call c) {
        JSONObject t = thread(c, c.lng("threadId", 0));
        s.threadSubscriptions.put(c.me().optLong("id") + ":" + t.optLong("id"), c.bool("subscribed", true));
        return Backend.ok(Json.obj("threadId", t.optLong("id"), "subscribed", c.bool("subscribed", true)));
    }

    private JSONObject subscribeForum(Call c) {
        long forumId = c.lng("forumId", 0);
        if (!s.forums.containsKey(forumId)) {
            throw new Fail(404, "This forum doesn't exist.");
        }
        s.forumSubscriptions.put(c.me().optLong("id") + ":" + forumId, c.bool("subscribed", true));
        return Backend.ok(Json.obj("forumId", forumId, "subscribed", c.bool("subscribed", true)));
    }

    /** Counts a view and marks the thread read for the caller. */
    private JSONObject viewThread(Call c) {
        JSONObject t = thread(c, c.lng("threadId", 0));
        s.threadViews.put(c.me().optLong("id") + ":" + t.optLong("id"), Store.now());
        Json.put(t, "_viewCount", t.optInt("_viewCount") + 1);
        return Backend.ok(Json.obj("threadId", t.optLong("id"), "viewCount", t.optInt("_viewCount")));
    }

    /**
     * Adds a comment (or a reply, with parentId) or edits one of the caller's (commentId), and
     * tells the thread's subscribers; the commenter is subscribed from then on.
     */
    private JSONObject saveComment(Call c) {
        JSONObject t = thread(c, c.lng("threadId", 0));
        long me = c.me().optLong("id"), threadId = t.optLong("id");
        String message = c.str("message", "").trim();
        List<Long> mediaIds = known(c.ids("mediaIds"));
        if (message.isEmpty() && mediaIds.isEmpty()) {
            throw new Fail(400, "A comment needs a message or a picture.");
        }
        long commentId = c.lng("commentId", 0);
        JSONObject cm;
        if (commentId > 0) {
            cm = comment(commentId);
            if (cm.optLong("threadId") != threadId || !mayChange(c, cm.optLong("_userId"))) {
                throw new Fail(403, "Only the author can change this comment.");
            }
        } else {
            long parentId = c.lng("parentId", 0);
            if (parentId > 0) {
                JSONObject parent = comment(parentId);
                // replies hang on the top-level comment
                parentId = parent.optLong("parentId", 0) > 0 ? parent.optLong("parentId") : parentId;
            }
            long id = s.newId();
            cm = Json.obj("id", id, "type", "forum_comment", "threadId", threadId, "parentId", parentId > 0 ? parentId : null,
                    "created", Store.now(), "language", Store.lang(c.deviceTag()), "invisible", false,
                    "translations", new JSONObject(), "_userId", me);
            s.comments.put(id, cm);
            Json.put(t, "lastCommented", Store.now());
            s.threadViews.put(me + ":" + threadId, Store.now());
            s.threadSubscriptions.put(me + ":" + threadId, true);
            tellSubscribers(t, me, message);
        }
        Json.put(cm, "message", message);
        Json.put(cm, "_mediaIds", mediaIds);
        Json.put(cm, "lastUpdated", Store.now());
        return Backend.ok(s.commentView(cm, c.me));
    }

    private void tellSubscribers(JSONObject t, long from, String message) {
        long threadId = t.optLong("id");
        Set<Long> told = new LinkedHashSet<>();
        if ("craft_item".equals(t.optString("_subjectType"))) {
            told.add(s.authorOfRoot(t.optLong("_subjectId")));
        }
        for (Map.Entry<String, Boolean> e : s.threadSubscriptions.entrySet()) {
            if (e.getValue() && e.getKey().endsWith(":" + threadId)) {
                told.add(Long.parseLong(e.getKey().substring(0, e.getKey().indexOf(':'))));
            }
        }
        String text = message.length() > 80 ? message.substring(0, 80) + "…" : message;
        for (Long userId : told) {
            if (t.optBoolean("isPrivate") && !s.participants(t).contains(userId)) {
                continue;
            }
            if ("craft_item".equals(t.optString("_subjectType"))) {
                s.notify(userId, from, "comment_craft_item_id_" + t.optLong("_subjectId"), "commented: " + text, "craft_item", t.optLong("_subjectId"));
            } else {
                s.notify(userId, from, "forum_thread_id_" + threadId, "commented: " + text, "forum_thread", threadId);
            }
        }
    }

    private JSONObject deleteComment(Call c) {
        JSONObject cm = comment(c.lng("commentId", 0));
        if (!mayChange(c, cm.optLong("_userId"))) {
            throw new Fail(403, "Only the author can delete this comment.");
        }
        long id = cm.optLong("id");
        s.comments.values().removeIf(x -> x.optLong("id") == id || x.optLong("parentId", 0) == id);
        return Backend.ok(Json.obj("id", id, "threadId", cm.optLong("threadId")));
    }

    /**
     * A comment in another language, from the translations stored with it. No translation
     * service is behind this stand-in, so a language nobody wrote it in can't be given.
     */
    private JSONObject translate(Call c) {
        if (!"forum_comment".equals(c.str("subjectType"))) {
            throw new Fail(400, "Only comments can be translated.");
        }
        JSONObject cm = comment(c.lng("subjectId", 0));
        String language = Store.lang(c.need("outputLanguageTag"));
        if (language.equals(Store.lang(cm.optString("language")))) {
            return Backend.ok(Json.obj("text", cm.optString("message"), "language", language));
        }
        JSONObject translations = cm.optJSONObject("translations");
        Iterator<String> keys = translations != null ? translations.keys() : java.util.Collections.emptyIterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (Store.lang(key).equals(language)) {
                return Backend.ok(Json.obj("text", translations.optString(key), "language", key));
            }
        }
        throw new Fail(404, "There is no translation of this comment.");
    }
}
