/*
 * Asks the user to accept the terms of service and the license agreement before going on, and
 * records that acceptance. When the view is created, it locks the navigation drawer, fills all
 * text through updateCopy and restores both checkboxes from private shared preferences. Accept,
 * with both boxes checked, commits three booleans and calls mInterface.accepted; otherwise it
 * shows a dialog. The underlined link texts open a web view at an address built from the country's
 * server and the two-letter language. onResume runs updateCopy again so the text follows the
 * current copy.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;

public class TermsOfServiceFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Checkbox states are restored from preferences and read when Accept is pressed.
     */
    private CheckBox mTerms;
    private CheckBox mEula;
    private Button mAccept;
    /**
     * Clickable link text beside its checkbox; it opens the terms page rather than toggling the
     * box.
     */
    private TextView mTextTerms;
    private TextView mDontUseWhileDriving;


    private TextView mTextEula;
    private TextView mTextTermsGerman;
    private TextView mTextEulaGerman;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terms_of_service_fragment,
                container, false);
        mAppSettings = AppSettings.newInstance(getActivity());

        // Locks the drawer while this screen is shown; nothing in this class unlocks it.
        mInterface.lockNavigationDrawer();
        mTerms = (CheckBox) view.findViewById(R.id.terms_of_service);
        mEula = (CheckBox) view.findViewById(R.id.eula);
        mAccept = (Button) view.findViewById(R.id.button_accept);
        mTextTerms = (TextView) view.findViewById(R.id.text_terms_of_service);
        mTextEula = (TextView) view.findViewById(R.id.text_eula);
        mDontUseWhileDriving = (TextView) view
                .findViewById(R.id.dont_drive_warning);
        
        mTextEulaGerman = (TextView) view.findViewById(R.id.text_eula_german);
        mTextTermsGerman = (TextView) view.findViewById(R.id.text_terms_of_service_german);

        updateCopy();

        mEula.setOnClickListener(this);
        mTextEula.setOnClickListener(this);
        mTerms.setOnClickListener(this);
        mTextTerms.setOnClickListener(this);
        mAccept.setOnClickListener(this);
        mTerms.setText(mTerms.getText());
        SharedPreferences settings = getActivity().getSharedPreferences("gffus", Context.MODE_PRIVATE);
        // Both default to false, so the boxes start unchecked until an acceptance has been
        // committed.
        mTerms.setChecked(settings.getBoolean("tosAccepted", false));
        mEula.setChecked(settings.getBoolean("eulaAccepted", false));

        // Accept is always enabled; whether both boxes are checked is tested on click.
        mAccept.setEnabled(true);


        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        updateCopy();
    }

    @Override
    public void updateCopy() {
        // Both checkboxes get the same copy key, and the link texts beside them carry the
        // different labels, underlined after a non-breaking space.
        mTerms.setText(Copy.getCopy("4471"));
        mEula.setText(Copy.getCopy("4471"));
        mTextTerms.setText(Html.fromHtml("&nbsp;<u>" + Copy.getCopy("914")
                + "</u>"));
        mTextEula.setText(Html.fromHtml("&nbsp;<u>" + Copy.getCopy("915")
                + "</u>"));
        mAccept.setText(Copy.getCopy("4474"));
        mDontUseWhileDriving.setText(Copy.getCopy("2303"));
        mTextEulaGerman.setText(Copy.getCopy("8426"));
        mTextTermsGerman.setText(Copy.getCopy("8426"));
    }

    @Override
    public void onClick(View v) {
        Log.d("TOS", "On click has fired " + mAppSettings.getLanguage().getIso());
        String lang = mAppSettings.getLanguage().getIso();
        // Keeps only the first two characters, so an ISO value like "de_DE" becomes "de"; shorter
        // values are used as they are.
        if (lang.length() > 2){
            lang = lang.substring(0,2);
        }
        if (v == mAccept) {
            if (mEula.isChecked() && mTerms.isChecked()) {
                SharedPreferences settings = getActivity().getSharedPreferences("gffus", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("tosAccepted",mTerms.isChecked());
                editor.putBoolean("eulaAccepted",mEula.isChecked());
                // Written as the two flags combined, which is always true in this branch.
                editor.putBoolean("termsOfService",mEula.isChecked()&&mTerms.isChecked());
                // commit writes at once, so the flags are stored before accepted hands control on.
                editor.commit();
                mInterface.accepted();
            } else {
                showDialog(DialogBuilder.DialogType.TERMS_AND_EULA_NOT_SELECTED);
            }
        } else if (v == mTerms || v == mEula) {
            // The checkbox toggles itself; its state is read only when Accept is pressed.
            Log.d("TOS", "Terms was clicked both " + Constants.getServer("us"));
        } else if(v == mTextEula){
            Log.d("TOS", "Ula was clicked " + Constants.getServer(mAppSettings.getCountry().getTitle()) + " " + lang);
            Logg.e("http://" + Constants.getServer("us") + "/privacy-cookie-policy?hideTopNav=yes");
            // The address is the country's server, then the language prefix, then the page path
            // with a query that hides the top navigation.
            mInterface.openTermsWebView("http://" + Constants.getServer(mAppSettings.getCountry().getTitle()) + "/" + lang + "/privacy-cookie-policy?hideTopNav=yes");
        } else if (v == mTextTerms){
            mInterface.openTermsWebView("http://" + Constants.getServer(mAppSettings.getCountry().getTitle()) + "/" + lang + "/terms-app?hideTopNav=yes");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter,
            int nextAnim) {
        // Entering plays the empty animation and leaving plays splash_out.
        Animation anim = null;
        if (enter)
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.nothing);
        else
            anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.splash_out);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        return anim;
    }
}
