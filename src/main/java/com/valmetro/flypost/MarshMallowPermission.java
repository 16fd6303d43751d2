/*
 * Checks and requests the camera, read-storage and location permissions for the activity it was
 * built with. Each check method returns whether the permission is granted now. Each request method
 * starts the system prompt asynchronously with its own request code (1 for camera, 2 for storage,
 * 3 for location) and returns at once. No permission result is handled here, so callers check
 * again later.
 */
package com.valmetro.flypost;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and asks for the runtime permissions the screens need. It is created as a field
 * initializer, before the activity is attached, so it only keeps the activity until a call.
 */
public class MarshMallowPermission {

    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 3;

    /**
     * Used by every check and request call; the activity passed to the constructor must be the one
     * showing the prompt.
     */
    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForCamera() {
        return isGranted(android.Manifest.permission.CAMERA);
    }

    public void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForReadExternalStorage() {
        return isGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void requestPermissionForReadExternalStorage() {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForLocation() {
        // Either grant is enough, so a user who allowed only coarse location counts as granted,
        // and Home may then get a coarse fix.
        return isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestPermissionForLocation() {
        // Both location permissions go in one request, so the user answers a single prompt under
        // code 3.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }
}
