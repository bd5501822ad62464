/*
 * Runs the sign-in screen: it checks for an immediate in-app update, fills the form from saved
 * preferences, and on a tap stops any running QuabeRoService and starts a new one. Two receivers
 * are registered in onResume and removed in onPause, so service messages are handled only while
 * the screen is in front. An "ok" reply saves the credentials and a stay-connected flag, gives the
 * credentials to the service and opens MainActivity; every other reply ends the spinner, and three
 * known replies show a dialog. startConnectingAnimation and endConnectingAnimation share
 * spinHandler and spinRunnable, which gives up after 40 seconds with a toast, and the saved
 * stay-connected flag sends later resumes straight to MainActivity.
 */
package com.quabero.quabero_livechat.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.quabero.quabero_livechat.Log;
import com.quabero.quabero_livechat.MainActivity;
import com.quabero.quabero_livechat.QuabeRoService;
import com.quabero.quabero_livechat.R;
import com.quabero.quabero_livechat.WebPagesActivity;

/**
 * Login screen. A tap starts QuabeRoService. Its "service_created" local broadcast triggers the
 * actual connect. The server's reply then comes back as an ACTION_MAIN broadcast with a
 * "serviceMsg" extra.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity2";
    /**
     * Same file MessagesAdapter reads; this class keeps userName, userPass and stayConnected in
     * it.
     */
    private static final String PREFS_FILE_NAME = "QuabeRoFile";
    /**
     * Null until serviceCreatedGoOnWithLogin copies the form fields; the force-connect retry and
     * the "ok" handler reuse these values, not the fields' current text.
     */
    private String addedUserName = null;
    private String addedUserPass = null;
    /**
     * 0 for a normal login, set to 1 once the operator agrees to take over another session; only
     * onCreate sets it back to 0, so later attempts on the same screen stay forced.
     */
    private int forceConnect;
    /**
     * Rebuilt on each onResume and unregistered in onPause, so one instance is registered at a
     * time.
     */
    BroadcastReceiver mReceiver;
    /**
     * Null until the first startConnectingAnimation creates a Handler.
     */
    private  Handler spinHandler;
    Intent service;
    /**
     * Passed to the update flow so a result for this request carries this code.
     */
    private static final int  MY_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG," onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // The update check runs in the background; its listener fires later, after the rest of
    // onCreate has set up the form.
    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
        // Only an available update that allows the immediate type starts the flow; anything else
        // leaves the login screen as it is.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                // For a flexible update, use AppUpdateType.FLEXIBLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // Request the update.
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                        AppUpdateType.IMMEDIATE,
                        // The current activity making the update request.
                        this,
                        // Include a request code to later monitor this update request.
                        MY_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // A failed start of the update flow is only printed, and the login screen stays
                // usable.
                e.printStackTrace();
            }
        }
    });
    // Fields are filled before any login can start, so a returning operator only has to tap the
    // button.
    fillUsernamePasswordFromPreferences();
    // Puts the page at full opacity with the spinner hidden.
    endConnectingAnimation();
    // A new screen starts with a normal, not a forced, connect.
    forceConnect=0;
    // Add Click listener to link sign up
    TextView sign_up=findViewById(R.id.link_signup);
    // The sign-up page opens inside the app through WebPagesActivity, which gets the address as
    // the pageToLoad extra.
    sign_up.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent1=new Intent(view.getContext(), WebPagesActivity.class);
            intent1.putExtra("pageToLoad","https://www.chatservice.example/signup.php");
            startActivity(intent1);
        }
    });
    Button btn_login = findViewById(R.id.btn_login);
    btn_login.setOnClickListener( new View.OnClickListener() {
       @Override
        public void onClick(View view) {
           // An existing service is stopped first, so each tap runs the login on a freshly started
           // service, whose service_created message then drives the connect.
           if(QuabeRoService.getInstance()!=null) {
               Log.i(TAG," onClick: QuabeRoService.getInstance() != null ..");
               QuabeRoService.getInstance().stopSelfService();
           }
           service = new Intent(LoginActivity.this, QuabeRoService.class);

           // From Android O on, a service that will run in the foreground must be started with
           // startForegroundService.
           if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
               startForegroundService(service);
           }
           else
               startService(service);
           Log.i(TAG, " login clicked! so will start service now!");
       }
    });

  }

    /**
     * Registered through LocalBroadcastManager on the "onwc-service" action; only the
     * service_created value, in any letter case, moves the login on.
     */
    private BroadcastReceiver onwcMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String value = intent.getStringExtra("message");
        if(value.equalsIgnoreCase("service_created")){
            Log.i(TAG," get message from service , value:"+value);
            serviceCreatedGoOnWithLogin();
        }
    }
};

    /**
     * Runs when the new service reports it exists, so the username and password are read at that
     * moment rather than at the tap.
     */
    public void serviceCreatedGoOnWithLogin(){
        // Without a network no connect call is made and only a dialog appears.
        if(isInternetAvailable()) { // we have connection!
            addedUserName = ((EditText) findViewById(R.id.input_email)).getText().toString();
            addedUserPass = ((EditText) findViewById(R.id.input_password)).getText().toString();
            // equalsIgnoreCase("") is true only for empty text, so fields holding just spaces
            // count as filled.
            if (!addedUserName.equalsIgnoreCase("") && !addedUserPass.equalsIgnoreCase(""))// Both fields are completed
            {
                // The spinner and its 40-second timeout start before the connect, so a slow or
                // missing reply still ends them.
                startConnectingAnimation();
                // forceConnect is 0 here unless an earlier dialog on this screen set it to 1.
                QuabeRoService.getInstance().connectWithServer(addedUserName, addedUserPass, forceConnect,"login2Activity-onCreate", true);
            } else // Fields are empty!
            {
                new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                        .setTitle("")
                        .setMessage(R.string.login_activity_dialog_enter_email_password_message)
                        //set positive button
                        .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        }
        else{ // we dont have connection!
            new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                    .setTitle(R.string.login_activity_dialog_no_internet_connection_title)

                    .setMessage(R.string.login_activity_dialog_no_internet_connection_message)
                    //set positive button
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"onResume");

        // The launching intent can carry disconnect reasons; each extra is removed as its dialog
        // opens, so coming back to this screen does not show it again.
        final Intent intent = getIntent();
        if (intent.hasExtra("INFORM_ABOUT_OTHER_CONNECTION")) {
            intent.removeExtra("INFORM_ABOUT_OTHER_CONNECTION");
            new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                    .setTitle(R.string.login_activity_dialog_you_disconnected_by_other_operator_title)
                    .setMessage(R.string.login_activity_dialog_you_disconnected_by_other_operator_message)
                    //set positive button
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }
        if (intent.hasExtra("KICKED_OFF")) {
            intent.removeExtra("KICKED_OFF");
            new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                    .setTitle(R.string.login_activity_dialog_you_disconnected_admin_kick_off_title)
                    .setMessage(R.string.login_activity_dialog_you_disconnected_admin_kick_off_message)
                    //set positive button
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }
        if (intent.hasExtra("INFO_AND_LOGOUT_FROM_ANDROID_APP")) {
            intent.removeExtra("INFO_AND_LOGOUT_FROM_ANDROID_APP");
            new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                    .setTitle(R.string.login_activity_dialog_you_disconnected_server_update_title)
                    .setMessage(R.string.login_activity_dialog_you_disconnected_server_update_message)
                    //set positive button
                    .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();
        }

        //isUserPreferToStayConnected


        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // False until an "ok" reply saves true.
        boolean isUserPreferToStayConnected=settings.getBoolean("stayConnected", false);
        Log.i(TAG," server isUserPreferToStayConnected: "+isUserPreferToStayConnected);
        // When set, MainActivity opens at once, but the code below still runs and registers both
        // receivers until this screen pauses.
        if(isUserPreferToStayConnected) {
            Log.i(TAG,"USER  (isUserPreferToStayConnected == true) IS ALREADY CONNECTED SO START MAIN ACTIVITY");
            Intent main;
            main = new Intent(this, MainActivity.class);
            startActivity(main);
        }

        //registering our receiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        // Listens for ACTION_MAIN broadcasts and is registered as not exported, so only broadcasts
        // from this app reach it.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //extract our message from intent
                String msg_for_me = intent.getStringExtra("serviceMsg");
                // A missing extra becomes empty text, which stops the spinner and matches no
                // branch, so nothing else happens.
                msg_for_me=msg_for_me==null ? "" : msg_for_me;
                //log our message value
                Log.i(TAG, "Server response(by receiver):" + msg_for_me);
                // Any reply other than "ok" ends the spinner and cancels its timeout before a
                // dialog opens.
                if(!msg_for_me.equals("ok")) endConnectingAnimation();// in case user disconnect this way we have to stop the animation!
                if (msg_for_me.equals("ok")) {
                    try {
                       // On success only the timeout is cancelled and the dimmed page is left as
                       // is, since MainActivity opens next; the catch covers a handler that was
                       // never made.
                       spinHandler.removeCallbacks(spinRunnable);
                        Log.i(TAG, " spinHandler.removeCallbacks ?????????????????/");
                    } catch (Exception e) {
                        Log.i(TAG, " exccception::" + e);
                    }
                    // Credentials are stored first, then the stay-connected flag, then handed to
                    // the service, all before MainActivity starts.
                    saveUserCredentialsToPreferences();
                    saveUserWillToStayConnectedToPreferences();
                    QuabeRoService.getInstance().setUserCredentials(addedUserName, addedUserPass);
                    Intent main;
                    main = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(main);
                }
                else if(msg_for_me.equals("wronguserpass")) //userName or password is wrong
                {
                    // Retry only closes the dialog; the operator must tap the button again, which
                    // restarts the service.
                    new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                            .setTitle(R.string.login_activity_dialog_login_fail_title)
                            .setMessage(R.string.login_activity_dialog_login_fail_message)
                            //set another button
                            .setPositiveButton(R.string.login_activity_dialog_retry_action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })

                            .setNegativeButton(R.string.login_activity_dialog_forget_password_action, new DialogInterface.OnClickListener() {

                                // Opens the password recovery page outside the app through
                                // ACTION_VIEW.
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent2 =
                                        new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.chatservice.example/password-recovery.php"));
                                    startActivity(intent2);
                                }
                            })
                            .show();
                }
                else if(msg_for_me.equals("agentalreadylogin")) { //the operator is already logged in elsewhere
                    // Offers to take over the session that is already signed in.
                    new AlertDialog.Builder(LoginActivity.this, R.style.LoginFailDialogStyle)
                            .setTitle(R.string.login_activity_dialog_someone_else_is_connected_title)
                            .setMessage(R.string.login_activity_dialog_someone_else_is_connected_message)
                            //set agent force connect and try to connect
                            .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Kept at 1 for the rest of this screen's life, so later
                                    // logins here are forced too.
                                    forceConnect=1;
                                    startConnectingAnimation();
                                    // Reuses the service already running and the credentials read
                                    // earlier, without restarting the service.
                                    QuabeRoService.getInstance().connectWithServer(addedUserName, addedUserPass, forceConnect,"login2Activity-onResume-agentalreadylogin" ,true);
                                }
                            })
                            //set another button
                            .setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
                else if(msg_for_me.equals("userdisabled")) //Trying to login from suspended account
                {
                    // A disabled account gets a plain notice with nothing to retry.
                    new AlertDialog.Builder(LoginActivity.this,R.style.LoginFailDialogStyle)
                            .setTitle(R.string.login_activity_dialog_account_disabled_title)
                            .setMessage(R.string.login_activity_dialog_account_disabled_message)
                            //set positive button
                            .setPositiveButton(R.string.dialog_action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
            }
        };
        //registering our receiver
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //register broadcaster
        LocalBroadcastManager.getInstance(this).registerReceiver(onwcMessageReceiver,
                new IntentFilter("onwc-service"));
    }

    @Override
    public void onBackPressed()
    {
        // Back sends the user to the home screen instead of finishing this activity, so it stays
        // on the stack.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, " onPause");
        // Both receivers were registered in onResume; the try keeps a failed unregister from
        // crashing the pause.
        try{
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onwcMessageReceiver);
        }
        catch (Exception e)
        {
            Log.i(TAG,"exception: "+e);
        }

    }

    /**
     * commit writes synchronously, so the flag is stored before MainActivity starts; it makes
     * later onResume calls skip the form.
     */
    private void saveUserWillToStayConnectedToPreferences() {
        Log.i(TAG,"save user login press");
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("stayConnected",true);
        editor.commit();
    }


    /**
     * Saved as typed; fillUsernamePasswordFromPreferences puts them back into the form in
     * onCreate.
     */
    private void saveUserCredentialsToPreferences() {
        Log.i(TAG,"save on preferences user:"+addedUserName);
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userName", addedUserName);
        editor.putString("userPass", addedUserPass);
        editor.commit();
    }


    /**
     * Empty defaults leave both fields blank when nothing has been saved.
     */
    private void fillUsernamePasswordFromPreferences() {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        String userEmail=settings.getString("userName", "");
        String userPassword=settings.getString("userPass", "");
        ((EditText)findViewById(R.id.input_email)).setText(userEmail);
        ((EditText)findViewById(R.id.input_password)).setText(userPassword);
    }

    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, hence the null check.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void startConnectingAnimation() {
        // Hides the keyboard from whichever view has focus; with no focused view there is nothing
        // to hide.
        View view =this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        LinearLayout ll_login_page=findViewById(R.id.login_page_layout);
        // Dims the form to 15% opacity under the spinner.
        ll_login_page.setAlpha(.15f);
        ProgressBar login_spinner=findViewById(R.id.loading_spinner);
        login_spinner.setVisibility(View.VISIBLE);
        // 40000 ms, that is 40 seconds, before spinRunnable gives up.
        int time=40000;
        // A new Handler is made on every call, so the timeout armed on the previous one is
        // cancelled first. endConnectingAnimation and the "ok" reply cancel on this latest one.
        if (spinHandler != null) spinHandler.removeCallbacks(spinRunnable);
        spinHandler=new Handler();
        spinHandler.postDelayed(spinRunnable, time);
    }

    /**
     * Undoes startConnectingAnimation: cancels the timeout, restores full opacity and hides the
     * spinner.
     */
    private void endConnectingAnimation() {
        try {
            // On the call from onCreate spinHandler is still null, so this throws and the catch
            // only logs it.
            spinHandler.removeCallbacks(spinRunnable);
        }catch (Exception e){
            Log.i(TAG," exccception::"+e);
        }
        LinearLayout ll_login_page=findViewById(R.id.login_page_layout);
        ll_login_page.setAlpha(1);
        ProgressBar login_spinner=findViewById(R.id.loading_spinner);
        // INVISIBLE keeps the spinner's space in the layout.
        login_spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only if no reply cancelled it within 40 seconds; it restores the form and shows a toast
     * through QuabeRoService, so it needs a service instance.
     */
    private Runnable spinRunnable = new Runnable() {
        @Override
        public void run() {
            endConnectingAnimation();
            QuabeRoService.getInstance().showToast(getString(R.string.login_activity_toast_problem_connected),true);
        }
    };
}
