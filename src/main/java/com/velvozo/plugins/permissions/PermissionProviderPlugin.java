/*
 * Serializes Android runtime permission prompts and bring-to-front actions from JavaScript through
 * one bounded FIFO queue, so that only the head request is ever in flight. Each JavaScript call is
 * parsed on Cordova's thread pool and then either answered at once or enqueued under queueLock
 * with a fresh id. sendRequest starts the head only if it is unsent and its id matches the
 * caller's id, or if the caller passes -1. When a request finishes, through
 * onRequestPermissionResult or bringMainActivityToFront, it is polled and sendRequest(-1) starts
 * the next head. The queue, lock and id counter are static, so every plugin instance shares them.
 */
package com.velvozo.plugins.permissions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class PermissionProviderPlugin extends CordovaPlugin {
    /**
     * Capacity of the queue; LinkedBlockingQueue.add throws IllegalStateException once 30 requests
     * are waiting, and the enqueue methods report that as an error.
     */
    private static final int QUEUE_SIZE = 30;

    private static final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    private static final ReentrantLock queueLock = new ReentrantLock();
    /**
     * Last id handed out; only read and written while queueLock is held.
     */
    private static int requestCounter = 0;

    /**
     * sent marks that the head has been started, so a second sendRequest call does not prompt
     * again; id doubles as the Android permission request code.
     */
    private static class Request {
        public int id;
        public CallbackContext callbackContext;
        public boolean sent;
    }

    private class PermissionRequest extends Request {
        public String description;
        public String[] permissions;

        PermissionRequest(int id, String description, CallbackContext callbackContext, String[] permissions) {
            this.id = id;
            this.description = description;
            this.callbackContext = callbackContext;
            this.permissions = permissions;
            this.sent = false;
        }
    }

    private class BringToFrontRequest extends Request {
        BringToFrontRequest(int id, CallbackContext callbackContext) {
            this.id = id;
            this.callbackContext = callbackContext;
            this.sent = false;
        }
    }

    /**
     * Action names match case-insensitively; returning false lets Cordova treat any other action
     * as unknown.
     */
    @Override public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equalsIgnoreCase("getpermissions")) {
            handleGetPermissionFn(args, callbackContext);
            return true;
        } else if (action.equalsIgnoreCase("bringmainactivitytofront")) {
            handleBringMainActivityToFrontFn(args, callbackContext);
            return true;
        }
        return false;
    }

    // Get permissions request.
    private void handleGetPermissionFn(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Expects args[0] to be a description string and args[1] to be an array of
                    // permission names; a missing or wrongly typed entry throws and lands in the
                    // catch below.
                    String description = args.getString(0);
                    ArrayList<String> permissionArray = new ArrayList<>();
                    JSONArray permissions = args.getJSONArray(1);
                    for (int i = 0; i < permissions.length(); i++) {
                        permissionArray.add(permissions.getString(i));
                    }
                    String[] permissionStringArray = new String[permissionArray.size()];
                    permissionArray.toArray(permissionStringArray);
                    getPermissions(callbackContext, description, permissionStringArray);
                }
                catch (Exception e) {
                    callbackContext.error("PermissionProviderPlugin: "+ e.getMessage());
                }
            }
        });
    }

    // Bring main activity to front.
    private void handleBringMainActivityToFrontFn(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    enqueueBringToFrontRequest(callbackContext);
                }
                catch (Exception e) {
                    callbackContext.error("PermissionProviderPlugin: "+ e.getMessage());
                }
            }
        });
    }

    /**
     * Ids run 1, 2, …, MAX_VALUE, then wrap to 0, because the counter is reset to -1 before the
     * increment; -1 itself is never returned, so it stays free as the "any head" value in
     * sendRequest.
     */
    private int getRequestId(){
        if (requestCounter == Integer.MAX_VALUE) {
            requestCounter = -1;
        }
        return ++requestCounter;
    }

    private void getPermissions(CallbackContext callbackContext, String description, String[] permissions) {
        // The check completes only with success: if every permission is already granted, nothing
        // is queued; an empty permission array also succeeds here.
        boolean hasAllPermissions = true;
        for (String perm : permissions) {
            if (!PermissionHelper.hasPermission(this, perm)) {
                hasAllPermissions = false;
            }
        }
        if (hasAllPermissions) {
            callbackContext.success(description + " - Success");
            return;
        }
        boolean requestExists = false;
        // Bring-to-front entries are skipped, so the cast below only meets PermissionRequest.
        for (Object obj : requestQueue) {
            if (obj instanceof BringToFrontRequest) {
                continue;
            }
            PermissionRequest request = (PermissionRequest) obj;
            // Arrays.equals compares element by element in order, so ["A","B"] and ["B","A"] count
            // as different requests and both get queued.
            if (Arrays.equals(request.permissions, permissions)) {
                requestExists = true;
            }
        }
        if (!requestExists) {
            enqueuePermissionRequest(description, callbackContext, permissions);
        }
        else {
            // Request exists in queue, just error - waiting.
            callbackContext.error("#Waiting");
        }
    }

    private void enqueuePermissionRequest(String description, CallbackContext callbackContext, String[] permissions) {
        queueLock.lock();
        int requestId = -1;
        try {
            requestId = getRequestId();
            PermissionRequest request = new PermissionRequest(requestId, description, callbackContext, permissions);
            requestQueue.add(request);
        }
        catch (Exception e) {
            callbackContext.error("PermissionProviderPlugin: "+ e.getMessage());
        }
        finally {
            queueLock.unlock();
        }
        // Called even if add failed; the id then matches no head and nothing is sent.
        sendRequest(requestId);
    }

    private void sendRequest(int requestId) {
        queueLock.lock();
        Request request = null;
        try {
            request = requestQueue.peek();
        }
        catch (Exception e) {
            // treated as an empty queue
        }
        // queueLock is held until the head is marked sent, so two threads never both send it.
        try {
            if (request != null) {
                // We only try to send if request is not sent
                if (!request.sent) {
                    // A caller may only start its own request when it is at the head; for example,
                    // with unsent id 5 at the head, enqueuing id 6 calls sendRequest(6), which
                    // does nothing until 5 completes and sendRequest(-1) picks up 6.
                    if (requestId == request.id || requestId == -1) {
                        if (request instanceof BringToFrontRequest) {
                            // sent is set before the call because bringMainActivityToFront polls
                            // this request and starts the next head before returning; the
                            // ReentrantLock lets it re-acquire queueLock on this thread.
                            request.sent = true;
                            bringMainActivityToFront(request.id);
                        } else {
                            // request.id is passed as the request code, which comes back as
                            // requestCode in onRequestPermissionResult.
                            PermissionHelper.requestPermissions(this, request.id, ((PermissionRequest)request).permissions);
                            request.sent = true;
                        }
                    }
                }
            }
        }
        finally {
            queueLock.unlock();
        }
    }

    /**
     * Any single denied result fails the whole request with "#Forbidden"; only all grants give
     * success.
     */
    private void receivePermissions(PermissionRequest request, int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                request.callbackContext.error("#Forbidden");
                return;
            }
        }
        request.callbackContext.success(request.description + " - Success");
    }

    @Override public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // An empty result means the request was cancelled. The head fails as if it was denied.
        if (grantResults.length == 0) {
            // A single DENIED entry makes receivePermissions report "#Forbidden" for the head.
            grantResults = new int[] {PackageManager.PERMISSION_DENIED};
        }
        queueLock.lock();
        Request request = null;
        try {
            request = requestQueue.peek();
            // If the queue is empty, the NullPointerException is caught with request still null,
            // so no callback fires. sendRequest(-1) still runs.
            if (request.id == requestCode) {
                requestQueue.poll();
            }
            else{
                // The finally block still unlocks, but this return also skips sendRequest(-1), so
                // the queue does not advance for a stray code.
                return; // head is not the actual result
            }
        }
        catch (Exception e) {
            if (request != null) {
                request.callbackContext.error("PermissionProviderPlugin: " + e.getMessage());
            }
        }
        finally {
            queueLock.unlock();
        }
        // instanceof is false for null, so an empty queue or a bring-to-front head gets no
        // permission callback here.
        if (request instanceof PermissionRequest) {
            // handle permissions
            receivePermissions((PermissionRequest) request, grantResults);
        }
        sendRequest(-1);
    }

    private void enqueueBringToFrontRequest(CallbackContext callbackContext){
        queueLock.lock();
        int requestId = -1;
        try {
            requestId = getRequestId();
            BringToFrontRequest request = new BringToFrontRequest(requestId, callbackContext);
            requestQueue.add(request);
        }
        catch (Exception e) {
            callbackContext.error("PermissionProviderPlugin: "+ e.getMessage());
        }
        finally {
            queueLock.unlock();
        }
        // requestId is assigned before add, so it is not -1 even when add failed; sendRequest then
        // finds no matching head and does nothing.
        if (requestId != -1) {
            sendRequest(requestId);
        }
    }

    private void bringMainActivityToFront(int requestId) {
        Activity activity = cordova.getActivity();
        // The explicit component targets the current activity's own class; FLAG_ACTIVITY_NEW_TASK
        // is needed because the activity is started from the application context rather than from
        // an activity.
        Intent i = new Intent("intent.my.action");
        i.setComponent(new ComponentName(activity.getPackageName(), activity.getClass().getName()));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(i);
        // Runs on the thread of sendRequest, which already holds queueLock; this lock call nests
        // on the same ReentrantLock.
        queueLock.lock();
        Request request = null;
        try {
            request = requestQueue.peek();
            if (request == null) {
                return;
            }
            if (request.id == requestId) {
                requestQueue.poll();
                // Success is reported once startActivity returns; there is no wait for the
                // activity to appear.
                request.callbackContext.success();
            }
            else{
                return; // head is not the actual result
            }
        }
        catch (Exception e) {
            if (request != null) {
                request.callbackContext.error("PermissionProviderPlugin: " + e.getMessage());
            }
        }
        finally {
            queueLock.unlock();
        }
        // Starts the next head while the caller still holds queueLock; the call nests on the same
        // lock, and each bring-to-front head in turn repeats this chain.
        sendRequest(-1);
    }
}
