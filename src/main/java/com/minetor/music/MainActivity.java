/*
 * Hosts the bundled web UI in a WebView and relays its commands to PlaybackService, which it both
 * starts and binds. JavaScript calls the exposed bridge, which hops to the main thread and
 * forwards the action with its parsed JSON payload to the service. The service pushes state back
 * as JSON through the observer, which evaluates an update call in the page. State is pushed only
 * once the page has finished loading and the service is bound, and whichever happens second
 * triggers the publish. Read permission guards USB scanning, and a scan granted before binding
 * waits until the connection arrives.
 */
package com.minetor.music;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int USB_PERMISSION_REQUEST = 10;

    /**
     * JavascriptInterface methods run on a WebView background thread, so the body is posted to the
     * main handler before it touches service or permission state.
     */
    public final class Bridge {
        @JavascriptInterface
        public void command(final String action, final String payload) {
            main.post(new Runnable() {
                public void run() {
                    // A USB scan without read permission starts the permission request instead of
                    // reaching the service; the scan then runs from onRequestPermissionsResult.
                    if ("scanUsb".equals(action) && !hasUsbPermission()) {
                        requestUsbPermission();
                        return;
                    }
                    // Commands arriving before binding or after a disconnect are dropped silently.
                    if (service == null) return;
                    try {
                        // A null payload becomes an empty object; malformed JSON throws and is
                        // reported through the service rather than crashing the activity.
                        service.command(action, new JSONObject(payload == null ? "{}" : payload));
                    } catch (Exception e) {
                        service.reportError("Ошибка команды: " + e.getMessage());
                    }
                }
            });
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlaybackService.Observer observer = new PlaybackService.Observer() {
        public void changed(String json) {
            // ready keeps scripts from being evaluated before the page exists; json is spliced in
            // raw, so it must already be a valid JavaScript expression.
            if (ready && view != null) {
                view.evaluateJavascript("window.WeltApp&&window.WeltApp.update(" + json + ");", null);
            }
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).service();
            service.addObserver(observer);
            // If permission was granted before the bind completed, the deferred scan replaces the
            // plain publish.
            if (scanUsbOnBind) {
                scanUsbOnBind = false;
                service.scanUsb();
            } else {
                service.publish();
            }
        }

        public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    private WebView view;
    private PlaybackService service;
    private boolean bound, ready, scanUsbOnBind, usbPermissionPending;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        view = new WebView(this);
        view.setBackgroundColor(Color.rgb(16, 23, 25));
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.addJavascriptInterface(new Bridge(), "WeltNative");
        view.setWebViewClient(new WebViewClient() {
            // Returning true for every URL keeps the WebView on the local page; links cannot
            // navigate it away.
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Only bundled assets load normally (null means default handling); every other
                // request gets an empty text/plain response and never reaches the network.
                if (url.startsWith("file:///android_asset/")) return null;
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            public void onPageFinished(WebView view, String url) {
                // Covers the case where the service bound first: its earlier publish was ignored
                // while ready was false, so state is sent again now.
                ready = true;
                if (service != null) {
                    service.addObserver(observer);
                    service.publish();
                }
            }
        });
        setContentView(view);
        // The restored tab selects the page view through the URL fragment and also decides whether
        // to prompt for permission below.
        String tab = PlaybackService.restoredTab(this);
        view.loadUrl("file:///android_asset/index.html#" + tab);
        Intent intent = new Intent(this, PlaybackService.class);
        // Starting the service before binding keeps it running after this activity unbinds.
        startService(intent);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // A null state means a fresh launch rather than a recreation, so the prompt is not
        // repeated on rotation.
        if (state == null && "usb".equals(tab) && !hasUsbPermission()) requestUsbPermission();
    }

    private boolean hasUsbPermission() {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestUsbPermission() {
        // Prevents stacking a second system dialog; the flag clears only when the result arrives.
        if (usbPermissionPending) return;
        usbPermissionPending = true;
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, USB_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != USB_PERMISSION_REQUEST) return;
        usbPermissionPending = false;
        // On grant, scan now or defer until bind; on denial, publish so the page can show the
        // current state.
        if (hasUsbPermission()) {
            if (service == null) scanUsbOnBind = true;
            else service.scanUsb();
        } else if (service != null) {
            service.publish();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the service accepts are consumed here; all others continue through normal dispatch.
        if (service != null && service.mediaKey(event, false)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (!ready || view == null) {
            super.onBackPressed();
            return;
        }
        // The page is asked to close an overlay first; the callback gets the script result as JSON
        // text, so "true" means an overlay closed and the activity stays.
        view.evaluateJavascript("window.WeltApp&&window.WeltApp.closeOverlay()", new ValueCallback<String>() {
            public void onReceiveValue(String value) {
                if (!"true".equals(value)) MainActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before unbinding so the service stops calling into a view that
        // is about to be destroyed.
        if (service != null) service.removeObserver(observer);
        if (bound) unbindService(connection);
        ready = false;
        if (view != null) {
            view.removeJavascriptInterface("WeltNative");
            view.destroy();
            view = null;
        }
        super.onDestroy();
    }
}
