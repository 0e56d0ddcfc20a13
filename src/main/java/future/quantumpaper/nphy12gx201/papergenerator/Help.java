/*
 * Activity that shows a web page in a WebView under a title button. Callers must set the static
 * url and title before starting it, because onCreate reads them. JavaScript and DOM storage are
 * enabled. On API 16 and above, pages loaded from file URLs are barred from reading other files or
 * other origins.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

public class Help extends AppCompatActivity {

    Button btn_title;
    public static Intent idata = null;
    public static boolean iresult = false;
    private WebView wv;
    public static String url;
    public static String title;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_help);
        wv = findViewById(R.id.help_web);
        btn_title = findViewById(R.id.btn_help_title);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setWebChromeClient(new WebChromeClient());

        // These two setters exist only from API 16 (JELLY_BEAN), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        btn_title.setText(title);

        // Loads whatever url holds at creation time, so changing it later does not affect an open
        // screen.
        wv.loadUrl(url);
    }
}
