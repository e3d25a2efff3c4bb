/*
 * Runs the app's entry screen. It fetches a remote config, applies its theme, may offer an update
 * prompt, then lets the user log in, sign up or request a password reset, and finally routes to a
 * dashboard or grid. onCreate builds the form and calls loadConfig, whose callback leads to
 * continueAfterConfig; that styles the views and, when stored credentials exist, fills them and
 * calls doLogin automatically. The integer _nStage holds the form mode, which the button handlers,
 * validateFields and doLogin all read. The flags autoLoggingIn, justRegistered and
 * justRegisteredTrackFlag carry state from a request into handleLoginRegisterResponse. On success
 * the credentials and the user are handed to the UpfrontAppController singleton before navigation.
 */
package com.mibevel.UI.intro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.UI.dashboard.UpfrontDashboardActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPCreator;
import com.mibevel.data.UPTheme;
import com.mibevel.data.UPUser;
import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.java_websocket.client.WebSocketClient;
import com.mixpanel.android.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity shown before the user is signed in; every network call goes through the shared AQuery
 * instance and ends in a callback that updates this activity's views directly.
 */
public class UpfrontActivityIntro extends UpfrontBaseActivity {

    Button btnRegId;
    EditText etRegId;

    private Context mContext;
    private Application mApplication;

    private FrameLayout loadingScreen;
    private ImageView loginBackgroundImage;
    private ImageView loginImageLogo;
    private WebView introWebView;
    private TextView loginLabelLogo;

    private Button _btnSignup;
    private Button _btnForgot;
    private Button _btnSubmit;
    private EditText _inputEmail;
    private EditText _inputPassword;
    private EditText _inputName;
    /**
     * True while a login started from stored credentials is in flight; a rejected reply then
     * silently clears the password field instead of showing the server message.
     */
    private Boolean autoLoggingIn = false;
    /**
     * Set once login succeeds so the delayed keyboard toggle in updateSizeInfo does not open the
     * keyboard after navigation has begun.
     */
    private Boolean leftScreen = false;
    /**
     * Email and Base64-encoded password of the last request, passed to storeEmailAndPass only
     * after a successful login.
     */
    private String emailUsed = "";
    private String passUsed = "";
    /**
     * Keeps the entrance animation to a single run, although window focus can be gained many
     * times.
     */
    private Boolean animatedBefore = false;
    /**
     * Set for a register request so that a success reply triggers a follow-up login instead of
     * navigation; the follow-up login resets it to false.
     */
    private Boolean justRegistered = false;
    /**
     * Survives the follow-up login so the eventual success is tracked as a new sign-up rather than
     * a log-in; cleared right after tracking.
     */
    private Boolean justRegisteredTrackFlag = false;

    /**
     * Form mode: 1 is login, 2 is sign-up, 3 is forgot password. Set by the goto methods and
     * validateFields, read by the click handlers and doLogin.
     */
    private int _nStage = 0;

    private ImageView tempimage;

    private AQuery aq;

    private LinearLayout layoutLoginForgotRow;
    private View mRootView;

    private WebSocketClient mWebSocketClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("INTOR onCreate");

        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        // Initialized before the controller's font is read a few lines below.
        UpfrontAppController.getInstance().initialize(getApplicationContext());

        mContext = getApplicationContext();
        mApplication = this.getApplication();


        setContentView(R.layout.activity_login);

        mRootView = findViewById(R.id.root);

        aq = new AQuery(this);

        loginLabelLogo = (TextView) findViewById(R.id.loginLabelLogo);
        loginLabelLogo.setTypeface(UpfrontAppController.getInstance().fontUpfrontExtended);
        loadingScreen = (FrameLayout) findViewById(R.id.loadingScreen);


        layoutLoginForgotRow = (LinearLayout) findViewById(R.id.layoutLoginForgotRow);


        loginBackgroundImage = (ImageView) findViewById(R.id.loginBackgroundImage);
        loginImageLogo = (ImageView) findViewById(R.id.loginImageLogo);
        introWebView = (WebView) findViewById(R.id.introWebView);

        // Background image and web view stay hidden until continueAfterConfig loads the themed
        // images; resource 0 clears any image set in the layout.
        introWebView.setVisibility(View.GONE);

        loginBackgroundImage.setVisibility(View.GONE);
        loginBackgroundImage.setImageResource(0);

        loginLabelLogo.setVisibility(View.GONE);
        loginImageLogo.setVisibility(View.VISIBLE);

        // The value 1 set here is replaced by 2 in gotoSignUpScreen below, so the form opens in
        // sign-up mode unless stored credentials later switch it to login.
        _nStage = 1;

        _inputEmail = (EditText) findViewById(R.id.loginInputEmail);
        _inputPassword = (EditText) findViewById(R.id.loginInputPassword);
        _inputName = (EditText) findViewById(R.id.loginInputName);

        // The name field exists only for the social channel; elsewhere it stays hidden in every
        // mode.
        if(!Constants.IS_SOCIAL_CHANNEL)
        {
            _inputName.setVisibility(View.GONE);
        }

        _btnSignup = (Button) findViewById(R.id.loginBtnSignup);
        _btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles between modes: from login (1) it opens sign-up, from
                // sign-up (2) it returns to login. In forgot mode (3) it is hidden.
                switch(_nStage)
                {
                    case 1:
                        gotoSignUpScreen();
                    break;
                    case 2:
                        gotoLoginScreen();
                    break;
                }
            }
        });

        _btnForgot = (Button) findViewById(R.id.loginBtnForgot);
        _btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In forgot mode this button reads BACK and returns to login; in the other modes
                // it opens forgot mode.
                if(_nStage == 3)
                {
                    gotoLoginScreen();
                }
                else
                {
                    gotoForgotScreen();
                }
            }
        });

        _btnSubmit = (Button) findViewById(R.id.loginBtnSubmit);
        _btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateFields();
            }
        });


        // Fields start transparent and pushed down so updateSizeInfo can slide them up and fade
        // them in; the forgot and sign-up buttons keep their position and only fade.
        loginLabelLogo.setAlpha(0.f);
        loginLabelLogo.animate().alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
        _inputPassword.setAlpha(0.f);
        _inputPassword.setTranslationY(400);
        _inputEmail.setAlpha(0.f);
        _inputEmail.setY(_inputEmail.getY()+400);
        _btnSubmit.setAlpha(0.f);
        _btnSubmit.setY(_btnSubmit.getY()+400);
        _inputName.setAlpha(0.f);
        _inputName.setY(_inputName.getY()+400);
        _btnForgot.setAlpha(0.f);
        _btnSignup.setAlpha(0.f);
        _btnForgot.setY(_btnForgot.getY());
        _btnSignup.setY(_btnSignup.getY());

        // auto hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_inputEmail.getWindowToken(), 0);


        tempimage = (ImageView) findViewById(R.id.tempimage);

        // Puts the form in sign-up mode (stage 2) before the config request starts.
        gotoSignUpScreen();

        // Everything that depends on the theme waits for this request's callback.
        loadConfig();

    }

    /**
     * Creates a WebSocket client for a fixed URI and connects it; once open, it sends a greeting
     * naming the device maker and model. Incoming messages, close and error events are only
     * logged. A malformed URI aborts before any client is created.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            String l_sUrl = "ws://192.168.2.209:8001";
            uri = new URI(l_sUrl);
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>  Websocket " + uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>  Websocket Opened");
                mWebSocketClient.send("Hello from " + Build.MANUFACTURER + " " + Build.MODEL);
            }

            @Override
            public void onMessage(String s) {
                Log.i("Websocket MESSAGE", s);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };
        mWebSocketClient.connect();
    }


    /**
     * Shows the loading overlay, fetches the config and ends in one of three outcomes: an update
     * prompt, continuing to the form, or a retry dialog. Success depends only on the "ak" key;
     * "wldata" is optional and adds only the theme and the version check.
     */
    private void loadConfig()
    {
        System.out.println("loadConfig");
        {
            loadingScreen.setVisibility(View.VISIBLE);
            aq.ajax(UpfrontAPIBuilder.APIForLoadConfig(), JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    loadingScreen.setVisibility(View.GONE);
                    Boolean gotConfig = false;
                    System.out.println("loadConfig DONE");
                    if(json != null)
                    {
                        System.out.println("try 1");
                        try
                        {
                            // Set Cipher GK
                            String encodedBytes;
                                // The Base64-decoded "ak" value is stored on the controller as
                                // sGK; its presence alone marks the config as received.
                                if(!json.isNull("ak"))
                                {
                                    encodedBytes = json.getString("ak");
                                    byte[] data = Base64.decode(encodedBytes, Base64.DEFAULT);
                                    String inputString = new String(data);
                                    UpfrontAppController.getInstance().sGK = inputString;
                                    gotConfig = true;
                                }


                            if(!json.isNull("wldata"))
                            {
                                JSONObject wldata = json.getJSONObject("wldata");

                                // Both themes are built from the same JSON as two distinct objects
                                // rather than one shared reference.
                                UpfrontAppController.getInstance().theme = new UPTheme(wldata.getJSONObject("theme"));
                                UpfrontAppController.getInstance().originalTheme = new UPTheme(wldata.getJSONObject("theme"));

                                // compare the installed version with the one from the config
                                System.out.println("compare");
                                try
                                {
                                    // Compares the installed versionCode with the "version" field
                                    // under "appInfo".
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    int currentAppVersion = pInfo.versionCode;
                                    int newVersionCode = 0;

                                    JSONObject appInfo = wldata.getJSONObject("appInfo");
                                    final String appUrl = appInfo.getString("url");
                                    newVersionCode = appInfo.getInt("version");

                                    // Example: installed versionCode 12 and config version 14 show
                                    // the update dialog. Both buttons then call
                                    // continueAfterConfig, the positive one after opening the
                                    // appInfo url. With an equal or lower config version the flow
                                    // falls through.
                                    if(currentAppVersion < newVersionCode)
                                    {
                                        new AlertDialog.Builder(UpfrontActivityIntro.this)
                                                .setTitle(appInfo.getString("title"))
                                                .setMessage(appInfo.getString("message"))
                                                .setNegativeButton(appInfo.getString("cancel"), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        continueAfterConfig();
                                                    }
                                                })
                                                .setPositiveButton(appInfo.getString("action"), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse(appUrl));
                                                        startActivity(i);
                                                        continueAfterConfig();
                                                    }})
                                                .show();
                                        // Leaves the callback early, so the gotConfig check below
                                        // neither continues nor shows an error while the dialog is
                                        // open.
                                        return;
                                    }
                                    else
                                    {
                                        System.out.println("2222VERSON CODE: ----->>>>>>>>> "+ currentAppVersion + " VS " + appInfo.getInt("version"));
                                    }

                                }
                                catch (PackageManager.NameNotFoundException e)
                                {

                                }


                            }

                        }
                        catch (Exception e)
                        {
                            // Any JSON error lands here. If "ak" was read first, gotConfig stays
                            // true and the flow still continues; for example, a missing "appInfo"
                            // skips only the version check.
                            System.out.println("catch 1");


                            e.printStackTrace();
                        }

                    }


                    // A null reply or a missing "ak" shows a retry dialog whose button calls
                    // loadConfig again, with no limit on attempts.
                    if(!gotConfig)
                    {
                        new AlertDialog.Builder(UpfrontActivityIntro.this)
                                .setTitle(getResources().getString(R.string.Connection_Error))
                                .setMessage(getResources().getString(R.string.Please_check_connection))
                                .setPositiveButton(getResources().getString(R.string.OK_Try_again), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadConfig();
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        System.out.println("continueAfterConfig GO");
                        continueAfterConfig();
                    }



                }
            });
        }



    }

    /**
     * Applies the controller's theme to the images and form colours, then tries an automatic login
     * from the credentials saved by storeEmailAndPass on an earlier success.
     */
    private void continueAfterConfig()
    {
        aq.id(loginBackgroundImage).image(UpfrontAppController.getInstance().theme.loginImageURI, true, true, 0, 0, null, 0);
        loginBackgroundImage.setVisibility(View.VISIBLE);

        aq.id(loginImageLogo).image(UpfrontAppController.getInstance().theme.logoImageURI, true, true, 0, 0, null, 0);
        loginImageLogo.setVisibility(View.VISIBLE);


        //INPUT STYLES
        _btnSubmit.setBackgroundColor(UpfrontAppController.getInstance().theme.loginButtonBg);
        _btnSubmit.setTextColor(UpfrontAppController.getInstance().theme.loginButtonText);

        _btnForgot.setTextColor(UpfrontAppController.getInstance().theme.loginBottomText);
        _btnSignup.setTextColor(UpfrontAppController.getInstance().theme.loginBottomText);

        _inputPassword.setBackgroundColor(UpfrontAppController.getInstance().theme.loginFieldBg);
        _inputPassword.setTextColor(UpfrontAppController.getInstance().theme.loginFieldText);
        _inputPassword.setHintTextColor(UpfrontAppController.getInstance().theme.loginFieldHintText);

        _inputEmail.setBackgroundColor(UpfrontAppController.getInstance().theme.loginFieldBg);
        _inputEmail.setTextColor(UpfrontAppController.getInstance().theme.loginFieldText);
        _inputEmail.setHintTextColor(UpfrontAppController.getInstance().theme.loginFieldHintText);

        _inputName.setBackgroundColor(UpfrontAppController.getInstance().theme.loginFieldBg);
        _inputName.setTextColor(UpfrontAppController.getInstance().theme.loginFieldText);
        _inputName.setHintTextColor(UpfrontAppController.getInstance().theme.loginFieldHintText);

        //AUTO LOGIN
        JSONObject storedPref = UpfrontAppController.getInstance().returnStoredEmailAndPass();
        System.out.println("storedPref" + (storedPref == null ? " missing" : " loaded"));
        try
        {
            String email = storedPref.getString("email");
            String pass = storedPref.getString("pass");

            System.out.println("TRY 1");

            // Lengths over 3 count as present. A stored email switches to login mode and fills the
            // field; a stored password is Base64-decoded and submitted at once with autoLoggingIn
            // set. Example: a 12-character email with a 2-character pass value fills only the
            // email and waits for input.
            if(email.length() > 3)
            {
                _inputEmail.setText(email);
                System.out.println("GO 1");
                gotoLoginScreen();
                if(pass.length() > 3)
                {
                    byte[] data = Base64.decode(pass, Base64.DEFAULT);
                    String inputString = new String(data);

                    _inputPassword.setText(inputString);
                    autoLoggingIn = true;
                    System.out.println("doLogin 1");
                    // Null arguments make doLogin read both values from the fields just filled.
                    doLogin(null, null);
                }

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            System.out.println("CATCH!! 1");
        }
        System.out.println("DONE");

    }

    /**
     * In sign-up mode the toggle button offers LOGIN while the submit button reads SIGN_UP; the
     * name field appears only in the social channel.
     */
    private void gotoSignUpScreen()
    {
        _btnSignup.setText(R.string.LOGIN);
        _btnSubmit.setText(R.string.SIGN_UP);
        _btnForgot.setText(R.string.FORGOT_PASSWORD);
        _btnSignup.setVisibility(View.VISIBLE);
        _inputPassword.setVisibility(View.VISIBLE);
        if(Constants.IS_SOCIAL_CHANNEL)
        {
            _inputName.setVisibility(View.VISIBLE);
        }
        _nStage = 2;
    }
    /**
     * Login mode restores the password field and the toggle button and always hides the name
     * field.
     */
    private void gotoLoginScreen()
    {
        _btnSignup.setText(R.string.SIGN_UP);
        _btnSubmit.setText(R.string.LOGIN);
        _btnForgot.setText(R.string.FORGOT_PASSWORD);
        _btnSignup.setVisibility(View.VISIBLE);
        _inputPassword.setVisibility(View.VISIBLE);
        _inputName.setVisibility(View.GONE);
        _nStage = 1;

    }
    /**
     * Forgot mode hides the password, the name field and the toggle button, so validateFields
     * needs only an email here.
     */
    private void gotoForgotScreen()
    {
        _btnSubmit.setText(R.string.SEND_EMAIL);
        _btnSignup.setVisibility(View.GONE);
        _inputPassword.setVisibility(View.GONE);
        _btnForgot.setText(R.string.BACK);
        _inputName.setVisibility(View.GONE);
        _nStage = 3;
    }

    private void validateFields()
    {
        // When the submit button text equals "LOGIN", the mode is forced to 1 before any field is
        // checked.
        if(_btnSubmit.getText().equals("LOGIN"))
        {
            _nStage = 1;
        }

        // The email must be non-empty in every mode and is checked first; no format check is made.
        if (_inputEmail.getText().length() == 0) {
            showErrorMessage(getResources().getString(R.string.Invalid_Email));
        }
        else if(_nStage == 3)
        {
            loadingScreen.setVisibility(View.VISIBLE);
            Bundle map = new Bundle();
            map.putString("user", _inputEmail.getText().toString());
            // The forgot request sends only "user". Status "1" shows the reset notice and returns
            // to login; any other reply shows its "msg", and a null reply shows the connection
            // message.
            aq.ajax(UpfrontAPIBuilder.APIForForgot(map), JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    loadingScreen.setVisibility(View.GONE);

                    if(json != null && json.optString("status").equals("1"))
                    {
                        showErrorMessage(getResources().getString(R.string.Password_Reset_sent));
                        gotoLoginScreen();
                    }
                    else
                    {
                        showErrorMessage(json != null ? json.optString("msg") : getResources().getString(R.string.Please_check_connection));
                    }

                }
            });
        }
        else
        {
            // Login and sign-up both need a non-empty password; sign-up in the social channel also
            // needs a name.
            if (_inputPassword.getText().length() == 0)
            {
                showErrorMessage(getResources().getString(R.string.Password_Length));
            }
            else
            {
                if (Constants.IS_SOCIAL_CHANNEL && _nStage == 2 && _inputName.getText().length() == 0)
                {
                    showErrorMessage(getResources().getString(R.string.Input_Name_Length));
                }
                else
                {
                    doLogin(_inputEmail.getText().toString(), _inputPassword.getText().toString());
                }
            }
        }
    }

    /**
     * Shows msg in a dialog whose OK button only dismisses it; used for validation and server
     * errors alike.
     */
    private void showErrorMessage(final String msg)
    {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    /**
     * Sends either a register or a login request, chosen by _nStage, and routes both replies to
     * handleLoginRegisterResponse. Null arguments are replaced by the current field text, which is
     * how auto-login calls it.
     */
    private void doLogin(String email, String pass)
    {
        if(email == null)
        {
            email = _inputEmail.getText().toString();
        }
        if(pass == null)
        {
            pass = _inputPassword.getText().toString();
        }
        loadingScreen.setVisibility(View.VISIBLE);

        emailUsed = email;

        // The password is sent Base64-encoded, and the same encoded form is kept in passUsed for
        // storing later.
        passUsed = Base64.encodeToString(pass.getBytes(), Base64.DEFAULT);

        Bundle map = new Bundle();

        map.putString("user", emailUsed);
        map.putString("pass", passUsed);

        // In the social channel the name is sent with every request, login included.
        if(Constants.IS_SOCIAL_CHANNEL)
        {
            String inputNameText = _inputName.getText().toString();
            map.putString("name", inputNameText);
        }

        // Stage 2 registers and sets both flags; the register success handler then logs in with
        // the same credentials.
        if(_nStage == 2)
        {
            justRegistered = true;
            justRegisteredTrackFlag = true;
            aq.ajax(UpfrontAPIBuilder.APIForRegister(map), JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    handleLoginRegisterResponse(json);
                }
            });
        }
        else
        {
            // Only justRegistered is reset here; justRegisteredTrackFlag keeps any value left by a
            // preceding registration.
            justRegistered = false;
            aq.ajax(UpfrontAPIBuilder.APIForLogin(map), JSONObject.class, new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    handleLoginRegisterResponse(json);
                }
            });
        }
    }

    //ANIMATION METHODS
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // updateSizeInfo runs each time focus is gained, but it animates only on the first call.
        if(hasFocus) updateSizeInfo();

    }
    /**
     * After 800 ms the form slides up and fades in, with larger offsets when the name field is
     * shown in the social channel; 300 ms later the keyboard is toggled unless login already
     * succeeded. animatedBefore is set immediately rather than inside the delayed task, so focus
     * changes within the delay queue no second run.
     */
    private void updateSizeInfo() {

        System.out.println("-------> updateSizeInfo - start ***");
        mRootView.getWidth();
        mRootView.getHeight();

                if(!animatedBefore)
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            if(Constants.IS_SOCIAL_CHANNEL)
                            {
                                loginImageLogo.animate().translationY(-50).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                loginLabelLogo.animate().alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _btnSubmit.animate().translationY(-100).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _inputEmail.animate().translationY(-100).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _inputPassword.animate().translationY(-100).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _inputName.animate().translationY(-100).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _btnForgot.animate().setStartDelay(0).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _btnSignup.animate().setStartDelay(0).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);

                            }
                            else
                            {
                                loginLabelLogo.animate().alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _btnSubmit.animate().translationY(-80).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _inputEmail.animate().translationY(-60).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _inputPassword.animate().translationY(-60).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _btnForgot.animate().setStartDelay(0).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);
                                _btnSignup.animate().setStartDelay(0).alpha(1f).setInterpolator(new OvershootInterpolator(0.85f)).setDuration(900);

                            }

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if(!leftScreen)
                                    {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        // toggleSoftInput flips the current keyboard state, so it
                                        // opens the keyboard only if it is hidden at that moment.
                                        imm.toggleSoftInput(0, 0);
                                    }

                                }
                            }, 300);
                        }
                    }, 800);
                    animatedBefore = true;
                }
    }



    //STUFF AFTER LOGIN
    private void handleLoginRegisterResponse(JSONObject json)
    {
        // Handles replies to both login and register. Status "1" after a registration triggers a
        // login; status "1" after a login stores the credentials and user and navigates; other
        // statuses show the server message unless the attempt was an auto-login. JSON errors are
        // printed and otherwise ignored, with the overlay already hidden.
        loadingScreen.setVisibility(View.GONE);
        try
        {
            if (json != null)
            {
                if (json.getString("status").equals(("1")))
                {
                    System.out.println("justRegistered " + justRegistered);
                    // Example: sign-up succeeds with justRegistered true, so the form switches to
                    // login mode and doLogin sends a login. That reply arrives with justRegistered
                    // false and reaches the branch below, where justRegisteredTrackFlag, still
                    // true, records "New Sign-up".
                    if(justRegistered)
                    {
                        System.out.println("YES! DO LOGIN");
                        gotoLoginScreen();
                        doLogin(_inputEmail.getText().toString(), _inputPassword.getText().toString());
                    }
                    else
                    {
                        System.out.println("NO! CONTINUE LOGIN");
                        autoLoggingIn = false;
                        // Clearing autoLoggingIn and setting leftScreen before navigation stops
                        // the pending keyboard toggle from firing.
                        leftScreen = true;
                        //successfully logged in!
                        //store email and password for future automatic log in
                        UpfrontAppController.getInstance().storeEmailAndPass(emailUsed, passUsed);

                        //store user
                        UpfrontAppController.getInstance().currentUser = new UPUser(json);

                        //enable push notifications
                        UpfrontAppController.getInstance().registerUserToPushService();
                        UpfrontAppController.getInstance().startPolling();


                        //TRACKING
                        UpfrontAppController.getInstance().assignUserWithTracker();
                        System.out.println("%%%%%%%%%%%%%%%%%%%%%%% SETTING ID " + UpfrontAppController.getInstance().currentUser.userId);

                        //MIXPANEL EVENT
                        JSONObject xTrackingObject = new JSONObject();
                        xTrackingObject.put("User ID", UpfrontAppController.getInstance().currentUser.userId);
                        xTrackingObject.put("Name", UpfrontAppController.getInstance().currentUser.name);
                        // A log-in also increments the "Log-in Total" counter; a new sign-up
                        // records only its event.
                        if(justRegisteredTrackFlag)
                        {
                            UpfrontAppController.getInstance().trackUserEvent("New Sign-up",xTrackingObject);
                        }
                        else
                        {
                            UpfrontAppController.getInstance().trackUserEvent("Log-in",xTrackingObject);
                            UpfrontAppController.getInstance().mixpanelIncrement("Log-in Total");
                        }
                        justRegisteredTrackFlag = false;




                        //GO TO GRID
                        InputMethodManager imm = (InputMethodManager)UpfrontActivityIntro.this.getSystemService(UpfrontActivityIntro.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_inputEmail.getWindowToken(), 0);

                        // White-label builds fetch the creator first and then finish this
                        // activity; the Upfront build opens the dashboard directly and leaves this
                        // activity in the back stack.
                        if(!Constants.IS_UPFRONT_APP)
                        {
                            //load white label public dashboard data
                            //opens the white label dashboard or the grid on return
                            loadWhiteLabelCreatorAndGoToGrid();

                        }
                        else
                        {
                            Intent intent = new Intent(mContext, UpfrontDashboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }


                    }


                }
                else
                {
                    // During auto-login a rejection clears only the password, leaving the email
                    // filled for a manual retry; in both cases autoLoggingIn ends here.
                    if(!autoLoggingIn)
                    {
                        showErrorMessage(json.getString("msg"));
                    }
                    else
                    {
                        _inputPassword.setText("");
                    }
                    autoLoggingIn = false;
                }


            }
            else
            {
                // A null reply means no response was parsed, so the connection message is shown
                // and any auto-login attempt ends.
                showErrorMessage(getResources().getString(R.string.Please_check_connection));
                autoLoggingIn = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Fetches dashboard data, keeps only the creator whose id equals the fixed value and selects
     * it, then opens either the white-label dashboard or the grid, depending on the controller's
     * useWhiteLabelDashboard.
     */
    private void loadWhiteLabelCreatorAndGoToGrid()
    {
        loadingScreen.setVisibility(View.VISIBLE);
        aq.ajax(UpfrontAPIBuilder.APIForDashboard(), JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {

                loadingScreen.setVisibility(View.GONE);
                Boolean gotData = false;

                if (json != null) {

                    try
                    {
                        // allCreators is replaced with an empty object on every attempt, so after
                        // this callback it holds at most the one matching creator.
                        UpfrontAppController.getInstance().allCreators = new JSONObject();

                        JSONArray l_aCreators = json.getJSONArray("creators");
                        for (int i = 0; i < l_aCreators.length(); i++)
                        {
                            UPCreator l_xCreator = new UPCreator(l_aCreators.getJSONObject(i));

                            // The first creator with this id is stored and selected and the loop
                            // stops; later entries are not examined.
                            if(l_xCreator.creatorId.equals("3049544d"))
                            {
                                {
                                    UpfrontAppController.getInstance().allCreators.put(l_xCreator.creatorId, l_xCreator);
                                    UpfrontAppController.getInstance().setSelectedCreator(l_xCreator);
                                    gotData = true;
                                    break;
                                }
                            }
                        }





                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // No match, a null reply or a parse error all lead to the retry dialog, whose
                // button calls this method again.
                if(!gotData)
                {
                    new AlertDialog.Builder(UpfrontActivityIntro.this)
                            .setTitle(getResources().getString(R.string.Connection_Error))
                            .setMessage(getResources().getString(R.string.Please_check_connection))
                            .setPositiveButton(getResources().getString(R.string.OK_Try_again), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    loadWhiteLabelCreatorAndGoToGrid();
                                }
                            })
                            .show();

                }
                else
                {
                    // GO TO DASHBOARD
                    if(UpfrontAppController.getInstance().useWhiteLabelDashboard)
                    {
                        // Both destinations start with NEW_TASK and CLEAR_TOP, and this activity
                        // is finished right after, so back does not return to the login form.
                        Intent intent = new Intent(mContext, AppWLDashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        UpfrontActivityIntro.this.finish();

                    }
                    else
                    {
                        Intent intent = new Intent(mContext, UpfrontGridActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        UpfrontActivityIntro.this.finish();
                    }

                }
            }
        });
    }

}
