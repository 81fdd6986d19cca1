/*
 * Shows one reply line: an avatar, the author's name in bold and the message text, all filled from
 * a comment JSON object. setComment binds the data and stores the comment id and user, which
 * getCommentId and the avatar click handler then read. Tapping the avatar opens the author's
 * profile only when the view's context is an Activity.
 */
package com.garralix.android.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.FontProvider;
import com.garralix.android.util.IntentLauncher;

import org.json.JSONObject;

public class SubcommentView extends FrameLayout {

	UserAvatarImageView avatarView;
	public TextView usernameView;
	TextView messageView;

	long parentId;
	long commentId;

	JSONObject comment;
	JSONObject user;

	public SubcommentView(Context context) {
		super(context);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.view_subcomment_line, this);

		avatarView = findViewById(R.id.profile_picture);
		// setComment replaces this listener again, or clears it when the comment has no user.
		avatarView.setOnClickListener(avatarClickListener);
		messageView = findViewById(R.id.comment_text_view);
		messageView.setTypeface(FontProvider.getArialTypeface(getContext()));
		usernameView = findViewById(R.id.comment_username);
		usernameView.setTypeface(FontProvider.getArialBoldTypeface(getContext()));
	}

	public void setComment(JSONObject comment) {
		this.comment = comment;

		if (this.comment != null) {
			this.commentId = this.comment.optLong("id");
		} else {
			this.commentId = 0;
			comment = new JSONObject();
		}

		avatarView.clearAvatar();

		// Comments without an id are shown faded
		if (comment.optLong("id", -1) != -1) {
			messageView.setAlpha(1f);
		} else {
			messageView.setAlpha(0.3f);
		}

		user = comment.optJSONObject("user");
		if (user != null) {
			usernameView.setText(user.optString("name"));
			avatarView.setOnClickListener(avatarClickListener);
			// Loads a rounded avatar at the avatar view's layout size, then drops any image load
			// callback.
			avatarView.loadUserAtSize(user, avatarView.getLayoutParams().width, avatarView.getLayoutParams().height, true).clearImageListener();
		} else {
			// Without a user, the avatar shows the placeholder and stops responding to taps,
			// because the click handler opens the stored user.
			avatarView.clearUser();

			avatarView.setOnClickListener(null);
		}
		setMessage(comment.optString("message", ""));
	}

	private void setMessage(String comment){
		boolean empty = TextUtils.isEmpty(comment);
		// An empty or missing message hides the text view instead of leaving a blank line.
		messageView.setVisibility(empty? GONE : View.VISIBLE);
		messageView.setText(comment);
	}

	/**
	 * Uses the user stored by the last setComment call.
	 */
	View.OnClickListener avatarClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening a profile needs an Activity context. In any other context the tap does
			// nothing.
			if (!(getContext() instanceof Activity)) {
				return;
			}

			IntentLauncher.openUserProfile(getContext(), user, avatarView.getLayoutParams().width, avatarView);
		}
	};

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getCommentId() {
		return this.commentId;
	}

	public void clearAvatar() {
		if (avatarView != null) {
			avatarView.clearAvatar();
		}
	}
}
