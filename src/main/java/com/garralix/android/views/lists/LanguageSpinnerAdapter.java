/*
 * Backs a Spinner with a list of LocaleInfo entries, showing each as a flag, its language name and
 * its country name, both written in that language. The adapter keeps its own list and overrides
 * getCount, getItem and getPosition, so the ArrayAdapter's internal storage is never used.
 * getDropDownView builds and binds every row, and getView reuses it and then restyles the
 * collapsed view for compact mode and style 2.
 */
package com.garralix.android.views.lists;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageSpinnerAdapter extends ArrayAdapter {

  private List<LocaleInfo> languages;
  private boolean compactMode = false;
  /**
   * Style 1 paints rows white once, when they are created; style 2 gives dropdown rows a white
   * container with coloured text, and the collapsed view a transparent one with a white title.
   */
  private int style = 1;
  int titleColor = ResourceUtils.getColor(R.color.craft_username);
  int subtitleColor = ResourceUtils.getColor(R.color.medium_lighter_gray);

  @Override
  public Object getItem(int position) {
    return getLanguage(position);
  }

  @Override
  public int getPosition(Object item) {
    // Casts directly, so an argument that is not a LocaleInfo throws ClassCastException; a locale
    // that is not in the list yields -1.
    return positionOf((LocaleInfo) item);
  }

  public LanguageSpinnerAdapter(Spinner spinner, List<LocaleInfo> languages, int style) {
    super(spinner.getContext(), R.layout.list_item_language);
    this.style = style;

    // With no list given, every known locale is used except nulls and entries without a Locale;
    // the LinkedHashSet removes duplicates by equals while keeping first-seen order.
    if (languages == null) {
      List<LocaleInfo> all = LocaleInfo.getAll();
      Set<LocaleInfo> deduped = new LinkedHashSet<>();
      for (LocaleInfo localeInfo : all) {
        if (localeInfo != null && localeInfo.getLocale() != null) {
          deduped.add(localeInfo);
        }
      }
      this.languages = new ArrayList<>(deduped);
    } else {
      this.languages = languages;
    }

    // The adapter attaches itself, so construction alone populates the spinner.
    spinner.setAdapter(this);
    setDropDownViewResource(R.layout.list_item_language);
  }

  @Override
  public int getCount() {
    return languages.size();
  }

  public LocaleInfo getLanguage(int position) {
    return languages.get(position);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    View rowView;

    // Views are inflated once and then reused through the ViewHolder tag; only the style 1
    // background and hiding the checkbox happen at creation.
    if (convertView == null) {
      viewHolder = new ViewHolder();
      rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_language, null);

      viewHolder.container = (LinearLayout) rowView.findViewById(R.id.container);
      viewHolder.flagView = (ImageView) rowView.findViewById(R.id.image_view_flag);
      viewHolder.titleView = (TextView) rowView.findViewById(R.id.text_view_title);
      viewHolder.subtitleView = (TextView) rowView.findViewById(R.id.text_view_subtitle);
      viewHolder.arrowView = rowView.findViewById(R.id.arrow_icon);

      if (style == 1) {
        viewHolder.container.setBackgroundColor(Color.WHITE);
        rowView.setBackgroundColor(Color.WHITE);
      }
      rowView.findViewById(R.id.checkbox).setVisibility(View.GONE);

      rowView.setTag(viewHolder);
    } else {
      rowView = convertView;
      viewHolder = (ViewHolder) convertView.getTag();
    }

    LocaleInfo language = getLanguage(position);
    // A null entry can come only from a list passed in by the caller; it is shown as the default
    // locale.
    if (language == null) {
      language = LocaleInfo.getDefault();
    }
    Locale locale = language.getLocale();

    String languageTitle = AppTextUtils.toTitleCase(locale.getDisplayLanguage(locale));
    // getDisplayCountry returns an empty string for a locale with no country, which gives an empty
    // subtitle.
    String subtitle = AppTextUtils.toTitleCase(locale.getDisplayCountry(locale));

    viewHolder.titleView.setText(languageTitle);
    viewHolder.subtitleView.setText(subtitle);

    int flagResourceId = CountryFlags.getFlagResourceForLocale(locale);
    viewHolder.flagView.setImageResource(flagResourceId);

    ViewUtils.applyLayoutDirection(viewHolder.container, language);

    if (style == 2) {
      viewHolder.container.setBackgroundColor(Color.WHITE);
      viewHolder.titleView.setTextColor(titleColor);
      viewHolder.subtitleView.setTextColor(subtitleColor);
    }
    // In compact mode, dropdown rows still show the subtitle that getView hides.
    if (compactMode) viewHolder.subtitleView.setVisibility(View.VISIBLE);

    return rowView;
  }

  static class ViewHolder {
    ImageView flagView;
    TextView titleView;
    TextView subtitleView;
    LinearLayout container;
    View arrowView;
  }

  public int positionOf(LocaleInfo locale) {
    return languages.indexOf(locale);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = getDropDownView(position, convertView, parent);
    ViewHolder viewHolder = (ViewHolder) view.getTag();
    // Compact mode reduces the collapsed view to a 30 dp flag with no left margin, plus the arrow
    // icon.
    if (compactMode) {
      viewHolder.subtitleView.setVisibility(View.GONE);
      viewHolder.titleView.setVisibility(View.GONE);
      viewHolder.arrowView.setVisibility(View.VISIBLE);
      ((LinearLayout.LayoutParams) viewHolder.flagView.getLayoutParams()).leftMargin = 0;
      int size = ScreenUtils.dpToPx(getContext(), 30);
      viewHolder.flagView.getLayoutParams().height = size;
      viewHolder.flagView.getLayoutParams().width = size;
    }
    if (style == 2) {
      viewHolder.container.setBackgroundColor(Color.TRANSPARENT);
      viewHolder.titleView.setTextColor(Color.WHITE);
      viewHolder.subtitleView.setTextColor(subtitleColor);
    }
    return view;
  }

  public void setCompactMode(boolean compactMode) {
    // Takes effect only on rows bound afterwards; the adapter does not notify the spinner.
    this.compactMode = compactMode;
  }
}
