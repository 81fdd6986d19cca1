/*
 * Runs the welcome screen of onboarding: a four-page pager whose first three slides auto-advance
 * over a muted background video, followed by a promo page, plus Google and Facebook sign-in.
 * Google sign-in goes through the sign-in intent, then Firebase, then a fresh ID token sent to the
 * app's login-google endpoint; Facebook sign-in sends the access token to login-fb and falls back
 * to a Graph profile when the server returns no session. Both paths save the session on success,
 * dismiss the progress dialog and report to the attached LoginResultListener. Slide timing is
 * shared through handler4 and slideRunnable, which must be cancelled on detach.
 */
package com.garralix.android.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.OnboardingViewPager;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.FacebookException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class WelcomeFragment extends BaseFragment {

	/**
	 * Builds one dot per intro slide in the given container and keeps exactly one in the selected
	 * style, tracking it by index so a reselect costs nothing.
	 */
	private final class IndicatorController {
		int defaultDrawable;
		View container;
		View[] dots;
		int dotMargin;
		View selectedDot;
		int selectedDrawable;
		int selectedIndex;

		public IndicatorController(LinearLayout container, int dotCount) {
			this.container = container;
			defaultDrawable = R.drawable.view_pager_indicator_default;
			selectedDrawable = R.drawable.view_pager_indicator_selected;

			dots = new View[dotCount];
			dotMargin = getResources().getDimensionPixelOffset(R.dimen.spacing_medium);

			for (int i = 0; i < dotCount; i++) {
				View dot = new View(getActivity());

				if (i == 0) {
					selectedIndex = 0;
					selectedDot = dot;
					styleDot(dot, i, true);
				} else {
					styleDot(dot, i, false);
				}

				dots[i] = dot;
				container.addView(dot);
			}
		}

		/**
		 * Restyles only the old and the new dot; selecting the current index returns early. The
		 * index must be below the dot count, which the pager listener ensures by passing only
		 * positions under 3.
		 */
		public void selectDot(int index) {
			if (selectedIndex == index) {
				return;
			}

			if (selectedDot != null) {
				styleDot(selectedDot, selectedIndex, false);
			}

			selectedDot = dots[index];
			selectedIndex = index;

			styleDot(selectedDot, selectedIndex, true);
		}

		/**
		 * Selected dots use the larger size and drawable. Every dot after the first gets a leading
		 * margin (left, plus start where supported), so dots are spaced only between each other.
		 * It reads indicatorSize fields, so those must be loaded before the controller is built.
		 */
		public void styleDot(View dot, int index, boolean selected) {
			int size = selected ? indicatorSizeSelected : indicatorSize;
			int drawable = selected ? selectedDrawable : defaultDrawable;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			if (index > 0) {
				params.setMargins(dotMargin, 0, 0, 0);
				if (AndroidVersions.isJellyBeanMr2OrLater()) {
					params.setMarginStart(dotMargin);
				}
			}

			dot.setBackgroundResource(drawable);
			dot.setLayoutParams(params);
		}
	}

	public static interface LoginResultListener {
		public void onLoginResult(boolean loginWithExternalAuth,
			CraftDataStore.LoginAccount account);
	}

	static class FacebookFailLoginException extends Exception {
		public FacebookFailLoginException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	static class GoogleFailLoginException extends Exception {
		public GoogleFailLoginException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Delay between automatic slide advances.
	 */
	static int slideDelayMs = 4 * 1000;// 4 secs
	AnimatorSet animatorSet;
	CustomImageView backgroundVideoView;
	View.OnClickListener clickListener;
	View contentContainer;
	private com.facebook.CallbackManager callbackManager;
	View footerView;
	Intent googleSignInIntent;
	View googleButton;
	TextView googleButtonTitle;
	private int indicatorOffset;
	private int indicatorSize;
	private int indicatorSizeSelected;
	private LoginResultListener loginResultListener;
	View logoContainer;
	View maskView;
	View maskViewBlack;
	private OnboardingSplashFragment promoFragment;
	OnboardingSplashFragment.ActionListener promoListener;
	View secondaryView;
	com.facebook.ProfileTracker tokenTracker;
	boolean googleClicked;
	/**
	 * Next page the auto-slider will show; it starts at 1 because page 0 is already on screen.
	 */
	private int currentSlide = 1;
	private Handler handler4 = new Handler();
	private Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			if (viewPager == null) {
				return;
			}

			((OnboardingViewPager) viewPager).setCurrentItem(currentSlide, true, 3);
			// Cycles through pages 0 to 2 only: starting at 1, runs show 1, then 2 (counter wraps
			// from 3 to 0), then 0, then 1 again, so the promo page 3 is never auto-shown.
			currentSlide++;
			if (currentSlide == 3)
				currentSlide = 0;
			// The runnable re-posts itself, so auto-advance continues until cancelSlide or onDetach()
			// removes the pending callback.
			scheduleSlide();
		}
	};
	private boolean autoPlayEnabled = true;
	TapListener tapListener = new TapListener();
	GestureDetector gestureDetector = new GestureDetector(getActivity(), tapListener);

	boolean introCollapsed = true;

	/**
	 * Each call posts one delayed run; cancelSlide and onDetach remove any pending run.
	 */
	private void scheduleSlide() {
		// start new slide timer
		handler4.postDelayed(slideRunnable, slideDelayMs);
	}

	/**
	 * Forwards touches on a slide to the Google button when they land inside its on-screen bounds,
	 * so the button stays tappable through overlapping slide views.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		Rect bounds;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean hitButton = false;
			// Bounds are computed once, on the first touch while the button is visible, and reused
			// for every later touch.
			if (bounds == null && googleButton.getVisibility() == View.VISIBLE) {
				bounds = new Rect();
				googleButton.getGlobalVisibleRect(bounds);
			}

			int touchX = (int) motionEvent.getRawX();
			int touchY = (int) motionEvent.getRawY();

			// Touches inside the button are consumed and fed to the gesture detector, which clicks
			// the button only on a confirmed single tap; touches elsewhere return false so the
			// slide still handles them.
			if (bounds != null) {
				hitButton = bounds.contains(touchX, touchY);
				if (hitButton) {
					tapListener.setTargetView(googleButton);
					gestureDetector.onTouchEvent(motionEvent);
					return hitButton;
				}
			}
			return false;
		}
	};
	private List<View> indicatorViews = new ArrayList<View>(2);
	/**
	 * Three intro slides plus the promo page at index 3.
	 */
	final int pageCount = 4;

	private int pageIndex = 0;

	/**
	 * On a confirmed single tap, clicks whatever view was last set as the target; with no target
	 * it does nothing extra.
	 */
	public static class TapListener extends GestureDetector.SimpleOnGestureListener {

		View targetView;

		public void setTargetView(View targetView) {
			this.targetView = targetView;
		}

		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			if (targetView != null) {
				targetView.callOnClick();
			}

			return super.onSingleTapConfirmed(e);
		}

	}
	private ViewPager viewPager;
	private IndicatorController indicator;

	public static WelcomeFragment newInstance() {
		return new WelcomeFragment();
	}

	/**
	 * Clicks on any intro slide jump straight to the promo page.
	 */
	public WelcomeFragment() {
		clickListener = new View.OnClickListener() {

			@Override public void onClick(View v) {
				goToLastPage();
			}
		};
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onStop() {
		super.onStop();
	}

	/**
	 * Exchanges the Google account's ID token for a Firebase credential and signs in; failures
	 * show the message, log it and dismiss the dialog without notifying the listener.
	 */
	private void signInWithGoogle(GoogleSignInAccount acct) {

		com.google.firebase.auth.AuthCredential credential =
			com.google.firebase.auth.GoogleAuthProvider
				.getCredential(acct.getIdToken(), null);

		FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(getActivity(),
			new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
				@Override
				public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
					if (!task.isSuccessful()) {
						dismissBaseDialog();
						Exception exception = task.getException();
						String errorMessage = exception.getLocalizedMessage();
						ToastUtils.showToast(getContext(), errorMessage);
						ErrorLogger.log(
							new GoogleFailLoginException(errorMessage, exception));
					} else {
						// Stops here if the fragment detached while Firebase was working, so no
						// further requests or callbacks run.
						final FirebaseAuth mAuth = FirebaseAuth.getInstance();
						final com.google.firebase.auth.FirebaseUser user = mAuth.getCurrentUser();
						if (!isAttached()) {
							return;
						}

						// Passing true forces a fresh ID token rather than a cached one before
						// calling the app's own login endpoint.
						user.getIdToken(true).addOnCompleteListener(getActivity(),
							new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult>() {
								@Override public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.GetTokenResult> task) {
									boolean loggedIn = task.isSuccessful();
									if (loggedIn) {
										String idToken = task.getResult().getToken();

										// The server is expected to return both a user and an
										// authToken object; if either is missing, or there is no
										// result, the listener gets false instead of true.
										ApiCall apiCall =
											Api.getUncached("/api/user/login-google.json", "idToken",
												idToken);
										apiCall.enqueue(new ApiCallback() {

											@Override public void onResponse(ApiResponse response) {
												JSONObject result = response.getResult();
												if (result != null) {
													JSONObject user = result.optJSONObject("user");
													JSONObject authToken =
														result.optJSONObject("authToken");
													if (user != null && authToken != null) {
														SessionManager.getInstance()
															.saveUserAndToken(user, authToken);

														// The broadcast is skipped when getActivity() returns null,
														// but the session is still saved and the result
														// still delivered.
														if (getActivity() != null) {
															BroadcastManagerHelper.triggerUserAuthenticated(
																getActivity().getApplicationContext(),
																user.toString(),
																authToken.toString());
														}
														dismissBaseDialog();
														hideChild();
														deliverResult(true);
													} else {
														dismissBaseDialog();
														hideChild();
														deliverResult(false);
													}

												} else {
													dismissBaseDialog();
													hideChild();
													deliverResult(false);
												}
											}

											// Handles the failed-call path: closes the dialog,
											// reports false and logs the failure cause when one is
											// present.
											@Override public void onComplete(ApiResponse response) {
												dismissBaseDialog();
												hideChild();
												deliverResult(false);
												Failure error = response.getError();
												if (error != null) {
													ErrorLogger.log(
														new GoogleFailLoginException(
															error.toString(),
															error.getCause()));
												}
											}

											// Here user is the Firebase user captured above, not
											// the JSON user, and idToken is the refreshed token,
											// so the account is built the same way for success and
											// failure.
											private void deliverResult(boolean loginAuthExternal) {
												CraftDataStore.LoginAccount loginAccount =
													new CraftDataStore.LoginAccount(user, idToken);
												deliverLoginResult(loginAuthExternal, loginAccount);
											}
										});

									} else {
										dismissBaseDialog();
										ToastUtils.showToast(getContext(), task.getException().getLocalizedMessage());
										ErrorLogger.log(task.getException());
									}
								}
							});

					}

				}
			});
	}

	/**
	 * Stops automatic advancing; any run already executing has finished, so nothing re-posts
	 * afterwards.
	 */
	public void cancelSlide() {
		// cancel slider
		handler4.removeCallbacks(slideRunnable);
	}

	/**
	 * The indicator sizes are read before setupViewPager runs because the dot controller styles
	 * dots in its constructor.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,
		Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.fragment_welcome, parent, false);
		setupSplashView(frag);

		contentContainer = frag.findViewById(R.id.content_container);
		logoContainer = frag.findViewById(R.id.top_logo_container);
		googleButton =
			frag.findViewById(R.id.btn_google);
		googleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Launches sign-in first; googleClicked is set even when loginWithGoogle returns
				// early because a sign-in is already in progress.
				loginWithGoogle();
				googleClicked = true;
			}
		});
		googleButtonTitle = (TextView) googleButton.findViewById(
			R.id.btn_google_text_view_title);
		maskView = frag.findViewById(R.id.mask_view);
		maskViewBlack = frag.findViewById(R.id.mask_view_black);
		backgroundVideoView =
			(CustomImageView) frag.findViewById(R.id.background_video_image_view);
		backgroundVideoView.setMute(true);
		backgroundVideoView.setShowDownloadProgress(false);
		backgroundVideoView.setShowToggleSoundButton(false);
		backgroundVideoView.setAutoPlayVideo(true);

		// Portrait resize mode; onConfigurationChanged switches between this and the landscape
		// mode.
		backgroundVideoView.setReusableViewResizeMode(2);

		backgroundVideoView.setBackgroundResource(R.color.black_black);
		backgroundVideoView.getImageView().setBackgroundResource(R.color.black_black);
		backgroundVideoView.getVideoView().setBackgroundResource(R.color.black_black);

		// The onboarding video is loaded only on Marshmallow or later, with the URL built from the
		// configuration name; older versions keep the black background.
		if (AndroidVersions.marshmallowOrLater) {
			String tokenizedImage =
				"https://media.example/m/ve/%s-onboarding.mp4";
			tokenizedImage = String.format(tokenizedImage,
				CraftApplication.getInstance(getActivity()).getConfiguration().getName());
			if (tokenizedImage != null) {
				backgroundVideoView.loadImage(tokenizedImage).play();
			}
		}

		View contentLayout = frag.findViewById(R.id.content_inner_layout);
		if (getActivity() instanceof OnboardingSignupActivity) {
			((OnboardingSignupActivity) getActivity()).applyInsets(contentLayout, true);
		}

		indicatorSize = getResources().getDimensionPixelOffset(R.dimen.view_pager_indicator_size);
		indicatorSizeSelected =
			getResources().getDimensionPixelOffset(R.dimen.view_pager_indicator_size_selected);

		indicatorOffset = 0;

		setupViewPager(frag);

		return frag;
	}

	/**
	 * Registers the Facebook callback here so the callback manager exists before any Facebook
	 * login result reaches onActivityResult.
	 */
	@Override public void onActivityCreated(Bundle args) {
		super.onActivityCreated(args);

		callbackManager = com.facebook.CallbackManager.Factory.create();
		com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
			new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {

				@Override
				public void onSuccess(final com.facebook.login.LoginResult result) {
					final com.facebook.AccessToken accessToken = result.getAccessToken();

					// Sends the Facebook token and its expiry in epoch milliseconds; the server
					// decides whether this account already has a session.
					final ApiCall loginApiCall = Api.getUncached("/api/user/login-fb.json",
						"accessToken",
						accessToken.getToken(), "expiresIn", accessToken.getExpires().getTime());
					loginApiCall.enqueue(new HttpCallback() {

						@Override
						public void onResponse(ApiResponse response) {
							JSONObject result = response.getResult();
							if (result != null) {
								final JSONObject user = result.optJSONObject("user");
								final JSONObject authToken = result.optJSONObject("authToken");
								// With both user and authToken present the session is saved and
								// the listener gets true with no account, since nothing more is
								// needed from Facebook.
								if (user != null && authToken != null) {
									SessionManager.getInstance().saveUserAndToken(user, authToken);

									if (getActivity() != null) {
										BroadcastManagerHelper.triggerUserAuthenticated(
											getActivity().getApplicationContext(), user.toString(),
											authToken.toString());
									}
									dismissBaseDialog();
									deliverLoginResult(true, null);
								} else {
									// Any other outcome, including a failed call, falls back to
									// fetching the Facebook profile so the listener receives an
									// account to continue with.
									requestFacebookProfile();
								}
							} else {
								requestFacebookProfile();
							}
						}

						@Override
						public void onComplete(ApiResponse response) {
							requestFacebookProfile();
						}

						// Builds the account from the Graph response's email and gender plus the
						// profile and token, then reports false, meaning the server gave no
						// session.
						final void deliverUser(final JSONObject profile, com.facebook.Profile currentProfile) {
							CraftDataStore.LoginAccount account =
								new CraftDataStore.LoginAccount(
									profile.optString("email"),
									currentProfile,
									accessToken, profile.optString("gender"));
							dismissBaseDialog();
							deliverLoginResult(false, account);
						}

						private void requestFacebookProfile() {
							com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(result.getAccessToken(),
								new com.facebook.GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
										try {
											if (response.getError() == null) {
												com.facebook.Profile currentProfile = com.facebook.Profile.getCurrentProfile();
												// The Graph response can arrive before the SDK has a
												// current profile; the tracker waits for the first
												// profile change, stops itself and then delivers.
												if (currentProfile == null) {
													// no profile yet, wait until one is loaded
													tokenTracker =
														new com.facebook.ProfileTracker() {
															@Override
															protected void onCurrentProfileChanged(
																com.facebook.Profile oldAccessToken,
																com.facebook.Profile currentAccessToken) {

																tokenTracker.stopTracking();
																deliverUser(object,
																	currentAccessToken);
															}
														};
												} else {
													deliverUser(object, currentProfile);
												}
											} else {
												dismissBaseDialog();
												DialogUtils.showMessage(getActivity(),
													response.getError().toString());
											}
										} catch (Throwable e) {
											ErrorLogger.log(
												new FacebookFailLoginException(
													e.getLocalizedMessage(),
													e));
											dismissBaseDialog();
											DialogUtils.showMessage(getActivity(),
												e.getLocalizedMessage());
										}
									}
								});
							// Limits the Graph request to the fields used when building the
							// account.
							Bundle parameters = new Bundle();
							parameters.putString("fields",
								"id,name,email,gender,picture");
							request.setParameters(parameters);
							request.executeAsync();
						}

						@Override public void onRequest(ApiRequest request) {
							// noop
						}
					});

					// Cancelling the progress dialog during the server call also cancels the login
					// request.
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissBaseDialog();
							loginApiCall.cancel();
						}
					});

				}

				@Override
				public void onCancel() {

					dismissBaseDialog();
				}

				@Override
				public void onError(FacebookException exception) {
					dismissBaseDialog();

					DialogUtils.showMessage(getActivity(), exception.getLocalizedMessage());
				}
			});
		// Auto-advance starts only inside the onboarding signup activity and only if the user has
		// not already interacted.
		if (getActivity() instanceof OnboardingSignupActivity) {
			if (!((OnboardingSignupActivity) getActivity()).hasUserInteracted()) {
				scheduleSlide();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1013 matches the one loginWithGoogle uses; every other code is treated as a
		// Facebook result.
		if (requestCode == 1013) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					com.google.android.gms.auth.api.signin.GoogleSignInResult result =
						com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
					if (result != null) {
						if (result.isSuccess()) {
							// Google Sign In was successful, authenticate with Firebase
							GoogleSignInAccount account =
								result.getSignInAccount();
							signInWithGoogle(account);
						} else {
							dismissBaseDialog();
							// Only failures with a resolution offer a retry; the retry starts that
							// resolution with request code 9010, which this method does not handle
							// specially.
							if (result.getStatus().hasResolution()) {
								final Status status = result.getStatus();
								DialogUtils.showRetryDialog(getContext(), status.getStatusMessage(),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
											int which) {
											try {
												status.startResolutionForResult(getActivity(), 9010);
											} catch (Exception e) {
												ErrorLogger.log(
													new GoogleFailLoginException(
														e.getLocalizedMessage(),
														e));
											}
										}
									});
							}
						}
					} else {
						dismissBaseDialog();
					}

				} catch (Exception e) {
					ErrorLogger.log(e);
				}

			} else {
				dismissBaseDialog();
			}
			// Clearing the intent reopens loginWithGoogle, whose guard blocks a second launch
			// while one is pending.
			googleSignInIntent = null;
			return;
		}

		// Successful non-Google results go to the Facebook callback manager; cancelled ones just
		// close the dialog.
		if (resultCode == Activity.RESULT_OK) {
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		} else {
			dismissBaseDialog();
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * The listener is taken only from a host that implements it; otherwise results are dropped in
	 * deliverLoginResult.
	 */
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LoginResultListener) {
			loginResultListener = (LoginResultListener) context;
		}
	}

	/**
	 * Removing the pending slide run before detaching stops the runnable from re-posting itself
	 * after the fragment is gone.
	 */
	@Override public void onDetach() {
		// cancel slider
		handler4.removeCallbacks(slideRunnable);
		super.onDetach();
		// Nulling the listener turns any late login callback into a no-op.
		loginResultListener = null;
	}

	/**
	 * Builds one dot per intro slide (pageCount minus the promo page) and keeps only one
	 * neighbouring page alive on each side.
	 */
	private void setupViewPager(View frag) {
		indicator = new IndicatorController((LinearLayout) frag.findViewById(
			R.id.indicator_container), pageCount - 1);
		viewPager = (ViewPager) frag.findViewById(R.id.view_pager);
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The promo page has no dot, so the last dot stays selected while it is shown.
				if (position < 3) {
					indicator.selectDot(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		viewPager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int pos) {

				// Page 3 is the fragment given through setPromoFragment, which therefore must be
				// set before the pager creates that page.
				if (pos == 3) {
					return promoFragment;
				}

				final OnboardingSlideFragment slide =
					OnboardingSlideFragment.newInstance(pos, 0);
				slide.setClickListener(clickListener);
				slide.setTouchListener(touchListener);

				// Only the third slide gets this extra listener. setOnPageChangeListener is
				// separate from the listener added above, so dot updates keep working.
				if (pos == 2) {
					viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrolled(int pos, float weight, int pixel) {

							if (slide != null) {
								// While scrolling from page 2 towards 3, the subtitle follows the
								// pixel offset and the black mask fades in with the scroll
								// fraction, from 0 at page 2 to nearly 1 at the promo.
								if (pos == 2) {
									slide.setSubtitleTranslationX(pixel);
									maskViewBlack.setAlpha(weight);
								} else if (pos == 3) {
									slide.setSubtitleTranslationX(-pixel);
									// Once settled on page 3 the fraction is 0; skipping it keeps
									// the mask at its last faded-in alpha instead of resetting it
									// to clear.
									if (weight != 0.0f) {
										maskViewBlack.setAlpha(weight);
									}
								}
							}
						}

						@Override
						public void onPageSelected(final int pos) {
						}

						@Override
						public void onPageScrollStateChanged(int state) {

						}
					});
				}

				slide.setListener(new OnboardingSlideFragment.SlideListener() {
				});

				return slide;
			}

			@Override
			public int getCount() {
				return pageCount;
			}
		});

	}

	/**
	 * Animated jump to the promo page; errors are logged rather than thrown so a click cannot
	 * crash the screen.
	 */
	private void goToLastPage() {
		try {
			if (viewPager != null) {
				viewPager.setCurrentItem(3, true);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public void loginWithFacebook() {
		try {

			// Clearing the cancel listener first drops the one tied to an earlier login call.
			setOnCancelListener(null);

			com.facebook.login.LoginManager.getInstance()
				.logInWithReadPermissions(
					this,
					Arrays.asList("email",
						"public_profile",
						"user_friends"));
		} catch (Throwable t) {
			Log.e("onboarding", "couldn't login with fb", t);
		}
	}

	public void loginWithGoogle() {
		try {

			// A non-null intent means a Google sign-in is still pending, so repeated taps do not
			// start a second one.
			if (googleSignInIntent != null) {
				return;
			}

			setOnCancelListener(null);
			CraftApplication craftApplication = CraftApplication.requireInstance();
			googleSignInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(craftApplication.getGoogleApiClient());
			startActivityForResult(googleSignInIntent, 1013);
			AnalyticsHelper.trackEventAsync("Signup Action", "Method", "google");

		} catch (Throwable t) {
			// On failure the error is logged and the app's sign-in setup is run again so a later
			// attempt can succeed.
			ErrorLogger.log(
				new GoogleFailLoginException("couldn't login with google", t));
			Log.e("onboarding", "couldn't login with google", t);
			CraftApplication craftApplication = CraftApplication.requireInstance();
			craftApplication.initSignIn();
		}
	}

	/**
	 * Returns true when the back press was handled here. An expanded intro is collapsed first;
	 * otherwise any page other than the first goes back to page 0.
	 */
	@Override
	public boolean handleModalBackPress() {

		if (viewPager != null && viewPager.getCurrentItem() < 3) {
			if (!introCollapsed) {
				revealSignupPanel();
				return true;
			}
		}

		if (viewPager != null && viewPager.getCurrentItem() != 0) {
			// Because pages only run 0 to 3, the remainder equals the current item, so for item 2,
			// 2 % 4 is 2 and navigateTo is 0.
			final int remainder = viewPager.getCurrentItem() % pageCount;
			if (remainder != 0) {
				try {
					final int navigateTo = viewPager.getCurrentItem() - remainder;
					if (navigateTo != viewPager.getCurrentItem()) {
						viewPager.setCurrentItem(navigateTo);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Forwards to the listener only while one is attached; a null account means the server already
	 * created the session.
	 */
	public void deliverLoginResult(boolean loginWithExternalAuth,
		final CraftDataStore.LoginAccount account) {
		if (loginResultListener != null) {
			loginResultListener.onLoginResult(loginWithExternalAuth, account);
		}
	}

	public void setPromoFragment(OnboardingSplashFragment slides) {
		promoFragment = slides;
	}

	/**
	 * Runs only when the intro is expanded: marks it collapsed, mutes the video and animates logo,
	 * content and mask back to their resting state over 400 ms.
	 */
	private void revealSignupPanel() {
		if (introCollapsed) {
			return;
		}
		introCollapsed = true;
		backgroundVideoView.setMute(true);

		// Cancels a running set so two animations never drive the same properties at once.
		if (animatorSet != null && animatorSet.isRunning()) {
			animatorSet.cancel();
		}

		final ObjectAnimator topLogoAnimation =
			ObjectAnimator.ofFloat(logoContainer, "translationY",
				logoContainer.getTranslationY(), 0);

		final ObjectAnimator maskViewAnimation =
			ObjectAnimator.ofFloat(maskView, "alpha", maskView.getAlpha(), 1f);

		final ObjectAnimator contentAnimation =
			ObjectAnimator.ofFloat(contentContainer, "translationY",
				contentContainer.getTranslationY(), 0);

		animatorSet = new AnimatorSet();
		animatorSet.setDuration(400);
		animatorSet.playTogether(topLogoAnimation, contentAnimation, maskViewAnimation);
		animatorSet.start();

		setActivityLocked(false);

	}

	/**
	 * Switches the video's resize mode with orientation, using the same portrait mode set in
	 * onCreateView.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (backgroundVideoView != null) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				backgroundVideoView.setReusableViewResizeMode(1);
			} else {
				backgroundVideoView.setReusableViewResizeMode(2);
			}
		}
	}

	public void setPromoListener(OnboardingSplashFragment.ActionListener listener) {
		promoListener = listener;
	}

	/**
	 * Hides any open keyboard each time the screen returns to the foreground.
	 */
	@Override public void onResume() {
		super.onResume();
		InputMethodUtils.hideKeyboard(getActivity());
	}
}
