package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.interfaces.LoadFiltersCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;
import com.ralranex.fuelfinder_lib.network.ImageDownloader;

import java.util.ArrayList;

/**
 * Handles the creation, loading, and display of filter options loaded from the server
 */
@SuppressLint("ResourceAsColor")
public class FiltersFragment extends BaseFragment {

    // store the state of the fragment open or closed
    private boolean mIsOpen = false;

    private ScrollView mScroll;
    // Linear layout containing the filter item views
    private LinearLayout mFilters;

    // text views for each of the filter items
    private ArrayList<TextView> mTextViews;

    // image views for each of the filter items
    private ArrayList<ImageView> mImageViews;

    // creates a list of filters using FiltersListItem
    private ArrayList<FiltersListItem> mFiltersArray;

    // the height of each row, everything expands off of this
    private int mRowHeight;

    // Row user touched
    private int mSelectedRow;

    // keep track of how many filters are selected
    private int mCntFiltersSelected = 0;

    // count how many filter animations are currently running
    private int mCntAnimationsRunning = 0;

    private int mImageDownloadCount = 0;

    // used to track what filters were displayed and don't load them again
    private String mLoadedFiltersCountryId;
    private String mLoadedFiltersLanguageId;


    /**
     * Override the onCreate inherited from BaseFragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Override the onCreateView method inherited from BaseFragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Get view from the layout inflater
        View view = inflater.inflate(R.layout.filters_menu_fragment, container, false);
        mAppSettings = AppSettings.newInstance(getActivity());
        mFilters = (LinearLayout)view.findViewById(R.id.list_filters);
        mScroll = (ScrollView)view.findViewById(R.id.list_scroll_view);

        // Setup the row height based on the values specified in layout resources dimens
        mRowHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.menu_list_height);
        // The first load happens as the view is created, once mFilters and mRowHeight are set up
        // for createFilters.
        reloadFilters();
        return view; // Return the layout inflated view
    }

    /**
     * Override the onStart() method inherited from Fragment
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    // ---------- Fragment methods
    /**
     * Creates the filters but only if they are currently null or
     * have not been loaded with the current language and region
     */
    public void reloadFilters(){
        Logg.e("reloadFilters() called");
        // handles detached fragments
        if(getActivity()==null){
           return;
        }

        // The overlay colour is refreshed before the reload check, so it follows the selected
        // count even when nothing new is loaded.
        if(!mInterface.bottomMenuNull()) {
            checkFiltersColor();
        }

        // reload the filters only if something has changed
        if(mLoadedFiltersCountryId!=null&&mAppSettings.getCountryId()!=0&&mLoadedFiltersLanguageId !=null&&(mInterface!=null?Integer.valueOf(mAppSettings.getLanguageLocale()):null)!=null) {
            // check if nothing has changed
            if(mLoadedFiltersCountryId.compareToIgnoreCase(""+mAppSettings.getCountryId())!= 0 ||
                    mLoadedFiltersLanguageId.compareToIgnoreCase(""+mAppSettings.getLanguageLocale())!=0) {
                loadFilters();
            }
            else{
                Logg.e("It is already loaded");
            }
        }
        else{
            loadFilters();
        }
    }


    /**
     * Clear all filters
     */
    public void resetFilters(){
        Logg.e("resetFilters called");
        // Reset the selected filters and update.
        if(mInterface!=null) {
            mInterface.clearAllFilters();
        }
        // Set the count back to 0
        mCntFiltersSelected = 0;
        // Clear out the animations so filter panel is not stuck open
        mCntAnimationsRunning = 0;
        // Zeroing the counter and then decrementing takes it to -1, so the collapse check runs
        // right away whatever animations were in flight.
        this.decrementAnimationsRunning();
        reloadFilters();
    }

    /**
     * Get whether the filter menu is currently opened or closed
     * @return true for open or false for closed state
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Update the filter fragment's record of the open or closed state.
     * @param isOpen true for open
     */
    public void setIsOpen(boolean isOpen) {
        mIsOpen = isOpen;
    }

    /**
     * Decrement animations running and maybe call resize the view
     */
    private void decrementAnimationsRunning() {
        // View may not be created
        if (mTextViews == null) {
            return;
        }

        // we want to collapse view when all fragments close instead of resizing everytime each finishes
        if (--mCntAnimationsRunning < 1) {

            // are any text views still showing
            boolean dontResize = false;
            // Any visible filter label keeps the panel at its extended width.
            for (TextView textView : mTextViews) {
                if (textView.getVisibility() == View.VISIBLE) {
                    dontResize = true;
                    break;
                }
            }

            // resize
            if (!dontResize && mFilters != null) {

                // resize the scroll view
                ViewGroup.LayoutParams layoutParams = mScroll.getLayoutParams();
                // Both the scroll view and the list return to the standard filter width.
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.filter_width);
                mScroll.setLayoutParams(layoutParams);

                // resize linear layout
                layoutParams = mFilters.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.filter_width);
                mFilters.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Check if any filters are active and colour the spotlight by
     * passing a true or false to the clearFilterOverlay method
    */
    public void checkFiltersColor(){

        if(mInterface!=null){

            // only the first selected filter or the last unselected one changes the overlay
            if(mCntFiltersSelected == 0) {
                mInterface.clearFilterOverlay(true);
            }
            else if (mCntFiltersSelected == 1) {
                mInterface.clearFilterOverlay(false);
            }
        }
    }

    /**
     * Filters are populated and the return value for success or failure
     * is read. If success creates filter images, text, and click listener.
     * @param result "success" when the filters are ready to be shown
     */
    public void createFilters(String result) {

        // Rows are rebuilt only when the caller reports "success" and a filter list has been
        // received; any other result string leaves the current rows untouched.
        if(result.compareToIgnoreCase("success")==0&&mFiltersArray!=null) {

            // Remove the views that may be from loading
            mFilters.removeViews(0, mFilters.getChildCount());
            // Fresh view lists are created, so their indices match the new positions in
            // mFiltersArray.
            mTextViews = new ArrayList<TextView>();
            mImageViews = new ArrayList<ImageView>();

            if(mFiltersArray !=null) {
                int cnt = 0;
                try {
                    for (FiltersListItem item : mFiltersArray) {

                        View row = getActivity().getLayoutInflater().inflate(R.layout.filters_menu_item, null);

                        // Invoke the findViewById method on the inflated view
                        TextView textView = (TextView) row.findViewById(R.id.text_filter_name);
                        textView.setText(Html.fromHtml(mFiltersArray.get(cnt).getFilterCopy()));
                        Logg.e("mFiltersArray: "+ mFiltersArray.get(cnt).getFilterCopy());
                        // Add text views to the array
                        mTextViews.add(textView);

                        ImageView imageView = (ImageView) row.findViewById(R.id.image_filter_item);
                        imageView.setImageBitmap(mFiltersArray.get(cnt).getImageUnselected());
                        // Add image views to the array
                        mImageViews.add(imageView);

                        // Create the FilterOnClickListener, set its position
                        FilterOnClickListener filterClick = new FilterOnClickListener();
                        // The listener keeps this row's index, which matches the order of
                        // mFiltersArray, mTextViews and mImageViews. All three lists must stay
                        // aligned for clicks to hit the right filter.
                        filterClick.setPosition(cnt);
                        imageView.setOnClickListener(filterClick);

                        mFilters.addView(row);
                        // The row is inflated without a parent, so it only gets layout params
                        // after addView. The height is therefore applied after adding it.
                        if(row.getLayoutParams()!=null) {
                            ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
                            layoutParams.height = mRowHeight;
                            row.setLayoutParams(layoutParams);
                        }
                        cnt++;
                    }
                    if(mInterface !=null) {
                        mInterface.setDownloadedFiltersList(mFiltersArray, false);
                    }
                }
                catch(NullPointerException e){
                    if(mInterface !=null){
                        mInterface.setDownloadedFiltersList(mFiltersArray, true);
                    }
                }
            }
        }
    }

    /**
     * Loads the filters from the fuel finder api
     * and passes the result to ApiRecievedFilters
     */
    public void loadFilters() {

        // loads filters that are relevant to the selected region, and records the country and
        // language that they are loaded for
        mLoadedFiltersCountryId = ""+mAppSettings.getCountryId();
        mLoadedFiltersLanguageId = ""+mAppSettings.getLanguageLocale();
        String url = Constants.getUrl(mAppSettings.getCountry().getIso());
        // The filters are requested for the current country and language. The URL is chosen by the
        // country's ISO code.
        ApiHandler.loadFilters(url, mAppSettings.getCountryId(), mAppSettings.getLanguageId(),  mAppSettings.getCountry().getDescription(), getActivity(), new LoadFiltersCallback() {
            @Override
            public void success(ArrayList<FiltersListItem> list) {
                apiRecievedFilters(list);
            }

            @Override
            public void fail() {

            }
        });
    }

    /**
     * Sets the FiltersListItem with the passed in
     * array of filters from the fuel finder api.
     * @param filters the filters received from the api
     */
    public void apiRecievedFilters(ArrayList<FiltersListItem> filters) {

        // A null result is ignored, and the previously received list stays in place; the load may
        // be asked for again.
        if(filters==null) {
            mLoadedFiltersCountryId = null;
        }
        else {
            mFiltersArray = filters;
            mImageDownloadCount = 0;
            for(FiltersListItem filter : mFiltersArray) {
                filter.downloadImages(new ImageDownloader.Callback() {
                    @Override
                    public void downloadSuccesful(byte[] bytes) {
                        // add to the number of images loaded
                        mImageDownloadCount++;
                        // when all the images have loaded finally setup the filter icons
                        if(mImageDownloadCount>=mFiltersArray.size() && getActivity() != null){
                            // Download callbacks may arrive off the main thread, and views can
                            // only be built on the UI thread. Once the user has left there is
                            // nothing to build.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Creates the image views and click listeners for filters
                                    createFilters("success");
                                }
                            });

                        }
                    }

                    @Override
                    public void downloadFailed(String s) {
                        Log.e("TAG", "FAILED FOR : " + s);
                        // counted too, so the other filters still appear; this one has no image
                        downloadSuccesful(null);
                    }
                });
            }
        }
    }

    /**
     * Handles the animations and selection of filters that user has touched.
     */
    private class FilterOnClickListener implements View.OnClickListener {

        private int mPosition;// the row that was touched

        @Override
        public void onClick(View view) {
            // widen the filters list so the filter text fits
            if(mFilters!=null)
            {
                // The scroll view and the inner list are both resized, so that the content and its
                // container keep the same width.
                ViewGroup.LayoutParams layoutParams = mScroll.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.filter_width_extended);
                mScroll.setLayoutParams(layoutParams);

                layoutParams = mFilters.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.filter_width_extended);
                mFilters.setLayoutParams(layoutParams);
            }

            // notify the interface that filters event was fired
            // and to make changes to search filters list
            if(mFiltersArray !=null) {

                // Check if this FilterListItem is currently selected. Toggle
                boolean filterState = mFiltersArray.get(mPosition).isSelected();
                mFiltersArray.get(mPosition).setSelected(!filterState);
                mFiltersArray.get(mPosition).setAnimateTextIn(!filterState ? true : false);
                mFiltersArray.get(mPosition).setAnimateTextOut(filterState ? true : false);

                // Load the new filters list
                if(mInterface!=null) {
                    mInterface.onApplyFilters(mFiltersArray.get(mPosition));
                }
                // Keep track of the number of selected filters
                if (filterState) {
                    mInterface.flurry("Filter_Unselected");
                    // subtract the number of filters selected
                    mCntFiltersSelected--;
                    // decrement the number of filter animations if filter is unselected
                   decrementAnimationsRunning();
                }
                else {
                    mInterface.flurry("Filter_Selected");
                    // add the number of filters selected
                    mCntFiltersSelected++;
                    // increment the number of animations if filter is selected
                    mCntAnimationsRunning++;
                }

                if (mFiltersArray.get(mPosition).isSelected()) {

                    if(mFiltersArray.get(mPosition).isAnimateTextIn()){
                        // The slide-in starts only if the label is not already showing. This
                        // avoids starting a second animation for the same row.
                        if (mTextViews.get(mPosition).getVisibility() != View.VISIBLE) {
                            Animation animation;
                            animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_left_filter);
                            FilterAnimationListener animationListener = new FilterAnimationListener(mPosition);
                            animation.setAnimationListener(animationListener);
                            // setup animation and display the text view
                            mTextViews.get(mPosition).setVisibility(View.VISIBLE);
                            mTextViews.get(mPosition).startAnimation(animation);
                        }
                    }
                    else {
                        mTextViews.get(mPosition).clearAnimation();
                        // hide the text view
                        mTextViews.get(mPosition).setVisibility(View.GONE);
                    }

                    // update image view image to selected the filter
                    mImageViews.get(mPosition).setImageBitmap(mFiltersArray.get(mPosition).getImageSelected());
                }
                else {
                    mImageViews.get(mPosition).setImageBitmap(mFiltersArray.get(mPosition).getImageUnselected());

                }

                checkFiltersColor();
            }
        }

        /**
         * Get the position of the row tapped
         * @return the row position
         */
        public int getPosition() { return mPosition; }

        /**
         * Set the position of the row tapped
         * @param position the row position
         */
        public void setPosition(int position) { mPosition = position; }
    }

    /**
     * Handles animation events
     */
    private class FilterAnimationListener implements Animation.AnimationListener {
        private int mPosition;

        public FilterAnimationListener(int position) {
            mPosition = position;
        }
        @Override
        public void onAnimationEnd(Animation a) {
            if(mFiltersArray !=null) {
                mFiltersArray.get(getPosition()).setAnimateTextIn(false);
                mFiltersArray.get(getPosition()).setAnimateTextOut(false);
                // The label is hidden once its slide-in finishes, so the text shows only for the
                // length of the animation.
                mTextViews.get(getPosition()).setVisibility(View.GONE);

                // Each finished slide-in releases its count, and the last one to finish lets the
                // panel collapse.
                decrementAnimationsRunning();
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }

        public int getPosition() {
            return mPosition;
        }
    }

}
