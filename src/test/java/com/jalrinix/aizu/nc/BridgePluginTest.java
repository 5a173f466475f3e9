/*
 * Tests the Cordova bridge plugin inside a MainActivity started under Robolectric: toasts,
 * remapping of asset URLs to the hosts in the "app.res.host" preference, and the update flow that
 * downloads an APK and opens the package installer. Before each test, the plugin is looked up
 * through the web view's plugin manager and given a CallbackContext that stores each PluginResult
 * in the volatile field rather than sending it to the page. awaitResult polls that field and
 * clears it. serve starts a one-route local HTTP server for the download, and the @After method
 * stops it.
 */
package com.jalrinix.aizu.nc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgePluginTest {

    /**
     * Served as the download body and compared byte for byte with the saved file; its length is
     * also passed as the expected size.
     */
    private static final byte[] APK = "PK new version".getBytes();

    private MainActivity activity;
    private CordovaWebView appView;
    private BridgePlugin plugin;
    private CallbackContext callback;
    /**
     * Volatile so a result set on another thread is seen by the polling loop in awaitResult.
     */
    private volatile PluginResult result;
    private HttpServer server;

    @Before
    public void startApp() {
        activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN)).get();
        appView = ((SystemWebView) MainActivityTest.webView(activity)).getCordovaWebView();
        plugin = (BridgePlugin) appView.getPluginManager().getPlugin("BridgePlugin");
        // Overriding sendPluginResult keeps results in the test; the id matches the one Launcher
        // uses.
        callback = new CallbackContext("BridgePlugin1", appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
    }

    @After
    public void stopServer() {
        // Null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void toastsShowAndCancel() throws Exception {
        assertTrue(plugin.execute("toastShort", new JSONArray().put("Hello"), callback));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertTrue(plugin.execute("toastCancel", new JSONArray(), callback));
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        // An action the plugin does not handle makes execute return false.
        assertFalse(plugin.execute("toastMedium", new JSONArray().put("Hello"), callback));
    }

    @Test
    public void remapsAssetsToResourceHosts() {
        Uri script = Uri.parse("file:///android_asset/www/js/app.js");
        // Before the preference is set, asset URIs are left unchanged.
        assertEquals(script, appView.getResourceApi().remapUri(script));
        appView.getPreferences().set("app.res.host", "http://127.0.0.1:8001, http://127.0.0.1:8002");
        // Initialization runs again so the plugin reads the new preference.
        plugin.initialize(plugin.cordova, appView);
        String remapped = appView.getResourceApi().remapUri(script).toString();
        assertTrue(remapped, remapped.matches("http://127\\.0\\.0\\.1:800[12]/js/app\\.js"));
        Uri other = Uri.parse("file:///sdcard/www/js/app.js");
        // Only asset URIs are remapped; a file under /sdcard passes through as is.
        assertEquals(other, appView.getResourceApi().remapUri(other));
    }

    private String serve(String path) throws Exception {
        // Port 0 lets the OS choose a free port; keeping the server in the field lets stopServer
        // shut it down.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent runUntilInstallerStarts() throws InterruptedException {
        // Gives up after 150 rounds of 100 ms, about 15 s; idling the main looper runs posted UI
        // work such as the dialog and the activity start. peek leaves the intent queued for the
        // final get.
        for (int i = 0; i < 150 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private PluginResult awaitResult() throws InterruptedException {
        // Same 15 s bound; on timeout null is returned.
        for (int i = 0; i < 150 && result == null; i++) {
            Thread.sleep(100);
        }
        PluginResult sent = result;
        // Clearing lets a second call in the same test wait for a new result instead of the old
        // one.
        result = null;
        return sent;
    }

    @Test
    public void updateDownloadsApkAndStartsInstaller() throws Exception {
        String url = serve("/nc-2.0.apk");
        // Arguments are the message, the download URL and the expected byte count.
        plugin.execute("showUpdateDialog", new JSONArray().put("New version").put(url).put(APK.length), callback);
        Intent installer = runUntilInstallerStarts();
        // The saved file takes its name from the URL's last segment and goes in the external cache
        // directory.
        File apk = new File(activity.getExternalCacheDir(), "nc-2.0.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), awaitResult().getStatus());
    }

    @Test
    public void updateNamesOtherUrlsHencAndRejectsMissingUrl() throws Exception {
        String url = serve("/latest");
        plugin.execute("showUpdateDialog", new JSONArray().put("New version").put(url), callback);
        // A URL whose last segment does not end in ".apk" is saved as henc.apk.
        File apk = new File(activity.getExternalCacheDir(), "henc.apk");
        assertEquals(Uri.fromFile(apk), runUntilInstallerStarts().getData());
        // Drains the first update's result so the next await sees only the rejection.
        awaitResult();

        // With no URL argument the plugin reports the error message instead of downloading.
        plugin.execute("showUpdateDialog", new JSONArray().put("New version"), callback);
        assertEquals("Args Invalid.", awaitResult().getStrMessage());
    }
}
