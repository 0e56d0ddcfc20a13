/*
 * Runs a sign-up form that collects a mobile number, name, institute and pincode, fills in area
 * details from a pincode lookup, and checks the number with the server before opening the
 * profession step. onCreate restores saved values and checks the saved pincode; after that, a text
 * watcher runs the check again whenever the pincode changes. An accepted lookup splits its reply
 * into area records that feed the spinner and the taluka, district and state labels.
 * userInfoConfirm validates the form, saves it to preferences and, if a network is up, posts the
 * number while a worker thread waits on the shared volatile done flag. The Volley callbacks set
 * that flag, and the server's result code picks the dialog shown.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TheSignUp extends AppCompatActivity {

    /**
     * Tag that log() writes under.
     */
    private static final String TAG = "TheSignUp";
    public static int PERMISSION_ALL = 1;
    /**
     * Runtime permissions that hasPermissions can check as a group.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE
    };

    //Pref Info
    public static String user_id = "";
    /**
     * Form values kept in static fields, so they belong to the class rather than to one activity
     * instance; loadPrefInfo, userInfoConfirm and setData fill them.
     */
    public static String user_name = "";
    public static String user_pincode = "";
    /**
     * Index into areas, which is the spinner position minus one because position 0 is the
     * placeholder.
     */
    public static int user_area_id = 0;
    public static String user_area = "";
    public static String user_district = "";
    public static String user_taluka = "";
    public static String user_state = "";
    public static String user_institute = "";
    /**
     * True while no verification request is in flight; webRequestDialogThread sets it false and
     * either webRequest callback sets it true; volatile so the waiting worker thread sees writes
     * made on the main thread.
     */
    static volatile boolean done = true;

    /**
     * Set true only by an accepted lookup reply; reset on every pincode text change.
     */
    boolean validPincode = false;
    RequestQueue requestQueue;
    EditText et_login_userId, et_pincode;
    EditText et_name, et_institute;
    LinearLayout ll_pincode_group;

    Spinner sp_area;
    TextView tv_state, tv_district, tv_taluka;
    /**
     * Placeholder first, then one area name per record of areas in the same order, so spinner
     * position p maps to areas[p - 1].
     */
    List<String> areaList = new ArrayList<String>();
    /**
     * Raw records from the last accepted lookup, each split on '#' into name, taluka, district and
     * state.
     */
    private String[] areas;
    ArrayAdapter<String> dataAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Const.checkLogin(this);
        setContentView(R.layout.activity_signup);

        // Queue for pincode lookups; number verification builds its own queue.
        requestQueue = Volley.newRequestQueue(this);
        // Placeholder sits at position 0 so that a freshly reset spinner means no area has been
        // chosen.
        areaList.add("Select Your Area");
        et_name = findViewById(R.id.et_name);
        et_institute = findViewById(R.id.et_institute);
        et_pincode = findViewById(R.id.et_pincode);
        et_login_userId = findViewById(R.id.et_login_userId);
        tv_state = findViewById(R.id.tv_state);
        tv_district = findViewById(R.id.tv_district);
        tv_taluka = findViewById(R.id.tv_taluka);
        sp_area = findViewById(R.id.sp_area);
        ll_pincode_group = findViewById(R.id.ll_pincode_group);

        // Must follow the findViewById calls because it writes into the fields and may start a
        // lookup; Volley delivers that reply later on the main thread, by which point dataAdapter
        // below exists.
        loadPrefInfo();

        dataAdapter = new ArrayAdapter<>(this, R.layout.text_spinner, areaList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_area.setAdapter(dataAdapter);

        sp_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Selecting position 3, for example, gives user_area_id 2 and shows areas[2]; the
                // placeholder is ignored and leaves the previous labels in place.
                if (i != 0) {
                    user_area_id = i - 1;
                    String info = areas[user_area_id];
                    String[] ar_info = info.split("#");
                    setData(ar_info);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Attached after loadPrefInfo, so restoring the saved pincode does not fire it;
        // loadPrefInfo calls checkPinCode directly instead.
        et_pincode.addTextChangedListener(pincodeWatcher);


    }

    /**
     * Only afterTextChanged acts, sending the finished text to checkPinCode.
     */
    final TextWatcher pincodeWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {

            checkPinCode(s);
        }
    };

    private void checkPinCode(Editable s) {
        // A lookup is sent each time the text reaches exactly 6 characters. Any other length only
        // hides the area group. Either way the pincode counts as valid only once a lookup accepts it.
        validPincode = false;
        // Typing "38000" just hides the group; the sixth digit sends a lookup; a seventh character
        // hides the group again and leaves validPincode false.
        if (s.length() == 6) {
            webRequestPincode(et_pincode.getText().toString());
        } else {
            ll_pincode_group.setVisibility(LinearLayout.GONE);
        }
    }

    private void webRequestPincode(String pincode) {
        // Plain-text GET with the pincode as a query parameter, sent on the activity's shared
        // queue.
        String url = Pref.qpApiUrl + "/pincode/?pincode=" + pincode;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        if (response != null) {
                            try {
                                // A reply of exactly "NO" rejects the pincode, resets the spinner
                                // and hides the area group.
                                if (response.contentEquals("NO")) {
                                    toast("Enter Valid PinCode Number");
                                    sp_area.setSelection(0);
                                    validPincode = false;
                                    ll_pincode_group.setVisibility(LinearLayout.GONE);

                                } else {
                                    // Any other reply is treated as records joined by '@', for
                                    // example "A#T1#D#S@B#T2#D#S", which gives spinner entries A
                                    // and B and shows T1, D and S at once.
                                    validPincode = true;
                                    areas = response.split("@");
                                    areaList.clear();
                                    areaList.add("Select Your Area");

                                    for (int i = 0; i < areas.length; i++) {
                                        String info = areas[i];
                                        String[] ar_info = info.split("#");
                                        // The first record fills the labels and user_area straight
                                        // away, so the group shows data while the spinner is still
                                        // on the placeholder.
                                        if (i == 0) {
                                            setData(ar_info);
                                        }
                                        areaList.add(ar_info[0]);
                                    }
                                    dataAdapter.notifyDataSetChanged();
                                    // Back to the placeholder, so the user must pick an area;
                                    // userInfoConfirm refuses position 0.
                                    sp_area.setSelection(0);
                                    ll_pincode_group.setVisibility(LinearLayout.VISIBLE);
                                }

                            } catch (Exception e) {
                                // An exception, such as setData indexing past a first record with
                                // fewer than four fields, is only printed, and the steps after it
                                // in the try do not run.
                                e.printStackTrace();
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e("VOLLEY", "ERROR");
                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    /**
     * Expects at least four fields, ordered name, taluka, district, state; the area name is shown
     * by the spinner, not by a label here.
     */
    private void setData(String[] ar_info) {
        user_area = ar_info[0];
        user_taluka = ar_info[1];
        user_district = ar_info[2];
        user_state = ar_info[3];

        tv_taluka.setText(user_taluka);
        tv_district.setText(user_district);
        tv_state.setText(user_state);
    }

    /**
     * Checks run in order and the first failure shows its toast. Lengths are measured after
     * trimming, so "Al" fails the name check and "Ali" passes. The pincode needs an untrimmed
     * length of 6 and an accepted lookup. Saving and verification happen only after an area other
     * than the placeholder is chosen.
     */
    public void userInfoConfirm(View v) {
        user_id = et_login_userId.getText().toString();
        user_name = et_name.getText().toString();
        user_pincode = et_pincode.getText().toString();
        user_institute = et_institute.getText().toString();


        if (user_id.trim().length() != 10) {
            toast("Enter Valid 10 digit Mobile Number");
        } else if (user_name.trim().length() <= 2) {
            toast("Enter Valid Name");
        } else if (user_institute.trim().length() <= 2) {
            toast("Enter Valid Institute Name");
        } else if (user_pincode.length() == 6 && validPincode) {
            if (sp_area.getSelectedItemPosition() == 0) {
                toast("Select Your Area");
            } else {
                // Saved before the network check, so the entries persist even when verification
                // cannot start.
                savePrefInfo();
                VerifyMobileNumber();
            }
        } else {
            toast("Enter Valid Pincode Number");
        }
    }

    private void savePrefInfo() {
        //pref save
        Pref.setString(this, Const.USER_ID, user_id);
        // Keys come from Const; the area id is stored as an int and the others as strings.
        Pref.setString(this, Const.USER_NAME, user_name);
        Pref.setString(this, Const.USER_PINCODE, user_pincode);
        Pref.setString(this, Const.USER_INSTITUTE, user_institute);
        Pref.setInt(this, Const.USER_AREA_Id, user_area_id);
        Pref.setString(this, Const.USER_AREA, user_area);
        Pref.setString(this, Const.USER_DISTRICT, user_district);
        Pref.setString(this, Const.USER_TALUKA, user_taluka);
        Pref.setString(this, Const.USER_STATE, user_state);

    }

    private void loadPrefInfo() {
        // Only the four typed fields are restored; area, taluka, district and state come back from
        // a fresh lookup instead.
        user_id = Pref.getString(this, Const.USER_ID, "");
        user_name = Pref.getString(this, Const.USER_NAME, "");
        user_institute = Pref.getString(this, Const.USER_INSTITUTE, "");
        user_pincode = Pref.getString(this, Const.USER_PINCODE, "");


        et_login_userId.setText(user_id);
        et_name.setText(user_name);
        et_institute.setText(user_institute);
        et_pincode.setText(user_pincode);

        // Called directly because the watcher is not attached yet; a saved 6-digit pincode is
        // looked up again, and it becomes valid only when the reply arrives.
        checkPinCode(et_pincode.getEditableText());
    }


    public void VerifyMobileNumber() {
        // When there is no connection, haveNetworkConnection has already shown its toast, so
        // nothing else happens.
        if (haveNetworkConnection(this)) {

            webRequestDialogThread();
        }
    }

    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected only if some network whose type name is WIFI or MOBILE reports
        // isConnected; networks of any other type are ignored.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        if (haveConnectedWifi || haveConnectedMobile)
            connected = true;
        else
            Toast.makeText(context, "Please Check Your InterNet Connection !!", Toast.LENGTH_LONG).show();
        return connected;
    }

    private void webRequestDialogThread() {

        // Indeterminate progress dialog that the user can cancel; the worker thread still
        // dismisses it when the request ends.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait ...", "Verifying Number ...", true);
        progressDialog.setCancelable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared before the request is queued, so a callback's later true cannot be
                    // overwritten. The thread polls every 500 ms; a reply after 1.2 s ends the
                    // wait by about 1.5 s.
                    done = false;
                    webRequest();
                    while (!done) {// wait until the request finishes
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                }
                // Runs even if the wait throws, and done is reset to true so a later verification
                // starts cleanly.
                progressDialog.dismiss();
                done = true;
            }
        }).start();
    }

    public void webRequest() {
        String url = Pref.qpApiUrl + "/signup_num_verify/";

        // A fresh queue for each verification, stopped in both callbacks once the request ends.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {

                            JSONObject jo = new JSONObject(res);
                            String result = jo.getString("Result");

                            // S0 shows the update message, S1 asks the user to confirm the number,
                            // and S2 reports that it is already registered; any other code shows
                            // nothing. A reply without "Result" raises JSONException and shows the
                            // parsing toast.
                            if (result.equals("S0")) {//app update
                                toast(Pref.updateAppMsg);

                            } else if (result.equals("S1")) {//Register New User Confirm
                                showDialogforConfirmation();

                            } else if (result.equals("S2")) {// Number Already Exists
                                showDialogforChangeNumber();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            toast("Parsing error! Please try again after some time!!");
                        }
                        // Set after the dialog is queued, which releases the waiting thread and
                        // its progress dialog.
                        done = true;
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // Stays null for error types not listed below; toast still shows it
                        // because string concatenation turns null into text.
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

                        done = true;
                        requestQueue.stop();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api", "1");
                params.put("user_id", user_id);
                // Volley form-encodes the values itself.
                return params;
            }

        };

        // 10-second timeout with zero retries, so a failure is reported once, after roughly 10 s
        // at most.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Confirm opens TheSignUpProfession; Edit only closes the dialog and leaves the form as it
     * was.
     */
    private void showDialogforConfirmation() {
        new AlertDialog.Builder(TheSignUp.this)
                .setTitle("(+91) " + user_id)
                .setMessage("Dear " + user_name +
                        ", Please Verify Your Mobile Number. You can't change this later On.\n\n" +
                        "We will Send OTP (One Time Password) on this Number for verification.")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //start Wizard
                        Intent intent = new Intent(TheSignUp.this, TheSignUpProfession.class);
                        startActivity(intent);
                    }
                })

                .setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Informational only; Ok closes the dialog so the user can edit the number.
     */
    private void showDialogforChangeNumber() {
        new AlertDialog.Builder(TheSignUp.this)
                .setTitle("(+91) " + user_id)
                .setMessage("Dear " + user_name +
                        ", This Number is already Registered. Please Enter Valid Number.\n\n")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Returns true below API 23 or when context or permissions is null; otherwise it returns false
     * at the first permission that has not been granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Short toast; concatenation makes a null argument display as the text null.
     */
    private void toast(String s) {
        Toast.makeText(this, "" + s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as toast but with the long duration.
     */
    private void toastLong(String s) {
        Toast.makeText(this, "" + s, Toast.LENGTH_LONG).show();
    }

    /**
     * Debug log whose message is prefixed with "onKey ".
     */
    private void log(String s) {
        Log.d(TAG, "onKey " + s);
    }

}
