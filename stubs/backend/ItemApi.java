// Part of the stand-in for the app's backend (for local runs and tests): items and their
// translations, the home feed, recommendations, search, reactions, stats and the admin queue.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.Handler;

final class ItemApi {

    private final Store s;

    ItemApi(Store s) {
        this.s = s;
    }

    void register(Map<String, Handler> r) {
        r.put("/api/item/get.json", this::get);
        r.put("/api/item/get-by-item.json", c -> Backend.ok(s.itemView(visibleItem(c, c.id()), c.me)));
        r.put("/api/item/get-list.json", this::getList);
        r.put("/api/item/delete.json", this::delete);
        r.put("/api/item/sync.json", this::sync);
        r.put("/api/item/view.json", this::view);
        r.put("/api/item/last-approved.json", this::lastApproved);
        r.put("/api/item/list-for-profile.json", this::listForProfile);
        r.put("/api/item/list-photo-reports.json", this::photoReports);
        r.put("/api/secure/item/save.json", this::save);
        r.put("/api/secure/item/publish.json", this::publish);
        r.put("/api/secure/item/list-for-offline.json", this::listForOffline);
        r.put("/api/recommendation/craft-item/list.json", this::recommendations);
        r.put("/api/home/sections/pages.json", this::home);
        r.put("/api/admin/item/set-approved.json", c -> setDate(c, "approved", c.bool("isApproved", true)));
        r.put("/api/admin/item/set-staff-pick.json", c -> setDate(c, "lastStaffPick", c.bool("isStaffPick", true)));
        r.put("/api/admin/item/waiting-approval.json", this::waitingApproval);
        r.put("/api/search/query.json", this::search);
        r.put("/api/search/autocomplete.json", this::autocomplete);
        r.put("/api/search/top-queries.json", this::topQueries);
        r.put("/api/search/track.json", this::trackSearch);
        r.put("/api/search/session/track.json", this::trackSearchSession);
        r.put("/api/secure/reaction/react.json", this::react);
        r.put("/api/secure/reaction/list-by-user.json", this::myReactions);
        r.put("/api/reaction/list-by-subject.json", this::reactionsOnSubject);
        r.put("/api/reaction/list-for-profile.json", this::reactionsOfUser);
        r.put("/api/secure/stats/get-for-item-author.json", this::stats);
    }

    private JSONObject visibleItem(Call c, long id) {
        JSONObject item = s.items.get(id);
        if (item == null || !s.visible(item, c.me)) {
            throw new Fail(404, "This project doesn't exist.");
        }
        return item;
    }

    /** An item the signed-in user may change: their own, or any for an admin. */
    private JSONObject ownItem(Call c, long id) {
        JSONObject item = s.items.get(id);
        if (item == null) {
            throw new Fail(404, "This project doesn't exist.");
        }
        if (item.optLong("_authorId") != c.me().optLong("id") && !c.me().optBoolean("isAdmin")) {
            throw new Fail(403, "Only the author can change this project.");
        }
        return item;
    }

    private List<String> tagsFirst(String tag, Call c) {
        List<String> tags = new ArrayList<>();
        if (!Store.norm(tag).isEmpty()) {
            tags.add(Store.norm(tag));
        }
        tags.addAll(c.locales());
        return tags;
    }

    /** A root in the asked language, or in the closest one there is. */
    private JSONObject get(Call c) {
        JSONObject item = s.pick(c.id(), tagsFirst(c.str("languageTag"), c), c.me);
        if (item == null) {
            throw new Fail(404, "This project doesn't exist.");
        }
        return Backend.ok(s.itemView(item, c.me));
    }

    private JSONObject getList(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (Long rootId : new LinkedHashSet<>(c.ids("ids"))) {
            JSONObject item = s.pick(rootId, c.locales(), c.me);
            if (item != null) {
                list.add(item);
            }
        }
        return Backend.ok(page(c, list, 20));
    }

    private JSONObject page(Call c, List<JSONObject> items, int defaultSize) {
        JSONObject page = c.page(items, defaultSize);
        return Json.put(page, "list", s.itemViews(Json.list(page.optJSONArray("list")), c.me));
    }

    /** Deletes one language version; the last one takes the root's comments, bookmarks and reactions with it. */
    private JSONObject delete(Call c) {
        JSONObject item = ownItem(c, c.id());
        long rootId = item.optLong("rootId");
        s.items.remove(item.optLong("id"));
        if (s.versions(rootId).isEmpty()) {
            JSONObject thread = s.subjectThread("craft_item", rootId);
            if (thread != null) {
                s.threads.remove(thread.optLong("id"));
                s.comments.values().removeIf(cm -> cm.optLong("threadId") == thread.optLong("id"));
            }
            s.collectionItems.values().removeIf(ci -> ci.optLong("_rootId") == rootId);
            s.reactions.removeIf(r -> "craft_item_root".equals(r.optString("subjectType")) && r.optLong("subjectId") == rootId);
        }
        return Backend.ok(Json.obj("id", item.optLong("id"), "rootId", rootId));
    }

    /** How much newer (ms) the stored item is than the copy the editor loaded; 0 when not newer. */
    private JSONObject sync(Call c) {
        JSONObject item = visibleItem(c, c.lng("itemId", 0));
        long diff = Math.max(0, item.optLong("lastUpdated") - c.lng("lastUpdated", 0));
        return Backend.ok(Json.obj("diff", diff, "lastUpdated", item.optLong("lastUpdated")));
    }

    private JSONObject view(Call c) {
        long itemId = c.lng("craftItemId", 0);
        JSONObject item = s.items.get(itemId);
        long rootId = item != null ? item.optLong("rootId") : c.lng("craftRootId", 0);
        s.views.add(Json.obj("rootId", rootId, "itemId", itemId, "_userId", c.meId(), "created", Store.now()));
        return Backend.ok(Json.obj("rootId", rootId));
    }

    private static boolean isReport(JSONObject item) {
        return item.optLong("parentRootId", 0) > 0;
    }

    /** A vertical name or a language tag: items of that vertical, or in that language. */
    private static boolean inScope(JSONObject item, String scope) {
        return scope == null || scope.isEmpty() || scope.equalsIgnoreCase(item.optString("vertical"))
                || Store.lang(scope).equals(Store.lang(item.optString("languageTag")));
    }

    private JSONObject lastApproved(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : s.published()) {
            if (item.optLong("approved", 0) > 0 && !isReport(item) && inScope(item, c.str("reqVertical"))) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject i) -> i.optLong("approved")).reversed());
        return Backend.ok(page(c, s.onePerRoot(list, c.locales()), 20));
    }

    private JSONObject listForProfile(Call c) {
        long userId = c.lng("userId", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : s.published()) {
            if (item.optLong("_authorId") == userId && !isReport(item)) {
                list.add(item);
            }
        }
        return Backend.ok(page(c, s.onePerRoot(list, c.locales()), 20));
    }

    private JSONObject photoReports(Call c) {
        long parentRootId = c.lng("parentRootId", 0), userId = c.lng("userId", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : s.published()) {
            if (isReport(item) && (parentRootId <= 0 || item.optLong("parentRootId") == parentRootId)
                    && (userId <= 0 || item.optLong("_authorId") == userId)) {
                list.add(item);
            }
        }
        return Backend.ok(page(c, s.onePerRoot(list, c.locales()), 20));
    }

    /** The item, both as result and spread over the top level (SaveCraftJob reads the top level). */
    private JSONObject withTopLevel(JSONObject view) {
        JSONObject reply = Backend.ok(view);
        Iterator<String> keys = view.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Json.put(reply, key, view.opt(key));
        }
        return reply;
    }

    /**
     * Creates (no id: a new root, or a new translation of rootId) or updates an item. Media are
     * uploaded first; directions name them by mediaIds, which the stored media replace.
     */
    private JSONObject save(Call c) {
        JSONObject me = c.me();
        long id = c.lng("id", 0), rootId = c.lng("rootId", 0);
        String tag = Store.norm(c.str("languageTag", c.deviceTag()));
        JSONObject item = id > 0 ? ownItem(c, id) : null;
        if (item == null && rootId > 0) {
            if (s.versions(rootId).isEmpty()) {
                throw new Fail(404, "This project doesn't exist.");
            }
            if (s.authorOfRoot(rootId) != me.optLong("id") && !me.optBoolean("isAdmin")) {
                throw new Fail(403, "Only the author can translate this project.");
            }
        }
        long root = item != null ? item.optLong("rootId") : rootId;
        for (JSONObject version : s.versions(root)) {
            if (version.optLong("id") != id && Store.norm(version.optString("languageTag")).equalsIgnoreCase(tag)) {
                throw new Fail(409, "This project already has a version in " + tag + ".");
            }
        }
        long coverId = c.lng("coverMediaUploadId", 0);
        if (coverId > 0 && !s.media.containsKey(coverId)) {
            throw new Fail(400, "The cover picture was not uploaded.");
        }
        if (item == null) {
            item = s.addItem(me.optLong("id"), rootId, tag);
        }
        Json.put(item, "languageTag", tag);
        for (String field : new String[]{"title", "subtitle", "description"}) {
            Json.put(item, field, c.str(field, ""));
        }
        Json.put(item, "vertical", c.str("vertical", c.header("X-Vertical")));
        Json.put(item, "aii", c.lng("aii", 1));
        Json.put(item, "modes", c.num("modes", 0) > 0 ? c.num("modes", 0) : null);
        Json.put(item, "parentId", c.lng("parentId", 0) > 0 ? c.lng("parentId", 0) : null);
        Json.put(item, "parentRootId", c.lng("parentRootId", 0) > 0 ? c.lng("parentRootId", 0) : null);
        Json.put(item, "_coverMediaId", coverId > 0 ? coverId : null);
        Json.put(item, "experience", Json.parse(c.str("videoConfigJson")));
        JSONObject detail = Json.parse(c.str("verticalDetailJson"));
        Json.put(item, "verticalDetail", detail != null ? detail : new JSONObject());
        for (JSONObject direction : Store.directions(item)) {
            if (direction.has("mediaIds")) {
                List<Long> known = new ArrayList<>();
                for (Long mediaId : Json.longs(direction.optJSONArray("mediaIds"))) {
                    if (s.media.containsKey(mediaId)) {
                        known.add(mediaId);
                    }
                }
                Json.put(direction, "mediaIds", known);
                Json.put(direction, "medias", s.mediaViews(known));
            }
        }
        Json.put(item, "lastUpdated", Store.now());
        return withTopLevel(s.itemView(item, me));
    }

    private JSONObject publish(Call c) {
        JSONObject item = ownItem(c, c.lng("itemId", 0));
        if (c.bool("publish", true)) {
            if (item.optString("title").trim().isEmpty()) {
                throw new Fail(400, "A project needs a title before it is published.");
            }
            if (!s.isPublished(item)) {
                Json.put(item, "published", Store.now());
                long authorId = item.optLong("_authorId");
                for (Long follower : s.followers(authorId)) {
                    s.notify(follower, authorId, "published_craft_item_id_" + item.optLong("rootId"),
                            "published " + item.optString("title"), "craft_item", item.optLong("rootId"));
                }
            }
        } else {
            item.remove("published");
        }
        Json.put(item, "lastUpdated", Store.now());
        return withTopLevel(s.itemView(item, c.me));
    }

    private JSONObject listForOffline(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : s.items.values()) {
            if (item.optLong("_authorId") == c.meId()) {
                list.add(item);
            }
        }
        return Backend.ok(s.itemViews(list, c.me));
    }

    private static Set<String> keywords(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String w : Store.words(text)) {
            if (w.length() > 2) {
                words.add(w);
            }
        }
        return words;
    }

    /**
     * Published items like the open one: words shared with its title (and with the last
     * searches), the same author and the same language count for; items opened lately against.
     */
    private JSONObject recommendations(Call c) {
        long rootId = c.lng("rootId", 0);
        JSONObject current = s.items.get(c.lng("craftItemId", 0));
        long authorId = current != null ? current.optLong("_authorId") : 0;
        Set<String> titleWords = keywords(c.str("title", ""));
        Set<String> searchWords = new HashSet<>();
        JSONArray searches = Json.parseArray(c.str("lastSearches"));
        for (int i = 0; searches != null && i < searches.length(); i++) {
            searchWords.addAll(keywords(searches.optString(i)));
        }
        Set<Long> opened = new HashSet<>(Json.longs(Json.parseArray(c.str("lastOpened"))));
        String language = Store.lang(c.str("languageTag"));
        Map<JSONObject, Integer> scores = new LinkedHashMap<>();
        for (JSONObject item : s.onePerRoot(s.published(), tagsFirst(c.str("languageTag"), c))) {
            if (item.optLong("rootId") == rootId || isReport(item)) {
                continue;
            }
            Set<String> text = keywords(Store.itemText(item));
            int score = 0;
            for (String w : titleWords) {
                score += text.contains(w) ? 3 : 0;
            }
            for (String w : searchWords) {
                score += text.contains(w) ? 1 : 0;
            }
            score += item.optLong("_authorId") == authorId ? 1 : 0;
            score += language.equals(Store.lang(item.optString("languageTag"))) ? 1 : 0;
            score -= opened.contains(item.optLong("rootId")) ? 2 : 0;
            scores.put(item, score);
        }
        List<JSONObject> list = new ArrayList<>(scores.keySet());
        list.sort(Comparator.comparingInt((JSONObject i) -> -scores.get(i)));
        return Backend.ok(page(c, list, 4));
    }

    /**
     * The home feed: what the people and topics one follows published, then one section per
     * language of the user, then the other languages. A section's nextUrl asks this endpoint
     * for that section alone ({list, nextUrl}).
     */
    private JSONObject home(Call c) {
        String section = c.str("section");
        if (section != null) {
            return Backend.ok(page(c, sectionItems(c, section, c.str("languageTag", "")), 10));
        }
        List<JSONObject> sections = new ArrayList<>();
        if (c.me != null && (!s.followings(c.meId(), "user").isEmpty() || !s.followings(c.meId(), "search_query").isEmpty())) {
            sections.add(section(c, "followings", c.deviceTag(), "Following"));
        }
        Set<String> languages = new HashSet<>();
        for (String tag : c.locales()) {
            if (languages.add(Store.lang(tag))) {
                sections.add(section(c, "language", tag, null));
            }
        }
        JSONObject others = section(c, "others", null, null);
        if (others.optJSONObject("page").optJSONArray("list").length() > 0) {
            sections.add(others);
        }
        return Backend.ok(Json.obj("sections", sections));
    }

    private JSONObject section(Call c, String type, String tag, String title) {
        List<JSONObject> items = sectionItems(c, type, tag);
        Map<String, String> next = new LinkedHashMap<>();
        next.put("section", type);
        if (tag != null) {
            next.put("languageTag", tag);
        }
        next.put("size", "10");
        next.put("start", "10");
        JSONObject page = Json.obj("list", s.itemViews(items.subList(0, Math.min(10, items.size())), c.me),
                "nextUrl", items.size() > 10 ? Call.link(c.path, next) : null);
        return Json.obj("type", type, "languageTag", tag, "title", title, "page", page);
    }

    private List<JSONObject> sectionItems(Call c, String type, String tag) {
        List<String> locales = c.locales();
        List<JSONObject> list = new ArrayList<>();
        if (type.equals("followings")) {
            List<String> users = s.followings(c.meId(), "user");
            List<String> topics = s.followings(c.meId(), "search_query");
            for (JSONObject item : s.published()) {
                boolean topic = false;
                for (String q : topics) {
                    topic |= Store.matches(item, Store.words(q.substring(q.indexOf('#') + 1)));
                }
                if (!isReport(item) && (topic || users.contains(String.valueOf(item.optLong("_authorId"))))) {
                    list.add(item);
                }
            }
            return s.onePerRoot(list, locales);
        }
        if (type.equals("language")) {
            for (JSONObject item : s.published()) {
                if (!isReport(item) && Store.lang(item.optString("languageTag")).equals(Store.lang(tag))) {
                    list.add(item);
                }
            }
            return s.onePerRoot(list, List.of(Store.norm(tag)));
        }
        Set<String> languages = new HashSet<>();
        for (String locale : locales) {
            languages.add(Store.lang(locale));
        }
        Set<Long> inMyLanguages = new HashSet<>();
        for (JSONObject item : s.published()) {
            if (languages.contains(Store.lang(item.optString("languageTag")))) {
                inMyLanguages.add(item.optLong("rootId"));
            }
        }
        for (JSONObject item : s.published()) {
            if (!isReport(item) && !inMyLanguages.contains(item.optLong("rootId"))) {
                list.add(item);
            }
        }
        return s.onePerRoot(list, locales);
    }

    private JSONObject setDate(Call c, String field, boolean on) {
        JSONObject item = s.items.get(c.id());
        if (item == null) {
            throw new Fail(404, "This project doesn't exist.");
        }
        Json.put(item, field, on ? Store.now() : null);
        return Backend.ok(s.itemView(item, c.me));
    }

    private JSONObject waitingApproval(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : s.published()) {
            if (item.optLong("approved", 0) <= 0) {
                list.add(0, item);
            }
        }
        return Backend.ok(page(c, list, 20));
    }

    // ---------------------------------------------------------------- search

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** text with the words that start with a query word in <b>; null when none does. */
    static String highlight(String text, List<String> queryWords) {
        if (text == null || text.isEmpty() || queryWords.isEmpty()) {
            return null;
        }
        List<String> quoted = new ArrayList<>();
        for (String w : queryWords) {
            quoted.add(Pattern.quote(w));
        }
        Matcher m = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])(" + String.join("|", quoted) + ")[\\p{L}\\p{N}]*").matcher(escape(text));
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        while (m.find()) {
            found = true;
            m.appendReplacement(sb, Matcher.quoteReplacement("<b>" + m.group() + "</b>"));
        }
        m.appendTail(sb);
        return found ? sb.toString() : null;
    }

    /** About 160 characters of text around the first word that starts with a query word. */
    private static String snippet(String text, List<String> queryWords) {
        String lower = text.toLowerCase(Locale.ROOT);
        int at = -1;
        for (String w : queryWords) {
            int i = lower.indexOf(w);
            if (i >= 0 && (at < 0 || i < at)) {
                at = i;
            }
        }
        if (at < 0) {
            return null;
        }
        int from = Math.max(0, at - 60), to = Math.min(text.length(), from + 160);
        return (from > 0 ? "…" : "") + text.substring(from, to) + (to < text.length() ? "…" : "");
    }

    /**
     * Published items whose text has every word of q (as a word start), those in the user's
     * languages first, then by how many words the title has, then the newest.
     */
    private JSONObject search(Call c) {
        String q = c.str("q", "").trim();
        List<String> words = new ArrayList<>(new LinkedHashSet<>(Store.words(q)));
        long userId = c.lng("userId", 0);
        boolean external = c.bool("external", false);
        List<JSONObject> found = new ArrayList<>();
        Set<String> matched = new LinkedHashSet<>();
        for (JSONObject item : s.published()) {
            if ((userId > 0 && item.optLong("_authorId") != userId) || (!external && item.optBoolean("external")) || isReport(item)) {
                continue;
            }
            if (Store.matches(item, words)) {
                found.add(item);
            }
        }
        List<String> locales = c.locales();
        Set<String> languages = new HashSet<>();
        for (String tag : locales) {
            languages.add(Store.lang(tag));
        }
        List<JSONObject> list = s.onePerRoot(found, locales);
        list.sort(Comparator.comparing((JSONObject i) -> !languages.contains(Store.lang(i.optString("languageTag"))))
                .thenComparingInt(i -> -titleHits(i, words)));
        for (JSONObject item : list) {
            for (String w : words) {
                if (Store.matches(item, List.of(w))) {
                    matched.add(w);
                }
            }
        }
        JSONObject page = c.page(list, 12);
        List<JSONObject> highlights = new ArrayList<>();
        for (JSONObject item : Json.list(page.optJSONArray("list"))) {
            String body = snippet(item.optString("description"), words);
            highlights.add(Json.obj("t", highlight(item.optString("title"), words),
                    "st", highlight(item.optString("subtitle"), words), "b", highlight(body, words)));
        }
        List<JSONObject> related = new ArrayList<>();
        String canonical = String.join(" ", words);
        for (String query : topQueries()) {
            List<String> qw = Store.words(query);
            if (!query.equals(canonical) && !java.util.Collections.disjoint(qw, words) && related.size() < 8) {
                related.add(s.queryView(query, locales));
            }
        }
        List<JSONObject> terms = new ArrayList<>();
        for (String w : matched) {
            terms.add(Json.obj("t", w));
        }
        JSONObject extras = Json.obj("relatedQueries", related, "matchedTerms", terms, "canonical", canonical,
                "canonicalUrl", s.url + "/s/" + String.join("-", words));
        return Backend.ok(Json.obj("highlights", highlights, "list", s.itemViews(Json.list(page.optJSONArray("list")), c.me),
                "nextUrl", page.optString("nextUrl", null)), extras);
    }

    private static int titleHits(JSONObject item, List<String> words) {
        int hits = 0;
        List<String> title = Store.words(item.optString("title"));
        for (String w : words) {
            for (String t : title) {
                if (t.startsWith(w)) {
                    hits++;
                    break;
                }
            }
        }
        return hits;
    }

    /** The queries searched for, the most searched first. */
    private List<String> topQueries() {
        List<String> queries = new ArrayList<>(s.queryCounts.keySet());
        queries.sort(Comparator.comparingInt((String q) -> -s.queryCounts.get(q)));
        return queries;
    }

    /** Searched queries and titles that have a word starting with q. */
    private JSONObject autocomplete(Call c) {
        String q = c.str("q", "").trim().toLowerCase(Locale.ROOT);
        Set<String> phrases = new LinkedHashSet<>(topQueries());
        for (JSONObject item : s.onePerRoot(s.published(), c.locales())) {
            phrases.add(item.optString("title"));
        }
        List<JSONObject> queries = new ArrayList<>();
        Pattern start = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])" + Pattern.quote(q));
        for (String phrase : phrases) {
            if (!q.isEmpty() && queries.size() < 10 && start.matcher(phrase).find()) {
                Matcher m = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}])" + Pattern.quote(escape(q))).matcher(escape(phrase));
                queries.add(Json.obj("query", phrase, "html", m.replaceFirst("<b>$0</b>")));
            }
        }
        return Backend.ok(Json.obj("queries", queries));
    }

    private JSONObject topQueries(Call c) {
        List<JSONObject> list = new ArrayList<>();
        int size = Math.max(1, c.num("size", 96));
        for (String query : topQueries()) {
            JSONObject view = s.queryView(query, c.locales());
            if (view.has("media") && list.size() < size) {
                list.add(view);
            }
        }
        JSONObject extras = Json.obj("track", Json.obj("type", "top_queries", "count", list.size()),
                "canonical", "explore", "canonicalUrl", s.url + "/explore");
        return Backend.ok(list, extras);
    }

    /** A search (query) or a tap on one of its results (query, position, rootId). */
    private JSONObject trackSearch(Call c) {
        String canonical = String.join(" ", Store.words(c.str("query", "")));
        if (!canonical.isEmpty()) {
            s.queryCounts.merge(canonical, 1, Integer::sum);
        }
        s.events.add(Json.obj("name", "search", "created", Store.now(), "_userId", c.meId(),
                "params", Json.obj("query", c.str("query"), "position", c.str("position"), "rootId", c.str("rootId"))));
        return Backend.ok(Json.obj("query", canonical, "count", s.queryCounts.get(canonical)));
    }

    private JSONObject trackSearchSession(Call c) {
        JSONObject session = Json.parse(c.need("searchSession"));
        if (session == null) {
            throw new Fail(400, "searchSession is not JSON");
        }
        String key = c.str("userId", "") + ":" + session.optString("id");
        JSONObject stored = s.searchSessions.get(key);
        if (stored == null) {
            stored = Json.obj("userId", c.str("userId"), "id", session.optString("id"), "events", new JSONArray());
            s.searchSessions.put(key, stored);
        }
        for (JSONObject event : Json.list(session.optJSONArray("events"))) {
            stored.optJSONArray("events").put(event);
        }
        Json.put(stored, "lastUpdated", session.optLong("lastUpdated"));
        Json.put(stored, "clientTime", c.lng("clientTime", 0));
        return Backend.ok(Json.obj("id", stored.optString("id"), "eventCount", stored.optJSONArray("events").length()));
    }

    // ---------------------------------------------------------------- reactions and stats

    /** Items are reacted to by root ("craft_item" with a rootId); anything else by its own id. */
    private JSONObject react(Call c) {
        long me = c.me().optLong("id");
        String type = c.need("subjectType");
        long subjectId = c.lng("subjectId", 0);
        String reaction = c.need("reaction");
        String key = type.equals("craft_item") ? "craft_item_root" : type;
        String title;
        long ownerId, threadId = 0;
        if (key.equals("craft_item_root")) {
            if (s.versions(subjectId).isEmpty()) {
                throw new Fail(404, "This project doesn't exist.");
            }
            ownerId = s.authorOfRoot(subjectId);
            title = s.versions(subjectId).get(0).optString("title");
        } else if (key.equals("forum_comment") && s.comments.containsKey(subjectId)) {
            ownerId = s.comments.get(subjectId).optLong("_userId");
            threadId = s.comments.get(subjectId).optLong("threadId");
            title = "your comment";
        } else {
            throw new Fail(404, "There is nothing to react to.");
        }
        boolean had = s.reactions.removeIf(r -> r.optLong("_userId") == me && key.equals(r.optString("subjectType"))
                && r.optLong("subjectId") == subjectId && reaction.equals(r.optString("reaction")));
        if (!c.bool("delete", false)) {
            s.reactions.add(Json.obj("_userId", me, "subjectType", key, "subjectId", subjectId, "reaction", reaction, "created", Store.now()));
            if (!had && key.equals("craft_item_root")) {
                s.notify(ownerId, me, "reaction_craft_item_id_" + subjectId, "reacted " + reaction + " to " + title, "craft_item", subjectId);
            } else if (!had) {
                s.notify(ownerId, me, "reaction_forum_comment_id_" + subjectId, "reacted " + reaction + " to " + title, "forum_thread", threadId);
            }
        }
        JSONObject byReaction = s.reactionsOn(key, subjectId);
        return Backend.ok(Json.obj("subjectType", type, "subjectId", subjectId, "reactions", byReaction, "reactionsCount", Store.counts(byReaction)));
    }

    /** {type: {id: [reactions]}} of the signed-in user. */
    private JSONObject myReactions(Call c) {
        JSONObject result = new JSONObject();
        for (JSONObject r : s.reactions) {
            if (r.optLong("_userId") != c.meId()) {
                continue;
            }
            JSONObject byId = result.optJSONObject(r.optString("subjectType"));
            if (byId == null) {
                byId = new JSONObject();
                Json.put(result, r.optString("subjectType"), byId);
            }
            String id = String.valueOf(r.optLong("subjectId"));
            if (!byId.has(id)) {
                Json.put(byId, id, new JSONArray());
            }
            byId.optJSONArray(id).put(r.optString("reaction"));
        }
        return Backend.ok(result);
    }

    private JSONObject reactionsOnSubject(Call c) {
        String type = c.str("subjectType", "craft_item_root");
        String key = type.equals("craft_item") ? "craft_item_root" : type;
        long subjectId = c.lng("subjectId", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : s.reactions) {
            if (key.equals(r.optString("subjectType")) && r.optLong("subjectId") == subjectId) {
                list.add(0, Json.obj("type", "reaction", "reaction", r.optString("reaction"), "created", r.optLong("created"),
                        "author", s.userRef(r.optLong("_userId"))));
            }
        }
        return Backend.ok(c.page(list, 20));
    }

    private JSONObject reactionsOfUser(Call c) {
        long userId = c.lng("userId", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : s.reactions) {
            if (r.optLong("_userId") == userId && "craft_item_root".equals(r.optString("subjectType"))) {
                JSONObject item = s.pick(r.optLong("subjectId"), c.locales(), c.me);
                if (item != null) {
                    list.add(0, Json.obj("type", "reaction", "reaction", r.optString("reaction"), "created", r.optLong("created"),
                            "author", s.userRef(userId), "subject", s.itemView(item, c.me)));
                }
            }
        }
        return Backend.ok(c.page(list, 20));
    }

    /** Views and reactions of the author's item per day (metric 0 = view, 1 = react). */
    private JSONObject stats(Call c) {
        long rootId = c.id();
        if (s.versions(rootId).isEmpty()) {
            throw new Fail(404, "This project doesn't exist.");
        }
        if (s.authorOfRoot(rootId) != c.me().optLong("id") && !c.me().optBoolean("isAdmin")) {
            throw new Fail(403, "Only the author can see these numbers.");
        }
        TreeMap<String, int[]> days = s.dailyCounts(rootId);
        JSONObject perDay = new JSONObject();
        int views = 0, reacts = 0;
        for (Map.Entry<String, int[]> e : days.entrySet()) {
            Json.put(perDay, e.getKey(), Json.obj("0", e.getValue()[0], "1", e.getValue()[1]));
            views += e.getValue()[0];
            reacts += e.getValue()[1];
        }
        return Backend.ok(List.of(Json.obj("rootId", rootId, "metricIndexes", Json.obj("view", 0, "react", 1),
                "dayPerMetricPerCount", perDay, "metricPerCountSum", Json.obj("0", views, "1", reacts),
                "lastUpdatedDay", days.lastKey(), "lastMetricIndex", 1)));
    }
}
