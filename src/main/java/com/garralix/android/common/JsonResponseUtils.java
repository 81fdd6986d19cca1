/*
 * Static helpers for the app's org.json data: matching objects by id or field, toggling per-user
 * reaction lists, copying and merging fields, converting between JSONArray and Java collections,
 * and building JSONObject trees from a token-by-token JsonStreamReader. The three parse*Result
 * methods walk the top-level response object, pick out "extras", "result" and the lists nested in
 * it, and pass every other value to readValue, which recurses through readObject and
 * readArrayWithListener. While walking they fire JsonParseCallback events, so items can be handled
 * as soon as they are read. When a callback is given, they end with onComplete on whatever tree
 * was built, even after a parse exception. Each parser expects the reader to be positioned just
 * before the top-level object.
 */
package com.garralix.android.common;

import android.text.TextUtils;
import android.util.JsonToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseUtils {

	/**
	 * In edit mode the result holds the "draft" entries followed by the "published" ones, and
	 * otherwise only the "approved" ones. Duplicates across the two lists are kept and empty
	 * strings are dropped. A missing "languages" object gives an empty list, never null.
	 */
	public static ArrayList<String> getLanguages(JSONObject obj, boolean editPageMode) {
		ArrayList<String> languages = new ArrayList<>();
		JSONObject langObj = obj.optJSONObject("languages");
		if(langObj != null) {
			if(editPageMode) {

				collectStrings(langObj, "draft", languages);
				collectStrings(langObj, "published", languages);

			} else {
				collectStrings(langObj, "approved", languages);
			}
		}
		return languages;
	}

	public static boolean isSameId(JSONObject subject1, JSONObject subject2) {
		if(subject1 == null || subject2 == null) {
			return false;
		}
		// The two defaults differ, so two objects that both lack "id" never count as the same.
		return subject1.optLong("id", -1) == subject2.optLong("id", 0);
	}

	public static boolean hasLongValue(String key, JSONObject obj, long value) {
		if(obj == null) { return false; }
		// A missing or non-numeric key reads as -1, so the result is true only when value equals
		// the stored number or value is -1.
		return obj.optLong(key, -1) == value;
	}

	public static boolean isSameItem(JSONObject sub1, JSONObject sub2) {
		if(sub1 == null || sub2 == null) {
			return false;
		}
		// As in isSameId, the mismatched defaults keep two objects that both lack a key from
		// matching. The "offlineId" check runs only when the ids differ.
		if(sub1.optLong("id", 0) == sub2.optLong("id", -1)) {
			return true;
		}
		return sub1.optLong("offlineId", 0) == sub2.optLong("offlineId", -1);
	}

	public static boolean isAuthoredBy(JSONObject question, JSONObject user) {
		if(user == null || question == null) {
			return false;
		}
		JSONObject qUser = question.optJSONObject("user");
		if(qUser == null) {
			return false;
		}
		// A missing user id reads as -1 on the question side and 0 on the user side, so two
		// objects without ids are never treated as the same author.
		return qUser.optLong("id", -1) == user.optLong("id");
	}

	/**
	 * Each object's field is read with an accessor chosen by the runtime type of langCode, so that
	 * equals compares like boxed types. For example, searching with the String "en" reads the
	 * field through optString and returns the first object whose value is "en". Null comes back
	 * when nothing matches or arr is null.
	 */
	public static JSONObject findByField(Collection<JSONObject> arr, String field, Object langCode) {
		if(arr == null) {
			return null;
		}
		for(JSONObject obj : arr) {
			Object val = getTypedValue(obj, field, langCode);
			if(val != null && val.equals(langCode)) {
				return obj;
			}
		}
		return null;
	}

	public static boolean hasReaction(JSONObject question, long userId, String name) {
		if(question != null) {
			JSONObject reactions = question.optJSONObject("reactions");
			if(reactions != null) {
				// The named entry under "reactions" is expected to be an array of user ids. A
				// missing object or array counts as no reaction.
				return containsId(reactions.optJSONArray(name), userId);
			}
		}
		return false;
	}

	public static boolean containsId(JSONArray arr, long userId) {
		if(arr == null) {
			return false;
		}

		int arrLen = arr.length();
		if(arrLen <= 0) {
			return false;
		}

		for(int i =0; i< arrLen; i++) {
			long id = arr.optLong(i, -1);
			// Only positive ids can match, so a userId of 0 or below is never reported as present.
			if(id > 0 && id == userId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds userId to the named reactor list when it is absent and removes it when it is present.
	 * The return value is true when a reaction was removed and false when one was added. Missing
	 * "reactions" or list containers are created in place first. A null question throws inside the
	 * try and is caught, which also gives false.
	 */
	public static boolean toggleReaction(JSONObject question, long userId, String name) {
		boolean hadReaction = false;

		try {
			JSONObject reactions = question.optJSONObject("reactions");
			if(reactions == null) {
				reactions = new JSONObject();
				question.put("reactions", reactions);
			}
			JSONArray listReactors = reactions.optJSONArray(name);
			if(listReactors == null) {
				listReactors = new JSONArray();
				reactions.put(name, listReactors);
			}

			int arrLen = listReactors.length();

			if(arrLen <= 0) {
				listReactors.put(userId);
			} else {

				// The list is rebuilt without the user instead of removed from in place. The new
				// array then replaces the old one under the same name.
				JSONArray newListReactors = new JSONArray();

				for (int i = 0; i < arrLen; i++) {

					long uId = listReactors.optLong(i, -1);
					if (uId > 0 && uId == userId) {
						hadReaction = true;
					} else {
						// Entries that are not numbers are copied into the new list as -1.
						newListReactors.put(uId);
					}
				}

				if(!hadReaction) {
					newListReactors.put(userId);
				}

				reactions.put(name, newListReactors);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return hadReaction;
	}

	public static boolean setReactions(JSONObject questions, JSONObject reactions, String objectName) {
		return putObject(questions, reactions, objectName, "reactions");
	}

	/**
	 * The child is stored by reference under name, so later changes to it show through the parent.
	 * False is returned for a null parent or child and for any exception from put.
	 */
	public static boolean putObject(JSONObject parent, JSONObject child, String title, String name) {
    	if(parent == null || child == null) {
    		return false;
	    }
    	try {
    		parent.put(name, child);
			return true;
	    } catch (Exception e) {
    		return false;
	    }
	}

	/**
	 * Receives events from the parsers below. Which events fire, and in what order, depends on the
	 * parser and on the key order in the stream. onItem fires once per object element of a list,
	 * onArrayParsed or onNamedArrayParsed fires after a whole array, and onComplete fires last.
	 */
	public interface JsonParseCallback {
		void onListStart(String key);
		void onArrayParsed(JSONArray array);
		void onNamedArrayParsed(JSONArray array, String name);
		void onExtras(JSONObject extras);
		void onItem(JSONObject item);
		void onComplete(JSONObject res);
	}

	/**
	 * pattern: {result : { sections : [{ page : { list : [] } }] } }
	 * */
	public static JSONObject parseSectionedResult(JsonStreamReader reader, final JsonParseCallback callback) {
		String name;
		JSONObject result = new JSONObject();
		try {
			reader.beginObject();
			while (reader.hasNext()) {

				name = reader.nextName();

				if ("result".equals(name)) {
					// A "result" that is not an object is kept as a plain value, with no section
					// handling.
					if(reader.peek() == JsonToken.BEGIN_OBJECT) {
						JSONObject res = new JSONObject();
						String sectionName;
						reader.beginObject();
						while (reader.hasNext()) {
							sectionName = reader.nextName();

							if ("sections".equals(sectionName)) {
								if(reader.peek() == JsonToken.BEGIN_ARRAY) {
									JSONArray sections = new JSONArray();
									reader.beginArray();

									while (reader.hasNext()) {
										if(reader.peek() == JsonToken.BEGIN_OBJECT) {

											JSONObject section = new JSONObject();
											reader.beginObject();
											String keyName;

											while (reader.hasNext()) {
												keyName = reader.nextName();

												if ("page".equals(keyName)) {
													if(reader.peek() == JsonToken.BEGIN_OBJECT) {

														JSONObject page = new JSONObject();
														String pKeyName;
														reader.beginObject();

														while (reader.hasNext()) {
															pKeyName = reader.nextName();
															if ("list".equals(pKeyName)) {
																if(reader.peek() == JsonToken.BEGIN_ARRAY) {

																	if(callback != null) {
																		callback.onListStart(name);
																	}

																	// Taken at the moment "list" is reached, this copy
																	// holds only the section fields that came before
																	// "page" in the stream. The same copy is attached to
																	// every item of this list.
																	final JSONObject oSec = copyObject(section);
																	// The wrapper only forwards onItem, after first
																	// tagging each item with its section. Exceptions
																	// raised while tagging or inside the caller's onItem
																	// are dropped, so one failing item does not stop the
																	// list.
																	JSONArray list = readArrayWithListener(reader, new JsonParseCallback() {
																		@Override
																		public void onItem(JSONObject item) {
																			try {
																				item.put("section", oSec);
																				if (callback != null) {
																					callback.onItem(item);
																				}
																			} catch (Exception ex) {

																			}
																		}

																		@Override
																		public void onListStart(String key) {

																		}

																		@Override
																		public void onArrayParsed(JSONArray array) {

																		}

																		@Override
																		public void onNamedArrayParsed(JSONArray array, String name) {

																		}

																		@Override
																		public void onExtras(JSONObject extras) {

																		}

																		@Override
																		public void onComplete(JSONObject res) {

																		}
																	});

																	if(list == null) {
																		list = new JSONArray();
																	}

																	if(list != null) {
																		// An empty list still produces one onItem call. That
																		// call carries a placeholder item with the section,
																		// its languageTag ("" when absent) and type
																		// "placeholder". An empty list therefore still
																		// reaches the caller.
																		if(list.length() == 0) {
																			// a section without results is reported as a placeholder item
																			JSONObject item = new JSONObject();
																			item.put("section", oSec);
																			item.putOpt("languageTag", oSec.optString("languageTag", ""));
																			item.putOpt("type", "placeholder");
																			if (callback != null) {
																				callback.onItem(item);
																			}
																		}

																		page.putOpt(pKeyName, list);
																	}

																}else {
																	page.putOpt(pKeyName, readValue(reader));
																}
															} else {
																page.putOpt(pKeyName, readValue(reader));
															}
														}
														reader.endObject();
														section.putOpt("page", page);
													} else {
														section.putOpt(keyName, readValue(reader));
													}
												} else {
													section.putOpt(keyName, readValue(reader));
												}
											}
											reader.endObject();

											sections.put(section);
										} else {
											// Array elements that are not objects are kept as
											// values and get no section handling.
											sections.put(readValue(reader));
										}
									}
									reader.endArray();

									res.put(sectionName, sections);

									if(callback != null) {
										// Fires once, after every section and its items have been
										// read and the sections array has been stored in res.
										callback.onArrayParsed(sections);
									}

								}else {
									res.putOpt(sectionName, readValue(reader));
								}

							} else {
								res.putOpt(sectionName, readValue(reader));
							}
						}
						reader.endObject();

						result.putOpt("result", res);
					} else {
						result.putOpt(name, readValue(reader));
					}

				} else {
					result.putOpt(name, readValue(reader));
				}
			}
			reader.endObject();

		} catch (Exception ex) {
		}

		if(callback != null) {
			callback.onComplete(result);
		}

		return result;
	}

	/**
	 *
	 * pattern: {extras : { }, result: []}
	 * */
	public static JSONObject parseArrayResult(JsonStreamReader reader, JsonParseCallback callback) {
		String name;
		JSONObject result = new JSONObject();
		try {
			reader.beginObject();
			while (reader.hasNext()) {

				name = reader.nextName();
				if("extras".equals(name)) {
					Object jo = readValue(reader);
					if (jo != null && jo instanceof JSONObject) {
						// Unlike the other parsers, this call runs without a null check. With a
						// null callback and an "extras" object present, it throws, the outer catch
						// stops parsing, and a partial result is returned.
						callback.onExtras((JSONObject) jo);
					}
					result.putOpt(name, jo);
				} else if ("result".equals(name)) {
					// A "result" array streams each object element to callback.onItem as it is
					// read.
					if(reader.peek() == JsonToken.BEGIN_ARRAY) {
						result.putOpt("result", readArrayWithListener(reader, callback));
					}else {
						result.putOpt(name, readValue(reader));
					}

				} else {
					result.putOpt(name, readValue(reader));
				}
			}
			reader.endObject();

		} catch (Exception ex) {
		}

		if(callback != null) {
			callback.onComplete(result);
		}

		return result;

	}

	/**
	 *
	 * pattern: {extras : { }, result : { list : [], highlights : [] } }
	 * */
	public static JSONObject parseObjectResult(JsonStreamReader reader, final JsonParseCallback callback) {
		String name;
		JSONObject result = new JSONObject();
		try {
			reader.beginObject();
			while (reader.hasNext()) {

				name = reader.nextName();
				if("extras".equals(name)) {
					Object jo = readValue(reader);
					if (callback != null && jo != null && jo instanceof JSONObject) {
						callback.onExtras((JSONObject) jo);
					}
					result.putOpt(name, jo);

				} else if ("result".equals(name)) {
					if(reader.peek() == JsonToken.BEGIN_OBJECT) {

						JSONObject res = new JSONObject();
						String keyName;
						reader.beginObject();
						while (reader.hasNext()) {
							keyName = reader.nextName();

							// "list" must hold an array. Any other token makes beginArray throw,
							// and the outer catch then ends parsing early.
							if ("list".equals(keyName)) {
								if (callback != null) {
									callback.onListStart(keyName);
								}
								JSONArray array = readArrayWithListener(reader, callback);
								res.putOpt(keyName, array);
								if (callback != null) {
									callback.onArrayParsed(array);
								}
							}else if ("highlights".equals(keyName)) {
								// Highlights are read without a listener, so their elements never
								// reach onItem. They arrive only as a whole array through
								// onNamedArrayParsed.
								JSONArray array = readArrayWithListener(reader, null);
								res.putOpt(keyName, array);
								if (callback != null) {
									callback.onNamedArrayParsed(array, "highlights");
								}
							}else {
								res.putOpt(keyName, readValue(reader));
							}
						}

						reader.endObject();

						result.putOpt("result", res);
					} else {
						result.putOpt(name, readValue(reader));
					}

				} else {
					result.putOpt(name, readValue(reader));
				}
			}
			reader.endObject();

		} catch (Exception ex) {
		}

		if(callback != null) {
			callback.onComplete(result);
		}

		return result;
	}

	public static JSONObject readObject(JsonStreamReader reader) throws Exception {

		JSONObject jArray = new JSONObject();
		String name;
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			Object jo = readValue(reader);
			// putOpt ignores a null value, so JSON null fields are left out of the built object
			// rather than stored.
			jArray.putOpt(name, jo);
		}
		reader.endObject();

		return jArray;
	}

	public static JSONArray readArray(JsonStreamReader reader) throws Exception {
		return readArrayWithListener(reader, null);
	}


	/**
	 * Null values (JSON nulls and skipped tokens) are dropped, so the result can be shorter than
	 * the source array. The listener sees only object elements, each before it is appended.
	 */
	public static JSONArray readArrayWithListener(JsonStreamReader reader, JsonParseCallback listener) throws Exception {

		JSONArray jArray = new JSONArray();
		reader.beginArray();
		while (reader.hasNext()) {
			Object jo = readValue(reader);
			if(jo != null) {
				if(listener != null && jo instanceof JSONObject) {
					listener.onItem((JSONObject) jo);
				}
				jArray.put(jo);
			}
		}
		reader.endArray();

		return jArray;
	}

    /**
     * Scalars and containers are returned as built values, with containers built by recursion. A
     * JSON null is consumed and returns null, and any other token is skipped, which also returns
     * null. Either way the reader always moves past one whole value.
     */
    public static Object readValue(JsonStreamReader reader) throws Exception {

		JsonToken nToken = reader.peek();
		Object jo = null;

		if (JsonToken.STRING.equals(nToken)) {
			jo = reader.nextString();
		} else if (JsonToken.BOOLEAN.equals(nToken)) {
			jo = reader.nextBoolean();
		} else if (JsonToken.NUMBER.equals(nToken)) {
			jo = reader.nextNumber();
		} else if (JsonToken.BEGIN_OBJECT.equals(nToken)) {
			jo = readObject(reader);
		} else if (JsonToken.BEGIN_ARRAY.equals(nToken)) {
			jo = readArray(reader);
		} else  {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
			} else {
				reader.skipValue();
			}
		}
    	return jo;
	}

    public static void copyVerticalDetail(JSONObject src, JSONObject target) {

	    JSONObject srcDetail = src.optJSONObject("verticalDetail");
	    JSONObject targetDetail = target.optJSONObject("verticalDetail");
	    // Runs only when both objects hold a "verticalDetail" object. Source fields overwrite
	    // matching target fields, and fields only the target has are kept.
	    if (srcDetail != null && targetDetail != null) {
		    copyFields(srcDetail, targetDetail);
	    }
    }

	/**
	 * Elements that are not objects are skipped, so the list can be shorter than arr. A null arr
	 * gives null, not an empty list.
	 */
	public static ArrayList<JSONObject> toJsonObjectList(JSONArray arr) {
    	if(arr == null) { return null; }
		int arrLen = arr.length();
		ArrayList<JSONObject> list = new ArrayList<>(arrLen);
		for(int l = 0; l < arrLen; l++) {
			JSONObject obj = arr.optJSONObject(l);
			if(obj != null) {
				list.add(obj);
			}
		}
		return list;
	}

	/**
	 * A shallow copy: nested objects and arrays are shared with src, not duplicated.
	 */
	public static JSONObject copyObject(JSONObject src) {
		JSONObject tgt = new JSONObject();
		copyFields(src, tgt);
		return tgt;
	}

    public static void appendAll(JSONArray src, JSONArray tgt) {
        for(int l = 0; l < src.length(); l++) {
            tgt.put(src.opt(l));
        }
    }

    /**
     * Shallow: each value is stored by reference. Keys already in tgt but absent from src are left
     * unchanged.
     */
    public static void copyFields(JSONObject src, JSONObject tgt) {
	    try {
		    Iterator<String> keys = src.keys();
		    String key;
		    while(keys.hasNext()) {
			    key = keys.next();
			    tgt.putOpt(key, src.opt(key));
		    }
	    } catch(JSONException ex) {}
    }

    /**
     * Copies an uploaded media record (the response's "result", or the response itself when it
     * has none) into the local media object, which keeps its own other fields such as offlineId.
     * A null media object is left alone.
     */
    public static void copyMediaResult(JSONObject uploadResponse, JSONObject media) {
	    if (uploadResponse == null || media == null) {
		    return;
	    }
	    // optJSONObject also gives null when "result" exists but is not an object. In that case
	    // the whole response is copied.
	    JSONObject result = uploadResponse.optJSONObject("result");
	    copyFields(result != null ? result : uploadResponse, media);
    }

    /**
     * Merges src into target: nested objects are merged key by key, any other src value replaces
     * the target's. A positive "id" or "rootId" already in the target (one the server assigned)
     * is kept when src has none. A null src or target is left alone.
     */
    public static void mergeInto(JSONObject src, JSONObject target) {
	    if (src == null || target == null) {
		    return;
	    }
	    try {
		    Iterator<String> keys = src.keys();
		    String key;
		    while (keys.hasNext()) {
			    key = keys.next();
			    Object value = src.opt(key);
			    Object current = target.opt(key);
			    if (value instanceof JSONObject && current instanceof JSONObject) {
				    // Nested objects present on both sides merge recursively. Arrays and scalars
				    // from src replace the target's value as a whole.
				    mergeInto((JSONObject) value, (JSONObject) current);
			    } else if (("id".equals(key) || "rootId".equals(key))
					    && target.optLong(key, 0) > 0 && src.optLong(key, 0) <= 0) {
				    // keep the server-assigned id
			    } else {
				    // putOpt does nothing for a null value, so a key that maps to null in src
				    // leaves the target's value in place.
				    target.putOpt(key, value);
			    }
		    }
	    } catch (JSONException ex) {}
    }

    public static void clearKeys(JSONObject obj) {
		try {
			// Keys are collected into a separate list before any removal, so the iterator is never
			// used while the object's key set changes.
			Iterator<String> keys = obj.keys();
			synchronized(keys) {
				ArrayList<String> clone = new ArrayList<>();
				while (keys.hasNext()) {
					clone.add(keys.next());
				}
				for (String key : clone) {
					obj.remove(key);
				}
			}
		}catch(Exception ex) {}
	}

	public static Set<Long> toLongSet(JSONArray arr) {
		// The LinkedHashSet keeps the array's order and drops repeated ids.
		LinkedHashSet<Long> set = new LinkedHashSet<>(arr.length());
		addLongs(arr, set);
		return set;
	}

	public static void addLongs(JSONArray src, Set<Long> target) {
		if(src == null) { return; }
		int len = src.length();
		for(int i = 0; i < len; i++) {
			// optLong returns a primitive that is boxed here, so missing or non-numeric entries
			// are added as 0.
			Long v = src.optLong(i);
			if(v != null) {
				target.add(v);
			}
		}
	}

	/**
	 * Order is preserved and duplicates are dropped. optString turns missing entries into "", so
	 * "" can appear once in the set.
	 */
	public static Set<String> toStringSet(JSONArray arr) {
		if(arr == null) { return null; }
		int len = arr.length();
		Set<String> set = new LinkedHashSet<>(len);
		for(int i = 0; i < len; i++) {
			String s = arr.optString(i);
			if(s != null) {
				set.add(s);
			}
		}
		return set;
	}

	/**
	 * Builds a new array rather than editing arr in place. Only object elements survive, because
	 * toJsonObjectList skips the others. For example, elm 2 of [A, 5, B] gives [A], since 5 is
	 * dropped and B is removed. The object at elm is removed through the list's equals on
	 * JSONObject.
	 */
	public static JSONArray removeElement(int elm, JSONArray arr) {

		List<JSONObject> list = toJsonObjectList(arr);
		list.remove(arr.optJSONObject(elm));

		JSONArray ret = new JSONArray();
		for(JSONObject obj : list) {
			ret.put(obj);
		}

		return ret;
	}

	/**
	 * Each element's toString is used and empty strings are skipped, so ["en", "", "fr"] gives
	 * "en,fr".
	 */
	public static String joinValues(JSONArray localeList) {
		int len = localeList.length();
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < len; i++) {
			Object obj = localeList.opt(i);
			String s = obj.toString();
			if(TextUtils.isEmpty(s)) { continue; }
			if(sb.length() > 0) {
				sb.append(",");
			}
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * Writes the value whatever the field held before.
	 */
	public static void putLong(JSONObject obj, String name, long value) {
		try {
			obj.put(name, value);
		} catch (JSONException ex) {
		}
	}

	public static void putLongIfMissing(JSONObject obj, String name, long value) {
		try {
			// Writes when the current value is missing, non-numeric, zero or negative. For
			// example, an existing 0 is replaced, while an existing 7 is kept.
			if (obj.optLong(name, -1) <= 0) {
				obj.put(name, value);
			}
		}catch (JSONException ex) {
		}
	}

	public static JSONArray toJsonArray(Collection objects) {
		return toJsonArrayStringified(objects, false);
	}

	public static JSONArray toJsonArrayStringified(Collection objects, boolean stringify) {
		JSONArray array = new JSONArray();
		if(objects != null) {
			// The collection's own monitor is held while iterating, which matches the lock used by
			// synchronized collection wrappers. Null elements are skipped.
			synchronized(objects) {
				for(Object obj : objects) {
					if(obj != null) {
						if(stringify) {
							array.put(obj.toString());
						} else {
							array.put(obj);
						}
					}
				}
			}
		}

		return array;
	}

	public static void collectStrings(JSONObject obj, String key, Collection<String> languages) {
		JSONArray arr = obj.optJSONArray(key);
		if(arr == null) {
			return;
		}

		int arrLen = arr.length();
		for(int i = 0; i < arrLen; i++) {
			String s = arr.optString(i);
			if(!TextUtils.isEmpty(s)) {
				languages.add(s);
			}
		}
	}

	/**
	 * Searches depth-first, testing each object before descending into its childArrayName array,
	 * and returns the first object whose keyName equals searchValue. With remove set, the array
	 * that holds the match is replaced by a copy without it. That copy goes into the containing
	 * object: searchPredicate under objectName at the top level, and the parent object under
	 * childArrayName at deeper levels.
	 */
	public static JSONObject findNestedObject(JSONObject searchPredicate, String objectName, JSONArray objects, String childArrayName, String keyName, long searchValue, boolean remove) throws JSONException {
		if(objects != null) {
			Object o;
			int size = objects.length();
			for (int i = 0; i < size; i++) {
				o = objects.opt(i);
				if (o instanceof JSONObject) {
					JSONObject jo = (JSONObject) o;

					if (jo.optLong(keyName, -1) == searchValue) {
						if (remove) {
							searchPredicate.put(objectName, removeElement(i, objects));
						}
						return jo;
					}

					// if object doesn't match, check if it has a child array and traverse that
					JSONArray children = jo.optJSONArray(childArrayName);
					if (children != null) {
						JSONObject hit = findNestedObject(jo, childArrayName, children, childArrayName, keyName, searchValue, remove);
						if (hit != null) {
							return hit;
						}
					}
				}
			}
		}
		return null;
	}

	public static boolean isEmptyArray(JSONArray array) {
		return array == null || array.length() == 0;
	}

	public static float[] toFloatArray(JSONArray tStops) {
		if(tStops == null) {
			return null;
		}
		int len = tStops.length();
		float[] stops = new float[len];
		for(int i = 0; i < len; i++) {
			// Missing or non-numeric entries become 0, so the result always has the same length as
			// the array.
			stops[i] = (float)tStops.optDouble(i, 0);
		}
		return stops;
	}

	public static boolean hasEmptyVertical(JSONObject item) {
		if(item == null) {
			return false;
		}
		// optString returns "" for a missing key, so an item with no "vertical" field also counts
		// as empty.
		return "".equals(item.optString("vertical"));
	}

	public static JSONObject createSubscribeSwitch(boolean subscribed) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", "subscribe_switch");
			jo.put("subscribed", subscribed);
		}catch(JSONException ex) {
		}

		return jo;
	}

	/**
	 * Picks the accessor by the search value's type. A missing field reads as -1 for numeric types
	 * and as null for strings, and null never matches in findByField.
	 */
	private static Object getTypedValue(JSONObject obj, String key, Object searchValue) {
		if(searchValue instanceof Long) {
			return obj.optLong(key, -1);
		} else if(searchValue instanceof Integer) {
			return obj.optInt(key, -1);
		} else if(searchValue instanceof Double) {
			return obj.optDouble(key, -1);
		} else if(searchValue instanceof String) {
			return obj.optString(key, null);
		} else {
			return obj.opt(key);
		}
	}
}
