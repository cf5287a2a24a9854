/*
 * Declares the Retrofit contract the app uses to talk to its backend: each method maps to one
 * endpoint path, resolved against the base URL of the Retrofit instance that implements it, except
 * three Google Maps calls that carry absolute URLs. Requests are encoded in three ways: form
 * fields through @FormUrlEncoded with @Field or @FieldMap, bodies produced from payload objects by
 * the instance's converter through @Body, and multipart uploads either assembled part by part with
 * @Multipart or passed in prebuilt as a MultipartBody. Most methods return an RxJava 2 Observable
 * that emits one decoded response. The five that return Call must be executed or enqueued by the
 * caller. Several paths are shared by more than one method, so a change to one of those endpoints
 * affects each method that uses it.
 */
package com.solroren.lm.wmsmobile.data.api

import com.solroren.lm.wmsmobile.data.model_payload.AddExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.AnnouncementPayload
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.AttendanceTeamPayload
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimApprovalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimCategoryPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDeletePayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.CompanyDocumentPayload
import com.solroren.lm.wmsmobile.data.model_payload.DataFirebaseStore
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileChatPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileOvtRequisitionPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteImageProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.DepartmentPayload
import com.solroren.lm.wmsmobile.data.model_payload.DetailLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.DuplicatePayload
import com.solroren.lm.wmsmobile.data.model_payload.DurationLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.EmployeeNotInPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ForgotPasswordPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRatePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveAddPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_payload.OfflineRecordPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ProfileListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ProfileSinglePayload
import com.solroren.lm.wmsmobile.data.model_payload.RecordOtherPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.ValidateOTLimitPayload
import com.solroren.lm.wmsmobile.data.model_payload.VisitPayload
import com.solroren.lm.wmsmobile.data.model_payload.WorkShiftPayload
import com.solroren.lm.wmsmobile.data.model_payload.ZipArchivePayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.ChangeStatusBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.DeleteBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.GetTransportationPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.RevisionBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.StoreBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_response.AddResponse
import com.solroren.lm.wmsmobile.data.model_response.AnnouncementDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.AnnouncementListResponse
import com.solroren.lm.wmsmobile.data.model_response.CalendarResponse
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.CompanyDocumentResponse
import com.solroren.lm.wmsmobile.data.model_response.DepartmentResponse
import com.solroren.lm.wmsmobile.data.model_response.GeneratePdfResponse
import com.solroren.lm.wmsmobile.data.model_response.GetRateResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberDepartmentResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.MemberSelectResponse
import com.solroren.lm.wmsmobile.data.model_response.MenuAccessResponse
import com.solroren.lm.wmsmobile.data.model_response.OfflineRecordResponse
import com.solroren.lm.wmsmobile.data.model_response.ProfileListResponse
import com.solroren.lm.wmsmobile.data.model_response.RecordOtherResponse
import com.solroren.lm.wmsmobile.data.model_response.RecordValidationResponse
import com.solroren.lm.wmsmobile.data.model_response.RequestResetImeiResponse
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.ShiftCodeResponse
import com.solroren.lm.wmsmobile.data.model_response.SupportResponse
import com.solroren.lm.wmsmobile.data.model_response.VisitAttendaceResponse
import com.solroren.lm.wmsmobile.data.model_response.VisitDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.VisitRequestListResponse
import com.solroren.lm.wmsmobile.data.model_response.WorkShiftResponse
import com.solroren.lm.wmsmobile.data.model_response.ZipArchiveResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetAllowanceResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetTransportationResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.HistoryBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UploadFileResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.AddClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimCategoryResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimCurrencyResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.EditClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.LimitClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDeleteResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveBalanceResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDurationResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeavePersonalSettingResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDescResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DetailOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.EmpOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.HistoryOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.StoreOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetTaskColumnResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadFileDiscussionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadImageProjectResponse
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeResponse

import io.reactivex.Observable

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit.create builds the implementation at runtime, and the interface holds no state, so every
 * call builds a fresh request from its arguments alone. The returned Observables are cold: nothing
 * is sent until a subscriber arrives, and each new subscription sends the request again. With the
 * RxJava 2 call adapter, a non-2xx status reaches onError as an HttpException rather than being
 * emitted as a value.
 */
interface ApiService {

    @FormUrlEncoded
    @POST("changepassword")
    fun changePassword(@FieldMap paramsChange: HashMap<String, String?>): Call<ResponseBody>

    /**
     * The raw ResponseBody is handed over undecoded. The subscriber parses it itself, can read it
     * only once, and should close it.
     */
    @FormUrlEncoded
    @POST("listCustomer")
    fun listLogo(@Field("token") token: String): Observable<ResponseBody>

    /**
     * menu/index and menu/index-new take the same single token field and decode into the same
     * MenuAccessResponse, so that type has to fit the bodies of both paths.
     */
    @FormUrlEncoded
    @POST("menu/index")
    fun menuAccess(@Field("token") token: String): Observable<MenuAccessResponse>

    @FormUrlEncoded
    @POST("menu/index-new")
    fun menuAccessNew(@Field("token") token: String): Observable<MenuAccessResponse>

    @FormUrlEncoded
    @POST("contract-check")
    fun readContract(@Field("token") token: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("chartAtt")
    fun readChart(@FieldMap paramsChart: HashMap<String, String?>): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("getProfile")
    fun readProfile(
        @Field("token") token: String,
        @Field("device") device: String?,
        @Field("timezone_id") timezone_id: String?,
        @Field("timezone") timezone: String?,
        @Field("app_version") app_version: String?
    ): Observable<ResponseBody>

    /**
     * This is the only GET relative to the base URL. timezone travels as a query parameter, and
     * Retrofit percent-encodes characters such as '/' or '+' in it.
     */
    @GET("server-time")
    fun realtime(@Query("timezone") timezone: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("attendance-validation")
    fun recordValidation(@Field("token") token: String): Observable<RecordValidationResponse>

    /**
     * Map keys become form field names exactly as given, with one field per entry. A HashMap
     * iterates in no fixed order, so the order of the fields in the body is unspecified.
     */
    @FormUrlEncoded
    @POST("insert-livetracking")
    fun liveTracking(@FieldMap paramsLiveTracking: HashMap<String, String?>): Observable<ResponseBody>

    @POST("forgotPassword")
    fun forgotPassword(@Body payload: ForgotPasswordPayload): Observable<CommonResponse>

    @FormUrlEncoded
    @POST("support-add")
    fun feedback(@FieldMap paramsFeedback: HashMap<String, String?>): Observable<SupportResponse>

    @FormUrlEncoded
    @POST("attendance/history")
    fun listRecord(@FieldMap paramsRecord: HashMap<String, String?>): Observable<ResponseBody>

    @POST("wmsusers/list-record-other")
    fun listRecordOther(@Body payload : RecordOtherPayload): Observable<RecordOtherResponse>

    @FormUrlEncoded
    @POST("greeting-list")
    fun listGreeting(@FieldMap paramsGreeting: HashMap<String, String?>): Observable<ResponseBody>

    @POST("company-document/index")
    fun listCompanyDocument(@Body payload : CompanyDocumentPayload): Observable<CompanyDocumentResponse>

    @FormUrlEncoded
    @POST("attDetail")
    fun loadStatusCheckin(
        @Field("token") token: String,
        @Field("timezone") timezone: String
    ): Observable<ResponseBody>

    /**
     * attCheckin is also the path of recordforOther and recordWithPhoto. This variant sends a
     * form-encoded map, while those two send multipart bodies, so edits to that endpoint touch all
     * three.
     */
    @FormUrlEncoded
    @POST("attCheckin")
    fun recordNoPhoto(@FieldMap params: HashMap<String, String?>): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("siteList")
    fun siteList(@Field("token") token: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("workshift/shift")
    fun listShiftCode(
        @Field("token") token: String,
        @Field("cus_id") cus_id: String,
    ): Observable<ShiftCodeResponse>

    @POST("workshift/index")
    fun listWorkShift(@Body payload : WorkShiftPayload): Observable<WorkShiftResponse>

    @FormUrlEncoded
    @POST("gps-violation")
    fun fakeGPS(@FieldMap paramsFakeGPS: HashMap<String, String?>): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("leave/report-new")
    @JvmSuppressWildcards
    fun leaveReport(
        @Field("token") token: String,
        @Field("att_date[0]") attDate0: String,
        @Field("att_date[1]") attDate1: String,
        @Field("lst_resource[]") listResource: ArrayList<String?>,
        @Field("cus_id") cusId: String,
        @Field("email") email: Boolean
    ): Call<ResponseBody>

    /**
     * The form encoding is the same as leaveReport's, but without the email field. The call
     * returns Call, so the caller executes it and checks isSuccessful itself.
     */
    @FormUrlEncoded
    @POST("attendance-list")
    fun monthlyList(
        @Field("token") token: String,
        @Field("att_date[0]") attDate0: String,
        @Field("att_date[1]") attDate1: String,
        @Field("lst_resource[]") listResource: ArrayList<String?>,
        @Field("cus_id") cusId: String,
    ): Call<ResponseBody>

    @POST("attendance-list")
    fun monthlyListTeam(@Body payload: AttendanceTeamPayload): Call<ResponseBody>

    @FormUrlEncoded
    @POST("attendance/exportpdf")
    fun downloadPdf(@FieldMap params: HashMap<String, String?>): Observable<ResponseBody>

    /**
     * The token is a part named by the annotation. The unnamed file part must be a
     * MultipartBody.Part that already carries its own name and filename, which the caller sets
     * when building it.
     */
    @Multipart
    @POST("member-change-photo")
    fun addProfile(
        @Part("token") token: RequestBody,
        @Part file: MultipartBody.Part
    ): Observable<ResponseBody>

    /**
     * Both Boolean flags are turned into the text true or false. All four fields are always sent.
     */
    @FormUrlEncoded
    @POST("member-selectbox")
    @JvmSuppressWildcards
    fun memberSelect(
        @Field("token") token: String,
        @Field("cus_id") cusId: String,
        @Field("getAll") getAll: Boolean,
        @Field("department_only") departmentOnly: Boolean
    ): Observable<MemberSelectResponse>

    @FormUrlEncoded
    @POST("member-by-department")
    fun memberByDeptartment(@Field("token") token: String): Observable<MemberDepartmentResponse>

    @GET("https://maps.googleapis.com/maps/api/timezone/json")
    fun cekTimeZone(
        @Query("location") coordinate: String,
        @Query("timestamp") timestamp: String,
        @Query("key") keyApi: String
    ): Observable<ResponseBody>


    /**
     * This is also an absolute URL to a Google Maps service, but it returns a Call. The caller
     * runs it directly and must check for an unsuccessful response itself, because a non-2xx
     * status does not become an exception.
     */
    @GET("https://maps.googleapis.com/maps/api/geocode/json")
    fun cekLocationName(
        @Query("latlng") coordinate: String,
        @Query("key") keyApi: String
    ): Call<ResponseBody>

    @GET("https://maps.googleapis.com/maps/api/elevation/json")
    fun cekElevation(
        @Query("locations") coordinate: String,
        @Query("key") keyApi: String
    ): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("visit-request/list")
    fun visitRequestList(@Field("token") token: String): Observable<VisitRequestListResponse>

    /**
     * This method uses the same path as visitRequestList. That method omits the is_all field
     * entirely instead of sending false.
     */
    @FormUrlEncoded
    @POST("visit-request/list")
    fun visitAllRequestList(@Field("token") token: String, @Field("is_all") is_all: Boolean): Observable<VisitRequestListResponse>

    @FormUrlEncoded
    @POST("visit-request/history")
    fun visitRequestAttendance(@Field("token") token: String, @Field("cus_id") cus_id: String, @Field("id") id: String,@Field("account_id") account_id: String): Observable<VisitAttendaceResponse>

    @FormUrlEncoded
    @POST("visit-request/show")
    fun visitRequestDetail(@Field("token") token: String, @Field("cus_id") cus_id: String, @Field("id") id: String): Observable<VisitDetailResponse>

    /**
     * The payload is converted into the body here, yet the result decodes into the same
     * VisitRequestListResponse as the two form-based list methods, so that type has to fit all
     * three.
     */
    @POST("visit-request/index")
    fun visitRequestIndex(@Body payload: VisitPayload): Observable<VisitRequestListResponse>

    /**
     * The Int id is form-encoded as its decimal text, so 42 is sent as "42".
     */
    @FormUrlEncoded
    @POST("claim/generate-pdf")
    fun generateClaimPdf(@Field("token") token: String, @Field("id") id: Int): Observable<GeneratePdfResponse>

    /**
     * approvalLeave uses the same payload type as listLeave, so a field added to LeaveListPayload
     * is sent to both endpoints.
     */
    @POST("leave/approvelist")
    fun approvalLeave(@Body payload: LeaveListPayload): Observable<LeaveResponse>

    @POST("claim/approve-list")
    fun approvalClaim(@Body params: ClaimApprovalPayload): Observable<ClaimResponse>

    @POST("exceptional/approvelist")
    fun approvalExceptonal(@Body payload: ExceptionalListPayload): Observable<ExceptionalResponse>

    /**
     * ChangeStatusPayload is shared by the exceptional, leave, overtime and claim status changes.
     * A change to its serialized fields reaches all four endpoints.
     */
    @POST("exceptional/changestatus")
    fun changeStatusExceptonal(@Body body: ChangeStatusPayload): Observable<SubmissionAddResponse>

    @POST("exceptional/store")
    fun addExceptional(@Body payload: AddExceptionalPayload): Observable<SubmissionAddResponse>

    /**
     * categoryClaim and currencyClaim both send ClaimCategoryPayload but decode different response
     * types.
     */
    @POST("claim-type/index-export")
    fun categoryClaim(@Body payload: ClaimCategoryPayload): Observable<ClaimCategoryResponse>

    @POST("leave-type/index/export")
    fun listLeaveType(@Body payload: LeaveTypePayload): Observable<LeaveTypeResponse>

    @POST("leave/store")
    fun addLeave(@Body payload: LeaveAddPayload): Observable<SubmissionAddResponse>

    @POST("overtime/store")
    fun addOvertime(@Body payload: AddOvertimePayload): Observable<SubmissionAddResponse>

    @FormUrlEncoded
    @POST("announcement/show-single")
    fun announcementDetail(@Field("id") id: String,
                           @Field("cus_id") cus_id: String
    ): Observable<AnnouncementDetailResponse>

    @FormUrlEncoded
    @POST("leave/personalsetting")
    fun personalSettingLeave(@FieldMap params: HashMap<String, String?>): Observable<LeavePersonalSettingResponse>

    /**
     * cus_id is an Int here, sent as decimal text. Many other methods pass it as a String, and
     * both produce the same form field.
     */
    @FormUrlEncoded
    @POST("leave-setting/get-balance")
    fun getLeaveBalance(@Field("token") token: String, @Field("cus_id") cusId: Int): Observable<LeaveBalanceResponse>

   @POST("announcement/index")
    fun listAnnouncement(@Body payload: AnnouncementPayload): Observable<AnnouncementListResponse>

    @POST("currency/get-rate")
    fun getRate(@Body body: GetRatePayload): Observable<GetRateResponse>

    /**
     * Each RequestBody argument becomes a part named by its annotation. The Boolean parts
     * for_other and offline are not RequestBody, so Retrofit needs a request-body converter on the
     * instance that accepts Boolean. Without one, it fails when the method is first used. Each
     * element of attachment becomes its own part, so an empty list adds none. A null file part is
     * skipped rather than sent empty.
     */
    @Multipart
    @POST("attCheckin")
    fun recordforOther(
        @Part("token") token: RequestBody,
        @Part("location") location_name: RequestBody,
        @Part("timezone") timezone: RequestBody,
        @Part("timezone_id") timezone_id: RequestBody,
        @Part("in_area") in_area: RequestBody,
        @Part("remark") remark: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("long") lng: RequestBody,
        @Part("datetime") datetime: RequestBody,
        @Part("category") category: RequestBody,
        @Part("other_id") other_id: RequestBody,
        @Part("for_other") for_other: Boolean,
        @Part("offline") offline: Boolean,
        @Part attachment: ArrayList<MultipartBody.Part>,
        @Part file: MultipartBody.Part?
    ): Observable<ResponseBody>

    /**
     * This variant covers the same path as recordforOther and uses the same part rules. It sends
     * site, phone, visit and wifi parts in place of other_id and for_other. Every RequestBody
     * parameter is non-null, so the caller has to supply a body even for a value it lacks. Only
     * file may be null.
     */
    @Multipart
    @POST("attCheckin")
    fun recordWithPhoto(
        @Part("token") token: RequestBody,
        @Part("location") location_name: RequestBody,
        @Part("timezone") timezone: RequestBody,
        @Part("timezone_id") timezone_id: RequestBody,
        @Part("in_area") in_area: RequestBody,
        @Part("remark") remark: RequestBody,
        @Part("site_id") site_id: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("long") lng: RequestBody,
        @Part("phone_number1") sim1Number: RequestBody,
        @Part("phone_number2") sim2Number: RequestBody,
        @Part("visit_id") visit_id: RequestBody,
        @Part("datetime") datetime: RequestBody,
        @Part("wifi_ssid") wifi_ssid: RequestBody,
        @Part("wifi_mac") wifi_mac: RequestBody,
        @Part("wifi_bssid") wifi_bssid: RequestBody,
        @Part("category") category: RequestBody,
        @Part("offline") offline: Boolean,
        @Part attachment: ArrayList<MultipartBody.Part>,
        @Part file: MultipartBody.Part?
    ): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("exceptional/show")
    fun showExceptional(@FieldMap params: HashMap<String, String?>): Observable<ExceptionalDetailResponse>

    /**
     * Three methods post to firebase/store. This one and firebaseStoreNew declare the body as Any,
     * so Retrofit looks up a body converter for Object, and what is written depends on that
     * converter and the runtime object passed in. firebaseStore fixes the type to
     * DataFirebaseStore.
     */
    @POST("firebase/store")
    fun firebaseStoreAny(@Body body: Any): Observable<CommonResponse>

    @POST("firebase/store")
    fun firebaseStore(@Body body: DataFirebaseStore): Observable<CommonResponse>

    @POST("firebase/store")
    fun firebaseStoreNew(@Body body: Any): Observable<CommonResponse>

    /**
     * deleteLeave decodes into the same ExceptionalDeleteResponse, although it sends a converted
     * payload instead of a form map.
     */
    @FormUrlEncoded
    @POST("exceptional/delete")
    fun deleteExceptional(@FieldMap params: HashMap<String, String?>): Observable<ExceptionalDeleteResponse>

    /**
     * AttachmentFileDelete is also the payload of deleteLeaveAttachment and
     * deleteOvertimeAttachment, so its fields are sent to all three delete-attachment paths.
     */
    @POST("exceptional/delete-attachment")
    fun deleteExceptionalAttachment(@Body payload: AttachmentFileDelete): Observable<CommonResponse>

    @FormUrlEncoded
    @POST("cancellation-request/index")
    fun listCancellation(@FieldMap paramsLeave: HashMap<String, String?>): Observable<CancellationResponse>

    @POST("claim/index")
    fun listClaim(@Body paramsLeave: ClaimListPayload): Observable<ClaimResponse>

    @POST("leave/index")
    fun listLeave(@Body payload: LeaveListPayload): Observable<LeaveResponse>

    @POST("overtime/index")
    fun listOvertime(@Body payload: OvertimeListPayload): Observable<OvertimeResponse>

    /**
     * This method shares both OvertimeListPayload and OvertimeResponse with listOvertime. Only the
     * path differs.
     */
    @POST("overtime/index-approve")
    fun approvalOvertime(@Body payload: OvertimeListPayload): Observable<OvertimeResponse>

    @POST("user/list/not-in")
    fun employeeNotIn(@Body payload: EmployeeNotInPayload): Observable<MemberNotInReponse>

    @FormUrlEncoded
    @POST("user/list/not-in")
    @JvmSuppressWildcards
    fun memberNotIn(
        @Field ("token") token : String,
        @Field("cus_id") cusId: Int,
        @Field("get_all") getAll: Boolean,
        @Field("filter_company") filter_company : List<String>,
        @Field("filter_department") filter_department:  List<String>,
        @Field("filter_name") filter_name: String,
        ): Observable<MemberNotInReponse>

    @FormUrlEncoded
    @POST("cancellation-request/show")
    fun showCancellation(@FieldMap params: HashMap<String, String?>): Observable<CancellationDetailResponse>

    @FormUrlEncoded
    @POST("claim/show")
    fun showClaim(@FieldMap params: HashMap<String, String?>): Observable<ClaimDetailResponse>

    @POST("leave/show")
    fun showLeave(@Body payload: DetailLeavePayload): Observable<LeaveDetailResponse>

    @FormUrlEncoded
    @POST("overtime/show")
    fun showOvertime(@FieldMap params: HashMap<String, String?>): Observable<OvertimeDetailResponse>

    @POST("leave/changestatus")
    fun changeStatusLeave(@Body body: ChangeStatusPayload): Observable<SubmissionAddResponse>

    @POST("leave/delete")
    fun deleteLeave(@Body params : DeleteLeavePayload): Observable<ExceptionalDeleteResponse>

    @POST("leave/edit")
    fun editLeave(@Body body: EditLeavePayload): Observable<SubmissionAddResponse>

    @POST("overtime/edit")
    fun editOvertime(@Body body: EditOvertimePayload): Observable<SubmissionAddResponse>

    @POST("leave/revision")
    fun reviseLeave(@Body body: LeaveRevisePayload): Observable<SubmissionAddResponse>

    @POST("overtime/revision")
    fun reviseOvertime(@Body body: OvertimeRevisePayload): Observable<SubmissionAddResponse>

    /**
     * All four revision-history methods decode into RevisionResponse, so that type has to fit
     * every one of those endpoints.
     */
    @FormUrlEncoded
    @POST("claim/history")
    fun showClaimRevision(
        @Field("token") token: String,
        @Field("cus_id") cus_id: String,
        @Field("id") id: String
    ): Observable<RevisionResponse>

    @FormUrlEncoded
    @POST("exceptional/history")
    fun showExceptionalRevision(
        @Field("token") token: String,
        @Field("cus_id") cus_id: String,
        @Field("id") id: String
    ): Observable<RevisionResponse>

    /**
     * leave/history receives the id under the field name leave_id. The other history methods send
     * it as id.
     */
    @FormUrlEncoded
    @POST("leave/history")
    fun showLeaveRevision(
        @Field("token") token: String,
        @Field("cus_id") cus_id: String,
        @Field("leave_id") id: String
    ): Observable<RevisionResponse>

        @FormUrlEncoded
    @POST("overtime/history")
    fun showOvertimeRevision(
        @Field("token") token: String,
        @Field("id") id: String
    ): Observable<RevisionResponse>

    @FormUrlEncoded
    @POST("exceptional/list")
    fun listExceptionalType(@FieldMap params: HashMap<String, String?>): Observable<ExceptionalTypeResponse>

    @POST("exceptional/index")
    fun listExceptional(@Body payload: ExceptionalListPayload): Observable<ExceptionalResponse>

    @POST("exceptional/edit")
    fun editExceptional(@Body body: EditExceptionalPayload): Observable<SubmissionAddResponse>

    @POST("exceptional/revision")
    fun reviseExceptonal(@Body body: TimesheetRevisePayload): Observable<SubmissionAddResponse>

    @POST("leave/duration")
    fun durationLeave(@Body durationPayload: DurationLeavePayload): Observable<LeaveDurationResponse>

    @POST("leave/upload")
    fun uploadLeave(@Body body: MultipartBody): Observable<LeaveUploadResponse>

    @POST("leave/delete-attachment")
    fun deleteLeaveAttachment(@Body payload: AttachmentFileDelete): Observable<CommonResponse>

    @POST("overtime/delete-attachment")
    fun deleteOvertimeAttachment(@Body payload: AttachmentFileDelete): Observable<CommonResponse>

    @POST("claim/upload")
    fun uploadClaim(@Body body: MultipartBody): Observable<LeaveUploadResponse>

    @POST("overtime/upload")
    fun uploadOvertime(@Body body: MultipartBody): Observable<LeaveUploadResponse>

    @POST("exceptional/upload")
    fun uploadExceptional(@Body body: MultipartBody): Observable<LeaveUploadResponse>

    @POST("attendance/sendNotif")
    fun sendNotif(@Body body: NotifPayload): Observable<ResponseBody>

    @POST("attendance/offline")
    fun recordOffline(@Body payload : OfflineRecordPayload): Observable<OfflineRecordResponse>

    /**
     * This method sends only the email field, without a token.
     */
    @FormUrlEncoded
    @POST("imei/reset/request")
    fun requestResetImei(@Field("email") email:String): Observable<RequestResetImeiResponse>

    @POST("claim/revision")
    fun reviseClaim(@Body body: ClaimRevisePayload): Observable<SubmissionAddResponse>

    @POST("claim/store")
    fun addClaim(@Body payload: AddClaimMultiplePayload): Observable<SubmissionAddResponse>

    /**
     * Unlike the other claim mutations, the reply decodes into AddResponse instead of
     * SubmissionAddResponse.
     */
    @POST("claim/delete")
    fun deleteClaim(@Body payload: ClaimDeletePayload): Observable<AddResponse>

    @POST("overtime/change-status")
    fun changeStatusOvertime(@Body body: ChangeStatusPayload): Observable<SubmissionAddResponse>

    @POST("claim/change-status")
    fun changeStatusClaim(@Body body: ChangeStatusPayload): Observable<SubmissionAddResponse>

    @POST("currency/group")
    fun currencyClaim(@Body payload: ClaimCategoryPayload): Observable<ClaimCurrencyResponse>

    @FormUrlEncoded
    @POST("claim/limit")
    fun limitClaim(@Field("token") token: String): Observable<LimitClaimResponse>

    @FormUrlEncoded
    @POST("business-trip/show")
    fun showBusinessTrip(@Field("id") id: String,
                         @Field("token") token: String,
                         @Field("cus_id") cus_id: String
    ): Observable <ShowBusinessTripResponse>

    @FormUrlEncoded
    @POST("business-trip/history")
    fun historyBusinessTrip(@Field("id") id: String,
                            @Field("token") token: String,
                            @Field("cus_id") cus_id: String
    ): Observable <HistoryBusinessTripResponse>

    @POST("warrant-overtime/index")
    fun listOvtRequisition(@Body payload: OvtRequisitionListPayload): Observable<OvtRequisitionResponse>

    /**
     * id is a nullable part. Passing null leaves the id part out of the request, and a non-null
     * RequestBody sends it. Every other named part is required. Each attachment element becomes
     * its own unnamed part, so each must already carry its own name.
     */
    @Multipart
    @POST("warrant-overtime/store")
    @JvmSuppressWildcards
    fun storeOvtRequisition(
        @Part("token") token: RequestBody,
        @Part("cus_id") cus_id: RequestBody,
        @Part("account_id") account_id: RequestBody,
        @Part("overtime_date") overtime_date: RequestBody,
        @Part("maximum_hour") maximum_hour: RequestBody,
        @Part("description") description: RequestBody,
        @Part("reason") reason: RequestBody,
        @Part("negative_impact") negative_impact: RequestBody,
        @Part("id") id: RequestBody?,
            @Part attachment: ArrayList<MultipartBody.Part>
    ): Observable<StoreOvtRequisitionResponse>

    /**
     * cus_id and id are Ints sent as decimal text. The three warrant-overtime methods that share
     * this field set differ only in path and response type.
     */
    @FormUrlEncoded
    @POST("warrant-overtime/history")
    fun historyOvtRequisition(@Field("token") token: String,
                              @Field("cus_id") cus_id : Int,
                              @Field("id") id: Int
    ): Observable<HistoryOvtRequisitionResponse>

    @FormUrlEncoded
    @POST("warrant-overtime/detail")
    fun detailOvtRequisition(
        @Field("token") token: String,
        @Field("cus_id") cus_id : Int,
        @Field("id") id: Int
    ): Observable<DetailOvtRequisitionResponse>

    @FormUrlEncoded
    @POST("warrant-overtime/delete")
    fun deleteOvtRequisition(
        @Field("token") token: String,
        @Field("cus_id") cus_id : Int,
        @Field("id") id: Int
    ): Observable<CommonResponse>

    @POST("warrant-overtime/delete-file")
    fun deleteFileOvtRequisition(@Body payload: DeleteFileOvtRequisitionPayload): Observable<CommonResponse>

    /**
     * approval_status is sent as decimal text. A null reason drops the reason field from the form
     * instead of sending an empty value. The reply reuses the response type of
     * storeOvtRequisition.
     */
    @FormUrlEncoded
    @POST("warrant-overtime/approval")
    fun approvalOvtRequisition(
        @Field("token") token: String,
        @Field("cus_id") cus_id : Int,
        @Field("id") id : Int,
        @Field("approval_status") approval_status: Int,
        @Field("reason") reason: String?

    ): Observable<StoreOvtRequisitionResponse>

    @FormUrlEncoded
    @POST("warrant-overtime/list-employee")
    fun listEmpOvtRequisition(
        @Field("token") token: String
    ): Observable<EmpOvtRequisitionResponse>

    /**
     * ot_date is sent exactly as the caller formats it; no conversion happens here.
     */
    @FormUrlEncoded
    @POST("warrant-overtime/getDescription")
    fun getOvtDescription(
        @Field("token") token: String,
        @Field("cus_id") cus_id: Int,
        @Field("ot_date") ot_date: String
    ): Observable<OvertimeDescResponse>

    @POST("business-trip/index")
    fun listBusinessTrip(@Body payload : BusinessTripListPayload): Observable<BusinessTripListResponse>

    /**
     * This method shares BusinessTripListPayload and BusinessTripListResponse with
     * listBusinessTrip. Only the path differs.
     */
    @POST("business-trip/approvelist")
    fun approvalBusinessTrip(@Body payload : BusinessTripListPayload): Observable<BusinessTripListResponse>

    @POST("transportation/index")
    fun getTransportation(@Body payload: GetTransportationPayload): Observable<GetTransportationResponse>

    @FormUrlEncoded
    @POST("allowance/index")
    fun getAllowance(@Field("token") token: String,
                     @Field("cus_id") cus_id: String,
    ): Observable<GetAllowanceResponse>

    @POST("business-trip/delete")
    fun deleteBusinessTrip(@Body payload: DeleteBusinessTripPayload): Observable<CommonResponse>

    @POST("business-trip/changestatus")
    fun changeStatusBusinessTrip(@Body payload: ChangeStatusBusinessTripPayload): Observable<CommonResponse>

    @POST("business-trip/revision")
    fun revisionBusinessTrip(@Body payload: RevisionBusinessTripPayload): Observable<CommonResponse>

    @POST("business-trip/store")
    fun storeBusinessTrip(@Body payload: StoreBusinessTripPayload): Observable<CommonResponse>

    /**
     * This method sends the same StoreBusinessTripPayload type as storeBusinessTrip, so a field
     * added to that payload reaches both the store and edit endpoints.
     */
    @POST("business-trip/edit")
    fun editBusinessTrip(@Body payload: StoreBusinessTripPayload): Observable<CommonResponse>

    @POST("business-trip/upload")
    fun uploadBusinessTrip(@Body body: MultipartBody): Observable<LeaveUploadResponse>

    @POST("department/index")
    fun getDepartment(@Body payload : DepartmentPayload): Observable<DepartmentResponse>

    @POST("claim/edit")
    fun editClaim(@Body payload: EditClaimMultiplePayload): Observable<SubmissionAddResponse>

    @POST("overtime/delete")
    fun deleteOvertime(@Body payload: DeleteOvertimePayload): Observable<SubmissionAddResponse>

    @FormUrlEncoded
    @POST("get-calendar")
    fun getCalendar(
        @Field("token") token: String,
        @Field("cus_id") cus_id: String,
    ): Observable<CalendarResponse>
    /**
     * This method uses the same get-calendar path as getCalendar and adds year and month as
     * strings. getCalendar sends neither key.
     */
    @FormUrlEncoded
    @POST("get-calendar")
    fun getCalendarMonth(
            @Field("token") token: String,
            @Field("cus_id") cus_id: String,
            @Field("year") year: String,
            @Field("month") month: String,
    ): Observable<CalendarResponse>

    /**
     * The chat and room uploads take prebuilt multipart bodies. Their delete counterparts,
     * deleteFileRoom and deleteFileChat, send converted payloads to separate paths.
     */
    @POST("message/upload")
    fun uploadFileChat(@Body body: MultipartBody): Observable<UploadFileResponse>

    @POST("message/upload-room")
    fun uploadFileRoom(@Body body: MultipartBody): Observable<UploadFileResponse>

    @POST("message/delete-upload-room")
    fun deleteFileRoom(@Body payload: DeleteFileRoomPayload): Observable<CommonResponse>

    @POST("message/delete-upload")
    fun deleteFileChat(@Body payload: DeleteFileChatPayload): Observable<CommonResponse>

    @FormUrlEncoded
    @POST("task-management/columns")
    fun getTaskColumns(@Field("token") token: String, @Field("id") id: Int): Observable<GetTaskColumnResponse>

    /**
     * The upload and upload-update paths take the same kind of prebuilt body and return the same
     * UploadImageProjectResponse.
     */
    @POST("task-management/upload")
    fun addImageProject(@Body body: MultipartBody): Observable<UploadImageProjectResponse>

    @POST("task-management/upload-update")
    fun updateImageProject(@Body body: MultipartBody): Observable<UploadImageProjectResponse>

    @POST("task-management/upload-delete")
    fun deleteImageProject(@Body payload: DeleteImageProjectPayload): Observable<CommonResponse>

    @POST("task-management/upload-activity")
    fun addFileActivity(@Body body: MultipartBody): Observable<LeaveUploadResponse>

    @POST("task-management/delete-activity-file")
    fun deleteFileActivity(@Body payload: DeleteActivityFile): Observable<CommonResponse>

    @POST("task-management/upload-discussion-file")
    fun uploadFileDiscussion(@Body body: MultipartBody): Observable<UploadFileDiscussionResponse>

    /**
     * id and file_id are Strings here, while shareFileDiscussion passes Ints. Both encode
     * identically, so 42 and "42" produce the same form field.
     */
    @FormUrlEncoded
    @POST("task-management/delete-discussion-file")
    fun deleteFileDiscussion(@Field("token") token: String,
                             @Field("id") id: String,
                             @Field("file_id") file_id: String
    ): Observable<CommonResponse>

    @FormUrlEncoded
    @POST("task-management/copy-task-project")
    fun copyTaskProject(@Field("token") token: String,
                        @Field("cus_id") cus_id: Int,
                        @Field("activity_id") activity_id: Int,
                        @Field("id") id: Int,
                        @Field("column_id") column_id: Int
    ): Observable<CommonResponse>

    /**
     * Unlike copyTaskProject, which sends a column_id Int, this method sends a project_name
     * string.
     */
    @FormUrlEncoded
    @POST("task-management/move-task-project")
    fun moveTaskProject(@Field("token") token: String,
                        @Field("cus_id") cus_id: Int,
                        @Field("activity_id") activity_id: Int,
                        @Field("project_name") project_name: String,
                        @Field("id") id: Int
    ): Observable<CommonResponse>

    @POST("task-management/duplicate")
    fun duplicateActivity(@Body payload: DuplicatePayload): Observable<CommonResponse>

    @FormUrlEncoded
    @POST("task-management/share-discussion-file")
    fun shareFileDiscussion(@Field("token") token: String,
                            @Field("id") id: Int,
                            @Field("file_id") file_id: Int,
                            @Field("destination_id") destination_id: Int
    ): Observable<CommonResponse>

    @POST("company-document/zip-archive")
    fun getZipArchive(@Body payload: ZipArchivePayload): Observable<ZipArchiveResponse>

    /**
     * The result is declared Any, so the configured converter chooses what object to build, and
     * subscribers have to check its runtime type before using it.
     */
    @POST("overtime/validate-OT-limit")
    fun validateOTLimit(@Body payload: ValidateOTLimitPayload): Observable<Any>

    @POST("wmsusers/index")
    fun profileList(@Body payload: ProfileListPayload): Observable<ProfileListResponse>

    /**
     * profileSingle and profileList decode into the same ProfileListResponse, so a single-profile
     * reply has to fit the list shape.
     */
    @POST("wmsusers/show")
    fun profileSingle(@Body payload: ProfileSinglePayload): Observable<ProfileListResponse>
}
