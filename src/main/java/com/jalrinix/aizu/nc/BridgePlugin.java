/*
 * Redirects the app's bundled web asset URLs to configured remote hosts and lets JavaScript show
 * or cancel toasts and download and install an APK update. For "showUpdateDialog", execute starts
 * a worker thread that prepares a Looper and asks the UI thread to show a progress dialog. The UI
 * thread then hands the download to Cordova's thread pool, which writes into the external cache
 * dir, updates the dialog and finally quits the worker's Looper. The worker then reports success
 * or error depending on whether apkName is still set. apkName, pd and updateLooper are shared
 * across these three threads, and cancelling the dialog stops the download at its next chunk.
 */
package com.jalrinix.aizu.nc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ta.utdid2.android.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class BridgePlugin extends CordovaPlugin {

    /**
     * Only URIs under this prefix are redirected by remapUri; all others go to the default
     * mapping.
     */
    private static String localAssetPath = "file:///android_asset/www/";
    private String apkName;
    private long apkSize;
    private ProgressDialog pd;
    private Toast toast;
    private Looper updateLooper;

    /**
     * Stays null when no host is configured, which turns remapping off.
     */
    private String[] resHosts;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        String resHost = preferences.getString("app.res.host", "");
        if (resHost.length() > 0 && !resHost.equals("${app.res.host}")) {
            resHosts = resHost.split("[,; ]+");
        }
    }

    @Override
    public Uri remapUri(Uri uri) {
        Uri remappedUri;
        String uriStr = uri.toString();
        if (uriStr.startsWith(localAssetPath) && resHosts != null) {
            String resHost = resHosts[0];
            if (resHosts.length > 1) {
                // Math.random() is in [0,1), so the index falls in 0..length-1, and a host is
                // picked afresh for each request.
                resHost = resHosts[(int)(Math.random() * resHosts.length)];
            }
            remappedUri = Uri.parse(resHost + "/" + uriStr.substring(localAssetPath.length()));
        }
        else {
            remappedUri = super.remapUri(uri);
        }
        return remappedUri;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action is not handled here.
        boolean handled = true;
        if ("showUpdateDialog".equals(action)) {
            // Cleared so that an earlier successful download cannot be reported as success for
            // this run.
            apkName = null;
            apkSize = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Looper lets this thread block in loop() until downloadFile's finally
                        // block calls quit, after which the outcome is read from apkName. The args
                        // are the message, the URL and an optional size in bytes.
                        Looper.prepare();
                        updateLooper = Looper.myLooper();
                        String msg = args.getString(0);
                        String url = args.getString(1);
                        long size = 0;
                        if (args.length() > 2) {
                            size = args.getLong(2);
                        }
                        doNewVersionUpdate(msg, url, size);
                        Looper.loop();
                        // downloadFile sets apkName to null on any failure, including a cancelled
                        // dialog.
                        if (apkName == null) {
                            callbackContext.error("Download failed.");
                        }
                        else {
                            callbackContext.success();
                        }
                    } catch (JSONException e) {
                        callbackContext.error("Args Invalid.");
                    }
                }
            }).start();
        }
        else {
            if (action.equals("toastShort")) {
                String msg = args.getString(0);
                showToast(msg, Toast.LENGTH_SHORT);
            }
            else if (action.equals("toastLong")) {
                String msg = args.getString(0);
                showToast(msg, Toast.LENGTH_LONG);
            }
            else if (action.equals("toastCancel")) {
                cancelToast();
            }
            else {
                handled =  false;
            }
        }
        return handled;
    }

    public void doNewVersionUpdate(String msg, String url, long size) {
        this.cordova.getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                pd = createProgressDialog(cordova);
                pd.setTitle("正在下载");
                pd.setMessage(StringUtils.isEmpty(msg) ? "请稍候..." : msg);
                pd.setIndeterminate(false);
                pd.setCancelable(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pd.dismiss();
                    }
                });
                // A known size gives a determinate bar counted in KB; for example, 5242880 bytes
                // gives a max of 5120. Otherwise a spinner is shown.
                if (size > 0) {
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMax((int)size / 1024);
                    apkSize = size;
                }
                else {
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                pd.show();

                // The download runs on the thread pool, so the UI thread is not blocked.
                downloadFile(url);
            }

        });
    }

    /**
     * Uses the dark device-default theme on API 14 and later, and the plain constructor below
     * that.
     */
    private ProgressDialog createProgressDialog(CordovaInterface cordova) {
        ProgressDialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new ProgressDialog(cordova.getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        } else {
            dialog = new ProgressDialog(cordova.getActivity());
        }
        return dialog;
    }

    public void downloadFile(String url) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    // Any non-200 status becomes an IOException and takes the failure path.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException(response.getStatusLine().toString());
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        // The file name is the last URL path segment, so ".../app-v2.apk" saves as
                        // "app-v2.apk". A segment that is empty or lacks ".apk", such as
                        // "download?id=3", uses the fixed name instead.
                        apkName = url.substring(url.lastIndexOf('/') + 1);
                        if (StringUtils.isEmpty(apkName) || !apkName.endsWith(".apk")) {
                            apkName = "henc.apk";
                        }
                        File file = new File(cordova.getActivity().getExternalCacheDir(), apkName);
                        file.deleteOnExit();

                        fileOutputStream = new FileOutputStream(file);

                        // Progress is reported in KB, the same unit as the max set in
                        // doNewVersionUpdate.
                        byte[] buf = new byte[10240];
                        int downloadSize = 0;
                        int ch;
                        while ((ch = is.read(buf)) > 0) {
                            // The cancel listener dismisses the dialog, so it stops showing; this
                            // check turns that into a failure before the next chunk is written.
                            if (!pd.isShowing()) {
                                throw new IOException("Cancelled");
                            }
                            fileOutputStream.write(buf, 0, ch);
                            downloadSize += ch;
                            pd.setProgress(downloadSize / 1024);
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    is.close();
                    // Closes the dialog before the installer is launched.
                    pd.cancel();

                    updateVersion();
                } catch (Exception e) {
                    Log.e("Cordova_Bridge", "Download file failed: " + e.getMessage());
                    pd.cancel();
                    // A null apkName tells the waiting worker thread that the download failed.
                    apkName = null;
                } finally {
                    httpClient.getConnectionManager().shutdown();
                    // Quitting in finally releases the worker blocked in Looper.loop on both
                    // success and failure, so the JavaScript callback is always sent.
                    updateLooper.quit();
                }
            }
        });
    }

    /**
     * Opens the package installer on the file that downloadFile saved under apkName in the
     * external cache dir.
     */
    private void updateVersion() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(
                        cordova.getActivity().getExternalCacheDir(), apkName)),
                "application/vnd.android.package-archive");
        cordova.getActivity().startActivity(intent);
    }

    private void showToast(String message, int length) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the most recent toast is kept, so cancelToast can cancel that one alone.
                toast = Toast.makeText(cordova.getActivity(), message, length);
                toast.show();
            }
        });
    }

    private void cancelToast() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null until a toast has been shown.
                if (toast != null) {
                    toast.cancel();
                }
            }
        });
    }
}
