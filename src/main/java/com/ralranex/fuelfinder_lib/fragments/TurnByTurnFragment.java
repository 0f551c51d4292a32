/*
 * Shows one step of a route at a time from the directions given to setGoogleDirections, with
 * previous and next controls. Indices run from 0 to the step count, where the step count stands
 * for a destination entry showing the end address, and stepping past either end wraps around.
 * Every load reports its index to mInterface.loadTurnByTurn, and tapping the text hands the whole
 * route to mInterface.onDirectionsSelected. Directions set before the view is created show step 0
 * at once.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleSteps;

/**
 * The Class TurnByTurnFragment.
 */
public class TurnByTurnFragment extends BaseFragment implements View.OnClickListener {
	private RelativeLayout mPrevDirection;
	private RelativeLayout mNextDirection;
	private TextView mDirectionHtml;
	private GoogleDirections mDirections;
	/**
	 * Current index, which may equal the step count to mean the destination entry.
	 */
	private int mDirectionIndex = 0;
	private RelativeLayout mTurnByTurn;
	private String mStartAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.turn_by_turn_fragment,
				container, false);
		mAppSettings = AppSettings.newInstance(getActivity());

		// Footer for swiping turn by turn directions
		mTurnByTurn = (RelativeLayout) view.findViewById(R.id.layout_turn_by_turn);
		mPrevDirection = (RelativeLayout) view.findViewById(R.id.layout_left_scroll);
		mNextDirection = (RelativeLayout) view.findViewById(R.id.layout_right_scroll);
		mDirectionHtml = (TextView) view.findViewById(R.id.text_turn_by_turn);

		mPrevDirection.setOnClickListener(this);
		mNextDirection.setOnClickListener(this);
		mDirectionHtml.setOnClickListener(this);

		// Without directions the text stays empty until loadTurnByTurn is called.
		if (mDirections != null) {
			loadTurnByTurn(0);
		}

		return view;

	}


	/**
	 * Load turn by turn.
	 *
	 * @param newIndex
	 *            the new index
	 */
	public void loadTurnByTurn(int newIndex) {
		// Wraps the index. Example: with 3 steps the valid indices are 0 to 3; next from 3 gives
		// 4, which becomes 0, and previous from 0 gives -1, which becomes 3, the destination.
		mDirectionIndex = newIndex;
		if (newIndex > mDirections.getSteps().size()) {
			newIndex = mDirectionIndex = 0;
		} else if (newIndex < 0) {
			newIndex = mDirectionIndex = mDirections.getSteps().size();
		}

		// This placeholder is replaced when the index is a real step.
		GoogleSteps currentDirection = new GoogleSteps();
		String html;
		// One past the last step shows the destination
		if (newIndex == mDirections.getSteps().size()) {
			html = "<b> " + "Destination " + "</b><br/>"
					+ mDirections.getEndAddress();
		} else {
			currentDirection = mDirections.getSteps().get(newIndex);
			html = currentDirection.getHtml();
		}

		// Reports the index before the text is updated.
		mInterface.loadTurnByTurn(newIndex);
		mDirectionHtml.setText(Html.fromHtml(html));
	}

	@Override
	public void onClick(View v) {
		if (v == mNextDirection) {
			// The pre-increment changes the field first, and loadTurnByTurn then stores the
			// wrapped value.
			loadTurnByTurn(++mDirectionIndex);
		} else if (v == mPrevDirection) {
			loadTurnByTurn(--mDirectionIndex);
		} else if (v == mDirectionHtml) {
			mInterface.flurry("Directions_Fragment");
			mInterface.onDirectionsSelected(mDirections);
		}
	}

	/**
	 * Sets the google directions.
	 *
	 * @param result
	 *            the new google directions
	 */
	public void setGoogleDirections(GoogleDirections result) {
		this.mDirections = result;
	}

	/**
	 * Sets the starting address for turn by turn
	 *
	 * @param addy
	 */
	public void setStartAddress(String addy) {
		// Stored only for getStartAddress; the step text never uses it.
		mStartAddress = addy;
	}

	public String getStartAddress(){
		return mStartAddress;
	}

	public String getEndAddress(){
		// Returns null until directions have been set.
		return mDirections == null ? null : mDirections.getEndAddress();
	}
}
