/*
 * Builds a two-state switch from a RelativeLayout holding two buttons: the off button is aligned
 * left and the on button right. The constructor sizes the switch and its buttons from the layout
 * attributes, then init reads the custom attributes and calls configureButton. configureButton
 * applies text, colours and backgrounds, then shows only the button for the current position. A
 * click on either button or on the layout flips the position and calls configureButton again, and
 * setPosition does the same only when the position changes. mFirstTime makes sure the first
 * configuration shows no slide.
 */
package com.ralranex.fuelfinder_lib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralranex.fuelfinder_lib.R;

@SuppressLint("NewApi")
public class SwitchCompat extends RelativeLayout implements View.OnClickListener {

	public enum Position {
		ON,OFF
	};
	
	/**
	 * The default slide length in milliseconds, used when slideduration is absent or 0.
	 */
	private static long SLIDE_DURATION = 500;
	
	private String mOffValue = null;
	private String mOnValue = null;
	
	private Position mPosition = Position.OFF;
	
	private Button mButtonOn;
	private Button mButtonOff;
	
	private Context mContext;
	
	private RelativeLayout.LayoutParams mLayoutParamsOn, mLayoutParamsOff, mLayoutParams;
	
	private ColorStateList mOnColor, mOffColor, mOnTextColor, mOffTextColor;
	/**
	 * -1 means no drawable was given. A mSlideDuration of 0 means the default duration is used.
	 */
	private int mOnDrawable = -1, mOffDrawable = -1;
	private int mSlideDuration = 0;
	
	/**
	 * Cleared at the end of the first configureButton, so only the initial layout skips the slide
	 * animation.
	 */
	private boolean mFirstTime = true;
	
	public SwitchCompat(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		mContext = context;
		mButtonOn = new Button(context);
		mButtonOff = new Button(context);
		// All three params are parsed from the same attributes, so the width checks below on
		// mLayoutParamsOn match the switch's own width. match_parent gives 80 px buttons.
		// wrap_content forces the switch to 400 px with 80 px buttons. An explicit width is split
		// into fifths, so 300 px gives 60 px buttons.
		mLayoutParams = new RelativeLayout.LayoutParams(context, attrSet);
		mLayoutParamsOn = new RelativeLayout.LayoutParams(context, attrSet);
		mLayoutParamsOff = new RelativeLayout.LayoutParams(context, attrSet);
		
		if(mLayoutParamsOn.width== RelativeLayout.LayoutParams.MATCH_PARENT) {
			mLayoutParamsOn.width = 80;
			mLayoutParamsOff.width = 80;
			
		} else if(mLayoutParamsOn.width== RelativeLayout.LayoutParams.WRAP_CONTENT) {
			mLayoutParams.width = 400;
			mLayoutParamsOn.width = mLayoutParams.width / 5;
			mLayoutParamsOff.width = mLayoutParams.width / 5;
			
		} else {
			mLayoutParamsOn.width = mLayoutParams.width / 5;
			mLayoutParamsOff.width = mLayoutParams.width / 5;
		}
		
		mButtonOn.setOnClickListener(this);
		mButtonOff.setOnClickListener(this);
		// All three listeners point to onClick, so tapping anywhere on the switch toggles it.
		this.setOnClickListener(this);
		
		addView(mButtonOn);
		addView(mButtonOff);
		
		
		// rounded corners background for the switch
		this.setBackgroundResource(R.drawable.rounded_corners);
		
		// Applies the possibly changed width, for example 400 px for wrap_content.
		this.setLayoutParams(mLayoutParams); // to set custom width and height
		
		init(attrSet);
	}
	
	public Button getOnButton() {
		return mButtonOn;
	}
	
	public Button getOffButton() {
		return mButtonOff;
	}
	
	private void init(AttributeSet attrSet)
	{
		TypedArray a = mContext.obtainStyledAttributes(attrSet, R.styleable.SwitchCompat);

		// Only attributes actually set in the layout show up here.
		for(int i=0; i<a.length(); i++)
		{
			int attr = a.getIndex(i);
			
			if(attr == R.styleable.SwitchCompat_offvalue) {
				mOffValue = a.getString(attr);
			}
			
			if(attr == R.styleable.SwitchCompat_initialposition) {
				// 0 maps to OFF and 1 to ON; any other value leaves the default of OFF.
				int pos = a.getInt(attr, 0);
				if(pos==0) {
					mPosition = Position.OFF;
				} else if(pos==1) {
					mPosition = Position.ON;
				}
			}
			
			if(attr == R.styleable.SwitchCompat_onvalue) {
				mOnValue = a.getString(attr);
			}
			
			if(attr == R.styleable.SwitchCompat_oncolor) {
				mOnColor = a.getColorStateList(attr);
			}
			
			if(attr == R.styleable.SwitchCompat_offcolor) {
				mOffColor = a.getColorStateList(attr);
			}
			
			if(attr == R.styleable.SwitchCompat_ontextcolor) {
				mOnTextColor = a.getColorStateList(attr);
			}
			
			if(attr == R.styleable.SwitchCompat_offtextcolor) {
				mOffTextColor = a.getColorStateList(attr);
			}
			
			if(attr == R.styleable.SwitchCompat_ondrawable) {
				// Keeps -1 when no resource id can be resolved, which configureButton treats as
				// "no drawable".
				mOnDrawable = a.getResourceId(attr, -1);
			}
			
			if(attr == R.styleable.SwitchCompat_offdrawable) {
				mOffDrawable = a.getResourceId(attr, -1);
			}
			
			if(attr == R.styleable.SwitchCompat_slideduration) {
				mSlideDuration = a.getInteger(attr, 0);
			}
		}
		
		// The values have already been copied into fields, so the array can be recycled before
		// configureButton runs.
		a.recycle();	
		
		configureButton();
	}
	
	/**
	 * Can run many times. A drawable is set after the colour, so when both are given the drawable
	 * background replaces the colour.
	 */
	@SuppressLint("NewApi")
	private void configureButton()
	{
		mButtonOn.setText(mOnValue);
		mButtonOff.setText(mOffValue);
		
		// Re-adding the same alignment rule on each call has no further effect.
		mLayoutParamsOff.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
		mLayoutParamsOn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		if(mOnColor!=null)
			mButtonOn.setBackgroundColor(mOnColor.getDefaultColor());
		if(mOffColor!=null)
			mButtonOff.setBackgroundColor(mOffColor.getDefaultColor());
		
		if(mOnDrawable!= -1)
			mButtonOn.setBackgroundResource(mOnDrawable);
		if(mOffDrawable!= -1)
			mButtonOff.setBackgroundResource(mOffDrawable);
		
		if(mOnTextColor!=null)
			mButtonOn.setTextColor(mOnTextColor);
		if(mOffTextColor!=null)
			mButtonOff.setTextColor(mOffTextColor);
		
		// A configured slideduration of 300 gives 300 ms; 0 falls back to SLIDE_DURATION (500 ms).
		long duration = mSlideDuration;
		if(duration==0) duration = SLIDE_DURATION;
		// OFF hides the on button and shows the left-aligned off button, sliding it in with
		// slide_in_left_switch. The else branch mirrors this for ON with slide_in_right_switch.
		// clearAnimation stops any slide still running on the button being hidden.
		if(mPosition == Position.OFF)
		{
			mButtonOn.clearAnimation();
			mButtonOn.setVisibility(View.INVISIBLE);
			Animation slideLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left_switch);
			slideLeftAnimation.setDuration(duration);
			if(!mFirstTime)mButtonOff.startAnimation(slideLeftAnimation);
			mButtonOff.setVisibility(View.VISIBLE);
		} else
		{
			mButtonOff.clearAnimation();
			mButtonOff.setVisibility(View.INVISIBLE);
			Animation slideLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right_switch);
			slideLeftAnimation.setDuration(duration);
			if(!mFirstTime)mButtonOn.startAnimation(slideLeftAnimation);
			
			mButtonOn.setVisibility(View.VISIBLE);
		}
		
		mButtonOn.setPadding(0, 0, 0, 0);
		mButtonOff.setPadding(0, 0, 0, 0);
		
		// The params are assigned after their rules are added, so the alignment applies on the
		// next layout.
		mButtonOn.setLayoutParams(mLayoutParamsOn);
		mButtonOff.setLayoutParams(mLayoutParamsOff);
		
		mFirstTime = false;
	}

	@Override
	public void onClick(View v) {
		// The switch toggles no matter which of the three views was clicked.
		if(mPosition == Position.OFF)
		{
			mPosition = Position.ON;
		} else
		{
			mPosition = Position.OFF;
		}
		configureButton();
	}
	
	public Position getPosition() {
		return mPosition;
	}
	
	public void setPosition(Position pos) {
		// Null is ignored. Setting the current position does nothing, so the slide does not
		// replay.
		if(pos!=null)
			if(mPosition!=pos) {
				mPosition = pos;
				configureButton();
			}
	}

}
