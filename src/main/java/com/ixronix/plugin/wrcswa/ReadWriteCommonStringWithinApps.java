/*
 * Handles two JavaScript actions, one storing a string and one returning it, both through
 * SharedSecretData once write-external-storage permission is held. Without permission, execute
 * requests it and returns. onRequestPermissionResult later finishes the same action, using the
 * saved callback and, for a store, the string kept in jsonObjString. A flag set after a successful
 * request makes execute refuse new calls until the result arrives.
 */
package com.ixronix.plugin.wrcswa;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * Cordova plugin that saves and reads a string shared between apps.
 */
public class ReadWriteCommonStringWithinApps extends CordovaPlugin {

	public static final String SET_VAL = "SetVal";
	public static final String GET_VAL = "GetVal";

	/**
	 * Holds the callback of the most recent accepted call so onRequestPermissionResult can answer
	 * it; each later call replaces it.
	 */
	private CallbackContext callbackContext;

	/**
	 * Static, so the value to store outlives the permission round trip and is shared by all
	 * instances.
	 */
	public static String jsonObjString = "";
	public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	public static final int REQUEST_ACTION_SET_VAL = 1;
	public static final int REQUEST_ACTION_GET_VAL = 2;
	private Boolean isRequestingPermission = false;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// While a request is pending, every action is refused and the saved callback is left
		// untouched.
		if (isRequestingPermission) {
			callbackContext.error("Permission request pending.");
			return true;
		}
		this.callbackContext = callbackContext;
		Boolean status = false;

		if (SET_VAL.equals(action)) {
			jsonObjString = args.getString(0);
			try {
				status = true;
				if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
					SharedSecretData ssd = new SharedSecretData();
					String mResp = ssd.mCreateAndSaveFile(jsonObjString);
					callbackContext.success(mResp);
				} else {
					String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					requestPermissions(REQUEST_ACTION_SET_VAL, permissions);
				}
			} catch (Exception e) {
				callbackContext.error("Error occured creating msg: " + e.getMessage());
			}
			return status;

		} else if (GET_VAL.equals(action)) {

			args.getString(0);
			try {
				status = true;
				if (hasPermission(WRITE_EXTERNAL_STORAGE)) {
					SharedSecretData ssd = new SharedSecretData();
					String mResp = ssd.mReadJsonData();
					callbackContext.success(mResp);
				} else {
					String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					requestPermissions(REQUEST_ACTION_GET_VAL, permissions);
				}
				return status;
			} catch (Exception e) {
				callbackContext.error("Error occured creating msg: " + e.getMessage());
			}
		}

		// Unknown actions return false, which Cordova treats as an action the plugin did not
		// handle.
		return false;
	}

	/**
	 * Invokes cordova.hasPermission(String) through reflection; if that method is absent, result
	 * stays true and the action runs directly.
	 */
	private boolean hasPermission(String permission) {
		boolean result = true;
		try {
			Method methodToFind = cordova.getClass().getMethod("hasPermission", String.class);
			if (methodToFind != null) {
				try {
					result = (Boolean) methodToFind.invoke(cordova, permission);
					return result;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchMethodException e) {

		}
		return result;
	}

	/**
	 * Invokes cordova.requestPermissions(plugin, code, permissions) through reflection; the
	 * pending flag is set only when that invoke returns normally.
	 */
	private void requestPermissions(int requestCode, String[] permissions) {
		try {
			Method methodToFind = cordova.getClass().getMethod("requestPermissions", CordovaPlugin.class, int.class,
					String[].class);
			if (methodToFind != null) {
				try {
					methodToFind.invoke(cordova, this, requestCode, permissions);
					isRequestingPermission = true;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
			throws JSONException {
		isRequestingPermission = false;
		// Any denied entry fails the saved callback and stops; an empty grantResults array passes
		// this loop.
		for (int res : grantResults) {
			// if user denied permission
			if (res == PackageManager.PERMISSION_DENIED) {
				callbackContext.error("Permission Denied.");
				return;
			}
		}

		// The code passed in execute picks the action to finish; code 1 saves jsonObjString, code
		// 2 reads, and any other code sends no reply.
		switch (requestCode) {
		case REQUEST_ACTION_SET_VAL:
			SharedSecretData ssd = new SharedSecretData();
			String mResp = ssd.mCreateAndSaveFile(jsonObjString);
			callbackContext.success(mResp);
			break;
		case REQUEST_ACTION_GET_VAL:
			SharedSecretData ssdd = new SharedSecretData();
			String mRespp = ssdd.mReadJsonData();
			callbackContext.success(mRespp);
			break;
		}
	}
}
