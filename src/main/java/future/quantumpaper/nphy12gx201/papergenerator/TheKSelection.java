/*
 * Runs the app's start screen: onCreate loads the layout, starts with the reveal panel hidden, and
 * then either requests the permissions listed in Pref or goes straight to goNext, which calls the
 * native method l after a 700 ms delay. A single hidden flag, flipped only by showHideMenu, keeps
 * the reveal panel and the PDF floating button in opposite visibility states. The back key, the
 * menu key, panel taps and every panel button all toggle through that flag. GoButton dispatches on
 * the clicked view's id to store pages, a share intent, the PDF file list, the help screen or the
 * dialer. Help is configured through its static fields, which must be set before it is started.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public class TheKSelection extends AppCompatActivity {

    FloatingActionButton pdf_btn_out;
    LinearLayout mRevealView;
    /**
     * True while the reveal panel is not shown. It must match the panel's real visibility, which
     * is why onCreate sets the panel to INVISIBLE to agree with this initial value.
     */
    boolean hidden = true;
    /**
     * Implemented in the qp native library loaded in the static block, and called only from
     * goNext.
     */
    public native boolean l();

    /**
     * Set to this activity in onCreate so other code can reach a Context statically. It refers to
     * the most recently created instance.
     */
    public static Context instance;
    /**
     * Replaced by 966 each time onCreate runs, so the initializer value only holds before the
     * first onCreate.
     */
    public static int versionCode = 1;
    public static long fileSize = 13118515;

    private static final String TAG = "TheKSelection";

    static {
        // Runs once when the class is initialized, so the library behind l is present before any
        // instance can call it. A missing library makes class loading fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("qp");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        versionCode = 966;
        toast(this, "The World's Fastest Paper Generator.");
        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_kselection);

        pdf_btn_out = findViewById(R.id.Pdf_Float);
        mRevealView = findViewById(R.id.reveal_items);
        mRevealView.setVisibility(View.INVISIBLE);

        mRevealView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showHideMenu();
            }
        });
        // When any permission is missing, goNext is deferred to onRequestPermissionsResult;
        // otherwise it runs right away.
        if(!Pref.hasPermissionsNext(this, Pref.PERMISSIONS)){
            Pref.PERMISSION_REQUEST_CODE = 900; //CUSTOM CODE
            ActivityCompat.requestPermissions(this, Pref.PERMISSIONS, Pref.PERMISSION_REQUEST_CODE);
        }
        else {
            goNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // goNext runs only if Pref.PermissionResult accepts the request code and grant results. On
        // refusal nothing further happens on this screen.
        if(Pref.PermissionResult(requestCode, grantResults)){
            goNext();
        }
    }

    private void goNext(){
        // The no-argument Handler binds to the current thread's looper, which here is the main
        // thread, so l runs on the UI thread 700 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // the native call does the work; its result is not used here
                l();
            }
        }, 700);
    }

    public static void toast(Context context,String s){
        // Concatenating with the empty string turns a null s into the text null instead of passing
        // null to makeText.
        Toast.makeText(context, ""+s, Toast.LENGTH_SHORT).show();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back with the panel hidden sends the task to the background rather than finishing the
        // activity; with the panel shown, back only closes it. In both cases the method returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hidden) {
                moveTaskToBack(true);
            } else {
                showHideMenu();
            }
            flag = false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the panel and the method returns true, since flag keeps its
            // initial value.
            showHideMenu();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    /**
     * Flips the panel and the PDF button together: a shown panel means a GONE button, a hidden
     * panel means a visible button, and hidden records which state is current.
     */
    public void showHideMenu() {
        if (hidden) {
            mRevealView.setVisibility(View.VISIBLE);
            pdf_btn_out.setVisibility(View.GONE);
            hidden = false;
        }
        else {
            mRevealView.setVisibility(View.INVISIBLE);
            pdf_btn_out.setVisibility(View.VISIBLE);
            hidden = true;
        }
    }

    public void GoButton(View v) {
        // The panel is toggled before the id is checked, so any button tap changes the panel state
        // even when the id matches none of the branches.
        showHideMenu();
        int id=v.getId();
        if(id==R.id.btn_apps){
            Toast.makeText(TheKSelection.this, "Sample Publisher Apps", Toast.LENGTH_SHORT).show();

            // The https page is tried first; if no activity can handle it, the
            // ActivityNotFoundException branch falls back to the market scheme.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=" + "SAMPLE+PUBLISHER")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:" + "SAMPLE+PUBLISHER")));
            }

        }
        else if(id==R.id.btn_share){
            Toast.makeText(TheKSelection.this, "Share on WhatsApp", Toast.LENGTH_SHORT).show();
            PackageManager pm = TheKSelection.this.getPackageManager();
            try {
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                String text = "ગુજરાતના *ધોરણ 9 અને 10 ના વિધાર્થીઓ અને શિક્ષકો* માટે ખૂબ જ અગત્યની એપ્લિકેશન.\n" +
                        "\n" +
                        "આ Application માં માત્ર પ્રશ્નો જ નહીં પરંતુ *Sample Publisher ની* Books ના MCQs, Examples, Theory ના બધા જ પ્રશ્નો *સંપૂર્ણ Solutions* સાથે જોવા મળશે.\n" +
                        "\n" +
                        "Application થી શિક્ષક અને વિધાર્થી મિત્રો ને થતા ફાયદાઓ.\n" +
                        "\n" +
                        " *શિક્ષકોને થતા ફાયદાઓ ::* \n" +
                        "\n" +
                        "(1) Mobile Application ને Projector માં cast કરીને ગુજરાતના દરેક શિક્ષકો *Digital Teaching* કરાવી શકશે.\n" +
                        "\n" +
                        "(2) કોઈ પણ સ્થળે *ગણતરીની ક્ષણોમાં* Question-Paper બનાવી શકે છે.\n" +
                        "\n" +
                        "(3)દરેક Paper માં પોતાનું Custom \" *Water-Mark* \" અને \" *Paper-Title* \" set કરી શકે છે.\n" +
                        "\n" +
                        "(4) Exam ના અંતિમ દિવસોમાં *Quick Revision* કરાવી શકે છે.\n" +
                        "\n" +
                        "(5) *Scholar વિધાર્થીઓ માટે* advanced Paper બનાવીને તેમને personally share કરી શકે છે.\n" +
                        "\n" +
                        "\n" +
                        " *વિધાથીઓને થતા ફાયદાઓ ::* \n" +
                        "\n" +
                        "(1) કોઈ પણ સ્થળે, કોઈ પણ સમયે, *Mobile માંથી* બધા જ પ્રશ્નો *તૈયાર કરી શકે છે.* \n" +
                        "\n" +
                        "(2) *Self evaluation* કરવા માટે આપમેળે પેપર બનાવીને અન્ય મિત્રો સાથે Group માં exam આપી શકે છે.\n" +
                        "\n" +
                        "(3) કોઈ પણ chapter માં રહેલ difficult લાગતા પ્રશ્નોનું પેપર બનાવી *શિક્ષકોને Share કરી શકે* છે.\n" +
                        "\n" +
                        "\n" +
                        "Applications PlayStore માંથી *ડાઉનલોડ કરવા માટેની Link* ::\n" +
                        "https://play.google.com/store/apps/developer?id=SAMPLE%20PUBLISHER\n" +
                        "\n" +
                        "કોઈ પણ Query કે Suggestion માટે *(+91) 0000 000000* પર Contact કરો.";
                //Check if package exists or not. If not then code
                //in catch block will be called
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

                // Restricts the ACTION_SEND intent to that package, so the chooser below lists
                // only its handlers.
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(waIntent, "Share with"));

            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(TheKSelection.this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
            }

        }
        else if(id==R.id.btn_rate){
            Toast.makeText(TheKSelection.this, "Your Reviews are so Important to Us.", Toast.LENGTH_SHORT).show();

            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Uses the same web-then-market fallback as the publisher link, keyed by this
                // app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }
        }
        else if(id==R.id.btn_pdf){
            Toast.makeText(TheKSelection.this, "All Created PDF File List", Toast.LENGTH_SHORT).show();
            Intent in = new Intent(this, FileExplorer.class);
            // setFlags replaces any existing flags, then addFlags adds NO_ANIMATION on top, so
            // both flags apply.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(in);
        }
        else if(id==R.id.btn_help){
            Toast.makeText(TheKSelection.this, "Application Help", Toast.LENGTH_SHORT).show();
            // Help reads these static fields, so they must be assigned before the startActivity
            // call below.
            Help.title = Pref.help_title;
            Help.url = Pref.help_url;
            Intent in = new Intent(this, Help.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(in);
        }
        else if(id==R.id.btn_contact){
            Toast.makeText(TheKSelection.this, "Call Us between 9am-7pm.", Toast.LENGTH_SHORT).show();
            String phone_Number = "00000000000" ;
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +phone_Number));
            startActivity(intent);
        }
    }

    @Override
    public void openOptionsMenu() {
        showHideMenu();
        Configuration config = getResources().getConfiguration();
        // Masks out the size bits. For example, SIZE_XLARGE (4) is above SIZE_LARGE (3), so only
        // extra-large screens take the first branch.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)

                > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            // The whole screenLayout value is replaced, not just its size bits, for the duration
            // of the super call, then restored from the saved value.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else
            super.openOptionsMenu();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent data) {
        // Only request code 100 is handled, by copying the returned Intent into Help's static
        // fields. super is not called and other codes are dropped.
        if (requestCode == 100) {
            Help.iresult = true;
            Help.idata = data;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_help) {
            // Same Help setup as the panel's help button, but started without the task and
            // animation flags.
            Help.title = Pref.help_title;
            Help.url = Pref.help_url;
            Intent in = new Intent(this, Help.class);
            startActivity(in);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void RMenuButton(){
        showHideMenu();
    }
    /**
     * Takes a View so it fits a click-handler signature; otherwise it behaves like RMenuButton.
     */
    public void RMenu(View v){
        showHideMenu();
    }
}
