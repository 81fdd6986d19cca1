/*
 * Runs as a job on the birbit queue and syncs one offline craft item with the server. It checks
 * login and the deleted-id list, uploads every media entry that has no server id while showing
 * progress, saves the item, and applies pending folder adds and removes. It publishes when
 * requested, then updates the stored offline copy and sends broadcasts. SessionManager holds the
 * shared state: offline items keyed by jobItemId, and a per-item job count that onAdded raises and
 * every finishing path lowers by one, including onCancel. Failures thrown from onRun are retried
 * by shouldReRunOnThrowable unless the user is logged out.
 */
package com.garralix.android.jobqueue;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.TagConstraint;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.ProgressListener2;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.views.components.CustomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveCraftJob extends Job {
	
	/**
	 * Key of the offline item this job serves, taken from the JSON field named by collectionIdName
	 * (0 when absent). Its string form is also the key for SessionManager job counts.
	 */
	protected Long jobItemId = 0L;
	
    public SaveCraftJob(JSONObject jsonObject, String offlineId) {
    	this(jsonObject, offlineId, false);
    }
    
    /**
     * Delegates with priority 1 and "offlineId" as the field that supplies jobItemId.
     */
    public SaveCraftJob(JSONObject jsonObject, String offlineId, boolean persist) {
    	this(jsonObject, offlineId, "offlineId", 1, persist);
    }
    
    public SaveCraftJob(JSONObject jsonObject, String offlineId, String collectionIdName,
    		int priority, boolean persist, String... tags) {
        // singleInstanceBy keeps at most one queued job per offlineId, and groupBy makes all
        // "craftItemSave" jobs run one at a time. The three tag sets let cancelJobs target a job
        // by its offlineId, by any extra tag, or by the shared group tag.
        super(new Params(priority).singleInstanceBy(offlineId)
                .groupBy("craftItemSave")
                .requireNetwork()
                .setPersistent(persist)
                .persist()
                .addTags(new String[]{offlineId}).addTags(tags).addTags(new String[]{"craftItemSave"}))
                ;
        this.jobItemId = jsonObject.optLong(collectionIdName);
    }
    
    @Override
    protected int getRetryLimit() {
    	// The run count never ends the job on its own; only a CANCEL from shouldReRunOnThrowable
    	// or an explicit cancel stops the retries.
    	return Integer.MAX_VALUE;
    }

    @Override
    public void onAdded() {
    	// Each finishing path of onRun and onCancel decrements once, so the count tracks
    	// unfinished jobs for this item.
    	SessionManager.getInstance().adjustJobCount(jobItemId.toString(), 1);
    }
    
    /**
     * Only constructed for logging when a job runs without a session; onRun never throws it.
     */
    static class  UserNotAuthenticatedException extends Exception {
		public UserNotAuthenticatedException(String msg) {
        	super(msg);
        }
    }
    
    @Override
    public void onRun() throws Throwable {
    	SessionManager sm = SessionManager.getInstance();
        boolean loggedIn = sm.isLoggedIn();
        if (loggedIn) {
	    	JSONObject craftItem = sm.getOfflineItem(jobItemId);
            // Editor mode later decides whether updateLocalCopy merges the stored copy in or
            // simply overwrites it.
            boolean isModeEditor = CraftItemUtils2.isModeEnabled(craftItem);
	    	if (craftItem != null) {
	    		long offlineId = craftItem.optLong("offlineId", 0L);
	    		long remoteId = craftItem.optLong("id", 0L);
	    		
	    		// An item whose offline or server id is in the deleted set is dropped without any
	    		// network call, and its count is still decremented.
	    		if ((offlineId > 0 && CraftItemUtils2.deletedIds.contains(offlineId))
	    				|| (remoteId > 0 && CraftItemUtils2.deletedIds.contains(remoteId))) {
	    			sm.adjustJobCount(jobItemId.toString(), -1);
	    			return; // deleted, no need to save
				}
	    		
		    	// extract all the media
		    	Map<Long, JSONObject> allMedia = sm.extractMediaItems(craftItem, false);
		    	// The loops iterate a private copy, in the returned map's order.
		    	allMedia = new LinkedHashMap<Long, JSONObject>(allMedia);
		    	if (allMedia.size() > 0) {
		    		// Counts only media still to upload, for the "n of total" progress display.
		    		// With three media where one already has id 42, total is 2 and progress shows
		    		// 1/2 then 2/2.
		    		int total = 0;
		    		for (Map.Entry<Long, JSONObject> entry : allMedia.entrySet()) {
		    			if (entry.getValue().optLong("id", -1L) <= 0) {
		    				total++;
		    			}
		    		}
					int progress = 0;
			    	for (Map.Entry<Long, JSONObject> entry : allMedia.entrySet()) {
			    		JSONObject jsonMedia = entry.getValue();
			    		long mediaId;
			    		// A missing id reads as -1, so new media and media with a non-positive id
			    		// are uploaded, and already-saved media are skipped.
			    		if ((mediaId = jsonMedia.optLong("id", -1L)) <= 0) {
			    			long offId = jsonMedia.optLong("offlineId", -1);
			    			// Final copies are needed because the anonymous listener below
			    			// captures them.
			    			final long mediaOfflineId = offId;
			    			final long lastOfflineId = offlineId;
							final int last_progress = ++progress;
			    			final int total_to_save = total;
			    			JSONObject saveMediaResponse = saveMedia(mediaOfflineId, jsonMedia, new ProgressListener2() {
			    				// The builder returned by each update call is kept so later
			    				// percentages update the same notification.
			    				NotificationCompat.Builder notification = null;
        	            	    @Override
								public void update(int percent) {
	        	            	    notification = GcmNotifications.showProgressNotification(SaveCraftJob.this.getApplicationContext(), lastOfflineId, craftItem, total_to_save, last_progress, percent, notification);
	        	            	    BroadcastManagerHelper.triggerMediaProgress(SaveCraftJob.this.getApplicationContext(), mediaOfflineId, percent);
								}
							}
							);
			    			JSONObject response = null;
			    			// A null result means the local file could not be found; API errors
			    			// throw from saveMedia instead and abort this run.
			    			if (saveMediaResponse != null) { // api 200s
			    				// Re-reads the stored item, copies the upload result into the
			    				// media entry with the same offline id, merges that copy into
			    				// craftItem and stores it. This lets the new server media id reach
			    				// the item save below.
			    				response = sm.getOfflineItem(jobItemId);
								JsonResponseUtils.copyMediaResult(saveMediaResponse, CraftItemUtils2.findMediaByOfflineId(response, mediaOfflineId));
								JsonResponseUtils.mergeInto(response, craftItem);
                                sm.putOfflineItem(craftItem);
			    			}
			    			else {
	        	    			BroadcastManagerHelper.triggerMediaUploadError(getApplicationContext(), mediaOfflineId,
	        	    					"File not found in your phone. Please, try again.");
			    				sm.extractMediaItems(craftItem, false, jsonMedia);
			    			}
			    			// Sent on both branches; the id is this entry's own id field, or -1
			    			// when it has none.
			    			final long mediaOffId = jsonMedia.optLong("id", -1L);
				    		BroadcastManagerHelper.triggerMediaUploadSuccess(getApplicationContext(),
				    				mediaOffId, mediaOfflineId);
			    		}
			    	}
			    	// Runs once after all uploads, keyed by the item's offline id like the
			    	// progress notification.
			    	GcmNotifications.cancelProgressNotification(getApplicationContext(), offlineId);
		    	}
		    	sm.extractMediaItems(craftItem, true);
	    		JSONObject experience = craftItem.optJSONObject("experience");
		    	JSONObject response, mediaresponse;
		    	// saveCraftItem throws on any API error, so everything below runs only after a
		    	// successful save.
		    	response = saveCraftItem(craftItem);
	    		if ((mediaresponse = response.optJSONObject("experience")) != null) {
		    		craftItem.put("experience", mediaresponse); // the server can overwrite the experience
		    	}
		    	// For a first save, the server id and rootId are copied in before the collection
		    	// sync, because syncCollections reads rootId from craftItem.
		    	boolean isNewRecord = craftItem.optLong("id", -1) <= 0;
		    	if (isNewRecord) {
		    		craftItem.put("id", response.optLong("id"));
		    		craftItem.put("rootId", response.optLong("rootId"));
                    updateLocalCopy(craftItem, isModeEditor);
		    	}
		    	craftItem.put("lastUpdated", response.optLong("lastUpdated"));
		    	

		    	// collections
		    	Set<Long> toAdd = new LinkedHashSet<Long>();
		    	Set<Long> toDelete = new LinkedHashSet<Long>();
				Set<Long> personalFolderIds = null;
				// Read before syncCollections runs, since that call clears only the pending keys
				// and leaves this array untouched.
				JSONArray personalFolderIdsJSON = craftItem.optJSONArray("personalFolderIds");
				syncCollections(craftItem, "pendingAddPersonalFolders", false, toAdd);
				syncCollections(craftItem, "pendingDeletePersonalFolders", true, toDelete);
				if (toAdd.size() > 0 || toDelete.size() > 0) {
    				if (personalFolderIdsJSON != null) {
    					personalFolderIds = JsonResponseUtils.toLongSet(personalFolderIdsJSON);
    				}
    				if (personalFolderIds == null) {
    					personalFolderIds = new LinkedHashSet<Long>();
    				}
    				// Removals run before additions, so an id in both sets ends up present. For
    				// example, current {1,2}, toDelete {2}, toAdd {2,3} gives {1,2,3}.
    				personalFolderIds.removeAll(toDelete);
    				personalFolderIds.addAll(toAdd);
    				
    				craftItem.put("personalFolderIds", JsonResponseUtils.toJsonArray(personalFolderIds));
    				updateLocalCopy(craftItem, isModeEditor);
    			}
		    	
		    	if (craftItem.optBoolean("pendingPublish", false)) {
		    		JSONObject coverMedia = craftItem.optJSONObject("coverMedia");
		    		// With no saved cover, publishing is skipped, a failure notification (type 1)
		    		// is shown and the case is logged. pendingPublish stays set in this branch.
		    		if (coverMedia == null || coverMedia.optLong("id", 0L) <= 0) {
		    			String errorMsg = LocalizedStrings.getString(
								R.string.failure_message_publishing_item,
		    					craftItem.optString("title"),
		    					LocalizedStrings.getString(R.string.cover_photo));
		    			GcmNotifications.showPublishedNotification(getApplicationContext(), 1, errorMsg, craftItem);
		    			// Logging is wrapped so a failure while building the report cannot abort
		    			// the save.
		    			try {
		    				String username = "", userId = "";
		    				JSONObject author = craftItem.optJSONObject("author");
			    			if (author != null) {
			    				username = author.optString("username");
			    				userId = author.optString("id");
			    			}
			    			ErrorLogger.log(new CoverPhotoMissingException("cover media missing on save"
			    					+ " - user["+username+"] userId["+userId+"] projectId["+craftItem.optString("craftItemId")+"]"
			    							+ " project["+craftItem.optString("title")+"]"
			    									+ " "
			    					));
		    			} catch (Exception e) {
		    				ErrorLogger.log(e);
		    			}
		    		}
		    		else {
			    		Pair<JSONObject, com.garralix.android.http.api.Failure>
			    			publishResponse = publishItem(craftItem);
			    		// A non-null failure comes only from an error returned with status 200.
			    		// pendingPublish is cleared and stored so the job does not keep retrying
			    		// the publish.
			    		if (publishResponse.second != null) {
			    			craftItem.put("pendingPublish", false);
			        		sm.putOfflineItem(craftItem);
			    			String errorMsg = LocalizedStrings.getString(
									R.string.failure_message_publishing_item,
			    					craftItem.optString("title"),
			    					publishResponse.second.message);
			    			GcmNotifications.showPublishedNotification(getApplicationContext(), 1, errorMsg, craftItem);
			    		}
			    		else { // api 200
				    		JSONObject responseItem = publishResponse.first;
			    			// On success, isNewRecord is set so the local copy is rewritten below
			    			// when other jobs for this item remain.
			    			craftItem.put("pendingPublish", false);
			        		craftItem.put("published", responseItem.optLong("published"));
			    			String msg = craftItem.optString("title");
			    			GcmNotifications.showPublishedNotification(getApplicationContext(), 2, msg, craftItem);
			    			BroadcastManagerHelper.triggerItemPublished(getApplicationContext(), craftItem);
			    			isNewRecord = true;
			    		}
		    		}
		    	}
		    	int jobCount = sm.adjustJobCount(jobItemId.toString(), -1);
		    	CraftApplication.requireInstance()
		    			.getJobManager().count();
		    	// If the counter still shows jobs while the queue reports none, it is reset to
		    	// zero. For example, jobCount 2 with a queue count of 0 applies -2, giving 0.
		    	if (jobCount > 0 && CraftApplication.requireInstance()
		    			.getJobManager().count() == 0) {
		    		jobCount = sm.adjustJobCount(jobItemId.toString(), -jobCount);
		    	}
		    	// No jobs remain for this item, so the offline copy is removed. An item with a
		    	// server id goes into the cache and the app index instead.
		    	if (jobCount <= 0) {
		    		sm.removeOfflineItem(craftItem);
		    		long id;
		    		if ((id = craftItem.optLong("id", 0)) > 0) {
                        CacheManager.getInstance()
                                .put(String.valueOf(id),
						    			craftItem
						    			);
						AppIndexingService.indexObject(craftItem);
		    			AppIndexingService.logView(craftItem, "AddAction");
		    		}
		    	}
		    	else if (isNewRecord) {
                    updateLocalCopy(craftItem, isModeEditor);
		    	}
		    	
		    	// Putting null removes the key in org.json, which strips these transient fields
		    	// before the item is broadcast.
		    	if (craftItem != null
		    			&& craftItem.optJSONObject("verticalDetail") != null) {
		    		craftItem.optJSONObject("verticalDetail")
		    				.put("_directionGroups", null);
		    	}
		    	if (craftItem != null) {
		    		craftItem.put("_coverMediaSequence", null);
		    	}
		    	// Outside editor mode, the server's verticalDetail replaces the local one; if the
		    	// response lacks it, the key is removed.
		    	if (!isModeEditor) {
		    		craftItem.put("verticalDetail", response.optJSONObject("verticalDetail"));
		    	}
		    	BroadcastManagerHelper.triggerItemUpdate(getApplicationContext(), craftItem, jobItemId);

	    	} else {
	    		// No stored item for this key, so only the count is settled.
	    		sm.adjustJobCount(jobItemId.toString(), -1);
	    	}
        } else {
        	// Logged-out runs complete without throwing, so the job is not retried; the count is
        	// settled and the case is logged with the device id.
        	SessionManager.getInstance().adjustJobCount(jobItemId.toString(), -1);
        	try {
        		ErrorLogger.log(new UserNotAuthenticatedException("User is not logged in device["+SessionManager.getInstance().getDeviceId(getApplicationContext())+"]"));
        	} catch (Throwable t) {
        		ErrorLogger.log(t);
        	}
        }
    }
    
    /**
     * In editor mode, the stored copy is merged into craftItem before craftItem replaces it, the
     * same pattern used after a media upload. Otherwise craftItem overwrites the stored copy
     * directly.
     */
    private void updateLocalCopy(JSONObject craftItem, boolean isModeEditor) {
        SessionManager sm = SessionManager.getInstance();
		if (isModeEditor) {
			JsonResponseUtils.mergeInto(sm.getOfflineItem(jobItemId), craftItem);
			sm.putOfflineItem(craftItem);
		}
		else {
			sm.putOfflineItem(craftItem);
		}
	}

	static class  SaveMediaException extends Exception {
		public SaveMediaException(String msg) {
        	super(msg);
        }
    }
    
    /**
     * Returns null, after logging, when the URL does not resolve to an existing file, so the
     * caller can skip that media and go on. On an API error it broadcasts the error and throws,
     * and it also throws when a successful response has no JSON body. Either throw leads to a
     * retry.
     */
    protected JSONObject saveMedia(Long mediaOfflineId, JSONObject media, ProgressListener listener) throws Throwable {
    	long time1 = System.currentTimeMillis();
    	String url = media.optString("url");
    	File file = null;
    	JSONObject ret = null;
    	if ((file = FileUtils.fileFromUriString(getApplicationContext(), url)) == null
    			|| (file != null && !file.exists())) {
    		ErrorLogger.log(new FileNotFoundException("saveMedia.failure: couldnt find file " + url));
    		return ret;
    	}
        // A media entry without "mediaType" is uploaded as type 2.
        ApiResponse response = Api.uploadFile(file,
        		media.optInt("mediaType", 2),
        		listener
        		).execute();
        if (null != response.getError()) {
            BroadcastManagerHelper.triggerMediaUploadError(getApplicationContext(), mediaOfflineId,
            		response.getError().message);
        	throw new SaveMediaException("saveMedia.failure: " + response.getError().message);
        }
        ret = response.getJson();
	    if (null == ret) {
	    	throw new SaveMediaException("saveMedia.failure: api returned 200 but object is null!!!");
	    }
        return ret;
    }
    
    static class  SaveCraftItemException extends Exception {
		public SaveCraftItemException(String msg) {
        	super(msg);
        }
    }
    
    /**
     * Posts the item's vertical parameters. On error it throws with the status, elapsed time, item
     * id, user and response body for the log; otherwise it returns the parsed JSON.
     */
    protected JSONObject saveCraftItem(JSONObject craftItem) throws Throwable {
		com.garralix.android.http.api.ApiResponse response =
			Api.post("/api/secure/item/save.json", Api.verticalParams(craftItem)).execute();
	    response.getJson();
	    if (response.getError() != null) {
	    	throw new SaveCraftItemException(
	    			"saveCraftItem.failure: statusCode[" + response.statusCode + "]"
	    					+ " time[" + response.elapsedMs + "]"
	    					+ " craftItemId[" + craftItem.optLong("id") + "]"
	    					+ " user["+SessionManager.getInstance().getUserIdString()+"]"
	    					+ " msg[" + response.getError().message + "]"
	    					+ " response[" + response.getBodyString() + "]");
	    }
	    return response.getJson();
	}
    
    /**
     * Sends one add or remove request per folder object listed under key, collecting accepted
     * folder ids into oks and updating CollectionCache on success. Error code 505 counts as done:
     * for a removal the id goes into oks, and for an addition nothing is recorded. Other errors
     * are logged and shown as a notification but not rethrown. Afterwards the key is removed and
     * the item stored, so failed entries are not sent again.
     */
    public void syncCollections(JSONObject craftItem, String key, boolean remove, Set<Long> oks) throws Throwable {
		JSONArray ids = craftItem.optJSONArray(key);
		if (ids != null && ids.length() > 0) {
			// A missing rootId is sent as -1.
			long rootId = craftItem.optLong("rootId", -1);
			for (int i = 0, size = ids.length(); i < size; i++) {
				JSONObject item = ids.optJSONObject(i);
				// Entries that are not JSON objects are skipped.
				if (item == null) continue;
				long id = item.optLong("id", -1);
				ApiResponse response = saveToCollection(id, rootId, remove);
				if (response.getError() == null) {
					oks.add(id);
					if (remove) {
						CollectionCache.removeItem(rootId, item, craftItem.optJSONObject("coverMedia"));
					}
					else if (!CollectionCache.containsItemInRoot(id, rootId)) {
						CollectionCache.addItem(rootId, item);
					}
				}
				else {
					try {
						if (remove) {
		    				if (response.getError().code == 505) {
		    					// already deleted
		    					oks.add(id);
		    				} else {
		    					// Thrown only to be caught below, reported and shown to
		    					// the user.
		    					throw new SaveCollectionException(
		    							"recoverable failure deleting folder from server craftItemId["
		                						+ this.jobItemId + "] "
		                						+ "collectionId["+id+"] "
		                						+ response.getError().message);
		    				}
		    			}
		    			else if (!remove && response.getError().code == 505) {
		    				// already stored
		    			} else if (!remove) {
		    				throw new SaveCollectionException(
		    						"recoverable failure adding to collection from server craftItemId["
		        							+ this.jobItemId + "] "
		        							+ "collectionId["+id+"] "
		        							+ response.getError().message);
		    			}
					} catch (Exception e) {
						ErrorLogger.log(e);
						try {
							String errorMsg = LocalizedStrings.getString(
									(remove ? R.string.failure_message_removing_item_from_collection
											: R.string.failure_message_adding_item_to_collection),
			    								craftItem.optString("title"),
			    								item.optString("name"));
							GcmNotifications.showCollectionToggleNotification(getApplicationContext(), errorMsg, id, craftItem);
						} catch (Exception e2) {
							ErrorLogger.log(e2);
						}
					}
				}
			}
			craftItem.put(key, null);
			SessionManager.getInstance().putOfflineItem(craftItem);
		}
	}
    
    static class  SaveCollectionException extends Exception {
		public SaveCollectionException(String msg) {
        	super(msg);
        }
    }
    
    static class  PublishCraftException extends Exception {
		public PublishCraftException(String msg) {
        	super(msg);
        }
    }
    
    static class  CoverPhotoMissingException extends Exception {
		public CoverPhotoMissingException(String msg) {
        	super(msg);
        }
    }
    
    /**
     * Requests publishing without the cache. An error with status 200 comes back as Pair(null,
     * failure), and any other error throws so the job retries. On success, analytics are sent and
     * the pair holds the JSON with a null failure.
     */
    protected Pair<JSONObject, com.garralix.android.http.api.Failure> publishItem(JSONObject craftItem) throws Throwable {
    	ApiResponse response = Api.getUncached("/api/secure/item/publish.json",
    			"itemId", craftItem.optLong("id"),
    			"publish", "true"
    			).execute();
	    response.getJson();
	    if (response.getError() != null) {
	    	if (response.statusCode == 200) {
		    	return Pair.create(null, response.getError());
	    	} else {
		    	throw new PublishCraftException("Failed to publish item " + craftItem.optLong("id") + " "
		    			+ response.getError().toString());
	    	}
	    }
	    // Failures while building or sending analytics are only logged, so a published item is
	    // still reported as published.
	    try {
	    	long rootId = craftItem.optLong("rootId", 0);
	    	Set<Long> collections = CollectionCache.rootItems.get(rootId);
	    	// The folder count comes from the cached root set and is 0 when the root is not
	    	// cached.
	    	int collectionsCount = collections != null ? collections.size() : 0;
	    	String translatedFrom = craftItem.optString("translatedFrom");
	    	JSONObject coverJson = craftItem.optJSONObject("coverMedia");
	    	boolean isVideo = false, hasPhoto = false;
	    	String coverUrl = null;
	    	// Any cover object counts as a photo, even when its URL is empty.
	    	if (coverJson != null) {
		    	coverUrl = coverJson.optString("url");
        		hasPhoto = true;
    			isVideo = CustomImageView.isVideoUrl(coverUrl);
	    	}
	    	int directionsCount = CraftItemUtils2.countItems(craftItem, "directionGroups");
	    	int materialsCount = CraftItemUtils2.countItems(craftItem, "ingredientGroups");
	    	// Keys and values alternate: each name is followed by its value.
	    	Object[] events = new Object[]{
					"Item ID", craftItem.optLong("id"),
					"Item Root ID", rootId,
					"Item Has Photo", hasPhoto,
					"Item Has Video Cover", isVideo,
					"Translated From", translatedFrom,
					"Item Directions Count", directionsCount,
					"Item Materials Count", materialsCount,
					"Item Collections Count", collectionsCount,
					"Language", craftItem.optJSONObject("languageTag")
					};
            // The same payload is tracked under two event names.
            AnalyticsHelper.trackEventAsync("Item Published", events);
            AnalyticsHelper.trackEventAsync("Purchase", events);
	    } catch (Throwable t) {
	    	ErrorLogger.log(t);
	    }
	    return Pair.create(response.getJson(), null);
    }
    
    static class CancelJobException extends Exception{
        public CancelJobException(String message, Throwable cause) {
        	super(message, cause);
        }
    }
    
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    	// Keeps the job count balanced for cancelled jobs and logs the reason, the cause and the
    	// remaining count.
    	int jobCount = SessionManager.getInstance().adjustJobCount(jobItemId.toString(), -1);
        ErrorLogger.log(new CancelJobException("cancelReason: " + cancelReason
               + " " + throwable
               + " count:" + jobCount, throwable));
    }

    static class  ShouldReRunJobException extends Exception {
        public ShouldReRunJobException(String message, Throwable cause) {
        	super(message, cause);
        }
    }
    
    /**
     * The run count after which the retry delay grows; it does not limit the number of retries.
     */
    private static final int RETRY_LIMIT = 50;

	@Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        ErrorLogger.log(new ShouldReRunJobException(
                "runCount: " + runCount
                    + " maxRunCount: " + maxRunCount
                    + " cause: " + (throwable != null ? throwable.getClass().getSimpleName() : ""), throwable
                ));
        try {
	        if (!SessionManager.getInstance().isLoggedIn()) {
	        	return RetryConstraint.CANCEL;
	        }
        } catch (Exception e) {
			ErrorLogger.log(e);
		}
		RetryConstraint retryConstraint = new RetryConstraint(true);
	    retryConstraint.setNewDelayInMs(Long.valueOf(runCount > RETRY_LIMIT ? 15000L : 5000L));
	    return retryConstraint;
    }
	
	/**
	 * Cancels, in the background, every job carrying any of the given tags, such as an offlineId
	 * tag.
	 */
	public static void cancelJobs(JobManager jobManager, String... uniqueTags) {
		jobManager.cancelJobsInBackground(null, TagConstraint.ANY, uniqueTags);
	}

	/**
	 * An empty path does nothing. A file that cannot be found is logged, and exceptions are logged
	 * rather than thrown, so a delete job still completes.
	 */
	protected void deleteLocalFile(String localMediaPath) {
		if (TextUtils.isEmpty(localMediaPath)) return;
    	File file = null;
    	try {
			if ((file = FileUtils.fileFromUriString(getApplicationContext(), localMediaPath)) == null
					|| (file != null && !file.exists())) {
				ErrorLogger.log(new MediaFileNotFoundException("saveMedia.failure: couldnt find file"));
			}
			file.delete();
		} catch (Exception e) {
			ErrorLogger.log(e);
			Log.e("craft", e.getLocalizedMessage(), e);
		}
	}
	
	static class  MediaFileNotFoundException extends Exception {
		public MediaFileNotFoundException(String msg) {
        	super(msg);
        }
    }
	
	/**
	 * The remove flag picks the delete or save endpoint. The response is returned unchecked, and
	 * syncCollections inspects its error and code.
	 */
	protected ApiResponse saveToCollection(long collectionId, long itemRootId, boolean remove) throws Throwable {
        ApiResponse response =
	        	Api.getUncached("/api/secure/collection/item/" + (remove ? "delete" : "save") + ".json",
	        			"folderId", collectionId,
	                    "craftItemRootId", itemRootId).execute();
	    response.getJson();
        return response;
	}
}
