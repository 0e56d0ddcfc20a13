/*
 * Robolectric tests that walk the sign-up screens TheSignUp, TheSignUpProfession and
 * TheSignUpProfessionPassword against an ApiServer over real HTTP on the loopback address. Each
 * test starts a fresh server on a free port, points Pref.qpApiUrl at it and marks the network
 * connected. Server answers reach the screens asynchronously, so helpers poll with waitFor,
 * running the main looper between polls until a toast, dialog or started activity appears. Tests
 * also set state directly where a screen expects an earlier one to have run: the server's OTP and
 * registration records through post, and the statics TheSignUp.user_id and
 * TheSignUpProfession.professionId.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

/** Jobs 1 to 5: from the launcher through sign-up, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Ten digits, as the number check needs: detailChecks shows "12345" refused.
     */
    private static final String NUMBER = "9876543210";
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer(1);
        network(true);
        // professionId is static, so it is reset here in case an earlier test left it changed.
        TheSignUpProfession.professionId = 0;
    }

    @After
    public void tearDown() {
        // Stopping frees the port; the next test starts its own server.
        server.stop();
    }

    private ApiServer startServer(int minApi) throws Exception {
        // Port 0 lets the system choose a free port, which port() reads back; pincodes.txt is
        // found relative to the working folder, the project folder.
        ApiServer started = new ApiServer(0, minApi, Paths.get("stubs", "pincodes.txt")).start();
        Pref.qpApiUrl = "http://localhost:" + started.port();
        return started;
    }

    // Robolectric's two network infos have no type names: name them, connected or not.
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        String[] names = {"WIFI", "MOBILE"};
        for (int i = 0; i < 2; i++) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    types[i], 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // The shadow NetworkInfo has no type name, so the field is set by reflection,
            // presumably for the app's connectivity check to read.
            ReflectionHelpers.setField(info, "mTypeName", names[i]);
            shadowOf(cm).setNetworkInfo(types[i], info);
        }
    }

    /**
     * Polls for up to 10 s of wall time; each round runs the tasks background work has posted to
     * the main looper, then sleeps 10 ms, and fails with "timed out" once the time is up.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Only a showing dialog of the support-library AlertDialog class counts, so a dialog of
     * another class or one already dismissed keeps it waiting.
     */
    private static AlertDialog waitForDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        // Clicks the positive button, then runs what the click posted to the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText fires the field's text listeners, which is how the pincode lookup starts in
     * signUpWithPincode.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued so the get below can take and return it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The test's own client, used to change server state directly. setDoOutput turns the request
     * into a POST with a form-encoded body, and the reply is read as UTF-8.
     */
    private String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Pref.qpApiUrl + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private TheSignUp signUpWithPincode(String number) throws Exception {
        TheSignUp signUp = Robolectric.buildActivity(TheSignUp.class).setup().get();
        type(signUp, R.id.et_login_userId, number);
        type(signUp, R.id.et_name, "Asha Patel");
        type(signUp, R.id.et_institute, "City School");
        type(signUp, R.id.et_pincode, "380001");
        // The area group appears only once the pincode lookup has answered and filled the spinner.
        waitFor(() -> signUp.findViewById(R.id.ll_pincode_group).getVisibility() == View.VISIBLE);
        ((Spinner) signUp.findViewById(R.id.sp_area)).setSelection(2);
        // Runs the spinner's selection listener, which sets the chosen area's details.
        shadowOf(Looper.getMainLooper()).idle();
        return signUp;
    }

    // Job 1: the launcher opens TheSignUp; once the login flag is saved it goes on to TheKSelection.
    @Test
    public void startFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher activity is TheSignUp.
        assertEquals(TheSignUp.class.getName(), launch.getComponent().getClassName());
        TheSignUp first = Robolectric.buildActivity(TheSignUp.class, launch).setup().get();
        assertFalse(first.isFinishing());
        assertNotNull(first.findViewById(R.id.et_login_userId));

        // With the login flag saved, TheSignUp finishes itself at once and starts TheKSelection.
        Pref.setBoolean(app, Const.QP_LOGIN, true);
        TheSignUp again = Robolectric.buildActivity(TheSignUp.class, launch).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(TheKSelection.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 2: a pincode fills the areas; picking one shows its details; saved details come back.
    @Test
    public void pincodeLookUp() throws Exception {
        TheSignUp signUp = signUpWithPincode(NUMBER);
        Spinner areas = signUp.findViewById(R.id.sp_area);
        // 380001 fills four spinner entries; entry 2 is "Relief Road", whose taluka and state are
        // shown.
        assertEquals(4, areas.getCount());
        assertEquals("Relief Road", areas.getItemAtPosition(2));
        assertEquals("Relief Road", TheSignUp.user_area);
        assertEquals(1, TheSignUp.user_area_id);
        assertEquals("Ahmedabad City", ((TextView) signUp.findViewById(R.id.tv_taluka)).getText().toString());
        assertEquals("Gujarat", ((TextView) signUp.findViewById(R.id.tv_state)).getText().toString());

        // Calls the click handler directly with a null view; it saves the entered details, which a
        // new TheSignUp fills back in and looks up again.
        signUp.userInfoConfirm(null);
        TheSignUp next = Robolectric.buildActivity(TheSignUp.class).setup().get();
        assertEquals(NUMBER, ((EditText) next.findViewById(R.id.et_login_userId)).getText().toString());
        assertEquals("380001", ((EditText) next.findViewById(R.id.et_pincode)).getText().toString());
        waitFor(() -> next.findViewById(R.id.ll_pincode_group).getVisibility() == View.VISIBLE);
    }

    // Jobs 3, 4 and 5: a new number signs up, gets the OTP and reaches TheKSelection logged in.
    @Test
    public void signUpToHome() throws Exception {
        TheSignUp signUp = signUpWithPincode(NUMBER);
        // Name and area id are saved on the click itself, before the server's answer; the dialog
        // that follows is for a new number, and accepting it opens TheSignUpProfession.
        signUp.findViewById(R.id.btn_userInfoConfirm).performClick();
        assertEquals("Asha Patel", Pref.getString(app, Const.USER_NAME, ""));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(Const.USER_AREA_Id, -1));
        confirm(waitForDialog());
        assertEquals(TheSignUpProfession.class.getName(), nextStarted(signUp).getComponent().getClassName());

        TheSignUpProfession profession = Robolectric.buildActivity(TheSignUpProfession.class).setup().get();
        // Student, standard 1, medium 1 and group 2; the saved group and medium ids, 2 and 1,
        // follow the buttons' suffixes.
        profession.findViewById(R.id.rb_profession0).performClick();
        profession.findViewById(R.id.rb_studentStandard1).performClick();
        profession.findViewById(R.id.rb_studentMedium1).performClick();
        profession.findViewById(R.id.rb_studentGroup2).performClick();
        profession.findViewById(R.id.btn_stuDetailsConfirmed2).performClick();
        AlertDialog summary = waitForDialog();
        // Accepting the summary asks the server to send an OTP; its success toast comes before the
        // password screen starts.
        confirm(summary);
        waitForToast(Pref.otpSendMsg);
        assertEquals(TheSignUpProfessionPassword.class.getName(),
                nextStarted(profession).getComponent().getClassName());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(Const.STUDENT_GROUP_ID, -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(Const.USER_MEDIUM_ID, -1));

        TheSignUpProfessionPassword password = Robolectric.buildActivity(TheSignUpProfessionPassword.class).setup().get();
        // The stub keeps the last OTP it sent to each number, so the test reads the code a phone
        // would receive.
        type(password, R.id.et_singUpOTP, server.otps.get(NUMBER));
        // The space, & and % in the password must survive form encoding, which the exact match in
        // server.passwords below checks.
        type(password, R.id.et_singUpUserPassword, "my pass&1%");
        type(password, R.id.et_singUpConfirmPassword, "my pass&1%");
        password.findViewById(R.id.btn_passwordConfirm).performClick();
        // The password screen first asks for permissions with code 600; Robolectric records that
        // request as a started activity, so it is taken off the queue before waiting for
        // TheKSelection.
        assertEquals(600, shadowOf(password).getLastRequestedPermission().requestCode);
        shadowOf(password).getNextStartedActivity(); // the permission request
        shadowOf(app).grantPermissions(Pref.PERMISSIONS);
        // A granted result under code 600 lets sign-up finish: TheKSelection starts, the screen
        // finishes and the token t4 and the login flag are saved.
        password.onRequestPermissionsResult(600, Pref.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(TheKSelection.class.getName(), nextStarted(password).getComponent().getClassName());
        assertTrue(password.isFinishing());
        assertEquals("my pass&1%", server.passwords.get(NUMBER));
        assertTrue(Pref.getString(app, Const.t4, "").length() > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Const.QP_LOGIN, false));
    }

    @Test
    public void unknownPincodeIsRefused() throws Exception {
        TheSignUp signUp = Robolectric.buildActivity(TheSignUp.class).setup().get();
        // 111111 is not in pincodes.txt, so the server answers NO, a toast asks for a valid
        // pincode and the area group stays GONE.
        type(signUp, R.id.et_pincode, "111111");
        waitForToast("Enter Valid PinCode Number");
        assertEquals(View.GONE, signUp.findViewById(R.id.ll_pincode_group).getVisibility());
        type(signUp, R.id.et_login_userId, NUMBER);
        type(signUp, R.id.et_name, "Asha Patel");
        type(signUp, R.id.et_institute, "City School");
        signUp.userInfoConfirm(null);
        // Confirming then fails at the pincode check, with a toast spelt "Pincode" where the
        // lookup's says "PinCode".
        assertEquals("Enter Valid Pincode Number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailChecks() throws Exception {
        // The checks run in order and each fix moves on to the next: a five-digit number, then the
        // name " a ", then the institute "ab", then area position 0; nothing is saved as the user
        // id.
        TheSignUp signUp = signUpWithPincode("12345");
        signUp.userInfoConfirm(null);
        assertEquals("Enter Valid 10 digit Mobile Number", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.et_login_userId, NUMBER);
        type(signUp, R.id.et_name, " a ");
        signUp.userInfoConfirm(null);
        assertEquals("Enter Valid Name", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.et_name, "Asha Patel");
        type(signUp, R.id.et_institute, "ab");
        signUp.userInfoConfirm(null);
        assertEquals("Enter Valid Institute Name", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.et_institute, "City School");
        ((Spinner) signUp.findViewById(R.id.sp_area)).setSelection(0);
        signUp.userInfoConfirm(null);
        assertEquals("Select Your Area", ShadowToast.getTextOfLatestToast());
        assertEquals("", Pref.getString(app, Const.USER_ID, ""));
    }

    @Test
    public void registeredNumber() throws Exception {
        // Registers the number straight through the server, sending an OTP and confirming it, so
        // the app's verify call answers S2.
        post("/signup_send_otp/", "api=1&user_id=" + NUMBER);
        post("/signup_confirm_otp/", "api=1&user_id=" + NUMBER + "&otp=" + server.otps.get(NUMBER));
        TheSignUp signUp = signUpWithPincode(NUMBER);
        signUp.userInfoConfirm(null);
        // A registered number gets a dialog saying so; accepting it starts no activity.
        TextView message = waitForDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("already Registered"));
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    // The package name nphy12gx201 gives the teacher subject Phy, the medium Guj and the student
    // standard 12th; a student's group is left to choose.
    @Test
    public void professionChecks() throws Exception {
        TheSignUpProfession profession = Robolectric.buildActivity(TheSignUpProfession.class).setup().get();
        // A student with no group chosen is refused; choosing group 0 leads to a summary showing
        // the standard from the package name.
        profession.findViewById(R.id.rb_profession0).performClick();
        profession.findViewById(R.id.btn_stuDetailsConfirmed2).performClick();
        assertEquals("Select Your Group", ShadowToast.getTextOfLatestToast());
        profession.findViewById(R.id.rb_studentGroup0).performClick();
        profession.findViewById(R.id.btn_stuDetailsConfirmed2).performClick();
        TextView student = waitForDialog().findViewById(android.R.id.message);
        assertTrue(student.getText().toString().contains("Standard   12th\n"));

        profession.findViewById(R.id.rb_profession1).performClick();
        // A teacher's summary is checked in full, subject and medium included.
        profession.findViewById(R.id.btn_stuDetailsConfirmed2).performClick();
        TextView message = waitForDialog().findViewById(android.R.id.message);
        assertEquals("My Details are as follow \n\nSubject  Phy\n\nMedium  Guj", message.getText().toString());
    }

    @Test
    public void otpLimit() throws Exception {
        // Uses up three OTP requests, so the screen's request is the fourth, which the stub
        // refuses with S2 and the screen shows as otpLimitMsg.
        for (int i = 0; i < 3; i++) {
            post("/signup_send_otp/", "api=1&user_id=" + NUMBER);
        }
        // Set directly because TheSignUp, which would set it, is not run in this test.
        TheSignUp.user_id = NUMBER;
        TheSignUpProfession profession = Robolectric.buildActivity(TheSignUpProfession.class).setup().get();
        profession.findViewById(R.id.btn_stuDetailsConfirmed).performClick();
        confirm(waitForDialog());
        waitForToast(Pref.otpLimitMsg);
        assertNull(shadowOf(profession).getNextStartedActivity());
    }

    @Test
    public void otpAndPasswordChecks() throws Exception {
        // Sends one OTP so the number has one; wrong is any six digits that differ from it.
        post("/signup_send_otp/", "api=1&user_id=" + NUMBER);
        TheSignUp.user_id = NUMBER;
        // Permissions are granted beforehand, unlike signUpToHome where the screen asks first.
        shadowOf(app).grantPermissions(Pref.PERMISSIONS);
        TheSignUpProfessionPassword password = Robolectric.buildActivity(TheSignUpProfessionPassword.class).setup().get();
        String wrong = server.otps.get(NUMBER).equals("000000") ? "111111" : "000000";
        // Each case fails one check: a five-digit OTP, then a five-character password, then
        // passwords that differ.
        String[][] cases = {
                {"12345", "secret123", "secret123", "Enter Valid 6 digit OTP."},
                {wrong, "short", "short", "Please enter minimum 8 Character Password"},
                {wrong, "secret123", "secret124", "Password Mismatch."},
        };
        for (String[] c : cases) {
            type(password, R.id.et_singUpOTP, c[0]);
            type(password, R.id.et_singUpUserPassword, c[1]);
            type(password, R.id.et_singUpConfirmPassword, c[2]);
            password.passwordConfirm(null);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // With only the OTP wrong, the request reaches the server, which answers S2; the screen
        // toasts otpNotMatched, starts nothing and leaves the login flag unset.
        type(password, R.id.et_singUpConfirmPassword, "secret123");
        password.passwordConfirm(null);
        waitForToast(Pref.otpNotMatched);
        assertNull(shadowOf(password).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Const.QP_LOGIN, false));
    }

    @Test
    public void oldAppVersionIsToldToUpdate() throws Exception {
        server.stop();
        // A server whose minimum api is 2 answers S0 to the app's requests, which the screen turns
        // into the update message.
        server = startServer(2);
        signUpWithPincode(NUMBER).userInfoConfirm(null);
        waitForToast(Pref.updateAppMsg);
    }

    @Test
    public void noNetwork() throws Exception {
        TheSignUp signUp = signUpWithPincode(NUMBER);
        // The network goes off after the pincode lookup, so the confirm is refused by the
        // connectivity check before any request: a toast and no dialog.
        network(false);
        signUp.userInfoConfirm(null);
        assertEquals("Please Check Your InterNet Connection !!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
