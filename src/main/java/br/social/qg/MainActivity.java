/*
 * Hosts a portal web app in one WebView and builds the native shell around it in code: a toolbar,
 * a drawer, a bottom bar, pull-to-refresh and a URL strip. Menus, deep links and notification
 * extras all end in webView.loadUrl. The WebViewClient keeps portal pages and some map or CDN
 * assets inside the WebView and sends every other link to a Custom Tab or a browser. Page scripts
 * reach native features through AndroidBridge, and results come back as evaluateJavascript calls
 * to optional global handler functions. Permission, sign-in and file-picker answers arrive later
 * in onRequestPermissionsResult and onActivityResult, which finish requests parked in fields.
 */
package br.social.qg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The single activity that owns every view, the WebView and the pending-request fields. Bridge
 * methods are called on the WebView's own bridge thread, not the main thread. That is why nearly
 * all of them post their work with runOnUiThread before touching views or the WebView.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One tag for every Logcat line, including the WebView console messages relayed by
     * onConsoleMessage.
     */
    private static final String TAG = "QGSocial";
    /**
     * Tells the Google sign-in result apart from the file chooser result in onActivityResult. It
     * must stay different from FILE_CHOOSER_RESULT_CODE.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * Given to requestIdToken so that a successful sign-in carries an ID token, which
     * onActivityResult hands to the page.
     */
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * The only WebView. Every navigation and every native-to-page message passes through it, and
     * it may only be used on the main thread.
     */
    private WebView webView;
    /**
     * Kept in a field so that onRequestPermissionsResult can run getLocation again once the
     * location permission has been granted.
     */
    private AndroidBridge androidBridge;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shows the last URL reported by onPageFinished. It is never cleared when a load fails.
     */
    private TextView urlDebugView;
    /**
     * The pending answer slot of the WebView file chooser; only one is held at a time.
     * onShowFileChooser answers an older one with null before replacing it. onActivityResult
     * answers it once and then clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private static final int FILE_CHOOSER_RESULT_CODE = 101;
    /**
     * Set only through the bridge's setWebFullscreen. While it is true, the back key asks the page
     * to leave fullscreen instead of going back in history.
     */
    private boolean isWebFullscreen = false;
    /**
     * Arms the double-back exit: the first back press with no history sets it, and a Handler
     * clears it 2000 ms later.
     */
    private boolean isExiting = false;

    // Permission request codes
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Each of these codes maps to the result name that onRequestPermissionsResult sends to the
     * page's handlePermissionResult, such as 'camera' for this one.
     */
    private static final int REQUEST_CAMERA = 200;
    private static final int REQUEST_RECORD_AUDIO = 201;
    private static final int REQUEST_LOCATION = 202;
    private static final int REQUEST_POST_NOTIFICATIONS = 203;

    /**
     * The three storage codes are all reported to the page as 'files'.
     */
    private static final int REQUEST_READ_MEDIA_IMAGES = 204;
    private static final int REQUEST_READ_MEDIA_VIDEO = 205;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 206;

    private GoogleSignInClient googleSignInClient;
    /**
     * Its purchase, error and product callbacks are set in onCreate and forward everything to page
     * functions.
     */
    private BillingManager billingManager;

    private ConnectivityManager connectivityManager;
    /**
     * Stored so that onDestroy can unregister the exact callback that was registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * onAvailable notifies the page only after a loss was seen. Registering a default-network
     * callback reports the current network at once, and without this flag every launch would show
     * the 'restored' message.
     */
    private boolean wasOffline = false;
    /**
     * Starts hidden. updateNativeUiForUrl shows it on every non-login page, and the bridge can
     * show or hide it between page loads.
     */
    private BottomNavigationView bottomNav;
    private NavigationView navigationView;

    // Pending geolocation callback from WebView prompt
    private GeolocationPermissions.Callback pendingGeoCallback;
    /**
     * Paired with pendingGeoCallback, which holds one prompt at a time. A second prompt that
     * arrives before the permission answer replaces the stored pair.
     */
    private String pendingGeoOrigin;
    // URL of the page the WebView last started, read by the bridge's origin check
    private volatile String currentPageUrl;

    /**
     * Builds the whole view tree in code, then configures and wires the WebView, and only then
     * calls handleIntent for the first load. Order matters: the menu listeners and the cookie call
     * use the WebView, and the clients must be in place before anything loads. Billing, the
     * network callback and the startup permission request follow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Force portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Configure Google Sign-In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(WEB_CLIENT_ID)
                .requestEmail()
                .build();
        // A sign-in intent from this client is started by the bridge's googleLogin.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Initialize Firebase
        try {
            // A failure here is only logged and shown in a toast. Later bridge calls find out
            // again by checking whether FirebaseApp.getApps is empty, not from a stored flag.
            FirebaseApp.initializeApp(this);
            Log.d(TAG, "FirebaseApp initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "FirebaseApp initialization failed", e);
            // Show visible warning
            showToast("Firebase init failed: " + e.getMessage());
        }

        // Clear badge count on app launch
        ShortcutBadger.removeCount(this);

        // Root layout
        drawerLayout = new DrawerLayout(this);
        // The DrawerLayout is the root. Its first child is the content, and a later child with
        // START gravity becomes the sliding drawer.
        setContentView(drawerLayout);

        // Main content container (vertical LinearLayout)
        LinearLayout mainContent = new LinearLayout(this);
        // Lets the content column keep the system-bar insets, so the toolbar is not drawn under
        // the status bar.
        mainContent.setFitsSystemWindows(true);
        mainContent.setOrientation(LinearLayout.VERTICAL);
        DrawerLayout.LayoutParams mainParams = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        drawerLayout.addView(mainContent, mainParams);

        // Create Toolbar
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitle("");

        // Title container: icon + text
        LinearLayout titleContainer = new LinearLayout(this);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);

        ImageView titleIcon = new ImageView(this);
        titleIcon.setImageResource(R.mipmap.ic_launcher);
        // Converts 32 dp to pixels for the icon. At a density of 2.0 this gives 64 px square.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        titleIcon.setLayoutParams(iconParams);

        TextView titleText = new TextView(this);
        titleText.setText("QG Social");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTextColor(Color.parseColor("#2D2319"));
        titleText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 8 dp to pixels to space the title from the icon; at a density of 3.0 that is 24
        // px.
        textParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        titleText.setLayoutParams(textParams);

        titleContainer.addView(titleIcon);
        titleContainer.addView(titleText);

        Toolbar.LayoutParams titleLp = new Toolbar.LayoutParams(
            Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        // Gravity.CENTER in Toolbar.LayoutParams centres the icon and text in the toolbar instead
        // of aligning them after the navigation icon.
        toolbar.addView(titleContainer, titleLp);

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        // The menu icon toggles the drawer. Whether it opens or closes depends on the drawer's
        // current state at the START edge.
        toolbar.setNavigationOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // The overflow items each load a fixed portal page. The listener returns true for every
        // item, so no click is passed on.
        toolbar.inflateMenu(R.menu.menu_overflow);
        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_profile) {
                webView.loadUrl("https://portal.example/app/www/usuario/");
            } else if (id == R.id.action_prive) {
                webView.loadUrl("https://portal.example/app/www/prive/");
            } else if (id == R.id.action_qr) {
                webView.loadUrl("https://portal.example/app/www/qr/");
            } else if (id == R.id.action_chat) {
                webView.loadUrl("https://portal.example/app/www/chat/");
            } else if (id == R.id.action_report) {
                webView.loadUrl("https://portal.example/app/www/reportar-erro/");
            } else if (id == R.id.action_logout) {
                webView.loadUrl("https://portal.example/app/www/sair/");
            }
            return true;
        });
        // A fixed 56 dp toolbar height; at a density of 3.0 that is 168 px.
        int toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        mainContent.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toolbarHeight));

        // Create WebView
        webView = new WebView(this);

        // Wrap WebView in SwipeRefreshLayout for pull-to-refresh and native spinner
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        // SwipeRefreshLayout takes a single scrollable child, here the WebView, so that the pull
        // gesture is detected over it.
        swipeRefreshLayout.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // A pull reloads the current page. The spinner stays until onPageFinished calls
        // setRefreshing(false).
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (webView != null) {
                webView.reload();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(
            Color.parseColor("#C78D4E"),
            Color.parseColor("#8B5E3C"),
            Color.parseColor("#D4A76A")
        );
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.parseColor("#FAF8F5"));
        // A height of 0 with weight 1 gives the refresh area all vertical space left after the
        // toolbar, the URL strip and the bottom bar.
        LinearLayout.LayoutParams srlParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
        );
        mainContent.addView(swipeRefreshLayout, srlParams);

        // URL debug bar at the bottom of webview
        urlDebugView = new TextView(this);
        // A plain setTextSize value is taken in sp.
        urlDebugView.setTextSize(10);
        urlDebugView.setTextColor(Color.parseColor("#666666"));
        urlDebugView.setBackgroundColor(Color.parseColor("#f0ece6"));
        urlDebugView.setPadding(12, 6, 12, 6);
        urlDebugView.setSingleLine(true);
        // Middle ellipsis keeps both the scheme and the end of the path visible when the URL is
        // wider than the screen.
        urlDebugView.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        urlDebugView.setText("URL: loading...");
        mainContent.addView(urlDebugView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so this call can only come after the
        // WebView is created.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Create Bottom Navigation
        bottomNav = new BottomNavigationView(this);
        bottomNav.setId(R.id.bottom_navigation);
        // Hidden until updateNativeUiForUrl or the bridge shows it.
        bottomNav.setVisibility(View.GONE);
        bottomNav.setBackgroundColor(Color.WHITE);
        Menu navMenu = bottomNav.getMenu();
        // The order values 0 to 4 fix the tab positions. The item IDs are the ones syncNavFromUrl
        // marks as checked.
        navMenu.add(Menu.NONE, R.id.nav_discover, 0, "Descobrir").setIcon(R.drawable.ic_nav_discover);
        navMenu.add(Menu.NONE, R.id.nav_explore, 1, "Explorar").setIcon(R.drawable.ic_nav_explore);
        navMenu.add(Menu.NONE, R.id.nav_chat, 2, "Chat").setIcon(R.drawable.ic_nav_chat);
        navMenu.add(Menu.NONE, R.id.nav_places, 3, "Lugares").setIcon(R.drawable.ic_nav_places);
        navMenu.add(Menu.NONE, R.id.nav_qr, 4, "QR-code").setIcon(R.drawable.ic_nav_qr);
        bottomNav.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.bottom_nav_color));
        bottomNav.setItemTextColor(ContextCompat.getColorStateList(this, R.color.bottom_nav_color));
        bottomNav.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // Choosing a tab always loads that tab's start page. syncNavFromUrl therefore only marks
        // items and never selects them.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_discover) {
                webView.loadUrl("https://portal.example/app/www/dashboard/");
            } else if (id == R.id.nav_explore) {
                webView.loadUrl("https://portal.example/app/www/mapa/");
            } else if (id == R.id.nav_chat) {
                webView.loadUrl("https://portal.example/app/www/chat/");
            } else if (id == R.id.nav_places) {
                webView.loadUrl("https://portal.example/app/www/lugares/");
            } else if (id == R.id.nav_qr) {
                webView.loadUrl("https://portal.example/app/www/qr/");
            }
            return true;
        });
        mainContent.addView(bottomNav, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Navigation drawer
        navigationView = new NavigationView(this);
        // WRAP_CONTENT width with START gravity marks this view as the left drawer of the
        // DrawerLayout.
        DrawerLayout.LayoutParams navParams = new DrawerLayout.LayoutParams(
            DrawerLayout.LayoutParams.WRAP_CONTENT,
            DrawerLayout.LayoutParams.MATCH_PARENT
        );
        navParams.gravity = GravityCompat.START;
        navigationView.setLayoutParams(navParams);
        navigationView.inflateHeaderView(R.layout.drawer_header);
        navigationView.inflateMenu(R.menu.drawer_menu);
        navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.drawer_item_color));
        navigationView.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.drawer_item_color));
        // Each drawer item loads its page and then closes the drawer. IDs with no match still
        // close it.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.drawer_discover) {
                webView.loadUrl("https://portal.example/app/www/dashboard/");
            } else if (id == R.id.drawer_explore) {
                webView.loadUrl("https://portal.example/app/www/mapa/");
            } else if (id == R.id.drawer_places) {
                webView.loadUrl("https://portal.example/app/www/lugares/");
            } else if (id == R.id.drawer_rooms) {
                webView.loadUrl("https://portal.example/salas/");
            } else if (id == R.id.drawer_glossary) {
                webView.loadUrl("https://portal.example/app/www/glossario/");
            } else if (id == R.id.drawer_music) {
                webView.loadUrl("https://portal.example/app/www/musica/");
            } else if (id == R.id.drawer_privacy) {
                webView.loadUrl("https://portal.example/app/www/privacidade/");
            } else if (id == R.id.drawer_terms) {
                webView.loadUrl("https://portal.example/app/www/regras/");
            } else if (id == R.id.drawer_support) {
                webView.loadUrl("https://portal.example/app/www/suporte/");
            }
            drawerLayout.closeDrawers();
            return true;
        });
        // Added after the content column, as the drawer child of the DrawerLayout.
        drawerLayout.addView(navigationView);

        // WebView settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets portal media start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // Together with onCreateWindow, which returns false, this turns target=_blank and
        // window.open links into external opens instead of new WebViews.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Needed so that page geolocation requests reach onGeolocationPermissionsShowPrompt.
        settings.setGeolocationEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // Custom Chrome mobile user agent with app suffix
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 QGApp/1.0");

        // JavaScript interface for Android-specific calls
        androidBridge = new AndroidBridge();
        // "AndroidApp" is the window property that the onPageFinished script tests for. Any page
        // loaded in this WebView can reach the bridge methods, and only those that call
        // isTrustedOrigin refuse non-portal pages.
        webView.addJavascriptInterface(androidBridge, "AndroidApp");

        // Overscroll only when the content is scrollable
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Disable forced dark mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setForceDarkAllowed exists only from API 29, hence the version guard.
            webView.setForceDarkAllowed(false);
        }

        // WebViewClient — controls what happens when links are clicked
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Kept for the bridge, whose thread may not call webView.getUrl()
                currentPageUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                // Allow Google OAuth flows inside WebView
                if (url.startsWith("https://accounts.google.com/")
                    || url.startsWith("https://oauth2.googleapis.com/")
                    || url.startsWith("https://www.googleapis.com/")
                    || isPortalUrl(url)) {
                    return false; // let WebView handle these normally
                }
                // Allow map tiles and static files of these map and CDN hosts to load inside WebView
                Uri link = Uri.parse(url);
                String host = link.getHost() != null ? link.getHost().toLowerCase() : "";
                String path = link.getPath() != null ? link.getPath().toLowerCase() : "";
                // Both halves must hold: a listed host, plus either a host containing "tile." or a
                // path ending in one of the asset extensions. A .png tile from a tile subdomain of
                // the map host stays inside. An HTML page on the same CDN host fails the second
                // half and opens externally.
                if ((host.equals("openstreetmap.org") || host.endsWith(".openstreetmap.org")
                    || host.equals("unpkg.com")
                    || host.equals("cdnjs.cloudflare.com")
                    || host.equals("fonts.googleapis.com")
                    || host.equals("fonts.gstatic.com"))
                    && (host.contains("tile.")
                    || path.endsWith(".png")
                    || path.endsWith(".jpg")
                    || path.endsWith(".jpeg")
                    || path.endsWith(".css")
                    || path.endsWith(".js")
                    || path.endsWith(".svg")
                    || path.endsWith(".woff")
                    || path.endsWith(".woff2")
                    || path.endsWith(".json"))) {
                    return false; // let WebView load static assets/resources internally
                }
                // All other URLs open in Chrome / external browser
                openExternalUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors are only logged; the WebView shows its own error content and the native
                // UI is not changed.
                super.onReceivedError(view, request, error);
                Log.e(TAG, "WebView error: " + error.getDescription() + " — " + request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished: " + url);
                // Hide the native refresh spinner when page load completes
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The tab is marked first, then the toolbar and bottom bar visibility is set for
                // this URL, together with the drawer selection.
                syncNavFromUrl(url);
                updateNativeUiForUrl(url);
                // Disable pull-to-refresh on map pages
                if (swipeRefreshLayout != null) {
                    // Pulling down on the map would otherwise start the refresh gesture. Any URL
                    // containing "/mapa/" or ending in "/mapa" counts, so a query string after
                    // "/mapa/" still matches.
                    boolean isMap = url != null && (url.contains("/mapa/") || url.endsWith("/mapa"));
                    swipeRefreshLayout.setEnabled(!isMap);
                }
                // Update visible URL debug bar
                if (urlDebugView != null) {
                    urlDebugView.setText("URL: " + (url != null ? url : "unknown"));
                }
                // Try to request FCM token shortly after the page loads
                view.postDelayed(() -> {
                    // Runs 1500 ms after every page finish, using the view captured here. The
                    // script calls the bridge only if the bridge exists. requestFcmToken then
                    // ignores pages that fail isTrustedOrigin.
                    view.evaluateJavascript("if (typeof window.AndroidApp !== 'undefined' && window.AndroidApp.requestFcmToken) { window.AndroidApp.requestFcmToken(); }", null);
                }, 1500);
            }
        });

        // WebChromeClient — handles camera/microphone/location permission requests from web JavaScript
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true marks the message as handled after it is copied to Logcat.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "WebView console [" + consoleMessage.messageLevel() + "] " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " — " + consoleMessage.message());
                return true;
            }

            // Takes the link URL from the hit test of the last touched element and opens it
            // externally. No window is created. When the hit test has no extra, for example a
            // script-opened window with no link touched, nothing opens.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // Open target="_blank" links in Chrome / external browser
                // Extract the URL from the WebView's hit test result (if available)
                WebView.HitTestResult result = view.getHitTestResult();
                String href = result.getExtra();
                if (href != null) {
                    openExternalUrl(href);
                }
                return false; // do not create a new WebView window
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Non-portal origins are refused. The last argument false means the answer is not
                // remembered, so the WebView can ask again.
                if (!isPortalUrl(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // Check if already granted
                boolean fineLocationGranted = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);

                if (fineLocationGranted) {
                    // Allowed for this request only, since retain is false. Later page requests
                    // call this method again and are answered at once while the OS permission
                    // stays granted.
                    callback.invoke(origin, true, false);
                } else {
                    // Store callback and request permission
                    pendingGeoOrigin = origin;
                    pendingGeoCallback = callback;
                    requestSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grant the portal's WebView permission requests (camera, microphone, etc.)
                if (isPortalUrl(String.valueOf(request.getOrigin()))) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An unanswered earlier chooser callback is answered with null, so the WebView is
                // not left waiting on it.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.length > 0) {
                    // Just use the first one if specified, otherwise allow all
                    String type = acceptTypes[0];
                    if (type != null && !type.isEmpty()) {
                        intent.setType(type);
                    }
                }
                // Multiple selection is allowed only in MODE_OPEN_MULTIPLE. The picked items then
                // arrive as ClipData in onActivityResult.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);

                Intent chooserIntent = Intent.createChooser(intent, "Selecionar arquivo");
                startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
                // Returning true tells the WebView that filePathCallback will be answered, which
                // onActivityResult does.
                return true;
            }
        });

        // Handle deep links / notification intents
        handleIntent(getIntent());

        // Init Google Play Billing
        billingManager = new BillingManager(this);
        // Billing results are forwarded to optional page functions. productsJson is spliced into
        // the script unquoted, so it must be a valid JavaScript expression such as a JSON array.
        billingManager.setPurchaseCallback(new BillingManager.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess(String productId, String packageName, String token) {
                Log.d(TAG, "Billing purchase success: " + productId);
                if (webView != null) {
                    String js = "if (typeof handlePurchaseSuccess === 'function') { "
                        + "handlePurchaseSuccess('" + productId + "', '" + packageName + "', '" + token + "'); "
                        + "}";
                    webView.evaluateJavascript(js, null);
                }
            }

            @Override
            public void onPurchaseError(String error) {
                Log.e(TAG, "Billing purchase error: " + error);
                if (webView != null) {
                    String js = "if (typeof handlePurchaseError === 'function') { "
                        + "handlePurchaseError('" + escapeJsString(error) + "'); "
                        + "}";
                    // The error text goes through escapeJsString, so a quote or newline inside it
                    // cannot end the single-quoted script literal.
                    webView.evaluateJavascript(js, null);
                }
            }

            @Override
            public void onProductsLoaded(String productsJson) {
                Log.d(TAG, "Billing products loaded");
                if (webView != null) {
                    String js = "if (typeof handleBillingProducts === 'function') { "
                        + "handleBillingProducts(" + productsJson + "); "
                        + "}";
                    webView.evaluateJavascript(js, null);
                }
            }
        });

        // Network connectivity listener
        setupNetworkListener();

        // Request essential permissions on startup
        requestStartupPermissions();
    }

    /**
     * Collects every missing permission and asks for all of them in one requestPermissions call.
     * Location is always checked; storage means the two media permissions from API 33 and
     * READ_EXTERNAL_STORAGE below that. When nothing is missing no dialog appears. The answers
     * come back under PERMISSION_REQUEST_CODE.
     */
    private void requestStartupPermissions() {
        // Asked in one request: Android drops a request made while another one is showing
        List<String> missing = new ArrayList<>();
        // Location
        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Files / media
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!checkPermission(Manifest.permission.READ_MEDIA_IMAGES)) {
                missing.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (!checkPermission(Manifest.permission.READ_MEDIA_VIDEO)) {
                missing.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        } else {
            if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handle deep links / notification intents received while app is open
        handleIntent(intent);
    }

    /**
     * Precedence: a non-empty "targetUrl" extra first, then the data Uri (auth callback, portal
     * URL, then any other URL), and otherwise the default index page. Each branch returns. An
     * intent with neither extra nor data therefore reloads the index page, also when it comes
     * through onNewIntent.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        String targetUrl = intent.getStringExtra("targetUrl");
        Uri data = intent.getData();

        if (targetUrl != null && !targetUrl.isEmpty()) {
            if (isPortalUrl(targetUrl)) {
                if (webView != null) {
                    webView.loadUrl(targetUrl);
                }
            } else {
                openExternalUrl(targetUrl);
            }
            return;
        }

        if (data != null) {
            String dataUrl = data.toString();
            // Web auth callback from Google OIDC dance
            if (dataUrl.startsWith("qg-social://auth/callback")) {
                String token = data.getQueryParameter("token");
                Log.d(TAG, "Web auth deep link received, token=" + (token != null ? "present" : "null"));
                if (token != null && webView != null) {
                    String js = "if (typeof handleWebAuthToken === 'function') { "
                        + "handleWebAuthToken('" + escapeJsString(token) + "'); "
                        + "} else { window.location.href = '/?web_auth_token=" + escapeJsString(token) + "'; }";
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                }
                return;
            }
            // Deep link to the site — load that URL in the WebView
            if (isPortalUrl(dataUrl)) {
                if (webView != null) {
                    webView.loadUrl(dataUrl);
                }
                return;
            }
            // Any other URL (external) — open in Chrome / browser
            openExternalUrl(dataUrl);
            return;
        }

        // Default load (no deep link, no notification data)
        if (webView != null) {
            webView.loadUrl("https://portal.example/app/www/index/");
        }
    }

    /**
     * Registers a default-network callback that relays connectivity changes to the page and shows
     * snackbars. When no ConnectivityManager is available it returns at once, which also skips the
     * signature logging at the end.
     */
    private void setupNetworkListener() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks run on a ConnectivityManager thread, so both the WebView call
                // and the flag update are moved to the main thread.
                runOnUiThread(() -> {
                    // The page hears 'online' only after a recorded loss. The flag is cleared
                    // either way, so repeated onAvailable calls stay silent.
                    if (wasOffline && webView != null) {
                        // Notify the page that the connection is back
                        String js = "if (typeof window.dispatchEvent !== 'undefined') { "
                            + "window.dispatchEvent(new Event('online')); "
                            + "}"
                            + "if (typeof window.NativeApp !== 'undefined' && typeof window.NativeApp.onNetworkChange === 'function') { "
                            + "window.NativeApp.onNetworkChange(true); "
                            + "}";
                        webView.evaluateJavascript(js, null);
                        showSnackbar("Conexão restaurada", Snackbar.LENGTH_SHORT);
                    }
                    wasOffline = false;
                });
            }

            @Override
            public void onLost(Network network) {
                // Every loss sets the flag and notifies the page, with a long snackbar even when
                // the WebView is missing.
                runOnUiThread(() -> {
                    wasOffline = true;
                    if (webView != null) {
                        String js = "if (typeof window.dispatchEvent !== 'undefined') { "
                            + "window.dispatchEvent(new Event('offline')); "
                            + "}"
                            + "if (typeof window.NativeApp !== 'undefined' && typeof window.NativeApp.onNetworkChange === 'function') { "
                            + "window.NativeApp.onNetworkChange(false); "
                            + "}";
                        webView.evaluateJavascript(js, null);
                    }
                    showSnackbar("Sem conexão com a internet", Snackbar.LENGTH_LONG);
                });
            }
        };

        // Follows the system default network only. Switching from Wi-Fi to cellular can call
        // onAvailable for the new network without any onLost for the default.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        // Log app signing SHA-1
        logAppSignatures();
    }

    /**
     * Logs the app's signing certificate SHA-1 fingerprint to Logcat.
     */
    private void logAppSignatures() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES
            );
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // %02X on a byte prints its unsigned value, so byte -1 becomes "FF". The
                    // digest bytes 0x0A and 0xFF build "0A:FF:".
                    sb.append(String.format("%02X:", b));
                }
                // Drops the trailing colon, so "0A:FF:" becomes "0A:FF". An empty builder gives
                // "".
                String sha1 = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                Log.w(TAG, "App signing SHA-1: " + sha1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "logAppSignatures: package not found", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "logAppSignatures: SHA-1 not available", e);
        } catch (Exception e) {
            Log.e(TAG, "logAppSignatures: error", e);
        }
    }

    /**
     * True only when the active network has a Wi-Fi or cellular transport. Any other transport,
     * such as Ethernet, or no network at all, reports offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /**
     * Object exposed to page scripts as AndroidApp. Apart from isLocationPermissionGranted, every
     * method returns nothing to the caller and answers later by calling a global page function if
     * one is defined. Methods gated by isTrustedOrigin return silently, with no callback, when the
     * last started page is not an HTTPS portal page.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public void googleLogin() {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                Log.d(TAG, "Starting Google Sign-In");
                try {
                    // The result returns through onActivityResult under RC_GOOGLE_SIGN_IN, which
                    // passes the ID token or an error to the page.
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    if (signInIntent != null) {
                        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                    } else {
                        Log.e(TAG, "Google Sign-In intent is null");
                        showToast("Google Sign-In indisponível");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Google Sign-In start failed", e);
                    showToast("Erro ao iniciar Google Sign-In: " + e.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void openGoogleWebAuth() {
            runOnUiThread(() -> {
                Log.d(TAG, "Opening Google Web Auth in WebView");
                if (webView != null) {
                    webView.loadUrl("https://portal.example/api/auth/google-web-start");
                }
            });
        }

        @JavascriptInterface
        public void requestFcmToken() {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                Log.d(TAG, "requestFcmToken called from JS");
                if (FirebaseApp.getApps(MainActivity.this).isEmpty()) {
                    Log.e(TAG, "FirebaseApp not initialized");
                    showToast("Firebase não inicializado");
                    return;
                }
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // Task listeners added without an executor run on the main thread, so the
                        // WebView can be used directly here.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "Fetching FCM registration token failed", task.getException());
                            showToast("Erro ao obter token FCM: " + (task.getException() != null ? task.getException().getMessage() : "unknown"));
                            return;
                        }
                        String token = task.getResult();
                        Log.d(TAG, "FCM Token obtained: " + (token != null ? "yes" : "no"));
                        if (webView != null && token != null) {
                            String js = "if (typeof handleAndroidFcmToken === 'function') { "
                                + "handleAndroidFcmToken('" + token + "'); "
                                + "} else { console.error('handleAndroidFcmToken not found'); }";
                            webView.evaluateJavascript(js, null);
                        }
                    });
            });
        }

        @JavascriptInterface
        public void isFcmAvailable() {
            runOnUiThread(() -> {
                boolean available = !FirebaseApp.getApps(MainActivity.this).isEmpty();
                if (webView != null) {
                    String js = "if (typeof handleAndroidFcmAvailable === 'function') { "
                        + "handleAndroidFcmAvailable(" + available + "); "
                        + "}";
                    webView.evaluateJavascript(js, null);
                }
            });
        }

        @JavascriptInterface
        public void getFcmToken() {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                Log.d(TAG, "getFcmToken called from JS");
                if (FirebaseApp.getApps(MainActivity.this).isEmpty()) {
                    if (webView != null) {
                        String js = "if (typeof handleAndroidFcmToken === 'function') { "
                            + "handleAndroidFcmToken(null); "
                            + "}";
                        webView.evaluateJavascript(js, null);
                    }
                    return;
                }
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        String token = null;
                        if (task.isSuccessful()) {
                            token = task.getResult();
                        } else {
                            Log.e(TAG, "getFcmToken failed", task.getException());
                        }
                        if (webView != null) {
                            String js = "if (typeof handleAndroidFcmToken === 'function') { "
                                + "handleAndroidFcmToken(" + (token != null ? "'" + token + "'" : "null") + "); "
                                + "}";
                            webView.evaluateJavascript(js, null);
                        }
                    });
            });
        }

        @JavascriptInterface
        public void getStoredFcmToken() {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                SharedPreferences prefs = getSharedPreferences("qgsocial", MODE_PRIVATE);
                String token = prefs.getString("fcm_token", null);
                Log.d(TAG, "getStoredFcmToken: " + (token != null ? "present" : "null"));
                if (webView != null) {
                    String js = "if (typeof handleAndroidFcmToken === 'function') { "
                        + "handleAndroidFcmToken(" + (token != null ? "'" + token + "'" : "null") + "); "
                        + "}";
                    webView.evaluateJavascript(js, null);
                }
            });
        }

        @JavascriptInterface
        public void getLocation() {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                try {
                    if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Queue the location request and ask for permission
                        pendingAutoGetLocation = true;
                        // This is the bridge's own method, so the origin check runs again before
                        // the dialog is requested.
                        requestLocationPermission();
                        return;
                    }
                    pendingAutoGetLocation = false;

                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager == null) return;

                    // Try last known location first (instant)
                    Location lastLocation = null;
                    try {
                        // Each lookup has its own catch, so a SecurityException from one provider
                        // still lets the network lookup run.
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } catch (SecurityException ignored) {}
                    if (lastLocation == null) {
                        try {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        } catch (SecurityException ignored) {}
                    }
                    if (lastLocation != null && webView != null) {
                        String js = "if (typeof handleAndroidLocation === 'function') { "
                            + "handleAndroidLocation(" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + "); "
                            + "}";
                        webView.evaluateJavascript(js, null);
                    }

                    // Request fresh location update
                    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With both providers off, only the cached fix, if any, reaches the page.
                    if (!gpsEnabled && !networkEnabled) {
                        Log.w(TAG, "No location provider enabled");
                        return;
                    }

                    // A one-shot listener: it sends the fix and then removes itself, so no further
                    // updates arrive.
                    LocationListener listener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (location != null && webView != null) {
                                String js = "if (typeof handleAndroidLocation === 'function') { "
                                    + "handleAndroidLocation(" + location.getLatitude() + ", " + location.getLongitude() + "); "
                                    + "}";
                                webView.evaluateJavascript(js, null);
                            }
                            try {
                                locationManager.removeUpdates(this);
                            } catch (SecurityException ignored) {}
                        }

                        @Override
                        public void onProviderDisabled(String provider) {}

                        @Override
                        public void onProviderEnabled(String provider) {}
                    };

                    if (gpsEnabled) {
                        // GPS is preferred whenever it is enabled, and the network provider is
                        // used only without it. The main looper delivers the callback on the UI
                        // thread, where the WebView may be used.
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
                    } else if (networkEnabled) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
                    }

                } catch (SecurityException e) {
                    Log.e(TAG, "getLocation permission denied", e);
                } catch (Exception e) {
                    Log.e(TAG, "getLocation error", e);
                }
            });
        }

        @JavascriptInterface
        public void showBottomNav() {
            runOnUiThread(() -> {
                if (bottomNav != null) bottomNav.setVisibility(View.VISIBLE);
            });
        }

        @JavascriptInterface
        public void hideBottomNav() {
            runOnUiThread(() -> {
                if (bottomNav != null) bottomNav.setVisibility(View.GONE);
            });
        }

        @JavascriptInterface
        public void setActiveNavItem(String route) {
            runOnUiThread(() -> {
                String url = "https://portal.example" + route;
                syncNavFromUrl(url);
            });
        }

        @JavascriptInterface
        public void setWebFullscreen(boolean fullscreen) {
            runOnUiThread(() -> {
                isWebFullscreen = fullscreen;
                if (fullscreen) {
                    if (bottomNav != null) bottomNav.setVisibility(View.GONE);
                } else {
                    if (bottomNav != null) bottomNav.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void requestCameraPermission() {
            if (!isTrustedOrigin()) return;
            if (!checkPermission(Manifest.permission.CAMERA)) {
                requestSinglePermission(Manifest.permission.CAMERA, REQUEST_CAMERA);
            } else {
                if (webView != null) {
                    runOnUiThread(() -> webView.evaluateJavascript("if (typeof handlePermissionResult === 'function') { handlePermissionResult('camera', true); }", null));
                }
            }
        }

        @JavascriptInterface
        public void requestMicrophonePermission() {
            if (!isTrustedOrigin()) return;
            if (!checkPermission(Manifest.permission.RECORD_AUDIO)) {
                requestSinglePermission(Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO);
            } else {
                if (webView != null) {
                    runOnUiThread(() -> webView.evaluateJavascript("if (typeof handlePermissionResult === 'function') { handlePermissionResult('microphone', true); }", null));
                }
            }
        }

        @JavascriptInterface
        public void requestLocationPermission() {
            if (!isTrustedOrigin()) return;
            if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
            } else {
                if (webView != null) {
                    runOnUiThread(() -> webView.evaluateJavascript("if (typeof handlePermissionResult === 'function') { handlePermissionResult('location', true); }", null));
                }
            }
        }

        @JavascriptInterface
        public boolean isLocationPermissionGranted() {
            return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        @JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "openAppSettings failed", e);
                }
            });
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            if (!isTrustedOrigin()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestSinglePermission(Manifest.permission.POST_NOTIFICATIONS, REQUEST_POST_NOTIFICATIONS);
                } else {
                    if (webView != null) {
                        runOnUiThread(() -> webView.evaluateJavascript("if (typeof handlePermissionResult === 'function') { handlePermissionResult('notifications', true); }", null));
                    }
                }
            } else {
                if (webView != null) {
                    runOnUiThread(() -> webView.evaluateJavascript("if (typeof handlePermissionResult === 'function') { handlePermissionResult('notifications', true); }", null));
                }
            }
        }

        @JavascriptInterface
        public void setFlagSecure(boolean secure) {
            runOnUiThread(() -> {
                if (secure) {
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                }
            });
        }

        @JavascriptInterface
        public void nativeShare(String title, String text, String url) {
            runOnUiThread(() -> {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                if (title != null && !title.isEmpty()) {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                }
                String body = "";
                if (text != null && !text.isEmpty()) {
                    body += text;
                }
                if (url != null && !url.isEmpty()) {
                    if (!body.isEmpty()) body += "\n";
                    body += url;
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                Intent chooser = Intent.createChooser(sendIntent,
                    title != null && !title.isEmpty() ? title : "Compartilhar");
                startActivity(chooser);
            });
        }

        @JavascriptInterface
        public void hapticFeedback(int type) {
            runOnUiThread(() -> {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    switch (type) {
                        case 1:
                            vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
                            break;
                        case 2:
                            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
                            break;
                        case 3:
                            vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
                            break;
                        case 4:
                            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 30, 50, 30}, -1));
                            break;
                        case 5:
                            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 50, 30, 50}, -1));
                            break;
                        default:
                            vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
                            break;
                    }
                } else {
                    vibrator.vibrate(30);
                }
            });
        }

        @JavascriptInterface
        public void biometricPrompt(String title) {
            if (!isTrustedOrigin()) {
                Log.w(TAG, "biometricPrompt blocked: untrusted origin");
                return;
            }
            runOnUiThread(() -> {
                Executor executor = ContextCompat.getMainExecutor(MainActivity.this);
                BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            if (webView != null) {
                                webView.evaluateJavascript(
                                    "if (typeof handleBiometricResult === 'function') handleBiometricResult(true, 'Autenticado');",
                                    null
                                );
                            }
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            if (webView != null) {
                                webView.evaluateJavascript(
                                    "if (typeof handleBiometricResult === 'function') handleBiometricResult(false, '" + escapeJsString(String.valueOf(errString)) + "');",
                                    null
                                );
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            if (webView != null) {
                                webView.evaluateJavascript(
                                    "if (typeof handleBiometricResult === 'function') handleBiometricResult(false, 'Falha na autenticação');",
                                    null
                                );
                            }
                        }
                    });

                // A negative button text is required when device-credential fallback is not
                // allowed, or build() throws.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("QG Social")
                    .setSubtitle(title != null && !title.isEmpty() ? title : "Confirme sua identidade")
                    .setNegativeButtonText("Cancelar")
                    .build();

                biometricPrompt.authenticate(promptInfo);
            });
        }

        @JavascriptInterface
        public void keepAwake(boolean on) {
            if (!isTrustedOrigin()) {
                Log.w(TAG, "keepAwake blocked: untrusted origin");
                return;
            }
            runOnUiThread(() -> {
                if (on) {
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @JavascriptInterface
        public void getAppVersion() {
            runOnUiThread(() -> {
                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    if (webView != null) {
                        String js = "if (typeof handleAppVersion === 'function') { handleAppVersion('" + versionName + "', " + versionCode + "); }";
                        webView.evaluateJavascript(js, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getAppVersion error", e);
                }
            });
        }

        @JavascriptInterface
        public void openInAppBrowser(String url) {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                if (url == null || url.isEmpty()) return;
                try {
                    // Try Chrome Custom Tabs first (in-app Chrome browser)
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
                } catch (Exception e) {
                    // Fallback to external browser if Custom Tabs fails
                    openExternalUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            if (!isTrustedOrigin()) return;
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && text != null) {
                    android.content.ClipData clip = android.content.ClipData.newPlainText("QG Social", text);
                    clipboard.setPrimaryClip(clip);
                    showSnackbar("Copiado para a área de transferência", Snackbar.LENGTH_SHORT);
                }
            });
        }

        @JavascriptInterface
        public void isOnlineNative() {
            runOnUiThread(() -> {
                boolean online = isOnline();
                if (webView != null) {
                    String js = "if (typeof handleNetworkStatus === 'function') { handleNetworkStatus(" + online + "); }";
                    webView.evaluateJavascript(js, null);
                }
            });
        }

        @JavascriptInterface
        public void showNativeToast(String text) {
            runOnUiThread(() -> showToast(text));
        }

        @JavascriptInterface
        public void requestInAppReview() {
            runOnUiThread(() -> {
                try {
                    ReviewManager reviewManager = ReviewManagerFactory.create(MainActivity.this);
                    reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                            flow.addOnCompleteListener(t -> {
                                // Review flow completed
                                Log.d(TAG, "In-app review flow completed");
                            });
                        } else {
                            Log.e(TAG, "In-app review request failed", task.getException());
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "requestInAppReview error", e);
                }
            });
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> finishAffinity());
        }

        @JavascriptInterface
        public void initBilling() {
            if (!isTrustedOrigin()) {
                Log.w(TAG, "initBilling blocked: untrusted origin");
                return;
            }
            runOnUiThread(() -> {
                if (billingManager != null) billingManager.queryProducts();
            });
        }

        @JavascriptInterface
        public void purchaseProduct(String productId) {
            if (!isTrustedOrigin()) {
                Log.w(TAG, "purchaseProduct blocked: untrusted origin");
                return;
            }
            runOnUiThread(() -> {
                if (billingManager != null) billingManager.launchPurchase(productId);
            });
        }

        @JavascriptInterface
        public void queryPurchases() {
            runOnUiThread(() -> {
                if (billingManager != null) billingManager.queryPurchases();
            });
        }
    }

    /**
     * Requires the last started page to be HTTPS and on the portal host. An http portal page
     * passes isPortalUrl but fails here. During a navigation the new URL already counts, because
     * onPageStarted updates the field.
     */
    private boolean isTrustedOrigin() {
        String url = currentPageUrl;
        return url != null && url.startsWith("https://") && isPortalUrl(url);
    }

    /**
     * True only for http or https URLs whose host, ignoring case, is the portal host or a
     * subdomain of it. A host that only ends in the same letters, without the dot before them,
     * fails. Null input, relative URLs and other schemes give false.
     */
    private boolean isPortalUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return false;
        String h = host.toLowerCase();
        return h.equals("portal.example") || h.endsWith(".portal.example");
    }

    /**
     * Set by getLocation when the permission is missing, and cleared after a grant before
     * getLocation runs again.
     */
    private boolean pendingAutoGetLocation = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // getResult(ApiException.class) throws on failure, so every non-success sign-in ends
            // in the catch below.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String idToken = account != null ? account.getIdToken() : null;
                Log.d(TAG, "Google Sign-In success, idToken=" + (idToken != null ? "present" : "null"));
                // If the page has no handleAndroidGoogleLogin yet, the token is left in
                // window.androidGoogleToken.
                if (idToken != null && webView != null) {
                    String js = "if (typeof handleAndroidGoogleLogin === 'function') { "
                        + "handleAndroidGoogleLogin('" + idToken + "'); "
                        + "} else { window.androidGoogleToken = '" + idToken + "'; }";
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } else if (idToken == null) {
                    showToast("Google token is null");
                }
            } catch (ApiException e) {
                // Common status codes map to Portuguese messages, and any other code is shown as
                // its number. The page gets the code and the message through
                // handleAndroidGoogleError, and the user sees a toast as well.
                int statusCode = e.getStatusCode();
                String errorMsg;
                switch (statusCode) {
                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED: errorMsg = "Login cancelado pelo usuário."; break;
                    case GoogleSignInStatusCodes.SIGN_IN_FAILED: errorMsg = "Erro nos serviços do Google Play."; break;
                    case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS: errorMsg = "Login já em andamento."; break;
                    case GoogleSignInStatusCodes.DEVELOPER_ERROR: errorMsg = "Configuração inválida (SHA-1 não cadastrado no Firebase). Verifique o console."; break;
                    default:    errorMsg = "Erro Google Sign-In: " + statusCode; break;
                }
                Log.e(TAG, "Google Sign-In failed: " + statusCode + " — " + errorMsg, e);
                showToast(errorMsg);
                if (webView != null) {
                    String js = "if (typeof handleAndroidGoogleError === 'function') { "
                        + "handleAndroidGoogleError('" + statusCode + "', '" + escapeJsString(errorMsg) + "'); "
                        + "}";
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                }
            }
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Without a pending callback there is nothing to answer.
            if (filePathCallback == null) return;
            Uri[] results = null;
            // Multiple picks come as ClipData and a single pick as getData; three files give an
            // array of three Uris. Cancelling, or a result with no data, sends null, which the
            // WebView treats as no file chosen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared so that the next onShowFileChooser does not answer this callback a second
            // time.
            filePathCallback = null;
        }
    }

    /**
     * Tries a Custom Tab first. If launching throws, for example with no browser able to take the
     * intent, it falls back to a plain ACTION_VIEW. If that also fails, it only logs and shows a
     * toast.
     */
    private void openExternalUrl(String url) {
        // Try Chrome Custom Tabs first (opens inside Chrome)
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            Log.e(TAG, "CustomTabs failed, falling back to browser: " + url, e);
            // Fallback to default browser
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
                Log.e(TAG, "Failed to open external URL: " + url, ex);
                showToast("Não foi possível abrir o link");
            }
        }
    }

    /**
     * Posts through runOnUiThread, so it can be called from the bridge or network threads.
     */
    private void showToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Anchors the snackbar to the refresh layout, or to the WebView when the layout is missing. It
     * is posted to the UI thread for the same reason as showToast.
     */
    private void showSnackbar(String message, int duration) {
        runOnUiThread(() -> {
            View rootView = swipeRefreshLayout != null ? swipeRefreshLayout : webView;
            if (rootView != null) {
                Snackbar.make(rootView, message, duration).show();
            }
        });
    }

    /**
     * Escapes a string for use inside a single- or double-quoted JavaScript literal. Backslashes
     * are doubled first, so that the escapes added after them are not doubled; "a\b'c" becomes
     * "a\\b\'c". Null becomes an empty string.
     */
    private String escapeJsString(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r");
    }

    /**
     * The first matching path wins, in the order dashboard, lugares, mapa, chat, qr. contains lets
     * a URL like "/app/www/chat/?room=1" still mark Chat. An unmatched URL leaves the current tab
     * marked.
     */
    private void syncNavFromUrl(String url) {
        if (url == null) return;
        int selectedId = -1;
        if (url.contains("/app/www/dashboard/") || url.endsWith("/app/www/dashboard")) {
            selectedId = R.id.nav_discover;
        } else if (url.contains("/app/www/lugares/") || url.endsWith("/app/www/lugares")) {
            selectedId = R.id.nav_places;
        } else if (url.contains("/app/www/mapa/") || url.endsWith("/app/www/mapa")) {
            selectedId = R.id.nav_explore;
        } else if (url.contains("/app/www/chat/") || url.endsWith("/app/www/chat")) {
            selectedId = R.id.nav_chat;
        } else if (url.contains("/app/www/qr/") || url.endsWith("/app/www/qr")) {
            selectedId = R.id.nav_qr;
        }
        if (selectedId != -1 && bottomNav.getSelectedItemId() != selectedId) {
            // Only mark the tab: selecting it would run its listener and load the tab's start page over this one
            bottomNav.getMenu().findItem(selectedId).setChecked(true);
        }
    }

    /**
     * Any URL containing one of the login-type segments hides both the toolbar and the bottom bar,
     * including deeper paths such as "/login/reset". This runs on every page finish and so
     * overrides earlier showBottomNav or hideBottomNav calls. runOnUiThread runs at once when
     * called on the main thread, as it is from onPageFinished.
     */
    private void updateNativeUiForUrl(String url) {
        if (url == null) return;
        boolean isLoginPage = url.contains("/index/") || url.contains("/login/") || url.contains("/registro/")
                || url.contains("/recuperar/") || url.contains("/start/")
                || url.contains("/403/") || url.contains("/404/");
        runOnUiThread(() -> {
            if (bottomNav != null) {
                bottomNav.setVisibility(isLoginPage ? View.GONE : View.VISIBLE);
            }
            if (toolbar != null) {
                toolbar.setVisibility(isLoginPage ? View.GONE : View.VISIBLE);
            }
            // Sync drawer selection based on URL
            syncDrawerSelection(url);
        });
    }

    /**
     * Checks the drawer item that matches the URL. Pages with no drawer entry, including chat and
     * qr, fall back to Descobrir.
     */
    private void syncDrawerSelection(String url) {
        if (url == null || navigationView == null) return;
        int selectedId;
        if (url.contains("/app/www/dashboard/") || url.endsWith("/app/www/dashboard")) {
            selectedId = R.id.drawer_discover;
        } else if (url.contains("/app/www/mapa/") || url.endsWith("/app/www/mapa")) {
            selectedId = R.id.drawer_explore;
        } else if (url.contains("/app/www/lugares/") || url.endsWith("/app/www/lugares")) {
            selectedId = R.id.drawer_places;
        } else if (url.contains("/salas/") || url.endsWith("/salas")) {
            selectedId = R.id.drawer_rooms;
        } else if (url.contains("/app/www/glossario/") || url.endsWith("/app/www/glossario")) {
            selectedId = R.id.drawer_glossary;
        } else if (url.contains("/app/www/musica/") || url.endsWith("/app/www/musica")) {
            selectedId = R.id.drawer_music;
        } else if (url.contains("/app/www/privacidade/") || url.endsWith("/app/www/privacidade")) {
            selectedId = R.id.drawer_privacy;
        } else if (url.contains("/app/www/regras/") || url.endsWith("/app/www/regras")) {
            selectedId = R.id.drawer_terms;
        } else if (url.contains("/app/www/suporte/") || url.endsWith("/app/www/suporte")) {
            selectedId = R.id.drawer_support;
        } else {
            // No direct match for other pages (profile, prive, reportar-erro, chat, qr, etc.)
            // Keep Descobrir highlighted as default parent
            selectedId = R.id.drawer_discover;
        }
        if (selectedId != -1) {
            navigationView.setCheckedItem(selectedId);
        } else {
            navigationView.setCheckedItem(R.id.drawer_discover);
        }
    }

    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back to onRequestPermissionsResult under the given request code.
     */
    private void requestSinglePermission(String permission, int requestCode) {
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The startup request asks location and files at once: each answer goes on as its own request's would
            for (int i = 0; i < grantResults.length; i++) {
                int singleCode = Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) ? REQUEST_LOCATION : REQUEST_READ_EXTERNAL_STORAGE;
                onRequestPermissionsResult(singleCode, new String[]{permissions[i]}, new int[]{grantResults[i]});
            }
            return;
        }
        // An empty result, as from an interrupted dialog, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        String resultType = null;
        switch (requestCode) {
            case REQUEST_CAMERA:
                resultType = "camera";
                break;
            case REQUEST_RECORD_AUDIO:
                resultType = "microphone";
                break;
            case REQUEST_LOCATION:
                resultType = "location";
                // Handle pending WebView geolocation prompt
                if (pendingGeoCallback != null) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                // Auto-fetch location if getLocation was waiting for this permission
                if (granted && pendingAutoGetLocation) {
                    pendingAutoGetLocation = false;
                    androidBridge.getLocation();
                }
                break;
            case REQUEST_POST_NOTIFICATIONS:
                resultType = "notifications";
                break;
            case REQUEST_READ_MEDIA_IMAGES:
            case REQUEST_READ_MEDIA_VIDEO:
            case REQUEST_READ_EXTERNAL_STORAGE:
                resultType = "files";
                break;
        }

        // Codes outside the switch leave resultType null and are not reported.
        if (resultType != null && webView != null) {
            String js = "if (typeof handlePermissionResult === 'function') { handlePermissionResult('" + resultType + "', " + granted + "); }";
            runOnUiThread(() -> webView.evaluateJavascript(js, null));
        }
    }

    @Override
    public void onBackPressed() {
        if (isWebFullscreen && webView != null) {
            // Let the SPA handle exiting its own fullscreen viewing mode
            webView.evaluateJavascript("if (typeof window.exitWebFullscreen === 'function') { window.exitWebFullscreen(); }", null);
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (isExiting) {
                super.onBackPressed();
            } else {
                isExiting = true;
                showToast("Toque voltar novamente para sair");
                new Handler(Looper.getMainLooper()).postDelayed(() -> isExiting = false, 2000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
