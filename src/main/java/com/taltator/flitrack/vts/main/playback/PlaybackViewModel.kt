/*
 * Loads and saves the user's playback customization through the API, keyed by the user and project
 * ids from app preferences and tagged "playback". Each call runs in viewModelScope and posts a
 * Resource.Success or Resource.Error to its own LiveData, fetchResult or saveResult. Saving relies
 * on two pieces of state set beforehand: settingsJson, the stored settings text, and
 * playbackSetting, the values being edited; buildSettingsJson merges the second into the first.
 */
package com.taltator.flitrack.vts.main.playback

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.taltator.flitrack.vts.models.PlaybackSettingItem
import com.google.gson.JsonObject
import com.taltator.flitrack.vts.base.BaseViewModel
import com.taltator.flitrack.vts.network.RequestBuilder
import com.taltator.flitrack.vts.base.Resource
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlaybackViewModel : BaseViewModel() {

    val fetchResult = MutableLiveData<Resource<JsonObject>>()
    val saveResult = MutableLiveData<Resource<Any>>()

    val playbackSetting =
        MutableLiveData<PlaybackSettingItem>()

    /**
     * Must hold JSON object text before a save; text that does not parse makes JSONObject throw
     * inside the save's try block, so the failure reaches saveResult as an Error.
     */
    var settingsJson: String = ""

    fun getUserPlaybackSettingData() {
        // viewModelScope runs on the main dispatcher, so assigning LiveData.value here is allowed.
        viewModelScope.launch {
            try {
                val response = apiService().fetchCustomization(
                    RequestBuilder.buildRequestMap(
                        "user_id" to appPrefs().userId,
                        "project_id" to appPrefs().projectId,
                        "customization_for" to "playback"
                    )
                )
                // A successful response without data counts as a failure and is reported with the
                // server message.
                if (response.isSuccess() && response.data != null) {
                    fetchResult.value = Resource.Success(response.data!!)
                } else {
                    fetchResult.value = Resource.Error(IllegalStateException(response.message))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                fetchResult.value = Resource.Error(e)
            }
        }
    }

    fun saveUserPlayBackSetting() {
        viewModelScope.launch {
            try {
                val response = apiService().saveCustomization(
                    RequestBuilder.buildRequestMap(
                        "user_id" to appPrefs().userId,
                        "project_id" to appPrefs().projectId,
                        "customization_details" to buildSettingsJson(),
                        "customization_for" to "playback"
                    )
                )
                // Unlike the fetch, no data is required; the whole response is wrapped as the
                // success value.
                if (response.isSuccess()) {
                    saveResult.value = Resource.Success(response)
                } else {
                    saveResult.value = Resource.Error(IllegalStateException(response.message))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                saveResult.value = Resource.Error(e)
            }
        }
    }

    // Overwrites only the keys already present in the stored settings JSON;
    // dependent values are written only when their switch key exists.
    private fun buildSettingsJson(): String {
        // With nothing in playbackSetting, no merge is attempted.
        val item = playbackSetting.value ?: return ""
        // Example: stored {"show_stoppage":false,"stoppage":5,"show_route":true} with an item
        // holding showStoppage true and stoppage 10 gives show_stoppage true, stoppage 10 and
        // show_route taken from item.showRoute; apply_speed is not added because its key is
        // absent.
        val jsonObject = JSONObject(settingsJson)
        if (jsonObject.has("show_stoppage")) {
            jsonObject.put("show_stoppage", item.showStoppage)
            if (jsonObject.has("stoppage")) jsonObject.put("stoppage", item.stoppage)
        }
        if (jsonObject.has("apply_speed")) {
            jsonObject.put("apply_speed", item.applySpeed)
            if (jsonObject.has("speed")) jsonObject.put("speed", item.speed)
            if (jsonObject.has("speed_type")) jsonObject.put("speed_type", item.speedType)
        }
        if (jsonObject.has("show_alert")) jsonObject.put("show_alert", item.showAlert)
        if (jsonObject.has("show_idle")) {
            jsonObject.put("show_idle", item.showIdle)
            if (jsonObject.has("idle")) jsonObject.put("idle", item.idle)
        }
        if (jsonObject.has("show_inactive")) jsonObject.put("show_inactive", item.showInactive)
        if (jsonObject.has("show_route")) jsonObject.put("show_route", item.showRoute)
        if (jsonObject.has("show_datapoints")) jsonObject.put("show_datapoints", item.showdatapoints)
        return jsonObject.toString()
    }
}
