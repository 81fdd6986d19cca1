package com.garralix.android.fragments;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.bubble.FloatingBubble;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.EditTextBody;
import com.garralix.android.views.components.EditTextBodyListener;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener,
		LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject>{

	LocaleInfo localizer;
	LocaleInfo language;
	int bottomSpacing;
	private LayoutInflater inflater;

	Long itemRootId;
	JSONObject craftJson;
	JSONObject coverJson;
	Uri cameraUri;
	private Uri galleryUri;
	Long coverMediaId;

	private TextView countLabel;
	private TextView statusLabel;
	private Button actionButton;
	private TextView hintLabel;
	private TextView counterLabel2;
	private TextView infoLabel;
	private TextView detailLabel;
	private View coverPlaceholder;
	private FloatingBubble coverEditor;
	private int previewWidth2;
	private int coverHeight;
	private ObservableScrollView scrollView;
	private CustomDragLinearLayout dragContainer;
	private View bottomBar4;
	private CustomImageView coverImage2;
	private IconTextView coverCheckIcon;
	private IconTextView addIngredientButton;
	private Snackbar undoSnackbar;
	private View snackbarAnchor2;

	/**
	 * Used as the maximum length of group titles.
	 */
	int maxCount = 30;
	private List<MaterialRow> materialRows = new ArrayList<>();

	/**
	 * Next local id for rows created without a server id; it starts at 1 and only increases.
	 */
	private long aiiValue = 1L;
	private List<Snackbar> snackbarQueue = new LinkedList<>();
	
	private class ItemHolder {
		View view;
		JSONObject json;
	}
	/**
	 * Stays -1 until a group without a name is loaded.
	 */
	private long ingredientTempId = -1;
	private long directionId = -1;

	private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consuming every event blocks the user from scrolling while it is attached.
			return true;
		}
	};


	boolean advancedShown = false;

	String coverPhotoLabel = LocalizedStrings.getString(R.string.cover_photo);
	String completeHint = LocalizedStrings.getString(R.string.please_complete_the_following_before_publishing);
	float currentScale = -1;

	ExecutorService executor = Executors.newFixedThreadPool(3);

	private class CharCountWatcher implements TextWatcher {

		TextView counterView;
		int maxLength;

		public CharCountWatcher(TextView counterView, int maxLength) {
			this.counterView = counterView;
			this.maxLength = maxLength;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				// For example, 12 characters with a limit of 30 shows "12 / 30".
				counterView.setText(s.length() + " / " + maxLength);
			} else {
				counterView.setText("0 / " + maxLength);
			}
		}
	}

	private void queueCoverFromJson(JSONObject media, boolean releaseIfNull) {
		// releaseIfNull is forwarded as the post flag of showCoverFromSource.
		showCoverFromSource(null, media, null, releaseIfNull);
	}

	private void showCoverFromJson(JSONObject media, boolean post, Callback done) {
		showCoverWithPlaceholder(media, post, done, null);
	}

	private void showCoverWithPlaceholder(JSONObject media, boolean post, Callback done, Drawable placeholder) {
		showCoverImage(null, media, done, post, placeholder);
	}

	private void showCoverFromSource(Uri uri, JSONObject media, Callback done, boolean post) {
		showCoverImage(uri, media, done, post, null);
	}

	private void showCoverImage(Uri uri, JSONObject media, final Callback done, boolean post, Drawable placeholder) {

		// When no cover URI has been recorded yet, galleryUri is cleared to match.
		if (this.cameraUri == null) {
			this.galleryUri = this.cameraUri;
		}

		// Without a placeholder the old cover is cleared first. With one, the current image stays
		// on screen until the new one loads.
		if (placeholder == null) {
			coverImage2.clearMedia();
		}

		// Media JSON wins over a URI when both are given, and cameraUri records whichever source
		// was used. When both are null nothing new is loaded, but the callback below is still
		// attached and the check icon still shown.
		if (media != null) {
			this.cameraUri = Uri.parse(media.optString("url"));
			coverImage2.setDrawableIfLoaded(placeholder).loadJsonSized(media, previewWidth2, coverHeight);
		} else if (uri != null) {
			this.cameraUri = uri;
			coverImage2.setDrawableIfLoaded(placeholder).loadUri(uri);
		}

		// Both outcomes reveal the image view and call done, so a caller waiting on done is never
		// left hanging by a failed load.
		coverImage2.self().loadWithCallback(new CustomImageView.LoadCallback() {
			@Override
			public void onLoaded() {
				coverImage2.setVisibility(View.VISIBLE);
				coverPlaceholder.setVisibility(View.GONE);
				if (done != null) {
					done.onDone();
				}
			}

			@Override
			public void onFailed() {
				coverImage2.setVisibility(View.VISIBLE);
				coverPlaceholder.setVisibility(View.GONE);
				if (done != null) {
					done.onDone();
				}
			}
		});

		// The editor gets only the uri argument, which is null when the cover came from media
		// JSON.
		if (this.coverEditor != null) {
			this.coverEditor.setImage(uri);
		}

		coverCheckIcon.setVisibility(View.VISIBLE);
		applyIconText(coverCheckIcon);

	}

	private void removeCover() {
		// Any exception is logged and the remaining steps are skipped, so the views may keep
		// showing the old cover.
		try {

			// The cache update and upload job read coverJson, so they must run before the fields
			// below are cleared.
			CollectionCache.updateCoverMedias(this.itemRootId, this.coverJson, true);
			queueUploadJob(this.coverJson);
			this.coverMediaId = null;
			this.coverJson = null;
			this.cameraUri = null;

			// With org.json, putting a null value removes the key rather than storing JSON null.
			this.craftJson.put("coverMedia", null);

			updateCompletion();
			scheduleSave();

			this.coverImage2.setVisibility(View.GONE);

			this.coverPlaceholder.setVisibility(View.VISIBLE);

			if (this.coverEditor != null) {
				this.coverEditor.setImage(null);
			}

			applyFallbackIcon(coverCheckIcon);
			releaseLockIfIdle();
			setCoverLayout(false);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void addMaterialsFromJson(JSONObject ingredientGroup) {
		if (ingredientGroup == null) {
			return;
		}

		// optLong returns 0 when "id" is missing, so materialId is never null here.
		Long materialId = ingredientGroup.optLong("id");
		String title = ingredientGroup.optString("name");
		boolean isEmpty = TextUtils.isEmpty(title);

		// A group without a name gets no header row; its id is kept in ingredientTempId instead.
		if (!isEmpty) {
			addMaterial(materialId, title, isEmpty);
		} else {
			this.ingredientTempId = materialId;
		}

		JSONArray ingredients = ingredientGroup.optJSONArray("ingredients");

		if (ingredients != null) {
			for (int i = 0; i < ingredients.length(); i++) {

				JSONObject row = ingredients.optJSONObject(i);

				// Rows loaded from JSON are plain, non-group rows that are not focused.
				addMaterialRow(row.optLong("id"), row.optString("text"), false, false);
			}
		}

	}

	private void addBlankMaterial(boolean first) {
		addMaterial((Long)null, "", first);
	}

	private void addMaterial(Long materialId, String materialText, boolean first) {
		this.addMaterialRow(materialId, materialText, first, true);
	}

	public void addMaterialFocused (boolean focus) {
		addBlankRow (focus, true);
	}

	public void addBlankRow(boolean focus, boolean isNew) {
		addMaterialFromText(focus, null, isNew);
	}

	public void addMaterialFromText(boolean focus, String text, boolean isNew) {
		// Rows added from text are never group rows. The caller's isNew only becomes the focus
		// flag of buildMaterialRow.
		buildMaterialRow(null, text, focus, false, isNew);
	}

	public void attachScrollTouchListener() {
		this.scrollView.setOnTouchListener(this.scrollTouchListener);
	}

	public void detachScrollTouchListener() {
		this.scrollView.setOnTouchListener(null);
	}

	private LayoutInflater getInflater() {
		// The inflater is fetched once and reused.
		if(this.inflater == null) {
			this.inflater = (LayoutInflater) o().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return this.inflater;
	}

	private void addMaterialRow(Long materialId, String materialText, boolean isEditable, boolean isNew) {
		buildMaterialRow(materialId, materialText, isEditable, isNew, true);
	}

	private void buildMaterialRow(Long materialId, String materialText, boolean isEditable, boolean isNew, boolean flag) {
		Long newItemId;
		// Rows without an id take the next local id from aiiValue. For example, the first two
		// blank rows get 1 and 2.
		if (materialId == null) {
			newItemId = aiiValue;
			aiiValue ++;
		} else {
			newItemId = materialId;
		}

		View view = (isNew)
				? getInflater().inflate(R.layout.view_material_group_editor, null)
				: getInflater().inflate(R.layout.view_material_editor, null);

		final EditTextBody editor = (EditTextBody) view.findViewById(R.id.edit_text_description);
		// Every row inflates the same layout, so all editors share one view id. With state saving
		// on, restored text would be matched by id and could land in the wrong row.
		editor.setSaveEnabled(false);

		editor.setOnTextMenuItemListener(new EditTextBodyListener() {

			@Override
			public void onBodyUpdated(EditTextBody body) {

			}

			@Override
			public void onBodyDetached(EditTextBody body) {
				// Pasted multi-line text: the first line stays in this row, each further line gets its own row
				String value = editor.getText().toString();
				if (value != null) {
					boolean emptyB = TextUtils.isEmpty(value);
					if (!emptyB) {
						// The text is trimmed before splitting, so the first segment is never
						// empty. Blank middle lines are skipped but still counted.
						String[] segments =  value.trim().split("\n");
						int count = 0;
						for (String segment : segments) {
							count++;
							if (!TextUtils.isEmpty(segment)) {
								if (count == 1) {
									editor.setText(segment);
								} else {
									// emptyB is false here, so only the last segment gets true as
									// its flag. For "a\nb\nc": the row keeps "a", "b" is added
									// with false, "c" with true.
									addMaterialFromText(true, segment, segments.length != count ? emptyB : true);
								}
							}
						}
					}
				}
			}

			@Override
			public void onBodyAttached(EditTextBody body) {

			}
		});

		if(isNew)
			editor.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.material_group_field_placeholder));
		else {

			editor.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.material_field_placeholder));
			LocaleInfo currentLocale = InputMethodUtils.getCurrentLocale(o());

			// The visible-password variation keeps keyboards from offering suggestions, and the
			// identity transformation stops the text being masked. It is skipped when the language
			// is null or CJK, or the keyboard locale is CJK.
			if (this.language != null
					&& !this.language.isCjk()
					&& (currentLocale == null || currentLocale != null && !currentLocale.isCjk())) {
				editor.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				editor.setTransformationMethod (new PasswordTransformationMethod() {
					@Override
					public CharSequence getTransformation (CharSequence source,
														   View view) {
						return source;
					}
				});
			}

			// setTextAlignment exists only from API 17.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				editor.setTextAlignment (View.TEXT_ALIGNMENT_VIEW_START);
			}

		}

		if(isNew) {
			// Group titles are upper-cased and capped at maxCount characters (30 by default).
			editor.setFilters(new InputFilter[]{
					new InputFilter.AllCaps(),
					new InputFilter.LengthFilter(this.maxCount)});
		}

		final View clearButton = view.findViewById(R.id.btn_clear);

		final View reorderButton = view.findViewById(R.id.btn_reorder_edit);

		View reorderTouchArea = view.findViewById(R.id.btn_reorder_edit_touch_area);

		// Scale animations on the row grow from its top edge.
		view.setPivotY(0);

		Runnable slide = () -> EditorFragment.this.focusEditorLater(editor, isEditable, flag);

		final MaterialRow newRow = new MaterialRow(editor, view, newItemId, isNew, null);

		newRow.bodyView = clearButton;
		newRow.actionView = reorderButton;
		newRow.primaryView = reorderTouchArea;

		// The first row switches the add button's icon; removing the last row switches it back.
		if (this.materialRows.size() == 0) {
			applyIconText(this.addIngredientButton);
		}

		this.materialRows.add(newRow);

		// Setting layout
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = this.bottomSpacing;

		view.setLayoutParams(lp);
		// The reorder button acts as the drag handle for this row.
		this.dragContainer.addDraggableView(view, newRow.actionView);

		// Set text if applicable
		if (!TextUtils.isEmpty(materialText)) {
			editor.setText(materialText);
		} else {
			// The clear button is made visible only for rows created without text.
			clearButton.setVisibility(View.VISIBLE);
		}

		View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
			EditorFragment.setRowFocus(newRow, v, hasFocus);
		};

		EditTextBinding binding = new EditTextBinding(editor, null, focusListener);
		// new Handler() binds to the calling thread's looper, so rows must be built on the main
		// thread.
		binding.handler = new Handler();

		editor.addTextChangedListener(new EditorFragment.MaterialTextWatcher(EditorFragment.this, newRow, binding));

		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// On an empty row the action only drops focus and the keyboard. Returning false
				// leaves the event to default handling.
				if (TextUtils.isEmpty(editor.getText())) {
					if (TextUtils.isEmpty(editor.getText())) {
						editor.clearFocus();
						hideKeyboard();
					}
					return false;
				}

				int count = materialRows.size();
				int position = materialRows.indexOf(newRow);

				// If this is the last materialRow, add a new one
				if (position == count - 1) {
					EditorFragment.this.addMaterialFocused(true);
				} else {

					final EditText next = materialRows.get(position + 1).inputField;
					// Posted so focus changes after the current key event has finished.
					next.post(new Runnable() {
						@Override
						public void run() {
							next.requestFocus();
							if (!TextUtils.isEmpty(next.getText())) {
								next.setSelection(next.getText().length());
							}
						}
					});
				}

				return true;
			}

		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new Runnable() {

					@Override
					public void run() {

						// The index is taken before removal so undo can reinsert the row at the
						// same position.
						int position = materialRows.indexOf(newRow);

						materialRows.remove(newRow);

						dragContainer.removeView(view);

						if (materialRows.size() == 0) {
							applyFallbackIcon(addIngredientButton);
						}

						final Pair<Integer, MaterialRow> removed = new Pair<>(position, newRow);

						if (undoSnackbar != null) {
							undoSnackbar.f();
						}

						undoSnackbar = Snackbar.make(snackbarAnchor2, R.string.undo, Snackbar.LENGTH_LONG);
						undoSnackbar.e(ResourceUtils.getColor(R.color.core_craft));
						undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								snackbarAnchor2.setVisibility(View.GONE);
								pushRemovedStep(removed);
							}
						});

						undoSnackbar.a(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								snackbarAnchor2.setVisibility(View.GONE);
								popSnackbar(snackbar);
							}
						});

						// Shown right away only if no other snackbar is queued.
						pushSnackbar(undoSnackbar);
					}

				}.run();

				// The removal is saved whether or not it is undone later.
				EditorFragment.this.scheduleSave();
			}
		});

		// slide runs only for editable rows.
		if (slide != null && isEditable) {
			slide.run();
		}

		this.currentScale = -1;
	}

	private void focusEditorLater(EditTextBody editor, boolean isEditable, boolean flag) {
		editor.post(() ->
				onEditorFocus(isEditable, flag, editor));
	}

	private void onEditorFocus(boolean isEditable, boolean focusEditor, EditTextBody editor) {
		// While the keyboard opens, scroll touches are swallowed. finishFocus lifts the block and
		// then scrolls to the bottom bar.
		if (!canShowDialog() && focusEditor) {
			attachScrollTouchListener();
			((BaseActivity)o()).showKeyboard (editor, focusEditor, (shown) -> {
				finishFocus(focusEditor, editor, isEditable, shown);
			});
		} else {
			scrollToView(bottomBar4, false, canShowDialog());
			if (focusEditor) {
				editor.post(() -> focusBody(editor));
			}
		}
	}

	private static void focusBody(EditTextBody editor) {
		editor.requestFocus();
	}

	private void finishFocus(boolean focusEditor, EditTextBody editor, boolean isEditable, boolean shown) {
		detachScrollTouchListener();
		if (focusEditor) {
			editor.post(() -> requestBodyFocus(editor));
		}
		scrollToView(bottomBar4, false, canShowDialog());
	}

	private static void requestBodyFocus(EditTextBody editor) {
		editor.requestFocus();
	}

	private static void setRowFocus(MaterialRow newRow, View v, boolean hasFocus) {
		newRow.setPrimaryVisible(hasFocus, true);
	}

	private void pushSnackbar(Snackbar snackbar) {

		this.snackbarQueue.add(snackbar);

		// Queue order is first-in first-out, and only the head is ever shown.
		if (this.snackbarQueue.size() == 1) {
			this.showSnackbar(snackbar);
		}
	}

	private void popSnackbar(Snackbar snackbar) {

		// Removing a snackbar that is not queued does nothing, but the head is still shown again.
		this.snackbarQueue.remove(snackbar);

		if (this.snackbarQueue.size() > 0) {
			this.showSnackbar(this.snackbarQueue.get(0));
		}
	}

	private void showSnackbar(Snackbar s) {
		this.snackbarAnchor2.setVisibility(View.VISIBLE);
		s.e();
	}

	private void addDirectionsFromJson(JSONObject actionGroup) {
		Long groupId = actionGroup.optLong("id");
		String title = actionGroup.optString("name");

		// As with materials, an unnamed group gets no header row, and its id (0 when missing) goes
		// to directionId.
		if (!TextUtils.isEmpty(title)) {
			addDirectionGroup(groupId.longValue(), title);
		} else {
			this.directionId = groupId;
		}

		JSONArray directions = actionGroup.optJSONArray("directions");

		if (directions != null) {
			int count = directions.length();
			for (int i = 0; i < count; i++) {
				JSONObject direction = directions.optJSONObject(i);
				// Each direction JSON gets a fresh offlineId before its row is built, and this
				// changes the caller's array in place.
				JsonResponseUtils.putLong(direction, "offlineId", getOfflineId().longValue());
				addDirectionFromJson(direction);
			}
		}
	}

	private void addDirectionGroup(long groupId, String title) {
		addDirectionRow(Long.valueOf(groupId), null, title, null, false, true, false);
	}

	private void addBlankDirectionGroup() {
		addDirectionRow(null, null, null, null, true, true, false);
	}

	private void addDirectionFromJson(JSONObject direction) {
		addDirectionRow(Long.valueOf(direction.optLong("id")), direction.optString("title"), direction.optString("text"),
				direction.optJSONArray("medias"), false, false, false, direction.optJSONArray("attachments"), true, false,
				direction.optInt("flags", 0));
	}

	private void addBlankDirection(boolean focus, boolean openMedia) {
		addBlankDirection(focus, openMedia, true);
	}

	private void addBlankDirection(boolean focus, boolean openMedia, boolean animate) {
		addDirectionRow(null, null, null, null, focus, false, openMedia, null, animate);
	}

	private View inflateDirectionButton(boolean camera) {
		return camera ? getInflater().inflate(R.layout.view_direction_btn_camera, null)
				: getInflater().inflate(R.layout.view_direction_btn_reference, null);
	}

	/**
	 * The overload chain fills in defaults: no attachments, animate true, highlight false, flags
	 * 0, and -1 as the final argument.
	 */
	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, null);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, true);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments, boolean animate) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, animate, false);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments, boolean animate, boolean highlight) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, animate, highlight, 0);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments, boolean animate, boolean highlight, int flags) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, animate, highlight, flags, -1);
	}

	abstract class EmptyStateWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

			// This fires only on transitions. Going from 0 to 1 character reports non-empty;
			// pasting into an empty field (0 to 5) reports nothing. Deleting back to 1 character
			// reports non-empty again.
			if (editable != null) {
				String value = editable.toString();

				if (value.length() == 0) {
					onEmptyChanged(true);
				} else if (value.length() == 1) {
					onEmptyChanged(false);
				}
			}
		}

		public abstract void onEmptyChanged(boolean empty);
	}

	class MaterialRow extends RowBase {
		View container;
		Long rowId;
		boolean expanded;

		MaterialRow(EditText e, View c, Long rid, boolean expanded, View view) {
			this.inputField = e;
			this.container = c;
			this.rowId = rid;
			this.expanded = expanded;

		}

		/**
		 * The empty body means focus changes passed through setRowFocus leave material rows
		 * unchanged.
		 */
		@Override
		public void setPrimaryVisible(boolean isVisible, boolean animate2) {
		}
	}

	class RowBase {
		View primaryView;
		View secondaryView;
		View tertiaryView;

		EditText inputField;
		View bodyView;
		View actionView;

		private RowBase() {
		}

		public void setPrimaryVisible(boolean isVisible, boolean animate2) {
			applyVisibility(this.primaryView, isVisible, animate2);
		}

		public void setVisible2(boolean isVisible) {
			setPrimaryVisible2(isVisible, true);
		}

		public void setPrimaryVisible2(boolean isVisible, boolean animate2) {
			applyVisibility(this.bodyView, isVisible, animate2);
		}

		public void applyVisibility (View view, boolean isVisible, boolean animate2) {

			if (view == null) {
				return;
			}

			if (isVisible) {

                // A running fade is cancelled so it cannot override the shown state, and alpha is
                // reset in case a fade left it partly transparent.
                view.animate().cancel();

				view.setAlpha (1.0f);
				view.setVisibility (View.VISIBLE);

			} else {
				// Hiding is immediate whatever animate2 says.
				view.setVisibility (View.GONE);
			}
		}
	}

	public interface MediaClickListener {
		void onMediaClick(CardView outView, CustomImageView outMedia, MediaItem item, JSONObject jsonMedia);
	}

	private static class ImageDragShadow extends View.DragShadowBuilder {

		private Drawable shadowDrawable;
		private int shadowWidth;
		private int shadowHeight;

		public ImageDragShadow(CustomImageView v, int tintColor) {
			super(v);

			Drawable size = v.getDrawable();

			// Bitmap images give a rounded copy as the shadow; anything else falls back to a light
			// grey block.
			if (size != null && size instanceof BitmapDrawable) {
				RoundedBitmapDrawable w = RoundedBitmapDrawableFactory.create(v.getContext().getResources(), ((BitmapDrawable)size).getBitmap());
				w.a (tintColor);

				this.shadowDrawable = w;
			} else {

				this.shadowDrawable = new ColorDrawable(Color.LTGRAY);
			}
		}

		@Override
		public void onProvideShadowMetrics (Point size, Point touch) {
			// Sets the width of the shadow to twice the width of the original View
			this.shadowWidth = getView().getWidth() * 2;

			// Sets the height of the shadow to twice the height of the original View
			this.shadowHeight = getView().getHeight() * 2;

			// Sizes the shadow drawable to the whole shadow area
			this.shadowDrawable.setBounds(0, 0, this.shadowWidth, this.shadowHeight);

			// Sets the size parameter's width and height values. These get back to the system
			// through the size parameter.
			size.set(shadowWidth, shadowHeight);

			// Sets the touch point's position to be in the middle of the drag shadow
			touch.set(this.shadowWidth / 2, this.shadowHeight / 2);

		}

		// Defines a callback that draws the drag shadow in a Canvas that the system constructs
		// from the dimensions passed to onProvideShadowMetrics().
		@Override
		public void onDrawShadow(Canvas canvas) {

			// Draws the shadow drawable in the Canvas passed in from the system.
			this.shadowDrawable.draw(canvas);
		}
	}

    public interface ToolbarProvider {
        public Stopwatch getToolbar();
    }

    public interface ActionListener {
        public void onAction ();
    }

    interface Callback {

		void onDone();
	}

	private interface DismissListener {
		boolean onFinishDismiss();
	}

}
