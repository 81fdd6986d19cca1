// Part of the stand-in for the app's backend (for local runs and tests): uploads and media, link
// previews and imports of web pages, the video editor's automations, and the tracking endpoints.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.Handler;
import backend.Backend.Unlocked;

final class MediaApi {

    private final Store s;

    MediaApi(Store s) {
        this.s = s;
    }

    void register(Map<String, Handler> r) {
        r.put("/api/secure/upload/create-link.json", c -> Backend.ok(Json.obj("url", s.url + "/api/secure/upload/media.json")));
        r.put("/api/secure/upload/media.json", this::upload);
        r.put("/api/secure/upload/list-by-user.json", this::uploads);
        r.put("/api/secure/media/delete.json", this::delete);
        r.put("/api/video/list-gifs.json", this::gifs);
        r.put("/api/video/editor/create-automations-simple.json", c -> Backend.ok(automations(c, false)));
        r.put("/api/video/editor/create-automations.json", c -> Backend.ok(automations(c, true)));
        r.put("/api/attachment/external/link/preview.json", (Unlocked) this::preview);
        r.put("/api/secure/search/crawler/import.json", (Unlocked) this::importPage);
        r.put("/api/stats/track.json", c -> track(c, "stats"));
        r.put("/api/health/latency/ping.json", c -> Backend.ok(Json.obj("time", Store.now())));
        r.put("/api/health/latency/track.json", c -> track(c, "latency"));
    }

    /** The upload (multipart field "file"); its "type" param is the app's media type (2 photo, 4 video). */
    private JSONObject upload(Call c) throws IOException {
        if (c.fileBytes == null) {
            throw new Fail(400, "Missing file");
        }
        File tmp = File.createTempFile("upload", ".tmp");
        try {
            Files.write(tmp.toPath(), c.fileBytes);
            JSONObject media = s.addMedia(tmp, c.fileName, c.fileType, c.num("type", 2), c.me().optLong("id"));
            JSONObject view = s.mediaView(media.optLong("id"));
            JSONObject reply = Backend.ok(view);
            for (String key : new String[]{"id", "url", "isVideo", "thumbUrl", "originalWidth", "originalHeight", "p", "b64"}) {
                Json.put(reply, key, view.opt(key));
            }
            return reply;
        } finally {
            tmp.delete();
        }
    }

    private JSONObject uploads(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : s.media.values()) {
            if (m.optLong("_userId") == c.me().optLong("id")) {
                JSONObject view = Json.pub(m);
                list.add(0, Json.put(view, "mediaObject", Json.obj("url", m.optString("url"), "b64", m.optString("b64", null),
                        "p", m.has("p") ? m.optDouble("p") : null)));
            }
        }
        return Backend.ok(c.page(list, 20));
    }

    /** Deletes one of the caller's media; an id that is already gone is done. */
    private JSONObject delete(Call c) {
        long id = c.id();
        JSONObject m = s.media.get(id);
        if (m != null) {
            if (m.optLong("_userId") != c.me().optLong("id") && !c.me().optBoolean("isAdmin")) {
                throw new Fail(403, "Only the uploader can delete this.");
            }
            s.media.remove(id);
            new File(m.optString("_file")).delete();
        }
        return Backend.ok(Json.obj("id", id));
    }

    private JSONObject gifs(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : s.media.values()) {
            if ("image/gif".equals(m.optString("_contentType"))) {
                list.add(0, Json.pub(m));
            }
        }
        return Backend.ok(list);
    }

    /**
     * What the video editor starts from: the audio tracks and themes this server offers (from
     * the seed), the item's chosen ones (its experience) or the first ones, and with full the
     * filters the themes use and, per theme, the item's media as clips and assets.
     */
    private JSONObject automations(Call c, boolean full) {
        JSONObject item = s.items.get(c.lng("craftItemId", 0));
        if (item == null || !s.visible(item, c.me)) {
            throw new Fail(404, "This project doesn't exist.");
        }
        JSONObject experience = item.optJSONObject("experience");
        if (experience == null) {
            experience = new JSONObject();
        }
        String audioTrackId = experience.optString("audioTrackId", s.audioTracks.isEmpty() ? "" : s.audioTracks.get(0).optString("id"));
        String themeId = experience.optString("themeId", s.themes.isEmpty() ? "" : s.themes.get(0).optString("id"));
        JSONObject result = Json.obj("audioTrackId", audioTrackId, "themeId", themeId,
                "stabilizeVideo", experience.optBoolean("stabilizeVideo", true),
                "audioTracks", s.audioTracks, "themes", s.themes);
        if (!full) {
            return result;
        }
        Set<String> filterIds = new LinkedHashSet<>();
        for (JSONObject theme : s.themes) {
            for (JSONObject filter : Json.list(theme.optJSONArray("usedFilters"))) {
                filterIds.add(filter.optString("id"));
            }
        }
        List<JSONObject> filters = new ArrayList<>();
        for (String id : filterIds) {
            filters.add(Json.obj("id", id));
        }
        List<JSONObject> assets = new ArrayList<>();
        List<String> trackAssets = new ArrayList<>();
        for (JSONObject track : s.audioTracks) {
            assets.add(Json.obj("id", "audio-" + track.optString("id"), "type", "audio", "url", track.optString("url")));
            if (track.optString("id").equals(audioTrackId)) {
                trackAssets.add("audio-" + track.optString("id"));
            }
        }
        List<JSONObject> clips = new ArrayList<>();
        List<String> mediaAssets = new ArrayList<>();
        for (JSONObject m : s.mediaViews(s.itemMediaIds(item))) {
            String id = "media-" + m.optLong("id");
            assets.add(Json.obj("id", id, "type", m.optBoolean("isVideo") ? "video" : "image", "url", m.optString("url")));
            mediaAssets.add(id);
            clips.add(Json.obj("mediaId", m.optLong("id"), "isVideo", m.optBoolean("isVideo"),
                    "videoTexture", Json.obj("mediaFile", m.optString("url"), "mediaFilePreview", m.optString("thumbUrl", m.optString("url")))));
        }
        List<JSONObject> outputs = new ArrayList<>();
        for (JSONObject theme : s.themes) {
            List<String> assetIds = new ArrayList<>(trackAssets);
            assetIds.addAll(mediaAssets);
            outputs.add(Json.obj("themeId", theme.optString("id"), "assetIds", assetIds, "clips", clips));
        }
        return Json.put(Json.put(Json.put(result, "filters", filters), "assets", assets), "themedOutputs", outputs);
    }

    private JSONObject track(Call c, String name) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, List<String>> e : c.params.entrySet()) {
            Json.put(params, e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(e.getValue().size() - 1));
        }
        s.events.add(Json.obj("name", name, "created", Store.now(), "_userId", c.meId(), "params", params));
        return Backend.ok(Json.obj("name", name));
    }

    // ---------------------------------------------------------------- the web

    /** A fetched page or file: its bytes and MIME type. */
    static final class Fetched {
        byte[] bytes;
        String type;
        String url;
    }

    /** GETs an http(s) URL (redirects followed, at most maxBytes kept). Called without the store's lock. */
    static Fetched fetch(String url, int maxBytes) throws IOException {
        if (!url.matches("(?i)https?://.+")) {
            throw new Fail(400, "Not a web address: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (backend stand-in)");
        try (InputStream in = conn.getInputStream()) {
            Fetched f = new Fetched();
            f.type = conn.getContentType() == null ? "" : conn.getContentType();
            f.url = conn.getURL().toString();
            f.bytes = in.readNBytes(maxBytes);
            return f;
        } finally {
            conn.disconnect();
        }
    }

    /** Copies a picture from the web into the store as media of userId. */
    static JSONObject download(Store s, String url, long userId) throws IOException {
        Fetched f;
        try {
            f = fetch(url, 20 * 1024 * 1024);
        } catch (IOException e) {
            throw new Fail(502, "Couldn't download " + url);
        }
        File tmp = File.createTempFile("download", ".tmp");
        try {
            Files.write(tmp.toPath(), f.bytes);
            String type = f.type.split(";")[0].trim();
            String name = url.replaceAll("[?#].*", "");
            synchronized (s) {
                return s.addMedia(tmp, name.substring(name.lastIndexOf('/') + 1), type, 2, userId);
            }
        } finally {
            tmp.delete();
        }
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
        return m.find() ? unescape(m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    private static String resolve(String base, String link) {
        try {
            return link == null || link.isEmpty() ? null : new URL(new URL(base), link).toString();
        } catch (IOException e) {
            return null;
        }
    }

    /** A page's link card from its title, description, og: tags and icon: {url, title, description, previewImage, faviconUrl, language}. */
    static JSONObject linkCard(String url) throws IOException {
        Fetched f = fetch(url, 512 * 1024);
        Matcher cs = Pattern.compile("(?i)charset=([\\w-]+)").matcher(f.type);
        Charset charset = StandardCharsets.UTF_8;
        try {
            if (cs.find()) {
                charset = Charset.forName(cs.group(1));
            }
        } catch (IllegalArgumentException ignored) {
        }
        String html = new String(f.bytes, charset);
        String title = null, description = null, image = null, icon = null;
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        if (t.find()) {
            title = unescape(t.group(1).replaceAll("\\s+", " "));
        }
        Matcher meta = Pattern.compile("(?is)<meta\\b[^>]*>").matcher(html);
        while (meta.find()) {
            String key = attr(meta.group(), "property");
            key = key != null ? key : attr(meta.group(), "name");
            String content = attr(meta.group(), "content");
            if (key == null || content == null) {
                continue;
            }
            switch (key.toLowerCase()) {
                case "og:title": title = content; break;
                case "og:description": description = content; break;
                case "description": description = description != null ? description : content; break;
                case "og:image": image = content; break;
                default:
            }
        }
        Matcher link = Pattern.compile("(?is)<link\\b[^>]*>").matcher(html);
        while (link.find()) {
            String rel = attr(link.group(), "rel");
            if (rel != null && rel.toLowerCase().contains("icon") && icon == null) {
                icon = attr(link.group(), "href");
            }
        }
        Matcher lang = Pattern.compile("(?is)<html\\b[^>]*\\blang\\s*=\\s*[\"']([^\"']+)").matcher(html);
        return Json.obj("url", f.url, "title", title != null && !title.isEmpty() ? title : f.url, "description", description,
                "previewImage", resolve(f.url, image), "faviconUrl", icon != null ? resolve(f.url, icon) : resolve(f.url, "/favicon.ico"),
                "language", lang.find() ? Store.norm(lang.group(1)) : null);
    }

    private JSONObject preview(Call c) throws IOException {
        String url = c.need("id");
        JSONObject card;
        synchronized (s) {
            card = s.linkPreviews.get(url);
        }
        if (card == null) {
            JSONObject fetched;
            try {
                fetched = linkCard(url);
            } catch (IOException e) {
                throw new Fail(502, "Couldn't open " + url);
            }
            fetched.remove("language");
            card = Json.put(Json.put(fetched, "id", url), "type", "external_link");
            synchronized (s) {
                s.linkPreviews.put(url, card);
            }
        }
        JSONObject link = Json.pub(card);
        link.remove("id");
        link.remove("type");
        return Backend.ok(link, Json.obj("jresult", Json.pub(card), "shouldOpenPreview", true));
    }

    /** Makes a published external item of a web page (once per page) for the caller. */
    private JSONObject importPage(Call c) throws IOException {
        String url = c.need("url");
        synchronized (s) {
            for (JSONObject item : s.items.values()) {
                JSONObject link = item.optJSONObject("externalLink");
                if (link != null && (url.equals(link.optString("url")) || url.equals(item.optString("_importedFrom")))) {
                    return Backend.ok(s.itemView(item, c.me));
                }
            }
        }
        JSONObject card;
        try {
            card = linkCard(url);
        } catch (IOException e) {
            throw new Fail(502, "Couldn't open " + url);
        }
        JSONObject cover = null;
        if (card.optString("previewImage", null) != null) {
            try {
                cover = download(s, card.optString("previewImage"), c.meId());
            } catch (Fail | IOException e) {
                // imported without a cover
            }
        }
        synchronized (s) {
            JSONObject item = s.addItem(c.meId(), 0, card.optString("language", c.deviceTag()));
            Json.put(item, "title", card.optString("title"));
            Json.put(item, "description", card.optString("description", ""));
            Json.put(item, "vertical", c.str("reqVertical", "woodwork"));
            Json.put(item, "external", true);
            Json.put(item, "_importedFrom", url);
            card.remove("language");
            Json.put(item, "externalLink", card);
            Json.put(item, "published", Store.now());
            Json.put(item, "_coverMediaId", cover != null ? cover.optLong("id") : null);
            return Backend.ok(s.itemView(item, c.me));
        }
    }
}
