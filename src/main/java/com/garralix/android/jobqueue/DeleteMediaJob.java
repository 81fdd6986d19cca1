/*
 * Deletes one media item in a queued job. Entries flagged "lib" are skipped, entries with a
 * positive server id are deleted through the secure delete endpoint, and any other entry has its
 * local file removed. The item's pending-job count drops by one on each path that returns
 * normally.
 */
package com.garralix.android.jobqueue;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.SessionManager;

import java.io.Serializable;

import org.json.JSONObject;

public class DeleteMediaJob extends SaveCraftJob implements Serializable {
	
	/**
	 * Holds the media JSON as a string because JSONObject is not Serializable; onRun rebuilds the
	 * object from it.
	 */
	String json;
	
    public DeleteMediaJob(JSONObject jsonObject) {
        super(jsonObject, "deletemedia_" + jsonObject.optString("offlineId"));
        this.json = jsonObject.toString();
    }
    
    @Override
    public void onRun() throws Throwable {
    	JSONObject media = new JSONObject(this.json);
    	if (media.optBoolean("lib", false)) {
    		SessionManager.getInstance().adjustJobCount(jobItemId.toString(), -1);
    		return;
    	}
    	if (media.optLong("id", -1) > 0) {
    		deleteRemoteMedia(media);
    	} else {
    		deleteLocalFile(media.optString("url"));
    	}
    	SessionManager.getInstance().adjustJobCount(jobItemId.toString(), -1);
    }
    
    protected void deleteRemoteMedia(JSONObject media) throws Throwable {
    	ApiResponse response = Api.post("/api/secure/media/delete.json", "id", media.optLong("id")).execute();
        // Throwing here skips the count decrement and hands the failure to the base class retry
        // policy.
        if (null != response.getError()) {
        	throw new Exception(response.getError().message);
        }
    }
}
