/*
 * Takes MainActivity through a full Robolectric launch with an intent built from system
 * properties. The shadow WebView only records the URL it was asked to load, so the test calls the
 * WebView client's onPageFinished itself and idles the main looper to let posted work run. It then
 * prints the toolbar, the loaded URL, the URL bar text, the bottom navigation and drawer menus,
 * every activity started (permission requests among them) and the latest toast.
 */
package br.social.qg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here (the README's start command; not part of the
 * test run). Launches MainActivity as Android does: from the launcher, or with the intent that
 * -Dstart.uri (a deep link) and -Dstart.targetUrl (a notification's extra) describe; lets the
 * WebView finish the page it was given, then prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Empty values mean a plain launcher start; a non-empty start.uri turns the start into an
        // ACTION_VIEW of that URI.
        String uri = System.getProperty("start.uri", "");
        String targetUrl = System.getProperty("start.targetUrl", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!targetUrl.isEmpty()) intent.putExtra("targetUrl", targetUrl);
        // setup() takes the activity through create, start and resume and makes it visible before
        // anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        WebView webView = Views.find(root, WebView.class);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // loaded is null when nothing was loaded, and then no page finish is simulated.
        if (loaded != null) shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded);
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = Views.find(root, Toolbar.class);
        BottomNavigationView bottomNav = Views.find(root, BottomNavigationView.class);
        System.out.println("Toolbar: " + shows(toolbar) + ", title \"" + Views.find(toolbar, TextView.class).getText() + "\"");
        System.out.println("WebView loaded: " + loaded);
        // The URL bar is read as the third child of the toolbar's parent, so any change in that
        // layout's child order breaks this line.
        System.out.println("URL bar: " + ((TextView) ((ViewGroup) toolbar.getParent()).getChildAt(2)).getText());
        System.out.println("Bottom navigation: " + shows(bottomNav) + titles(bottomNav.getMenu()));
        System.out.println("Drawer:" + titles(Views.find(root, NavigationView.class).getMenu()));
        // Drains every started intent: one carrying the REQUEST_PERMISSIONS_NAMES extra is a
        // permission request, and anything else is printed with its data URI.
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String[] permissions = opened.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println(permissions != null ? "Asks for permission: " + String.join(", ", permissions)
                    : "Opened outside: " + opened.getData());
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * For example, items A and B give " | A | B", and an empty menu gives "".
     */
    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(" | ").append(menu.getItem(i).getTitle());
        return titles.toString();
    }

    private static String shows(View view) {
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
