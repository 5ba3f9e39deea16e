/*
 * Decides where the app goes when it starts: with a stored username and password it forwards to
 * the main pager screen, otherwise it sets production server endpoints on the application and
 * opens verification. The launching intent is saved in onCreate and read in onResume. If the
 * intent was a share or a dial, its content or number is passed to the main screen as extras.
 * Every branch ends in finish(), so this activity never stays open.
 */
package com.elvitro.heyu.activities.registration.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.elvitro.heyu.activities.registration.VerificationActivity;
import com.elvitro.heyu.services.constants.IMConstants;

public class LoginActivity extends Activity {
    /**
     * Launching intent, saved in onCreate so onResume can read its action, extras and data.
     */
    Intent startIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startIntent = this.getIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String userName = ((BabbleIMApplication) getApplicationContext()).getUsername();
        String password = ((BabbleIMApplication) getApplicationContext()).getPassword();
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank username or password
        // takes the verification branch.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            final Bundle shareExtras = startIntent.getExtras();
            final String action = startIntent.getAction();
            final Uri phoneUri = startIntent.getData();
            if (Intent.ACTION_SEND.equals(action)) {
                // When a share has both a stream and text, the stream wins; the main screen gets
                // the content under "share" and its kind under "type".
                if (shareExtras != null && shareExtras.containsKey(Intent.EXTRA_STREAM)) {
                    try {
                        // Only the stream's URI, as a string, is forwarded, not the content
                        // itself.
                        Uri uri = (Uri) shareExtras.getParcelable(Intent.EXTRA_STREAM);
                        Intent intent = new Intent(this, ViewPagerFragmentActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // Any exception here is logged and the activity finishes without
                        // navigating.
                        intent.putExtra("share", uri.toString());
                        intent.putExtra("type", "image");
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.toString());
                        finish();
                    }
                } else if (shareExtras != null && shareExtras.containsKey(Intent.EXTRA_TEXT)) {
                    String shareText = shareExtras.getString(Intent.EXTRA_TEXT);
                    Log.i("LA", "share " + shareText);
                    Intent intent = new Intent(this, ViewPagerFragmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.putExtra("share", shareText);
                    intent.putExtra("type", "text");
                    startActivity(intent);
                    finish();
                } else {
                    // A send with neither a stream nor text closes without opening the main
                    // screen.
                    finish();
                }
            } else if (Intent.ACTION_DIAL.equals(action)) {
                Intent intent = new Intent(this, ViewPagerFragmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Only a tel: URI with a number that can be extracted starts the main screen with
                // EXTRA_PHONE_NUMBER; in every other dial case the activity just finishes.
                if (phoneUri != null && "tel".equals(phoneUri.getScheme())) {
                    String inputNumber = PhoneNumberUtils.getNumberFromIntent(this.getIntent(), this);
                    if (inputNumber != null) {
                        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, inputNumber);
                        startActivity(intent);
                    }
                }
                finish();
            } else {
                Intent intent = new Intent(this, ViewPagerFragmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
                finish();
            }
        } else {
            ((BabbleIMApplication) getApplicationContext()).setApiHost(IMConstants.PROD_REG_API_HOST);
            ((BabbleIMApplication) getApplicationContext()).setHost(IMConstants.PROD_IM_HOST);
            ((BabbleIMApplication) getApplicationContext()).setPort(IMConstants.PROD_IM_PORT);
            ((BabbleIMApplication) getApplicationContext()).setUploadServer(IMConstants.PROD_UPLOAD_SERVER);
            ((BabbleIMApplication) getApplicationContext()).setTokenApi(IMConstants.PROD_TOKEN_API);
            ((BabbleIMApplication) getApplicationContext()).setBuddyMatchingApi(IMConstants.PROD_BUDDY_MATCH_API);
            // The production endpoints are written to the application before verification starts,
            // so the registration flow uses them.
            Intent intent = new Intent(this, VerificationActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

}
