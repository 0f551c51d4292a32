/*
 * Runs the onboarding and settings screen, where the user picks a country and a language, and
 * units too once configureSettings has run, before the map opens. onCreateView locks the
 * navigation drawer, binds the views, fills in their texts and calls refreshView. refreshView
 * shows the stored country and language titles, asks ApiHandler for the country's languages, and
 * through AppSettings callbacks replaces a stored language that is no longer valid with the
 * default one. onClick sends the unit switch to a unit change, the two pickers to mInterface, and
 * Find Fuel to a check that saves the onboarded flag and opens the map. onDestroyView registers
 * the chosen language and country for push notifications.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.interfaces.GetDefaultLanguageCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetLanguageCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadSettingsLangTaskCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;
import com.ralranex.fuelfinder_lib.ui.SwitchCompat;

import java.util.ArrayList;

public class OnboardFragment extends BaseFragment implements View.OnClickListener {

    private Button mFindFuel;
    private Button mSelectCountry;
    private Button mSelectLanguage;
    private TextView mDontUseWhileDriving;
    private TextView mTextLocation;
    private TextView mTextUnits;
    private TextView mTextLanguage;
    private SwitchCompat mSwitch;


    private final static String TAG = OnboardFragment.class.getName();
    /**
     * When true, the units label and switch are shown. It is set by configureSettings, which may
     * run before the views exist (applied in onCreateView) or after (applied directly).
     */
    private boolean mSettings;
    /**
     * Counts onCreateView calls for logging only; the post-increment makes the first logged value
     * 0.
     */
    private int mLoadTimes = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e(TAG, "COUNTR: " + mLoadTimes++);

        mInterface.lockNavigationDrawer();

        View onboardView = inflater.inflate(R.layout.onboard, container, false);

        mAppSettings = AppSettings.newInstance(getActivity());

        mDontUseWhileDriving = (TextView) onboardView.findViewById(R.id.dontDriveWarningOnboard);
        mTextLocation = (TextView) onboardView.findViewById(R.id.text_prefered_location);
        mTextUnits = (TextView) onboardView.findViewById(R.id.textUnits);
        mTextLanguage = (TextView) onboardView.findViewById(R.id.text_select_language);
        mSwitch = (SwitchCompat) onboardView.findViewById(R.id.switch_compat);
        // updateCopy writes to the four text views without null checks, so it may only run after
        // they are bound here.
        updateCopy();
        mSwitch.setOnClickListener(this);

        if (mSettings) {
            mTextUnits.setVisibility(View.VISIBLE);
            mSwitch.setVisibility(View.VISIBLE);
        } else {
            mTextUnits.setVisibility(View.GONE);
            mSwitch.setVisibility(View.GONE);
        }


        mSelectLanguage = (Button) onboardView.findViewById(R.id.selectLanguage);
        mSelectLanguage.setOnClickListener(this);

        mSelectCountry = (Button) onboardView.findViewById(R.id.button_country);
        mSelectCountry.setOnClickListener(this);

        mFindFuel = (Button) onboardView.findViewById(R.id.findFuel);

        mFindFuel.setText(Copy.getCopy("2302"));
        mFindFuel.setOnClickListener(this);


        // loadOnBoardingLangTask reads mAppSettings.getCountry() without a null check, so a
        // country must already be stored when this runs.
        refreshView();

        return onboardView;
    }


    /**
     * Returns this package's label, or "Unknown" when the package lookup throws
     * NameNotFoundException, which is swallowed.
     */
    public String getAppLable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        final String title = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
        return title;
    }

    @Override
    public void updateCopy() {
        super.updateCopy();
        mDontUseWhileDriving.setText(Copy.getCopy("2303"));
        mTextLocation.setText(Copy.getCopy("2300"));
        mTextLanguage.setText(Copy.getCopy("2301"));
        mTextUnits.setText(Copy.getCopy("4484"));
    }


    public void refreshView() {
        Log.e(TAG, "refreshings");
        // The null checks let refreshView run before onCreateView has bound the buttons; then only
        // the language requests below are made.
        if (mSelectCountry != null && mAppSettings.getCountry() != null) {
            Log.e(TAG, "refreshings setting country:" + mAppSettings.getCountry().getTitle());
            mSelectCountry.setText(mAppSettings.getCountry().getTitle());
        }

        if (mSelectLanguage != null && mAppSettings.getLanguage() != null) {

            Log.e(TAG, "refreshings setting language: " + mAppSettings.getLanguage().getTitle() + " is valid: " + mAppSettings.isValidLanguage());


            mSelectLanguage.setText(mAppSettings.getLanguage().getTitle());
        }

        // A null compareTo is passed through to apiRecievedLoadOnBoardingLangTask together with
        // the country id returned on success.
        loadOnBoardingLangTask(null);
        updateLanguage();
    }

    /**
     * Whenever the view is destroyed, the current language and country are registered for push
     * notifications and the menus are shown again.
     */
    public void onDestroyView() {
        super.onDestroyView();
        mInterface.registerPushNotificationLanguageAndCountry();
        mInterface.onShowMenus();
    }

    /**
     * Safe to call before or after onCreateView: the flag covers the first case, and the null
     * checks let the second case show the views at once.
     */
    public void configureSettings() {
        mSettings = true;
        if (mTextUnits != null) {
            mTextUnits.setVisibility(View.VISIBLE);
        }
        if (mSwitch != null) {
            mSwitch.setVisibility(View.VISIBLE);
        }
    }


    private void loadOnBoardingLangTask(final String compareTo) {
        Log.e("gonna try", "value, loadonboardlangtask");
        // When the fragment is detached nothing is requested, and a failed request is ignored
        // without feedback.
        if (getActivity() != null) {
            final String serverUrl = Constants.getUrl(mAppSettings.getCountry().getIso());
            ApiHandler.loadOnBoardingLangTask(serverUrl, mAppSettings.getCountry().getId(), compareTo, getActivity(),
                    new LoadSettingsLangTaskCallback() {
                        @Override
                        public void success(ArrayList<Language> result, int countryId) {

                            apiRecievedLoadOnBoardingLangTask(result, compareTo, countryId);

                        }

                        @Override
                        public void fail() {

                        }
                    });
        }
    }


    @Override
    public void onClick(View view) {
        Log.e(TAG, "clicking");
        // The switch's own onClick is called before its position is read. OFF maps to imperial and
        // ON to metric, and the early return keeps the other branches from running.
        if (view == mSwitch) {
            mSwitch.onClick(view);
            if (mSwitch.getPosition() == SwitchCompat.Position.OFF) {
                mInterface.flurry("Units_Changed_Imperial");
                mAppSettings.setUnits(Constants.Units.IMPERIAL);
            } else if (mSwitch.getPosition() == SwitchCompat.Position.ON) {
                mInterface.flurry("Units_Changed_Metric");
                mAppSettings.setUnits(Constants.Units.METRIC);
            }
            return;
        }
        if (view == mSelectLanguage) {
            mInterface.openLanguage(mAppSettings.getLanguage());
        } else if (view == mSelectCountry) {
            mInterface.openCountry(mAppSettings.getCountry());
        } else if (view == mFindFuel) {
            if (getActivity() == null || mInterface == null) {
                return;
            }
            // The stored titles equal the "select country" or "select language" resource strings,
            // compared case-insensitively, only while nothing has been picked; then a dialog is
            // shown and nothing is saved.
            if (mAppSettings.getCountry().getTitle()
                    .compareToIgnoreCase(getResources().getString(R.string.select_country)) == 0 || mAppSettings
                    .getLanguageTitle().compareToIgnoreCase(getResources().getString(R.string.select_language)) == 0) {
                showDialog(DialogBuilder.DialogType.COUNTRY_LANGUAGE_NOT_SELECTED);
            } else {

                // Units default to imperial when none were chosen, for example when the switch
                // stayed hidden because configureSettings never ran.
                if (mAppSettings.getUnits() == null) {
                    mAppSettings.setUnits(Constants.Units.IMPERIAL);
                }

                // The onboarded flag is set before the settings are written, so the flag is saved
                // together with them before the map opens.
                mAppSettings.setOnboarded(true);
                mAppSettings.writeDataToSharedPreferences();


                mAppSettings.getCurrentValidLanguageList();
                mInterface.openMap();
            }
        }
    }

    /**
     * Runs only when the language button is bound and a language is stored. Once the valid
     * language list has loaded, the stored language is checked against it.
     */
    public void updateLanguage() {
        if (mSelectLanguage != null) {
            Log.d("TAG", "apireceivedcopy maybe here!!!" + mAppSettings.getLanguageTitle());

            if (mAppSettings.getLanguage() != null) {
                Log.e(TAG, "refreshings setting language: " + mAppSettings.getLanguage().getTitle() + "is valid: " + mAppSettings
                        .isValidLanguage());

                mAppSettings.getCurrentValidLanguageListWithCallback(new GetLanguageCallback() {


                    @Override
                    public void languageSuccess(ArrayList<Language> result) {
                        if (!mAppSettings.isValidLanguage()) {
                            // For an invalid language, the default is fetched, stored and shown,
                            // then pullCopyFromFragment reloads the texts; a failure is only
                            // logged and the old language stays.
                            mAppSettings.getDefaultLanguageWithCallback(new GetDefaultLanguageCallback() {
                                @Override
                                public void success() {
                                    Log.e("TAG", "Load up new language");
                                    mAppSettings.setLanguage(mAppSettings.getDefaultLanguage());
                                    mSelectLanguage.setText(mAppSettings.getLanguage().getTitle());
                                    mInterface.pullCopyFromFragment();
                                }

                                @Override
                                public void fail(String errorResponse) {

                                    Log.e("TAG", "FAULINGING: " + errorResponse);
                                }
                            });


                        } else {

                            mAppSettings.setLanguage(mAppSettings.getLanguage());
                            // A valid language is kept, and only the button title is refreshed
                            // from it.
                            mSelectLanguage.setText(mAppSettings.getLanguage().getTitle());

                        }
                    }

                    @Override
                    public void fail(String errorMessage) {

                    }
                });


            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

    }
}
