/*
 * Declares the Retrofit contract for the app's REST backend, plus a factory that builds a working
 * client for it. Each annotated method maps to one HTTP request, and Gson decodes the JSON reply
 * into the named model type. Almost every method sends the session token in a "Session-Token"
 * header and returns an RxJava Observable, which performs the request when it is subscribed.
 * Factory.create wires an OkHttp client whose interceptors log each call, stamp language,
 * encrypted identity and app-id headers, and turn any HTTP 403 into a forced return to the splash
 * screen with cleared preferences. A TokenAuthenticator handles authentication challenges.
 * Relative paths resolve against a base URL read from a system property.
 */
package com.lorriro.tez.data.rest

import android.content.Context
import android.content.Intent
import android.os.Handler

import com.google.gson.JsonObject
import com.lorriro.tez.data.response.ImageUpload
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.response.Token
import com.lorriro.tez.data.response.UserWrapper
import com.lorriro.tez.model.AppVersionCheck
import com.lorriro.tez.model.Attendance
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.CatalogueItem
import com.lorriro.tez.model.Competitor
import com.lorriro.tez.model.CompetitorList
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.model.CreateSubDealerRequest
import com.lorriro.tez.model.CustomerDetailDataSet
import com.lorriro.tez.model.CustomerGroup
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.CustomerLocation
import com.lorriro.tez.model.CustomerSource
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.Feedback
import com.lorriro.tez.model.FeedbackSubjectItem
import com.lorriro.tez.model.ISDHygieneResponse
import com.lorriro.tez.model.ISDIncentiveResponse
import com.lorriro.tez.model.Industry
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.model.InfluencerItem
import com.lorriro.tez.model.LocationItem
import com.lorriro.tez.model.MarkAttendance
import com.lorriro.tez.model.MeetingItem
import com.lorriro.tez.model.MeetingOutcome
import com.lorriro.tez.model.NewBeatPlanRequest
import com.lorriro.tez.model.NewBeatPlanRequestV1
import com.lorriro.tez.model.NotificationItem
import com.lorriro.tez.model.OrderItem
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.model.OutstandingItem
import com.lorriro.tez.model.ProductDivisionItem
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.model.ProspectConvertAsCustomer
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.ScannedProductListItem
import com.lorriro.tez.model.States
import com.lorriro.tez.model.UserSummary
import com.lorriro.tez.model.dma.CustomerCategory
import com.lorriro.tez.model.dma.DMAProspect
import com.lorriro.tez.model.dma.Opportunity
import com.lorriro.tez.model.dma.OpportunityStage
import com.lorriro.tez.model.dma.OpportunityToCustomer
import com.lorriro.tez.model.dma.ProspectToOpportunity
import com.lorriro.tez.model.dma.ProspectToOpportunityResponse
import com.lorriro.tez.model.isd.AbsoluteSales
import com.lorriro.tez.model.isd.AbsoluteTarget
import com.lorriro.tez.model.isd.AttendanceChart
import com.lorriro.tez.model.isd.BannerResponse
import com.lorriro.tez.model.isd.CustomerCreateResponse
import com.lorriro.tez.model.isd.ISDCustomer
import com.lorriro.tez.model.isd.ISDInstallationDetails
import com.lorriro.tez.model.isd.ISDInstallationSRStatus
import com.lorriro.tez.model.isd.ISDProductInstallation
import com.lorriro.tez.model.isd.ISDProspect
import com.lorriro.tez.model.isd.ISDStoreProductDivision
import com.lorriro.tez.model.isd.InventoryItem
import com.lorriro.tez.model.isd.LeadGeneration
import com.lorriro.tez.model.isd.NewOrderCustomerList
import com.lorriro.tez.model.isd.PostHygieneRecord
import com.lorriro.tez.model.isd.PostHygieneRecordResponse
import com.lorriro.tez.model.isd.ProductInstallationInfo
import com.lorriro.tez.model.isd.ProductMix
import com.lorriro.tez.model.isd.RangeGeneration
import com.lorriro.tez.model.isd.TargetAchievement
import com.lorriro.tez.model.isd.UpdateHygieneRecord
import com.lorriro.tez.screen.activity.general.SplashActivity
import com.lorriro.tez.util.EncryptionUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.toast

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiServiceInterface {

    // auth api

    @GET("user/otp")
    fun requestOtp(@Query("mob") mobileNo: String): Observable<RemoteStatus>

    /**
     * Kotlin callers that omit platform send platform=2 as a query parameter. Java callers must
     * pass it explicitly, because interface default arguments are not visible to Java.
     */
    @GET("user/me")
    fun me(@Header("Session-Token") token: String, @Query("platform") platform: Int = 2): Observable<UserWrapper>

    /**
     * Posts with an empty body, so only the Session-Token header tells the server which session to
     * end.
     */
    @POST("user/signOut")
    fun revokeToken(@Header("Session-Token") token: String?): Observable<RemoteStatus>

    /**
     * Carries no Session-Token header. Gson serialises the caller's JsonObject verbatim as the
     * request body, so the server's expected field names are the caller's responsibility.
     */
    @POST("user/token")
    fun generateToken(@Body param: JsonObject): Observable<Token>

    /**
     * Unlike the rest, this sends form fields and returns a Call, which can be run synchronously
     * with execute() rather than through RxJava. The leading slash makes the path absolute from
     * the host root, so any path segment in the base URL is dropped for this one request.
     */
    @FormUrlEncoded
    @POST("/api/customers/token")
    fun refreshToken(@FieldMap params: Map<String, String>): Call<Token>

    /**
     * The JsonObject body is forwarded untouched; RemoteStatus is the generic acknowledgement
     * shape shared by most write endpoints here.
     */
    @POST("app/settings")
    fun updateAppSettings(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * The caller builds the JSON body; the reply is decoded as AppVersionCheck rather than the
     * generic RemoteStatus.
     */
    @POST("app/versionCheck")
    fun versionUpdate(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<AppVersionCheck>

    /**
     * Takes no filter, so the same state list comes back for any valid token.
     */
    @GET("location/states")
    fun getStates(@Header("Session-Token") token: String?): Observable<ResultSet<States>>

    /**
     * A null search omits the "search" key entirely, which differs from sending an empty string.
     */
    @GET("location/places")
    fun getSalesLocations(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("search") query: String?): Observable<ResultSet<LocationItem>>

    /**
     * Districts are filtered by both user and sales office; either can be null, which removes that
     * key from the query.
     */
    @GET("location/places/districts")
    fun getSalesDistricts(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("sales_office") salesOffice: Int?): Observable<ResultSet<Districts>>

    /**
     * The path placeholder is named id but is filled from userId; a null userId fails before any
     * request is sent.
     */
    @GET("dealer/office/{id}")
    fun salesOffice(@Header("Session-Token") token: String?, @Path("id") userId: Int?): Observable<ResultSet<SalesOffice>>

    /**
     * Same path-by-user pattern as salesOffice, returning the product divisions for that user.
     */
    @GET("dealer/productDivision/{id}")
    fun productDivision(@Header("Session-Token") token: String?, @Path("id") userId: Int?): Observable<ResultSet<ProductDivisionItem>>


    //beat plan
    @POST("beatPlan")
    fun submitBeatPlan(@Header("Session-Token") token: String?, @Body param: NewBeatPlanRequest?): Observable<RemoteStatus>

    /**
     * Shares the "beatPlan" path with submitBeatPlan; only the HTTP verb separates creating from
     * updating.
     */
    @PUT("beatPlan")
    fun updateBeatPlan(@Header("Session-Token") token: String?, @Body param: NewBeatPlanRequest?): Observable<RemoteStatus>


    /**
     * Posts to the same "beatPlan" path as submitBeatPlan and differs only in the body model it
     * serialises. The matching update uses the separate "beatPlan/v1" path.
     */
    @POST("beatPlan")
    fun submitBeatPlanV1(@Header("Session-Token") token: String?, @Body param: NewBeatPlanRequestV1?): Observable<RemoteStatus>

    /**
     * The update path carries a "v1" segment, while its submit counterpart does not.
     */
    @PUT("beatPlan/v1")
    fun updateBeatPlanV1(@Header("Session-Token") token: String?, @Body param: NewBeatPlanRequestV1?): Observable<RemoteStatus>
    /**
     * The default empty beatPlanId leaves a trailing slash: id=5 gives "beatPlan/5/", while
     * beatPlanId "B12" gives "beatPlan/5/B12". Because the parameter is nullable, passing null
     * explicitly fails instead of taking the default.
     */
    @GET("beatPlan/{id}/{beatPlanId}")
    fun getBeatPlan(@Header("Session-Token") token: String?, @Path("id") id: Int?, @Path("beatPlanId") beatPlanId: String? = ""): Observable<ResultSet<BeatPlan>>

    /**
     * Same endpoint as getBeatPlan, but a non-null beatPlanId means callers cannot hit the null
     * path failure.
     */
    @GET("beatPlan/{id}/{beatPlanId}")
    fun getBeatPlanById(@Header("Session-Token") token: String?, @Path("id") id: Int?, @Path("beatPlanId") beatPlanId: String = ""): Observable<ResultSet<BeatPlan>>

    /**
     * Both this and prospectDetails decode into CustomerDetailDataSet; they differ only in the
     * path and whether business_id or prospect_id is sent.
     */
    @GET("beatPlan/customerDetails")
    fun customerDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("business_id") businessId: String?): Observable<CustomerDetailDataSet>

    /**
     * Prospect counterpart of customerDetails, keyed by prospect_id.
     */
    @GET("beatPlan/prospectDetails")
    fun prospectDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("prospect_id") prospectId: String?): Observable<CustomerDetailDataSet>

    /**
     * The outcome list is looked up by a numeric id in the path, so a null id fails before
     * sending.
     */
    @GET("beatPlan/meeting/outcome/{id}")
    fun getMeetingOutCome(@Header("Session-Token") token: String?, @Path("id") id: Int?): Observable<ResultSet<MeetingOutcome>>

    /**
     * index and count page the result; with index=20 and count=10, the query carries
     * index=20&count=10 alongside the user, search and type filters.
     */
    @GET("beatPlan/dealers")
    fun getDealers(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("search") search: String?, @Query("type") type: Int?, @Query("index") index: Int?, @Query("count") count: Int?): Observable<ResultSet<CustomerItem>>



    //ffa - order api
    @GET("order/getMyOrders")
    fun getMyOrders(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("date") selectedDate: String?, @Query("business_id") customerId: String ? = null): Observable<ResultSet<ProductGroupItem>>

    /**
     * customerId defaults to null, which leaves business_id out, so the meetings are filtered only
     * by user and date unless a customer is given.
     */
    @GET("order/getMyMeetings")
    fun getMyMeetings(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("date") selectedDate: String?, @Query("business_id") customerId: String ? = null): Observable<ResultSet<MeetingItem>>

    /**
     * Combines a path user id with a JSON body on a POST even though it reads data; the
     * outstanding filters travel in the body rather than the query.
     */
    @POST("customer/sap/customerOutstanding/{user_id}")
    fun getOutstandingInfo(@Header("Session-Token") token: String?, @Path("user_id") userId: Int?, @Body param: JsonObject): Observable<ResultSet<OutstandingItem>>

    /**
     * The meeting record is a free-form JsonObject, so its shape is set entirely by the caller.
     */
    @POST("beatPlan/meeting")
    fun sendMeeting(@Header("Session-Token") token: String?, @Body param: JsonObject?): Observable<RemoteStatus>

    /**
     * Paged by index and count like the other list endpoints, filtered to one date string in
     * whatever format the caller supplies.
     */
    @GET("product/orderDetails")
    fun getOrderDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("date") selectedDate: String?, @Query("index") index: Int?, @Query("count") count: Int?): Observable<ResultSet<OrderMeetingCustomerItem>>


    //ffa- customer api
    @GET("customer")
    fun getCustomers(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("type") type: Int?, @Query("index") index: Int?, @Query("count") count: Int?, @Query("search") search: String?): Observable<ResultSet<CustomerItem>>

    /**
     * business_id is typed Int here, while most other customer calls pass it as a String.
     */
    @GET("customer/profile")
    fun getDealer(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("business_id") businessId: Int?): Observable<CustomerLocation>

    /**
     * Converts a prospect into a customer from a typed ProspectConvertAsCustomer body, with the
     * prospect id taken as an Int path value.
     */
    @POST("prospect/convertAsCustomer/{prospect_id}")
    fun convertAsCustomer(@Header("Session-Token") token: String?, @Path("prospect_id") prospectId: Int?, @Body param: ProspectConvertAsCustomer): Observable<RemoteStatus>

    /**
     * ISD variant of the conversion: takes the prospect id as a String and a raw JsonObject, and
     * returns CustomerCreateResponse instead of RemoteStatus.
     */
    @POST("ISD/prospect/convertAsCustomer/{prospect_id}")
    fun convertProspectAsCustomerISD(@Header("Session-Token") token: String?, @Path("prospect_id") prospectId: String?, @Body param: JsonObject): Observable<CustomerCreateResponse>

    /**
     * Uses the same CreateSubDealerRequest body as createSubDealer; PUT with the business id in
     * the path updates an existing record.
     */
    @PUT("customer/{business_id}")
    fun updateSubDealer(@Header("Session-Token") token: String?, @Path("business_id") businessId: String?, @Body param: CreateSubDealerRequest): Observable<RemoteStatus>

    /**
     * POSTs to the collection path with no id, leaving the server to assign one.
     */
    @POST("customer")
    fun createSubDealer(@Header("Session-Token") token: String?, @Body param: CreateSubDealerRequest): Observable<RemoteStatus>



    //ffa -influencer api
    @GET("influencer/{userId}")
    fun getInfluencer(@Header("Session-Token") token: String?, @Path("userId") userId: Int?): Observable<ResultSet<InfluencerItem>>

    /**
     * Both userId and type are path segments, e.g. userId=4 and type=1 give
     * "influencer/customers/4/1".
     */
    @GET("influencer/customers/{userId}/{type}")
    fun getInfluencerCustomers(@Header("Session-Token") token: String?, @Path("userId") userId: Int?, @Path("type") type: Int?): Observable<ResultSet<InfluencerCustomerItem>>

    /**
     * The influencer_id query key is filled from a parameter named businessId.
     */
    @GET("influencer/profile")
    fun getInfluencerDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("influencer_id") businessId: Int?): Observable<InfluencerCustomerItem>

    /**
     * The id travels as a String path segment and the changed fields as a raw JsonObject.
     */
    @PUT("influencer/{business_id}")
    fun updateInfluencer(@Header("Session-Token") token: String?, @Path("business_id") businessId: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Creation posts the same kind of JsonObject to the collection path with no id.
     */
    @POST("influencer")
    fun createInfluencer(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Paged search over influencers under "meeting/influencer"; a null search or paging value
     * removes that key from the query.
     */
    @GET("meeting/influencer")
    fun getInfluencersSalesOfficeBase(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("search") search: String?,
                                      @Query("index") index: Int?, @Query("count") count: Int?): Observable<ResultSet<InfluencerCustomerItem>>



    //ffa - prospect api
    @GET("prospect")
    fun getProspects(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("type") type: Int?,
                     @Query("index") index: Int?, @Query("count") count: Int?, @Query("search") search: String?): Observable<ResultSet<ProspectBusinessItem>>

    /**
     * Returns a single ProspectBusinessItem, the same type the paged list uses for its rows.
     */
    @GET("prospect/profile")
    fun getProspectDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                           @Query("prospect_id") prospectId: Int?): Observable<ProspectBusinessItem>


    /**
     * Product divisions are scoped to one prospect via the prospect_id query key.
     */
    @GET("prospect/productList")
    fun prospectProductDivision(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("prospect_id") prospectId: Int?): Observable<ResultSet<ProductDivisionItem>>

    /**
     * Body is a free-form JsonObject; the server's RemoteStatus reply is the only confirmation.
     */
    @POST("prospect")
    fun createProspect(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>


    /**
     * Update mirrors createProspect but addresses the record through a String path id.
     */
    @PUT("prospect/{prospect_id}")
    fun updateProspect(@Header("Session-Token") token: String?, @Path("prospect_id") prospectId: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Industry choices are fetched per user id placed in the path.
     */
    @GET("prospect/getIndustries/{id}")
    fun industry(@Header("Session-Token") token: String?, @Path("id") userId: Int?): Observable<ResultSet<Industry>>

    /**
     * Source options for prospects; the DMA flow has its own list at "DMA/prospect/source".
     */
    @GET("prospect/source/{id}")
    fun source(@Header("Session-Token") token: String?, @Path("id") userId: Int?): Observable<ResultSet<CustomerSource>>

    /**
     * The path reads "customer/salesOffice" but the reply is decoded as CustomerGroup.
     */
    @GET("customer/salesOffice/{id}")
    fun customerGroup(@Header("Session-Token") token: String?, @Path("id") userId: Int?): Observable<ResultSet<CustomerGroup>>



    //ffa - competitor
    @GET("competitor/{id}")
    fun competitor(@Header("Session-Token") token: String, @Path("id") userId: Int?): Observable<ResultSet<CompetitorList>>

    /**
     * The token is non-null String here, unlike the nullable token most other methods accept.
     */
    @GET("competitorDetailList/{id}")
    fun competitorDetails(@Header("Session-Token") token: String, @Path("id") userId: Int?): Observable<ResultSet<Competitor>>

    @Multipart
    @POST("competitor/{id}")
    fun createCompetitorRecord(@Header("Session-Token") token: String,
                               @Path("id") userId: Int?,
                               @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
                               @Part filePart: List<MultipartBody.Part>,
                               @Part filePartVideo: MultipartBody.Part?): Observable<RemoteStatus>



    //ffa - app api
    @Multipart
    @POST("user/avatar/records")
    fun updateAvatar(@Header("Session-Token") token: String,
                     @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
                     @Part filePart: MultipartBody.Part?): Observable<ImageUpload>


    /**
     * Same multipart layout as createCompetitorRecord. It overloads the name feedback with the GET
     * below, and Retrofit keeps them apart by their distinct signatures.
     */
    @Multipart
    @POST("user/feedback")
    fun feedback(@Header("Session-Token") token: String,
                 @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
                 @Part filePart: List<MultipartBody.Part>,
                 @Part filePartVideo: MultipartBody.Part?): Observable<RemoteStatus>


    /**
     * Check-in and check-out both decode into MarkAttendance, so callers read the same fields
     * after either call.
     */
    @POST("user/attendance/records")
    fun markAttendance(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<MarkAttendance>


    /**
     * Counterpart of markAttendance on a separate path, with a caller-built JsonObject body.
     */
    @POST("user/attendance/checkOut")
    fun attendanceCheckOut(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<MarkAttendance>

    /**
     * year and month are Ints here, whereas the ISD summary reports take the month as a String.
     */
    @GET("user/attendance/reports")
    fun getAttendanceDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("year") year: Int?, @Query("month") month: Int?): Observable<Attendance>


    /**
     * Same path as getUserSummaryISD; only the Kotlin name differs.
     */
    @GET("user/summery/records")
    fun getUserSummaryFFA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?): Observable<UserSummary>

    /**
     * Leave and regularisation requests both post caller-built JsonObject bodies and return
     * RemoteStatus.
     */
    @POST("user/leave/records")
    fun applyLeave(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Posts to a separate regularization path with the same body style as applyLeave.
     */
    @POST("user/attendance/regularization")
    fun applyRegularization(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * This endpoint's query key is "user_id", not "userId", and type is non-null, so it is always
     * sent.
     */
    @GET("product/catalogue")
    fun catalogue(@Header("Session-Token") token: String?, @Query("user_id") userId: Int?, @Query("type") type: String): Observable<ResultSet<CatalogueItem>>

    /**
     * Requires a non-null token; returns the subject list a feedback form can offer.
     */
    @GET("user/feedback/subjects")
    fun feedbackSubjects(@Header("Session-Token") token: String): Observable<ResultSet<FeedbackSubjectItem>>

    /**
     * GET overload of feedback that lists past entries for one user, who is addressed through the
     * path.
     */
    @GET("user/feedback/{user_id}")
    fun feedback(@Header("Session-Token") token: String, @Path("user_id") userId: Int?): Observable<ResultSet<Feedback>>


    /**
     * index defaults to 0 and count to Int.MAX_VALUE, so omitting them asks for everything. For
     * userId=7, divId=3, search=null the query becomes
     * "userId=7&div_id=3&index=0&count=2147483647".
     */
    @GET("product/getProductList")
    fun getProducts(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("div_id") divId: Int?, @Query("search") search: String?, @Query("index") index: Int? = 0, @Query("count") count: Int? = Int.MAX_VALUE): Observable<ResultSet<ProductSubCategory>>

    /**
     * Product groups for one user, addressed by path.
     */
    @GET("product/getProductGroups/{userId}")
    fun getProductsGroup(@Header("Session-Token") token: String?, @Path("userId") userId: Int?): Observable<ResultSet<ProductGroupItem>>

    /**
     * Search across products, decoded into the same ProductSubCategory rows as getProducts but
     * without division or paging filters.
     */
    @GET("product/getProductDetailInfo")
    fun searchAllProducts(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("search") search: String?): Observable<ResultSet<ProductSubCategory>>


    /**
     * Paged order history with an optional search term.
     */
    @GET("product/orders")
    fun getOrders(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("search") search: String?, @Query("index") index: Int?, @Query("count") count: Int?): Observable<ResultSet<OrderItem>>

    /**
     * The typed CreateOrderRequest is serialised by Gson as the JSON body.
     */
    @POST("product/submitMyOrder")
    fun submitOrder(@Header("Session-Token") token: String?, @Body param: CreateOrderRequest): Observable<RemoteStatus>

    /**
     * type is a String here, sent as a query key alongside the paging values.
     */
    @GET("notification/getMyNotifications")
    fun getNotifications(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("index") index: Int?, @Query("count") count: Int?, @Query("type") type: String?): Observable<ResultSet<NotificationItem>>


    //ffa - DMA API
    @GET("DMA/user/summery/records")
    fun getUserSummaryDMA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?): Observable<UserSummary>

    /**
     * The DMA prospect list has no type filter, unlike the general getProspects.
     */
    @GET("DMA/prospect")
    fun getProspectsDMA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("index") index: Int?, @Query("count") count: Int?, @Query("search") search: String?): Observable<ResultSet<ProspectBusinessItem>>

    /**
     * Detail reply is decoded as DMAProspect rather than the ProspectBusinessItem used in the
     * list.
     */
    @GET("DMA/prospect/profile")
    fun getProspectDetailsDMA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                           @Query("prospect_id") prospectId: Int?): Observable<DMAProspect>

    /**
     * DMA create and update follow the same JsonObject pattern as the general prospect endpoints.
     */
    @POST("DMA/prospect")
    fun createProspectDMA(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Update is addressed by a String prospect id in the path.
     */
    @PUT("DMA/prospect/{prospect_id}")
    fun updateProspectDMA(@Header("Session-Token") token: String?, @Path("prospect_id") prospectId: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Category options for DMA prospects, fetched per user.
     */
    @GET("DMA/prospect/categories/{user_id}")
    fun getCategory(@Header("Session-Token") token: String?, @Path("user_id") userId: Int?): Observable<ResultSet<CustomerCategory>>

    /**
     * DMA-specific list of prospect sources.
     */
    @GET("DMA/prospect/source/{id}")
    fun dmaSource(@Header("Session-Token") token: String?, @Path("id") userId: Int?): Observable<ResultSet<CustomerSource>>


    /**
     * Paged opportunity list, with the same index, count and search conventions as the other DMA
     * lists.
     */
    @GET("DMA/opportunity")
    fun getOpportunityDMA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("index") index: Int?, @Query("count") count: Int?, @Query("search") search: String?): Observable<ResultSet<Opportunity>>

    /**
     * The opportunity profile is decoded into ProspectToOpportunity, the same model
     * createOpportunityDMA and updateOpportunityDMA send.
     */
    @GET("DMA/opportunity/profile")
    fun getDMAOpportunityDetails(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("opportunity_id") opportunityId: String?): Observable<ProspectToOpportunity>

    /**
     * A DMA opportunity is created from a prospect id in the path. createCustomerDMA then creates
     * a customer from an opportunity id, giving the chain prospect to opportunity to customer.
     */
    @POST("DMA/opportunity/{prospect_id}")
    fun createOpportunityDMA(@Header("Session-Token") token: String?, @Path("prospect_id") prospectId: String?, @Body param: ProspectToOpportunity): Observable<RemoteStatus>

    /**
     * Update sends the same ProspectToOpportunity model, addressed by opportunity id instead of
     * prospect id.
     */
    @PUT("DMA/opportunity/{opportunity_id}")
    fun updateOpportunityDMA(@Header("Session-Token") token: String?, @Path("opportunity_id") opportunityId: String?, @Body param: ProspectToOpportunity): Observable<RemoteStatus>


    /**
     * Stage options for opportunities, fetched per user.
     */
    @GET("DMA/opportunity/stages/{user_id}")
    fun getOpportunityStages(@Header("Session-Token") token: String?, @Path("user_id") userId: Int?): Observable<ResultSet<OpportunityStage>>

    /**
     * Final step of the DMA chain; the reply type is ProspectToOpportunityResponse rather than
     * RemoteStatus.
     */
    @POST("DMA/customer/{opportunity_id}")
    fun createCustomerDMA(@Header("Session-Token") token: String?, @Path("opportunity_id") opportunityId: String?, @Body param: OpportunityToCustomer): Observable<ProspectToOpportunityResponse>

    /**
     * Paged DMA customer list.
     */
    @GET("DMA/customer")
    fun getCustomersDMA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("index") index: Int?, @Query("count") count: Int?, @Query("search") search: String?): Observable<ResultSet<CustomerItem>>

    /**
     * Customer detail is decoded as OpportunityToCustomer, the same model sent to
     * createCustomerDMA.
     */
    @GET("DMA/customer/profile")
    fun getCustomerDetailsDMA(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                           @Query("business_id") businessId: Int?): Observable<OpportunityToCustomer>

    /**
     * Every element of the mutable list becomes one file part in a single request addressed by
     * order id.
     */
    @Multipart
    @POST("DMA/customer/invoice/{order_id}")
    fun uploadCustomerDMAInvoiceCopy(@Header("Session-Token") token: String?, @Path("order_id") orderId: String?,
                          @Part filePart: MutableList<MultipartBody.Part>): Observable<RemoteStatus>



    //ISD
    @GET("ISD/user/summery/records/3")
    fun getAbsoluteTargetData(@Header("Session-Token") token: String?,
                              @Query("userId") userId: Int?, @Query("month") month: String?,
                              @Query("year") year: Int?): Observable<AbsoluteTarget>

    /**
     * Takes only the user, with no month or year, unlike the neighbouring summary reports.
     */
    @GET("ISD/incentive")
    fun getIncentives(@Header("Session-Token") token: String?, @Query("userId") userId: Int?): Observable<ISDIncentiveResponse>

    /**
     * The ISD summary reports share one base path and differ only in the trailing number. Each
     * method fixes one number and binds its own response type, so a number and its model must stay
     * paired.
     */
    @GET("ISD/user/summery/records/7")
    fun getLeadGeneration(@Header("Session-Token") token: String?,
                          @Query("userId") userId: Int?, @Query("month") month: String?,
                          @Query("year") year: Int?, @Query("group_id") groupId: String?): Observable<LeadGeneration>

    /**
     * Same query set as getLeadGeneration, but a different fixed report number and a
     * RangeGeneration reply.
     */
    @GET("ISD/user/summery/records/6")
    fun getRangeGeneration(@Header("Session-Token") token: String?,
                          @Query("userId") userId: Int?, @Query("month") month: String?,
                          @Query("year") year: Int?, @Query("group_id") groupId: String?): Observable<RangeGeneration>

    /**
     * group_id is optional; null leaves it out of the query.
     */
    @GET("ISD/user/summery/records/4")
    fun getProductMixData(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                          @Query("month") month: String?, @Query("year") year: Int?,
                          @Query("group_id") groupId: String?): Observable<ProductMix>

    /**
     * Carries no group_id, unlike the target, mix, range and lead reports.
     */
    @GET("ISD/user/summery/records/1")
    fun getDashBoardData(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                         @Query("month") month: String?, @Query("year") year: Int?): Observable<AbsoluteSales>

    /**
     * Adds an optional group_id to the month and year filters.
     */
    @GET("ISD/user/summery/records/2")
    fun getTargetAchievement(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                          @Query("month") month: String?, @Query("year") year: Int?,
                          @Query("group_id") groupId: String?): Observable<TargetAchievement>

    /**
     * Decoded as AttendanceChart, distinct from the FFA Attendance report.
     */
    @GET("ISD/user/summery/records/5")
    fun getAttendance(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                      @Query("month") month: String?, @Query("year") year: Int?): Observable<AttendanceChart>

    /**
     * Hits "user/summery/records" without the ISD prefix, the same request getUserSummaryFFA
     * sends.
     */
    @GET("user/summery/records")
    fun getUserSummaryISD(@Header("Session-Token") token: String?, @Query("userId") userId: Int?): Observable<UserSummary>

    /**
     * Returns RemoteStatus, whereas ISD customer creation returns CustomerCreateResponse.
     */
    @POST("ISD/prospect")
    fun createProspectISD(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * prospect_id is a String here, while the general prospect profile takes an Int.
     */
    @GET("ISD/prospect/profile")
    fun getProspectDetailsISD(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                            @Query("prospect_id") prospectId: String?): Observable<ISDProspect>

    /**
     * Paged ISD prospect list, decoded into the shared ProspectBusinessItem rows.
     */
    @GET("ISD/prospect")
    fun getProspectsISD(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                        @Query("index") index: Int?, @Query("count") count: Int?,
                        @Query("search") search: String?): Observable<ResultSet<ProspectBusinessItem>>

    /**
     * Update addressed by String prospect id with a raw JsonObject body.
     */
    @PUT("ISD/prospect/{prospect_id}")
    fun updateProspectISD(@Header("Session-Token") token: String?, @Path("prospect_id") prospectId: String?,
                        @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * Paged ISD customer list using the shared CustomerItem rows.
     */
    @GET("ISD/customer")
    fun getCustomerISD(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                       @Query("index") index: Int?, @Query("count") count: Int?,
                       @Query("search") search: String?): Observable<ResultSet<CustomerItem>>

    /**
     * The business_id query key is filled from a parameter named prospectId.
     */
    @GET("ISD/customer/profile")
    fun getCustomerDetailsISD(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                              @Query("business_id") prospectId: Int?): Observable<ISDCustomer>

    /**
     * Create and update both return CustomerCreateResponse, so callers can read the server's reply
     * for either.
     */
    @POST("ISD/customer")
    fun createCustomerISD(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<CustomerCreateResponse>

    /**
     * Update addresses the customer by a String path id.
     */
    @PUT("ISD/customer/{customer_id}")
    fun updateCustomerISD(@Header("Session-Token") token: String?, @Path("customer_id") customerId: String?, @Body param: JsonObject): Observable<CustomerCreateResponse>

    /**
     * Installation and registration post the same ProductInstallationInfo body to different CRM
     * paths, with the user in the path.
     */
    @POST("ISD/crm/productInstallationV1/{user_id}")
    fun productInstallationRequestCRM(@Header("Session-Token") token: String?, @Path("user_id") userId: Int?, @Body param: ProductInstallationInfo?): Observable<RemoteStatus>

    /**
     * Registration counterpart of productInstallationRequestCRM, sharing its body type.
     */
    @POST("ISD/crm/productRegister/{user_id}")
    fun productRegistrationCRM(@Header("Session-Token") token: String?, @Path("user_id") userId: Int?, @Body param: ProductInstallationInfo?): Observable<RemoteStatus>

    /**
     * This and getScannedProductInfo send the identical request; only the model Gson decodes into
     * differs.
     */
    @GET("ISD/crm/productInfo")
    fun getProductInfo(@Header("Session-Token") token: String?,
                       @Query("userId") userId: Int?, @Query("qr_code") qrCode: String?): Observable<ProductListItem>

    /**
     * Same endpoint as getProductInfo, decoded into ScannedProductListItem.
     */
    @GET("ISD/crm/productInfo")
    fun getScannedProductInfo(@Header("Session-Token") token: String?,
                       @Query("userId") userId: Int?, @Query("qr_code") qrCode: String?):Observable<ScannedProductListItem>

    /**
     * Installation status is looked up by model string rather than QR code.
     */
    @GET("ISD/crm/getInstallationStatus")
    fun getProductInstallationStatus(@Header("Session-Token") token: String?,
                                     @Query("userId") userId: Int?, @Query("model") model: String?): Observable<ISDProductInstallation>

    /**
     * Service-request list for one business; the next method asks about a single request by
     * srNumber.
     */
    @GET("ISD/crm/Installation/SRList")
    fun getInstallationDetails(@Header("Session-Token") token: String?,
                                     @Query("userId") userId: Int?, @Query("business_id") business_id: String?): Observable<ISDInstallationDetails>

    /**
     * Status of one service request, identified by srNumber.
     */
    @GET("ISD/crm/Installation/SRStatus")
    fun getInstallationSRStatus(@Header("Session-Token") token: String?,
                               @Query("userId") userId: Int?, @Query("srNumber") srNumber: String?): Observable<ISDInstallationSRStatus>

    /**
     * GET and POST share the "ISD/customer/newOrder" path; the GET reads the list, the POST
     * creates an order.
     */
    @GET("ISD/customer/newOrder")
    fun getNewOrderCustomer(@Header("Session-Token") token: String?, @Query("userId") userId: Int?, @Query("business_id") business_id: String?): Observable<NewOrderCustomerList>

    /**
     * POST counterpart on the same path, with a caller-built JsonObject body.
     */
    @POST("ISD/customer/newOrder")
    fun createCustomerISDNewOrder(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<CustomerCreateResponse>

    /**
     * Takes one optional file part; a null part is left out of the multipart body.
     */
    @Multipart
    @POST("ISD/customer/invoice/{order_id}")
    fun uploadCustomerISDInvoiceCopy(@Header("Session-Token") token: String?, @Path("order_id") orderId: String?,
                          @Part filePart: MultipartBody.Part?): Observable<CustomerCreateResponse>

    /**
     * Product divisions for a store, filtered by an Int group_id.
     */
    @GET("ISD/store/getDivisionProduct")
    fun getDivisionProduct(@Header("Session-Token") token: String?, @Query("userId") userId: Int?,
                           @Query("group_id") groupId: Int?): Observable<ISDStoreProductDivision>

    /**
     * GET, POST and PUT on "ISD/store/storeHygieneRecord" read, create and update; only the verb
     * and body model differ.
     */
    @GET("ISD/store/storeHygieneRecord")
    fun getHygieneRecords(@Header("Session-Token") token: String?,
                          @Query("userId") userId: Int?): Observable<ISDHygieneResponse>

    /**
     * Creates a record from a typed PostHygieneRecord body.
     */
    @POST("ISD/store/storeHygieneRecord")
    fun postHygieneRecords(@Header("Session-Token") token: String?, @Body param: PostHygieneRecord): Observable<PostHygieneRecordResponse>

    /**
     * Updates with an UpdateHygieneRecord body and returns the same response type as the POST.
     */
    @PUT("ISD/store/storeHygieneRecord")
    fun updateHygieneRecords(@Header("Session-Token") token: String?, @Body param: UpdateHygieneRecord): Observable<PostHygieneRecordResponse>

    @Multipart
    @POST("ISD/store/sales/assetsUpload")
    fun postSalesRecord(@Header("Session-Token") token: String, @Part("user_id") user_id: RequestBody,
                        @Part("month") month: RequestBody, @Part("year") year: RequestBody,
                        @Part filePart: MutableList<MultipartBody.Part>): Observable<RemoteStatus>

    /**
     * Same layout as postSalesRecord, with id and user_id as the named text parts.
     */
    @Multipart
    @POST("ISD/store/image/assetsUpload")
    fun postVGDisplayImage(@Header("Session-Token") token: String, @Part("id") id: RequestBody,
                              @Part("user_id") userId: RequestBody,
                        @Part filePart: MutableList<MultipartBody.Part>): Observable<RemoteStatus>

    /**
     * Takes only the token and returns the banner payload.
     */
    @GET("app/banner")
    fun getBanner(@Header("Session-Token") token: String?): Observable<BannerResponse>

    /**
     * Stock list for one user.
     */
    @GET("ISD/inventory/getStocks")
    fun getInventory(@Header("Session-Token") token: String?, @Query("userId") userId: Int?): Observable<InventoryItem>

    /**
     * Stock changes are sent as a free-form JsonObject.
     */
    @POST("ISD/inventory/updateStock")
    fun updateInventory(@Header("Session-Token") token: String?, @Body param: JsonObject): Observable<RemoteStatus>

    /**
     * A named companion, so callers write ApiServiceInterface.create(context). Nothing is cached,
     * so each call builds a new OkHttp client and Retrofit instance.
     */
    companion object Factory {
        // Public entry point fixing the connect timeout at 10000 ms, which is 10 seconds.
        fun create(context: Context): ApiServiceInterface {
            return create(context, 10000)
        }

        // The timeout is in milliseconds, matching the TimeUnit used when it is applied.
        private fun create(context: Context, connectionTimeout: Long): ApiServiceInterface {

            // BASIC logs only the request line and the response status with timing, not headers or
            // bodies.
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

            // Runs on every request, including those issued after the client is built, so headers
            // reflect preference values at send time.
            val headerInterceptor = Interceptor { chain ->
                val builder = chain.request().newBuilder()
                // Reading the language on each request lets a changed language apply without
                // rebuilding the client.
                val languageCode = PrefHelper.getLanguageCode(context)
                // A null stored language code throws a NullPointerException here, which aborts the
                // request.
                builder.addHeader("Accept-Language", languageCode!!)

                // Bundle-Id, Version and User-Agent each carry EncryptionUtil.encrypt output from
                // a fixed input and its own key argument. They are recomputed per request.
                val bundleId = EncryptionUtil.encrypt("com.example.fieldapp", "<HEADER_APP_BUNDLE_KEY>")
                // The !! throws if encrypt returns null.
                builder.addHeader("Bundle-Id", bundleId!!)

                // Same encrypt-then-add pattern as Bundle-Id, under its own key argument.
                val appVersion = EncryptionUtil.encrypt("1.0", "<HEADER_APP_VERSION_KEY>")
                // Added only if the encryption above produced a non-null value.
                builder.addHeader("Version", appVersion!!)

                // OkHttp adds its own User-Agent only when none is present, so this encrypted
                // value is the one sent.
                val agentAuth = EncryptionUtil.encrypt("<AGENT_AUTH_SECRET>", "<HEADER_AGENT_AUTH_KEY>")
                // As with the other encrypted headers, a null result throws.
                builder.addHeader("User-Agent", agentAuth!!)

                // A fixed plain-text header sent unencrypted.
                builder.addHeader("App-Id", "2")
                // The header-bearing request is sent first; the status check below sees the final
                // response after any authenticator retries.
                val response = chain.proceed(builder.build())
                // Only 403 triggers the forced logout. A 401 goes to TokenAuthenticator instead,
                // since OkHttp consults the authenticator on 401 challenges.
                if (response.code == 403) {
                    // Schedules the logout but does not stop the response.
                    handleForbiddenResponse(context)
                }
                // The 403 response is still returned, so an Observable subscriber also receives it
                // as an HttpException while the logout runs.
                response
            }

            // Logging is added before the header interceptor, so it sees each request before those
            // headers are added. Read and write may each idle up to two minutes.
            val client = OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .addInterceptor(headerInterceptor)
                    .authenticator(TokenAuthenticator(context))
                    .build()

            // The RxJava2 adapter enables Observable return types, while Call works natively. Gson
            // handles JsonObject and model bodies. The base URL comes from the "tez.api.url"
            // system property or the fallback; Retrofit rejects a base URL that does not end in
            // '/'.
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(System.getProperty("tez.api.url", "https://api.fieldapp.example/FieldAppV1/")!!)
                    .client(client)
                    .build()

            // Retrofit parses each method's annotations on its first invocation, so a malformed
            // declaration surfaces then rather than here.
            return retrofit.create(ApiServiceInterface::class.java)
        }

        // Called on an OkHttp worker thread, so UI work is posted to the main looper. Each 403
        // posts its own logout, so several concurrent failures each run this block.
        private fun handleForbiddenResponse(context: Context) {
            // Writes to standard output, not Android's Log.
            println("Token expired")

            // Handler(context.mainLooper) is needed because toasts and activity launches must run
            // on the main thread.
            Handler(context.mainLooper).post {
                // toast is this project's Context extension from util.
                context.toast("Session Expired")
                // Runs before the splash launch below, so the clear completes before
                // SplashActivity starts.
                PrefHelper.clear(context)
                // Targets SplashActivity explicitly, whatever screen was showing.
                val intent = Intent(context, SplashActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
                // context. Combined with CLEAR_TASK, it removes the existing task so Back cannot
                // return to the old screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Launched from the supplied context, which may be the application context.
                context.startActivity(intent)
            }
        }


        // For the multipart string fields above. With no charset given, OkHttp encodes UTF-8 and
        // labels the part "text/plain; charset=utf-8"; createReqBody("7") yields a one-byte body
        // "7".
        fun createReqBody(string: String): RequestBody = RequestBody.create("text/plain".toMediaTypeOrNull(), string)
    }


}
