/*
 * Stores values by string id in three layers: an in-memory index of small JSON entries built by
 * toJsonEntry, an optional LRU memory cache of full values, and one file per id holding the
 * serialize output. An index file lists all entries. Writes, deletes and index saves are queued on
 * the application executor while the in-memory maps change at once, so reads can see new data
 * before it reaches disk. get falls back from memory to the file, and the constructor reloads the
 * index from its file.
 */
package com.garralix.android.util.cache;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Caches objects in memory and on disk. Keeps an index of JSON entries in memory and in an index file.
 */
public abstract class JsonIndexCache<T> {
	/**
	 * Changed under its own monitor; it keeps insertion order, which saveIndex writes to the file.
	 */
	protected LinkedHashMap<String, JSONObject> index = new LinkedHashMap<>();
	private boolean dirCreated;
	private androidx.collection.LruCache<String, T> memCache;
	File cacheDir;

	/**
	 * Calls the getMaxSize, getDirName and restoreEntry overrides from the constructor, before any
	 * subclass field initializers have run, so those overrides must not rely on subclass fields. A
	 * max size of 0 or less leaves memCache null, and every get then reads the file.
	 */
	public JsonIndexCache() {
		if (getMaxSize() > 0)
			memCache = new androidx.collection.LruCache<>(getMaxSize());

		load();
	}

	private File indexFile() {
		return fileFor(getIndexName());
	}

	protected File getCacheDir() {
		if (cacheDir == null)
			cacheDir = new File(CraftApplication.requireInstance().getFilesDir().getAbsolutePath() + File.separator + getDirName());
		return cacheDir;
	}

	protected File fileFor(String id) {
		if (!getCacheDir().exists())
			getCacheDir().mkdirs();
		return new File(getCacheDir(), id);
	}

	public void put(String id, T info) {
		store(id, info, true);
	}

	/**
	 * If toJsonEntry throws, the error is logged and any previous index entry for id stays. A null
	 * info updates the index but is neither cached nor written. When storing many entries, pass
	 * false for saveIndex and call saveIndex once afterwards.
	 */
	public void store(String id, T info, boolean saveIndex) {
		synchronized (index){
			try {
				index.put(id, toJsonEntry(id, info));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		if (memCache != null && info != null) {
			synchronized (memCache) {
				memCache.put(id, info);
			}
		}

		CraftApplication.singleExecutor.execute(() -> writeFile(info, id));

		if (saveIndex)
			saveIndex();
	}

	/**
	 * Serializing while another thread changes the object can throw
	 * ConcurrentModificationException, so the write is retried once after a second. onStored runs
	 * on the executor thread after the attempt, even if the retry failed.
	 */
	private void writeFile(Object info, String id) {
		if (info != null) {
			try {
				FileUtils.writeBytes(fileFor(id), serialize((T) info));
			} catch (ConcurrentModificationException cme) {
				ErrorLogger.log(cme);
				try {
					Thread.sleep(1000);
					FileUtils.writeBytes(fileFor(id), serialize((T) info));
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}

			try {
				onStored(id, (T) info);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * onRemoved fires only when the value is still in memCache, so entries evicted from memory or
	 * never cached are removed without it. saveIndex runs even when id is unknown.
	 */
	public void remove(final String id) {
		if (index.keySet().contains(id)) {
			if (memCache != null) {
				T item = memCache.get(id);
				if (item != null) {
					synchronized (memCache) {
						memCache.remove(id);
						onRemoved(id, item);
					}
				}
			}

			synchronized (index) {
				index.remove(id);
			}

			CraftApplication.singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						File file = fileFor(id);
						if (file.exists())
							file.delete();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			});
		}

		saveIndex();
	}

	/**
	 * Returns the info associated with id.
	 */
	public T get(String id) {
		T out = null;

		if (memCache != null)
			out = memCache.get(id);

		// A file that can't be read or that parses to null yields null and is not cached.
		if (out == null) {
			try {
				final File file = fileFor(id);
				if (file.exists()) {
					byte[] bytes = FileUtils.readBytes(file);
					out = deserialize(bytes);

					if (out != null && memCache != null) {
						synchronized (memCache) {
							memCache.put(id, out);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		return out;
	}

	public List<T> getAll(String... idField) {
		List<T> out = new ArrayList<>(idField.length);
		for (String id : idField) {
			T info = get(id);
			if (info != null)
				out.add(info);
		}
		return out;
	}

	/**
	 * Returns a new map built under the index lock, so callers can iterate without holding it; the
	 * JSONObject entries are shared, not copied. A null filter keeps every entry.
	 */
	public LinkedHashMap<String, JSONObject> filter(IndexFilter filter) {
		synchronized (index) {
			if (filter == null)
				return new LinkedHashMap<>(index);

			LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
			for (Map.Entry<String, JSONObject> entry : index.entrySet()) {
				if (filter.onFilterIndex(entry.getKey(), entry.getValue()))
					out.put(entry.getKey(), entry.getValue());
			}
			return out;
		}
	}

	public int size() {
		return index != null ? index.size() : 0;
	}

	protected abstract String getDirName();

	private void createDir() {
		File dir = fileFor("");
		if (!dir.exists())
			dir.mkdir();

		dirCreated = true;
	}

	private void load() {
		try {
			if (!dirCreated)
				createDir();

			File file = indexFile();
			String strJson = FileUtils.readText(file);
			// A missing or empty index file counts as an empty index; malformed JSON is logged and
			// leaves the index empty.
			if (TextUtils.isEmpty(strJson))
				strJson = "{}";

			JSONObject jsonIndex = new JSONObject(strJson);

			Iterator<String> it = jsonIndex.keys();
			while (it.hasNext()) {
				String id = it.next();
				restoreEntry(id, jsonIndex.optJSONObject(id));
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected void restoreEntry(String id, JSONObject jsonEntry) {
		index.put(id, jsonEntry);
	}

	protected void saveIndex() {
		// The snapshot is taken now under the lock, but its entries are the live JSONObjects, so
		// changes made before the task runs are written too. Each call rewrites the whole index
		// file.
		final LinkedHashMap<String, JSONObject> snapshot = filter(null);
		CraftApplication.singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!dirCreated)
					createDir();

				//fill JSONObject with contents of snapshot (passed to executor)
				JSONObject jsonIndex = new JSONObject();
				for (Map.Entry<String, JSONObject> entry : snapshot.entrySet()) {
					String id = entry.getKey();
					try {
						jsonIndex.put(id, entry.getValue());
					} catch (Throwable t) {
						ErrorLogger.log(t);
					}
				}
				try {
					FileUtils.writeBytes(indexFile(), jsonIndex.toString().getBytes());
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	/**
	 * Returns the first occurrence of info with a matching field value
	 */
	public T findBy(String field, Object value) {
		for (Map.Entry<String, JSONObject> entry : filter(null).entrySet()) {
			JSONObject info = entry.getValue();
			Object testValue;
			// Reads the field with the same type as value, defaulting to -1, so searching for -1
			// also matches entries without the field. Only fields kept in index entries can match,
			// and the full value is then loaded with get.
			if (value instanceof Long)
				testValue = info.optLong(field, -1);
			else if (value instanceof Integer)
				testValue = info.optInt(field, -1);
			else if (value instanceof Double)
				testValue = info.optDouble(field, -1.d);
			else if (value instanceof String)
				testValue = info.optString(field, null);
			else
				testValue = info.opt(field);

			if (testValue != null && testValue.equals(value))
				return get(entry.getKey());
		}

		return null;
	}


	public void clear() {
		try {
			final File dir = fileFor("");
			// The memory layer and the index are reset now, so entries stored after clear() are kept.
			if (memCache != null) {
				synchronized (memCache) {
					memCache.evictAll();
				}
			}
			synchronized (index) {
				index.clear();
			}
			// The directory delete is queued behind pending writes and index saves.
			CraftApplication.singleExecutor.execute(()->clearDir(dir));

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void clearDir(File dir) {
		// Resets dirCreated, then deletes the directory tree. The
		// next saveIndex recreates the directory.
		dirCreated = false;

		FileUtils.deleteRecursiveExcept(dir, dir, true, null);
	}

	/**
	 * Number of values held in memCache; 0 or less disables it.
	 */
	public int getMaxSize() {
		return 500;
	}

	protected String getIndexName() {
		return "index";
	}

	public abstract JSONObject toJsonEntry(String key, T object) throws Exception;

	public abstract byte[] serialize(T object);

	public abstract T deserialize(byte[] bytes);

	public void onStored(String key, T object){

	}

	public void onRemoved(String key, T object) {

	}

	public interface IndexFilter {
		boolean onFilterIndex(String key, JSONObject jsonObject);
	}
}
