/*
 * Declares the fleet server's requests for Retrofit, which generates the implementation and parses
 * answers with Gson. getExpiryList, getTripWisePlayback, fetchCustomization and saveCustomization
 * post to their own paths with no action field. The return type sets when a call is sent: a Call
 * waits for execute or enqueue, an Observable or Single sends when subscribed, and a suspend
 * function sends when awaited. Answers arrive either as ApiResponse, parsed into its type
 * argument, or as ApiListResponse with raw JsonObject rows. A null argument to a @Field is left
 * out of the form.
 */
package com.taltator.flitrack.vts.network

import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem
import com.taltator.flitrack.vts.models.AlertDetailItem
import com.taltator.flitrack.vts.models.BranchItem
import com.taltator.flitrack.vts.models.CompanyItem
import com.taltator.flitrack.vts.models.ExpiryVehicleItem
import com.taltator.flitrack.vts.models.FuelGraphData
import com.taltator.flitrack.vts.models.GroupItem
import com.taltator.flitrack.vts.models.DashboardDetailItem
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.ProjectFilterItem
import com.taltator.flitrack.vts.models.StopReportDetailItem
import com.taltator.flitrack.vts.models.TemperatureDetailItem
import com.taltator.flitrack.vts.models.TemperatureDetailSummaryItem
import com.taltator.flitrack.vts.models.TemperatureSummaryItem
import com.taltator.flitrack.vts.models.TimeZoneBean
import com.taltator.flitrack.vts.models.TravelSummaryItem
import com.taltator.flitrack.vts.models.VehicleItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The fleet server's calls. A call whose first argument is an action name posts a form to one
 * path, with the action under "action" and each other argument under its parameter's name.
 */
interface ApiService {

    /**
     * The Observable from the RxJava2 adapter runs the request on whichever thread subscribes, so
     * callers need their own subscribeOn to keep it off the main thread.
     */
    @FormUrlEncoded
    @POST(API)
    fun getProjectData(
        @Field("action") action: String,
        @Field("userId") userId: String
    ): Observable<ApiResponse<ArrayList<ProjectFilterItem>>>

    /**
     * Returns a raw Call: nothing is sent until execute or enqueue, and enqueue's callback runs on
     * the main thread through MyRetrofit's executor. The nullable title, clientId, subModule and
     * driverId are omitted when null. isExport travels as decimal text, so 1 becomes isExport=1.
     */
    @FormUrlEncoded
    @POST(API)
    fun getGpsDeviceData(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("title") title: String?,
        @Field("clientId") clientId: String?,
        @Field("subModule") subModule: String?,
        @Field("isExport") isExport: Int,
        @Field("driverId") driverId: String?
    ): Call<ApiListResponse>

    /**
     * A Single emits the parsed ApiResponse once or fails once. A non-2xx status reaches onError
     * as an HttpException, not as a body whose isSuccess is false.
     */
    @FormUrlEncoded
    @POST(API)
    fun getTimeZoneData(@Field("action") action: String): Single<ApiResponse<ArrayList<TimeZoneBean>>>

    /**
     * The answer's rows come back as JsonObject in ApiListResponse.data, so the caller reads the
     * port keys, not Gson.
     */
    @FormUrlEncoded
    @POST(API)
    fun getPortSpecification(
        @Field("action") action: String,
        @Field("modelId") modelId: String
    ): Call<ApiListResponse>

    /**
     * Every argument is non-null, so all twenty-one fields are always posted, empty strings
     * included. portAllocationData is one string field, so any structured allocation must be
     * serialized into it before the call.
     */
    @FormUrlEncoded
    @POST(API)
    fun editGpsDevice(
        @Field("action") action: String,
        @Field("vehicleNo") vehicleNo: String,
        @Field("vehicleName") vehicleName: String,
        @Field("userId") userId: String,
        @Field("projectId") projectId: String,
        @Field("gpsDeviceId") gpsDeviceId: String,
        @Field("companyId") companyId: String,
        @Field("locationId") locationId: String,
        @Field("deviceName") deviceName: String,
        @Field("simNumber") simNumber: String,
        @Field("imeiNumber") imeiNumber: String,
        @Field("deviceModelId") deviceModelId: String,
        @Field("vehicleId") vehicleId: String,
        @Field("adminId") adminId: String,
        @Field("portAllocationData") portAllocationData: String,
        @Field("timeZoneId") timeZoneId: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("recordId") recordId: String,
        @Field("ipAddress") ipAddress: String
    ): Call<ApiListResponse>

    /**
     * A null parentId drops the field from the form entirely instead of posting an empty value.
     */
    @FormUrlEncoded
    @POST(API)
    fun getCompanies(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("parentId") parentId: String?
    ): Observable<ApiResponse<ArrayList<CompanyItem>>>

    /**
     * companyIds carries any number of ids in one string field, and null leaves the field out.
     */
    @FormUrlEncoded
    @POST(API)
    fun getBranches(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("companyIds") companyIds: String?
    ): Observable<ApiResponse<ArrayList<BranchItem>>>

    /** One list of the add-device form (resellers, users, themes, ...), narrowed by its parent's id. */
    @FormUrlEncoded
    @POST(API)
    fun getAddDeviceList(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("listName") listName: String,
        @Field("parentId") parentId: String?
    ): Observable<ApiResponse<ArrayList<AddDeviceSpinnerItem>>>

    /** A company, branch or user id of -1 asks for a new one under the given name or login. */
    @FormUrlEncoded
    @POST(API)
    fun addGpsDevice(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("projectId") projectId: String,
        @Field("resellerId") resellerId: Int,
        @Field("companyId") companyId: Int,
        @Field("companyName") companyName: String,
        @Field("branchId") branchId: Int,
        @Field("branchName") branchName: String,
        @Field("addUserId") addUserId: Int,
        @Field("loginId") loginId: String,
        @Field("password") password: String,
        @Field("mobileNumber") mobileNumber: String,
        @Field("themeId") themeId: Int,
        @Field("userGroupId") userGroupId: Int,
        @Field("vehicleNumber") vehicleNumber: String,
        @Field("vehicleName") vehicleName: String,
        @Field("vehicleModelId") vehicleModelId: Int,
        @Field("projectClassificationId") projectClassificationId: Int,
        @Field("simNumber") simNumber: String,
        @Field("imeiNumber") imeiNumber: String,
        @Field("deviceModelId") deviceModelId: Int,
        @Field("portAllocationData") portAllocationData: String,
        @Field("timeZoneId") timeZoneId: Int,
        @Field("expireDate") expireDate: String
    ): Call<ApiListResponse>

    /**
     * vehicleId is a String here, unlike the Int taken by getDailyTravelDetail and getChartData,
     * so callers convert it as each call needs.
     */
    @FormUrlEncoded
    @POST(API)
    fun getAlertReport(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: String
    ): Observable<ApiResponse<ArrayList<AlertDetailItem>>>

    /**
     * Overloaded with the next getVehicleList. Kotlin picks between them by argument count, seven
     * here against eight, and this one sends no type field at all.
     */
    @FormUrlEncoded
    @POST(API)
    fun getVehicleList(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Call<ApiListResponse>

    /** The vehicles of a type, e.g. "FuelCalibration" for those with a fuel sensor. */
    @FormUrlEncoded
    @POST(API)
    fun getVehicleList(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("type") type: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Call<ApiListResponse>

    /**
     * Form fields go out in parameter order. The dates are posted exactly as the caller formats
     * them, since nothing here converts them.
     */
    @FormUrlEncoded
    @POST(API)
    fun getDailyTravelDetail(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: Int,
        @Field("fromDate") fromDate: String,
        @Field("toDate") toDate: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Call<ApiListResponse>

    /**
     * Takes vehicleId before userId, the reverse of the neighbouring calls, so positional callers
     * must follow this order. Gson parses the answer straight into FuelGraphData rows.
     */
    @FormUrlEncoded
    @POST(API)
    fun getChartData(
        @Field("action") action: String,
        @Field("vehicleId") vehicleId: Int,
        @Field("userId") userId: String,
        @Field("fromDate") fromDate: String,
        @Field("toDate") toDate: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Observable<ApiResponse<ArrayList<FuelGraphData>>>

    /**
     * Posts to its own path with no action field. Each map entry becomes a form field whose value
     * is the entry's toString(), so an Int 5 is sent as 5 and true as true.
     */
    @FormUrlEncoded
    @POST("getExpiryList")
    fun getExpiryList(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<ApiResponse<ArrayList<ExpiryVehicleItem>>>

    /**
     * Either filter may be null, and a null one is absent from the posted form.
     */
    @FormUrlEncoded
    @POST(API)
    fun getGroups(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("companyIds") companyIds: String?,
        @Field("branchIds") branchIds: String?
    ): Observable<ApiResponse<ArrayList<GroupItem>>>

    /**
     * The three nullable id filters follow the same rule: a null one is not posted.
     */
    @FormUrlEncoded
    @POST(API)
    fun getAllVehicles(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("companyIds") companyIds: String?,
        @Field("groupIds") groupIds: String?,
        @Field("branchIds") branchIds: String?
    ): Observable<ApiResponse<ArrayList<VehicleItem>>>

    /** The travel summary: each vehicle's totals over the dates, narrowed by groups and vehicles. */
    @FormUrlEncoded
    @POST(API)
    fun request(
        @Field("action") method: String,
        @Field("userId") userId: String,
        @Field("fromDate") fromDate: String,
        @Field("toDate") toDate: String,
        @Field("groupId") groupId: String?,
        @Field("vehicleId") vehicleId: String?,
        @Field("status") status: String?,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Observable<ApiResponse<ArrayList<TravelSummaryItem>>>

    /**
     * objectId is a String here but an Int in the two temperature calls below, which take the
     * objectId and portId Ints that a TemperatureSummaryItem row holds.
     */
    @FormUrlEncoded
    @POST(API)
    fun getTemperatureSummary(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("fromDate") fromDate: String,
        @Field("toDate") toDate: String,
        @Field("type") type: String,
        @Field("objectId") objectId: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Observable<ApiResponse<ArrayList<TemperatureSummaryItem>>>

    /**
     * objectId and portId are Ints and go out as decimal text; the answer is parsed into
     * TemperatureDetailItem rows.
     */
    @FormUrlEncoded
    @POST(API)
    fun fetchTemperatureDetail(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("objectId") objectId: Int,
        @Field("portId") portId: Int,
        @Field("fromDate") fromDate: String,
        @Field("toDate") toDate: String,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Observable<ApiResponse<ArrayList<TemperatureDetailItem>>>

    /**
     * objectName, fromDate and toDate are nullable and omitted when null, while objectId is always
     * sent.
     */
    @FormUrlEncoded
    @POST(API)
    fun getTemperatureDetailSummary(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("objectName") objectName: String?,
        @Field("objectId") objectId: Int,
        @Field("fromDate") fromDate: String?,
        @Field("toDate") toDate: String?,
        @Field("title") title: String,
        @Field("clientId") clientId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Observable<ApiResponse<ArrayList<TemperatureDetailSummaryItem>>>

    // region playback calls

    /** The vehicle's trips from [fromMillis] to [toMillis], with their points, alerts, idles and stops. */
    @FormUrlEncoded
    @POST("getTripWisePlayback")
    fun getTripWisePlayback(
        @Field("userId") userId: Int,
        @Field("vehicleId") vehicleId: Int,
        @Field("projectId") projectId: Int,
        @Field("fromMillis") fromMillis: Long,
        @Field("toMillis") toMillis: Long,
        @Field("source") source: String
    ): Observable<ApiResponse<com.taltator.flitrack.vts.models.TripWisePlaybackItem>>

    /**
     * A suspend call: it must run in a coroutine, returns the parsed body directly, and throws on
     * a network failure, or with HttpException on a non-2xx status. Map values are sent by
     * toString(). A null value makes Retrofit throw IllegalArgumentException before anything is
     * sent, even though the map type allows Any?.
     */
    @FormUrlEncoded
    @POST("fetchCustomization")
    suspend fun fetchCustomization(@retrofit2.http.FieldMap fields: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<com.google.gson.JsonObject>

    /**
     * The same suspend and field-map rules as fetchCustomization apply. data is typed Any, so Gson
     * yields maps, lists, strings or Doubles, and a number 1 arrives as 1.0.
     */
    @FormUrlEncoded
    @POST("saveCustomization")
    suspend fun saveCustomization(@retrofit2.http.FieldMap fields: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    // endregion

    // region live tracking calls

    /** The user's vehicles, each with its latest state (the fleet list). */
    @FormUrlEncoded
    @POST(API)
    fun getDashboardData(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("screenId") screenId: String
    ): Observable<ApiResponse<ArrayList<DashboardDetailItem>>>

    /** The vehicle's live state ([aliasName]: the vehicle's id). */
    @FormUrlEncoded
    @POST(API)
    fun request(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("aliasName") aliasName: String,
        @Field("module") module: String,
        @Field("screen") screen: String,
        @Field("requestTime") requestTime: String
    ): Observable<ApiResponse<ArrayList<TooltipItem>>>

    /**
     * Sends screenId where the report calls send clientId, and sends no clientId at all. The
     * answer is parsed into GeofenceDataBean rows.
     */
    @FormUrlEncoded
    @POST(API)
    fun fetchGeofenceData(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("title") title: String,
        @Field("screenId") screenId: String,
        @Field("subModule") subModule: String,
        @Field("isExport") isExport: Int,
        @Field("subAction") subAction: String
    ): Observable<ApiResponse<ArrayList<GeofenceDataBean>>>

    /** Whether the tooltip shows the battery percentage and voltage. */
    @FormUrlEncoded
    @POST(API)
    fun postTooltip(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("batteryPercentage") batteryPercentage: Boolean,
        @Field("batteryVoltage") batteryVoltage: Boolean
    ): Observable<ApiListResponse>

    /** Whether the map shows the geofences. */
    @FormUrlEncoded
    @POST(API)
    fun postGeofenceTooltip(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("isGeofence") isGeofence: Boolean
    ): Observable<ApiListResponse>

    /** Shares the vehicle's location by SMS, e-mail or a link valid for [validity] hours. */
    @FormUrlEncoded
    @POST(API)
    fun getShareLocation(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("imeiNo") imeiNo: String,
        @Field("latLng") latLng: String?,
        @Field("validity") validity: String?,
        @Field("vehicleId") vehicleId: String,
        @Field("mobileNo") mobileNo: String?,
        @Field("email") email: String?,
        @Field("emailBody") emailBody: String,
        @Field("vehicleType") vehicleType: String?
    ): Observable<ApiResponse<JsonObject>>

    /** The vehicle's stored trip. */
    @FormUrlEncoded
    @POST(API)
    fun getTracknovateTrip(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: Int
    ): Call<ApiListResponse>

    /**
     * tripTime is a Long posted as decimal text, so 12345 becomes tripTime=12345. The result
     * arrives as raw rows in ApiListResponse.
     */
    @FormUrlEncoded
    @POST(API)
    fun addTripRequest(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: Int,
        @Field("tripTime") tripTime: Long,
        @Field("description") description: String
    ): Call<ApiListResponse>

    /** The vehicle's stops between its trips, newest first. */
    @FormUrlEncoded
    @POST(API)
    fun getStoppageSummary(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: String
    ): Observable<ApiResponse<ArrayList<StopReportDetailItem>>>

    // endregion

    companion object {
        // The relative path shared by every @POST(API) call. It resolves against the base URL,
        // which MyRetrofit ends with a slash, so api is appended after the last segment instead of
        // replacing it.
        const val API = "api"
    }
}
