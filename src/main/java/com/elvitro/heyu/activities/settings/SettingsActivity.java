/*
 * Settings screen that shows the app version and the live XMPP connection state, and offers
 * update, an SMS-interception toggle, contact matching and an account switch. onCreate starts
 * BabbleIMService and binds it twice: once for the IM interface, and once, with
 * ACTION_SIP_SERVICE, for the SIP interface. It also registers a receiver that turns IM connection
 * broadcasts into status text. When the IM binding arrives, connectXmpp shows the current state or
 * asks for a reconnect. onResume reconnects if needed and starts the calling engine, acting on an
 * "action" extra from the launching intent. onDestroy undoes the bindings and the receiver
 * registration.
 */
package com.elvitro.heyu.activities.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elvitro.heyu.BabbleBaseActivity;
import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.elvitro.heyu.activities.contacts.AsyncBuddyMatch;
import com.elvitro.heyu.activities.registration.login.LoginActivity;
import com.elvitro.heyu.dao.ConversationsDAO;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.dao.PresenceDAO;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.elvitro.heyu.services.constants.IMBroadcastContants;
import com.gartevex.connect.Engine;
import com.gartevex.connect.activities.ActivityAV;
import com.gartevex.connect.activities.ActivityTopUp;
import com.gartevex.connect.activities.MainTabActivity;
import com.gartevex.connect.utils.ConnectUtils;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

import ph.com.calmebex.updater.UpdaterActivity;

@SuppressWarnings("deprecation")
public class SettingsActivity extends BabbleBaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * IM service proxy; null until onServiceConnected assigns it, so onResume skips its reconnect
     * step while it is null.
     */
    IMServiceInterface mIMServiceManager = null;
    /**
     * SIP service proxy, assigned when the second binding connects; initConnect passes it on to
     * asyncUpdateSipState in whatever state it has at that moment.
     */
    SIPServiceInterface mSipServiceManager = null;
    /**
     * mXmppState is assigned in onCreate before registerReceiver, so the view already exists when
     * broadcasts arrive. Only the five actions added to the filter are delivered here.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (IMBroadcastContants.IM_CONNECTING.equals(intent.getAction())) {
                mXmppState.setText("Connecting...");
            } else if (IMBroadcastContants.IM_CONNECTING_SUCCESS.equals(intent.getAction())) {
                mXmppState.setText("Connecting...");
            } else if (IMBroadcastContants.IM_CONNECTING_FAILED.equals(intent.getAction())) {
                mXmppState.setText("Connecting...");
            } else if (IMBroadcastContants.IM_DISCONNECTING_SUCCESS.equals(intent.getAction())) {
                mXmppState.setText("Disconnected");
            } else if (IMBroadcastContants.IM_LOGING_IN_SUCCESS.equals(intent.getAction())) {
                // Only a successful login shows "Connected" and only a completed disconnect shows
                // "Disconnected"; the three connecting-phase actions all show "Connecting...".
                mXmppState.setText("Connected");
            }
        }
    };
    TextView mXmppState;
    /**
     * Created anew on each contact-match tap and kept in a field so onPause can dismiss it.
     */
    private ProgressDialog dialog;
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // connectXmpp needs this proxy, so it is called from the binding callback, not from
            // onCreate.
            mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
            connectXmpp();
        }
    };
    ServiceConnection mSipServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Stays null if the package lookup fails, and the version view then keeps its layout text.
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (version != null) {
            TextView versionTextView = (TextView) findViewById(R.id.textViewVersion);
            versionTextView.setText("HeyU " + version);
        }

        mXmppState = (TextView) findViewById(R.id.textXmppState);

        Intent intent = new Intent(this, BabbleIMService.class);
        startService(intent);
        // Starting the service before binding keeps it running after onDestroy unbinds, because a
        // started service lasts until it is stopped.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        // The same intent, now carrying ACTION_SIP_SERVICE, is bound through a second connection
        // whose callback expects the SIP interface.
        intent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
        bindService(intent, mSipServiceConnection, BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IMBroadcastContants.IM_CONNECTING);
        intentFilter.addAction(IMBroadcastContants.IM_CONNECTING_FAILED);
        intentFilter.addAction(IMBroadcastContants.IM_CONNECTING_SUCCESS);
        intentFilter.addAction(IMBroadcastContants.IM_LOGING_IN_SUCCESS);
        intentFilter.addAction(IMBroadcastContants.IM_DISCONNECTING_SUCCESS);

        // Paired with unregisterReceiver in onDestroy; Android throws if a receiver is
        // unregistered without having been registered.
        registerReceiver(mBroadcastReceiver, intentFilter);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });

        findViewById(R.id.rl_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, UpdaterActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });

        ((CheckBox) findViewById(R.id.checkBox1)).setChecked(((BabbleIMApplication) getApplication())
                .isSmsIntercepting());
        ((CheckBox) findViewById(R.id.checkBox1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Each toggle is written straight to application state, which is also what sets the
            // box's starting value above.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((BabbleIMApplication) getApplication()).setIsSmsIntercepting(isChecked);
            }
        });

        findViewById(R.id.rl_item4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is only configured here and handed to AsyncBuddyMatch, not shown
                // directly.
                dialog = new ProgressDialog(SettingsActivity.this);
                dialog.setMessage("Matching contacts...");
                dialog.setCancelable(false);
                String token = ((BabbleIMApplication) getApplicationContext()).getToken();
                // Without a token, no matching runs and nothing is shown.
                if (token != null) {
                    new AsyncBuddyMatch(SettingsActivity.this, dialog,
                            ((BabbleIMApplication) getApplicationContext()).getBuddyMatchingApi()).execute();
                }

            }
        });
        findViewById(R.id.rl_item5).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BabbleIMApplication) getApplicationContext()).clearPrefDueToSwitch();
                // clear database
                ConversationsDAO.deleteConversations(getApplicationContext());
                GroupsDAO.deleteGroups(getApplicationContext());
                MessagesDAO.deleteMessages(getApplicationContext());
                MultiUserMessagesDAO.deleteMessages(getApplicationContext());
                ParticipantsDAO.deleteParticipants(getApplicationContext());
                PresenceDAO.deletePresence(getApplicationContext());
                RosterDAO.deleteRoster(getApplicationContext());

                try {
                    // The kill switch stops the IM connection; connectXmpp turns it off again to
                    // request a reconnect. A RemoteException is only logged, so navigation still
                    // goes ahead.
                    mIMServiceManager.getConnectionManager().killSwitch();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

                // Goes back to the entry screen, which chooses again between the main screen and
                // verification from the stored credentials.
                Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                startActivity(intent);
                SettingsActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Before the IM binding has arrived this step is skipped; connectXmpp then handles the
            // state when the binding connects.
            if (mIMServiceManager != null && !mIMServiceManager.getConnectionManager().isConnected()) {
                mIMServiceManager.getConnectionManager().connect();
            }

            // Runs in the same try as the reconnect, so a RemoteException there skips engine setup
            // for this resume.
            initConnect(getIntent().getExtras());
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        // Dismissing here avoids leaking the dialog's window when the activity leaves the
        // foreground.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        unbindService(mSipServiceConnection);
        unregisterReceiver(mBroadcastReceiver);
    }

    private void connectXmpp() {
        try {
            IMConnectionInterface imConnectionManager = mIMServiceManager.getConnectionManager();
            if (imConnectionManager != null) {
                // "Connected" needs the connection to be both connected and authenticated;
                // connected but not authenticated goes to the reconnect branch.
                if (imConnectionManager.isConnected() && imConnectionManager.isAuthenticated()) {
                    mXmppState.setText("Connected");
                } else {
                    // try connecting if not connected
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo mNetwork = mConnectivityManager.getActiveNetworkInfo();
                    // A reconnect is requested only with an active, connected network and when
                    // isInPh returns true; otherwise the status shows "Disconnected" and nothing
                    // is tried.
                    if (mNetwork != null && mNetwork.isConnected()
                            && ((BabbleIMApplication) getApplicationContext()).isInPh()) {
                        // Turning off the kill switch is how a reconnect is requested here; the
                        // text stays "Connecting..." until a broadcast changes it.
                        imConnectionManager.turnOffKillSwitch();
                        mXmppState.setText("Connecting...");
                    } else {
                        mXmppState.setText("Disconnected");
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Despite the parameter name, onResume passes in the launching intent's extras.
     */
    private void initConnect(Bundle savedInstanceState) {

        // While this screen is in front, the volume keys adjust the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        NgnEngine engine = Engine.getInstance();

        // set AutoStart option before initializing it
        engine.getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);

        // Start the engine
        if (!engine.isStarted()) {
            Log.d(TAG, "engine is not started");
            engine.start();
        } else {
            Log.d(TAG, "engine is already started");
        }

        // Handle any "initial action"
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                savedInstanceState = intent.getExtras();
            }
        }
        
        // A missing or zero "action" means no initial action. A handled value returns early and
        // skips the SIP login below; for example, 5 opens top-up and returns, while 7 reaches
        // handleAction's default, gets false and continues.
        if (savedInstanceState != null && savedInstanceState.getInt("action", 0) != 0) {
            Log.d(TAG, "" + savedInstanceState.getInt("action", 0));
            // action 6 is consumed here without further handling
            if (savedInstanceState.getInt("action", 0) == 6
                    || handleAction(savedInstanceState))
                return;
        }
        
        // SIP state is updated only when logged in or signed out, and only if a custom SIP login
        // exists or both stored NVS username and password are non-empty. setLoginSignOut(false) is
        // called before the update starts.
        if (ConnectUtils.isLoggedIn(this) || ConnectUtils.isSignedOut(this)) {
            Bundle bundle = ConnectUtils.getNVSCredentials(this);
            String user = bundle.getString("nvs_username");
            String pw = bundle.getString("nvs_password");
            if (ConnectUtils.hasCustomSipLogin(this)
                    || (user != null && !"".equals(user) && pw != null && !"".equals(pw))) {

                ConnectUtils.setLoginSignOut(this, false);
                ConnectUtils.asyncUpdateSipState(this, mSipServiceManager, true, 0L);
            }
        }
    }
    
    /**
     * Returns true for actions 2 through 5, which makes initConnect stop early, and false for any
     * other value. Case 4 counts as handled but does nothing.
     */
    private boolean handleAction(Bundle savedInstanceState) {
        boolean handled = true;
        switch (savedInstanceState.getInt("action", 0)) {
            case 2: {
                Log.d(TAG, "Main.ACTION_SHOW_AVSCREEN");
                ActivityAV.handleReceivedCall(SettingsActivity.this);
                break;
            }
            case 3: {
                MainTabActivity.saveTabIndex(0);
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                Intent intent = new Intent(this, ActivityTopUp.class);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
