/*
 * Collects whether the user is a student or a teacher, plus their standard, medium, group or
 * subject, then asks the server to send a signup OTP. The choices live in public static ids.
 * Choosing a profession seeds them from appName, the third package-name segment, and the other
 * radio groups then overwrite them one at a time. A confirm button checks the ids and shows them
 * in a dialog. On Confirm the ids are saved to Pref, connectivity is checked, and they are posted
 * with the TheSignUp fields while a background thread waits. A reply of S1 opens
 * TheSignUpProfessionPassword.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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

public class TheSignUpProfession extends AppCompatActivity {
    private static final String TAG = "TheSignUpProfession";
    LinearLayout ll_student, ll_teacher;
    boolean doubleBackToExitPressedOnce = false;
    /**
     * All five ids are static, so they outlive this activity instance and keep earlier choices
     * until a listener or setParameters overwrites them; webRequest's getParams reads them at send
     * time.
     */
    public static int professionId = 0;//0 - student , 1 - teacher,
    /**
     * Indexes teacherSubject; StuDetailsConfirmed2 treats 4 as an unselected subject.
     */
    public static int teacherSubjectId = 0;
    /**
     * Shared by the student and teacher medium groups; StuDetailsConfirmed2 treats 2 as unset for
     * students and 3 as unset for teachers.
     */
    public static int usrMediumId = 0;
    /**
     * Indexes stuGroup; 3 means no group has been chosen yet.
     */
    public static int studentGroupId = 0;
    /**
     * Indexes stuStandard; 3 means the standard must still be picked.
     */
    public static int studentStandardId = 0;

    /**
     * Display labels, indexed by the student ids when the confirmation message is built.
     */
    String[] stuStandard = {"11th", "12th", "12th Finished"};
    String[] stuMedium = {"Gujarati", "English"};
    String[] stuGroup = {"A", "B", "Both"};

    /**
     * Indexed by teacherSubjectId; the label itself, not the index, is sent to the server as
     * teacher_subject.
     */
    String[] teacherSubject = {"Mat", "Sci", "Ss", "Eng", "Com", "Phy", "Che", "Bio", "Sub"};
    /**
     * Indexed by usrMediumId for teachers, where index 2 stands for both mediums.
     */
    String[] teacherMedium = {"Guj", "Eng", "Both"};

    public static String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Const.checkLogin(this);
        setContentView(R.layout.activity_signup_profession);

        // Must be set before setProfession, because the profession listener derives the ids from
        // appName.
        appName = getAppName();
        ll_student = findViewById(R.id.ll_student);
        ll_teacher = findViewById(R.id.ll_teacher);

        // These calls only register listeners; no id changes until the user taps a radio button.
        setProfession();
        setStudentStandard();
        setStudentMedium();
        setStudentGroup();
        setTeacherSubject();
        setTeacherMedium();
    }

    void setProfession() {
        RadioGroup rg_profession = findViewById(R.id.radioGroup_profession);
        rg_profession.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_profession0) {
                    professionId = 0;
                } else if (checkedId == R.id.rb_profession1) {
                    professionId = 1;
                }
                // Seeding runs on every profession change, so switching profession resets the
                // medium and either standard and group or subject to the appName defaults,
                // discarding earlier radio choices.
                setParameters(professionId);
            }
        });
    }

    /**
     * Fills defaults from appName: the medium always, then standard and group for a student or
     * subject for a teacher. For nphy12gx201 a student gets medium 0, standard 1 and group 3; a
     * teacher gets medium 0 and subject 5.
     */
    private void setParameters(int professionId) {
        usrMediumId = getMediumId();
        if (professionId == 0) {
            studentStandardId = getStandardId();
            studentGroupId = getGroupId();
        } else {
            teacherSubjectId = getSubjectId();
        }
    }

    private int getSubjectId() {
        // The first match in this order wins. nphy12gx201 fails math, sci, ss, eng and com, then
        // hits phy and gives 5 (Phy). No match gives 8 (Sub).
        return appName.contains("math") ? 0 :
                appName.contains("sci") ? 1 :
                        appName.contains("ss") ? 2 :
                                appName.contains("eng") ? 3 :
                                        appName.contains("com") ? 4 :
                                                appName.contains("phy") ? 5 :
                                                        appName.contains("che") ? 6 :
                                                                appName.contains("bio") ? 7 : 8;
    }

    private int getMediumId() {
        // gx is tested before ex. Neither gives 3, which StuDetailsConfirmed2 reads as an unset
        // teacher medium; nphy12gx201 gives 0.
        return appName.contains("gx") ? 0 : appName.contains("ex") ? 1 : 3;
    }

    private int getGroupId() {
        // Always 3, the unset value, so a student must tap a group before StuDetailsConfirmed2
        // lets them continue.
        return 3;
    }

    private int getStandardId() {
        // Only the digits directly before gx or ex count, and the result indexes stuStandard. For
        // example, "nphy12gx201" contains "12gx" and gives 1 ("12th"). Standards 9 and 10 are not
        // in stuStandard and give 3, so the user is asked to select one. No match gives 0.
        return appName.contains("9gx") || appName.contains("9ex") ? 3 :
                appName.contains("10gx") || appName.contains("10ex") ? 3 :
                        appName.contains("11gx") || appName.contains("11ex") ? 0 :
                                appName.contains("12gx") || appName.contains("12ex") ? 1 : 0;
    }

    // third segment of the package name
    private String getAppName() {
        // String.split takes a regex in which a dot matches any character, hence the swap to
        // commas first. future.quantumpaper.nphy12gx201.papergenerator becomes nphy12gx201; a
        // package with fewer than three segments makes index 2 throw.
        return getPackageName().replace(".", ",").split(",")[2];
    }

    /**
     * Button order maps straight to the stuStandard index, so rb_studentStandard2 gives 2 (12th
     * Finished). A checked id matching no branch leaves studentStandardId as it was.
     */
    private void setStudentStandard() {
        RadioGroup rg_standard = findViewById(R.id.radioGroup_studentStandard);
        rg_standard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_studentStandard0) {
                    studentStandardId = 0;
                } else if (checkedId == R.id.rb_studentStandard1) {
                    studentStandardId = 1;
                } else if (checkedId == R.id.rb_studentStandard2) {
                    studentStandardId = 2;
                }
            }
        });
    }

    private void setStudentGroup() {
        RadioGroup rg_group = findViewById(R.id.radioGroup_studentGroup);
        rg_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_studentGroup0) {
                    studentGroupId = 0;
                } else if (checkedId == R.id.rb_studentGroup1) {
                    studentGroupId = 1;
                } else if (checkedId == R.id.rb_studentGroup2) {
                    studentGroupId = 2;
                }
            }
        });
    }

    /**
     * Writes the same usrMediumId as the teacher medium group; only indexes 0 and 1 exist in
     * stuMedium.
     */
    private void setStudentMedium() {
        RadioGroup rg_medium = findViewById(R.id.radioGroup_studentMedium);
        rg_medium.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_studentMedium0) {
                    usrMediumId = 0;
                } else if (checkedId == R.id.rb_studentMedium1) {
                    usrMediumId = 1;
                }
            }
        });
    }

    /**
     * Only four buttons are mapped, to ids 0 to 3 (Mat, Sci, Ss, Eng); higher subject ids come
     * only from getSubjectId.
     */
    private void setTeacherSubject() {
        RadioGroup rg_subject = findViewById(R.id.radioGroup_teacherSubject);
        rg_subject.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_teacherSubject0) {
                    teacherSubjectId = 0;
                } else if (checkedId == R.id.rb_teacherSubject1) {
                    teacherSubjectId = 1;
                } else if (checkedId == R.id.rb_teacherSubject2) {
                    teacherSubjectId = 2;
                } else if (checkedId == R.id.rb_teacherSubject3) {
                    teacherSubjectId = 3;
                }
            }
        });
    }

    /**
     * Shares usrMediumId with the student group and adds index 2 for both mediums.
     */
    private void setTeacherMedium() {
        RadioGroup rg_medium = findViewById(R.id.radioGroup_teacherMedium);
        rg_medium.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_teacherMedium0) {
                    usrMediumId = 0;
                } else if (checkedId == R.id.rb_teacherMedium1) {
                    usrMediumId = 1;
                } else if (checkedId == R.id.rb_teacherMedium2) {
                    usrMediumId = 2;
                }
            }
        });
    }

    /**
     * Confirms only the profession and checks none of the ids, so Confirm here saves and sends
     * whatever the statics currently hold.
     */
    public void StuDetailsConfirmed(View v) {
        String title = "Verify Details \n\n";
        String msg = "Yes, I am a ";

        if (professionId == 0) {
            msg += "Student/Parent/Other.";
        } else if (professionId == 1) {
            msg += "Teacher/Faculty.";
        }
        showDialogforConfirmation(title, msg);
    }

    /**
     * The checks run in order and stop at the first unset value, showing a prompt instead of the
     * dialog. For example, a student with standard 1, medium 0 and group 2 sees 12th, Gujarati and
     * Both.
     */
    public void StuDetailsConfirmed2(View v) {
        String title = "I am a ";
        String msg = "My Details are as follow \n\n";

        if (professionId == 0) {
            title += "Student";
            if (studentStandardId == 3) {
                Toast.makeText(this, "Select Your Standard", Toast.LENGTH_SHORT).show();
            } else if (usrMediumId == 2) {
                Toast.makeText(this, "Select Your Medium", Toast.LENGTH_SHORT).show();
            } else if (studentGroupId == 3) {
                Toast.makeText(this, "Select Your Group", Toast.LENGTH_SHORT).show();
            } else {
                msg += "Standard   " + stuStandard[studentStandardId] + "\n";
                msg += "Medium     " + stuMedium[usrMediumId] + "\n";
                msg += "Group        " + stuGroup[studentGroupId];
                showDialogforConfirmation(title, msg);
            }

        } else if (professionId == 1) {
            title += "Teacher";
            // 4 counts as unset here, so a teacher whose subject id is 4 is always asked to select
            // a subject.
            if (teacherSubjectId == 4) {
                Toast.makeText(this, "Select Your Subject", Toast.LENGTH_SHORT).show();
            } else if (usrMediumId == 3) {
                Toast.makeText(this, "Select Your Teaching Medium", Toast.LENGTH_SHORT).show();
            } else {
                msg += "Subject  " + teacherSubject[teacherSubjectId] + "\n\n";
                msg += "Medium  " + teacherMedium[usrMediumId];
                showDialogforConfirmation(title, msg);
            }
        }
    }

    /**
     * usrMediumId is stored under both the user and the student medium keys, and every id is saved
     * whatever the profession.
     */
    private void savePrefInfo() {
        Pref.setInt(this, Const.PROFESSION_ID, professionId);
        Pref.setInt(this, Const.TEACHER_SUBJECT_ID, teacherSubjectId);
        Pref.setInt(this, Const.USER_MEDIUM_ID, usrMediumId);
        Pref.setInt(this, Const.STUDENT_MEDIUM_ID, usrMediumId);
        Pref.setInt(this, Const.STUDENT_GROUP_ID, studentGroupId);
        Pref.setInt(this, Const.STUDENT_STANDARD_ID, studentStandardId);
    }

    private void showDialogforConfirmation(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton
                ("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Prefs are written before the connectivity check, so they persist even
                        // when no request goes out.
                        savePrefInfo();
                        sendRequestforOTP();
                    }
                }).setNegativeButton("Edit", new DialogInterface.OnClickListener() {
            // The empty handler just lets the dialog close; the selections stay for another try.
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void sendRequestforOTP() {
        if (haveNetworkConnection(this)) {
            webRequestDialogThread();
        }
    }

    /**
     * Returns true when any reported network with type name WIFI or MOBILE is connected. Otherwise
     * it shows its own toast and returns false, so callers need no message of their own.
     */
    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        if (haveConnectedWifi || haveConnectedMobile) {
            return true;
        } else {
            Toast.makeText(context, "Please Check Your InterNet Connection !!", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // shows a progress dialog until the request callback sets done
    private void webRequestDialogThread() {
        // Shown on the calling UI thread before the worker starts; because it is cancelable, the
        // user can dismiss it while the worker keeps polling.
        final ProgressDialog progress = ProgressDialog.show(this, "Please wait ...", "Sending Request ...", true);
        progress.setCancelable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // done starts true and is cleared here, then the worker sleeps in 500 ms steps
                    // until either Volley callback sets it. done is volatile so this loop sees the
                    // callback's write.
                    done = false;
                    webRequest();
                    while (!done) {
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                }
                // Reached after a callback or after any exception, which is swallowed, so the
                // dialog closes in both cases; resetting done restores the idle state.
                progress.dismiss();
                done = true;
            }
        }).start();
    }

    private volatile boolean done = true;

    public void webRequest() {
        String url = Pref.qpApiUrl + "/signup_send_otp/";
        // A new queue is made for each call, and both callbacks stop it once the single request
        // finishes.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {
                            JSONObject obj = new JSONObject(res);
                            String result = obj.getString("Result");
                            // Only S1 moves on to the password screen. S0 and S2 just show a
                            // toast, and any other code shows nothing but still ends the wait.
                            if (result.equals("S0")) {
                                toast(Pref.updateAppMsg);
                            } else if (result.equals("S1")) {
                                toast(Pref.otpSendMsg);
                                goToNextActivity();

                            } else if (result.equals("S2")) {
                                toast(Pref.otpLimitMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            toast("Parsing error! Please try again after some time!!");
                        }
                        // Runs after success or a parse failure, so the polling worker stops
                        // either way.
                        done = true;
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // An error matching none of these types leaves message null.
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
                // Volley calls this when it builds the body, so the values are read at send time.
                // Student and teacher fields are both sent whatever the profession: usrMediumId
                // goes under two keys, and teacher_subject is a label such as Phy.
                Map<String, String> params = new HashMap<>();
                params.put("api", "1");
                params.put("user_id", TheSignUp.user_id);
                params.put("imei", Pref.imei);
                params.put("name", TheSignUp.user_name);
                params.put("profession_id", "" + professionId);
                params.put("pincode", TheSignUp.user_pincode);
                params.put("area_id", "" + TheSignUp.user_area_id);
                params.put("area", TheSignUp.user_area);
                params.put("taluka", TheSignUp.user_taluka);
                params.put("district", TheSignUp.user_district);
                params.put("state", TheSignUp.user_state);
                params.put("device_name", Pref.getDeviceName());
                params.put("android_version", Pref.getAndroidVersionName(TheSignUpProfession.this));
                params.put("first_app_name", Const.APP_NAME);
                params.put("first_app_version_code", Const.VERSION_CODE);
                params.put("first_app_version_name", Const.VERSION_NAME);
                params.put("student_standard_id", "" + studentStandardId);
                params.put("student_group_id", "" + studentGroupId);
                params.put("student_medium_id", "" + usrMediumId);
                params.put("institute", "" + TheSignUp.user_institute);
                params.put("teacher_subject", "" + teacherSubject[teacherSubjectId]);
                params.put("teacher_medium_id", "" + usrMediumId);
                // Volley form-encodes the values itself.
                return params;
            }
        };
        // A 10 s timeout with zero retries, so the OTP POST is attempted once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void goToNextActivity() {
        // This activity is not finished, so Back from the password screen returns here.
        Intent intent = new Intent(this, TheSignUpProfessionPassword.class);
        startActivity(intent);
    }

    private void toast(String message) {
        // The "" + concatenation turns a null message into the text null instead of throwing.
        Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();
    }

    private void toastLong(String message) {
        Toast.makeText(this, "" + message, Toast.LENGTH_LONG).show();
    }

    private void log(String message) {
        Log.d(TAG, "onKey " + message);
    }
}
