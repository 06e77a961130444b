/*
 * Base for the Robolectric tests of MainActivity. Before each test it starts the activity from a
 * launcher intent, then finds the WebView the activity builds, its shadow, and the JavaScript
 * interface registered as "AndroidApp". The helpers drive page loads by calling the WebViewClient
 * callbacks themselves. They flush the main looper so that posted work has run before a test
 * asserts. A subclass may call launch again with another intent, which replaces every field with
 * the new activity's.
 */
package br.social.qg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** MainActivity launched as Android launches it, with the page and its bridge at hand. */
abstract class LaunchedActivity {
    static final String PORTAL = "https://portal.example";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView web;
    MainActivity.AndroidBridge bridge;

    @Before
    public void launchFromLauncher() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // screen and the WebView exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = Views.find(activity.getWindow().getDecorView(), WebView.class);
        web = shadowOf(webView);
        bridge = (MainActivity.AndroidBridge) web.getJavascriptInterface("AndroidApp");
        // Whatever page the intent made the activity load has been loaded but not started, so
        // onPageStarted is fired for it here. getUrl is null when nothing was loaded, and then
        // nothing is fired.
        if (webView.getUrl() != null) web.getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
    }

    /** Loads a page and starts it as the WebView would. */
    void startPage(String url) {
        webView.loadUrl(url);
        web.getWebViewClient().onPageStarted(webView, url, null);
    }

    /** Loads a page as the WebView would and lets it finish. */
    void finishPage(String url) {
        startPage(url);
        web.getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    String lastJs() {
        // Flushes first so that JavaScript posted to the main looper has been evaluated. Only the
        // last script is returned, and it is null if none ran.
        idle();
        return web.getLastEvaluatedJavascript();
    }

    /** The next activity started, the startup permission request passed over. */
    Intent nextStarted() {
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the permission dialog as a started activity whose action ends in
        // REQUEST_PERMISSIONS, so such intents are dropped. The result is null when nothing else
        // was started.
        while (intent != null && intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** Answers the system's permission prompt that is showing, as the user would. */
    void answerPermissionPrompt(int result) {
        Intent prompt = null;
        // Drains every activity started for result and keeps the last permission request. A
        // request must be pending, or prompt stays null when its extras are read. Later calls that
        // read started-for-result intents see only newer ones.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) prompt = started.intent;
        }
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer: for three names and PERMISSION_GRANTED,
        // results is {0, 0, 0}.
        Arrays.fill(results, result);
        // The answer goes back against the very intent that was started, carrying the names and
        // results extras that the activity's permission result handling reads.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    static void idle() {
        // Runs only the tasks that are due now. Delayed posts need idleFor with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
