// Part of the stand-in for the app's backend (for local runs and tests): collections (folderType 2,
// boards) and personal folders (4), their access lists and invites, the items in them and when
// they were last opened.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.Handler;

final class CollectionApi {

    /** Failure code for an item already in, or already gone from, a collection. */
    static final int ALREADY = 505;

    private final Store s;

    CollectionApi(Store s) {
        this.s = s;
    }

    void register(Map<String, Handler> r) {
        r.put("/api/secure/collection/folder/list-all-for-user.json", this::listMine);
        r.put("/api/collection/folder/list-by-user.json", this::listByUser);
        r.put("/api/secure/collection/folder/get.json", c -> Backend.ok(s.folderView(folder(c, c.id(), Store.MEMBER))));
        r.put("/api/secure/collection/folder/create.json", this::create);
        r.put("/api/secure/collection/folder/update.json", this::rename);
        r.put("/api/secure/collection/folder/delete.json", this::delete);
        r.put("/api/secure/collection/folder/leave.json", this::leave);
        r.put("/api/secure/collection/folder/update-access.json", this::updateAccess);
        r.put("/api/secure/collection/folder/create-invite.json", this::createInvite);
        r.put("/api/collection/folder/get-by-invite.json", c -> Backend.ok(s.folderView(invited(c))));
        r.put("/api/secure/collection/folder/redeem-invite.json", this::redeemInvite);
        r.put("/api/secure/collection/item/save.json", this::saveItem);
        r.put("/api/secure/collection/item/delete.json", this::deleteItem);
        r.put("/api/secure/collection/item/get.json", this::getItem);
        r.put("/api/secure/collection/item/list-with-threads.json", this::listWithThreads);
        r.put("/api/secure/collection/item/open.json", this::open);
        r.put("/api/secure/collection/item/last-opened.json", c -> lastOpened(c, c.me().optLong("id"), false));
        r.put("/api/collection/item/last-opened-bookmarks.json", c -> lastOpened(c, c.lng("userId", 0), true));
    }

    /** A folder in which the signed-in user has every bit of role. */
    private JSONObject folder(Call c, long id, int role) {
        JSONObject f = s.folders.get(id);
        if (f == null || s.roles(f, c.me().optLong("id")) == 0) {
            throw new Fail(404, "This collection doesn't exist.");
        }
        if ((s.roles(f, c.me().optLong("id")) & role) != role) {
            throw new Fail(403, "You can't do this in this collection.");
        }
        return f;
    }

    private List<JSONObject> views(List<JSONObject> folders) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : folders) {
            list.add(s.folderView(f));
        }
        return list;
    }

    /** Every folder the signed-in user has access to, the latest changed first. */
    private JSONObject listMine(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : s.folders.values()) {
            if (s.roles(f, c.meId()) > 0) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject f) -> f.optLong("lastUpdated")).reversed());
        return Backend.ok(views(list));
    }

    /** Someone's folders of one type: their boards for anyone, their personal folders only for themselves. */
    private JSONObject listByUser(Call c) {
        long userId = c.lng("userId", 0);
        int type = c.num("folderType", 2);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : s.folders.values()) {
            if (f.optInt("folderType") == type && f.optLong("_ownerId") == userId && (type == 2 || userId == c.meId())) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject f) -> f.optLong("lastUpdated")).reversed());
        int size = Math.max(1, c.num("size", 1000));
        return Backend.ok(views(list.subList(0, Math.min(size, list.size()))));
    }

    private JSONObject create(Call c) {
        int type = c.num("type", 2);
        if (type != 2 && type != 4) {
            throw new Fail(400, "Unknown folder type " + type);
        }
        return Backend.ok(s.folderView(s.addFolder(c.me().optLong("id"), c.need("name"), type)));
    }

    private JSONObject rename(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.ADMIN);
        Json.put(f, "name", c.need("name"));
        Json.put(f, "lastUpdated", Store.now());
        return Backend.ok(s.folderView(f));
    }

    private JSONObject delete(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.ADMIN);
        long id = f.optLong("id");
        s.folders.remove(id);
        s.collectionItems.values().removeIf(ci -> ci.optLong("folderId") == id);
        s.invites.values().removeIf(folderId -> folderId == id);
        return Backend.ok(Json.obj("id", id));
    }

    private JSONObject leave(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.MEMBER);
        if ((s.roles(f, c.meId()) & Store.OWNER) != 0) {
            throw new Fail(400, "The owner can't leave; delete the collection instead.");
        }
        f.optJSONObject("_access").remove(String.valueOf(c.meId()));
        return Backend.ok(Json.obj("id", f.optLong("id")));
    }

    /**
     * Gives a user roles in the folder, or without roles takes them away (admins only, but a member
     * may add a user not yet in it as a member; never the owner's).
     */
    private JSONObject updateAccess(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.MEMBER);
        long userId = c.lng("userId", 0);
        if (!s.users.containsKey(userId)) {
            throw new Fail(404, "This user doesn't exist.");
        }
        if ((s.roles(f, userId) & Store.OWNER) != 0) {
            throw new Fail(403, "The owner's access can't be changed.");
        }
        int roles = c.num("roles", 0) & (Store.MEMBER | Store.ADMIN);
        if ((s.roles(f, c.meId()) & Store.ADMIN) == 0 && (s.roles(f, userId) != 0 || roles != Store.MEMBER)) {
            throw new Fail(403, "You can't do this in this collection.");
        }
        if (roles == 0) {
            f.optJSONObject("_access").remove(String.valueOf(userId));
        } else {
            boolean added = s.roles(f, userId) == 0;
            Json.put(f.optJSONObject("_access"), String.valueOf(userId), roles | Store.MEMBER);
            if (added) {
                s.notify(userId, c.meId(), "collection_folder_id_" + f.optLong("id"), "shared the collection " + f.optString("name") + " with you",
                        "collection_folder", f.optLong("id"));
            }
        }
        Json.put(f, "lastUpdated", Store.now());
        return Backend.ok(s.folderView(f));
    }

    private JSONObject createInvite(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.MEMBER);
        String token = s.randomToken();
        s.invites.put(token, f.optLong("id"));
        return Backend.ok(Json.obj("token", token, "folderId", f.optLong("id")));
    }

    private JSONObject invited(Call c) {
        Long id = s.invites.get(c.need("token"));
        JSONObject f = id != null ? s.folders.get(id) : null;
        if (f == null) {
            throw new Fail(404, "This invitation is no longer valid.");
        }
        return f;
    }

    private JSONObject redeemInvite(Call c) {
        JSONObject f = invited(c);
        long me = c.me().optLong("id");
        if (s.roles(f, me) == 0) {
            Json.put(f.optJSONObject("_access"), String.valueOf(me), Store.MEMBER);
            Json.put(f, "lastUpdated", Store.now());
            s.notify(f.optLong("_ownerId"), me, "collection_folder_id_" + f.optLong("id"), "joined your collection " + f.optString("name"),
                    "collection_folder", f.optLong("id"));
        }
        return Backend.ok(s.folderView(f));
    }

    private JSONObject findItem(long folderId, long rootId) {
        for (JSONObject ci : s.collectionItems.values()) {
            if (ci.optLong("folderId") == folderId && ci.optLong("_rootId") == rootId) {
                return ci;
            }
        }
        return null;
    }

    private JSONObject saveItem(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.MEMBER);
        long rootId = c.lng("craftItemRootId", 0);
        if (s.pick(rootId, List.of(), c.me) == null) {
            throw new Fail(404, "This project doesn't exist.");
        }
        if (findItem(f.optLong("id"), rootId) != null) {
            throw new Fail(ALREADY, "This project is already in the collection.");
        }
        JSONObject ci = s.addCollectionItem(f, rootId, c.meId());
        return Backend.ok(s.collectionItemView(ci, c.me, c.locales()));
    }

    private JSONObject deleteItem(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.MEMBER);
        JSONObject ci = findItem(f.optLong("id"), c.lng("craftItemRootId", 0));
        if (ci == null) {
            throw new Fail(ALREADY, "This project is not in the collection.");
        }
        s.collectionItems.remove(ci.optLong("id"));
        Json.put(f, "lastUpdated", Store.now());
        return Backend.ok(Json.obj("id", ci.optLong("id"), "folderId", f.optLong("id")));
    }

    private JSONObject getItem(Call c) {
        JSONObject ci = s.collectionItems.get(c.lng("collectionItemId", 0));
        if (ci == null) {
            throw new Fail(404, "This project is not in the collection.");
        }
        folder(c, ci.optLong("folderId"), Store.MEMBER);
        return Backend.ok(s.collectionItemView(ci, c.me, c.locales()));
    }

    private JSONObject listWithThreads(Call c) {
        JSONObject f = folder(c, c.lng("folderId", 0), Store.MEMBER);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ci : s.folderItems(f.optLong("id"))) {
            list.add(s.collectionItemView(ci, c.me, c.locales()));
        }
        return Backend.ok(c.page(list, 20));
    }

    /** Records that the signed-in user opened an item of a collection. */
    private JSONObject open(Call c) {
        long rootId = c.lng("craftItemRootId", 0);
        s.opens.put(c.me().optLong("id") + ":" + rootId, Store.now());
        return Backend.ok(Json.obj("folderId", c.lng("folderId", 0), "craftItemRootId", rootId));
    }

    /**
     * A user's bookmarked items (in folders they can reach; only their boards when someone else
     * asks), the last opened first, then the ones never opened by when they were added.
     */
    private JSONObject lastOpened(Call c, long userId, boolean boardsOnly) {
        Map<Long, Long> when = new java.util.LinkedHashMap<>();
        for (JSONObject ci : s.collectionItems.values()) {
            JSONObject f = s.folders.get(ci.optLong("folderId"));
            if (f == null || s.roles(f, userId) == 0 || (boardsOnly && (f.optInt("folderType") != 2 || userId != f.optLong("_ownerId")))) {
                continue;
            }
            long root = ci.optLong("_rootId");
            when.merge(root, ci.optLong("created"), Math::max);
        }
        List<JSONObject> list = new ArrayList<>();
        for (Long root : when.keySet()) {
            JSONObject item = s.pick(root, c.locales(), c.me);
            if (item != null) {
                Long opened = s.opens.get(userId + ":" + root);
                list.add(Json.put(s.itemView(item, c.me), "last_opened", opened));
            }
        }
        list.sort(Comparator.comparingLong((JSONObject i) -> -i.optLong("last_opened", 0))
                .thenComparingLong(i -> -when.get(i.optLong("rootId"))));
        return Backend.ok(c.page(list, 50));
    }
}
