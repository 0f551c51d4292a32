/*
 * A fragment with one address field that geocodes a route endpoint, either TO or FROM, chosen in
 * the constructor. A search action in the keyboard, a tap on the TO image, or an outside call to
 * requestValidation sends the typed text (or the hint when the text is empty) to a GetAddress
 * background task. A successful lookup stores the Bounds, sets the validated flag and calls
 * newDirectionsValidated on mInterface. A failed lookup shows the connection-timed-out dialog. Any
 * edit to the field clears the validated flag, so callers should read isHasBeenValidate before
 * using getValidatedBounds.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.network.GeoCoder;

/**
 * Lint is silenced because the fragment is built through a constructor that takes an argument
 * instead of the default one.
 */
@SuppressLint("ValidFragment")
public class ChangeDirectionsFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {


    public enum Type {
        TO,
        FROM
    }

    private EditText mEditAddress;
    private ImageView mImage;
    private String mAddress;
    /**
     * Starts true, but onCreateView resets it to false. After that it turns true only in a
     * successful onPostExecute and false again on every text change.
     */
    private boolean mHasBeenValidate = true;
    /**
     * Holds the last successful geocode result. Edits do not clear it, so it can belong to an
     * older address than the one shown.
     */
    private Bounds mValidatedBounds = null;
    private Type mType;

    public ChangeDirectionsFragment(Type type) {
        mType = type;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_directions_fragment, container, false);

        mAppSettings = AppSettings.newInstance(getActivity());
        // Each newly made view counts as unvalidated until a lookup succeeds.
        mHasBeenValidate = false;

        mImage = (ImageView) view.findViewById(R.id.image_left);

        mEditAddress = (EditText) view.findViewById(R.id.edit_directions);
        // An address set before the view existed is shown as the hint. After the view exists,
        // setLocationAddress writes it into the text instead.
        if(mAddress !=null) {
            mEditAddress.setHint(mAddress);
        }

        // INVISIBLE keeps the image's space in the layout. With no click listener, only the TO
        // field can trigger a swap.
        if (mType == Type.FROM) {
            mImage.setVisibility(View.INVISIBLE);
        } else {
            mImage.setOnClickListener(this);
        }
        mEditAddress.setOnEditorActionListener(this);
        mEditAddress.addTextChangedListener(this);
        return view;
    }

    public void setLocationAddress(String address) {
        mAddress = address;
        if (mEditAddress != null) {
            mEditAddress.setText(address);
        }
    }

    public void setFocus(){
        if(mEditAddress != null){
            mEditAddress.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // The image is disabled before swapping. Passing a null view to onEditorAction runs the
        // validation but skips the soft-keyboard toggle.
        if (mType == Type.TO && v == mImage && mInterface != null) {
            mImage.setEnabled(false);
            mInterface.swapToAndFrom();
            onEditorAction(null, EditorInfo.IME_ACTION_SEARCH, null);
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the search action is consumed (true). Other actions return false so the default
        // editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            requestValidation();
            if (v != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit, including the setText("") in onPostExecute, marks the field unvalidated.
        mHasBeenValidate = false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Empty text falls back to the hint. Because a successful lookup moves the resolved address
     * into the hint and clears the text, revalidating an untouched field queries that resolved
     * address again.
     */
    public void requestValidation() {
        String text = getText();
        String hint = getHint().toString();

        //if there is an address in the editview request it
        if (text.compareToIgnoreCase("") != 0) {
            validateAddress(text);
            //else get the address from the hint
        }else {
            validateAddress(hint);
        }
    }

    private void validateAddress(String addr) {
        // A new task is needed on every call because one AsyncTask instance can run only once.
        new GetAddress().execute(addr);

        return;
    }

    private class GetAddress extends AsyncTask<String, Void, Bounds> {
        private String mLoc;
        private int mCnt = 0;

        /**
         * Runs this instance with the stored address and count.
         */
        private void setCount(int cnt, String loc) {
            mCnt = cnt;
            mLoc = loc;
            execute(mLoc);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so progress shows before the lookup
            // starts.
            if (mInterface != null) {
                mInterface.startProgress(View.VISIBLE);
            }
        }

        @Override
        protected Bounds doInBackground(String... params) {
            // The user may have left the screen before the task started.
            if (getActivity() == null) {
                return null;
            }
            GeoCoder gc = new GeoCoder(getActivity().getApplicationContext());
            gc.setServerUrl(getString(R.string.url_geocode));
            Bounds bounds = new Bounds();
            bounds.setAddress("Failed to retrieve the given address");
            // The lookup goes through the static GeoCoder.getGeocode with the raw address. A null
            // result, like the early return above, leads to the failure branch of onPostExecute.
            Bounds result = GeoCoder.getGeocode(params[0]);
            // Remembered so the failure branch can start a new task for the same address.
            mLoc = params[0];
            return result;
        }

        @Override
        protected void onPostExecute(Bounds result) {
            // On success the validated address moves into the hint and the text is cleared, so the
            // field shows the resolved form and the next validation falls back to that hint; an
            // address not found keeps the typed text and the last good hint.
            if (result != null) {
                // The field is only rewritten when it had typed text. A lookup made from the hint
                // leaves the hint and the empty text as they are.
                if (result.getAddress() != null && mEditAddress != null && mEditAddress.getText() != null && mEditAddress.getText().toString().compareToIgnoreCase("") != 0) {
                    mEditAddress.setHint(result.getAddress());
                    mEditAddress.setText("");
                }
                // Must come after setText(""), since that call fires onTextChanged and would
                // otherwise reset the flag to false.
                mValidatedBounds = result;
                mHasBeenValidate = true;
                if (mInterface != null) {
                    mInterface.newDirectionsValidated();
                }
            } else {

                // A new task with the count raised by one is started only while mCnt is negative.
                // With mCnt at its initial 0, the timed-out dialog is shown.
                if(mCnt < 0) {
                    (new GetAddress()).setCount(mCnt + 1, mLoc);
                }else{
                    showDialog(DialogBuilder.DialogType.CONNECTION_TIMED_OUT);
                }

            }
        }
    }



    /**
     * Returns null when no view exists yet; requestValidation calls toString on the result.
     */
    public CharSequence getHint() {
        if (mEditAddress != null) {
            return mEditAddress.getHint();
        }
        return null;
    }

    public void setHint(CharSequence address) {
        if (mEditAddress != null) {
            mEditAddress.setHint(address);
        }
    }

    /**
     * Returns null when no view exists yet; otherwise the field's current text.
     */
    public String getText() {
        if (mEditAddress != null) {
            if (mEditAddress.getText() != null) {
                return mEditAddress.getText().toString();
            }
        }
        return null;
    }

    public Bounds getValidatedBounds() {
        return mValidatedBounds;
    }

    public boolean isHasBeenValidate() {
        return mHasBeenValidate;
    }

}
