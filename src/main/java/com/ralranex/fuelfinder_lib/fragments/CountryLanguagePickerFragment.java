/*
 * A fragment showing a scrolling picker of countries or languages, with the mode set by
 * setCountryLanguage before the view is created. initializeAdapter adds five blank pad rows, loads
 * the list through AppSettings callbacks, sorts it, and finishInitializingAdapter adds five more
 * pad rows and attaches the adapter. Scroll callbacks keep mTopElement equal to the first visible
 * position. PickerAdapter.getView uses that position to size and animate each row, so rows grow
 * toward the centre of the visible window and shrink after it. Tapping a real entry saves it in
 * AppSettings, refreshes other screens through mInterface and pops the back stack.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.interfaces.GetCountryCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetLanguageCallback;

import java.util.ArrayList;
import java.util.Comparator;

public class CountryLanguagePickerFragment extends BaseFragment implements AbsListView.OnScrollListener{
    public enum CountryLanguage {
        COUNTRY,
        LANGUAGE
    }

    /**
     * CENTER is both the offset of the highlighted row from the top visible row and the number of
     * pad rows added at each end. TOTAL_NUMBER is the size of the sizing window.
     */
    private static final int CENTER = 5;
    private static final int TOTAL_NUMBER = 10;
    private static final String LOG_TAG = "country/lang picker";

    /**
     * A rotation rebuilds and reloads the whole list. It also turns on scroll tracking without
     * waiting for a first scroll.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        int orientation = getResources().getConfiguration().orientation;
        String rotationString = Integer.toString(orientation);
        Log.d(LOG_TAG, rotationString);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(LOG_TAG, "portrait");
        }
        else  {
            Log.d(LOG_TAG, "landscape");
        }
        mAllowScroll = true;
        super.onConfigurationChanged(newConfig);

        initializeAdapter();
    }


    /**
     * Indicate that an element is changing position
     */
    public enum Dir {
        UP,
        DOWN
    }

    private ListView mListPicker;
    private ProgressBar mProgress;
    private CountryLanguage mCountryLanguage;
    private String mGuessObject = "";
    private PickerAdapter mPickerAdapter;
    /**
     * First visible list position, as read by getView to work out each row's offset in the window.
     */
    private int mTopElement;
    /**
     * Keeps onScroll from moving mTopElement until the user starts scrolling or the configuration
     * changes.
     */
    private boolean mAllowScroll;
    /**
     * Full display height in pixels, the base for every row height.
     */
    private int mHeight;

    /**
     * Base row height as a fraction of display height. For example, 1920 px gives 95.04 px.
     */
    private static final double PERCENTAGE = .0495;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppSettings = AppSettings.newInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_language_picker, container, false);

        mListPicker = (ListView) view.findViewById(R.id.list_picker);
        mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
        mTopElement = 0;
        // Scroll tracking stays off until the first non-idle scroll state.
        mAllowScroll = false;

        initializeAdapter();

        return view;
    }

    /**
     * The old adapter is cleared and replaced. The five leading pad rows are already in it when
     * the loaded items are sorted, so their final place follows the comparator.
     */
    public void initializeAdapter() {
         if (mPickerAdapter != null) {
            mPickerAdapter.clear();
            mPickerAdapter = null;
        }
        mPickerAdapter = new PickerAdapter((ApplicationEntryActivity) getActivity());

        paddAdapter(CENTER);

        // Check if we need to get the country list or language list
        Log.e("tag", "mCountries: " + (mAppSettings.getCountryList() == null) + ", mLanguages: " + (mAppSettings.getCountryId() == 0) + ", mCountryLanguage: " + mCountryLanguage);
        Log.e("TAG", "organic: " + mAppSettings.getCountryId());
         // If the mode was never set, neither branch runs: the adapter holds only pad rows and is
         // never attached.
         if (mCountryLanguage == CountryLanguage.COUNTRY)  {


             mAppSettings.getCountryListWithCallback(new GetCountryCallback() {
                 @Override
                 public void countrySuccess(ArrayList<Country> alCountries) {

                     // Reads the list back from mAppSettings rather than from the callback
                     // argument.
                     for (Country country : mAppSettings.getCountryList()) {
                         mPickerAdapter.add(country);
                     }
                     mPickerAdapter.sort(Country.CountryComparator);

                     mProgress.setVisibility(View.GONE);
                     finishInitializingAdapter();

                 }

                 @Override
                 public void fail(String error) {

                 }
             });
        } else if (mCountryLanguage == CountryLanguage.LANGUAGE)  {


             mAppSettings.getCurrentValidLanguageListWithCallback(new GetLanguageCallback() {
                 @Override
                 public void languageSuccess(ArrayList<Language> languages) {
                     Log.e("tag", "loading langs" + mAppSettings);
                     for (Language lang : mAppSettings.getCurrentValidLanguageList()) {
                         mPickerAdapter.add(lang);
                     }
                     mPickerAdapter.sort(Language.LanguageComparator);

                     mProgress.setVisibility(View.GONE);
                     finishInitializingAdapter();

                 }

                 // On a language load failure, the picker is still finished and shows only pad
                 // rows.
                 @Override
                 public void fail(String error) {
                     mProgress.setVisibility(View.GONE);
                     finishInitializingAdapter();
                 }
             });
        }
    }

    private AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The first five and last five positions are pad rows. For example, with 30 items only
            // positions 5 to 24 select anything.
            if ((position >= 5) && (position < (mPickerAdapter.getCount() - 5))) {

                // Are we populating countries?
                if (mCountryLanguage == CountryLanguage.COUNTRY) {
                    // Stores the chosen title as the guess used by makeSelection.
                    mGuessObject = ((Country) mPickerAdapter.getItem(position)).getTitle();
                    if (mInterface != null) {
                        mInterface.flurry("Select_Country");
                        Log.e("TAG", "I selected something: country");
                        mAppSettings.setCountry((Country) mPickerAdapter.getItem(position));
                        mInterface.refreshOnboard();
                        mInterface.refreshSettingsFragmentView();
                    }
                }

                // Are we populating languages?
                if (mCountryLanguage == CountryLanguage.LANGUAGE) {
                    if (mInterface != null) {
                        mInterface.flurry("Select_Language");

                        // Compares references, so a different Language object with the same
                        // content counts as a change.
                        if (mAppSettings.getLanguage() != ((Language) mPickerAdapter.getItem(position))) { // Check that we're not exiting without making a change

                            mAppSettings.setLanguage((Language) mPickerAdapter.getItem(position));

                            mInterface.pullCopyFromFragment();

                            mInterface.refreshOnboard();
                        }
                        else {
                            Log.e("TAG", "THEY ARE EQUAL SO I AM LAZY");
                        }

                    }
                }
                Log.e("TAG", "go ahead and pop");
                // Pops after any real selection, even one that changed nothing.
                getActivity().getSupportFragmentManager().popBackStack();
            }
            // Runs on every click, including clicks on pad rows.
            mInterface.registerPushNotificationLanguageAndCountry();

        }
    };

    private void finishInitializingAdapter() {

        // Trailing pad rows are added after sorting, so they stay at the end.
        paddAdapter(CENTER);


        mListPicker.setOnItemClickListener(mAdapterClickedHandler);
        mListPicker.setOnScrollListener(this);
        mListPicker.setAdapter(mPickerAdapter);

        // The height is read from the system display metrics, the whole screen in pixels, not from
        // the list's own size. A list that arrives after the user has left has no activity.
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay();
        }
        // Taken from the system display metrics, so it is the whole screen height rather than the
        // list's own height.
        mHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        Log.e("alksdjf;a", String.valueOf(mHeight));

        mPickerAdapter.setNotifyOnChange(true);

        mListPicker.clearFocus();
        // Runs after the list has been laid out. It resets the window to the top and shows the
        // first row.
        mListPicker.post(new Runnable() {
            @Override
            public void run() {
                mTopElement = 0;
                mListPicker.setSmoothScrollbarEnabled(true);
                mListPicker.setSelection(0);
            }
        });
    }

    public void setGuess(String country) {
        mGuessObject = country;
    }

    @SuppressWarnings("unused")
    private int makeSelection() {

        if ((mGuessObject != null) && (mGuessObject != "") && (mPickerAdapter != null)) {
            for (int i = 0; i < mPickerAdapter.getCount(); i++) {
                if ((mAppSettings.getCountryList() != null) && (mCountryLanguage == CountryLanguage.COUNTRY)) {
                    String tempcountry = ((Country) mPickerAdapter.getItem(i)).getTitle();
                    if (tempcountry != null) {
                        if (((Country) mPickerAdapter.getItem(i)).getTitle().compareToIgnoreCase(mGuessObject) == 0) {
                            mTopElement = i - 5;
                            return (i < TOTAL_NUMBER) ? i - 5 : i - 5;
                        }
                    }
                } else if ((mAppSettings.getCurrentValidLanguageList() != null) && (mCountryLanguage == CountryLanguage.LANGUAGE)) {
                    String temp = ((Language) mPickerAdapter.getItem(i)).getTitle();
                    if (temp != null) {
                        if (((Language) mPickerAdapter.getItem(i)).getTitle().compareToIgnoreCase(mGuessObject) == 0) {
                            mTopElement = i - 5;
                            return (i < TOTAL_NUMBER) ? i - 5 : i - 5;
                        }
                    }
                }
            }
        }
        mTopElement =0;
        return 0;
    }

    /**
     * Adds num untitled items of the current type. With no mode set, they are Country objects.
     */
    private void paddAdapter(int num) {
        for (int i=0;i<num;i++) {
            if (mPickerAdapter != null) {
                if (mCountryLanguage == CountryLanguage.LANGUAGE) {
                    mPickerAdapter.add(new Language());
                } else {
                    mPickerAdapter.add(new Country());
                }
            }
        }
    }

    public void setCountryLanguage(CountryLanguage cl) {
        mCountryLanguage = cl;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
       // Redraws the rows only when the first visible position actually changed, so row sizes
       // follow the scroll.
       if ((mTopElement != firstVisibleItem) && (mAllowScroll == true)){
            mTopElement = firstVisibleItem;
            mPickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The first drag or fling turns on onScroll tracking and redraws the rows.
        if (scrollState != SCROLL_STATE_IDLE) {
            mAllowScroll = true;
            mPickerAdapter.notifyDataSetChanged();
        }
    }

    private class PickerAdapter extends ArrayAdapter<Object> {

        /**
         * mLastTop and mDir record the previous top position and the scroll direction, which picks
         * the animation pivot.
         */
        private int mLastTop = 5;
        private Dir mDir = Dir.DOWN;

        @Override
        public void sort(Comparator<? super Object> comparator) {
            if (mCountryLanguage == CountryLanguage.LANGUAGE) {
                super.sort(Language.LanguageComparator);
            }
            else if (mCountryLanguage == CountryLanguage.COUNTRY) {
                super.sort(Country.CountryComparator);
            }
        }

        public PickerAdapter(ApplicationEntryActivity a) {
            super(a, R.layout.country_language_picker_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();

            // A larger top position means the content moved up, so rows use the UP pivots.
            if (mLastTop != mTopElement) {
                if (mLastTop < mTopElement) {
                    mDir = Dir.UP;
                } else {
                    mDir = Dir.DOWN;
                }
                mLastTop = mTopElement;
            }

            // Views are inflated once and reused; recycled views carry their holder in the tag.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.country_language_picker_row, parent, false);

                holder.pTextPicker = (TextView) convertView.findViewById(R.id.text_picker);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With no mode set, the row shows an empty string.
            String object = "";
            if (mCountryLanguage == CountryLanguage.COUNTRY)  {
                object = ((Country) getItem(position)).getTitle();
            }
            else if (mCountryLanguage == CountryLanguage.LANGUAGE)  {
                object = ((Language) getItem(position)).getTitle();
            }


            holder.pTextPicker.setText(object);

            // Rows grow towards the centre row and shrink again below it
            double height = (mHeight - (mHeight * 0)) * PERCENTAGE;
            // pos is the row's place in the visible window. With base height h, positions 3, 4, 5,
            // 6 and 7 get 2h, 3h, 4h, 3h and 2h. Every other position, including negative ones,
            // keeps h. For example, with a 1920 px display the centre row is about 380 px.
            int pos = position - mTopElement;

            if ((pos > 2) && (pos <= CENTER)) {
                height = height * (pos - 1);
            }
            if ((pos > CENTER) && (pos < (TOTAL_NUMBER - 2))) {
                height = height * (TOTAL_NUMBER - (pos + 1));
            }

            // Only the centre slot gets the highlight colour.
            if ((pos == CENTER)){
                holder.pTextPicker.setTextColor(getResources().getColor(R.color.gradient_end_color));
            }else{
                holder.pTextPicker.setTextColor(getResources().getColor(R.color.gradient_text_color));
            }

            float scale = 0;
            // Ratio of the row's current height to its new height. Animating from it to 1 makes
            // the row appear to keep its old size and then ease into the new one. A row not laid
            // out yet has height 0, so it scales up from nothing.
            scale = (float)(holder.pTextPicker.getHeight() / height);

            float pivotY1 = 0, pivotY2 = 0;
            // With UP, shrinking rows pivot at the top and growing rows at the bottom. With DOWN,
            // this is reversed.
            if (mDir == Dir.UP) {
                pivotY1 = 0;
                pivotY2 = 1;
            } else {
                pivotY1 = 1;
                pivotY2 = 0;
            }

            // Rows inside the window animate to their new height; the others lose any animation.
            if ((pos > 2) && (pos < (TOTAL_NUMBER - 2))) {

                Log.e(LOG_TAG, "10 " + holder.pTextPicker.getHeight() + " " + height);

                if (holder.pTextPicker.getHeight() > height) {
                    Log.e(LOG_TAG, "11");
                    ScaleAnimation sAnim = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY1);

                    sAnim.setDuration(200);
                    // The interpolator is set only on API levels up to GINGERBREAD.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD)
                        sAnim.setInterpolator(getActivity(), android.R.interpolator.accelerate_decelerate);

                    holder.pTextPicker.startAnimation(sAnim);
                } else if (holder.pTextPicker.getHeight() < height) {
                    Log.e(LOG_TAG, "12");
                    ScaleAnimation sAnim = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY2);

                    sAnim.setDuration(200);
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD)
                        sAnim.setInterpolator(getActivity(), android.R.interpolator.accelerate_decelerate);
                    holder.pTextPicker.startAnimation(sAnim);
                }
            }
            else {
                Log.e(LOG_TAG, "13");
                holder.pTextPicker.clearAnimation();
            }

            // Text size is half the row height minus 20 px. For example, a 380.16 px row gets
            // (int)190.08 − 20 = 170 px.
            holder.pTextPicker.setHeight((int) height);
            holder.pTextPicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (height / 2) - 20));
            mPickerAdapter.notifyDataSetChanged();

            return convertView;
        }

        private class ViewHolder {

            private TextView pTextPicker;
        }

    }
}
