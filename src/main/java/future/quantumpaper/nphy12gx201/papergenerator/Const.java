/*
 * Holds app-wide mutable static values: the preference key strings used with the default
 * SharedPreferences, guest attempt counters and limits, date fields, and app identity strings.
 * checkLogin reads the login flag stored under QP_LOGIN. When that flag is true, it starts
 * TheKSelection in a new task without animation and finishes the calling activity, so a logged-in
 * user skips the current screen.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class Const {

    public static int guestAttempt;

    public static int lastDate = 30;
    public static  int lastMonth = 7;
    public static   int lastYear = 2018;


    /**
     * The alert threshold (10) sits below the maximum (15), so an alert point is reached before
     * the limit.
     */
    public static int guestLastAlertAttempt = 10;
    public static int guestMaxAttempt = 15;

    public static String APP_NAME = "";
    public static String VERSION_CODE = "0";
    public static String VERSION_NAME = "";

    public static String TYPE_Id = "type_id" ;
    public static String QP_LOGIN = "qp_login";
    public static String t1 = "t1";
    public static String t2 = "t2";
    public static String t3 = "t3";
    public static String t4 = "t4";

    public static String USR_EMAIL = "user_email";
    public static String USER_IMEI = "imei";
    public static String USER_ID = "user_id";
    public static String USER_TOKEN = "token";

    public static String USER_NAME = "user_name";
    public static String USER_PACKAGE_NAME = "package_name";
    public static String PROFESSION_ID = "profession_id";

    public static String USER_PINCODE = "user_pincode";
    public static String USER_INSTITUTE = "user_institute";
    public static String USER_AREA_Id = "user_area_id";
    public static String USER_AREA = "user_area";
    public static String USER_TALUKA = "user_taluka";
    public static String USER_DISTRICT = "user_district";
    public static String USER_STATE = "user_state";

    public static String USER_MEDIUM_ID = "usr_medium_id";
    public static String TEACHER_SUBJECT_ID = "teacher_subject_id";

    public static String STUDENT_MEDIUM_ID = "student_medium_id";
    public static String STUDENT_GROUP_ID = "student_group_id";
    public static String STUDENT_STANDARD_ID = "student_standard_id";

    /**
     * Takes an Activity rather than a Context because it must call finish() on the caller.
     */
    public static void checkLogin(Activity context){

        // getBoolean defaults to false, so a missing key counts as logged out.
        Boolean login = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.QP_LOGIN,false);
        if (login){

            Intent intent = new Intent(context,TheKSelection.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
            // Finishing removes the caller from the back stack, so Back does not return to it.
            context.finish();
        }
    }
}
