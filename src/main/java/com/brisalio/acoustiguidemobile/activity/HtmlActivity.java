/*
 * Shows one page in a WebView under a title bar, taking the title and the URL from the launching
 * intent. A bare path is served by an embedded local web server under /static, while http, https
 * and file URLs load directly. The server is started when the page loads on resume and stopped on
 * pause. A remembered last-loaded URL stops resumes from reloading the page unless onStart or
 * reloadURL clears it first. Taps on http, https, mailto and tel links are handed to other apps
 * when the active device allows links.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.network.FileRequestServerDelegate;
import com.brisalio.network.TristanWebServer;

import java.util.Locale;

public class HtmlActivity extends AutourActivityBase
{
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LOADURL = "url";
    private WebView webView;
    /**
     * Static counter shared by every instance. Field initializers run before onCreate, so the
     * counter has already been bumped when the server is built. For the first instance it goes
     * from 19354 to 19355, and webPort is 19355.
     */
    private static int WEB_PORT = 19354;
    private final int webPort = ++HtmlActivity.WEB_PORT;
    private TristanWebServer webServer;

    String loadURL;
    private String title;
    /**
     * The URL last passed to the WebView. loadURL compares against it to skip a reload, so
     * clearing it to null forces the next load.
     */
    private String loadedURL;

    protected void reloadURL()
    {
        loadedURL = null;
        loadURL();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_html_info);

        // A title extra is required, because a missing one makes the uppercase call throw.
        title = getIntent().getStringExtra(HtmlActivity.EXTRA_TITLE).toUpperCase();
        ((TextView)findViewById(R.id.navbar_text)).setText(title);
        // The server is built with the current static counter, and loadURL builds its local URLs
        // with webPort.
        webServer = new TristanWebServer(HtmlActivity.WEB_PORT);
        webServer.addDelegateWithPathPattern("static",
                new FileRequestServerDelegate());
        webView = (WebView)this.findViewById(R.id.web_content);
        webView.getSettings().setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Scales WebView text by the system font scale, so a scale of 1.15 becomes 115
            // percent.
            webView.getSettings().setTextZoom((int)(getResources().getConfiguration().fontScale * 100));
        }
        else
        {
            // Valid textSize is SMALLER, NORMAL, LARGER, and LARGEST.
            webView.getSettings().setTextSize(getResources().getConfiguration().fontScale == 1 ? WebSettings.TextSize.NORMAL : WebSettings.TextSize.LARGER);
        }

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);

                if ( uri.getScheme().equals("http") || uri.getScheme().equals("https") ||
                     uri.getScheme().equals("mailto") || uri.getScheme().equals("tel")
                   )
                {
                    Device device = Datastore.get_active_device();
                    // With no active device, links are always opened. Otherwise the device's
                    // setting decides, and a blocked link is simply dropped.
                    if ( device == null || device.enabled_links() )
                    {
                        // Give the look and feel back to the user
                        // by opening the file in the browser/email client
                        // etc.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        HtmlActivity.this.startActivity(browserIntent);
                    }
                }
                else
                {
                    // Otherwise load it in the web view
                    view.loadUrl(url);
                }

                // Returning true in every branch means the WebView never navigates on its own.
                // Every URL is either handed off, dropped, or loaded explicitly above.
                return true;
            }
        });
    }
    
    // Called immediately after back button pressed
    @Override
    public void finish()
    {
        super.finish();
    }
    
    public void onBack(View v)
    {
        finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Forces the next onResume to reload the page, even if the URL is the same.
        loadedURL = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_PAGE_VIEWED_PARAM_TITLE, title == null ? "" : title).build();
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_PAGE_VIEWED, params, true);
        loadURL();
    }

    @Override
    protected void onPause()
    {
        // The server runs only while the activity is in the foreground; loadURL restarts it on the
        // next resume.
        webServer.stop();
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_PAGE_VIEWED);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        webServer.clearDelegatesFromHandler();
        webServer = null;
        loadedURL = null;
        super.onDestroy();
    }

    private void loadURL()
    {
        loadURL = this.getIntent().getStringExtra(EXTRA_LOADURL);
        if (loadURL != null)
        {
            // The server is started before any load, because a rewritten URL points at it.
            if (!webServer.isRunning())
                webServer.start();

            if(!loadURL.matches("(https?|file):.*"))
                loadURL = String.format(Locale.US, "%s:%d/static/%s", "http://127.0.0.1", webPort, loadURL);

            if(!loadURL.equals(loadedURL)) {
                webView.loadUrl(loadURL);
                loadedURL = loadURL;
            }
        }
    }

}
