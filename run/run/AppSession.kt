/*
 * Makes a new app process look as if a user had just logged in against a FleetServer. start resets
 * the AppPrefs singleton, clears the old session and writes the server's base URL. It then stores
 * the chosen user's login details and map settings, and refills the shared ExtraKeys feature,
 * screen and permission sets from that user's rights entry. The returned server belongs to the
 * caller, who must close it, as RunApp does with use. texts then walks a view tree to collect what
 * is visibly written on it.
 */
package run

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.MapProvider
import stubs.server.FleetServer

/** Starts the server stand-in and enters the app as one of its users, as a login would. */
object AppSession {

    fun start(context: Context, userId: String = "101"): FleetServer {
        val server = FleetServer.start()
        // a new run is a new app process: the preferences singleton must not keep an earlier run's context
        AppPrefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val prefs = AppPrefs.getInstance(context)
        // a login starts a new session: nothing of an earlier one (cached geofences, ...) stays
        prefs.clearSession()
        prefs.setBaseUrl(server.baseUrl())
        val user = server.user(userId)
        // Both helpers read one key of the user's JSON object; a missing key makes get return null
        // and the call then throws NullPointerException.
        fun text(key: String) = user.get(key).asString
        fun flag(key: String) = user.get(key).asBoolean
        // Arguments are positional and must follow saveLoginDetails' parameter order; the login
        // time is taken from the current clock.
        prefs.saveLoginDetails(
            text("userId"), user.get("userGroupId").asInt, text("userName"), text("userType"), text("resellerId"),
            text("password"), text("timeZone"), System.currentTimeMillis(), text("timeFormat"), text("dateFormat"),
            user.get("userLevelId").asInt, flag("isGeofence"), flag("isBatteryVoltage"), flag("isBatteryPercentage"),
            text("supportName"), text("supportMail"), text("supportCall"), user.get("supportLogo").asInt,
            flag("showSupportDetail"), flag("enableSecurityPin")
        )
        // the map settings a login brings; the map is drawn by osmdroid, which runs here
        prefs.setMapProviderData(MapProvider.MAP_PROVIDER_OSM)
        // The whole mapTypes JSON value is stored as its text form.
        prefs.setMapProvider(server.data.get("mapTypes").toString())
        prefs.setMapTypePosition(1)
        // the features, screens, permissions and ports the login grants
        for (set in listOf(ExtraKeys.featureIds, ExtraKeys.screenIds, ExtraKeys.permissions)) set.clear()
        // Only the first rights entry with a matching userId is used; when none matches, the three
        // sets stay empty and no port info is written.
        server.list("userRights").map { it.asJsonObject }.firstOrNull { it.get("userId").asString == userId }?.let { r ->
            r.getAsJsonArray("featureIds").forEach { ExtraKeys.featureIds.add(it.asString) }
            r.getAsJsonArray("screenIds").forEach { ExtraKeys.screenIds.add(it.asString) }
            r.getAsJsonArray("permissions").forEach { ExtraKeys.permissions.add(it.asString) }
            prefs.setPortInfo(r.get("portInfo").asString)
        }
        return server
    }

    /** The texts of the shown text views under [root], in screen order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // isShown is false when this view or any ancestor is not visible, so returning here
            // skips the whole hidden subtree.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            // Children are visited in child index order, depth first, so the list order follows
            // the view hierarchy rather than measured positions.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
