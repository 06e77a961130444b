/*
 * Tests the page bridge by calling its methods directly, as the page's JavaScript would, on the
 * activity, bridge and WebView shadow that LaunchedActivity provides. Each test then checks what
 * the page or the user would see: the JavaScript last evaluated in the WebView (lastJs), intents
 * started, permissions requested, window flags, toasts and logs. Several tests move to a page
 * outside the portal with startPage, to show that calls which give out data or act for the user
 * yield nothing there.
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
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.android.billingclient.api.PlayStoreStub;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends LaunchedActivity {

    @Test
    public void googleSignInHandsTheIdTokenOrTheErrorToThePage() {
        // A permission prompt is settled before sign-in; the sign-in screen is then expected as an
        // activity started for result with request code 9001.
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);
        bridge.googleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // Builds an account whose ID token is "id-token"; returned with RESULT_OK under the
        // googleSignInAccount extra, the token must reach the page through
        // handleAndroidGoogleLogin.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "id-token", "a@portal.example", null, null, null,
                null, 0L, "1", Collections.emptySet());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertTrue(lastJs().contains("handleAndroidGoogleLogin('id-token')"));

        bridge.googleLogin();
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Status 12501 with RESULT_CANCELED must reach the page as an error carrying that code,
        // and must show the user the same message as a toast.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertTrue(lastJs().contains("handleAndroidGoogleError('12501', 'Login cancelado pelo usuário.')"));
        assertEquals("Login cancelado pelo usuário.", ShadowToast.getTextOfLatestToast());

        bridge.openGoogleWebAuth();
        // Web sign-in loads the portal's start path inside the app's own WebView.
        assertEquals(PORTAL + "/api/auth/google-web-start", web.getLastLoadedUrl());
    }

    @Test
    public void fcmCallsDeliverTheTokenAndTheStoredOneOnceTheServiceHasIt() {
        bridge.isFcmAvailable();
        assertTrue(lastJs().contains("handleAndroidFcmAvailable(true)"));
        bridge.requestFcmToken();
        String js = lastJs();
        // The token sits after the 23 characters of handleAndroidFcmToken(' and before the '); }
        // that closes the evaluated call; getFcmToken must then hand over the same value.
        String token = js.substring(js.indexOf("handleAndroidFcmToken('") + 23, js.indexOf("'); }"));
        assertTrue(token.length() > 20);
        bridge.getFcmToken();
        assertTrue(lastJs().contains("handleAndroidFcmToken('" + token + "')"));

        // The stored token comes from the preferences that QGMessagingService writes, so it is
        // null until that service's onNewToken has run.
        bridge.getStoredFcmToken();
        assertTrue(lastJs().contains("handleAndroidFcmToken(null)"));
        Robolectric.setupService(QGMessagingService.class).onNewToken(token);
        bridge.getStoredFcmToken();
        assertTrue(lastJs().contains("handleAndroidFcmToken('" + token + "')"));
    }

    @Test
    public void getLocationAsksPermissionThenDeliversTheLastAndAFreshFix() {
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is first asked for without permission: the bridge must request
        // ACCESS_FINE_LOCATION and, once permission is granted, deliver the next location update.
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);

        bridge.getLocation();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        shadowOf(locations).simulateLocation(fix(-22.9, -43.2));
        assertTrue(lastJs().contains("handleAndroidLocation(-22.9, -43.2)"));

        // With permission already held, a call delivers the last known location at once and then a
        // fresh update as well.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-23.5, -46.6));
        bridge.getLocation();
        assertTrue(lastJs().contains("handleAndroidLocation(-23.5, -46.6)"));
        shadowOf(locations).simulateLocation(fix(-3.7, -38.5));
        assertTrue(lastJs().contains("handleAndroidLocation(-3.7, -38.5)"));
    }

    /**
     * Builds a GPS location stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void permissionCallsAskTheSystemAndAnswerThePageOnlyOnThePortal() {
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);
        // Each request answers the page through handlePermissionResult, with its kind and the
        // system's answer.
        bridge.requestCameraPermission();
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        assertTrue(lastJs().contains("handlePermissionResult('camera', true)"));
        bridge.requestMicrophonePermission();
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);
        assertTrue(lastJs().contains("handlePermissionResult('microphone', false)"));
        bridge.requestNotificationPermission();
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        assertTrue(lastJs().contains("handlePermissionResult('notifications', true)"));

        // An already granted location permission is answered at once with true, with no prompt.
        assertFalse(bridge.isLocationPermissionGranted());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(bridge.isLocationPermissionGranted());
        bridge.requestLocationPermission();
        assertTrue(lastJs().contains("handlePermissionResult('location', true)"));

        bridge.openAppSettings();
        Intent settings = nextStarted();
        // App settings open on this app's own details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:br.social.qg"), settings.getData());

        startPage("https://other.example/");
        // On another site neither call asks the system: the last request stays POST_NOTIFICATIONS,
        // and the last evaluated script is still the portal's location answer.
        bridge.requestCameraPermission();
        bridge.requestLocationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(lastJs().contains("handlePermissionResult('location', true)"));
    }

    @Test
    public void deviceCallsDoWhatTheySay() {
        bridge.setFlagSecure(true);
        bridge.keepAwake(true);
        int flags = activity.getWindow().getAttributes().flags;
        // Masking with both flags leaves both when both were set, and zero once both are cleared.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        bridge.setFlagSecure(false);
        bridge.keepAwake(false);
        assertEquals(0, activity.getWindow().getAttributes().flags
                & (WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        bridge.hapticFeedback(2);
        // hapticFeedback(2) must start the vibrator.
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());

        bridge.nativeShare("Evento", "Venha", "https://portal.example/e/1");
        // The share goes out wrapped: the started intent carries the real share under
        // EXTRA_INTENT, whose text is the message, a newline and the link, without the title.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Venha\nhttps://portal.example/e/1", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge.copyToClipboard("abc");
        assertEquals("abc", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        bridge.showNativeToast("Olá");
        // The toast is posted to the main looper, so the looper is idled before the toast is read.
        idle();
        assertEquals("Olá", ShadowToast.getTextOfLatestToast());

        bridge.getAppVersion();
        // The version name and code are handed over as handleAppVersion('1.0', 1).
        assertTrue(lastJs().contains("handleAppVersion('1.0', 1)"));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Capabilities with the Wi-Fi transport count as online, and capabilities with no
        // transport count as offline.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        bridge.isOnlineNative();
        assertTrue(lastJs().contains("handleNetworkStatus(true)"));
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        bridge.isOnlineNative();
        assertTrue(lastJs().contains("handleNetworkStatus(false)"));

        // An empty URL starts nothing, while a URL on another site is opened outside the app.
        bridge.openInAppBrowser("");
        assertNull(nextStarted());
        bridge.openInAppBrowser("https://other.example/doc");
        assertEquals(Uri.parse("https://other.example/doc"), nextStarted().getData());

        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void biometricPromptReportsSuccessAndFailure() {
        bridge.biometricPrompt("Confirme o pagamento");
        // Idling lets the prompt open, so the shadow has a session to succeed or fail.
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(lastJs().contains("handleBiometricResult(true, 'Autenticado')"));

        bridge.biometricPrompt("Confirme o pagamento");
        idle();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertTrue(lastJs().contains("handleBiometricResult(false, 'Falha na autenticação')"));
    }

    @Test
    public void inAppReviewRunsTheFlowToItsEnd() {
        bridge.requestInAppReview();
        idle();
        // Completion shows only as the log line under the QGSocial tag.
        assertTrue(ShadowLog.getLogsForTag("QGSocial").stream().anyMatch(log -> log.msg.equals("In-app review flow completed")));
    }

    @Test
    public void billingListsProductsAndAPurchaseEndsUnpaidUnlessTheStoreIsPaid() {
        bridge.initBilling();
        // Products are handed over as JSON, with qg_premium first.
        assertTrue(lastJs().contains("handleBillingProducts([{\"productId\":\"qg_premium\""));

        bridge.purchaseProduct("qg_premium");
        // Without payNextPurchase the purchase ends as a user cancel, and queryPurchases then
        // reports no owned product.
        assertTrue(lastJs().contains("handlePurchaseError('Compra cancelada pelo usuário.')"));
        bridge.queryPurchases();
        assertFalse(lastJs().contains("handlePurchaseSuccess"));

        // payNextPurchase makes the next purchase succeed. Its token is cut from after the 17
        // characters of 'br.social.qg', ' so that queryPurchases can be checked for the same
        // token.
        PlayStoreStub.payNextPurchase();
        bridge.purchaseProduct("qg_premium");
        String js = lastJs();
        assertTrue(js.contains("handlePurchaseSuccess('qg_premium', 'br.social.qg', '"));
        String token = js.substring(js.indexOf("'br.social.qg', '") + 17, js.indexOf("'); }"));
        webView.evaluateJavascript("", null); // so that what follows is queryPurchases' own answer
        bridge.queryPurchases();
        assertTrue(lastJs().contains("handlePurchaseSuccess('qg_premium', 'br.social.qg', '" + token + "')"));
    }

    @Test
    public void billingAndTheCallsThatGiveOutDataAreRefusedToPagesOutsideThePortal() {
        // Location permission and a last known location are set so that getLocation would have
        // something to answer; outside the portal, none of these data calls evaluates any script.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-23.5, -46.6));
        startPage("https://other.example/");
        bridge.initBilling();
        bridge.purchaseProduct("qg_premium");
        bridge.getLocation();
        bridge.requestFcmToken();
        bridge.getFcmToken();
        bridge.getStoredFcmToken();
        assertNull(lastJs());

        // Outside the portal the clipboard stays empty, and neither the in-app browser nor sign-in
        // starts an activity.
        bridge.copyToClipboard("abc");
        assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
        bridge.openInAppBrowser("https://other.example/doc");
        bridge.googleLogin();
        assertNull(nextStarted());
    }
}
