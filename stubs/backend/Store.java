// Part of the stand-in for the app's backend (for local runs and tests): the in-memory store and
// the JSON shapes the app reads (users, items, media, folders, threads, comments, notifications).
// Entities keep their own bookkeeping under keys that start with "_"; Json.pub leaves those out.
// Callers hold the store's lock (Backend does, around every request).
package backend;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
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

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    static final long DAY = 24L * 60 * 60 * 1000;
    /** Collection access bits: member, admin, owner. */
    static final int MEMBER = 2, ADMIN = 4, OWNER = 8;

    final String url;
    final File mediaDir;
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();

    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> tokens = new HashMap<>();
    final Map<Long, JSONObject> media = new LinkedHashMap<>();
    final Map<Long, JSONObject> items = new LinkedHashMap<>();
    final Map<Long, JSONObject> folders = new LinkedHashMap<>();
    final Map<Long, JSONObject> collectionItems = new LinkedHashMap<>();
    final Map<String, Long> invites = new HashMap<>();
    final Map<Long, JSONObject> forums = new LinkedHashMap<>();
    final Map<Long, JSONObject> threads = new LinkedHashMap<>();
    final Map<Long, JSONObject> comments = new LinkedHashMap<>();
    final Map<Long, JSONObject> notifications = new LinkedHashMap<>();
    /** {_userId, subjectType ("user" | "search_query"), subjectId, created} */
    final List<JSONObject> follows = new ArrayList<>();
    /** {_userId, subjectType ("craft_item_root" | a type), subjectId, reaction, created} */
    final List<JSONObject> reactions = new ArrayList<>();
    /** Item views: {rootId, itemId, _userId, created} */
    final List<JSONObject> views = new ArrayList<>();
    /** Whatever the tracking endpoints record: {name, created, _userId, params} */
    final List<JSONObject> events = new ArrayList<>();
    /** Flags on threads and comments: {subjectType, subjectId, _userId, created} */
    final List<JSONObject> flags = new ArrayList<>();
    /** Search counts by canonical query (searches and taps on results). */
    final Map<String, Integer> queryCounts = new LinkedHashMap<>();
    final Map<String, JSONObject> searchSessions = new HashMap<>();
    final Map<String, JSONObject> devices = new HashMap<>();
    /** "userId:threadId" → when the user last viewed the thread. */
    final Map<String, Long> threadViews = new HashMap<>();
    /** "userId:threadId" → 1 or -1. */
    final Map<String, Integer> votes = new HashMap<>();
    /** "userId:threadId" / "userId:forumId" → subscribed. */
    final Map<String, Boolean> threadSubscriptions = new HashMap<>();
    final Map<String, Boolean> forumSubscriptions = new HashMap<>();
    /** "userId:rootId" → when the user last opened the item from a collection. */
    final Map<String, Long> opens = new HashMap<>();
    final Map<Long, Map<String, Boolean>> emailStatus = new HashMap<>();
    final List<JSONObject> emailDefinitions = new ArrayList<>();
    final List<JSONObject> audioTracks = new ArrayList<>();
    final List<JSONObject> themes = new ArrayList<>();
    final Map<String, JSONObject> linkPreviews = new HashMap<>();

    Store(String url) throws IOException {
        this.url = url;
        mediaDir = Files.createTempDirectory("backend-media").toFile();
        mediaDir.deleteOnExit();
        emailDefinitions.add(Json.obj("type", "digest_weekly", "group", "digest", "label", "Weekly",
                "title", "Project digest", "description", "New projects from the people and topics you follow",
                "enabledDefault", true));
        emailDefinitions.add(Json.obj("type", "digest_daily", "group", "digest", "label", "Daily",
                "title", "Project digest", "description", "New projects from the people and topics you follow",
                "enabledDefault", false));
        emailDefinitions.add(Json.obj("type", "replies", "label", "Replies", "title", "Replies",
                "description", "New comments in threads you take part in", "enabledDefault", true));
        emailDefinitions.add(Json.obj("type", "followers", "label", "Followers", "title", "New followers",
                "description", "When someone follows you", "enabledDefault", true));
        emailDefinitions.add(Json.obj("type", "collections", "label", "Collections", "title", "Shared collections",
                "description", "Invitations and changes in collections shared with you", "enabledDefault", true));
    }

    long newId() {
        return nextId++;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String randomToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A language tag with "-" between language and country: "en_US" → "en-US"; null → "". */
    static String norm(String tag) {
        return tag == null ? "" : tag.trim().replace('_', '-');
    }

    /** The language of a tag, lower case: "en-US" → "en". */
    static String lang(String tag) {
        String t = norm(tag);
        int dash = t.indexOf('-');
        return (dash < 0 ? t : t.substring(0, dash)).toLowerCase(Locale.ROOT);
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            Matcher m = Pattern.compile("[\\p{L}\\p{N}]+").matcher(text.toLowerCase(Locale.ROOT));
            while (m.find()) {
                words.add(m.group());
            }
        }
        return words;
    }

    // ---------------------------------------------------------------- users and tokens

    JSONObject userForToken(String token) {
        JSONObject t = token != null ? tokens.get(token) : null;
        if (t == null) {
            return null;
        }
        Json.put(t, "lastUsed", now());
        return users.get(t.optLong("userId"));
    }

    JSONObject newToken(long userId) {
        JSONObject t = Json.obj("token", randomToken(), "userId", userId, "roles", 2, "created", now(), "lastUsed", now());
        tokens.put(t.optString("token"), t);
        return t;
    }

    JSONObject findLogin(String usernameOrEmail) {
        String login = usernameOrEmail == null ? "" : usernameOrEmail.trim();
        for (JSONObject u : users.values()) {
            if (login.equalsIgnoreCase(u.optString("username")) || login.equalsIgnoreCase(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }

    JSONObject addUser(String name, String username, String email, String password) {
        long id = newId();
        JSONObject u = Json.obj("id", id, "type", "user", "name", name, "username", username, "email", email,
                "url", "/@" + username, "created", now(), "level", 0, "isAdmin", false, "_password", password);
        users.put(id, u);
        return u;
    }

    /** What lists, authors and senders show of a user. */
    JSONObject userRef(long id) {
        JSONObject u = users.get(id);
        if (u == null) {
            return null;
        }
        String name = u.optString("name");
        return Json.obj("id", id, "type", "user", "name", name, "firstName", name.split(" ")[0],
                "username", u.optString("username"), "url", u.optString("url"),
                "avatarUrl", u.optString("avatarUrl", null), "level", u.optInt("level"),
                "publishedItemCount", publishedRoots(id, false).size());
    }

    /** The roots of the user's published crafts, or of their published photo reports. */
    private Set<Long> publishedRoots(long userId, boolean reports) {
        Set<Long> roots = new HashSet<>();
        for (JSONObject item : items.values()) {
            if (item.optLong("_authorId") == userId && item.optLong("published", 0) > 0
                    && (item.optLong("parentRootId", 0) > 0) == reports) {
                roots.add(item.optLong("rootId"));
            }
        }
        return roots;
    }

    /** The profile with its counts; self adds the e-mail, diet and unread counts. */
    JSONObject userView(JSONObject u, boolean self) {
        long id = u.optLong("id");
        JSONObject v = Json.pub(u);
        if (!self) {
            v.remove("email");
            v.remove("diet");
            v.remove("timezone");
        }
        long itemViews = 0;
        for (JSONObject view : views) {
            JSONObject item = items.get(view.optLong("itemId"));
            if (item != null && item.optLong("_authorId") == id) {
                itemViews++;
            }
        }
        int received = 0, given = 0;
        for (JSONObject r : reactions) {
            if (r.optLong("_userId") == id) {
                given++;
            }
            if ("craft_item_root".equals(r.optString("subjectType")) && authorOfRoot(r.optLong("subjectId")) == id) {
                received++;
            }
        }
        Set<Long> bookmarks = new HashSet<>();
        for (JSONObject ci : collectionItems.values()) {
            if (ci.optLong("_userId") == id) {
                bookmarks.add(ci.optLong("_rootId"));
            }
        }
        Json.put(v, "followersCount", followers(id).size());
        Json.put(v, "followingCount", followings(id, "user").size() + followings(id, "search_query").size());
        Json.put(v, "publishedItemCount", publishedRoots(id, false).size());
        Json.put(v, "photoReportItemCount", publishedRoots(id, true).size());
        Json.put(v, "reactionCount", given);
        Json.put(v, "reactionsCount", received);
        Json.put(v, "bookmarksCount", bookmarks.size());
        Json.put(v, "itemsViewCount", itemViews);
        if (self) {
            int unread = 0;
            for (JSONObject n : notifications.values()) {
                if (n.optLong("_userId") == id && n.optLong("open", 0) <= 0) {
                    unread++;
                }
            }
            int unreadMessages = 0;
            for (JSONObject t : threads.values()) {
                if (t.optBoolean("isPrivate") && participants(t).contains(id) && !isRead(t, id)) {
                    unreadMessages++;
                }
            }
            Json.put(v, "unreadNotificationCount", unread);
            Json.put(v, "unreadPrivateMessageCount", unreadMessages);
        }
        return v;
    }

    /** A user for user lists: the profile plus the covers and titles of the last published items. */
    JSONObject userCard(JSONObject u) {
        JSONObject v = userView(u, false);
        List<JSONObject> last = new ArrayList<>();
        for (JSONObject item : onePerRoot(published(), List.of(u.optString("languageTag")))) {
            if (item.optLong("_authorId") == u.optLong("id") && last.size() < 3) {
                JSONObject cover = mediaView(item.optLong("_coverMediaId"));
                last.add(Json.obj("title", item.optString("title"), "previewImage", cover != null ? cover.optString("url") : null,
                        "id", item.optLong("id"), "rootId", item.optLong("rootId")));
            }
        }
        return Json.put(v, "lastPublished", last);
    }

    List<Long> followers(long userId) {
        List<Long> ids = new ArrayList<>();
        for (JSONObject f : follows) {
            if ("user".equals(f.optString("subjectType")) && f.optString("subjectId").equals(String.valueOf(userId))) {
                ids.add(f.optLong("_userId"));
            }
        }
        return ids;
    }

    /** The subject ids (user ids as text, or queries) the user follows, oldest first. */
    List<String> followings(long userId, String subjectType) {
        List<String> ids = new ArrayList<>();
        for (JSONObject f : follows) {
            if (f.optLong("_userId") == userId && subjectType.equals(f.optString("subjectType"))) {
                ids.add(f.optString("subjectId"));
            }
        }
        return ids;
    }

    String onlineUserIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (JSONObject t : tokens.values()) {
            if (now() - t.optLong("lastUsed") < 15 * 60 * 1000) {
                ids.add(t.optLong("userId"));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- media

    /**
     * Keeps a copy of file as a new media record. Images get their size, aspect ratio ("p", width
     * over height) and a tiny base64 preview ("b64"); videos are told by their MIME type.
     */
    JSONObject addMedia(File source, String fileName, String contentType, int mediaType, long userId) throws IOException {
        long id = newId();
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String type = contentType == null || contentType.isEmpty() || contentType.startsWith("application/octet")
                ? guessType(name) : contentType;
        boolean video = type.startsWith("video/");
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).replaceAll("[^a-z0-9.]", "") : "";
        File file = new File(mediaDir, id + ext);
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        file.deleteOnExit();
        String fileUrl = url + (video ? "/m/v/" + id + ".mp4" : type.startsWith("audio/") ? "/m/a/" + id + ext : "/m/i/" + id);
        JSONObject m = Json.obj("id", id, "type", "media", "url", fileUrl, "isVideo", video,
                "mediaType", mediaType, "created", now(), "previews", List.of(Json.obj("url", fileUrl)),
                "_file", file.getPath(), "_contentType", type, "_userId", userId);
        if (type.startsWith("image/")) {
            BufferedImage image = ImageIO.read(file);
            if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                Json.put(m, "originalWidth", image.getWidth());
                Json.put(m, "originalHeight", image.getHeight());
                Json.put(m, "p", image.getWidth() / (double) image.getHeight());
                Json.put(m, "b64", tinyPreview(image));
            }
        }
        media.put(id, m);
        return m;
    }

    private static String guessType(String name) {
        if (name.endsWith(".mp4") || name.endsWith(".m4v")) return "video/mp4";
        if (name.endsWith(".webm")) return "video/webm";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m4a") || name.endsWith(".aac")) return "audio/mp4";
        return "image/jpeg";
    }

    /** A 16-pixel-wide JPEG of the image, base64: the blurred placeholder shown while loading. */
    private static String tinyPreview(BufferedImage image) throws IOException {
        int w = 16, h = Math.max(1, Math.round(16f * image.getHeight() / image.getWidth()));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    JSONObject mediaView(long id) {
        JSONObject m = media.get(id);
        return m == null ? null : Json.pub(m);
    }

    List<JSONObject> mediaViews(List<Long> ids) {
        List<JSONObject> list = new ArrayList<>();
        for (Long id : ids) {
            JSONObject m = mediaView(id);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- items

    List<JSONObject> versions(long rootId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items.values()) {
            if (item.optLong("rootId") == rootId) {
                list.add(item);
            }
        }
        return list;
    }

    long authorOfRoot(long rootId) {
        List<JSONObject> v = versions(rootId);
        return v.isEmpty() ? 0 : v.get(0).optLong("_authorId");
    }

    boolean isPublished(JSONObject item) {
        return item.optLong("published", 0) > 0;
    }

    /** Published items are public; drafts only show to their author and to admins. */
    boolean visible(JSONObject item, JSONObject viewer) {
        return isPublished(item) || (viewer != null
                && (item.optLong("_authorId") == viewer.optLong("id") || viewer.optBoolean("isAdmin")));
    }

    /** Every published version, newest publication first. */
    List<JSONObject> published() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items.values()) {
            if (isPublished(item)) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject i) -> i.optLong("published")).reversed());
        return list;
    }

    /** How well a version's language suits the tags: lower is better. */
    private static int rank(JSONObject item, List<String> tags) {
        String tag = norm(item.optString("languageTag"));
        for (int i = 0; i < tags.size(); i++) {
            if (tag.equalsIgnoreCase(tags.get(i))) {
                return i;
            }
        }
        for (int i = 0; i < tags.size(); i++) {
            if (lang(tag).equals(lang(tags.get(i)))) {
                return tags.size() + i;
            }
        }
        return 2 * tags.size() + (item.optLong("id") == item.optLong("rootId") ? 0 : 1);
    }

    /** One version per root, the one whose language suits tags best, in the order roots first appear. */
    List<JSONObject> onePerRoot(List<JSONObject> versions, List<String> tags) {
        Map<Long, JSONObject> best = new LinkedHashMap<>();
        for (JSONObject item : versions) {
            long root = item.optLong("rootId");
            JSONObject current = best.get(root);
            if (current == null || rank(item, tags) < rank(current, tags)) {
                best.put(root, item);
            }
        }
        return new ArrayList<>(best.values());
    }

    /** The version of a root the viewer may see in the language that suits tags best, or null. */
    JSONObject pick(long rootId, List<String> tags, JSONObject viewer) {
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject item : versions(rootId)) {
            if (visible(item, viewer)) {
                candidates.add(item);
            }
        }
        List<JSONObject> best = onePerRoot(candidates, tags);
        return best.isEmpty() ? null : best.get(0);
    }

    /** Every media of an item: the cover, then the media of its directions. */
    List<Long> itemMediaIds(JSONObject item) {
        Set<Long> ids = new LinkedHashSet<>();
        if (item.optLong("_coverMediaId", 0) > 0) {
            ids.add(item.optLong("_coverMediaId"));
        }
        for (JSONObject direction : directions(item)) {
            ids.addAll(Json.longs(direction.optJSONArray("mediaIds")));
        }
        return new ArrayList<>(ids);
    }

    static List<JSONObject> directions(JSONObject item) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject detail = item.optJSONObject("verticalDetail");
        JSONObject groups = detail != null ? detail.optJSONObject("directionGroups") : null;
        for (JSONObject group : Json.list(groups != null ? groups.optJSONArray("list") : null)) {
            list.addAll(Json.list(group.optJSONArray("directions")));
        }
        return list;
    }

    /** The words search looks at: title, subtitle, description, materials and directions. */
    static String itemText(JSONObject item) {
        StringBuilder sb = new StringBuilder();
        sb.append(item.optString("title")).append(' ').append(item.optString("subtitle")).append(' ')
                .append(item.optString("description")).append(' ');
        JSONObject detail = item.optJSONObject("verticalDetail");
        JSONObject groups = detail != null ? detail.optJSONObject("ingredientGroups") : null;
        for (JSONObject group : Json.list(groups != null ? groups.optJSONArray("list") : null)) {
            sb.append(group.optString("name")).append(' ');
            for (JSONObject ingredient : Json.list(group.optJSONArray("ingredients"))) {
                sb.append(ingredient.optString("text")).append(' ');
            }
        }
        for (JSONObject direction : directions(item)) {
            sb.append(direction.optString("title")).append(' ').append(direction.optString("text")).append(' ');
        }
        return sb.toString();
    }

    /** Whether each query word starts some word of the item's searchable text. */
    static boolean matches(JSONObject item, List<String> queryWords) {
        if (queryWords.isEmpty()) {
            return false;
        }
        List<String> text = words(itemText(item));
        for (String q : queryWords) {
            boolean found = false;
            for (String w : text) {
                if (w.startsWith(q)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** A search query as topic lists show it, with the cover of the newest item it finds. */
    JSONObject queryView(String query, List<String> tags) {
        List<String> w = words(query);
        JSONObject cover = null;
        String languageTag = null;
        for (JSONObject item : onePerRoot(published(), tags)) {
            JSONObject m = mediaView(item.optLong("_coverMediaId"));
            if (m != null && matches(item, w)) {
                cover = m;
                languageTag = item.optString("languageTag");
                break;
            }
        }
        String label = query.trim().isEmpty() ? "" : Character.toUpperCase(query.trim().charAt(0)) + query.trim().substring(1);
        return Json.obj("type", "search_query", "query", query, "label", label, "canonical", String.join(" ", w),
                "slug", String.join("-", w), "canonicalUrl", url + "/s/" + String.join("-", w), "html", query,
                "vertical", "woodwork", "languageTag", languageTag,
                "media", cover != null ? Json.obj("url", cover.optString("url")) : null,
                "imageUrl", cover != null ? cover.optString("url") : null);
    }

    /** The experience video of a root in the language the query names: its first video media. */
    JSONObject experienceVideo(long rootId, String b64Query) {
        String query = "";
        try {
            query = new String(Base64.getUrlDecoder().decode(b64Query == null ? "" : b64Query), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        Matcher m = Pattern.compile("languageTag=([^&]*)").matcher(query);
        JSONObject item = pick(rootId, m.find() ? List.of(norm(m.group(1))) : List.of(), null);
        if (item == null) {
            return null;
        }
        for (Long id : itemMediaIds(item)) {
            JSONObject md = media.get(id);
            if (md != null && md.optBoolean("isVideo")) {
                return md;
            }
        }
        return null;
    }

    /** Reactions on a subject: {reaction: [userIds]}. */
    JSONObject reactionsOn(String subjectType, long subjectId) {
        JSONObject byReaction = new JSONObject();
        for (JSONObject r : reactions) {
            if (subjectType.equals(r.optString("subjectType")) && r.optLong("subjectId") == subjectId) {
                JSONArray ids = byReaction.optJSONArray(r.optString("reaction"));
                if (ids == null) {
                    ids = new JSONArray();
                    Json.put(byReaction, r.optString("reaction"), ids);
                }
                ids.put(r.optLong("_userId"));
            }
        }
        return byReaction;
    }

    static JSONObject counts(JSONObject byReaction) {
        JSONObject counts = new JSONObject();
        Iterator<String> keys = byReaction.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Json.put(counts, key, byReaction.optJSONArray(key).length());
        }
        return counts;
    }

    /** An item as the app reads it: author, cover, languages, counts, comments and the viewer's folders. */
    JSONObject itemView(JSONObject item, JSONObject viewer) {
        long rootId = item.optLong("rootId");
        JSONObject v = Json.pub(item);
        Json.put(v, "author", userRef(item.optLong("_authorId")));
        Json.put(v, "coverMedia", mediaView(item.optLong("_coverMediaId")));
        List<String> draft = new ArrayList<>(), published = new ArrayList<>(), approved = new ArrayList<>();
        for (JSONObject version : versions(rootId)) {
            String tag = version.optString("languageTag");
            (isPublished(version) ? published : draft).add(tag);
            if (version.optLong("approved", 0) > 0) {
                approved.add(tag);
            }
        }
        Json.put(v, "languages", Json.obj("draft", draft, "published", published, "approved", approved));
        int viewCount = 0;
        for (JSONObject view : views) {
            if (view.optLong("rootId") == rootId) {
                viewCount++;
            }
        }
        Json.put(v, "viewCount", viewCount);
        Json.put(v, "reactionsCount", counts(reactionsOn("craft_item_root", rootId)));
        Json.put(v, "url", "/" + String.join("-", words(item.optString("title"))) + "-" + item.optLong("id"));
        JSONObject thread = subjectThread("craft_item", rootId);
        if (thread != null) {
            Json.put(v, "threadReference", threadReference(thread, viewer));
        }
        if (item.optLong("parentRootId", 0) > 0) {
            Json.put(v, "medias", mediaViews(itemMediaIds(item)));
        }
        // The experience video is served from the item's first video (see experienceVideo).
        if (v.optJSONObject("experience") != null) {
            v.optJSONObject("experience").remove("urlPattern");
        }
        for (Long id : itemMediaIds(item)) {
            JSONObject md = media.get(id);
            if (md != null && md.optBoolean("isVideo")) {
                JSONObject experience = v.optJSONObject("experience");
                if (experience == null) {
                    experience = Json.obj("enabled", true);
                }
                Json.put(v, "experience", Json.put(experience, "urlPattern", url + "/m/vx/" + rootId + "/{b64Query}"));
                break;
            }
        }
        if (viewer != null && viewer.optLong("id") == item.optLong("_authorId")) {
            List<Long> folderIds = new ArrayList<>();
            for (JSONObject ci : collectionItems.values()) {
                JSONObject f = folders.get(ci.optLong("folderId"));
                if (ci.optLong("_rootId") == rootId && f != null && f.optInt("folderType") == 4
                        && roles(f, viewer.optLong("id")) > 0) {
                    folderIds.add(f.optLong("id"));
                }
            }
            Json.put(v, "personalFolderIds", folderIds);
        }
        return v;
    }

    List<JSONObject> itemViews(List<JSONObject> list, JSONObject viewer) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : list) {
            out.add(itemView(item, viewer));
        }
        return out;
    }

    /** A new item (its own root unless rootId is given) with a comment thread for a new root. */
    JSONObject addItem(long authorId, long rootId, String languageTag) {
        long id = newId();
        JSONObject item = Json.obj("id", id, "rootId", rootId > 0 ? rootId : id, "type", "craft_item",
                "languageTag", norm(languageTag), "created", now(), "lastUpdated", now(), "_authorId", authorId);
        items.put(id, item);
        if (rootId <= 0) {
            addThread(authorId, 0, "", "", false, "craft_item", id);
        }
        return item;
    }

    // ---------------------------------------------------------------- folders

    int roles(JSONObject folder, long userId) {
        JSONObject access = folder.optJSONObject("_access");
        return access == null ? 0 : access.optInt(String.valueOf(userId), 0);
    }

    /** The collection items of a folder, the newest first. */
    List<JSONObject> folderItems(long folderId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ci : collectionItems.values()) {
            if (ci.optLong("folderId") == folderId) {
                list.add(ci);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject ci) -> ci.optLong("created")).reversed());
        return list;
    }

    JSONObject folderView(JSONObject f) {
        JSONObject v = Json.pub(f);
        List<Long> rootIds = new ArrayList<>();
        List<JSONObject> covers = new ArrayList<>();
        for (JSONObject ci : folderItems(f.optLong("id"))) {
            long root = ci.optLong("_rootId");
            rootIds.add(root);
            JSONObject item = pick(root, List.of(), null);
            JSONObject cover = item != null ? mediaView(item.optLong("_coverMediaId")) : null;
            if (cover != null && covers.size() < 4) {
                covers.add(cover);
            }
        }
        List<JSONObject> accessList = new ArrayList<>();
        JSONObject access = f.optJSONObject("_access");
        Iterator<String> keys = access.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            accessList.add(Json.obj("user", userRef(Long.parseLong(key)), "roles", access.optInt(key)));
        }
        Json.put(v, "craftItemRootIds", rootIds);
        Json.put(v, "coverMedias", covers);
        Json.put(v, "accessList", accessList);
        Json.put(v, "user", userRef(f.optLong("_ownerId")));
        return v;
    }

    JSONObject addFolder(long ownerId, String name, int folderType) {
        long id = newId();
        JSONObject f = Json.obj("id", id, "type", "collection_folder", "name", name, "folderType", folderType,
                "created", now(), "lastUpdated", now(), "_ownerId", ownerId,
                "_access", Json.obj(String.valueOf(ownerId), OWNER | ADMIN | MEMBER));
        folders.put(id, f);
        return f;
    }

    JSONObject addCollectionItem(JSONObject folder, long rootId, long userId) {
        long id = newId();
        JSONObject ci = Json.obj("id", id, "type", "collection_item", "folderId", folder.optLong("id"),
                "created", now(), "_rootId", rootId, "_userId", userId);
        collectionItems.put(id, ci);
        Json.put(folder, "lastUpdated", now());
        return ci;
    }

    JSONObject collectionItemView(JSONObject ci, JSONObject viewer, List<String> tags) {
        JSONObject v = Json.pub(ci);
        Json.put(v, "user", userRef(ci.optLong("_userId")));
        JSONObject item = pick(ci.optLong("_rootId"), tags, viewer);
        Json.put(v, "subject", item != null ? itemView(item, viewer) : null);
        JSONObject thread = subjectThread("collection_item", ci.optLong("id"));
        if (thread != null) {
            Json.put(v, "threadReference", threadReference(thread, viewer));
        }
        return v;
    }

    // ---------------------------------------------------------------- threads and comments

    JSONObject addThread(long userId, long forumId, String title, String message, boolean isPrivate,
                         String subjectType, long subjectId) {
        long id = newId();
        JSONObject forum = forums.get(forumId);
        JSONObject t = Json.obj("id", id, "type", "forum_thread", "forumId", forumId, "title", title,
                "message", message, "created", now(), "lastCommented", now(), "isPrivate", isPrivate,
                "invisible", false, "languageTag", forum != null ? forum.optString("languageTag", null) : null,
                "_userId", userId, "_participants", List.of(userId), "_mediaIds", List.of(),
                "_subjectType", subjectType, "_subjectId", subjectId);
        threads.put(id, t);
        threadSubscriptions.put(userId + ":" + id, true);
        return t;
    }

    JSONObject subjectThread(String subjectType, long subjectId) {
        for (JSONObject t : threads.values()) {
            if (subjectType.equals(t.optString("_subjectType")) && t.optLong("_subjectId") == subjectId) {
                return t;
            }
        }
        return null;
    }

    List<Long> participants(JSONObject thread) {
        return Json.longs(thread.optJSONArray("_participants"));
    }

    /** Comments of a thread with the given parent (0 = top level), oldest first. */
    List<JSONObject> threadComments(long threadId, long parentId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : comments.values()) {
            if (c.optLong("threadId") == threadId && c.optLong("parentId", 0) == parentId) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("created")));
        return list;
    }

    int commentCount(long threadId) {
        int n = 0;
        for (JSONObject c : comments.values()) {
            if (c.optLong("threadId") == threadId) {
                n++;
            }
        }
        return n;
    }

    boolean isRead(JSONObject thread, long userId) {
        Long viewed = threadViews.get(userId + ":" + thread.optLong("id"));
        return viewed != null && viewed >= thread.optLong("lastCommented");
    }

    /** What an item or a collection item shows of its thread: the count and the last three comments. */
    JSONObject threadReference(JSONObject thread, JSONObject viewer) {
        List<JSONObject> top = threadComments(thread.optLong("id"), 0);
        List<JSONObject> last = new ArrayList<>();
        for (JSONObject c : top.subList(Math.max(0, top.size() - 3), top.size())) {
            last.add(commentView(c, viewer));
        }
        return Json.obj("id", thread.optLong("id"), "commentCount", commentCount(thread.optLong("id")), "comments", last);
    }

    JSONObject threadView(JSONObject t, JSONObject viewer) {
        long id = t.optLong("id");
        long viewerId = viewer != null ? viewer.optLong("id") : 0;
        JSONObject v = Json.pub(t);
        Json.put(v, "user", userRef(t.optLong("_userId")));
        Json.put(v, "medias", mediaViews(Json.longs(t.optJSONArray("_mediaIds"))));
        Json.put(v, "commentCount", commentCount(id));
        Json.put(v, "viewCount", t.optInt("_viewCount"));
        int voteSum = 0;
        for (Map.Entry<String, Integer> e : votes.entrySet()) {
            if (e.getKey().endsWith(":" + id)) {
                voteSum += e.getValue();
            }
        }
        Json.put(v, "voteSum", voteSum);
        Json.put(v, "vote", votes.get(viewerId + ":" + id));
        Json.put(v, "read", viewerId > 0 && isRead(t, viewerId));
        Set<Long> lastBy = new LinkedHashSet<>();
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject c : comments.values()) {
            if (c.optLong("threadId") == id) {
                all.add(c);
            }
        }
        all.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("created")).reversed());
        for (JSONObject c : all) {
            if (lastBy.size() < 5) {
                lastBy.add(c.optLong("_userId"));
            }
        }
        List<JSONObject> lastCommentedBy = new ArrayList<>();
        for (Long userId : lastBy) {
            lastCommentedBy.add(userRef(userId));
        }
        Json.put(v, "lastCommentedBy", lastCommentedBy);
        if (t.optBoolean("isPrivate")) {
            List<JSONObject> others = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Long userId : participants(t)) {
                if (userId != viewerId && users.containsKey(userId)) {
                    others.add(userRef(userId));
                    names.add(users.get(userId).optString("name"));
                }
            }
            Json.put(v, "users", others);
            if (!others.isEmpty()) {
                Json.put(v, "user", others.get(0));
                Json.put(v, "title", String.join(", ", names));
            }
        }
        String subjectType = t.optString("_subjectType");
        long subjectId = t.optLong("_subjectId");
        if ("craft_item".equals(subjectType)) {
            JSONObject item = pick(subjectId, List.of(), viewer);
            Json.put(v, "subject", item != null ? Json.put(itemView(item, viewer), "threadReference", null) : null);
        } else if ("collection_item".equals(subjectType) && collectionItems.containsKey(subjectId)) {
            JSONObject ci = collectionItemView(collectionItems.get(subjectId), viewer, List.of());
            Json.put(v, "subject", Json.put(ci, "threadReference", null));
        }
        return v;
    }

    JSONObject commentView(JSONObject c, JSONObject viewer) {
        JSONObject v = Json.pub(c);
        Json.put(v, "user", userRef(c.optLong("_userId")));
        Json.put(v, "medias", mediaViews(Json.longs(c.optJSONArray("_mediaIds"))));
        JSONObject thread = threads.get(c.optLong("threadId"));
        JSONObject forum = thread != null ? forums.get(thread.optLong("forumId")) : null;
        Json.put(v, "forumLanguageTag", forum != null ? forum.optString("languageTag", null) : null);
        List<JSONObject> attachments = new ArrayList<>();
        Matcher m = Pattern.compile("https?://\\S+").matcher(c.optString("message"));
        while (m.find()) {
            JSONObject preview = linkPreviews.get(m.group());
            attachments.add(preview != null ? Json.pub(preview) : Json.obj("id", m.group(), "url", m.group()));
        }
        Json.put(v, "attachments", attachments);
        JSONObject byReaction = reactionsOn("forum_comment", c.optLong("id"));
        Json.put(v, "reactions", byReaction);
        Json.put(v, "reactionsCount", counts(byReaction));
        if (c.optLong("parentId", 0) == 0) {
            List<JSONObject> subs = new ArrayList<>();
            for (JSONObject sub : threadComments(c.optLong("threadId"), c.optLong("id"))) {
                subs.add(commentView(sub, viewer));
            }
            Json.put(v, "subComments", subs);
            Json.put(v, "subCommentCount", subs.size());
        }
        return v;
    }

    // ---------------------------------------------------------------- notifications

    /**
     * Tells userId about something fromId did. A newer notification with the same collapse key
     * replaces the older one and is unread again. Nobody is told about their own doings.
     */
    void notify(long userId, long fromId, String collapseKey, String message, String subjectType, long subjectId) {
        if (userId == fromId || !users.containsKey(userId)) {
            return;
        }
        notifications.values().removeIf(n -> n.optLong("_userId") == userId && collapseKey.equals(n.optString("collapseKey")));
        long id = newId();
        JSONObject from = users.get(fromId);
        notifications.put(id, Json.obj("id", id, "type", "notification", "collapseKey", collapseKey,
                "title", from != null ? from.optString("name") : "", "message", message, "created", now(),
                "_userId", userId, "_fromId", fromId, "_subjectType", subjectType, "_subjectId", subjectId));
    }

    JSONObject notificationView(JSONObject n, JSONObject viewer) {
        JSONObject v = Json.pub(n);
        Json.put(v, "from", userRef(n.optLong("_fromId")));
        long subjectId = n.optLong("_subjectId");
        JSONObject subject = null;
        switch (n.optString("_subjectType")) {
            case "user":
                subject = users.containsKey(subjectId) ? userView(users.get(subjectId), false) : null;
                break;
            case "forum_thread":
                subject = threads.containsKey(subjectId) ? threadView(threads.get(subjectId), viewer) : null;
                break;
            case "collection_folder":
                subject = folders.containsKey(subjectId) ? folderView(folders.get(subjectId)) : null;
                break;
            case "craft_item":
                JSONObject item = pick(subjectId, List.of(), viewer);
                subject = item != null ? itemView(item, viewer) : null;
                break;
            default:
        }
        return Json.put(v, "subject", subject);
    }

    // ---------------------------------------------------------------- stats

    /** yyyyMMdd of a time, in the server's zone. */
    static String day(long time) {
        return new java.text.SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new java.util.Date(time));
    }

    /** Per day: {"0": views, "1": reactions} of a root, oldest day first, ending today. */
    TreeMap<String, int[]> dailyCounts(long rootId) {
        TreeMap<String, int[]> days = new TreeMap<>();
        for (JSONObject view : views) {
            if (view.optLong("rootId") == rootId) {
                days.computeIfAbsent(day(view.optLong("created")), d -> new int[2])[0]++;
            }
        }
        for (JSONObject r : reactions) {
            if ("craft_item_root".equals(r.optString("subjectType")) && r.optLong("subjectId") == rootId) {
                days.computeIfAbsent(day(r.optLong("created")), d -> new int[2])[1]++;
            }
        }
        days.computeIfAbsent(day(now()), d -> new int[2]);
        return days;
    }

    // ---------------------------------------------------------------- seed

    /**
     * Fills the store from a seed file (see seed/seed.json beside this file). Users, forums, items,
     * threads, folders, follows, reactions and search topics refer to each other by username and
     * by "key"; media are files named relative to the seed file. "daysAgo" dates a record.
     */
    void loadSeed(File seedFile) throws IOException {
        JSONObject seed = Json.parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        if (seed == null) {
            throw new IOException("Not a JSON object: " + seedFile);
        }
        File dir = seedFile.getAbsoluteFile().getParentFile();
        Map<String, Long> userIds = new HashMap<>(), keys = new HashMap<>();
        for (JSONObject s : Json.list(seed.optJSONArray("users"))) {
            JSONObject u = addUser(s.optString("name"), s.optString("username"), s.optString("email"), s.optString("password"));
            for (String field : new String[]{"about", "location", "languageTag", "gender", "instagramLink", "youtubeLink", "personalLink"}) {
                Json.put(u, field, s.optString(field, null));
            }
            Json.put(u, "isAdmin", s.optBoolean("isAdmin"));
            Json.put(u, "level", s.optInt("level"));
            Json.put(u, "created", ago(s));
            long uid = u.optLong("id");
            if (s.has("avatar")) {
                JSONObject m = addMedia(new File(dir, s.optString("avatar")), s.optString("avatar"), null, 2, uid);
                Json.put(u, "avatarUrl", m.optString("url"));
                Json.put(u, "avatarMediaId", m.optLong("id"));
            }
            userIds.put(s.optString("username"), uid);
        }
        for (JSONObject s : Json.list(seed.optJSONArray("forums"))) {
            long id = newId();
            forums.put(id, Json.obj("id", id, "type", "forum", "title", s.optString("title"),
                    "description", s.optString("description"), "languageTag", s.optString("languageTag", null),
                    "vertical", s.optString("vertical", "woodwork"), "lastCommented", ago(s)));
            keys.put(s.optString("key"), id);
        }
        for (JSONObject s : Json.list(seed.optJSONArray("items"))) {
            long authorId = userIds.getOrDefault(s.optString("author"), 0L);
            long rootId = s.has("translationOf") ? keys.getOrDefault(s.optString("translationOf"), 0L) : 0;
            JSONObject item = addItem(authorId, rootId, s.optString("languageTag", "en-US"));
            for (String field : new String[]{"title", "subtitle", "description", "vertical", "translatedFrom", "experience", "external", "externalLink", "aii", "modes"}) {
                Json.put(item, field, s.opt(field));
            }
            Json.put(item, "vertical", s.optString("vertical", "woodwork"));
            if (s.has("parent")) {
                JSONObject parent = items.get(keys.get(s.optString("parent")));
                Json.put(item, "parentId", parent.optLong("id"));
                Json.put(item, "parentRootId", parent.optLong("rootId"));
            }
            long time = ago(s);
            Json.put(item, "created", time);
            Json.put(item, "lastUpdated", time);
            if (s.optBoolean("published")) {
                Json.put(item, "published", time);
            }
            if (s.optBoolean("approved")) {
                Json.put(item, "approved", time);
            }
            if (s.has("cover")) {
                Json.put(item, "_coverMediaId", addMedia(new File(dir, s.optString("cover")), s.optString("cover"), null, 2, authorId).optLong("id"));
            }
            JSONObject detail = s.optJSONObject("verticalDetail");
            for (JSONObject direction : directions(Json.put(item, "verticalDetail", detail != null ? detail : new JSONObject()))) {
                List<Long> mediaIds = new ArrayList<>();
                for (String file : Json.strings(direction.optJSONArray("files"))) {
                    mediaIds.add(addMedia(new File(dir, file), file, null, 2, authorId).optLong("id"));
                }
                direction.remove("files");
                Json.put(direction, "mediaIds", mediaIds);
                Json.put(direction, "medias", mediaViews(mediaIds));
            }
            keys.put(s.optString("key"), item.optLong("id"));
        }
        for (JSONObject s : Json.list(seed.optJSONArray("threads"))) {
            long userId = userIds.getOrDefault(s.optString("user"), 0L);
            JSONObject t = addThread(userId, keys.getOrDefault(s.optString("forum"), 0L), s.optString("title"),
                    s.optString("message"), false, null, 0);
            Json.put(t, "created", ago(s));
            Json.put(t, "lastCommented", ago(s));
            seedComments(t, 0, Json.list(s.optJSONArray("comments")), userIds);
        }
        for (JSONObject s : Json.list(seed.optJSONArray("itemComments"))) {
            JSONObject t = subjectThread("craft_item", items.get(keys.get(s.optString("item"))).optLong("rootId"));
            seedComments(t, 0, Json.list(s.optJSONArray("comments")), userIds);
        }
        for (JSONObject s : Json.list(seed.optJSONArray("folders"))) {
            long ownerId = userIds.getOrDefault(s.optString("user"), 0L);
            JSONObject f = addFolder(ownerId, s.optString("name"), s.optInt("folderType", 2));
            for (String member : Json.strings(s.optJSONArray("members"))) {
                Json.put(f.optJSONObject("_access"), String.valueOf(userIds.get(member)), MEMBER);
            }
            for (String key : Json.strings(s.optJSONArray("items"))) {
                addCollectionItem(f, items.get(keys.get(key)).optLong("rootId"), ownerId);
            }
        }
        for (JSONObject s : Json.list(seed.optJSONArray("follows"))) {
            long userId = userIds.getOrDefault(s.optString("user"), 0L);
            boolean topic = s.has("topic");
            follows.add(Json.obj("_userId", userId, "subjectType", topic ? "search_query" : "user",
                    "subjectId", topic ? s.optString("topic") : String.valueOf(userIds.get(s.optString("follows"))), "created", now()));
        }
        for (JSONObject s : Json.list(seed.optJSONArray("reactions"))) {
            reactions.add(Json.obj("_userId", userIds.getOrDefault(s.optString("user"), 0L), "subjectType", "craft_item_root",
                    "subjectId", items.get(keys.get(s.optString("item"))).optLong("rootId"), "reaction", s.optString("reaction"), "created", ago(s)));
        }
        for (JSONObject s : Json.list(seed.optJSONArray("topics"))) {
            queryCounts.put(s.optString("query").trim().toLowerCase(Locale.ROOT), s.optInt("count", 1));
        }
        for (JSONObject s : Json.list(seed.optJSONArray("audioTracks"))) {
            JSONObject track = Json.pub(s);
            if (s.has("file")) {
                Json.put(track, "url", addMedia(new File(dir, s.optString("file")), s.optString("file"), null, 0, 0).optString("url"));
                track.remove("file");
            }
            audioTracks.add(track);
        }
        themes.addAll(Json.list(seed.optJSONArray("themes")));
        if (seed.has("emailSubscriptions")) {
            emailDefinitions.clear();
            emailDefinitions.addAll(Json.list(seed.optJSONArray("emailSubscriptions")));
        }
    }

    private void seedComments(JSONObject thread, long parentId, List<JSONObject> list, Map<String, Long> userIds) {
        for (JSONObject s : list) {
            long id = newId();
            long time = ago(s);
            comments.put(id, Json.obj("id", id, "type", "forum_comment", "threadId", thread.optLong("id"),
                    "parentId", parentId > 0 ? parentId : null, "message", s.optString("message"), "created", time,
                    "language", s.optString("language", "en"), "invisible", false, "translations", s.optJSONObject("translations"),
                    "_userId", userIds.getOrDefault(s.optString("user"), 0L), "_mediaIds", List.of()));
            if (time > thread.optLong("lastCommented")) {
                Json.put(thread, "lastCommented", time);
            }
            seedComments(thread, id, Json.list(s.optJSONArray("replies")), userIds);
        }
    }

    private static long ago(JSONObject s) {
        return now() - (long) (s.optDouble("daysAgo", 0) * DAY);
    }
}
