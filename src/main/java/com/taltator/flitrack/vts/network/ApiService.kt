package com.taltator.flitrack.vts.network

import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem
import com.taltator.flitrack.vts.models.AlertDetailItem
import com.taltator.flitrack.vts.models.BranchItem
import com.taltator.flitrack.vts.models.CompanyItem
import com.taltator.flitrack.vts.models.ProjectFilterItem
import com.taltator.flitrack.vts.models.TimeZoneBean
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The fleet server's calls. A call whose first argument is an action name posts a form to one
 * path, with the action under "action" and each other argument under its parameter's name.
 */
interface ApiService {

    @FormUrlEncoded
    @POST(API)
    fun getProjectData(
        @Field("action") action: String,
        @Field("userId") userId: String
    ): Observable<ApiResponse<ArrayList<ProjectFilterItem>>>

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

    @FormUrlEncoded
    @POST(API)
    fun getTimeZoneData(@Field("action") action: String): Single<ApiResponse<ArrayList<TimeZoneBean>>>

    @FormUrlEncoded
    @POST(API)
    fun getPortSpecification(
        @Field("action") action: String,
        @Field("modelId") modelId: String
    ): Call<ApiListResponse>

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

    @FormUrlEncoded
    @POST(API)
    fun getCompanies(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("parentId") parentId: String?
    ): Observable<ApiResponse<ArrayList<CompanyItem>>>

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

    @FormUrlEncoded
    @POST(API)
    fun getAlertReport(
        @Field("action") action: String,
        @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: String
    ): Observable<ApiResponse<ArrayList<AlertDetailItem>>>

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

    @FormUrlEncoded
    @POST("fetchCustomization")
    suspend fun fetchCustomization(@retrofit2.http.FieldMap fields: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<com.google.gson.JsonObject>

    @FormUrlEncoded
    @POST("saveCustomization")
    suspend fun saveCustomization(@retrofit2.http.FieldMap fields: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any>

    // endregion

    // region live tracking calls

    // endregion

    companion object {
        const val API = "api"
    }
}
