/*
 * Starts the app under Robolectric as a JUnit test and prints what it loaded, for manual checks
 * driven by system properties. The intent comes from launch.uri if set, else from the
 * launch.noticeId and launch.path extras, else it is a launcher intent. After start it prints the
 * loaded URL, the user agent and the address the resource API would fetch that URL from. If
 * bridge.action is set, it calls the plugin through the web chrome client's prompt handler, waits
 * up to 15 s for some effect, and prints the callback messages, latest toast, dialog title and any
 * started activity.
 */
package com.jalrinix.aizu.nc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app under Robolectric: mvn -q test -Dtest=Launcher, with the properties the README names. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("launch.uri") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("launch.uri")));
        }
        else if (System.getProperty("launch.noticeId") != null || System.getProperty("launch.path") != null) {
            // Both extras are set even when one property is absent, in which case that extra is
            // null.
            intent = new Intent().putExtra("noticeId", System.getProperty("launch.noticeId"))
                    .putExtra("path", System.getProperty("launch.path"));
        }
        ActivityController<MainActivity> controller = MainActivityTest.start(intent);
        WebView view = MainActivityTest.webView(controller.get());
        CordovaWebView appView = ((SystemWebView) view).getCordovaWebView();
        String url = shadowOf(view).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        System.out.println("user agent: " + view.getSettings().getUserAgentString());
        System.out.println("fetched from: " + appView.getResourceApi().remapUri(Uri.parse(url)));

        String action = System.getProperty("bridge.action");
        if (action != null) {
            // As cordova.js does: open the prompt bridge, exec, then poll for the callback's messages.
            String secret = prompt(view, "", "gap_init:0");
            // The message is the JSON argument array (default "[]") and the default value names
            // the secret, service, action and callback id; any messages already queued come back
            // at once.
            String received = prompt(view, System.getProperty("bridge.args", "[]"),
                    "gap:[" + secret + ",\"BridgePlugin\",\"" + action + "\",\"BridgePlugin1\"]");
            Dialog dialog = null;
            // Each round idles the main looper, polls for queued callback messages and then sleeps
            // 100 ms.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
                received += prompt(view, "", "gap_poll:" + secret);
                dialog = ShadowDialog.getLatestDialog();
                // A dialog that is still showing does not end the wait, so an update dialog keeps
                // the loop running until it is dismissed or another effect appears.
                if (!received.isEmpty() || ShadowToast.getLatestToast() != null
                        || shadowOf(controller.get()).peekNextStartedActivity() != null
                        || (dialog != null && !dialog.isShowing())) {
                    break;
                }
            }
            System.out.println("callback receives: " + received);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("dialog: " + (dialog == null ? null : shadowOf(dialog).getTitle()));
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            if (started != null) {
                System.out.println("started: " + started.getAction() + " " + started.getData() + " "
                        + started.getType() + ", " + new File(started.getData().getPath()).length() + " bytes");
            }
        }
        controller.pause();
    }

    /**
     * Calls onJsPrompt directly with the asset index page as origin, as the page's own prompt
     * would; the string the handler confirms into the result is returned.
     */
    private static String prompt(WebView view, String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html",
                message, defaultValue, result);
        return result.getStringResult();
    }
}
