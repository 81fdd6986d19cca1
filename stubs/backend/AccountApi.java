// Part of the stand-in for the app's backend (for local runs and tests): accounts, profiles,
// follows, notifications and e-mail subscriptions.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.Handler;

/**
 * Handlers for the account, profile, follow, notification and e-mail endpoints. Each one reads its
 * parameters from a Call and works directly on the shared Store. A failure is thrown as a Fail
 * carrying an HTTP-style status and a message.
 */
final class AccountApi {

    private final Store s;

    AccountApi(Store s) {
        this.s = s;
    }

    /**
     * Maps each request path to its handler; both social logins share one handler. Update-avatar
     * is wrapped as Backend.Unlocked, and downloadAvatar takes the store's lock itself only after
     * its download.
     */
    void register(Map<String, Handler> r) {
        r.put("/api/user/login-android.json", this::login);
        r.put("/api/user/login-fb.json", this::socialLogin);
        r.put("/api/user/login-google.json", this::socialLogin);
        r.put("/api/user/signup-android.json", this::signup);
        // Answers true when findLogin matches an account for the given username or e-mail.
        r.put("/api/user/email-check.json", c -> Backend.ok(s.findLogin(c.str("usernameOrEmail")) != null));
        // The second argument is true only when the signed-in id equals the requested id, so only
        // a user's own request gets the owner's view.
        r.put("/api/user/get.json", c -> Backend.ok(s.userView(user(c.id()), c.meId() == c.id())));
        r.put("/api/user/profile/get.json", c -> Backend.ok(s.userView(user(c.id()), c.meId() == c.id())));
        r.put("/api/secure/user/get-private.json", c -> Backend.ok(s.userView(c.me(), true)));
        r.put("/api/secure/user/profile/update.json", this::updateProfile);
        r.put("/api/secure/user/profile/update-avatar.json", c -> setPicture(c, "avatar"));
        r.put("/api/secure/user/profile/update-background.json", c -> setPicture(c, "background"));
        r.put("/api/secure/user/update-avatar.json", (Backend.Unlocked) this::downloadAvatar);
        r.put("/api/user/search.json", this::searchUsers);
        r.put("/api/user/followers.json", this::followers);
        r.put("/api/user/followings-by-type.json", this::followingsByType);
        r.put("/api/graph/follow/recommendation.json", this::recommendUsers);
        r.put("/api/secure/graph/follow/create.json", c -> Backend.ok(follow(c, c.need("subjectType"), c.need("subjectId"))));
        r.put("/api/secure/graph/follow/delete.json", this::unfollow);
        r.put("/api/secure/graph/follow/create-multi.json", this::followMany);
        r.put("/api/secure/graph/follow/my-followings.json", this::myFollowings);
        r.put("/api/secure/graph/search-mutual-follower.json", this::mutualFollowers);
        r.put("/api/secure/notification/list.json", this::notifications);
        r.put("/api/secure/notification/read.json", this::readNotification);
        r.put("/api/secure/notification/device/register.json", this::registerDevice);
        r.put("/api/recommendation/home/notification.json", this::digest);
        r.put("/api/email/content/subscriptions.json", this::emailSubscriptions);
        r.put("/api/email/content/subscribe.json", c -> setEmail(c, true));
        r.put("/api/email/content/unsubscribe.json", c -> setEmail(c, false));
    }

    /**
     * Any id not in s.users ends the request with a 404, so callers never go on with a null user.
     */
    private JSONObject user(long id) {
        JSONObject u = s.users.get(id);
        if (u == null) {
            throw new Fail(404, "This user doesn't exist.");
        }
        return u;
    }

    /**
     * The reply to a successful login or signup: the user's own view plus a new token that the
     * store issues for that user's id.
     */
    private JSONObject session(JSONObject u) {
        return Backend.ok(Json.obj("user", s.userView(u, true), "authToken", Json.pub(s.newToken(u.optLong("id")))));
    }

    private JSONObject login(Call c) {
        JSONObject u = s.findLogin(c.str("usernameOrEmail"));
        // An empty stored password rejects every attempt, so an empty password field can never
        // match it. An unknown login and a wrong password give the same 401 message.
        if (u == null || u.optString("_password").isEmpty() || !u.optString("_password").equals(c.str("password"))) {
            throw new Fail(401, "Wrong username, e-mail or password.");
        }
        return session(u);
    }

    /**
     * No Facebook or Google sign-in service can be asked here, so no social account is known:
     * success with an empty result, on which the app goes on to sign up.
     */
    private JSONObject socialLogin(Call c) {
        return Backend.ok(new JSONObject());
    }

    /**
     * Checks run in order: the username's characters, the e-mail's form, the password, then the
     * uniqueness of the username and of the e-mail. The password may be empty only when a Facebook
     * or Google token is sent.
     */
    private JSONObject signup(Call c) {
        String username = c.need("username");
        // The e-mail is lowercased before it is validated and checked for uniqueness; the username
        // keeps its case.
        String email = c.need("email").toLowerCase(Locale.ROOT);
        String password = c.str("password", "");
        boolean social = !c.str("facebookAccessToken", "").isEmpty() || !c.str("googleIdToken", "").isEmpty();
        if (!username.matches("[A-Za-z0-9_.]+")) {
            throw new Fail(400, "A username can only have letters, digits, '.' and '_'.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "This e-mail address is not valid.");
        }
        if (password.isEmpty() && !social) {
            throw new Fail(400, "Missing password");
        }
        if (s.findLogin(username) != null) {
            throw new Fail(409, "This username is taken.");
        }
        if (s.findLogin(email) != null) {
            throw new Fail(409, "An account with this e-mail already exists.");
        }
        // The display name defaults to the username and is trimmed; timezone and gender are passed
        // as null when the request lacks them.
        JSONObject u = s.addUser(c.str("name", username).trim(), username, email, password);
        Json.put(u, "timezone", c.str("timezone", null));
        Json.put(u, "gender", c.str("gender", null));
        Json.put(u, "languageTag", c.deviceTag());
        String avatar = c.str("avatarDownloadUrl", "");
        // The picture is fetched only after the account exists, under the new user's id.
        if (!avatar.isEmpty()) {
            try {
                setAvatar(u, MediaApi.download(s, avatar, u.optLong("id")));
            } catch (Exception e) {
                // the account is made without the picture
            }
        }
        return session(u);
    }

    private void setAvatar(JSONObject u, JSONObject media) {
        Json.put(u, "avatarUrl", media.optString("url"));
        Json.put(u, "avatarMediaId", media.optLong("id"));
    }

    /**
     * Only fields present in the request change, and a blank value clears its field to null. A
     * blank name is the exception: it is ignored, so the name is never emptied. Example: about="
     * " clears about, while name="  " leaves the name as it was.
     */
    private JSONObject updateProfile(Call c) {
        JSONObject me = c.me();
        for (String field : new String[]{"name", "location", "about", "instagramLink", "youtubeLink", "personalLink"}) {
            String value = c.str(field);
            if (value != null && !(field.equals("name") && value.trim().isEmpty())) {
                Json.put(me, field, value.trim().isEmpty() ? null : value.trim());
            }
        }
        return Backend.ok(s.userView(me, true));
    }

    /**
     * mediaId defaults to 0. The media must exist and belong to the signed-in user, or the request
     * fails with 404.
     */
    private JSONObject setPicture(Call c, String which) {
        JSONObject me = c.me();
        JSONObject media = s.media.get(c.lng("mediaId", 0));
        if (media == null || media.optLong("_userId") != me.optLong("id")) {
            throw new Fail(404, "This picture was not uploaded.");
        }
        if (which.equals("avatar")) {
            setAvatar(me, media);
        } else {
            // The background is stored as one nested object holding the media id and URL, while
            // setAvatar stores the avatar as two flat fields.
            Json.put(me, "backgroundMedia", Json.obj("id", media.optLong("id"), "url", media.optString("url")));
        }
        return Backend.ok(s.userView(me, true));
    }

    /** Copies a picture from a URL (a social account's) into the store and makes it the avatar. */
    private JSONObject downloadAvatar(Call c) throws Exception {
        // The download happens outside the lock; only the avatar change and the reply are made
        // while holding the store's lock.
        JSONObject media = MediaApi.download(s, c.need("avatarDownloadUrl"), c.meId());
        synchronized (s) {
            setAvatar(c.me(), media);
            return Backend.ok(s.mediaView(media.optLong("id")));
        }
    }

    /**
     * An empty query finds no one. Exact username matches (case ignored) sort first, because false
     * sorts before true; ties are ordered by follower count, highest first.
     */
    private JSONObject searchUsers(Call c) {
        String q = c.str("q", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (JSONObject u : s.users.values()) {
                if (u.optString("name").toLowerCase(Locale.ROOT).contains(q) || u.optString("username").toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(u);
                }
            }
        }
        found.sort(Comparator.comparing((JSONObject u) -> !u.optString("username").equalsIgnoreCase(q))
                .thenComparing(u -> -s.followers(u.optLong("id")).size()));
        List<JSONObject> list = new ArrayList<>();
        // The size defaults to 50 and is raised to at least 1. Example: size=0 still returns one
        // user, and 5 matches with size=50 return all 5.
        for (JSONObject u : found.subList(0, Math.min(found.size(), Math.max(1, c.num("size", 50))))) {
            list.add(s.userCard(u));
        }
        return Backend.ok(list);
    }

    private JSONObject followers(Call c) {
        List<Long> ids = s.followers(user(c.lng("userId", 0)).optLong("id"));
        List<JSONObject> list = new ArrayList<>();
        // The ids are read from last to first, reversing the order s.followers gives. Ids with no
        // user are dropped, and the list is paged 20 at a time.
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (s.users.containsKey(ids.get(i))) {
                list.add(s.userCard(s.users.get(ids.get(i))));
            }
        }
        return Backend.ok(c.page(list, 20));
    }

    private JSONObject followingsByType(Call c) {
        long userId = user(c.lng("userId", 0)).optLong("id");
        String types = c.str("type", "user,search_query");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : s.follows) {
            // The type is matched with contains, so the default "user,search_query" admits both
            // kinds.
            if (f.optLong("_userId") != userId || !types.contains(f.optString("subjectType"))) {
                continue;
            }
            if ("user".equals(f.optString("subjectType"))) {
                JSONObject u = s.users.get(Long.parseLong(f.optString("subjectId")));
                if (u != null) {
                    // Each hit goes to the front of the list, which ends up in reverse order of
                    // s.follows.
                    list.add(0, s.userCard(u));
                }
            } else {
                // A query follow shows the query's view plus the time the follow was created.
                list.add(0, Json.put(s.queryView(f.optString("subjectId"), c.locales()), "created", f.optLong("created")));
            }
        }
        return Backend.ok(c.page(list, 20));
    }

    /**
     * Candidates are the other users not yet followed who have at least one published item. They
     * are sorted by follower count, then published count, both highest first, and cut to 20.
     */
    private JSONObject recommendUsers(Call c) {
        List<String> followed = s.followings(c.meId(), "user");
        List<JSONObject> authors = new ArrayList<>();
        for (JSONObject u : s.users.values()) {
            if (u.optLong("id") != c.meId() && !followed.contains(String.valueOf(u.optLong("id")))) {
                JSONObject card = s.userCard(u);
                if (card.optInt("publishedItemCount") > 0) {
                    authors.add(card);
                }
            }
        }
        authors.sort(Comparator.comparingInt((JSONObject u) -> -u.optInt("followersCount"))
                .thenComparingInt(u -> -u.optInt("publishedItemCount")));
        return Backend.ok(authors.subList(0, Math.min(20, authors.size())));
    }

    /**
     * Only user and search_query subjects are accepted. A user subject must name an existing user;
     * a non-numeric id is looked up as 0. Following the same subject again returns the existing
     * follow, without adding a duplicate or a second notification.
     */
    private JSONObject follow(Call c, String subjectType, String subjectId) {
        long me = c.me().optLong("id");
        if (!subjectType.equals("user") && !subjectType.equals("search_query")) {
            throw new Fail(400, "Unknown subjectType " + subjectType);
        }
        if (subjectType.equals("user")) {
            user(subjectId.matches("\\d+") ? Long.parseLong(subjectId) : 0);
        }
        for (JSONObject f : s.follows) {
            if (f.optLong("_userId") == me && subjectType.equals(f.optString("subjectType")) && subjectId.equals(f.optString("subjectId"))) {
                return Json.pub(f);
            }
        }
        JSONObject f = Json.obj("_userId", me, "subjectType", subjectType, "subjectId", subjectId, "created", Store.now());
        s.follows.add(f);
        if (subjectType.equals("user")) {
            // The followed user is notified under a collapse key built from the follower's id;
            // readNotification marks notifications read by that key.
            s.notify(Long.parseLong(subjectId), me, "follower_id_" + me, "started following you", "user", me);
        }
        return Json.pub(f);
    }

    private JSONObject unfollow(Call c) {
        long me = c.me().optLong("id");
        String type = c.need("subjectType"), id = c.need("subjectId");
        // Removing a follow that does not exist is not an error; the reply echoes the type and id
        // either way.
        s.follows.removeIf(f -> f.optLong("_userId") == me && type.equals(f.optString("subjectType")) && id.equals(f.optString("subjectId")));
        return Backend.ok(Json.obj("subjectType", type, "subjectId", id));
    }

    private JSONObject followMany(Call c) {
        String type = c.need("subjectType");
        List<JSONObject> list = new ArrayList<>();
        // Each id goes through follow in turn, so a repeated id gives the same existing follow
        // rather than a second one.
        for (String id : c.all("subjectId")) {
            list.add(follow(c, type, id));
        }
        return Backend.ok(list);
    }

    private JSONObject myFollowings(Call c) {
        JSONObject result = new JSONObject();
        // Empty entries in the comma-separated list, as in "user,,", are skipped; each remaining
        // type maps to the id list from s.followings.
        for (String type : c.str("type", "user,search_query").split(",")) {
            if (!type.trim().isEmpty()) {
                Json.put(result, type.trim(), s.followings(c.meId(), type.trim()));
            }
        }
        return Backend.ok(result);
    }

    /** Users who follow me and whom I follow, by name or username. */
    private JSONObject mutualFollowers(Call c) {
        String q = c.str("q", "").trim().toLowerCase(Locale.ROOT);
        List<String> followed = s.followings(c.meId(), "user");
        List<JSONObject> list = new ArrayList<>();
        for (Long id : s.followers(c.meId())) {
            JSONObject u = s.users.get(id);
            // Followed ids are held as text, so each follower id is converted before the check. An
            // empty q keeps every mutual follower.
            if (u != null && followed.contains(String.valueOf(id)) && (q.isEmpty()
                    || u.optString("name").toLowerCase(Locale.ROOT).contains(q) || u.optString("username").toLowerCase(Locale.ROOT).contains(q))) {
                list.add(s.userView(u, false));
            }
        }
        return Backend.ok(list);
    }

    /**
     * Each match is inserted at the front, so the list runs in reverse of the iteration order of
     * s.notifications.
     */
    private List<JSONObject> mine(long userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : s.notifications.values()) {
            if (n.optLong("_userId") == userId) {
                list.add(0, n);
            }
        }
        return list;
    }

    private JSONObject notifications(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : mine(c.me().optLong("id"))) {
            list.add(s.notificationView(n, c.me));
        }
        // Notifications are paged 10 at a time, against 20 for the follower lists.
        return Backend.ok(c.page(list, 10));
    }

    /** Marks the notifications of a collapse key as read and opened. */
    private JSONObject readNotification(Call c) {
        // Every notification with the key is marked, and the last one matched is returned.
        // unreadCount counts the user's other notifications whose open is absent or 0, so those
        // just marked are never counted.
        String key = c.need("collapseKey");
        JSONObject found = null;
        int unread = 0;
        for (JSONObject n : mine(c.me().optLong("id"))) {
            if (key.equals(n.optString("collapseKey"))) {
                Json.put(n, "read", Store.now());
                Json.put(n, "open", Store.now());
                found = n;
            } else if (n.optLong("open", 0) <= 0) {
                unread++;
            }
        }
        if (found == null) {
            throw new Fail(404, "This notification doesn't exist.");
        }
        return Backend.ok(Json.obj("notification", s.notificationView(found, c.me), "unreadCount", unread));
    }

    private JSONObject registerDevice(Call c) {
        JSONObject device = Json.obj("deviceId", c.need("deviceId"), "type", c.num("type", 0), "token", c.str("token"),
                "appVersion", c.str("appVersion"), "deviceModel", c.str("deviceModel"), "timezone", c.str("timezone"),
                "lastUpdated", Store.now(), "_userId", c.me().optLong("id"));
        // Devices are keyed by deviceId, so registering the same id again replaces the earlier
        // record, even one stored for another user.
        s.devices.put(device.optString("deviceId"), device);
        return Backend.ok(Json.pub(device));
    }

    /** The digest push: what was published since "from" (or the last day or week). */
    private JSONObject digest(Call c) {
        boolean weekly = "weekly".equals(c.str("type"));
        // from defaults to one day back, or seven days back for type=weekly.
        long since = c.lng("from", Store.now() - (weekly ? 7 : 1) * Store.DAY);
        List<String> followed = s.followings(c.meId(), "user");
        List<JSONObject> fresh = new ArrayList<>();
        for (JSONObject item : s.onePerRoot(s.published(), c.locales())) {
            // Only top-level items with no positive parentRootId count. They must come from
            // authors the user follows, or from everyone when the user follows no one. An empty
            // result is a 404.
            if (item.optLong("published") >= since && item.optLong("parentRootId", 0) <= 0
                    && (followed.isEmpty() || followed.contains(String.valueOf(item.optLong("_authorId"))))) {
                fresh.add(item);
            }
        }
        if (fresh.isEmpty()) {
            throw new Fail(404, "Nothing new.");
        }
        List<String> titles = new ArrayList<>();
        for (JSONObject item : fresh.subList(0, Math.min(3, fresh.size()))) {
            titles.add(item.optString("title"));
        }
        JSONObject cover = s.mediaView(fresh.get(0).optLong("_coverMediaId"));
        // Example: four items in a weekly digest give the title "4 new projects this week" and a
        // message of the first three titles joined by commas. The image is the first item's cover,
        // or null when it has none.
        return Backend.ok(Json.obj("title", fresh.size() + (fresh.size() == 1 ? " new project " : " new projects ") + (weekly ? "this week" : "today"),
                "message", String.join(", ", titles), "imageUrl", cover != null ? cover.optString("url") : null,
                "items", s.itemViews(fresh, c.me)));
    }

    private boolean emailEnabled(long userId, JSONObject definition) {
        // A choice the user has stored for the type wins; without one, the definition's
        // enabledDefault applies. This lookup also creates an empty settings map for a user who
        // has none.
        Boolean set = s.emailStatus.computeIfAbsent(userId, k -> new java.util.HashMap<>()).get(definition.optString("type"));
        return set != null ? set : definition.optBoolean("enabledDefault");
    }

    private JSONObject emailSubscriptions(Call c) {
        long me = c.me().optLong("id");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject definition : s.emailDefinitions) {
            rows.add(Json.obj("definition", Json.pub(definition), "status", Json.obj("enabled", emailEnabled(me, definition))));
        }
        return Backend.ok(rows);
    }

    /** Turns one e-mail type on (and the others of its group off) or off; "none" and "" name no type. */
    private JSONObject setEmail(Call c, boolean enabled) {
        // A type that matches no definition changes nothing, and the reply is always the full
        // subscription list. Turning a type on turns off the other types of its group; turning one
        // off leaves the rest as they were.
        long me = c.me().optLong("id");
        String type = c.str("type", "");
        Map<String, Boolean> status = s.emailStatus.computeIfAbsent(me, k -> new java.util.HashMap<>());
        for (JSONObject definition : s.emailDefinitions) {
            if (definition.optString("type").equals(type)) {
                status.put(type, enabled);
                String group = definition.optString("group", "");
                for (JSONObject other : s.emailDefinitions) {
                    if (enabled && !group.isEmpty() && group.equals(other.optString("group")) && !other.optString("type").equals(type)) {
                        status.put(other.optString("type"), false);
                    }
                }
            }
        }
        return emailSubscriptions(c);
    }
}
