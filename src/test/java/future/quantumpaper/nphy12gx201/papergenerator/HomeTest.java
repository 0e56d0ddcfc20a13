/*
 * Robolectric tests for the home screen TheKSelection, Help and FileExplorer. Each test builds its
 * activity through setup(), clicks views or sends keys and results, then reads what Robolectric's
 * shadows recorded: toasts, permission requests, tasks queued on the main looper, started intents
 * and dialogs. Help is driven through its static title and url, which a test sets before building
 * it. pdfList writes real files into Robolectric's external storage before FileExplorer reads the
 * folder.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs 6 to 9: the home screen, its panel and menu, help and the PDF list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views and start-up toast
     * and permission request already exist.
     */
    private TheKSelection home() {
        return Robolectric.buildActivity(TheKSelection.class).setup().get();
    }

    /**
     * Clearing the queue first makes the returned intent the one this click started, or null when
     * it started none.
     */
    private Intent press(TheKSelection home, int button) {
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    // Job 6: the start toast, the permission request and, once granted, the native l() 700 ms later.
    @Test
    public void homeStartsAndAsksPermission() {
        TheKSelection home = home();
        assertEquals("The World's Fastest Paper Generator.", ShadowToast.getTextOfLatestToast());
        // The home screen asks for permissions with request code 900 as soon as it starts.
        assertEquals(900, shadowOf(home).getLastRequestedPermission().requestCode);

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs anything already due, so the checks below see only tasks queued by the results that
        // follow.
        main.idle();
        // A denied entry under the right code, then full grants under a wrong code 600, must both
        // queue nothing; Duration.ZERO is what the shadow looper reports when no task is pending.
        home.onRequestPermissionsResult(900, Pref.PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0});
        home.onRequestPermissionsResult(600, Pref.PERMISSIONS, new int[]{0, 0});
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());

        home.onRequestPermissionsResult(900, Pref.PERMISSIONS, new int[]{0, 0});
        // Only the granted result under code 900 queues one task, 700 ms after the current uptime;
        // idling that long runs it and leaves the queue empty.
        assertEquals(SystemClock.uptimeMillis() + 700, main.getNextScheduledTaskTime().toMillis());
        main.idleFor(Duration.ofMillis(700));
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
        // The test expects l() to give false in this environment.
        assertFalse(home.l());
    }

    // Job 6: the PDF button, the panel and the MENU and BACK keys show and hide the panel.
    @Test
    public void panelShowsAndHides() {
        TheKSelection home = home();
        View panel = home.findViewById(R.id.reveal_items);
        View pdfButton = home.findViewById(R.id.Pdf_Float);
        // The panel starts INVISIBLE; opening it hides the PDF button with GONE and clicking the
        // panel itself closes it and brings the button back.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        pdfButton.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, pdfButton.getVisibility());
        panel.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, pdfButton.getVisibility());

        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first BACK only closes the open panel and keeps the task in front; the second, with
        // the panel closed, moves the task to the back instead of finishing the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }

    // Job 7: each panel button and the menu's help start their page.
    @Test
    public void panelAndMenuActions() {
        TheKSelection home = home();
        assertEquals("https://play.google.com/store/apps/developer?id=SAMPLE+PUBLISHER",
                press(home, R.id.btn_apps).getData().toString());
        // press consumed the one intent the apps button started, so a second one would show that
        // the click started two.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                press(home, R.id.btn_rate).getData().toString());
        // The contact button opens the dialer with the number filled in rather than placing a
        // call.
        Intent dial = press(home, R.id.btn_contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:00000000000"), dial.getData());
        assertEquals(FileExplorer.class.getName(), press(home, R.id.btn_pdf).getComponent().getClassName());
        assertEquals(Help.class.getName(), press(home, R.id.btn_help).getComponent().getClassName());

        // Clearing the static first proves the menu item sets Help.title rather than a value left
        // by another test.
        Help.title = null;
        shadowOf(home).clickMenuItem(R.id.action_help);
        assertEquals(Help.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Pref.help_title, Help.title);
        assertEquals(Pref.help_url, Help.url);
    }

    // Job 7: share goes to WhatsApp when it is installed, and toasts when it is not.
    @Test
    public void shareOnWhatsApp() {
        TheKSelection home = home();
        // With no package named com.whatsapp installed, the share button starts nothing and only
        // toasts.
        assertNull(press(home, R.id.btn_share));
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registers the package with the shadow package manager, so the app's installed check
        // finds it on the next press.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        Intent chooser = press(home, R.id.btn_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent in EXTRA_INTENT, aimed at the com.whatsapp
        // package with non-empty text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }

    // Job 8: the help page shows its title and loads the page shipped in the assets.
    @Test
    public void helpShowsItsPage() throws Exception {
        // Help reads these statics when it is created, so they must be set before buildActivity.
        Help.title = Pref.help_title;
        Help.url = Pref.help_url;
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(Pref.help_title, ((Button) help.findViewById(R.id.btn_help_title)).getText().toString());
        WebView web = help.findViewById(R.id.help_web);
        assertEquals(Pref.help_url, shadowOf(web).getLastLoadedUrl());
        String asset = Pref.help_url.replace("file:///android_asset/", "");
        assertTrue(new String(help.getAssets().open(asset).readAllBytes()).contains("PDF"));
    }

    /**
     * Creates missing parent folders and fills the file with the given number of zero bytes; only
     * the size matters to the list.
     */
    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * Finds a group by the name its row shows, because listFiles order, and so the group index,
     * isn't fixed; a null convertView makes the adapter build a fresh row. Throws AssertionError
     * when no row has the name.
     */
    private static int group(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    // Job 9: the PDF folder lists its folders and files; a file opens in a viewer, or asks for one.
    @Test
    public void pdfList() throws Exception {
        // The same folder FileExplorer lists, inside Robolectric's external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "PaperGenerator");
        write(new File(folder, "Old/unit1.pdf"), 2048);
        File paper = write(new File(folder, "paper.pdf"), 3 * 1024 * 1024);
        // The shadow MimeTypeMap knows no extensions until one is added, and the viewer intent
        // below expects the type "application/pdf".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
        ExpandableListView list = explorer.findViewById(R.id.elv_files);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two groups: the Old folder and paper.pdf; unit1.pdf sits only under Old.
        assertEquals(2, adapter.getGroupCount());
        int old = group(list, "Old");
        int file = group(list, "paper.pdf");
        TextView size = adapter.getGroupView(file, false, null, list).findViewById(R.id.tv_date_size);
        // A file row shows the modified time as dd/MM/yyyy HH:mm:ss, three spaces, then the size:
        // 3 * 1024 * 1024 = 3145728 bytes shows as "3 Mb".
        assertTrue(size.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d   3 Mb"));
        // A folder row ends with its child count instead of a size: Old holds one file, so "1
        // Files".
        assertTrue(((TextView) adapter.getGroupView(old, false, null, list).findViewById(R.id.tv_date_size))
                .getText().toString().endsWith("1 Files"));

        list.expandGroup(old);
        assertEquals(1, adapter.getChildrenCount(old));
        View child = adapter.getChildView(old, 0, true, null, list);
        assertEquals("unit1.pdf", ((TextView) child.findViewById(R.id.tv_name)).getText().toString());
        // The 2048-byte unit1.pdf shows as "2 Kb", and expanding a folder starts no activity.
        assertTrue(((TextView) child.findViewById(R.id.tv_date_size)).getText().toString().endsWith("2 Kb"));
        assertNull(shadowOf(explorer).getNextStartedActivity());

        // Expanding a file group opens the file: a VIEW intent with a content URI from the app's
        // file provider and a read grant, so the viewer can open the file without storage
        // permission.
        list.expandGroup(file);
        Intent view = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("future.quantumpaper.nphy12gx201.my.package.name.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the content URI and comparing its size with paper.pdf shows the URI maps to that
        // file.
        assertEquals(paper.length(), explorer.getContentResolver().openFileDescriptor(view.getData(), "r").getStatSize());

        // From here startActivity throws when nothing resolves the intent, as on a device with no
        // PDF viewer, so clicking the child file ends in the install dialog checked below.
        shadowOf(app).checkActivities(true);
        child.findViewById(R.id.ll_item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install Pdf Reader.", shadowOf(dialog).getTitle().toString());
    }
}
