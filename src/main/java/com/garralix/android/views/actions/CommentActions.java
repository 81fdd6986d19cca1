/*
 * Provides the options menu and emoji reactions for comments. showOptions lists add-reaction and
 * copy, plus flag when the signed-in user did not write the comment. Add-reaction opens the emoji
 * dialog. The picked emoji is applied to the CommentView at once, then sent to the server on
 * CraftApplication.singleExecutor, and toggled back if the request fails.
 */
package com.garralix.android.views.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.components.CommentView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentActions {

  private Activity activity;
  private EmojiconDialog picker;
  /**
   * The signed-in user's id, read once at construction and used to check and apply reactions.
   */
  private long userId;
  List<CommentView> items = new ArrayList<>();

  public CommentActions(Activity activity, Context context) {
    picker = new EmojiconDialog(context);
    this.activity = activity;
    userId = SessionManager.getInstance().getUserId();
  }

	public CommentActions(Fragment fragment) {
    this(fragment.getActivity(), fragment.getContext());
	}

	public void showOptions(JSONObject comment, CommentView commentView) {
		showCommentMenu(comment, commentView);
	}

	private void showCommentMenu(final JSONObject comment, CommentView commentView) {
    boolean isOwnComment = false;
    if (JsonResponseUtils.isAuthoredBy(comment, SessionManager.getInstance().getUser())) {
      isOwnComment = true;
    }
		final String addReaction = LocalizedStrings.getString(R.string.add_a_reaction);
		final String flag = LocalizedStrings.getString(R.string.flag_as_inappropriate);
    final String copy = LocalizedStrings.getString(R.string.copy_to_clipboard);
    String[] items;
    // Authors get no flag entry, so their menu has two rows instead of three.
    if (isOwnComment) {
      items = new String[]{addReaction, copy};
    } else {
      items  = new String[]{addReaction, flag, copy};
    }
    final String[] options = items;
		DialogUtils.showListDialog(getContext(), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
        // The tapped row is matched by its label rather than its index, because the flag entry
        // shifts copy's index between the two menus.
        boolean isAddReaction = addReaction.equals(options[position]);
				if (isAddReaction) {
					pickCollection(comment, commentView);
				} else {
          boolean isFlag = flag.equals(options[position]);
					if (isFlag) {
            // Only a successful response shows the flagged toast.
            Api.getUncached("/api/secure/forum/thread/comment/flag.json", "commentId", comment.optLong("id")).enqueue(new ApiCallback() {
              @Override
              public void onResponse(ApiResponse response) {
                ToastUtils.showToastRes(getContext(), R.string.flagged);
              }
            });
					} else if (copy.equals(options[position])) {
            DeviceUtils.copyToClipboard(getActivity(), comment.optString("message"));
            ToastUtils.showToastRes(getActivity(), R.string.copied_to_clipboard);
          }
				}
			}
		}, items);
	}

	/**
	 * Replaces the dialog's listener with one bound to this comment and shows the dialog. Picking
	 * an emoji the user already reacted with only closes it.
	 */
	public void pickCollection(final JSONObject comment, CommentView commentView) {
		picker.setListener(new EmojiGridView.EmojiCallback() {
			@Override
      public void onEmojiSelected(EmojiItem emojiItem) {
        picker.dismiss();
        String emoji = emojiItem.getEmoji();
        boolean alreadyReacted = JsonResponseUtils.hasReaction(comment, userId, emoji);
        if (alreadyReacted) {
          return;
        }
        saveItem(comment, emoji, commentView);
			}
		});
		picker.show();
	}

	public Context getContext() {
		return activity;
	}

  public Activity getActivity() {
    return activity;
  }

	public void saveItem(final JSONObject comment, final String emoji, final CommentView commentView) {
    // applyReaction toggles the reaction on the view, and its result tells the request whether to
    // add or remove it. On an error response or an exception, the same call is repeated on the UI
    // thread to toggle the reaction back.
    final boolean reacted = commentView.applyReaction(emoji, userId);
		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
        try {
          final ApiResponse response = Api.reactFromJson(comment, emoji, reacted).execute();
          if (response.getError() == null) {
            response.getResult();
          } else {
            // Revert the reaction and show the error
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  commentView.applyReaction(emoji, userId);
                  DialogUtils.showRequestError(getActivity(), response.getError());
                }
              });
            }
          }
        } catch (Exception e) {
          ErrorLogger.log(e);
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              commentView.applyReaction(emoji, userId);
            }
          });
        }
      }
		});
	}

}
