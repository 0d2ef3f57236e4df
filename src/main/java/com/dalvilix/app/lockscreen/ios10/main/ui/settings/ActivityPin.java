package com.dalvilix.app.lockscreen.ios10.main.ui.settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.OnPasswordInsertedListener;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.PinView;
import com.dalvilix.app.lockscreen.ios10.main.ui.view.SecurityInterface;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.squareup.picasso.Picasso;

/**
 * An activity to create or edit a pin code
 */
public class ActivityPin extends AppCompatActivity implements OnPasswordInsertedListener{

    private final String TAG = "PinActivity";
    /**
     * Static, so it is shared by every instance and reloaded from preferences on each initPinView.
     */
    private static String pin;
    private String firstTimeInsertedPin;
    private PinView pinView;
    private TextView pinInstructionsTextView;
    //boolean to flag if the pin is being authenticated (if the user wants to change the old one)
    private boolean isAuthenticating = false;
    //boolean to flag if the pin is being inserted, true when creating the pin, false when confirming it
    private boolean isPinInsertedFirstTime = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since requesting a window feature after content is set
        // throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        // Set the full screen flag to hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings_security_pin);
        initPinView();
    }

    /**
     * Picks the starting step. With no stored pin (null or empty) the user creates one; otherwise
     * the current pin is asked for first. The key must match where the lock screen reads the pin.
     */
    private void initPinView(){


        //Get the current pin(in case there is one)
        pin = PreferenceUtil.readStringFromSharedPreferences(getApplicationContext(),
                PreferenceUtil.KEY_SECURITY_PIN);

        // Set wallpaper...
        initWallpaper((ImageView) findViewById(R.id.activity_pin_blurred_bg));

        //Initialize the views
        pinView = (PinView) findViewById(R.id.pin_view_settings);
        pinView.setPasswordListener(this);
        pinInstructionsTextView = (TextView) pinView.findViewById(R.id.textPinInstructions);

        // Set instructions according to the pin value...
        if (TextUtils.isEmpty(pin)){
            pinInstructionsTextView.setText(getResources().getString(R.string.pin_new_message));
            isPinInsertedFirstTime = true;
        }else {
            pinInstructionsTextView.setText(getResources().getString(R.string.pin_current_message));
            isAuthenticating = true;
        }

    }

    private void initWallpaper(ImageView blurredWallpaperView){
        Picasso.with(this)
                .load(Uri.parse(PreferenceUtil.getBlurWallpaperUri(this)))
                .error(R.drawable.wallpaper_01_blur)
                .placeholder(R.drawable.wallpaper_placeholder)
                .fit().centerCrop()
                .into(blurredWallpaperView);

    }
    /**
     * Steps run in order: current pin (only if one exists), new pin, confirmation. synchronized
     * keeps overlapping callbacks from interleaving the state changes.
     */
    @Override
    public synchronized void onPasswordInserted(SecurityInterface iSecurity, String password) {
        //When the user is entering the current pin
        if (isAuthenticating){
            // A wrong current pin leaves isAuthenticating true, so the user stays on this step.
            if (password.equals(pin)) {
                //User succesfully enterd the current pin, he/she should now insert the new one
                isAuthenticating = false;
                pinInstructionsTextView.setText(getResources().getString(R.string.pin_new_message));
                isPinInsertedFirstTime = true;
                //Make the changes available on the pin gridview
                pinView.enablePinChanges();
                return;
            }else {
                //Wrong pin
                pinView.wrongPin();
                return;
            }
        }
        //If the pin has not been inserted before, user inserts the new pin
        if (isPinInsertedFirstTime){
            //Save the first time inserted pin in firstTimeInsertedPin
            firstTimeInsertedPin = password;
            //The user should now confirm the pin
            isPinInsertedFirstTime = false;
            pinInstructionsTextView.setText(getResources().getString(R.string.pin_confirm_message));
            //Make the changes available on the pin gridview
            pinView.enablePinChanges();
            return;
        }
        //The pin is being confirmed now, if confirmation is positive, save the pin
        if (password.equals(firstTimeInsertedPin)){
            // Only a matching confirmation is saved. RESULT_OK is set only here; any other exit
            // keeps the default cancelled result.
            pin = password;
            //Save the pin in the shared preferences
            PreferenceUtil.saveStringInSharedPreferences(
                    getApplicationContext(),
                    PreferenceUtil.KEY_SECURITY_PIN,
                    pin);
            isPinInsertedFirstTime = false;
            isAuthenticating = false;
            setResult(RESULT_OK);
            finish();
        }else {
            //The confirmationis not positive, insert the pin again

            isPinInsertedFirstTime = true;
            pinInstructionsTextView.setText(getResources().getString(R.string.pin_new_message));
            // A mismatch goes back to entering a new pin, without asking for the current one
            // again. firstTimeInsertedPin is overwritten on the next entry.
            pinView.wrongPin();
        }

    }
}
