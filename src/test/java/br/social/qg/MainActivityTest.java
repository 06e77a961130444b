/*
 * Tests MainActivity by acting as the user, the WebView and the system would. Each test starts
 * from the launcher launch set up by LaunchedActivity, then works through views, new intents, the
 * WebView clients, the AndroidApp bridge or system callbacks. It checks the loaded URLs, the
 * started intents, the evaluated JavaScript and view state. Pages inside the app all sit under
 * PORTAL, and links elsewhere are expected to leave as intents whose data nextStarted reads back.
 * Views without ids are found by type, so each lookup takes the first such view in the window.
 */
package br.social.qg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LaunchedActivity {

    /**
     * Searches the whole window depth-first and gives the first view of that type, or null if
     * there is none.
     */
    private <T extends View> T find(Class<T> type) {
        return Views.find(activity.getWindow().getDecorView(), type);
    }

    /** Runs the animation frames (Robolectric draws none) until the drawer's slide has ended. */
    private void settle() {
        // Thirty frames of 20 ms give 600 ms of looper time. Each computeScroll moves the drawer's
        // settling slide one step, so isDrawerOpen reports the end state only after the loop.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            find(DrawerLayout.class).computeScroll();
        }
    }

    @Test
    public void launchLoadsTheIndexPageWithTheScreenBuiltAndAsksStartupPermissions() {
        // The launcher intent carries no targetUrl, so the index page is the one loaded.
        assertEquals(PORTAL + "/app/www/index/", web.getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals("QG Social", Views.find(find(Toolbar.class), TextView.class).getText().toString());
        assertEquals(5, find(BottomNavigationView.class).getMenu().size());
        assertEquals(9, find(NavigationView.class).getMenu().size());
        // The permissions must be asked for in exactly this order, since assertArrayEquals
        // compares by position.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        // With all three granted, the page is told through handlePermissionResult that 'files' is
        // allowed.
        assertTrue(lastJs().contains("handlePermissionResult('files', true)"));
        // Exactly one network callback is registered at launch. The network test drives it later.
        assertEquals(1, shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }

    @Test
    public void deepLinksAndNotificationsAtLaunchAndWhileOpen() {
        // A fresh launch with a targetUrl on the portal loads that page in place of the index.
        launch(new Intent().putExtra("targetUrl", PORTAL + "/app/www/chat/"));
        assertEquals(PORTAL + "/app/www/chat/", web.getLastLoadedUrl());

        // newIntent reaches the running activity. A targetUrl off the portal is not loaded but
        // handed out as an intent with that URI as data.
        controller.newIntent(new Intent().putExtra("targetUrl", "https://other.example/a"));
        assertEquals(Uri.parse("https://other.example/a"), nextStarted().getData());

        // The custom-scheme callback loads no page. Its token query value is passed to the page
        // through JavaScript.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qg-social://auth/callback?token=t0k")));
        assertTrue(lastJs().contains("handleWebAuthToken('t0k')"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL + "/app/www/qr/")));
        assertEquals(PORTAL + "/app/www/qr/", web.getLastLoadedUrl());

        // An off-portal VIEW link is handed out, and the WebView stays on the qr page it had
        // before.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/b")));
        assertEquals(Uri.parse("https://other.example/b"), nextStarted().getData());
        assertEquals(PORTAL + "/app/www/qr/", web.getLastLoadedUrl());
    }

    @Test
    public void toolbarMenuIconTogglesTheDrawerAndOverflowItemsLoadTheirPages() {
        DrawerLayout drawer = find(DrawerLayout.class);
        // The first ImageButton inside the toolbar is taken as the navigation icon.
        ImageButton menuIcon = Views.find(find(Toolbar.class), ImageButton.class);
        menuIcon.performClick();
        // The drawer slides, so it counts as open only after settle has run the slide to its end.
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        menuIcon.performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        Menu overflow = find(Toolbar.class).getMenu();
        int[] ids = {R.id.action_profile, R.id.action_prive, R.id.action_qr, R.id.action_chat, R.id.action_report, R.id.action_logout};
        // Ids and pages pair by index: action_report must load /app/www/reportar-erro/.
        String[] pages = {"usuario", "prive", "qr", "chat", "reportar-erro", "sair"};
        for (int i = 0; i < ids.length; i++) {
            overflow.performIdentifierAction(ids[i], 0);
            assertEquals(PORTAL + "/app/www/" + pages[i] + "/", web.getLastLoadedUrl());
        }
    }

    @Test
    public void drawerItemsLoadTheirPagesCloseTheDrawerAndFollowTheUrl() {
        DrawerLayout drawer = find(DrawerLayout.class);
        NavigationView navigation = find(NavigationView.class);
        int[] ids = {R.id.drawer_discover, R.id.drawer_explore, R.id.drawer_places, R.id.drawer_rooms, R.id.drawer_glossary,
                R.id.drawer_music, R.id.drawer_privacy, R.id.drawer_terms, R.id.drawer_support};
        String[] pages = {"/app/www/dashboard/", "/app/www/mapa/", "/app/www/lugares/", "/salas/", "/app/www/glossario/",
                "/app/www/musica/", "/app/www/privacidade/", "/app/www/regras/", "/app/www/suporte/"};
        for (int i = 0; i < ids.length; i++) {
            // The drawer is reopened each round because choosing an item closes it.
            drawer.openDrawer(GravityCompat.START);
            settle();
            navigation.getMenu().performIdentifierAction(ids[i], 0);
            settle();
            assertEquals(PORTAL + pages[i], web.getLastLoadedUrl());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // Only the finished page moves the checked item, so the check follows the URL rather
            // than the tap.
            finishPage(PORTAL + pages[i]);
            assertEquals(ids[i], navigation.getCheckedItem().getItemId());
        }
        // A page with no drawer item, here usuario, leaves discover checked even though support
        // was checked last.
        finishPage(PORTAL + "/app/www/usuario/");
        assertEquals(R.id.drawer_discover, navigation.getCheckedItem().getItemId());
    }

    @Test
    public void bottomTabsLoadTheirPagesFollowTheUrlAndObeyThePage() {
        BottomNavigationView tabs = find(BottomNavigationView.class);
        int[] ids = {R.id.nav_discover, R.id.nav_explore, R.id.nav_chat, R.id.nav_places, R.id.nav_qr};
        String[] pages = {"dashboard", "mapa", "chat", "lugares", "qr"};
        for (int i = 0; i < ids.length; i++) {
            // setSelectedItemId fires the item-selected listener as a tap would.
            tabs.setSelectedItemId(ids[i]);
            assertEquals(PORTAL + "/app/www/" + pages[i] + "/", web.getLastLoadedUrl());
        }
        finishPage(PORTAL + "/app/www/lugares/7");
        // A subpage of lugares selects the places tab without loading the tab's base page again,
        // so lugares/7 stays the last URL loaded.
        assertEquals(R.id.nav_places, tabs.getSelectedItemId());
        assertEquals(PORTAL + "/app/www/lugares/7", web.getLastLoadedUrl());

        bridge.hideBottomNav();
        assertEquals(View.GONE, tabs.getVisibility());
        bridge.showBottomNav();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The bridge only marks the tab. No page is loaded, as the unchanged URL shows.
        bridge.setActiveNavItem("/app/www/chat/");
        assertEquals(R.id.nav_chat, tabs.getSelectedItemId());
        assertEquals(PORTAL + "/app/www/lugares/7", web.getLastLoadedUrl());
        // Fullscreen hides the bottom tabs and leaving it shows them again.
        bridge.setWebFullscreen(true);
        assertEquals(View.GONE, tabs.getVisibility());
        bridge.setWebFullscreen(false);
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void finishedPageSetsUrlBarRefreshAndBarsThenAsksForTheFcmToken() {
        SwipeRefreshLayout refresh = find(SwipeRefreshLayout.class);
        Toolbar toolbar = find(Toolbar.class);
        // The URL bar is read as the third child of the toolbar's parent, so this depends on the
        // order in which the activity adds those views.
        TextView urlBar = (TextView) ((ViewGroup) toolbar.getParent()).getChildAt(2);
        finishPage(PORTAL + "/app/www/mapa/");
        assertEquals("URL: " + PORTAL + "/app/www/mapa/", urlBar.getText().toString());
        // On the map page pull-to-refresh is off and both bars show. On the login page refresh is
        // on and both bars are gone.
        assertFalse(refresh.isEnabled());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, find(BottomNavigationView.class).getVisibility());

        finishPage(PORTAL + "/app/www/login/");
        assertTrue(refresh.isEnabled());
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, find(BottomNavigationView.class).getVisibility());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals(1, web.getReloadInvocations());
        // String.valueOf guards against a null last script. The token request has not run yet
        // because it is posted with a delay.
        assertFalse(String.valueOf(lastJs()).contains("requestFcmToken"));
        // Advancing 1.5 s of looper time must run the delayed token request, so its delay is more
        // than zero and at most 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(lastJs().contains("window.AndroidApp.requestFcmToken()"));
    }

    @Test
    public void portalGoogleSignInAndStaticAssetsStayInsideAndOtherLinksOpenOutside() {
        WebViewClient client = web.getWebViewClient();
        // false means the WebView keeps the load. Portal pages, Google sign-in, map tiles and
        // unpkg assets all stay inside.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "/app/www/chat/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/o/oauth2/auth"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.tile.openstreetmap.org/1/1/1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://unpkg.com/leaflet@1.9.4/dist/leaflet.CSS"));
        // Look-alike hosts with another domain appended, such as unpkg.com.other.example, must go
        // outside. So a host that only begins with an allowed one is not enough.
        for (String other : new String[]{"https://other.example/page", "https://tile.other.example/1/1/1",
                "https://other.example/photo.png", "https://unpkg.com.other.example/a.js", "https://accounts.google.com.other.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, other));
            assertEquals(Uri.parse(other), nextStarted().getData());
        }

        // The link comes from the hit test result. onCreateWindow opens that URL outside and
        // returns false, so no new window is made.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/blank"));
        assertFalse(web.getWebChromeClient().onCreateWindow(webView, false, true, null));
        assertEquals(Uri.parse("https://other.example/blank"), nextStarted().getData());
    }

    @Test
    public void geolocationPromptWaitsForTheSystemAnswerAndOnlyThePortalIsGrantedLocationCameraAndMicrophone() {
        WebChromeClient chrome = web.getWebChromeClient();
        Boolean[] allowed = new Boolean[1];
        // Location is refused at startup. A portal geolocation prompt then leaves its callback
        // unanswered until the new system prompt is answered.
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);
        chrome.onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        assertTrue(allowed[0]);

        allowed[0] = null;
        // With the permission already held, the callback is answered at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);

        // Any origin but the portal is refused even while the permission is held.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);

        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE},
                askCameraAndMicrophone(PORTAL + "/"));
        // A page from another origin is denied, and deny shows up here as an empty array.
        assertArrayEquals(new String[0], askCameraAndMicrophone("https://other.example/"));
    }

    /** The resources granted to a page of this origin, none when denied. */
    private String[] askCameraAndMicrophone(String pageOrigin) {
        // The one-element array lets the anonymous request record its answer. The result stays
        // null if neither grant nor deny is called.
        String[][] granted = new String[1][];
        web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(pageOrigin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        return granted[0];
    }

    @Test
    public void fileChooserHandsPickedFilesOrACancelToThePage() {
        Uri[][] received = new Uri[1][];
        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");

        Intent chooser = showFileChooser(uris -> received[0] = uris);
        // The chooser wraps the picker in EXTRA_INTENT, which carries the accept type and the
        // multiple-selection mode over.
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A single pick arrives as the result's data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[]{first}, received[0]);

        chooser = showFileChooser(uris -> received[0] = uris);
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // A multiple pick arrives as ClipData, and the URIs must reach the page in clip order.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{first, second}, received[0]);

        chooser = showFileChooser(uris -> received[0] = uris);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // received still held two URIs from the pick above, so null here proves the callback was
        // called with null on cancel and not skipped.
        assertNull(received[0]);
    }

    private Intent showFileChooser(ValueCallback<Uri[]> callback) {
        // true means the app took over the callback and will answer it.
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void losingAndRegainingTheNetworkTellsThePageAndTheUser() {
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        // The callback is driven directly, with a null network.
        callback.onLost(null);
        assertTrue(lastJs().contains("new Event('offline')"));
        // snackbarText flushes the looper first so that the snackbar has been shown before its
        // text is read.
        assertEquals("Sem conexão com a internet", snackbarText());

        callback.onAvailable(null);
        assertTrue(lastJs().contains("new Event('online')"));
        assertEquals("Conexão restaurada", snackbarText());
    }

    private String snackbarText() {
        idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenExitsOnASecondPressWithinTwoSeconds() {
        bridge.setWebFullscreen(true);
        // While fullscreen, back asks the page to leave fullscreen instead of navigating.
        activity.onBackPressed();
        assertTrue(lastJs().contains("window.exitWebFullscreen()"));
        // The page reports leaving through the bridge. Until then back keeps asking it to exit.
        bridge.setWebFullscreen(false);

        web.setCanGoBack(true);
        activity.onBackPressed();
        // With history, back goes back in the WebView.
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        activity.onBackPressed();
        idle();
        // Without history, the first press only shows a toast and the activity keeps running.
        assertEquals("Toque voltar novamente para sair", ShadowToast.getTextOfLatestToast());
        // The window lasts 2 s. After exactly 2000 ms the next press counts as a first press
        // again, and only the press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
