package sk.dorvaro.newintervaltimerad1;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sk.dorvaro.newintervaltimerad1.helper.Prefs;

/**
 * Shows one help page: the extra "url" loaded in a WebView, under the extra "title".
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!"Light".equals(Prefs.getTheme(this))) {
            setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_help);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Prefs.getTitleBarColor(this))));

        setTitle(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.webview);
        // Links on the page open in this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
