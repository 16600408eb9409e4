/*
 * Persists a device id string and a Gson-serialized AppData record in SharedPreferences through
 * nullable-receiver extensions, so a null preferences object turns writes into no-ops and reads
 * into null.
 */
package it.lorrolor.app2app.utility

import android.content.SharedPreferences

import com.google.gson.Gson

import it.lorrolor.app2app.data.model.AppData

/**
 * Clearing stores an empty string instead of removing the key, so a later read returns an empty
 * string rather than null.
 */
internal fun SharedPreferences?.clearDeviceId() { this?.edit()?.putString("APP2APP_SDK_DEVICE_ID", "")?.apply() }
internal fun SharedPreferences?.setDeviceId(deviceId: String) { this?.edit()?.putString("APP2APP_SDK_DEVICE_ID", deviceId)?.apply() }
internal fun SharedPreferences?.getDeviceId(): String? = this?.getString("APP2APP_SDK_DEVICE_ID", "")

internal fun SharedPreferences?.clearAppData() { this?.edit()?.putString("APP2APP_SDK_APP_DATA", "")?.apply() }
internal fun SharedPreferences?.setAppData(appData: AppData) { this?.edit()?.putString("APP2APP_SDK_APP_DATA", Gson().toJson(appData))?.apply() }
/**
 * An empty stored value makes Gson return null, and malformed JSON throws, is caught, and also
 * yields null.
 */
internal fun SharedPreferences?.getAppData(): AppData? = try {
    Gson().fromJson(this?.getString("APP2APP_SDK_APP_DATA", ""),AppData::class.java)
} catch (ex: Exception) {
    null
}
