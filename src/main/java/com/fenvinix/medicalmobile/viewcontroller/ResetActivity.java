/*
 * Runs a password-reset screen that switches one layout between four states: asking for an email,
 * confirming the email request, taking a new password when opened from a link carrying a code
 * query parameter, and confirming the password change. onCreate picks the first state from the
 * launching intent's data. After that, the single action button goes through submitButton, which
 * acts on the current mode. The two network steps post JSON to the application's base URL through
 * its request queue. A shared progress dialog stays up until a response or error callback hides it
 * and moves to the matching state; the success states and the back link lead to the login screen.
 */
package com.fenvinix.medicalmobile.viewcontroller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvinix.medicalmobile.MedicalMobileApplication;
import com.fenvinix.medicalmobile.R;
import com.fenvinix.medicalmobile.util.CustomJsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class ResetActivity extends AppCompatActivity {

    /**
     * The to* methods are the only places that assign mode, and submitButton reads it to decide
     * what the button does.
     */
    public static final int MODE_EMAIL_NEEDED = 1001;

    public static final int MODE_EMAIL_SUCCESS = 1002;

    public static final int MODE_OPENED_FROM_EMAIL = 1003;

    public static final int MODE_PASSWORD_SUCCESS = 1004;

    /**
     * Holds the reset code from the launching link. It stays null when no code parameter was
     * present, and changePasswordAPI appends it to the request path.
     */
    private String code;

    /**
     * Created on the first showLoadingDialog call and reused after that.
     */
    private ProgressDialog pd;

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset);

        // The data string is null for a plain launch. For data ending in ?code=abc&x=1, code
        // becomes "abc" and openedFromUrl becomes true, while "x" is only logged.
        Uri uri = null;
        String uriStr = getIntent().getDataString();

        if (uriStr != null) {
            uri = Uri.parse(uriStr);
        }

        boolean openedFromUrl = false;
        if (uri != null) {
            Set<String> queryParams = uri.getQueryParameterNames();
            // getQueryParameterNames returns distinct names, so "code" matches at most once, and
            // getQueryParameter returns the first value given for it.
            for (String param : queryParams) {
                if (param.equals("code")) {
                    openedFromUrl = true;
                    code = uri.getQueryParameter(param);
                }

                Log.d("ResetActivity", param);
            }
        }

        findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitButton();
            }
        });

        findViewById(R.id.resetBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toLogin();
            }
        });

        ((TextView)findViewById(R.id.resetTech)).setMovementMethod(LinkMovementMethod.getInstance());

        // The mode is set here, before any click can reach submitButton, so the button always has
        // a defined state to act on.
        if (openedFromUrl) {
            toOpenedFromEmail();
        } else {
            toEmailNeeded();
        }
    }


    /**
     * Each to* method sets every field, button and label itself, so the layout comes out the same
     * whichever state came before.
     */
    private void toEmailNeeded() {
        mode = MODE_EMAIL_NEEDED;

        TextView instructions = findViewById(R.id.resetInstructions);
        EditText resetField = findViewById(R.id.resetField);
        EditText password = findViewById(R.id.resetPass);
        EditText confirm = findViewById(R.id.resetConfirm);
        Button button = findViewById(R.id.resetButton);
        TextView back = findViewById(R.id.resetBack);

        ((TextView) findViewById(R.id.resetTitle)).setText(R.string.resetPassResetTitle);

        instructions.setText(R.string.resetInstructionsReset);
        resetField.setVisibility(View.VISIBLE);
        back.setVisibility(View.VISIBLE);
        password.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
        button.setText(R.string.resetButtonContinue);
    }

    private void toEmailSuccess() {
        mode = MODE_EMAIL_SUCCESS;

        TextView instructions = findViewById(R.id.resetInstructions);
        EditText resetField = findViewById(R.id.resetField);
        EditText password = findViewById(R.id.resetPass);
        EditText confirm = findViewById(R.id.resetConfirm);
        Button button = findViewById(R.id.resetButton);
        TextView back = findViewById(R.id.resetBack);

        ((TextView) findViewById(R.id.resetTitle)).setText(R.string.resetSuccessTitle);
        instructions.setText(R.string.resetInstructionsResetSuccess);

        // INVISIBLE hides the back link but keeps its space in the layout, while the GONE fields
        // give up theirs.
        back.setVisibility(View.INVISIBLE);
        resetField.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
        button.setText(R.string.resetButtonOK);
    }

    private void toOpenedFromEmail() {
        mode = MODE_OPENED_FROM_EMAIL;

        TextView instructions = findViewById(R.id.resetInstructions);
        EditText resetField = findViewById(R.id.resetField);
        EditText password = findViewById(R.id.resetPass);
        EditText confirm = findViewById(R.id.resetConfirm);
        Button button = findViewById(R.id.resetButton);
        TextView back = findViewById(R.id.resetBack);

        ((TextView) findViewById(R.id.resetTitle)).setText(R.string.resetPassResetTitle);
        instructions.setText(R.string.resetInstructionsPass);

        back.setVisibility(View.VISIBLE);
        resetField.setVisibility(View.GONE);
        password.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.VISIBLE);
        button.setText(R.string.resetButtonReset);
    }

    private void toPassSuccess() {
        mode = MODE_PASSWORD_SUCCESS;

        TextView instructions = findViewById(R.id.resetInstructions);
        EditText resetField = findViewById(R.id.resetField);
        EditText password = findViewById(R.id.resetPass);
        EditText confirm = findViewById(R.id.resetConfirm);
        Button button = findViewById(R.id.resetButton);
        TextView back = findViewById(R.id.resetBack);

        ((TextView) findViewById(R.id.resetTitle)).setText(R.string.resetSuccessTitle);
        instructions.setText(R.string.resetInstructionsPassSuccess);
        resetField.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
        back.setVisibility(View.INVISIBLE);
        button.setText(R.string.resetButtonOK);
    }



    /**
     * Sends the button press to the action for the current mode. The network steps first show the
     * loading dialog, and their callbacks later change the mode.
     */
    private void submitButton() {

        EditText resetField = findViewById(R.id.resetField);
        EditText password = findViewById(R.id.resetPass);
        EditText confirm = findViewById(R.id.resetConfirm);

        if (mode == MODE_EMAIL_NEEDED) {

            if (isValidEmail(resetField.getText().toString())) {

                showLoadingDialog();
                sendEmailAPI(resetField.getText().toString());

            } else {

                Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();

            }

        } else if (mode == MODE_OPENED_FROM_EMAIL) {

            // Only equality between the two fields is checked; no length or content rule is
            // applied before sending.
            if (password.getText().toString().equals(confirm.getText().toString())) {
                showLoadingDialog();
                changePasswordAPI(code, password.getText().toString());
            } else {
                Toast.makeText(this, "Passwords must match", Toast.LENGTH_SHORT).show();
            }

        } else if (mode == MODE_PASSWORD_SUCCESS || mode == MODE_EMAIL_SUCCESS) {

            // Both success screens finish by going back to login.
            toLogin();

        }

    }

    /**
     * Posts the email with fixed app and device fields to the forgot-password endpoint. Success
     * shows the email-sent screen, and an error either shows that screen too or a toast, as
     * handled below.
     */
    private void sendEmailAPI(String email) {

        JSONObject requestObj = new JSONObject();

        // The JSON failure is only printed, and the request is still sent with whichever fields
        // were added.
        try {
            requestObj.put("email", email);
            requestObj.put("appId", "epso_practice");
            requestObj.put("deviceType", "Android");
            requestObj.put("deviceId", MedicalMobileApplication.deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = getApp().getBaseUrl();
        CustomJsonObjectRequest jRequest = new CustomJsonObjectRequest(Request.Method.POST, url + "/dssb/forgotpwd", requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideLoadingDialog();
                        toEmailSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                error.printStackTrace();
                // With no network response at all, the mode stays at email-needed, so the user can
                // press the button again after the toast.
                if (error.networkResponse == null) {
                    Toast.makeText(ResetActivity.this, "There was an error", Toast.LENGTH_SHORT).show();
                } else if (error.networkResponse.data != null) {
                    // The error body is decoded with the platform default charset.
                    String json = new String(error.networkResponse.data);

                    Log.d("PassResetAPI", json);

                    // An error body that contains "provide email" is handled like a success. For
                    // example, a 4xx body with that phrase still moves to the email-sent screen.
                    if (json.contains("provide email")) {
                        toEmailSuccess();
                    } else {
                        Toast.makeText(ResetActivity.this, "There was an error", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(ResetActivity.this, "There was an error", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The queue runs the request asynchronously, so the dialog shown in submitButton stays up
        // until one of the callbacks above hides it.
        getApp().addRequestToQueue(jRequest);
    }

    /**
     * The code goes in the URL path and the new password in the JSON body. Success moves to the
     * password-success screen.
     */
    private void changePasswordAPI(String code, String password) {

        // The code here is the parameter passed from submitButton, which is the field filled in
        // onCreate.
        String url = getApp().getBaseUrl() + "/dssb/resetpwd/" + code;

        JSONObject requestObj = new JSONObject();

        try {
            requestObj.put("password", password);
            requestObj.put("appId", "epso_practice");
            requestObj.put("deviceType", "Android");
            requestObj.put("deviceId", MedicalMobileApplication.deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CustomJsonObjectRequest jRequest = new CustomJsonObjectRequest(Request.Method.POST, url, requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideLoadingDialog();

                        toPassSuccess();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                error.printStackTrace();
                // Every failure shows the same toast and leaves the password form visible for
                // another try. The response body, when there is one, is only logged.
                Toast.makeText(ResetActivity.this, "There was an error", Toast.LENGTH_SHORT).show();
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String json = new String(error.networkResponse.data);
                    Log.d("PassResetAPI", json);
                }
            }
        });

        getApp().addRequestToQueue(jRequest);
    }



    /**
     * finish() removes this screen from the back stack, so pressing Back on the login screen does
     * not return here.
     */
    public void toLogin() {

        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();

    }

    /**
     * Creates the dialog once, then re-shows that same instance on later calls.
     */
    public void showLoadingDialog() {
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
        }

        pd.show();
    }

    /**
     * The guard makes this do nothing when no dialog was created or it is already hidden.
     */
    public void hideLoadingDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * The cast holds only when the application class is MedicalMobileApplication; any other class
     * throws ClassCastException here.
     */
    public MedicalMobileApplication getApp() {
        return (MedicalMobileApplication) getApplication();
    }

    /**
     * Returns false for null or empty input before the pattern match, so the matcher never sees
     * empty text.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

}
