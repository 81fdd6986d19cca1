/*
 * Hosts either the thread list of a forum or the comments of a single thread in one fragment
 * container. The forum comes from the intent or the saved state, and the forum's language tag,
 * when it maps to a LocaleInfo, is applied before a fragment is created. The open thread is kept
 * in forumThread and saved, so after recreation the comments fragment is shown again instead of
 * the list. Without a forum the activity shows a not-found toast and finishes.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garralix.android.R;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.ForumThreadCommentsFragment;
import com.garralix.android.fragments.ForumThreadListFragment;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class ForumThreadListActivity extends BaseActivity
{
	private JSONObject forum;
	private JSONObject forumThread;
	private long forumId;
	private ForumThreadListFragment listFragment;
	private ForumThreadCommentsFragment commentsFragment;

	public static void start(Activity activity, JSONObject forum)
	{
		Intent intent = new Intent(activity, ForumThreadListActivity.class);
		CraftDataStore.putForumInIntent(intent, forum);
		activity.startActivity(intent);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// When onCreate finished early without a forum, forum is null here; that exception is
			// caught and logged by the catch below.
			outState.putString("forum", forum.toString());
			outState.putLong("forumId", forumId);
			if (forumThread != null)
			{
				outState.putString("forumThread", forumThread.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("craft", "error saving instance", e);
			ErrorLogger.log(e);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_thread_list);

		forum = CraftDataStore.getForumFromIntent(getIntent(), savedInstanceState);
		if (forum != null)
		{
			forumId = forum.optLong("id");
			if (savedInstanceState != null)
			{
				// The open thread is read only from saved state, so a fresh start always shows the
				// list.
				String t = savedInstanceState.getString("forumThread", null);
				if (t != null)
				{
					try
					{
						forumThread = new JSONObject(t);
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
				}
			}
			// The locale is applied before any fragment is created.
			String languageTag = forum.optString("languageTag", null);
			if (languageTag != null)
			{
				LocaleInfo localeInfo = LocaleInfo.forLanguageTag(languageTag);
				if (localeInfo != null)
				{
					applyLocale(localeInfo);
				}
			}
			if (forumThread != null)
			{
				showForumThread(forumThread);
			}
			else
			{
				listFragment = ForumThreadListFragment.newInstance(forum);
				// Both fragments use the tag "list", so showing a thread replaces the list in the
				// same container.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, listFragment, "list").commit();
			}
		}
		else
		{
			ToastUtils.showToastRes(this, R.string.item_not_found);
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Storing the thread here is what lets onSaveInstanceState restore the comments view after
	 * recreation.
	 */
	public void showForumThread(JSONObject forumThread)
	{
		this.forumThread = forumThread;
		commentsFragment = ForumThreadCommentsFragment.newInstance(forumThread, forumId);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, commentsFragment, "list").commit();
	}
}
