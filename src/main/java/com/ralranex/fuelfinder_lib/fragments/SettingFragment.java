/*
 * Runs the settings screen, which shows and edits the country, language, units, push and sound
 * options held in the shared mAppSettings object. onCreateView binds every view, makes this
 * fragment the click listener for all of them, and then calls updateCopy and refreshView; onResume
 * runs refreshView again. The language is checked against a list fetched through callbacks and is
 * replaced by the default language if it is no longer valid. onClick toggles settings or opens
 * pickers and web pages. onStop compares the country and language saved in shared preferences with
 * the current ones, and if they differ it resets filters, moves to the country, saves and
 * re-registers push.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.Logg;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment implements View.OnClickListener{

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String TAG = SettingFragment.class.getName();

    private TextView mHeaderCountry;
    private TextView mSelectCountry;
    private TextView mHeaderLanguage;
    private TextView mSelectLanguage;
    private TextView mHeaderUnits;
    private TextView mUnits;
    private TextView mHeaderPush;
    private TextView mPush;
    private TextView mHeaderSounds;
    private TextView mSounds;
    private TextView mTerms;
    private TextView mPrivacy;

    /**
     * These are custom two-state switches; each exposes its own on and off buttons, which are kept
     * in the fields below.
     */
    private SwitchCompat mSwitchPush;
    private SwitchCompat mSwitchSound;
    private Button mPushOn;
    private Button mPushOff;
    private Button mSoundOn;
    private Button mSoundOff;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * mAppSettings must be assigned and every view must be found before updateCopy and refreshView
     * run, because both read the settings and write into these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // mAppSettings is not declared in this class; it is inherited from BaseFragment, and later
        // callbacks and onStop rely on it being set here.
        mAppSettings = AppSettings.newInstance(getActivity());
        mHeaderCountry = (TextView) view.findViewById(R.id.text_header_country);
        mSelectCountry = (TextView) view.findViewById(R.id.text_country);
        mSelectCountry.setOnClickListener(this);
        mHeaderLanguage = (TextView) view.findViewById(R.id.text_header_language);
        mSelectLanguage = (TextView) view.findViewById(R.id.text_language);
        mSelectLanguage.setOnClickListener(this);
        mHeaderUnits = (TextView) view.findViewById(R.id.text_header_units);
        mUnits = (TextView) view.findViewById(R.id.text_units);
        mHeaderPush = (TextView) view.findViewById(R.id.text_header_push);
        mPush = (TextView) view.findViewById(R.id.text_push);
        mPush.setOnClickListener(this);
        mHeaderSounds = (TextView) view.findViewById(R.id.text_header_sounds);
        mSounds = (TextView) view.findViewById(R.id.text_sounds);
        mSounds.setOnClickListener(this);
        mTerms = (TextView) view.findViewById(R.id.text_terms);
        mTerms.setOnClickListener(this);
        mUnits.setOnClickListener(this);

        mPrivacy = (TextView) view.findViewById(R.id.text_privacy);
        mPrivacy.setOnClickListener(this);

        mSwitchPush = (SwitchCompat) view.findViewById(R.id.switch_compat_push);
        mSwitchSound = (SwitchCompat) view.findViewById(R.id.switch_compat_sound);

        mSwitchPush.setOnClickListener(this);
        mSwitchSound.setOnClickListener(this);

        // The inner on and off buttons get this listener too, so onClick can tell a tap on a
        // button from a tap on the switch body.
        mPushOn = mSwitchPush.getOnButton();
        mPushOff = mSwitchPush.getOffButton();
        mPushOn.setOnClickListener(this);
        mPushOff.setOnClickListener(this);

        mSoundOn = mSwitchSound.getOnButton();
        mSoundOff = mSwitchSound.getOffButton();
        mSoundOn.setOnClickListener(this);
        mSoundOff.setOnClickListener(this);

        mInterface.setActionBarTitle(String.valueOf(Copy.getCopy("4449")));

        Log.d(TAG, "get title is most available 1" + Copy.getCopy("4449")+ mInterface.getActionBarTitle());

        if(getTitle() != null){
            Log.d(TAG, "get title is most available 2" + Copy.getCopy("4449"));
        }

        updateCopy();

        refreshView();

        return view;
    }

    /**
     * Rewrites every fixed label from the Copy lookup so the current language shows. It ends with
     * updateUnits, so the value texts and switch positions also follow the settings.
     */
    @Override
    public void updateCopy(){
        Log.d(TAG, "this is in the settings" + mAppSettings.getLanguageTitle());
        mHeaderCountry.setText(Copy.getCopy("4481"));
        mHeaderLanguage.setText(Copy.getCopy("4482"));
        mHeaderPush.setText(Copy.getCopy("8451"));
        mHeaderSounds.setText(Copy.getCopy("8452"));
        // The units header joins two copy entries with " / ".
        mHeaderUnits.setText(Copy.getCopy("4660") + " / " + Copy.getCopyString("4661"));

        mUnits.setText(Copy.getCopy("4660"));
        mTerms.setText(Copy.getCopy("914"));
        mPrivacy.setText(Copy.getCopy("915"));

        // If getTitle returns a non-null value, that title finally replaces the one just set from
        // copy.
        setTitle(Copy.getCopyString("4449"));
        mInterface.setActionBarTitle(String.valueOf(Copy.getCopy("4449")));

        if(getTitle() != null){
            mInterface.setActionBarTitle(getTitle());
        }

        updateUnits();

    }

    /**
     * Starts the language-list request with no selected language, shows the country title when a
     * country is set, and then checks the language.
     */
    public void refreshView(){

        loadOnBoardingLangTask(null);

        Log.e(TAG, "refreshings");
        if(mSelectCountry != null && mAppSettings.getCountry() != null){
            Log.e(TAG, "refreshings setting country:" + mAppSettings.getCountry().getTitle());
            mSelectCountry.setText(mAppSettings.getCountry().getTitle());
        }

        updateLanguage();
    }

    /**
     * Does nothing until the view exists and a language is set. The valid-language list arrives
     * through a callback. If the current language is no longer valid, the default is fetched and
     * stored; otherwise the current one is kept. A failure in either request leaves the label
     * unchanged.
     */
    public void updateLanguage(){
        if(mSelectLanguage != null){
            Log.d("TAG", "apireceivedcopy maybe here!!!" + mAppSettings.getLanguageTitle());


            if(mAppSettings.getLanguage() != null) {
                Log.e(TAG, "refreshings setting language: " + mAppSettings.getLanguage().getTitle() + "is valid: " + mAppSettings.isValidLanguage());
                mAppSettings.getCurrentValidLanguageListWithCallback(new GetLanguageCallback() {
                    @Override
                    public void languageSuccess(final ArrayList<Language> languages) {
                        //first check to see if we are valid, if not reload and pick the default.
                        if (!mAppSettings.isValidLanguage()) {

                            mAppSettings.getDefaultLanguageWithCallback(new GetDefaultLanguageCallback() {
                                @Override
                                public void success() {
                                    Log.e("TAG", "Load up new language");
                                    mAppSettings.setLanguage(mAppSettings.getDefaultLanguage());
                                    mSelectLanguage.setText(mAppSettings.getLanguage().getTitle());
                                    // Asks the host to reload copy, so the screen's texts switch
                                    // to the newly chosen default language.
                                    mInterface.pullCopyFromFragment();
                                }

                                @Override
                                public void fail(String message) {
                                    Log.e("TAG", "FAULINGING: " + message);
                                }
                            });
                        } else {
                            // The current language is still valid, so it is kept and its title is
                            // shown.
                            mAppSettings.setLanguage(mAppSettings.getLanguage());
                            mSelectLanguage.setText(mAppSettings.getLanguage().getTitle());
                        }
                    }

                    @Override
                    public void fail(String message) {

                    }
                });

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Despite the name, this also sets the push and sound texts and their switch positions.
     * Imperial units show the first units entry; any other unit shows the second. A switch is
     * moved only when its position disagrees with the setting, so repeated calls change nothing.
     */
    private void updateUnits(){
        mUnits.setText(mAppSettings.getUnits().toString().compareToIgnoreCase(Constants.Units.IMPERIAL.toString()) == 0 ? Copy.getCopy("4660") : Copy.getCopy("4661"));
        mPush.setText(mAppSettings.isPushEnabled() == false ? Copy.getCopy("8454") : Copy.getCopy("8453"));

        Logg.e("pushed enabled: " + mAppSettings.isPushEnabled());

        mSounds.setText(mAppSettings.isSoundEnabled() == false ? Copy.getCopy("8454") : Copy.getCopy("8453"));

        // Each of these four checks brings one switch into line with its saved flag.
        if (!mAppSettings.isPushEnabled() && mSwitchPush.getPosition() == SwitchCompat.Position.ON) {
            mSwitchPush.setPosition(SwitchCompat.Position.OFF);
        }

        if (mAppSettings.isPushEnabled() && mSwitchPush.getPosition() == SwitchCompat.Position.OFF) {
            mSwitchPush.setPosition(SwitchCompat.Position.ON);
        }

        if (!mAppSettings.isSoundEnabled() && mSwitchSound.getPosition() == SwitchCompat.Position.ON) {
            mSwitchSound.setPosition(SwitchCompat.Position.OFF);
        }

        if (mAppSettings.isSoundEnabled() && mSwitchSound.getPosition() == SwitchCompat.Position.OFF) {
            mSwitchSound.setPosition(SwitchCompat.Position.ON);
        }
    }

    @Override
    public void onClick(View v) {
        // Branches on which view was tapped, compared by reference against the fields bound in
        // onCreateView.
        if(v == mUnits){
            // Metric becomes imperial; any other value becomes metric. For example, IMPERIAL flips
            // to METRIC.
            if(mAppSettings.getUnits().toString().compareToIgnoreCase(Constants.Units.METRIC.toString()) == 0){
                mAppSettings.setUnits(Constants.Units.IMPERIAL);
            } else {
                mAppSettings.setUnits(Constants.Units.METRIC);
            }
            updateUnits();
            mAppSettings.writeDataToSharedPreferences();
        } else if (v == mSelectCountry) {
            // The country's title is copied into its description before the picker opens; onStop
            // compares the stored description with this value.
            if(mAppSettings.getCountry() != null){
                mAppSettings.getCountry().setDescription(mAppSettings.getCountry().getTitle());
            }
            mInterface.openCountry(mAppSettings.getCountry());
        } else if(v == mSelectLanguage) {
            mInterface.openLanguage(mAppSettings.getLanguage());
        } else if (v == mTerms) {
            mInterface.openTermsWebView("http://"+Constants.getServer(mAppSettings.getCountry().getTitle()) + "/" + (mAppSettings.getLanguage().isDefaultLanguage() ? "" : mAppSettings.getLanguage().getIso().substring(0,2) + "/") + "terms-app?hideTopNav=yes");
            mInterface.hideActionBar();
            // Calling onStop here runs the same country and language change check that runs when
            // the fragment stops.
            this.onStop();
        } else if (v == mPrivacy) {
            mInterface.openTermsWebView("http://"+Constants.getServer(mAppSettings.getCountry().getTitle()) + "/" + (mAppSettings.getLanguage().isDefaultLanguage() ? "" : mAppSettings.getLanguage().getIso().substring(0,2) + "/") + "privacy-cookie-policy?hideTopNav=yes");
            mInterface.hideActionBar();
            this.onStop();
        } else if(v == mPush || v == mSwitchPush || v == mPushOff || v == mPushOn){
            // Flips the push flag whichever of the four push views was tapped.
            mAppSettings.setPushEnabled(mAppSettings.isPushEnabled() == false ? Constants.OnOff.ON : Constants.OnOff.OFF);

            if (v == mPushOff || v == mPushOn) {
                // A tap on an inner button is passed to the switch's own handler; updateUnits then
                // aligns the switch with the flipped flag.
                mSwitchPush.onClick(v);
            }

            updateUnits();
            // Push registration is sent again with the current language and country after the
            // toggle.
            mInterface.registerPushNotificationLanguageAndCountry();
            mAppSettings.writeDataToSharedPreferences();
        } else if(v == mSounds || v == mSwitchSound || v == mSoundOff || v == mSoundOn){
            // Sound follows the same flip, forward and save steps as push, but does not
            // re-register push.
            mAppSettings.setSoundEnabled(mAppSettings.isSoundEnabled() == false ? Constants.OnOff.ON : Constants.OnOff.OFF);

            if (v == mSoundOff || v == mSoundOn) {
                mSwitchSound.onClick(v);
            }

            updateUnits();
            mAppSettings.writeDataToSharedPreferences();
        }
    }

    /**
     * Skipped when the fragment has no activity. Otherwise it needs a non-null country, whose ISO
     * code picks the server URL and whose id is sent. On success the result goes to the inherited
     * apiRecievedLoadOnBoardingLangTask; on failure nothing happens.
     */
    private void loadOnBoardingLangTask(final String selectedLanguage) {
        Log.e("gonna try", "value, loadonboardlangtask");
        if (getActivity() != null) {

            String server = Constants.getUrl(mAppSettings.getCountry().getIso());
            ApiHandler.loadOnBoardingLangTask(server, mAppSettings.getCountry().getId(), selectedLanguage, getActivity(), new LoadSettingsLangTaskCallback() {
                @Override
                public void success(ArrayList<Language> result, int countryId) {
                    apiRecievedLoadOnBoardingLangTask(result, selectedLanguage, countryId);
                }

                @Override
                public void fail() {
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reads the last saved country and language, each stored as a JSON string in the private
        // "gffus" preferences.
        SharedPreferences settings = getActivity().getSharedPreferences("gffus", Context.MODE_PRIVATE);

        String currentCountryString = settings.getString("country", null);
        String currentLanguageString = settings.getString("language", null);

        Log.e("testingStettings", "onstop is called");

        try {
            // Reduces the stored country to its description and the stored language to its English
            // name, or to "" when that key is missing. If parsing throws, the variables keep
            // whatever values they held at that point.
            JSONObject countryObj = new JSONObject(currentCountryString);

            if (countryObj.has("description")) {
                currentCountryString = countryObj.getString("description");
            } else {
                currentCountryString = "";
            }

            JSONObject langObj = new JSONObject(currentLanguageString);
            if (langObj.has("en_name")) {
                currentLanguageString = langObj.getString("en_name");
            }
            else {
                currentLanguageString = "";
            }

            Logg.e("langObj: " + langObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Case is ignored in the comparison, so a stored "France" matches a current "france" and
        // nothing is done. Any difference in country or language triggers the steps below.
        if (currentCountryString.compareToIgnoreCase(mAppSettings.getCountry().getDescription()) != 0 || currentLanguageString.compareToIgnoreCase(mAppSettings.getLanguage().getEnName()) != 0) {
            mInterface.resetFilters();

            //jump to the selected country
            mInterface.moveToCurrentSelectedCountry();

            // Saving only after the comparison ensures it was made against the previously stored
            // values.
            mAppSettings.writeDataToSharedPreferences();

            Logg.e("onStop in SettingsFragment. Country or Language changed");

            mInterface.registerPushNotificationLanguageAndCountry();
        }
    }
}
