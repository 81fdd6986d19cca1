/*
 * Keeps a history of opened favorites, each with a local HTML copy of its external page. When an
 * entry is stored and its HTML file is missing or empty, the page is fetched on a single
 * background thread. Its stylesheet links are downloaded and merged into one inline style block,
 * and the result is written to the entry's file. Index entries carry a last_opened time, and the
 * comparator orders them newest first, so putAll and markOpened set the order by writing that
 * field. Removing an entry queues deletion of its HTML file.
 */
package com.garralix.android.util.cache;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;

import java.io.File;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the last opened Favorites in the filesystem along with their HTML contents.
 */
public class FavoritesHistoryCache extends CacheManager {
	/**
	 * Set once under the class lock in getInstance, and volatile so that the unlocked first check
	 * sees a fully built instance.
	 */
	private static volatile FavoritesHistoryCache instance;
	/**
	 * A single thread, so page downloads run one at a time and cssCache is only touched from that
	 * thread.
	 */
	final static ExecutorService executor = Executors.newSingleThreadExecutor();
	final static Pattern hrefPattern = Pattern.compile("href=([\", '])(.*?)([\", '])");
	final static Pattern cssLinkPattern = Pattern.compile("<link[^>]+?\\.css[^>]*?>");

	protected Comparator<JSONObject> comparator;
	/**
	 * Stylesheet text keyed by resolved URL, holding up to 30 sheets so that a sheet shared by
	 * several pages is fetched once. Used only from inlineCss.
	 */
	LruCache<String, String> cssCache = new LruCache<>(30);

	@Override
	public void onStored(String key, JSONObject object) {
		notifyStored(key, object);
	}

	public static FavoritesHistoryCache getInstance() {
		return getInstance(null);
	}

	/**
	 * Double-checked creation: the second check under the lock stops two threads from each
	 * building an instance. Throws NullPointerException when no application instance can be
	 * obtained from the context.
	 */
	public static FavoritesHistoryCache getInstance(Context context) {
		if (instance != null)
			return instance;

		synchronized (FavoritesHistoryCache.class) {
			if (instance != null)
				return instance;

			if (CraftApplication.getInstance(context) != null)
				instance = new FavoritesHistoryCache();
			else
				throw new NullPointerException("Can't get Session instance because application context is null");
		}

		return instance;
	}

	/**
	 * Records the HTML file's path and file URI in info before the superclass stores it, so both
	 * are kept with the entry. The download is only queued when the file is missing or empty, so a
	 * page already saved is not fetched again. Any failure is logged and the entry is still
	 * stored.
	 */
	@Override
	public void store(String id, JSONObject info, boolean saveIndex) {
		try {
			File htmlFile = getHtmlFile(id);
			info.put("_htmlFile", htmlFile.getAbsolutePath());
			info.put("_htmlFileUri", Uri.fromFile(htmlFile).toString());

			JSONObject link = info.optJSONObject("externalLink");

			//load and de-refer css if we can
			if (!htmlFile.exists() || htmlFile.length() == 0) {
				File dir = getCacheDir();
				if (dir != null && !dir.exists())
					dir.mkdirs();

				if (link != null) {
					String url = link.optString("url");
					// The file is written later on the executor thread, after store has returned.
					executor.execute(() -> inlineCss(url, htmlFile));
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}


		super.store(id, info, saveIndex);
	}

	/**
	 * Downloads the page and replaces its stylesheets with their inline contents
	 * @param url the url
	 * @param htmlFile the file to write
	 */
	private void inlineCss(String url, File htmlFile) {
		// If the page request fails, nothing is written and the file stays missing, so a later
		// store of the same id queues the download again.
		ApiResponse apiResponse = Api.getUncached(url).execute();
		if (apiResponse.getError() == null) {
			byte[] htmlBytes = apiResponse.getBodyBytes();
			String html = new String(htmlBytes);
			boolean replaced = false;
			String baseUrl = null;

			//replace css links with inline css vals
			try {
				StringBuilder styleTag = null;

				Matcher cssMatcher = cssLinkPattern.matcher(html);
				while (cssMatcher.find()) {
					String link = cssMatcher.group();
					Matcher hrefMatcher = hrefPattern.matcher(link);
					if (hrefMatcher.find()) {
						// group(0) includes the href= prefix and the quote. For href="/s.css",
						// removing the prefix gives /s.css" and substring drops the last
						// character, leaving /s.css.
						String cssUrl = hrefMatcher.group(0);
						if (cssUrl != null) {
							if (cssUrl.startsWith("href=\"")) {
								String trimmed = cssUrl.replace("href=\"", "");
								cssUrl = trimmed.substring(0, trimmed.length() - 1);
							} else if (cssUrl.startsWith("href='")) {
								String trimmed = cssUrl.replace("href='", "");
								cssUrl = trimmed.substring(0, trimmed.length() - 1);
							}

							//resolve protocol-relative and root-relative urls
							if (cssUrl.startsWith("//"))
								cssUrl = "http:" + cssUrl;
							else if (cssUrl.startsWith("/")) {
								//build relative URL
								if (baseUrl == null) {
									int endSlashCount = 0;
									int length = url.length();
									StringBuilder sb = new StringBuilder();
									for (int i = 0; i < length; i += 1) {
										String code = url.substring(i, i + 1);
										if ("/".equals(code)) {
											if (endSlashCount == 2)
												break;

											endSlashCount += 1;
										}

										sb.append(code);
									}
									baseUrl = sb.toString();
								}

								cssUrl = baseUrl + cssUrl;
							}

							// A failed or empty sheet download is not cached, so it is tried again
							// for the next page.
							String css = cssCache.get(cssUrl);
							//download css and replace
							if (css == null) {
								apiResponse = Api.getUncached(cssUrl).execute();
								if (apiResponse.getError() == null) {
									css = apiResponse.getBodyString();
									if (css != null)
										cssCache.put(cssUrl, css);
								}
							}

							if (css != null) {
								if (styleTag == null) {
									styleTag = new StringBuilder();
									styleTag.append("<style>");
								}
								styleTag.append("\n");
								styleTag.append(css);
								replaced = true;
							}
						}
					}
				}

				// The block goes before the closing head tag, trying lowercase then uppercase,
				// then before the closing body tag. html.replace inserts it before every
				// occurrence of the chosen tag.
				if (replaced && styleTag != null) {
					//add on the closing tag
					String finalStyleTag = styleTag.append("</style>").toString();

					int index = html.indexOf("</head>");

					//replace in the page right now
					if (index != -1)
						html = html.replace("</head>", finalStyleTag + "</head>");
					else if (html.indexOf("</HEAD>") != index)
						html = html.replace("</HEAD>", finalStyleTag + "</HEAD>");
					else if (html.indexOf("</body>") != index)
						html = html.replace("</body>", finalStyleTag + "</body>");
					else if (html.indexOf("</BODY>") != index)
						html = html.replace("</BODY>", finalStyleTag + "</BODY>");
				}

			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			//must be saved here because this is running in another thread
			try {
				// The page is written even when no sheet was inlined.
				FileUtils.writeBytes(htmlFile, html.getBytes("UTF-8"));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	@Override
	public void putAll(JSONArray messages) {
		// Array position sets the order: entry i gets now minus i. With now at 1000, the first
		// entry gets 1000 and the third gets 998, so the newest-first comparator keeps the
		// server's order. Entries are stored without saving the index, which is saved once at the
		// end.
		long now = System.currentTimeMillis();
		int length = messages.length();
		for (int i = 0; i < length; i++) {
			JSONObject message = messages.optJSONObject(i);
			if (message != null) {
				long messageId = message.optLong("id");
				String messageIdString = String.valueOf(messageId);

				JSONObject cached;
				synchronized (index) {
					cached = index.get(messageIdString);
				}
				try {
					//an entry with an unchanged lastUpdated is kept and only takes its new place; others are stored in descending last_opened order
					if (cached != null && cached.optLong("lastUpdated") == message.optLong("lastUpdated")) {
						// Only the in-memory index entry changes; its stored object and HTML file
						// are left as they are.
						cached.put("last_opened", now - i);

					} else {
						message.put("last_opened", now - i);
						store(messageIdString, message, false);
					}

				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}

		saveIndex();
	}

	@Override
	public JSONObject toJsonEntry(String key, JSONObject object) throws Exception {
		JSONObject entry = super.toJsonEntry(key, object);
		// An object without last_opened gets the current time, so a new entry sorts first.
		entry.put("last_opened", object.optLong("last_opened", System.currentTimeMillis()));
		return entry;
	}

	@Override
	public Comparator<JSONObject> getComparator() {
		if (comparator == null) {
			comparator = new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject one, JSONObject two) {
					return compareItems(one, two);
				}

				public int compareItems(JSONObject one, JSONObject two) {
					if (one == null || two == null)
						return 0;

					// Missing values count as 0 and sort last; two is compared to one to get
					// descending order.
					Long po1 = one.optLong("last_opened", 0);
					Long po2 = two.optLong("last_opened", 0);
					int pcomp = po2.compareTo(po1);
					return pcomp;
				}
			};
		}
		return comparator;
	}

	public File getHtmlFile(String id) {
		return new File(getCacheDir(), id + ".html");
	}

	public void notifyStored(String key, JSONObject object) {
		super.onStored(key, object);
	}

	@Override
	public void onRemoved(String id, JSONObject object) {
		// Only entries that recorded an HTML path have a file to delete, and the deletion runs on
		// the application executor.
		String htmlFile = object.optString("_htmlFile", null);
		if (htmlFile != null)
			CraftApplication.singleExecutor.execute(() -> deleteHtml(object, id));
	}

	private static void deleteHtml(JSONObject object, String id) {
		try {
			String htmlPath = object.optString("_htmlFile");
			File html = new File(htmlPath);
			if (html.exists())
				html.delete();

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Looks the entry up by the item's numeric id as a string and stamps it with the current time,
	 * so it sorts first once the index is saved. An item not in the index is ignored and nothing
	 * is saved.
	 */
	public void markOpened(JSONObject itemInfo) {
		if (itemInfo != null) {
			String id = String.valueOf(itemInfo.optLong("id"));
			JSONObject entry;
			synchronized (index) {
				entry = index.get(id);
			}
			if (entry != null) {
				try {
					entry.put("last_opened", System.currentTimeMillis());
				} catch (JSONException e) {
					ErrorLogger.log(e);
				}
				saveIndex();
			}
		}
	}

	@Override
	protected String getDirName() {
		return "last_opened_favorites_items";
	}
}
