/*
 * Builds ordered lists of LocaleInfo entries and shows two AlertDialog pickers over them: a
 * translation picker that reports one tapped language, and a multiple-choice spoken-language
 * picker that saves the chosen set to SessionManager. buildLanguageList puts the selected
 * languages first, then supported languages whose code matches a keyboard language, then the rest.
 * Both dialogs draw rows through LanguageAdapter, which shows a flag, names in each locale's own
 * language, an optional checkbox and a divider at one row. The spoken-language dialog edits the
 * set returned by getLocales in place while the user taps rows.
 */
package com.garralix.android.language;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.LanguageListItemView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageDialogs {

	/**
	 * Callback for when the user selects to add a translation.
	 */
	public interface LanguageSelectedListener {
		void onLanguagesSelected(LocaleInfo language);
	}

	/**
	 * Opens a translation picker displaying the available languages.
	 */
	public static void showTranslationPicker(Context context, @Nullable final LanguageSelectedListener listener) {
		showTranslationPickerExcluding(context, null, listener);
	}

	/**
	 * Opens a translation picker displaying the available languages excluding a language that has already been taken.
	 *
	 * @param currentTranslationLanguage the language that is taken and should be excluded
	 */
	public static void showTranslationPickerExcluding(Context context, @Nullable LocaleInfo currentTranslationLanguage, @Nullable final LanguageSelectedListener listener) {
		// A null context returns without showing anything.
		if(context == null) return;

		final Set<LocaleInfo> languages = SessionManager.getInstance().getLocales();
		// includeSelected is false, so the selected languages are skipped in the main pass, but
		// buildLanguageList still puts all of them back at the top.
		List<LocaleInfo> allLanguages = buildLanguageList(context, false, languages);

		// remove current translation from list
		if(currentTranslationLanguage != null) {
			String currentTranslationLanguageCode = currentTranslationLanguage.getLanguageTag();

			if(currentTranslationLanguageCode != null) {
				boolean isEmpty = TextUtils.isEmpty(currentTranslationLanguageCode);

				if(!isEmpty) {
					// Linear search by language tag: index ends at the first match, or at -1 when
					// the iterator runs out. For example, with tags [en, fr, de] and fr excluded,
					// the index is 1 and only that entry is removed.
					int index = 0;
					Iterator<LocaleInfo> iter = allLanguages.iterator();
					while(true) {
						if(!iter.hasNext()) {
							index = -1;
							break;
						}
						if(currentTranslationLanguageCode.equals(iter.next().getLanguageTag())) {
							break;
						}
						index++;
					}

					if(index != -1) {
						allLanguages.remove(index);
					}
				}
			}
		}

		// Mode 1 hides the checkboxes. A null selection set leaves the checkboxes untouched, and
		// the divider index points at the last of the prepended selected languages.
		final LanguageAdapter adapter = new LanguageAdapter(context, 1, allLanguages, languages.size() - 1, null);

		new AlertDialog.Builder(context)
				.setTitle(R.string.add_translation)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, null)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						// The position indexes the adapter's list, after the current translation
						// was removed.
						LocaleInfo languagePair = adapter.getLanguage2(position);
						if(listener != null) {
							listener.onLanguagesSelected(languagePair);
						}
					}
				})
				.create().show();
	}

	public static List<LocaleInfo> getAvailableLanguages(final Context context, boolean includeSelected) {
		return buildLanguageList(context, includeSelected, SessionManager.getInstance().getLocales());
	}

	/**
	 * Languages that match a keyboard code are each inserted at index 0, so they end up in reverse
	 * order of LocaleInfo.getAll. When includeSelected is true, a selected language that is also
	 * in getAll shows once in the top block and once in its normal place.
	 */
	public static List<LocaleInfo> buildLanguageList(final Context context, boolean includeSelected, Set<LocaleInfo> selectedLanguages) {
		List<LocaleInfo> languages = new ArrayList<>();

		List<LocaleInfo> supportedLanguages = LocaleInfo.getAll();

		Set<String> keyboardLanguageCodes = InputMethodUtils.getKeyboardLanguageCodes(context);

		for(LocaleInfo language : supportedLanguages) {
			if(!includeSelected && selectedLanguages.contains(language)) {
				continue;
			}

			boolean isInKeyboard = false;
			for(String code : keyboardLanguageCodes) {
				if(code.equals(language.getLocale().getLanguage())) {
					isInKeyboard = true;

					// add keyboard languages to list first
					languages.add(0, language);
				}
			}

			if(!isInKeyboard) {
				languages.add(language);
			}
		}

		// Each selected language is also inserted at index 0, so the block comes first, in the
		// reverse of the set's iteration order.
		for(LocaleInfo language : selectedLanguages) {
			// add selected languages to the top of the list
			languages.add(0, language);
		}

		return languages;
	}

	/**
	 * Callback for when the user confirms the language selection.
	 */
	public interface SelectionListener {
		void onSelectionConfirmed(Set<LocaleInfo> selectedLanguages, boolean languageWasChanged);
	}

	/**
	 * Opens a multiple-choice picker for the user's spoken languages.
	 */
	public static void showSpokenLanguagesPicker(Context context, final SelectionListener listener) {
		showSpokenLanguagesDialog(context, true, listener);
	}

	/**
	 * The dimissable flag only controls whether a Cancel button is added. Mode 2 shows checkboxes,
	 * driven by the same selected set the click listener edits.
	 */
	public static void showSpokenLanguagesDialog(Context context, boolean dimissable, @Nullable final SelectionListener listener) {
		if(context == null) return;

		final Set<LocaleInfo> selected = SessionManager.getInstance().getLocales();
		final List<LocaleInfo> languages = buildLanguageList(context, true, selected);
		final LanguageAdapter adapter = new LanguageAdapter(context, 2, languages, selected.size() - 1, selected);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.select_your_spoken_languages)
				.setCancelable(true)
				.setPositiveButton(R.string.confirm, null)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// noop
					}
				});

		if(dimissable) {
			builder.setNegativeButton(R.string.cancel, null);
		}

		final AlertDialog dialog = builder.create();

		ListView list = dialog.getListView();
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// A row shown as checked has its language removed from the set, and any other row
				// has it added; the adapter is then redrawn so the checkboxes follow the set.
				LanguageListItemView languageView = (LanguageListItemView)view;
				if(languageView.isChecked()) {
					selected.remove(adapter.getLanguage2(i));
				}
				else {
					selected.add(adapter.getLanguage2(i));
				}
				adapter.setSelectedLanguages(selected);
				adapter.notifyDataSetChanged();
			}
		});

		list.setDivider(null);
		list.setDividerHeight(-1);

		// AlertDialog buttons exist only after show. Replacing the positive button's click
		// listener stops the automatic dismiss, so Confirm with an empty selection leaves the
		// dialog open.
		dialog.show();

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean languagesChanged = false;
				if(selected.isEmpty()) {
					return;
				}

				// Change detection compares set hash codes. Equal sets always hash alike, so an
				// unchanged selection is not written back, but two different sets with the same
				// hash would also count as unchanged.
				if(SessionManager.getInstance().getLocales().hashCode() != selected.hashCode()) {
					SessionManager.getInstance().setLocales(selected);
					languagesChanged = true;
				}
				dialog.dismiss();

				AnalyticsHelper.trackEvent("Spoken Languages Confirmed");

				if(listener != null) {
					listener.onSelectionConfirmed(selected, languagesChanged);
				}
			}
		});
	}

	/**
	 * Shared row adapter for both dialogs: mode 1 hides checkboxes and mode 2 shows them.
	 * dividerPosition marks the single row that shows its divider, and selectedLanguages decides
	 * which checkboxes are ticked.
	 */
	private static class LanguageAdapter extends ArrayAdapter<LocaleInfo> {

		int dividerPosition = -1;
		int mode;
		int accentColor = ResourceUtils.getColor(R.color.accent);
		int titleColor = ResourceUtils.getColor(R.color.search_bar_black);
		int subtitleColor = ResourceUtils.getColor(R.color.medium_gray);
		Set<LocaleInfo> selectedLanguages;

		public LanguageAdapter(Context context, int mode, List<LocaleInfo> languages, int dividerPosition, Set<LocaleInfo> selectedLanguages) {
			super(context, android.R.layout.simple_list_item_1, languages);
			this.mode = mode;
			this.dividerPosition = dividerPosition;
			this.selectedLanguages = selectedLanguages;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public LocaleInfo getItem(int position) {
			return getLanguage2(position);
		}

		/**
		 * Reads the backing list directly, and getItem delegates here, so both return the same
		 * entry.
		 */
		public LocaleInfo getLanguage2(int position) {
			return super.getItem(position);
		}

		static class ViewHolder {
			LinearLayout container;
			TextView titleView;
			TextView subtitleView;
			ImageView flagView;
			View divider;
			CheckBox checkBox;
		}

		public void setSelectedLanguages(Set<LocaleInfo> selectedLanguages) {
			this.selectedLanguages = selectedLanguages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new LanguageListItemView row is built only when there is no view to recycle. Its
			// child views and text colors are cached in a ViewHolder tag so recycled rows skip the
			// lookups.
			if(convertView == null) {
				convertView = new LanguageListItemView(getContext());
				holder = new ViewHolder();
				holder.container = (LinearLayout)convertView.findViewById(R.id.container);
				holder.titleView = (TextView)convertView.findViewById(R.id.text_view_title);
				holder.subtitleView = (TextView)convertView.findViewById(R.id.text_view_subtitle);
				holder.flagView = (ImageView)convertView.findViewById(R.id.image_view_flag);
				holder.divider = convertView.findViewById(R.id.divider);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
				holder.titleView.setTextColor(titleColor);
				holder.subtitleView.setTextColor(subtitleColor);

				if(mode == 1) {
					LanguageListItemView langContainer = (LanguageListItemView)convertView;
					langContainer.setCheckboxVisibility(View.GONE);
				}
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			final LocaleInfo language = getLanguage2(position);
			final Locale locale = language.getLocale();

			// Final text fields we will show in the list item (language and country)
			String languageDisplay = AppTextUtils.toTitleCase(locale.getDisplayLanguage(locale));
			String countryDisplay = AppTextUtils.toTitleCase(locale.getDisplayCountry(locale));

			holder.titleView.setText(languageDisplay);
			holder.subtitleView.setText(countryDisplay);

			final int flagResourceId = CountryFlags.getFlagResourceForLocale(locale);
			holder.flagView.setImageResource(flagResourceId);
			ViewUtils.applyLayoutDirection(holder.container, language);

			// When selectedLanguages is null, a recycled row keeps its old checkbox state.
			if(selectedLanguages != null) {
				holder.checkBox.setChecked(selectedLanguages.contains(language));
			}

			// For example, with three selected languages prepended, dividerPosition is 2, so only
			// the third row shows its divider.
			if(position == dividerPosition) {
				holder.divider.setVisibility(View.VISIBLE);
			}
			else {
				holder.divider.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
