/*
 * Drives a video editing screen that previews a generated video under a chosen theme and
 * soundtrack, then hands that choice back to the calling activity. onCreateView wires the views
 * and starts a background thread that does the loading. That thread fetches the editor
 * configuration, queues audio track and asset downloads on a shared thread pool, and indexes
 * themes, filters and themed outputs by id. It then posts UI work to build the theme list and clip
 * timeline, and finally sends the current themed output to the player. Theme taps, clip taps and
 * song picks all reconfigure the same TextureVideoPlayer and rely on currentThemedOutput and
 * selectedAudioTrack having been set by that thread first. Playback state is mirrored in the
 * play/pause icons and the host activity's fullscreen state, and the done button returns themeId
 * and audioTrackId inside a videoConfig JSON as the activity result.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.FontProvider;
import com.garralix.android.util.CollectionUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.TypefaceCache;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.media.BaseVideoPlayer;
import com.garralix.android.util.media.PlayerCompletionListener;
import com.garralix.android.util.media.TextureVideoPlayer;
import com.garralix.android.views.AudioTrack;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.ItemPickerPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.NonEmptyFilterGroup;
import jp.co.cyberagent.android.gpuimage.VideoGlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the song picker's item callback: onBindItem renders each audio track row with
 * preview playback, and onItemClick makes a track the video's soundtrack.
 */
public class VideoEditorFragment extends BaseFragment implements ItemPickerPopup.ItemCallback<JSONObject> {

	/**
	 * Main-thread handler used only to delay selectAudioTrack briefly when the picked track is
	 * already on disk.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Read from the arguments in onCreate and written back in onSaveInstanceState; its id drives
	 * the config request and its title the toolbar, so onCreateView dereferences it directly.
	 */
	JSONObject craftItem;

	/**
	 * Current play/pause icon crossfade; updatePlayIcon cancels it before building a new one so
	 * two fades never drive the same alpha at once.
	 */
	AnimatorSet transitionAnimator;

	//Flag used to resume the video in case we are coming from pause
	private boolean resumeOnStart;

	//Components 
	LinkedHashMap<String, JSONObject> themesById = new LinkedHashMap<String, JSONObject>();

	/**
	 * Themed outputs keyed by their themeId rather than their own id; theme taps look them up
	 * here.
	 */
	HashMap<String, JSONObject> themedOutputsById = new HashMap<String, JSONObject>();

	/**
	 * Per theme id, the filter objects named in its usedFilters and resolved through filtersById;
	 * a theme whose usedFilters is missing or empty gets no key.
	 */
	HashMap<String, JSONArray> themeFilters = new HashMap<String, JSONArray>();

	/**
	 * Every filter from the config keyed by id; a later filter with the same id replaces the
	 * earlier one.
	 */
	HashMap<String, JSONObject> filtersById = new HashMap<String, JSONObject>();

	/**
	 * Output being previewed and sent to the player; before each send it receives the selected
	 * track's JSON under audioTrack.
	 */
	JSONObject currentThemedOutput;

	/**
	 * Track JSON list from the config, also given to the song picker as its items, so flags such
	 * as playing set on these objects are seen when rows are bound.
	 */
	private ArrayList<JSONObject> audioTracks;

	/**
	 * Runtime state per track id: the download future, the downloaded file and the row view
	 * showing download progress.
	 */
	private HashMap<String, AudioTrack> audioTracksById = new HashMap<String, AudioTrack>();

	//UI components
	AppCompatImageView maskImageView;

	/**
	 * Created in onCreateView with the assetsById map and released in onDestroyView.
	 */
	TextureVideoPlayer videoPlayer;

	/**
	 * One holder per theme preview, in themesById order; all of their images receive the captured
	 * video thumbnail.
	 */
	List<FilterViewHolder> filterViews = new ArrayList<FilterViewHolder>();

	/**
	 * Holder whose label is drawn in selectedTextColor; applyThemedOutput moves the highlight to
	 * the tapped holder.
	 */
	FilterViewHolder selectedFilterView;
	
	Toolbar toolbar;
	
	View toolbarContainer;

	View playbackToolbar;

	View filtersToolbar;

	ProgressBar progressBar;

	TextView positionText;

	TextView durationText;

	LinearLayout filtersLayout;

	/**
	 * Built on the main thread after the config arrives, so it is null until then and the song
	 * button checks for that.
	 */
	ItemPickerPopup<JSONObject> songPicker;

	LinearLayout timelineLayout;

	View movieButton;

	View songButton;

	View filtersButton;

	View loadingContainer;

	TextView loadingProgressText;

	CustomImageView loadingImage;

	FrameLayout mainImageContainer;

	View touchFeedbackContainer;

	View timelineToolbar;

	/**
	 * Side of the square filter thumbnails and height of the timeline thumbnails, read from a
	 * dimension resource.
	 */
	int thumbSize;

	/**
	 * Timeline thumbnail width at a 1280:960 (4:3) ratio to thumbSize.
	 */
	int thumbWidth;

	/**
	 * videoTexture objects of the current output's clips in clip order; each one's position
	 * becomes the clip index passed to seekTo.
	 */
	ArrayList<JSONObject> clipPreviews = new ArrayList<JSONObject>();

	/**
	 * Left margin added before every item except the first in both the filter row and the timeline
	 * row.
	 */
	int itemSpacing;

	private View centerControls;

	/**
	 * Track attached to every themed output sent to the player and reported back as audioTrackId.
	 */
	AudioTrack selectedAudioTrack;

	/**
	 * Song picker row whose preview is playing or downloading; its playing flag is cleared when
	 * another row starts a preview.
	 */
	JSONObject playingItem;

	/**
	 * Adapter position of playingItem, passed to refreshItem so that row is redrawn once it stops
	 * previewing.
	 */
	int playingPosition;

	/**
	 * Holder of the previewing row; its icons are swapped back to play when another row starts.
	 */
	ItemPickerPopup.PickerViewHolder playingHolder;

	/**
	 * Player for song previews only, separate from videoPlayer; a new one is created per preview
	 * and released by stopAudioPreview.
	 */
	MediaPlayer mediaPlayer;

	private View playIcon;

	private View pauseIcon;

	/**
	 * Posted by togglePlayback with a timeout to fade out the center controls; stopPlayer and
	 * onDestroyView remove it again.
	 */
	Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	/**
	 * Kept apart from uiHandler, so clearing every pending message here never cancels a delayed
	 * track selection.
	 */
	Handler controlsHandler = new Handler(Looper.getMainLooper()); 

	/**
	 * Set by updatePlayIcon: true after an animated switch to the play icon, false after an
	 * animated switch to pause; it blocks repeating the same animated switch.
	 */
	boolean controlsHidden;

	/**
	 * Optional prior editor choices from the arguments; the done button adds themeId and
	 * audioTrackId to it and returns it.
	 */
	JSONObject videoConfig;

	/**
	 * The result object of the config response, kept after loading.
	 */
	JSONObject result;

	/**
	 * Every asset from the config by id, each with a future that loads its bytes into a bitmap or
	 * typeface.
	 */
	HashMap<String, VideoEditorFragment.AssetEntry> assetsById = new HashMap<String, VideoEditorFragment.AssetEntry>();

	/**
	 * Asset maps already resolved by loadAssetsForTheme, keyed by theme id, so reopening a theme
	 * skips waiting on futures.
	 */
	private HashMap<String, HashMap<String, VideoEditorFragment.AssetEntry>> filterCacheByTheme = new HashMap<String, HashMap<String, VideoEditorFragment.AssetEntry>>();

	/**
	 * Unbounded cached pool that runs every track download and asset loader, so all of them can
	 * proceed at once.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Frame grabbed from the player after the first completion callback, cropped to a square and
	 * shown in every filter preview.
	 */
	Bitmap thumbnailBitmap;
	
	View doneButton;

	/**
	 * Public label colors used by buildFilterList and applyThemedOutput: selectedTextColor marks
	 * the current theme and textColor the others.
	 */
	public int selectedTextColor;

	public int textColor;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				craftItem = CraftDataStore.getItemFromBundle(bundle);
				String videoConfigJson = bundle.getString("videoConfig", null);
				if (videoConfigJson != null) {
					videoConfig = new JSONObject(videoConfigJson);
				}
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Reports whether the host activity is fullscreen; returns false for any activity that is not
	 * a BaseActivity.
	 */
	public boolean focusCurrentView() {
		if (getActivity() instanceof BaseActivity) {
			return ((BaseActivity) getActivity()).isFullscreen();
		}	
		return false;
	}

	@Override
	public void setActivityLocked(boolean locked) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setFullscreen(locked);
		}	
	}

	/**
	 * Flips fullscreen on a tap of the video area; the resulting system UI change moves the
	 * toolbars through the listener set in onActivityCreated.
	 */
	public void toggleActivityChrome() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).toggleFullscreen();
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(getArguments());
		CraftDataStore.putItemInBundle(outState, craftItem);
		
		try {
			if (videoConfig != null) {
				outState.putString("videoConfig", videoConfig.toString());
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_video_editor, container, false);

		loadingContainer = contentView.findViewById(R.id.loading_container);
		centerControls = contentView.findViewById(R.id.center_controls_container);
		// The center controls start transparent; showControls fades them in.
		centerControls.setAlpha(0);
		
		contentView.findViewById(R.id.center_controls).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayback(true);
			}
		});
		
		playIcon = contentView.findViewById(R.id.text_view_icon_play);
		pauseIcon = contentView.findViewById(R.id.text_view_icon_pause);

		thumbSize = ResourceUtils.getDimensionPixelSize(R.dimen.video_editor_thumb_size);
		// Gives a 4:3 width; for example, a thumbSize of 96 px gives round(96 * 1.333) = 128 px.
		thumbWidth = Math.round((float) thumbSize * (1280f / 960));

		itemSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
		
		filtersButton = contentView.findViewById(R.id.toolbar_playback_btn_filters);
		songButton = contentView.findViewById(R.id.toolbar_playback_btn_song);
		movieButton = contentView.findViewById(R.id.toolbar_playback_btn_movie);	
		
		filtersButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showToolbar(filtersToolbar);
			}
		});
			
		// Container for the song picker; it is final because the loading thread passes it to the
		// picker builder.
		final ViewGroup musicPickerContainer = (ViewGroup) contentView.findViewById(R.id.music_picker_view_container);
		
		songButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {		
				if(songPicker != null) {
					songPicker.show();
				}
			}
		});
		
		movieButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showToolbar(timelineToolbar);
			}
		});

		toolbarContainer = contentView.findViewById(R.id.toolbar_container);
		timelineToolbar = contentView.findViewById(R.id.toolbar_video_timeline);
		filtersToolbar = contentView.findViewById(R.id.toolbar_video_filters);
		filtersLayout = contentView.findViewById(R.id.toolbar_video_filters_linear_layout);

		contentView.findViewById(R.id.toolbar_video_timeline_btn_close).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

				hideToolbar(timelineToolbar);

			}
		});
		
		contentView.findViewById(R.id.toolbar_video_filters_btn_close).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

				hideToolbar(filtersToolbar);

			}
		});

		playbackToolbar = contentView.findViewById(R.id.toolbar_playback);
		
		progressBar = (ProgressBar) contentView.findViewById(R.id.toolbar_playback_progress_bar);
		positionText = (TextView) contentView.findViewById(R.id.toolbar_playback_text_view_position);
		durationText = (TextView) contentView.findViewById(R.id.toolbar_playback_text_view_duration);

		mainImageContainer = (FrameLayout) contentView.findViewById(R.id.main_image_view_container);
		touchFeedbackContainer = (View) contentView.findViewById(R.id.main_image_view_container_touch_feedback_container);

		videoPlayer = new TextureVideoPlayer(getContext(), assetsById);

		// Autostart is set before initialize, and the one-shot completion callback below handles
		// the first load.
		videoPlayer.setAutoStart(true);
		videoPlayer.initialize();

		// One-shot first-load callback: it removes itself and starts playback when the fragment is
		// resumed. After 400 ms it hides the loading overlay and captures a frame for the theme
		// previews.
		videoPlayer.setStateCallback(new PlayerCompletionListener() {		
			@Override
			public void onComplete() {

				// True when the fragment is not resumed; only in that case is playback left
				// stopped and the fullscreen lock and icon change skipped.
				final boolean wasPlaying = !isResumed();

				//Remove the completion listener
				videoPlayer.setStateCallback((PlayerCompletionListener) null);

				if(!wasPlaying) {
					startPlayer();
				}

				// After 400 ms, hides the overlay and, if the activity is still alive, fills the
				// filter previews with the current video frame.
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {	
						hideLoadingOverlay();
						if(!wasPlaying) {
							setActivityLocked(true);
							updatePlayIcon(true, wasPlaying);
						}

						// no need to run this if the activity is finishing
						if(getActivity()!=null && !getActivity().isFinishing()) {

							final int thumbSize = ResourceUtils.getDimensionPixelSize(R.dimen.video_editor_thumb_size);
							if(videoPlayer.getTextureView() != null) { 
								
								thumbnailBitmap = videoPlayer.getTextureView().getBitmap();
								
								if (thumbnailBitmap != null) {
									// Crops the frame to a thumbSize square, so every filter
									// preview renders the same image through its own filter group.
									thumbnailBitmap = BitmapUtils.fillCrop(thumbnailBitmap, thumbSize, thumbSize);
									
									for (FilterViewHolder filterView : filterViews) {
										filterView.image.setImage(thumbnailBitmap);
										filterView.image.requestRender();
									}
								}
							}
						}
					}
				}, 400);
			}
		});

		videoPlayer.setProgressListener(new BaseVideoPlayer.ProgressCallback() {		
			@Override
			public void onProgress(long progress, long duration, int loadingPercent, long renderedFrames, long droppedFrames, int surfacesCreated) {			
				positionText.setText(AppTextUtils.formatDuration(progress));
				durationText.setText(AppTextUtils.formatDuration(duration));
				
				if(progress > 0 && duration > 0) {
					// Gives the percentage of the duration played; for example, 30000 of 120000 ms
					// gives 25. The bar is left unchanged while either value is 0.
					progressBar.setProgress((int) (((float) progress / (float) duration)*100f));
				}
			}
		});

		touchFeedbackContainer.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				toggleActivityChrome();
				
			}
		});

		timelineLayout = contentView.findViewById(R.id.toolbar_video_timeline_linear_layout);
		
		toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		ViewCompat.setElevation(toolbar, 0);
		toolbar.setBackgroundResource(R.color.transparent_black_60);
		String title = craftItem.optString("title");		
		setToolbarTitleWithTypeface(toolbar, FontProvider.getLocalizedRoundedTypeface(getActivity()), title, true);
		
		final int screenWidth = ScreenUtils.getScreenWidth(getContext());
		// Height of a full-width 4:3 image; for example, 1080 px wide gives round(1080 / 1.333) =
		// 810.
		final int thumbHeight = Math.round((float) screenWidth / ((float) 1280 / (float) 960));
		
		loadingImage = (CustomImageView) contentView.findViewById(R.id.loading_image_view);
		loadingImage.getLayoutParams().height = thumbHeight;

		loadingProgressText = (TextView) contentView.findViewById(R.id.loading_container_progress_text_view);
		loadingProgressText.setText("0%");

		//Load data for player compositor while the video loads
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread: every step below that touches views goes through
				// runIfActive, while the blocking future get calls stay on this thread.
				try {
					
					// Uncached request for this craft item's themes, filters, audio tracks, themed
					// outputs and assets.
					final ApiResponse configRes = Api.getUncached("/api/video/editor/create-automations.json", 
							"craftItemId", craftItem.optLong("id"), "optimizeFor", "editor").execute();
					//we check for errors
					if(configRes.getError() !=null) {
						// On error the message is shown and the activity finishes; nothing else is
						// loaded.
						runIfActive(new Runnable() {
							@Override
							public void run() {
								ToastUtils.showErrorToast(getAppContext(), configRes.getError());
								finishActivity();	
							}
						});
						return;
					}
					
					JSONObject resJson = configRes.getJson();
					
					result = resJson.optJSONObject("result");

					String currentAudioTrackId = result.optString("audioTrackId");
					// One AudioTrack is created per non-null entry, and its download is queued
					// right away.
					audioTracks = CollectionUtils.toList(result.optJSONArray("audioTracks"));
					
					if(audioTracks != null) {			
						int audioLength = audioTracks.size();			
						for(int i = 0; i<audioLength; i++) {
							
							JSONObject audioTrackJson = audioTracks.get(i);
							
							if(audioTrackJson!=null) {
								final AudioTrack track = new AudioTrack();
								track.json = audioTrackJson;
								track.id = audioTrackJson.optString("id");
								final JSONObject item = audioTrackJson;
								// The download is queued immediately; later code waits on this
								// future with get to make sure the track's file and filePath are
								// set.
								track.download = executor.submit(new Callable() {

									@Override
									public Object call() throws Exception {
										return downloadTrack();
									}
									
									public File downloadTrack() throws Exception {

										//Shows the download progress on the view bound to this audio track if present
										if(track.progressView!=null) {
											runIfActive(new Runnable() {
												@Override
												public void run() {
													track.progressView.showProgress();
												}
											});
										}
										
										//Download the audio track file
										ApiCall call = Api.getWithTagAndListener("video-asset", item.optString("url"), 
												new ProgressListener() {
											@Override
											public void onProgress(final int progress) {
												runIfActive(new Runnable() {
													
													@Override
													public void run() {
														//Updates the progress for this audio track
														if(track.progressView!=null) {
															track.progressView.setProgress(progress);
														}	
													}
												});
											}
										});

										// Blocks this pool thread until the file is fetched,
										// reporting progress to the bound row through the
										// listener.
										ApiResponse response = call.execute();

										// An error is logged and shown while the activity lives;
										// the method then carries on with the cache file the call
										// reports.
										if(response.getError() != null) {
											ErrorLogger.log(new VideoAssetNotFoundException("Failure trying to get " + track.id + " - [" + response.getError().toString() + "]"));
											
											if(getActivity() != null && !getActivity().isFinishing()) {
												ToastUtils.showErrorToast(getActivity(), response.getError());
											}
										}
										
										File trackFile = call.getCacheFile();

										//Sets up the file path for this audio track
										track.file = trackFile;
										// filePath is stored as a file URI in the track JSON, and
										// that JSON object is what the player later receives as
										// audioTrack.
										track.json.put("filePath", "file://" + trackFile.getPath());
										
										return trackFile;
									}
								});

								String audioTrackId = item.optString("id");
								// Marks the track the config preselected; if none matches, the
								// first track is chosen after the loop.
								if(currentAudioTrackId != null && audioTrackId.equals(currentAudioTrackId)) {
									selectedAudioTrack = track;
								}
								audioTracksById.put(item.optString("id"), track);
							}
						}	
					}
					
					// The builder is prepared here, but build runs through runIfActive on the main
					// thread.
					final ItemPickerPopup.PickerBuilder<JSONObject> picker = new ItemPickerPopup.PickerBuilder<JSONObject>(getContext(), musicPickerContainer)
							.setTitle(LocalizedStrings.getString(R.string.song_picker_title)).setTitleColor(ResourceUtils.getColor(R.color.white))
							.setListener(new ItemPickerPopup.PickerListener() {
								
								@Override
								public void onHidden() {
									
									// Closing the picker ends any song preview, and opening it
									// pauses the video, so the two do not play together.
									stopAudioPreview();
									
								}

								@Override
								public void onShown() {
									
									stopPlayer();
								}
							})
							.setItems(audioTracks)
							.setItemCallback(VideoEditorFragment.this);

					runIfActive(new Runnable() {

						@Override
						public void run() {
							
							songPicker = picker.build();
							
						}
					});

					//Fall back to the first audio track if none was preselected
					if(selectedAudioTrack == null) {
						JSONObject firstAudioTrack = audioTracks.get(0);
						if(firstAudioTrack!=null) {
							selectedAudioTrack = audioTracksById.get(audioTracks.get(0).optString("id"));
						}
					}

					//Let's be safe and wait for the download in case it's still going
					if(selectedAudioTrack.file == null) {
						// Blocks the loading thread until the selected track has downloaded,
						// because its filePath must be set before it is attached to the themed
						// output.
						selectedAudioTrack.download.get();
						selectedAudioTrack.download = null;
					}
					
					JSONArray themes = result.optJSONArray("themes");
					if(themes != null) {
						int themesLength = themes.length();
						for(int i = 0; i<themesLength; i++) {
							JSONObject theme = themes.optJSONObject(i);
							if(theme != null) {
								// The LinkedHashMap keeps the response's theme order, which
								// becomes the order of the filter row.
								themesById.put(theme.optString("id"), theme);
							}
						}
					}

					//Prepare and create the filters
					JSONArray filters = result.optJSONArray("filters");
					if(filters != null) {
						int filtersLength = filters.length();
						for(int i = 0; i<filtersLength; i++) {
							JSONObject filter = filters.optJSONObject(i);
							if(filter != null) {
								filtersById.put(filter.optString("id"), filter);
							}
						}
					}

					//Associate every theme with the list of filters it uses
					if(themes != null) {
						int themesLength = themes.length();
						for(int i = 0; i<themesLength; i++) {
							JSONObject theme = themes.optJSONObject(i);
							if(theme != null) {
								// usedFilters refers to filters by id; ids absent from filtersById
								// are skipped.
								JSONArray usedFilters = theme.optJSONArray("usedFilters");
								if(usedFilters != null) {
									int filtersLength = usedFilters.length();
									if(filtersLength > 0) {
										JSONArray filtersForTheme = new JSONArray();
										for(int j = 0; j<filtersLength; j++) {

											JSONObject usedFilter = usedFilters.optJSONObject(j);
											if(usedFilter != null) {
												String filterId = usedFilter.optString("id");
												JSONObject filter = filtersById.get(filterId);
												if(filter != null) {
													filtersForTheme.put(filter);
												}
											}
										}
										themeFilters.put(theme.optString("id"), filtersForTheme);
									}
								}
							}
						}
					}

					//Load all themed outputs
					final String currentThemeId = result.optString("themeId");
					JSONArray themedOutputs = result.optJSONArray("themedOutputs");

					if(themedOutputs != null) {

						int length = themedOutputs.length();
		
						for(int i=0; i<length; i++) {
							JSONObject themedOutput = themedOutputs.optJSONObject(i); 
							
							if(themedOutput != null) {
								//Select default theme
								String themeId = themedOutput.optString("themeId");
								// The output whose themeId equals the config's themeId becomes the
								// one shown first.
								if(themeId.equals(currentThemeId)) {									
									currentThemedOutput = themedOutput;
								}
								
								//Attaches the list of filters associated with the theme
								try {
									// A theme without an entry in themeFilters puts null here,
									// which leaves the output with no filters key.
									themedOutput.put("filters", themeFilters.get(themeId));
								} catch(Exception e) {
									ErrorLogger.log(e);
								}

								// Keyed by themeId, so when two outputs share a theme only the
								// later one is kept.
								themedOutputsById.put(themeId, themedOutput);
							}
						}
					}

					//If we still don't have a current themed output just take the first one 
					if(currentThemedOutput == null && themedOutputsById.size() > 0) {
						// Takes whichever key the HashMap iterates first.
						currentThemedOutput = themedOutputsById.get(themedOutputsById.keySet().iterator().next());
					}

					//Prepare the ui
					String thumbImageUrl = null;

					if(result != null) {

						// Collects each clip's videoTexture in clip order; the first one's
						// mediaFilePreview becomes the loading image.
						JSONArray clips = currentThemedOutput.optJSONArray("clips");
						
						if(clips != null) {
							int clipsLength = clips.length();						
							for(int i=0; i<clipsLength; i++) {
								JSONObject clip = clips.optJSONObject(i);
								JSONObject videoTexture = clip.optJSONObject("videoTexture");
								
								if(videoTexture != null) {
									if(thumbImageUrl == null) {
										thumbImageUrl  =  videoTexture.optString("mediaFilePreview");
									}
									clipPreviews.add(videoTexture);
								}
							}
						}
					}

					// Copied to a final local so the posted runnable can read it.
					final String previewUrl = thumbImageUrl;

					//Prepare the assets loaders
					JSONArray assets = result.optJSONArray("assets");

					if(assets != null) {

						final int length = assets.length();
						if(length > 0) {

							for(int i=0; i<length; i++) {

								final JSONObject asset = assets.optJSONObject(i);
								final VideoEditorFragment.AssetEntry entry = new VideoEditorFragment.AssetEntry();
								// The entry id falls back to an empty string when the asset has no
								// id.
								entry.id = asset.optString("id", "");
								entry.type = asset.optString("type");
								entry.url = asset.optString("url");
								
								//Rewrite local asset URLs to the public host
								if(entry.url != null) {
									if(entry.url.startsWith("http://localhost:8080/m/va/http")) {
										entry.url = entry.url.replace("http://localhost:8080/m/va/http", "http");
									}
									entry.url = entry.url.replace("http://localhost:8080", "https://api.company.example");
								}
								
								// The loader's result depends on type. bitmap decodes to a Bitmap;
								// font writes the bytes to a file named type + id + .ttf (e.g.
								// fonta1.ttf for id a1) and loads a typeface; any other type
								// yields null.
								entry.loader = executor.submit(new Callable<Object>() {

									@Override
									public Object call() throws Exception {
										ApiResponse response = Api.getWithTag("video-asset", entry.url).execute();
										if(response.getError() != null) {
											ErrorLogger.log(new VideoAssetNotFoundException("Failure trying to get asset " + entry.url + " - [" + response.getError().toString() + "]"));
										}
										byte[] data = response.getBodyBytes();
										if("bitmap".equals(entry.type)) {
											return BitmapFactory.decodeByteArray(data, 0, data.length);
										} else if ("font".equals(entry.type)) {
											File fontFile = FileUtils.getFilesDirFile(getContext(), entry.type + entry.id + ".ttf");
											FileUtils.writeBytes(fontFile, data);
											return TypefaceCache.loadTypeface(getContext(), fontFile);
										}

										return null;
									}
								});
								// Stored by id; loadAssetsForTheme later waits on loader and keeps
								// the result in payload.
								assetsById.put(entry.id, entry);
							}
						}
					}	

					runIfActive(new Runnable() {
						@Override
						public void run() {

							// The loading image shows the first clip preview sized at screen width
							// by thumbHeight.
							if(!TextUtils.isEmpty(previewUrl)) {
								loadingImage.loadImage(CustomImageView.buildSizedUrl(previewUrl, screenWidth, thumbHeight)).clearLoadCallback();
							}

							// Both builders run on the main thread; buildFilterList reads the
							// themes and filters indexed above.
							buildFilterList(inflater, currentThemeId);
							buildClipThumbnails();

						}
					});

					//Attach the selected audio track to the current themed output
					currentThemedOutput.put("audioTrack", selectedAudioTrack.json);
					// Blocks until every asset of the first theme has loaded, updating the
					// percentage text, and caches that set for the theme.
					loadAssetsForTheme(currentThemedOutput);

					runIfActive(new Runnable() {

						@Override
						public void run() {
							// attachTo and the first sendConfig happen only after the assets are
							// ready; the player's first completion callback then hides the loading
							// overlay.
							videoPlayer.attachTo(mainImageContainer);
							applyCurrentOutput();
						}
					});

				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}).start();

		maskImageView = (AppCompatImageView) contentView.findViewById(R.id.image_view_mask);

		// Gives a 3:4 portrait mask; for example, 1080 px wide gives round(1080 * 1.3333334) =
		// 1440.
		final int maskHeight = Math.round((float) ScreenUtils.getDisplayMetrics(getActivity()).widthPixels * 1.3333334f);
		maskImageView.getLayoutParams().height = maskHeight;
		
		doneButton = contentView.findViewById(R.id.btn_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The result carries videoConfig with the current theme id and track id; a missing
				// videoConfig starts as an empty object, so only those two keys are returned.
				if(getActivity() != null && !getActivity().isFinishing()) {
					try {
						Intent data = new Intent();

						if(videoConfig==null) {
							videoConfig = new JSONObject();
						}

						videoConfig.put("themeId", 			currentThemedOutput.optString("themeId"));
						videoConfig.put("audioTrackId", 	selectedAudioTrack.json.optString("id"));

						data.putExtra("videoConfig", videoConfig.toString());

						getActivity().setResult(Activity.RESULT_OK, data);
						
						getActivity().finish();
						
					} catch (JSONException e) {
						ErrorLogger.log(e);
					}
				}
			}
		});

		return contentView;
	}

	/**
	 * While playing in fullscreen, a tap leaves fullscreen and schedules the controls to hide
	 * instead of pausing. While playing outside fullscreen with showControls true, it pauses.
	 * While stopped with showControls true, it enters fullscreen, starts, and animates to the
	 * pause icon.
	 */
	private void togglePlayback(boolean showControls) {
		if(videoPlayer.isPlaying()) {
			if(focusCurrentView()) {
				setActivityLocked(false);
				controlsHandler.postDelayed(hideControlsRunnable, AppConstants.DEFAULT_TIMEOUT_MS);
			} else if(showControls) {
				stopPlayer();
			}
		} else {
			if(showControls) {
				setActivityLocked(showControls);
				startPlayer();
				updatePlayIcon(showControls, showControls);
			}
		}	
	}

	/**
	 * Resolves each id in the output's assetIds against assetsById, waiting on any unfinished
	 * loader so payload is set. Returns them as a new map that is also cached under the theme id.
	 * The percentage counts finished ids before the current one against all ids, so 4 ids show 0%,
	 * 25%, 50% and 75%. Because loader get blocks, this runs on background threads; an output with
	 * no assetIds returns an empty map and caches nothing.
	 */
	private HashMap<String, AssetEntry> loadAssetsForTheme(JSONObject themedOutput) throws ExecutionException, InterruptedException {
		JSONArray assetIds = themedOutput.optJSONArray("assetIds");
		HashMap<String, VideoEditorFragment.AssetEntry> assets = new HashMap<String, VideoEditorFragment.AssetEntry>();
		if(assetIds != null && assetIds.length() > 0) {
			String themeId = themedOutput.optString("themeId");
			// Kept as a float so index / length divides without truncating to 0.
			final float length = assetIds.length();
			float index = 0.0f;
			for(int j=0; j<length; j++) {

				String id = assetIds.optString(j);
				if(!TextUtils.isEmpty(id)) {
					final VideoEditorFragment.AssetEntry asset = assetsById.get(id);

					//If the loading thread didn't finish get it here
					if(asset.payload == null && asset.loader != null) {
						asset.payload = asset.loader.get();
						asset.loader  = null;
					}
					assets.put(asset.id, asset);

					final int percent = (int) ((index / length) * 100f);
					runIfActive(new Runnable() {
						@Override
						public void run() {
							loadingProgressText.setText(percent + "%");	
						}
					});
					index++;
				}
			}

			filterCacheByTheme.put(themeId, assets);

		}
		return assets;
	}

	/**
	 * Fades out both the progress container and the preview image shown while loading.
	 */
	private void hideLoadingOverlay() {
		ViewAnimations.fadeOut(loadingContainer);
		ViewAnimations.fadeOut(loadingImage);
	}

	/**
	 * Adds one preview per theme to the filter row in themesById order, each rendering the shared
	 * thumbnail through a filter group built from that theme's filters and the assets. A tap
	 * pauses rendering and shows the loading overlay. The theme is then applied at once from
	 * filterCacheByTheme, or after its assets load on a new thread. The theme matching
	 * currentThemeId starts highlighted.
	 */
	private void buildFilterList(final LayoutInflater inflater, String currentThemeId) { 

		int i = 0;
		Iterator<Map.Entry<String, JSONObject>> iterator = themesById.entrySet().iterator();

		while(iterator.hasNext()) {

			final Map.Entry<String, JSONObject> entry = iterator.next();

			final JSONObject theme = entry.getValue();
			final String themeId = entry.getKey();
			final String label = theme.optString("label");
			
			View filterPlaceholderView = inflater.inflate(R.layout.view_filter_placeholder_img, null);
			
			final GPUImageView imageView = (GPUImageView) filterPlaceholderView.findViewById(R.id.view_filter_placeholder_image_view);

			// When the group is null, no filter is set on the view.
			NonEmptyFilterGroup filter = VideoGlUtils.themeFilterGroup(themeFilters.get(themeId), assetsById);
			if(filter != null) {
				imageView.setFilter(filter);
			}
			
			final VideoEditorFragment.FilterViewHolder holder = new VideoEditorFragment.FilterViewHolder();

			TextView labelView = (TextView) filterPlaceholderView.findViewById(R.id.view_filter_placeholder_text_view);

			holder.image = imageView;
			holder.label = labelView;

			filterViews.add(holder);

			//If the ids match set this view as the selected one
			if(themeId.equals(currentThemeId)) {
				holder.label.setTextColor(selectedTextColor);
				selectedFilterView = holder;
			} else {
				holder.label.setTextColor(textColor);
			}
			
			//Set the label for the theme
			labelView.setText(label);

			filterPlaceholderView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					//Grab the themed output by it's theme id
					final JSONObject themedOutput = themedOutputsById.get(themeId);

					//Leave early if we pressed again the same theme
					if(themeId.equals(currentThemedOutput.optString("themeId"))) { 
						return;
					}

					if(themedOutput != null) {

						if(videoPlayer.isPlaying()) {
							videoPlayer.pauseRendering();
						}

						//If the loading container is already visible there is no need for the animation
						if(loadingContainer.getVisibility() != View.VISIBLE) {

							runIfActive(new Runnable() {

								@Override
								public void run() {
									loadingProgressText.setText("");
									ViewAnimations.fadeIn(loadingContainer);
								}
							});
						}

						// A cache hit applies immediately on the main thread; a miss loads on a
						// new thread, since loadAssetsForTheme blocks on futures, and posts the
						// result back.
						final HashMap<String, AssetEntry> cachedFilterCombination = filterCacheByTheme.get(themeId);

						//If we don't have this combination precomputed yet load it up
						if(cachedFilterCombination == null) {

							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										//Force computation of all assets and their filters for the current themed output
										final HashMap<String, AssetEntry> assetCombination = loadAssetsForTheme(themedOutput);

										runIfActive(new Runnable() {

											@Override
											public void run() {
												applyThemedOutput(themedOutput, assetCombination, holder);
											}
										});

									} catch (Exception e) {

										ErrorLogger.log(e);

									}
								}
							}).start();

						}  else {

							applyThemedOutput(themedOutput, cachedFilterCombination, holder);

						}

						// The toolbar closes right away, while the theme may still be loading
						// behind the overlay.
						hideToolbar(filtersToolbar);
					}
				}
			});

			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Spacing goes only between items, never before the first.
			if(i > 0) {
				params.leftMargin 	= itemSpacing;
			}
			
			filtersLayout.addView(filterPlaceholderView, params);
			i++;
		}
	}

	/**
	 * Makes a themed output current: re-attaches the selected track, gives the player its assets
	 * and config, and rewinds to the first clip. If the player is not playing afterwards, it
	 * starts it with a completion callback that hides the overlay; otherwise the overlay is hidden
	 * directly. The tapped holder then takes the selected label color.
	 */
	private void applyThemedOutput(JSONObject themedOutput, 
			final HashMap<String, AssetEntry> assetCombination, 
			FilterViewHolder holder) {
		
		currentThemedOutput = themedOutput;
		
		try {
			currentThemedOutput.put("audioTrack", selectedAudioTrack.json);
		}
		catch(Exception e) {
			ErrorLogger.log(e);
		}
		
		videoPlayer.setSources(assetCombination);

		videoPlayer.sendConfig(currentThemedOutput);

		// Pausing before seekTo(0, 0) restarts the new theme from offset 0 of clip 0, using the
		// same clip index and offset arguments as the timeline taps.
		videoPlayer.pause();

		videoPlayer.seekTo(0, 0);
		videoPlayer.resumeRendering();

		if(!videoPlayer.isPlaying()) {
			setAudioTrackListener();

			startPlayer();

		} else {
			hideLoadingOverlay();
		}

		if(holder!=null) {
			if(selectedFilterView != null) {
				selectedFilterView.label.setTextColor(textColor);
			}
			holder.label.setTextColor(selectedTextColor);
			selectedFilterView = holder;
		}
	}

	/**
	 * Slides a secondary toolbar out over 200 ms and fades the playback toolbar back in once that
	 * animation ends.
	 */
	private void hideToolbar(View toolbar) {
		ViewAnimations.slideOut(toolbar, 200, new AnimatorListenerAdapter() {		
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewAnimations.fadeIn(playbackToolbar);
			}
		});
	}

	/**
	 * The playback toolbar slides out first and the requested toolbar slides in only when that
	 * animation ends, so the two are not shown together.
	 */
	private void showToolbar(final View toolbar) {
		ViewAnimations.slideOut(playbackToolbar, 200, new AnimatorListenerAdapter() {		
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewAnimations.slideIn(toolbar);
			}
		});
	}

	/**
	 * Sends the current output to the player; does nothing before one has been chosen.
	 */
	private void applyCurrentOutput() {
		if(currentThemedOutput != null) {
			videoPlayer.sendConfig(currentThemedOutput);
		}
	}

	/**
	 * Adds a 4:3 thumbnail per clip preview to the timeline row. A tap shows the loading overlay,
	 * re-arms the completion callback, and plays from the start of that clip index.
	 */
	protected void buildClipThumbnails() {

		int i = 0;
		for(final JSONObject clip : clipPreviews) {

			CustomImageView imageView = new CustomImageView(getContext());
			// Thumbnails are stills only: autoplay is off and the play icon is hidden.
			imageView.setAutoPlayVideo(false);
			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(thumbWidth, thumbSize);

			if(i > 0) {
				params.leftMargin 	= itemSpacing;
			}

			timelineLayout.addView(imageView, params);
			
			imageView.loadImageSized(clip.optString("mediaFilePreview"), thumbWidth, thumbSize).clearLoadCallback();

			if(imageView.getPlayIcon() != null) {
				imageView.getPlayIcon().setVisibility(View.GONE);
			}

			// Copied to a final local for the listener, because i keeps changing in the loop.
			final int clipIndex = i;
			imageView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {

					//Jump to the tapped clip and play from its start
					videoPlayer.pause();
					resetLoadingUi();
					// Re-armed so the overlay hides and the pause icon shows when the player
					// reports completion after the seek.
					setAudioTrackListener();

					videoPlayer.resumeRendering();
					videoPlayer.seekTo(clipIndex, 0);
					videoPlayer.start();
				}
			});

			i++;
		}
	}

	@Override
	public void onDetach() {
		
		if(getActivity()!=null) {
			getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
		}
		
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {			
		super.onActivityCreated(savedInstanceState);
		
		if(getActivity()!=null) {
			getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {

					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						toolbar.animate().translationY(0).setDuration(200);
						toolbarContainer.animate().translationY(0).setDuration(200);
						showControls();

					} else {
						toolbar.animate().translationY(-toolbar.getMeasuredHeight()).setDuration(200);
						toolbarContainer.animate().translationY(toolbarContainer.getMeasuredHeight()).setDuration(200);
						hideControls();
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		resumeOnStart = videoPlayer.isPlaying();
		
		stopPlayer();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean shouldResume = resumeOnStart;
		if(shouldResume) {
			resumeOnStart = false;
			videoPlayer.start();
			updatePlayIcon(shouldResume, shouldResume);
		}
	}

	@Override
	public void onDestroyView() {

		videoPlayer.release();

		controlsHandler.removeCallbacksAndMessages(null);

		super.onDestroyView();
	}

	@Override
	public boolean handleModalBackPress() {
		boolean result = false;
		
		if(songPicker != null) {
			result = songPicker.isShown();
			if(result) {
				songPicker.hide();
				return result;
			}
		}

		if(filtersToolbar.getVisibility() == View.VISIBLE) {
			hideToolbar(filtersToolbar);
			
			return true;

		} else if(timelineToolbar.getVisibility() == View.VISIBLE) {
			hideToolbar(timelineToolbar);

			return true;
		}
		
		return super.handleModalBackPress();
	}

	@Override
	public int getLayoutRes() {
		return R.layout.list_item_picker_view_audio;
	}

	@Override
	public void onBindItem(final ItemPickerPopup.PickerViewHolder holder, final JSONObject item, final int position) {
		final CustomImageView picture = (CustomImageView) holder.findView(R.id.picture);
		final IconTextView playButton = (IconTextView) holder.findView(R.id.play_icon);
		final IconTextView pauseButton = (IconTextView) holder.findView(R.id.pause_icon);

		final View.OnClickListener playListener = new View.OnClickListener() {
			
			// Creates a fresh MediaPlayer on the track file and starts it once asynchronous
			// preparation finishes; the prepared listener clears itself on its first call.
			private void startPreview(final File trackFile) throws IOException {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(getContext(), Uri.parse(trackFile.getAbsolutePath()));
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.setOnPreparedListener(null);
						mediaPlayer.start();
					}
				});
				mediaPlayer.prepareAsync();
			}
			
			// Switches the row to its pause state: the picture's next tap pauses the preview and
			// restores this play listener, and the pause icon replaces the play icon.
			private void showPauseState() {
				
				final View.OnClickListener self = this;
				
				picture.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						try {
							pauseAudioPreview();
							
							picture.setOnClickListener(self);
							ViewUtils.showOneHideOther(playButton, pauseButton);

						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				});
				
				ViewUtils.showOneHideOther(pauseButton, playButton);
			}

			@Override
			public void onClick(View v) {
				try {
					// Tapping the same row again after a pause resumes the existing player, which
					// pauseAudioPreview rewound to the start.
					if(item.equals(playingItem) && mediaPlayer!=null) {
						mediaPlayer.start();
						showPauseState();
					} else {

						String id = item.optString("id");
						final AudioTrack track = audioTracksById.get(id);	
						
						// A track whose file is already set plays at once; otherwise the row waits
						// on its download on a new thread.
						final boolean hasPreviewFile = track.file != null;

						final ItemPickerPopup.PickerViewHolder previousHolder = playingHolder;
						
						//Resets the play icon of the previously playing row
						final Runnable runnable = new Runnable() {									
							@Override
							public void run() {
								if(previousHolder!=null) {
									ViewUtils.showOneHideOther((IconTextView) previousHolder.findView(R.id.play_icon), 
											(IconTextView) previousHolder.findView(R.id.pause_icon));
								}
							}
						};

						// Clears the old row's playing flag and redraws that row before this one
						// takes over.
						if(playingItem!=null) {

							//clear previous selection
							playingItem.put("playing", false);
							
							//refresh the row
							if(songPicker != null) {
								songPicker.refreshItem(playingPosition);
							}
						}

						//set the audio track to the one selected
						item.put("playing", true);
						playingItem = item;
						
						playingHolder = holder;
						playingPosition = position;

						// Any earlier preview is released before a new player is created.
						stopAudioPreview();

						if(hasPreviewFile) {

							runnable.run();

							startPreview(track.file);

							showPauseState();

						} else {

							new Thread(new Runnable() {								
								@Override
								public void run() {
									try {
									
										runIfActive(new Runnable() {
											@Override
											public void run() {
												ViewAnimations.fadeOut(playButton);
											}
										});

										// Binding the picture lets the running download report
										// progress to it, and it is read again after get to hide
										// that progress.
										track.progressView = picture;
										// Blocks this helper thread until the track file is on
										// disk.
										track.download.get();

										runIfActive(new Runnable() {

											@Override
											public void run() {

												try {
													
													track.progressView.hideProgress();

													//Only start listening if the currently selected one is this one too
													if(playingItem.equals(item)) {
														runnable.run();
														startPreview(track.file);
														showPauseState();
													} else {
														ViewAnimations.fadeIn(playButton);
													}

												} catch (IOException e) {
													ErrorLogger.log(e);
												}
											}
										});
									} catch (Exception e) {
										ErrorLogger.log(e);
									}
								}
							}).start();
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		};

		final View.OnClickListener pauseListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					pauseAudioPreview();	
					picture.setOnClickListener(playListener);
					ViewUtils.showOneHideOther(playButton, pauseButton);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		};

		// The playing flag set by the play listener survives rebinding, so a refreshed row keeps
		// its icon and listener.
		if(item.optBoolean("playing")) {
			ViewUtils.showOneHideOther(pauseButton, playButton);
			picture.setOnClickListener(pauseListener);
		} else {
			ViewUtils.showOneHideOther(playButton, pauseButton);
			picture.setOnClickListener(playListener);
		}

		holder.findView(R.id.name).setVisibility(item.has("name") ? View.VISIBLE : View.GONE);
		((TextView) holder.findView(R.id.name)).setText(item.optString("name", ""));

		holder.findView(R.id.album).setVisibility(item.has("releaseName") ? View.VISIBLE : View.GONE);
		((TextView) holder.findView(R.id.album)).setText(item.optString("releaseName", ""));

		holder.findView(R.id.performer).setVisibility(item.has("performer") ? View.VISIBLE : View.GONE);
		((TextView) holder.findView(R.id.performer)).setText(item.optString("performer", ""));

		View selectedTextView = holder.findView(R.id.selected_text_view);

		// Compared by id with selectedAudioTrack, so the marker follows the soundtrack rather than
		// the previewing row.
		if(item!= null && item.optString("id").equals(selectedAudioTrack.id)) {
			selectedTextView.setVisibility(View.VISIBLE);
		} else {
			selectedTextView.setVisibility(View.GONE);
		}

		// Clears first so a reused row does not keep the previous track's image while the new one
		// loads.
		picture.clearMedia();
		picture.loadImage(item.optString("imageUrl")).clearLoadCallback();
	}

	/**
	 * Pauses and rewinds the preview to 0 and drops any pending prepared callback, so a preview
	 * still preparing does not start by itself.
	 */
	private void pauseAudioPreview() {
		if(mediaPlayer!=null) {
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
		}
	}

	@Override
	public void onItemClick(ItemPickerPopup.PickerViewHolder holder, final JSONObject item, int position) {

		try {
			if(playingItem!=null) {
				playingItem.put("playing", false);
				songPicker.refreshItem(playingPosition);
			}

			playingItem = null;
			playingHolder = null;
			playingPosition = 0;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		resetLoadingUi();

		final AudioTrack track = audioTracksById.get(item.optString("id"));	

		if(track.file!=null && track.file.exists()) {
			uiHandler.postDelayed(new Runnable() {		
				@Override
				public void run() {
					selectAudioTrack(track);				
				}
			}, 50);
		} else {
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						track.download.get();
						runIfActive(new Runnable() {
							@Override
							public void run() {
								selectAudioTrack(track);
							}
						});
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}).start();
		}
	}

	/**
	 * Attaches the track to the current output, rewinds, and hands its JSON to the player; once
	 * the audio is prepared, the player seeks to offset 10 of clip 0 and starts. The completion
	 * callback is re-armed to hide the overlay, and the picker is hidden and refreshed so its
	 * selected marker moves.
	 */
	public void selectAudioTrack(final AudioTrack track) {

		selectedAudioTrack = track;

		//Update the current audioTrack
		try {
			currentThemedOutput.put("audioTrack", selectedAudioTrack.json);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		videoPlayer.seekTo(0, 0);

		videoPlayer.resumeRendering();

		videoPlayer.setAudioTrack(selectedAudioTrack.json, new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoPlayer.seekTo(0, 10);
				videoPlayer.start();
			}
		});

		setAudioTrackListener();
		songPicker.hide();

		songPicker.refresh();
	}

	/**
	 * Shows the overlay with empty progress text; the fade is skipped when the overlay is already
	 * visible.
	 */
	public void resetLoadingUi() {

		//If the loading container is already visible there is no need for the animation
		if(loadingContainer.getVisibility() != View.VISIBLE) {

			runIfActive(new Runnable() {
				@Override
				public void run() {
					loadingProgressText.setText("");
					ViewAnimations.fadeIn(loadingContainer);
				}
			});

		}

	}
		
	@Override
	public void onStop() {
		stopAudioPreview();
		
		playingItem = null;
		playingHolder = null;
		
		super.onStop();
	}

	/**
	 * Stops and releases the preview player and clears the field; does nothing when no preview
	 * exists.
	 */
	public void stopAudioPreview() {

		if(mediaPlayer!=null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Arms a completion callback. If the fragment is in the background while playing, it pauses
	 * and stays armed. Otherwise it removes itself, hides the overlay, animates to the pause icon
	 * and enters fullscreen.
	 */
	private void setAudioTrackListener() {

		videoPlayer.setStateCallback(new PlayerCompletionListener() {		
			@Override
			public void onComplete() {

				//Stop the player if the fragment is in the background while playing
				if(!isResumed() && videoPlayer.isPlaying()) {
					stopPlayer();
				} else {
					
					//Clear the playback completion listener
					videoPlayer.setStateCallback((PlayerCompletionListener) null);

					hideLoadingOverlay();
					
					updatePlayIcon(true, true);

					setActivityLocked(true);
				}
			}
		});
	}

	protected void startPlayer() {
		videoPlayer.start();
	}

	/**
	 * Cancels any pending controls hide, pauses, and animates to the play icon, which sets
	 * controlsHidden to true.
	 */
	protected void stopPlayer() {
		
		controlsHandler.removeCallbacksAndMessages(null);
		
		videoPlayer.pause();
		
		updatePlayIcon(false, true);
	}

	/**
	 * Fades the center controls in only if they are not already shown, guarded by
	 * centerControlsShown.
	 */
	protected void showControls() {
		if(centerControlsShown) {
			return;
		}

		centerControlsShown = true;
		
		//We show the center controls again
		ViewAnimations.fadeIn(centerControls);
	}

	/**
	 * Mirror of showControls: fades out only when the controls are currently shown.
	 */
	protected void hideControls() {
		if(!centerControlsShown) {
			return;
		}

		centerControlsShown = false;
		
		//And hide the center controls again
		ViewAnimations.fadeOut(centerControls);
	}

	/**
	 * Tracks whether the center controls are faded in; it starts false, matching the alpha of 0
	 * set in onCreateView.
	 */
	boolean centerControlsShown;

	/**
	 * forcePlay true shows the pause icon and false shows the play icon. Animated changes
	 * crossfade both icons over 200 ms and hide the faded one at the end, but are skipped when
	 * controlsHidden already matches the target; e.g. two stopPlayer calls animate once. A running
	 * fade is still cancelled before that check. Non-animated changes set visibility and alpha
	 * directly and leave controlsHidden unchanged.
	 */
	protected void updatePlayIcon(final boolean forcePlay, boolean animated) {

		if(animated) {

			float endPlayAlpha = 1.0f;
			float endStopAlpha = 0.0f;

			//If we are forcing play or pause we need to override these values
			if(forcePlay) {
				endPlayAlpha = 0.0f;
				endStopAlpha = 1.0f;
			}

			if(transitionAnimator != null && transitionAnimator.isRunning()) {
				transitionAnimator.cancel();
			}

			if(controlsHidden && !forcePlay) {
				//do not allow re-triggering the already hidden
				return;
			}

			if(!controlsHidden && forcePlay) {
				//do not allow re-triggering the already shown
				return;
			}

			playIcon.setVisibility(View.VISIBLE);
			pauseIcon.setVisibility(View.VISIBLE);

			if(forcePlay) {
				controlsHidden = false;
			} else {
				// Only the animated branch reaches this line, so with forcePlay false the value is
				// always true.
				controlsHidden = animated;
			}

			ObjectAnimator playAnimator = ObjectAnimator.ofFloat(playIcon, "alpha", 
					playIcon.getAlpha(), endPlayAlpha);

			ObjectAnimator pauseAnimator = ObjectAnimator.ofFloat(pauseIcon, "alpha", 
					pauseIcon.getAlpha(), endStopAlpha);

			transitionAnimator = new AnimatorSet();
			transitionAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animator)
				{
					if(forcePlay) {
						playIcon.setVisibility(View.GONE);
					} else {
						pauseIcon.setVisibility(View.GONE);
					}
				}
			});
			transitionAnimator.setDuration(200);
			transitionAnimator.playTogether(playAnimator, pauseAnimator);
			transitionAnimator.start();
		} else {
			if(forcePlay) {
				playIcon.setVisibility(View.GONE);
				playIcon.setAlpha(0.0f);

				pauseIcon.setVisibility(View.VISIBLE);
				pauseIcon.setAlpha(1.0f);
			} else {
				playIcon.setVisibility(View.VISIBLE);
				playIcon.setAlpha(1.0f);

				pauseIcon.setVisibility(View.GONE);
				pauseIcon.setAlpha(0.0f);
			}
		}
	}
	
	/**
	 * Logged, not thrown, when a track or asset request returns an error.
	 */
	public static class VideoAssetNotFoundException extends Exception {

		public VideoAssetNotFoundException(String message) {
			super(message);
		}	
	}

	/**
	 * Preview image and label of one theme in the filter row.
	 */
	public static class FilterViewHolder {

		public GPUImageView image;

		public TextView label;

	}

	/**
	 * One config asset: loader is its pending load, and payload holds the result once
	 * loadAssetsForTheme has waited on it and cleared the loader.
	 */
	public static class AssetEntry {

		public String id;

		public String url;

		public String type;

		public Object payload;

		public Future<Object> loader;

		/**
		 * Returns null before the payload is set; for a font entry the payload is a typeface, so
		 * the cast throws ClassCastException.
		 */
		public Bitmap getBitmap() {
			return (Bitmap) payload;
		}
	}
}
