/*
 * Shows one of three user-related fragments, chosen by a name string passed in the intent. start()
 * puts the name and the user JSON into the intent, and onCreate maps the name to a fragment built
 * for that user. An unknown or missing name shows an error toast and closes the activity.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.ProfileReactionsFragment;
import com.garralix.android.fragments.UserFollowersFragment;
import com.garralix.android.fragments.UserFollowingsFragment;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class FragmentWrapperActivity extends BaseActivity
{
	String fragmentName;
	JSONObject user;

	/**
	 * fragment must be one of the names checked in onCreate; note that "UserReactionsFragment"
	 * opens ProfileReactionsFragment.
	 */
	public static void start(Context context, String fragment, JSONObject user)
	{
		Intent intent = new Intent(context, FragmentWrapperActivity.class);
		intent.putExtra("fragment", fragment);
		CraftDataStore.putUserInIntent(intent, user);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			outState.putString("fragment", fragmentName);
			CraftDataStore.putUserInBundle(outState, user);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_fragment_no_toolbar);
		Intent intent = getIntent();
		// The saved name is read only when there is no intent; otherwise the intent extra is used,
		// even on recreation.
		if (intent != null)
		{
			fragmentName = intent.getStringExtra("fragment");
		}
		else if (savedInstanceState != null)
		{
			fragmentName = savedInstanceState.getString("fragment");
		}
		user = CraftDataStore.getUserFromIntent(intent, savedInstanceState);

		BaseFragment fragment = null;
		if ("UserFollowersFragment".equals(fragmentName))
		{
			fragment = UserFollowersFragment.newInstance(user);
		}
		else if ("UserFollowingsFragment".equals(fragmentName))
		{
			fragment = UserFollowingsFragment.newInstance(user);
		}
		else if ("UserReactionsFragment".equals(fragmentName))
		{
			fragment = ProfileReactionsFragment.newInstance(user);
		}
		// The toast uses the application context, not this activity, which is already finishing.
		if (fragment == null)
		{
			finish();
			ToastUtils.showToastRes(getApplicationContext(), R.string.unknown_error);
		}
		else
		{
			// The fragment name doubles as the fragment tag.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, fragmentName).commit();
		}
	}
}
