/*
 * Builds six view animations (slide left, slide right, slide up, slide down, fade in and fade out)
 * when the set is inflated from XML. Each one gets an interpolator and a duration, is added to
 * this set, and is kept in a field that a getter returns. slideUp(Long) instead builds a fresh
 * slide-up with a start delay, using the context saved during construction.
 */
package com.ralranex.fuelfinder_lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.ralranex.fuelfinder_lib.R;

public class CustomAnimationSet extends AnimationSet {
	
	/**
	 * Durations are in milliseconds: the left slide uses SLIDE_DURATION_FAST, the other three
	 * slides use SLIDE_DURATION, and both fades use FADE_DURATION.
	 */
	private static long SLIDE_DURATION 		= 	700;
	private static long SLIDE_DURATION_FAST = 	500;
	private static long FADE_DURATION 		= 	1000;
	
	private AlphaAnimation mFadeInAnimation;
	private AlphaAnimation mFadeOutAnimation;
	
	private Animation mSlideLeft;
	private Animation mSlideRight;
	
	private Animation mSlideUp;
	private Animation mSlideDown;
	
	private Context mContext;

	/**
	 * Runs createAlphaAnimations straight away, so every getter returns a configured animation as
	 * soon as the set exists.
	 */
	public CustomAnimationSet(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		createAlphaAnimations(context);
	}
	
	/**
	 * Saves the context for slideUp(Long). Calling this again replaces all six fields and adds six
	 * more children to the set.
	 */
	public void createAlphaAnimations(Context context)
	{
		mContext = context;
	
		// The view starts one of its own widths to the right and eases back to its own position;
		// the other offsets are zero. Example: a 200 px wide view starts 200 px right and
		// decelerates to 0 over 500 ms.
		mSlideLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		mSlideLeft.setInterpolator(new DecelerateInterpolator());
		mSlideLeft.setDuration(SLIDE_DURATION_FAST);
		addAnimation(mSlideLeft);
		
		// The duration and interpolator set here override the ones in the animation resource.
		mSlideRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		mSlideRight.setInterpolator(new AccelerateInterpolator());
		mSlideRight.setDuration(SLIDE_DURATION);
		addAnimation(mSlideRight);
		
		mSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
		mSlideUp.setInterpolator(new DecelerateInterpolator());
		mSlideUp.setDuration(SLIDE_DURATION);
		addAnimation(mSlideUp);
		
		mSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
		mSlideDown.setInterpolator(new DecelerateInterpolator());
		mSlideDown.setDuration(SLIDE_DURATION);
		addAnimation(mSlideDown);
		
		// Fade in goes from alpha 0 to 1 and decelerates; the fade out below goes from 1 to 0 and
		// accelerates. Both take 1000 ms.
		mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		mFadeInAnimation.setInterpolator(new DecelerateInterpolator());
		mFadeInAnimation.setDuration(FADE_DURATION);
		addAnimation(mFadeInAnimation);
		
		mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		mFadeOutAnimation.setDuration(FADE_DURATION);
		addAnimation(mFadeOutAnimation);
	}
	
	public AlphaAnimation fadeInAnimation()
	{
		return mFadeInAnimation;
	}
	
	public AlphaAnimation fadeOutAnimation()
	{
		return mFadeOutAnimation;
	}
	
	public Animation slideLeft()
	{
		return mSlideLeft;
	}
	
	public Animation slideRight()
	{
		return mSlideRight;
	}
	
	public Animation slideUp()
	{
		return mSlideUp;
	}
	
	/**
	 * Loads a new instance, so the delay never touches the shared mSlideUp. startOffset is
	 * unboxed, so passing null throws NullPointerException.
	 */
	public Animation slideUp(Long startOffset)
	{
		Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
		slideUp.setStartOffset(startOffset);
		slideUp.setInterpolator(new DecelerateInterpolator());
		slideUp.setDuration(SLIDE_DURATION);
		return slideUp;
	}
	
	public Animation slideDown()
	{
		return mSlideDown;
	}
	
}
