/*
 * One page of the onboarding pager. It shows the body text for slide 0, 1 or 2, sizes a bottom
 * spacer, and forwards clicks and touches on its container to listeners set by the owner.
 * onCreate() reads the slide index and spacing from the arguments. The click and touch listeners
 * are read only in onCreateView(), so they must be set before that runs. setSubtitleTranslationX()
 * lets the owner shift the subtitle sideways once the view exists.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ErrorLogger;

public class OnboardingSlideFragment extends BaseFragment {

    /**
     * Has no methods; setListener() only stores the instance.
     */
    public interface SlideListener {
    }

    SlideListener listener;

    /**
     * Any index other than 0, 1 or 2 leaves the subtitle with the text from the layout.
     */
    private int slideIndex = 0;

    private int bottomSpacing = 0;

    private TextView subtitleView;
    private View containerView;

    View.OnClickListener clickListener;

    private View.OnTouchListener touchListener;

    public static OnboardingSlideFragment newInstance(int idx, int bottomSpacing) {
        OnboardingSlideFragment fragment = new OnboardingSlideFragment();
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        args.putInt("bottomSpacingSize", bottomSpacing);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        try {
            // Written under the same keys that newInstance() puts in the arguments.
            savedState.putInt("idx", slideIndex);
            savedState.putInt("bottomSpacingSize", bottomSpacing);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);
        Bundle args = this.getArguments();
        // Without arguments, both values stay 0, which selects the first slide's text.
        if (args != null) {
            slideIndex = args.getInt("idx", 0);
            bottomSpacing = args.getInt("bottomSpacingSize", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.view_onboarding_slide_new, container, false);

        containerView = rootView.findViewById(R.id.container_view);
        // A listener set after this point does not reach the container, because the fields are
        // copied only here.
        containerView.setOnClickListener(this.clickListener);
        containerView.setOnTouchListener(this.touchListener  );

        int imageSize = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_three_quarter);
        int scrollViewMargin = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_double);
        // Spacer height is two image sizes plus one margin plus twice the toolbar size; for
        // example, 48, 32 and 56 px give 48*2 + 32 + 56*2 = 240 px.
        int infoViewHeight = (imageSize * 2) + scrollViewMargin;

        int toolbarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size) * 2;
        View bottomSpacingView = rootView.findViewById(R.id.bottom_spacing_view);
        // The height is set on the existing layout params before the first layout pass, so no
        // requestLayout() is needed.
        bottomSpacingView.getLayoutParams().height = infoViewHeight + toolbarHeight;


        subtitleView = (TextView) rootView.findViewById(R.id.subtitle_text_view);
        if (slideIndex == 0) {
            subtitleView.setText(R.string.onboarding_step_1_body);
        } else if (slideIndex == 1) {
            subtitleView.setText(R.string.onboarding_step_2_body);
        } else if (slideIndex == 2) {
            subtitleView.setText(R.string.onboarding_step_3_body);
        }
        return rootView;
    }

    public void setListener(SlideListener listener) {
        this.listener = listener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }


    /**
     * Needs subtitleView, so it must be called only after onCreateView() has run.
     */
    public void setSubtitleTranslationX(int subtitleTranslationX) {
        this.subtitleView.setTranslationX(subtitleTranslationX);
    }
}
