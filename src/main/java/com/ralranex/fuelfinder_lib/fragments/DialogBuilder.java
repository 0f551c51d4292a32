/*
 * Builds every in-app prompt from one layout, either for a DialogType or for a plain message with
 * an optional title. The static newInstance factories record the type, message and title in static
 * fields, and onCreate installs dismiss-only click handlers. onCreateView then picks the texts for
 * the type through createNegativeButton, createPositiveButton, createTitle and createMessage,
 * which also swap in type-specific handlers, before it pushes texts and handlers into the views.
 * Those handlers dismiss and then call back into the host activity, which onAttach requires to
 * implement DialogInterface. Because type, message and title are static, what an instance shows
 * depends on the last factory call made before its view is created.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;

/**
 * Simple class used to create all In-app user messaging (user prompts)
 *
 */

@SuppressLint("NewApi")
public class DialogBuilder extends DialogFragment {
    
    /**
     * Each constant has its own branch in onCreateView. Only LOCATION_SETTINGS,
     * PROMPT_FOR_NEAREST_LOCATION and ALLOW_NOTIFICATIONS are made to show the positive button;
     * the rest rely on the negative one.
     */
    public enum DialogType {
        LOCATION_SETTINGS,
        NO_INTERNET_ONBOARD,
        INCORRECT_SEARCH,
        APP_CRASH,
        COUNTRY_LANGUAGE_NOT_SELECTED,
        CONNECTION_TIMED_OUT,
        FAILED_TO_GET_DIRECTION,
        PROMPT_FOR_NEAREST_LOCATION,
        NO_STATIONS,
        NO_STATIONS_FAVORITED,
        NO_PHONE_DETECTED,
        OVER_QUERY_LIMIT,
        TERMS_AND_EULA_NOT_SELECTED,
        NO_INTERNET_TURNED_ON,
        ALLOW_NOTIFICATIONS,
        SHUTDOWN_ALERT
        ;
    }
   
    /**
     * Written by the factories and read by onCreateView and both button creators to choose texts
     * and click handlers; null selects the generic message path, where no typed branch runs.
     */
    private static DialogType mType;
    protected AppSettings mAppSettings;
    private Button mNegative;
    private Button mPositive;
    private String mMsgNeg;
    private String mMsgPos;
    /**
     * Both start as the dismiss-only handler from onCreate and are replaced by the button creators
     * for specific types. They are only attached to the buttons at the end of onCreateView.
     */
    private View.OnClickListener mListenerNeg;
    private View.OnClickListener mListenerPos;
    /**
     * Host activity captured in onAttach; every type-specific handler calls it after dismissing
     * the dialog.
     */
    private DialogInterface mInterface;
    /**
     * Static text rendered as HTML in onCreateView, after backslashes are stripped from it.
     */
    private static String mMessage;
    /**
     * This is static and shared. The typed path overwrites it; SHUTDOWN_ALERT and the message
     * without a title clear it.
     */
    private static String mTitle;
    private TextView mTextTitle;
    private TextView mTextMessage;
    
    public DialogBuilder() {}
    
    /**
     * Method called to create new instance of Dialog
     */
    public static DialogBuilder newInstance(DialogType typ) {
        DialogBuilder f = new DialogBuilder();
        // Only the type is recorded here; every typed branch in onCreateView later sets its own
        // title and message, so earlier values are overwritten.
        mType = typ;
        
        Bundle args = new Bundle();
        args.putString("type", typ.toString());
        f.setArguments(args);
        return f;
    }
    
    /**
     * Method called to create new instance of Dialog
     * For generic message display dialog box
     */
    public static DialogBuilder newInstance(String msg) {
        DialogBuilder f = new DialogBuilder();
        // No type, so onCreateView shows the message with plain dismiss buttons and no title.
        mType = null;
        mTitle = null;
        mMessage = msg;
        
        Bundle args = new Bundle();
        args.putString("msg", msg);
        f.setArguments(args);
        return f;
    }
    
    /**
     * Method called to create new instance of Dialog
     * For generic message display dialog box
     */
    public static DialogBuilder newInstance(String title, String msg) {
        DialogBuilder f = new DialogBuilder();
        // With mType null, none of the typed branches run, so this title and message reach the
        // views unchanged except for backslash removal.
        mType = null;
        mMessage = msg;
        mTitle = title;
        
        Bundle args = new Bundle();
        args.putString("msg", msg);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // STYLE_NO_TITLE drops the framework title bar, since the layout carries its own title
        // TextView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AlertDialog);
        
        // One shared dismiss-only listener serves as the default for both buttons. onCreate runs
        // before onCreateView, so the button creators called there can still override either field
        // for their type.
        mListenerNeg = mListenerPos = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder.this.dismiss();
            }
        };
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window exists once super.onCreateDialog returns, so the bottom slide animation can
        // be set on its attributes here.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment, container, false);
        
        mAppSettings = AppSettings.newInstance(getActivity());
        mNegative = (Button) view.findViewById(R.id.button_negative);
        mPositive = (Button) view.findViewById(R.id.button_positive);
        mTextTitle = (TextView) view.findViewById(R.id.text_dialog_title);
        mTextMessage = (TextView) view.findViewById(R.id.text_dialog_msg);
        
        // Each branch sets the button labels and, through the creators, the handlers for its type;
        // title and message are stored in the static fields and only pushed into the views after
        // the chain.
        if (mType == DialogType.LOCATION_SETTINGS) {
            createNegativeButton(Copy.getCopyString("4458"));
            createPositiveButton(Copy.getCopyString("4487"));
            createTitle(Copy.getCopyString("4463"));
            createMessage(Copy.getCopyString("4464"));
            
        } else if (mType == DialogType.ALLOW_NOTIFICATIONS) {
            Logg.e("dialog box negative button: " + Copy.getCopyString("8458") + ",");
            Logg.e("dialog box pos button: " + Copy.getCopyString("8457"));
            Logg.e("dialog box title: " + Copy.getCopyString("8455"));
            Logg.e("dialog box message: " + Copy.getCopyString("8456"));

            // Each copy result is compared by reference with the single-space literal; on a match
            // the built-in English text is used instead.
            createNegativeButton(Copy.getCopyString("8458") != " " ? Copy.getCopyString("8458") : "Don't Allow");
            createPositiveButton(Copy.getCopyString("8457") != " " ? Copy.getCopyString("8457") : "Allow");

            Log.d("LogTest", "the text for Northwind would is" + Copy.getCopyString("8455"));

            // The title also has double quotes and then backslashes removed, so a copy value such
            // as \"Allow\" ends up as Allow.
            createTitle(removeQuotesAndBackslashes(Copy.getCopyString("8455") != " " ? Copy.getCopyString("8455") : "Northwind Fuels would like to send you push notifications"));
            createMessage(Copy.getCopyString("8456") != " " ? Copy.getCopyString("8456") : "Notification are used for direct marketing, they can be configured in Settings.");
            
            
        } else if (mType == DialogType.INCORRECT_SEARCH) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4461"));
            createMessage(Copy.getCopyString("4461"));
            
        } else if (mType == DialogType.OVER_QUERY_LIMIT) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle("Exceeded query limit");
            createMessage("Exceeded query limit");
            
        } else if (mType == DialogType.APP_CRASH) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4460"));
            createMessage(Copy.getCopyString("4465"));
            
        } else if (mType == DialogType.COUNTRY_LANGUAGE_NOT_SELECTED) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4460"));
            createMessage(Copy.getCopyString("4466"));
            
        } else if (mType == DialogType.CONNECTION_TIMED_OUT) {
            Logg.e("connection timed out..... not_internet message");
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4460"));
            createMessage(Copy.getCopyString("4467"));
            
        } else if (mType == DialogType.FAILED_TO_GET_DIRECTION) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4460"));
            createMessage(Copy.getCopyString("4468"));
            
        } else if (mType == DialogType.PROMPT_FOR_NEAREST_LOCATION) {
            createNegativeButton(Copy.getCopyString("4453"));
            createPositiveButton(Copy.getCopyString("4454"));
            createTitle(Copy.getCopyString("4446"));
            createMessage(Copy.getCopyString("4447"));
            
        } else if (mType == DialogType.NO_STATIONS) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4446"));
            createMessage(Copy.getCopyString("4456"));
            
        } else if (mType == DialogType.NO_STATIONS_FAVORITED) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("9198"));
            createMessage(Copy.getCopyString("4456"));
            
        } else if (mType == DialogType.NO_PHONE_DETECTED) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4470"));
            createMessage(Copy.getCopyString("4469"));
            
        } else if (mType == DialogType.TERMS_AND_EULA_NOT_SELECTED) {
            createNegativeButton(Copy.getCopyString("4457"));
            createTitle(Copy.getCopyString("4460"));
            createMessage(Copy.getCopyString("4647"));
            
        } else if (mType == DialogType.NO_INTERNET_TURNED_ON) {
            // Both no-internet types use Android string resources rather than Copy and show the
            // same texts. Only NO_INTERNET_TURNED_ON gets the shutdown handler from
            // createNegativeButton.
            createNegativeButton(getString(R.string.dismiss));
            createTitle(getString(R.string.no_internet_title));
            createMessage(getString(R.string.no_internet));
            
        } else if (mType == DialogType.NO_INTERNET_ONBOARD) {
            createNegativeButton(getString(R.string.dismiss));
            createTitle(getString(R.string.no_internet_title));
            createMessage(getString(R.string.no_internet));
        } else if (mType == DialogType.SHUTDOWN_ALERT) {
            createNegativeButton(Copy.getCopyString("9906"));
            // Passing null clears the static title, so the title view is left empty for this
            // alert.
            createTitle(null);
            createMessage(Copy.getCopyString("9903"));
        }
        
        // The positive button is made visible only for these three types; for any other type its
        // visibility stays as the layout defines it.
        if (mType == DialogType.LOCATION_SETTINGS || mType == DialogType.PROMPT_FOR_NEAREST_LOCATION || mType == DialogType.ALLOW_NOTIFICATIONS) {
            mPositive.setVisibility(View.VISIBLE);
        }
        
        if (mMessage != null) {
            // Backslashes are removed before HTML rendering, so a message such as It\'s shows as
            // It's.
            mMessage = mMessage.replace("\\", "");
        }
        
        if (mNegative != null) {
            // The negative button is always shown. On the generic message path mMsgNeg is never
            // set, so its label is empty.
            mNegative.setVisibility(View.VISIBLE);
            mNegative.setText(mMsgNeg);
        }
        
        if (mPositive != null) {
            mPositive.setText(mMsgPos);
        }
        
        if (mTextTitle != null) {
            mTextTitle.setText(mTitle);
        }
        
        if (mTextMessage != null) {
            // Html.fromHtml interprets markup in the message, so tags such as <b> render as
            // formatting rather than as literal text.
            mTextMessage.setText(Html.fromHtml(mMessage));
        }
        
        if (mNegative != null) {
            // Listeners are attached last, after the typed branches above have had the chance to
            // replace the defaults.
            mNegative.setOnClickListener(mListenerNeg);
        }
        if (mPositive != null) {
            mPositive.setOnClickListener(mListenerPos);
        }
        
        return view;
    }
    
    /**
     * Method used to set the message shown by the dialog
     * 
     * @param msg
     */
    public void createMessage(String msg) {
        mMessage = msg;
    }
    
    public void createTitle(String title) {
        mTitle = title;
    }
    
    /**
     * Method used to create negative button
     * 
     * @param msg
     */
    public void createNegativeButton(String msg) {
        
        // The label is only stored here and applied later in onCreateView. The handler is replaced
        // for APP_CRASH, NO_STATIONS, ALLOW_NOTIFICATIONS and NO_INTERNET_TURNED_ON; any other
        // type keeps the dismiss-only handler from onCreate.
        mMsgNeg = msg;
        
        if (mType == DialogType.APP_CRASH) {
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the host callback runs, so whatever the host
                    // does next happens with the dialog already closing.
                    DialogBuilder.this.dismiss();
                    mInterface.init();
                }
            };
            
            mListenerNeg = listener;
        }
        
        // closes list view
        if (mType == DialogType.NO_STATIONS) {
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogBuilder.this.dismiss();
                    mInterface.toggleList(false);
                }
            };
            
            mListenerNeg = listener;
            
        }
        
        if (mType == DialogType.ALLOW_NOTIFICATIONS) {
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogBuilder.this.dismiss();
                    mInterface.disablePushNotifications();
                }
            };
            
            mListenerNeg = listener;
            
        }
        
        // close app
        if (mType == DialogType.NO_INTERNET_TURNED_ON) {
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	DialogBuilder.this.dismiss();
                    shutDownApp();
                }
            };
            
            mListenerNeg = listener;
            
        }
    }
    
    /**
     * Finishes the host activity and then ends the whole process with status 0, so nothing after
     * this call runs.
     */
    private void shutDownApp() {
    	 getActivity().finish();
    	 System.exit(0);
    }
    
    /**
     * Method used to create positive button
     * 
     * @param msg
     */
    public void createPositiveButton(String msg) {
        
        // As with the negative button, the label is only stored here. The handler is replaced for
        // LOCATION_SETTINGS, PROMPT_FOR_NEAREST_LOCATION and ALLOW_NOTIFICATIONS, and other types
        // keep the dismiss-only default.
        mMsgPos = msg;
        
        // opens location settings
        if (mType == DialogType.LOCATION_SETTINGS) {
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogBuilder.this.dismiss();
                    openSettings();
                }
            };
            
            mListenerPos = listener;
            
        }
        
        if (mType == DialogType.PROMPT_FOR_NEAREST_LOCATION) {
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogBuilder.this.dismiss();
                    mInterface.jumpToNearestStation();
                }
            };
            
            mListenerPos = listener;
        }
        
        if (mType == DialogType.ALLOW_NOTIFICATIONS) {
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogBuilder.this.dismiss();
                    mInterface.enablePushNotifications();
                }
            };
            
            mListenerPos = listener;
            
        }
    }
    
    /**
     * Method used to open user to phone's settings
     */
    private void openSettings() {
        // Opens the system location-source settings screen; request code 1 means any result is
        // delivered to this fragment's onActivityResult.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 1);
    }
    
    /**
     * Interface triggered on dialog box options selected
     * 
     * @see onAttach
     */
    public interface DialogInterface {
        /**
         * Implemented by the host activity, which onAttach casts to this type. The click handlers
         * above call toggleList, init, enablePushNotifications, disablePushNotifications and
         * jumpToNearestStation.
         */
        public boolean isMapVisible();
        
        public void toggleList(boolean tof);
        
        public void init();
        
        public void enablePushNotifications();
        
        public void disablePushNotifications();
        
        public void jumpToNearestStation();
    }
    
    /**
     * Method triggered on attached to retrieve callback interface
     * 
     * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement DialogInterface the cast fails, and the exception
            // is rethrown with the activity's toString as its message, so attaching the dialog
            // fails.
            mInterface = (DialogInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }
    /**
     * Removes every double quote first and then every backslash; for example, say \"hi\" becomes
     * say hi.
     */
    private String removeQuotesAndBackslashes(String str) {
        String temp = str.replace("\"", "");
        temp = temp.replace("\\", "");
        
        return temp;
    }
}
