/*
 * Collects a username and password, sends them through AuthAsyncTask to the URL from
 * SettingsUtils.getAuthUrl(), and on success stores the returned token as the authorization header
 * before finishing. onCreate styles the views from the shared preferences before any input is
 * possible. login() and disableLoginButton swap the button for a spinner while the task runs, and
 * showErrorMessage both reports a failure and restores the button. The isCanBack extra decides
 * whether the user may leave without logging in: with it a close button and Back return a cancel,
 * without it Back ends the whole app. The link handlers open the forgotten-password, terms and
 * registration pages, the last possibly through a subscription screen.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalverel.application.BaseApplication;
import com.zalverel.tasks.AuthAsyncTask;
import com.zalverel.tasks.AuthTaskResultCallback;
import com.zalverel.tools.AuthorizeFunctions;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.LinkUtil;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

/**
 * Login screen whose colors, texts, logo and links all come from "ZalverelPreferences"; it reports
 * its outcome to the caller as RESULT_OK or RESULT_CANCELED with a "status" extra of "OK" or
 * "CANCELED".
 */
public class LoginActivity extends Activity {


    private TextView mErrorMessageView;
    private Button mLoginButton;
    /**
     * Holds the button label taken from preferences in onCreate, so disableLoginButton(false) can
     * put it back after clearing it while a login runs.
     */
    private String loginButtonText;
    private ProgressBar mLoginProgressBar;
    private EditText mLoginField;
    private EditText mPasswordField;
    private ImageView mLoginLogo;
    private SharedPreferences mSettings;
    /**
     * Stays false when the launching intent has no extras, so by default the close button stays in
     * its layout state and Back exits the app instead of returning a cancel.
     */
    private boolean isCanBack = false;
    private ImageView mCloseButton;
    private RelativeLayout mAdditional;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static RippleDrawable getBackgroundDrawable(int color, Drawable background) {
        // The same drawable serves as both content and mask, so the ripple stays inside the
        // background's shape, rounded corners included.
        return new RippleDrawable(getPressedState(color), background, background);
    }

    public static ColorStateList getPressedState(int colorPressed) {
        // The single empty state set matches every view state, so the one color applies whether
        // the view is pressed or not.
        return new ColorStateList(new int[][]{new int[0]}, new int[]{colorPressed});
    }

    public static float pxFromDp(final Context context, final float dp) {
        // Scales by the screen density, e.g. 8 dp at density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set xml layout
        setContentView(R.layout.activity_login);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isCanBack = extras.getBoolean("isCanBack");
        }

        //get and change preferences
        mSettings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        changeStatusBarColor();
        LinearLayout layoutForm = (LinearLayout) findViewById(R.id.login_form);
        // Each color preference is parsed with a fallback color as the second argument, here white
        // for the form background.
        layoutForm.setBackgroundColor(Utils.safeParseColor(mSettings.getString("android_background_color", ""), Color.WHITE));

        mLoginLogo = (ImageView) findViewById(R.id.logo);
        mLoginField = (EditText) findViewById(R.id.login);
        mPasswordField = (EditText) findViewById(R.id.password);
        mErrorMessageView = (TextView) findViewById(R.id.error_message);
        mLoginButton = (Button) findViewById(R.id.btn_sign_in);
        mAdditional = (RelativeLayout) findViewById(R.id.additional_info);
        mCloseButton = (ImageView) findViewById(R.id.close_button);

        // This runs before mLoginProgressBar is looked up; showErrorMessage skips its button reset
        // while that field is null, so it never touches it here.
        if (getIntent().hasExtra("message")) {
            String message = getIntent().getStringExtra("message");
            showErrorMessage(message);
        }

        mLoginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        // mutate() gives this bar its own drawable state, so the color filter does not spread to
        // other views sharing the same drawable.
        Drawable drawable = mLoginProgressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(Utils.safeParseColor(mSettings.getString("android_login_spinner_color", ""), Color.WHITE),
                PorterDuff.Mode.SRC_IN);
        mLoginProgressBar.setProgressDrawable(drawable);
        //load logo image with glide library
        Glide.with(this).load(mSettings.getString("android_login_logo_image", "")).into(mLoginLogo);
        // Eight dp is the corner radius shared by the input fields and the submit button.
        float px = pxFromDp(getApplicationContext(), 8);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // The array holds an x and a y radius for each of the four corners, hence eight equal
        // values.
        gd.setCornerRadii(new float[]{px, px, px, px, px, px, px, px});
        gd.setColor(getResources().getColor(R.color.white));
        if (mSettings.getBoolean("android_login_input_border", false))
            gd.setStroke(3, Utils.safeParseColor(mSettings.getString("android_login_input_border_color", ""), Color.WHITE));

        mLoginField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,int actionId, KeyEvent event) {

                // Either a hardware Enter key or the keyboard's Done action only drops focus;
                // returning false lets the default editor handling still run.
                if ((event !=null  && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    mLoginField.clearFocus();
                }
                return false;
            }

        });

        // Both fields get this same drawable instance, so any later change to it shows on both.
        mLoginField.setBackground(gd);
        mLoginField.clearFocus();

        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,int actionId, KeyEvent event) {
                if ((event !=null  && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    mPasswordField.clearFocus();
                    mLoginField.clearFocus();
                    // Unlike the login field, Done on the password field also hides the keyboard,
                    // since it is the last input.
                    hideSoftKeyboard(getCurrentFocus());
                }
                return false;
            }
        });
        mPasswordField.setBackground(gd);
        mPasswordField.clearFocus();

        //set button styles
        mLoginButton = (Button) findViewById(R.id.btn_sign_in);
        mLoginButton.setText(mSettings.getString("android_login_button_text", ""));

        // RippleDrawable needs API 21, so older devices get a flat color with no rounded corners
        // or press feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A new drawable is built here so the fields keep the white rounded background set
            // above.
            gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadii(new float[]{px, px, px, px, px, px, px, px});
            gd.setColor(Utils.safeParseColor(mSettings.getString("android_login_submit_button_background_color", ""), Color.WHITE));
            // The ripple is drawn in the screen background color over the button's own color.
            RippleDrawable rd = getBackgroundDrawable(Utils.safeParseColor(mSettings.getString("android_background_color", ""), Color.WHITE), gd);
            mLoginButton.setBackground(rd);
        } else
            mLoginButton.setBackgroundColor(Utils.safeParseColor(mSettings.getString("android_login_submit_button_background_color", ""), Color.WHITE));


        mLoginButton.setTextColor(Utils.safeParseColor(mSettings.getString("android_login_submit_button_text_color", ""), Color.WHITE));


        // Read after setText, so it holds the preference text that the progress state later clears
        // and restores.
        loginButtonText = (String) mLoginButton.getText();

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(getCurrentFocus());
                // Both fields must be non-empty before a request is sent; otherwise the dialog is
                // shown and no task starts.
                if (mLoginField.getText().length() > 0 && mPasswordField.getText().length() > 0) {
                    login();
                } else {
                    showErrorMessage("Please fill out Username and Password fields");
                }

            }

        });


        //set close button
        if (isCanBack) {
            mCloseButton.setVisibility(View.VISIBLE);
            Drawable myFabSrc = getResources().getDrawable(R.drawable.ic_close);

            // The close icon is tinted white on a dark action bar and gray when the bar text is
            // dark.
            if (!SettingsUtils.isActionBarTextDark()) {
                myFabSrc.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            } else {
                myFabSrc.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
            }
            mCloseButton.setImageDrawable(myFabSrc);

            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnedIntent = new Intent();
                    returnedIntent.putExtra("status", "CANCELED");
                    setResult(RESULT_CANCELED, returnedIntent);
                    finish();
                }
            });

        }

        //set title

        TextView titleText = (TextView) findViewById(R.id.login_info);
        // The intro line is made visible only when its text is non-empty; otherwise it keeps its
        // layout visibility.
        if (!mSettings.getString("android_login_intro", "").isEmpty()) {
            titleText.setText(mSettings.getString("android_login_intro", ""));
            titleText.setTextColor(Utils.safeParseColor(mSettings.getString("android_login_links_color", ""), Color.BLACK));
            titleText.setVisibility(View.VISIBLE);
        }

        //set forgotten password, terms and registration links

        TextView termsLinkText = (TextView) findViewById(R.id.forgotten_password_text);
        termsLinkText.setText(mSettings.getString("android_login_forgotten_password_text", ""));
        termsLinkText.setTextColor(Utils.safeParseColor(mSettings.getString("android_login_links_color", ""), Color.BLACK));

        termsLinkText = (TextView) findViewById(R.id.terms_text);
        termsLinkText.setText(mSettings.getString("android_login_terms_text", ""));
        termsLinkText.setTextColor(Utils.safeParseColor(mSettings.getString("android_login_links_color", ""), Color.BLACK));

        termsLinkText = (TextView) findViewById(R.id.registration_text);
        // The width of 2 in each specifier left-pads a value shorter than two characters, and only
        // the registration text is bold.
        termsLinkText.setText(Html.fromHtml(String.format("%1$2s <b>%2$2s</b>",
                mSettings.getString("android_login_registration_intro", ""),
                mSettings.getString("android_login_registration_text", ""))));

        termsLinkText.setTextColor(Utils.safeParseColor(mSettings.getString("android_login_links_color", ""), Color.BLACK));


    }

    @Override
    public void onBackPressed() {
        // With isCanBack the caller gets a cancel result; without it, finishAffinity closes this
        // task's activities and System.exit ends the process, so the user cannot reach screens
        // that need a login.
        if (isCanBack) {
            Intent returnedIntent = new Intent();
            returnedIntent.putExtra("status", "CANCELED");
            setResult(RESULT_CANCELED, returnedIntent);
            finish();
        } else {
            finishAffinity();
            System.exit(0);
        }
        // The slide transition is requested in both branches after finishing.
        overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
    }

    /**
     * Do log in user
     */
    private void login() {
        String username = mLoginField.getText().toString();
        String password = mPasswordField.getText().toString();
        // execute returns at once, so disableLoginButton(true) below runs before either callback
        // fires.
        new AuthAsyncTask(username, password, new AuthTaskResultCallback() {
            @Override
            public void onAuthSuccessful(String jwtToken) {
                // On success the token becomes the authorization header, the caller gets OK,
                // loaded pages are refreshed, and the screen closes with no animation.
                AuthorizeFunctions.setAuthorizationHeader(jwtToken);
                Intent returnedIntent = new Intent();
                returnedIntent.putExtra("status", "OK");
                setResult(RESULT_OK, returnedIntent);
                CommonFunctions.updatingLoadedPages();
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAuthFailed(String errorMessage) {
                // A failure reuses showErrorMessage, which also re-enables the button and restores
                // its label.
                showErrorMessage(errorMessage);
            }
        }).execute(SettingsUtils.getAuthUrl());
        disableLoginButton(true);
    }

    /**
     * Helper method to disable buttons in UI
     *
     * @param value true to disable the button and show progress, false to restore it
     */
    private void disableLoginButton(boolean value) {
        if (value) {
            // The label is blanked so the spinner, brought to the front, shows alone over the
            // disabled button.
            mLoginButton.setText("");
            mLoginProgressBar.setVisibility(View.VISIBLE);
            mLoginProgressBar.bringToFront();
            mLoginProgressBar.invalidate();
            mLoginButton.setEnabled(false);
            mLoginField.clearFocus();
            mPasswordField.clearFocus();
            hideSoftKeyboard(getCurrentFocus());
        } else {
            // Restores the saved label, hides the spinner and re-enables the button; both branches
            // drop focus and hide the keyboard.
            mLoginButton.setText(loginButtonText);
            mLoginProgressBar.setVisibility(View.GONE);
            mLoginButton.setEnabled(true);
            mLoginField.clearFocus();
            mPasswordField.clearFocus();
            hideSoftKeyboard(getCurrentFocus());
        }
    }


    /**
     * Shows error message dialog box
     *
     * @param message Error message
     */
    private void showErrorMessage(String message) {
        // The OK button's listener is empty, so pressing it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alertDialog = builder.create();
        // A null or empty message builds the dialog but never shows it, yet the button is still
        // reset below.
        if (message != null && !message.isEmpty())
            alertDialog.show();

        if (mLoginProgressBar != null) {
            disableLoginButton(false);
        }

    }

    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = Utils.safeParseColor(mSettings.getString("android_background_color", ""), Color.WHITE);
            Window window = getWindow();
            // Drawing system bar backgrounds, with the translucent flag cleared, is needed for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            boolean isColorDark = SettingsUtils.isColorDark(color);
            // On API 23 and up a light background gets the light-status-bar flag so the status
            // icons turn dark and stay readable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isColorDark) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    private void hideSoftKeyboard(View nextFocus) {

        // getCurrentFocus() returns null when no view has focus, and then there is no window token
        // to hide the keyboard from, so nothing happens.
        if (nextFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(nextFocus.getWindowToken(), 0);
        }
    }

    /**
     * Action for Forgot password link
     *
     * @param view clicked view
     */
    public void showForgotPassword(View view) {
        // A URL that isInternalUri accepts opens in the in-app browser titled with the link text;
        // any other opens in a custom tab.
        String title = mSettings.getString("android_login_forgotten_password_text", "");
        String url = mSettings.getString("android_login_forgotten_password_url", "");
        if (LinkUtil.isInternalUri(url)) {
            LinkUtil.openInNativeBrowser(BaseApplication.getContext(), url, title);
        } else {
            LinkUtil.openInCustomTab(getApplicationContext(), url);
        }
    }

    /**
     * Action for sign up link
     *
     * @param view clicked view
     */
    public void showRegistration(View view) {

        String title = mSettings.getString("android_login_registration_text", "");
        String url = mSettings.getString("android_login_registration_url", "");
        // When subscriptions are enabled they take priority over the registration URL: the click
        // is tracked and SubscriptionActivity starts with request code 5.
        if (SettingsUtils.isSubscriptionEnabled()) {
            EventsTracker.getTracker().trackSubscribeClickAction("subscription_button");
            Intent i = new Intent(this, SubscriptionActivity.class);
            startActivityForResult(i, 5);

        } else if (LinkUtil.isInternalUri(url)) {
            LinkUtil.openInNativeBrowser(BaseApplication.getContext(), url, title);
        } else {
            LinkUtil.openInCustomTab(getApplicationContext(), url);
        }

    }

    /**
     * Action for terms links
     *
     * @param view clicked view
     */
    public void showTerms(View view) {
        String title = mSettings.getString("android_login_terms_text", "");
        String url = mSettings.getString("android_login_terms_url", "");
        if (LinkUtil.isInternalUri(url)) {
            LinkUtil.openInNativeBrowser(BaseApplication.getContext(), url, title);
        } else {
            LinkUtil.openInCustomTab(getApplicationContext(), url);
        }
    }

    /**
     * Finishes with OK status when the started login activity reports success
     *
     * @param requestCode request code of the started activity
     * @param resultCode  resultCode
     * @param data        data from calling activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data is ignored, as is any request code other than LOGIN_REQUEST or a
        // status other than "OK"; an OK is passed on and this screen closes without animation.
        if (data == null) return;

        if (requestCode == SplashScreenActivity.LOGIN_REQUEST) {
            if (data.getStringExtra("status").equals("OK")) {
                Intent returnedIntent = new Intent();
                returnedIntent.putExtra("status", "OK");
                setResult(RESULT_OK, returnedIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

}
