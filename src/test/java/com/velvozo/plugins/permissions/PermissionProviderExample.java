/*
 * Runs the plugin inside a Robolectric activity the way a Cordova app would: startHost wires an
 * activity, a CordovaInterfaceImpl and a PluginManager built from plugin.xml, call feeds one exec
 * and waits for the single worker thread, and answer plays the person at the permission dialog.
 * Every plugin result passes through the overridden sendPluginResult into results, which the tests
 * compare as strings. The fields calls and answered carry state from one call or answer to the
 * next, so one host serves a whole sequence of calls.
 */
package com.velvozo.plugins.permissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example: does a Cordova app's part under Robolectric, with Cordova's own classes, and answers
 * each permission dialog in place of the person. System properties: calls (one "action jsonArgs" a
 * line), granted (permissions granted before the first call, comma separated), answer (grant or deny).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionProviderExample {
    /**
     * Each result as "callbackId: status message", in the order the plugin sent them; the tests
     * read this list directly.
     */
    final List<String> results = new ArrayList<>();
    Activity activity;
    CordovaInterfaceImpl cordova;
    PluginManager pluginManager;
    /**
     * One worker, so tasks run in submission order; call relies on this to wait for the plugin's
     * queued work.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    /**
     * The request answered last, compared by identity, since getLastRequestedPermission keeps
     * returning it until a new dialog is raised.
     */
    private PermissionsRequest answered;
    /**
     * Numbers callback ids from 1; the third call, if it is getPermissions, gets the id "3
     * getPermissions".
     */
    private int calls;

    /** The host: an activity, Cordova on it, and a PluginManager with the entries of plugin.xml. */
    void startHost(String... granted) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permissions granted here are already held, so the plugin can succeed for them without
        // raising a dialog.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        cordova = new CordovaInterfaceImpl(activity, threadPool);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override public void sendPluginResult(PluginResult result, String callbackId) {
                // StatusMessages is indexed by the status code, and the message keeps its JSON
                // quotes, as the tests' expected strings show.
                String line = callbackId + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
                System.out.println(line);
                results.add(line);
            }
        };
        ConfigXmlParser config = new ConfigXmlParser();
        // plugin.xml is read from the working directory; its entries tell PluginManager which
        // class serves "PermissionProvider".
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    }

    /** One call as the app's JavaScript makes it; returns once the thread pool is idle. */
    void call(String action, String args) throws Exception {
        pluginManager.exec("PermissionProvider", action, ++calls + " " + action, args);
        // The empty task cannot run until work submitted earlier to the single thread has
        // finished, so get() returns after the plugin's queued steps for this call.
        threadPool.submit(() -> { }).get();
    }

    /** Answers the dialog raised last, unless it is answered already; returns it, or null when none is new. */
    PermissionsRequest answer(Predicate<String> grants) throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the identity check a later answer would resend the same dialog's result;
        // returning null lets callers loop until no new dialog appears.
        if (request == null || request == answered) {
            return null;
        }
        answered = request;
        int[] grantResults = new int[request.requestedPermissions.length];
        for (int i = 0; i < grantResults.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean granted = grants.test(permission);
            if (granted) {
                // Granting in the shadow application too keeps later permission checks consistent
                // with this answer.
                shadowOf(activity.getApplication()).grantPermissions(permission);
            }
            grantResults[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            System.out.println("dialog " + request.requestCode + ": " + permission + (granted ? " granted" : " denied"));
        }
        // Hands the answers to Cordova under the dialog's request code, as the platform would
        // after a real dialog.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grantResults);
        return request;
    }

    @Test public void run() throws Exception {
        startHost(System.getProperty("granted", "").split(","));
        for (String line : System.getProperty("calls", "").split("\n")) {
            if (!line.isBlank()) {
                // Splits at the first space only, so the action is separated from the whole JSON
                // argument; a line without a space gets the empty array.
                String[] call = line.trim().split(" ", 2);
                call(call[0], call.length > 1 ? call[1] : "[]");
            }
        }
        boolean grant = "grant".equals(System.getProperty("answer"));
        // Each answer can make the plugin raise the next queued dialog, so answering repeats until
        // answer finds none new.
        while (answer(permission -> grant) != null) { }
        // Drains the shadow's queue of activity starts, printing each, such as the one for
        // bringing the main activity to front.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started);
        }
    }
}
