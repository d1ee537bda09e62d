/*
 * Drives the permission plugin through the example's host and checks the exact result strings it
 * sends back. The tests cover granted, denied and cancelled dialogs, permissions already held,
 * queuing of overlapping requests, bringing the activity to front, malformed arguments and unknown
 * actions. Each test gets a fresh host from startHost and issues calls whose callback ids count
 * from 1. It answers dialogs with a predicate per permission and asserts on host.results together
 * with the activity starts and permission requests that the Robolectric shadows recorded.
 */
package com.velvozo.plugins.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The plugin as Cordova joins it, through the example's host. Every test leaves the static queue empty. */
@RunWith(RobolectricTestRunner.class)
public class PermissionProviderPluginTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    /**
     * Arguments have the shape [label, [permissions...]]; the label returns in the success
     * message, for example "Both - Success".
     */
    private static final String BOTH = "[\"Both\",[\"" + CAMERA + "\",\"" + AUDIO + "\"]]";
    private static final String CAMERA_ONLY = "[\"Camera\",[\"" + CAMERA + "\"]]";
    private static final String AUDIO_ONLY = "[\"Audio\",[\"" + AUDIO + "\"]]";
    /**
     * JUnit makes a new instance per test, so each test starts with empty results and a call
     * counter at 0.
     */
    private final PermissionProviderExample host = new PermissionProviderExample();

    @Before public void startHost() throws Exception {
        host.startHost();
    }

    @Test public void getPermissionsSucceedsWhenEveryOneIsGranted() throws Exception {
        host.call("getPermissions", BOTH);
        host.answer(permission -> true);
        assertEquals(List.of("1 getPermissions: OK \"Both - Success\""), host.results);
    }

    @Test public void getPermissionsIsForbiddenWhenOneIsDenied() throws Exception {
        host.call("getPermissions", BOTH);
        // Only CAMERA is granted, so the partial grant for BOTH counts as a denial of the whole
        // request.
        host.answer(CAMERA::equals);
        assertEquals(List.of("1 getPermissions: Error \"#Forbidden\""), host.results);
    }

    @Test public void bringMainActivityToFrontStartsTheActivityInANewTask() throws Exception {
        host.call("bringMainActivityToFront", "[]");
        Intent started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(host.activity.getClass().getName(), started.getComponent().getClassName());
        // assertEquals on the whole flag set checks that NEW_TASK is the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals(List.of("1 bringMainActivityToFront: OK \"OK\""), host.results);
    }

    @Test public void grantedPermissionsSucceedWithoutADialog() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(CAMERA);
        host.call("getPermissions", CAMERA_ONLY);
        // No dialog was ever raised, so the shadow has no last request.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        assertEquals(List.of("1 getPermissions: OK \"Camera - Success\""), host.results);
    }

    @Test public void queuedRequestsWaitForTheHead() throws Exception {
        host.call("getPermissions", CAMERA_ONLY);
        host.call("getPermissions", CAMERA_ONLY);
        // The second identical request is refused at once with #Waiting rather than queued, and
        // its error is the only result so far; the first still waits on its dialog.
        assertEquals(List.of("2 getPermissions: Error \"#Waiting\""), host.results);
        // AUDIO_ONLY differs from the head, so it waits without raising a dialog, leaving CAMERA
        // as the last request.
        host.call("getPermissions", AUDIO_ONLY);
        PermissionsRequest first = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(List.of(CAMERA), List.of(first.requestedPermissions));
        host.answer(permission -> true);
        // Answering the first dialog makes the plugin raise the AUDIO one, which the second answer
        // finds as a new request.
        PermissionsRequest second = host.answer(permission -> true);
        assertEquals(List.of(AUDIO), List.of(second.requestedPermissions));
        // Index 2 because results hold the #Waiting error, then call 1's success, then call 3's.
        assertEquals("3 getPermissions: OK \"Audio - Success\"", host.results.get(2));
    }

    @Test public void aCancelledRequestIsForbiddenAndTheNextIsSent() throws Exception {
        host.call("getPermissions", CAMERA_ONLY);
        host.call("getPermissions", AUDIO_ONLY);
        // Empty permission and result arrays are what Android delivers when the dialog is
        // dismissed without an answer.
        host.cordova.onRequestPermissionResult(shadowOf(host.activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(List.of("1 getPermissions: Error \"#Forbidden\""), host.results);
        // answered is still null here, so answer takes the AUDIO dialog the plugin sent after the
        // cancellation.
        assertEquals(List.of(AUDIO), List.of(host.answer(permission -> true).requestedPermissions));
    }

    @Test public void bringToFrontWaitsBehindAPendingRequest() throws Exception {
        host.call("getPermissions", CAMERA_ONLY);
        host.call("bringMainActivityToFront", "[]");
        // The next recorded start is still the permission dialog's intent, so the bring-to-front
        // call has started nothing yet.
        Intent lastStarted = shadowOf(host.activity.getApplication()).peekNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, lastStarted.getAction());
        assertEquals(List.of(), host.results);
        host.answer(permission -> true);
        // Once the dialog is answered, both results arrive in call order.
        assertEquals(List.of("1 getPermissions: OK \"Camera - Success\"", "2 bringMainActivityToFront: OK \"OK\""), host.results);
    }

    @Test public void argsThatAreNotAStringAndStringsAreAnError() throws Exception {
        // The second element is a string rather than an array, so parsing fails before any
        // permission check or dialog.
        host.call("getPermissions", "[\"Camera\",\"" + CAMERA + "\"]");
        assertEquals(1, host.results.size());
        // Checks only the plugin's prefix of the error text; the assertion message shows the whole
        // line if it differs.
        assertTrue(host.results.get(0), host.results.get(0).startsWith("1 getPermissions: Error \"PermissionProviderPlugin: "));
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test public void anUnknownActionIsInvalid() throws Exception {
        host.call("getPermission", CAMERA_ONLY);
        // The action name lacks its final s, so Cordova reports the Invalid action status.
        assertEquals(List.of("1 getPermission: Invalid action \"Invalid action\""), host.results);
    }
}
