/*
 * Finishes signup: reads the OTP and password, checks them, and posts them with TheSignUp's
 * user_id to the server's OTP confirmation endpoint. A tap on the confirm button first checks
 * Pref.PERMISSIONS; if any are missing it asks for them and resumes in onRequestPermissionsResult.
 * The request runs behind a progress dialog, on a worker thread that polls the volatile done flag
 * set by the Volley callbacks. On result S1 it stores the version fields and the token under
 * Const.t4, sets the QP_LOGIN flag and replaces itself with TheKSelection.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TheSignUpProfessionPassword extends AppCompatActivity {
    /**
     * Set in onCreate and used as the Context for the version prefs in the success callback.
     */
    public static TheSignUpProfessionPassword instance;
    EditText et_signUpOTP;
    EditText et_signUpPassword;
    EditText et_signUpConfirmPassword;
    /**
     * otp and password2 start empty; password stays null until goNext reads the fields.
     */
    String otp = "";
    String password;
    String password2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Const.checkLogin(this);
        instance = this;
        setContentView(R.layout.activity_signup_profession_next);
        et_signUpOTP = findViewById(R.id.et_singUpOTP);
        et_signUpPassword = findViewById(R.id.et_singUpUserPassword);
        et_signUpConfirmPassword = findViewById(R.id.et_singUpConfirmPassword);
    }

    // shows a progress dialog until the request callback sets done
    private void webRequestDialogThread() {
        // Same wait scheme as the profession screen: a cancelable dialog stays up while a worker
        // polls done every 500 ms, then dismisses it.
        final ProgressDialog progress = ProgressDialog.show(this, "Please wait ...", "Sending Request ...", true);
        progress.setCancelable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared before the request is queued so the loop cannot exit before a
                    // callback runs. Any exception ends the wait early but still dismisses the
                    // dialog.
                    done = false;
                    webRequest();
                    while (!done) {
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                }
                progress.dismiss();
                done = true;
            }
        }).start();
    }

    private volatile boolean done=true;

    public void webRequest() {
        String url = Pref.qpApiUrl + "/signup_confirm_otp/";
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {
                            JSONObject obj = new JSONObject(res);
                            String result = obj.getString("Result");
                            // S1 is the only code that logs the user in; S0 and S2 show a toast,
                            // and other codes only end the wait.
                            if (result.equals("S0")) {
                                toast(Pref.updateAppMsg);
                            } else if (result.equals("S1")) {
                                toast(Pref.signUpSuccessful);
                                // The version code and name are stored before the token is read,
                                // so they are saved even when the token field is missing.
                                Pref.setString(instance, "version_code", Const.VERSION_CODE);
                                Pref.setString(instance, "version_name", Const.VERSION_NAME);
                                // A missing Const.t4 field throws JSONException and skips
                                // goToKSelection, so the login flag is never set in that case.
                                String token = obj.getString(Const.t4);
                                Pref.setString(TheSignUpProfessionPassword.this, Const.t4, token);
                                goToKSelection();
                            } else if (result.equals("S2")) {
                                toast(Pref.otpNotMatched);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            toast("Parsing error! Please try again after some time!!");
                        }
                        // Set after success or a parse failure, so the polling worker always
                        // stops.
                        done=true;
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // An error type matched by no branch leaves message null, which toast
                        // shows as the text null.
                        String message = null;
                        if (volleyError instanceof NetworkError) {
                            message = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            message = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            message = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            message = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            message = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            message = "Connection TimeOut! Please check your internet connection.";
                        }
                        toast(message);
                        done=true;
                        requestQueue.stop();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads this when building the body, after goNext has filled otp and
                // password from the fields.
                Map<String, String> params = new HashMap<>();
                params.put("api", "1");
                params.put("user_id", TheSignUp.user_id);
                params.put("imei", Pref.imei);
                params.put("otp", otp);
                params.put("password", password);
                params.put("device_name", Pref.getDeviceName());
                params.put("android_version", Pref.getAndroidVersionName(TheSignUpProfessionPassword.this));
                params.put("app_name", Const.APP_NAME);
                params.put("first_app_version_code", Const.VERSION_CODE);
                params.put("first_app_version_name", Const.VERSION_NAME);
                // Volley form-encodes the values itself.
                return params;
            }
        };
        // One 10 s attempt with no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    public void passwordConfirm(View v) {
        // The shared request code is set to 600 before asking; goNext then waits for
        // onRequestPermissionsResult.
        if (!Pref.hasPermissionsNext(this, Pref.PERMISSIONS)) {
            Pref.PERMISSION_REQUEST_CODE = 600;
            ActivityCompat.requestPermissions(TheSignUpProfessionPassword.this,
                    Pref.PERMISSIONS, Pref.PERMISSION_REQUEST_CODE);
        } else {
            goNext();
        }
    }

    private void goNext() {
        otp = et_signUpOTP.getText().toString();
        password = et_signUpPassword.getText().toString();
        password2 = et_signUpConfirmPassword.getText().toString();
        // The checks stop at the first failure. Only the length check trims: otp is sent as typed,
        // so " 123456" passes with its space, and any six characters pass, digits or not.
        if (otp.trim().length() != 6) {
            Toast.makeText(this, "Enter Valid 6 digit OTP.", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 8) {
            Toast.makeText(this, "Please enter minimum 8 Character Password", Toast.LENGTH_SHORT).show();
        } else if (!password.equals(password2)) {
            Toast.makeText(this, "Password Mismatch.", Toast.LENGTH_SHORT).show();
        } else {
            webRequestDialogThread();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // goNext runs only when Pref.PermissionResult accepts the code and results; otherwise the
        // user must tap confirm again.
        if (Pref.PermissionResult(requestCode, grantResults)) {
            goNext();
        }
    }

    private void toast(String message) {
        Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();
    }

    private void goToKSelection() {
        // The login flag is set only on this path, after the token has been stored.
        Pref.setBoolean(TheSignUpProfessionPassword.this, Const.QP_LOGIN, true);
        Intent intent = new Intent(TheSignUpProfessionPassword.this, TheKSelection.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // finish removes this screen, so Back from TheKSelection does not return to the OTP form.
        finish();
    }
}
