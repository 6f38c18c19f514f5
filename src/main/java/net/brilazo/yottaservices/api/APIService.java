/*
 * Declares the server's HTTP endpoints as a Retrofit interface, whose implementation APIUtils
 * obtains through create. Each method returns a Call that performs one request when executed or
 * enqueued. Paths have no leading slash, so they resolve under the client's base URL. The token
 * request sends form-encoded credentials and parses a LoginResult. Most other methods take the
 * Authorization header value and, for bodies, a Content-Type string from the caller; groups cover
 * login, user profile, inspections, sites, projects, zones, email groups and work orders.
 */
package net.brilazo.yottaservices.api;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.api.result.BaseResult;
import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.api.result.UpdateProfileResult;
import net.brilazo.yottaservices.inspection.api.result.InspectionUpdateResult;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionActivity;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaservices.inspection.model.SendInspectionEmails;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.ChangePasswordModel;
import net.brilazo.yottaservices.model.DeviceTokenModel;
import net.brilazo.yottaservices.model.Email;
import net.brilazo.yottaservices.model.ForgotPasswordModel;
import net.brilazo.yottaservices.model.GroupEmailList;
import net.brilazo.yottaservices.model.ItemCategory;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.User;
import net.brilazo.yottaservices.model.UserProfile;
import net.brilazo.yottaservices.model.UserTimeSlot;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspection;
import net.brilazo.yottaservices.pwo.model.Project;
import net.brilazo.yottaservices.templatewo.model.MeasurementTypes;
import net.brilazo.yottaservices.templatewo.model.SendWorkOrderEmails;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderAssignedStatus;
import net.brilazo.yottaservices.templatewo.model.WorkOrderChangedStatus;
import net.brilazo.yottaservices.templatewo.model.WorkOrderStatusActivity;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIService {

    //    ------------------------ Start LOGIN APIs -----------------------------------------------//
    @FormUrlEncoded
    @POST("TOKEN")
    Call<LoginResult> generateToken(@Field("username") String username,
                                    @Field("password") String password, @Field("grant_type") String grantType,
                                    @Header("Content-Type") String content_type,
                                    @Header("charset") String charset);

    /**
     * Besides the token request, this is the only call that sends no Authorization header;
     * Retrofit's configured converter serializes the ForgotPasswordModel body.
     */
    @PUT("api/User/ForgotPassword")
    Call<Void> forgotPassword(@Header("Content-Type") String headerContentType,
                              @Body ForgotPasswordModel forgotPasswordModel);

    /**
     * With Call<Void> Retrofit discards the response body, so callers learn the outcome only from
     * the HTTP status or a failure callback.
     */
    @PUT("api/User/ChangePassword")
    Call<Void> changePassword(@Header("Authorization") String authHeader,
                              @Header("Content-Type") String headerContentType,
                              @Body ChangePasswordModel changePasswordModel);

    /**
     * Pairs with removeUserDevice: both send a DeviceTokenModel body, and they differ only in verb
     * and path.
     */
    @POST("api/UserDevices/AddUserDevice")
    Call<Void> insertUserDevice(@Header("Authorization") String authHeader,
                                @Header("Content-Type") String headerContentType,
                                @Body DeviceTokenModel deviceTokenModel);

    /**
     * The parameters named token and contentType play the same roles as authHeader and
     * headerContentType elsewhere.
     */
    @PUT("api/UserDevices/InactivateUserDevice")
    Call<Void> removeUserDevice(@Header("Authorization") String token,
                                @Header("Content-Type") String contentType,
                                @Body DeviceTokenModel deviceToken);

    //    ------------------------ End LOGIN APIs -----------------------------------------------//

    //    ------------------------ Start USER profile APIs -----------------------------------------------//
    @GET("api/User/GetApplicationEssentials")
    Call<ApplicationEssentials> getApplicationEssentials(@Header("Authorization") String authHeader);

    /**
     * Returns the same UserProfile type that updateProfile takes as its body, so a fetched profile
     * can be passed straight back after editing.
     */
    @GET("api/User/GetUserProfile")
    Call<UserProfile> getUserProfile(@Header("Authorization") String authHeader);

    /**
     * Unlike most PUT calls here, its reply is parsed into UpdateProfileResult instead of being
     * discarded.
     */
    @PUT("api/User/UpdateUserProfile")
    Call<UpdateProfileResult> updateProfile(@Header("Authorization") String authHeader,
                                            @Header("Content-Type") String headerContentType,
                                            @Body UserProfile userProfile);

    /**
     * Sends no path or query values, so the request URL is fixed; the reply is converted into a
     * List of Email.
     */
    @GET("api/User/GetAllAccountUserEmails")
    Call<List<Email>> getAccountEmails(@Header("Authorization") String authHeader);

    /**
     * Despite the method name, the whole ArrayList of UserTimeSlot goes as one body to
     * SaveUserGeofence, and the reply is parsed into a BaseResult.
     */
    @POST("api/User/SaveUserGeofence")
    Call<BaseResult> updateUserTimeSlots(@Header("Authorization") String authHeader,
                                         @Header("Content-Type") String headerContentType,
                                         @Body ArrayList<UserTimeSlot> timeSlots);

    //------------------------ End USER profile APIs ------------------------------------------------//


    //------------------------ Start INSPECTION APIs ------------------------------------------------//

    // To Get Details of Single Project
    @GET("api/ProjectInspections/GetSingle/{projectId}")
    Call<ProjectInspection> getProjectDetails(@Header("Authorization") String authHeader,
                                              @Path("projectId") String projectId);

    /**
     * Unlike getProjectDetails above, which writes its String projectId into the path and
     * URL-encodes it, this call carries no per-request values.
     */
    @GET("api/ProjectInspections/GetActiveList")
    Call<List<ProjectInspection>> getAllProjectInspections(@Header("Authorization") String authHeader);

    /**
     * serviceType is written into the path with toString, so 2 yields
     * GetActiveAccountInspectionModels/2; V2 is a literal part of the path.
     */
    @GET("api/AccountInspectionModels/V2/GetActiveAccountInspectionModels/{serviceType}")
    Call<List<InspectionModel>> getAllActiveInspectionModels(@Header("Authorization") String authHeader,
                                                             @Path("serviceType") int serviceType);

    /**
     * Sends only the Authorization header; the reply is converted into a List of ItemCategory.
     */
    @GET("api/ItemsList/GetAllWithCategory")
    Call<List<ItemCategory>> getAllListItems(@Header("Authorization") String authHeader);

    /**
     * The reply body is converted to a String, not to a model type.
     */
    @POST("api/Inspections/InsertInspection")
    Call<String> submitInspection(@Header("Authorization") String authHeader,
                                  @Header("Content-Type") String headerContentType,
                                  @Body Inspection inspection);

    /**
     * Sends the same Inspection body type as submitInspection but parses the reply into an
     * InspectionUpdateResult.
     */
    @POST("api/Inspections/UpdateInspection")
    Call<InspectionUpdateResult> updateIncident(@Header("Authorization") String authHeader,
                                                @Header("Content-Type") String headerContentType,
                                                @Body Inspection inspection);

    /**
     * Posts the whole Inspection to UpdateSiteDetails and discards the reply body.
     */
    @POST("api/Inspections/UpdateSiteDetails")
    Call<Void> updateSiteForIncident(@Header("Authorization") String authHeader,
                                     @Header("Content-Type") String headerContentType,
                                     @Body Inspection inspection);

    /**
     * Like submitInspection, it posts the Inspection and converts the reply to a String.
     */
    @POST("api/Inspections/ApproveInspection")
    Call<String> approveIncident(@Header("Authorization") String authHeader,
                                 @Header("Content-Type") String headerContentType,
                                 @Body Inspection inspection);

    // To Get All Inspections
    @GET("api/Inspections/Get/{serviceType}")
    Call<List<Inspection>> getAllInspections(@Header("Authorization") String authHeader,
                                             @Path("serviceType") int serviceType);

    // To Get Inspections for Approval
    @GET("api/Inspections/GetPendingApprovals/{serviceType}")
    Call<List<Inspection>> getPendingApprovalInspections(@Header("Authorization") String authHeader,
                                                         @Path("serviceType") int serviceType);

    // To Get Inspections that are Approved
    @GET("api/Inspections/GetApprovalsByUserId/{serviceType}")
    Call<List<Inspection>> getApprovedInspections(@Header("Authorization") String authHeader,
                                                  @Path("serviceType") int serviceType);

    // To Get Submitted Inspections
    @GET("api/Inspections/GetSubmittedListByUserId/{serviceType}")
    Call<List<Inspection>> getSubmittedInspections(@Header("Authorization") String authHeader,
                                                   @Path("serviceType") int serviceType);

    // To Get In-Progress Inspections
    @GET("api/Inspections/GetInProgressListByUserId/{serviceType}")
    Call<List<Inspection>> getInprogressInspections(@Header("Authorization") String authHeader,
                                                    @Path("serviceType") int serviceType);

    // To Get ReInspections
    @GET("api/Inspections/GetReInspections/{serviceType}")
    Call<List<Inspection>> getReInspections(@Header("Authorization") String authHeader,
                                            @Path("serviceType") int serviceType);

    /**
     * The inspection id is an int here, while project and work order ids elsewhere are Strings;
     * either way Retrofit writes it into the path, so 57 gives GetInspectionDetails/57.
     */
    @GET("api/Inspections/GetInspectionDetails/{inspectionId}")
    Call<Inspection> getIncidentUsingId(@Header("Authorization") String authHeader,
                                        @Path("inspectionId") int id);

    /**
     * POSTs an InspectionActivity to the bare InspectionActivity path; getIncidentActivity later
     * GETs that same path with an inspection id appended.
     */
    @POST("api/InspectionActivity")
    Call<Void> rejectInspection(@Header("Authorization") String authHeader,
                                @Header("Content-Type") String headerContentType,
                                @Body InspectionActivity inspectionActivity);

    /**
     * Sends the same InspectionActivity body type as rejectInspection, but with PUT to
     * SendBackInspection.
     */
    @PUT("api/Inspections/SendBackInspection")
    Call<Void> returnIncident(@Header("Authorization") String authHeader,
                              @Header("Content-Type") String headerContentType,
                              @Body InspectionActivity inspectionActivity);

    // Send Inspection details as Email
    @POST("api/Inspections/SendInspectionMails")
    Call<Void> sendInspectionAsEmail(@Header("Authorization") String authHeader,
                                     @Header("Content-Type") String headerContentType,
                                     @Body SendInspectionEmails inspectionMails);

    // Send Failed Questions in Inspection as Email
    @POST("api/Inspections/SendFailedQuestionMails")
    Call<Void> sendFailQuestionAsEmail(@Header("Authorization") String authHeader,
                                       @Header("Content-Type") String headerContentType,
                                       @Body SendInspectionEmails inspectionMails);

    /**
     * Reads the activity entries for one inspection id as a List of InspectionStatusActivity.
     */
    @GET("api/InspectionActivity/{inspectionId}")
    Call<List<InspectionStatusActivity>> getIncidentActivity(@Header("Authorization") String authHeader,
                                                             @Path("inspectionId") int inspectionId);

    @PUT("api/Inspections/Delete/{inspectionId}")
    Call<Void> deleteIncident(@Header("Authorization") String authHeader,
                              @Path("inspectionId") int inspectionId);
    //------------------------ End INSPECTION APIs ------------------------------------------------//


    //------------------------ Start SITE APIs ---------------------------------------------------------//
    // To Get Details of All Sites
    @GET("api/Site/GetActiveSites")
    Call<List<Site>> getActiveSites(@Header("Authorization") String authHeader);
    //------------------------ End SITE APIs ---------------------------------------------------------//


    @GET("api/ProjectWorkOrder/GetActiveList")
    Call<List<Project>> getActiveProjects(@Header("Authorization") String authHeader);

    /**
     * projectId is a String that Retrofit URL-encodes before placing it in the path.
     */
    @GET("api/ProjectWorkOrder/GetSingle/{projectId}")
    Call<Project> getProjectWorkDetails(@Header("Authorization") String authHeader,
                                        @Path("projectId") String projectId);

    /**
     * Parses into the same Zone model that ZonesListAdapter displays; that adapter gets its
     * default list from ZoneController, not from this call.
     */
    @GET("api/Zone/GetActiveZones")
    Call<List<Zone>> getActiveZones(@Header("Authorization") String authHeader);

    /**
     * Retrofit rejects a null siteId with an IllegalArgumentException when it builds the request,
     * because path values may not be null.
     */
    @GET("api/EmailGroups/GetGroupNames/{siteId}")
    Call<List<GroupEmailList>> getEmailGroups(@Header("Authorization") String authHeader,
                                              @Path("siteId") String siteId);

    // ------------------- Start WORK ORDER APIs -----------------------//

    @GET("api/ItemTypes")
    Call<List<MeasurementTypes>> getAllMeasurements(@Header("Authorization") String authHeader);

    // To get Template Work Orders
    @GET("api/TemplateWorkOrder/GetAll")
    Call<List<WorkOrder>> getAllWorkOrders(@Header("Authorization") String authHeader,
                                           @Query("service") int service);

    /**
     * Combines a path id with a service query, so id "12" and service 1 give
     * api/User/GetTechniciansBySiteId/12?service=1.
     */
    @GET("api/User/GetTechniciansBySiteId/{id}")
    Call<List<User>> getTechniciansForSite(@Header("Authorization") String authHeader,
                                           @Path("id") String id, @Query("service") int service);

    /**
     * templateType is an int and cannot be null, so the templateType query is always added to the
     * URL.
     */
    @GET("api/AccountTemplates/GetAllActive")
    Call<List<WorkOrderTemplate>> getAllActiveTemplates(@Header("Authorization") String authHeader,
                                                        @Query("templateType") int templateType);

    /**
     * The list calls from here through getReturnedWorkOrders share one shape: a fixed path, the
     * Authorization header and an int service query, each parsed into a List of WorkOrder.
     */
    @GET("api/TemplateWorkOrder/GetClosedById")
    Call<List<WorkOrder>> getClosedWorkOrders(@Header("Authorization") String authHeader,
                                              @Query("service") int service);

    @GET("api/TemplateWorkOrder/GetCompletedById")
    Call<List<WorkOrder>> getCompletedWorkOrders(@Header("Authorization") String authHeader,
                                                 @Query("service") int service);

    /**
     * The request goes to the GetApprovals path; the path, not the method name, decides which list
     * the server returns.
     */
    @GET("api/TemplateWorkOrder/GetApprovals")
    Call<List<WorkOrder>> getPendingWorkOrders(@Header("Authorization") String authHeader,
                                               @Query("service") int service);

    @GET("api/TemplateWorkOrder/GetSubmittedById")
    Call<List<WorkOrder>> getSubmittedWorkOrders(@Header("Authorization") String authHeader,
                                                 @Query("service") int service);

    @GET("api/TemplateWorkOrder/GetInProgress")
    Call<List<WorkOrder>> getInprogressWorkOrders(@Header("Authorization") String authHeader,
                                                  @Query("service") int service);

    /**
     * getMyWorkOrders reads from the GetAssigned path, using the same service query as the other
     * list calls.
     */
    @GET("api/TemplateWorkOrder/GetAssigned")
    Call<List<WorkOrder>> getMyWorkOrders(@Header("Authorization") String authHeader,
                                          @Query("service") int service);

    /**
     * getPendingReviewWorkOrders reads from the GetReviewalsById path.
     */
    @GET("api/TemplateWorkOrder/GetReviewalsById")
    Call<List<WorkOrder>> getPendingReviewWorkOrders(@Header("Authorization") String authHeader,
                                                     @Query("service") int service);

    @GET("api/TemplateWorkOrder/GetReturnById")
    Call<List<WorkOrder>> getReturnedWorkOrders(@Header("Authorization") String authHeader,
                                                @Query("service") int service);

    /**
     * Creation POSTs the whole WorkOrder and discards the reply, so the caller gets nothing back
     * but the HTTP status.
     */
    @POST("api/TemplateWorkOrder/InsertWorkOrder")
    Call<Void> submitWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String headerContentType,
                               @Body WorkOrder workOrder);

    /**
     * No id appears in the path, so any link to an existing order travels inside the WorkOrder
     * body.
     */
    @PUT("api/TemplateWorkOrder/UpdateMyWorkOrder")
    Call<Void> updateWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String headerContentType,
                               @Body WorkOrder workOrder);

    /**
     * Takes the work order id as a String, unlike the int inspection ids; Retrofit URL-encodes it
     * into the path.
     */
    @GET("api/TemplateWorkOrder/GetDetails/{id}")
    Call<WorkOrder> getWorkOrderDetails(@Header("Authorization") String authHeader,
                                        @Path("id") String id);

    /**
     * startWorkOrder, cancelWorkOrder, sendBackWorkOrder and rejectWorkOrder send a
     * WorkOrderChangedStatus instead of a full WorkOrder, so only the path sets which change is
     * requested.
     */
    @PUT("api/TemplateWorkOrder/MoveToInprogress")
    Call<Void> startWorkOrder(@Header("Authorization") String authHeader,
                              @Header("Content-Type") String headerContentType,
                              @Body WorkOrderChangedStatus workOrder);

    /**
     * Shares its body type with startWorkOrder, so only the CancelWorkOrder path tells this
     * request apart from MoveToInprogress.
     */
    @PUT("api/TemplateWorkOrder/CancelWorkOrder")
    Call<Void> cancelWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String headerContentType,
                               @Body WorkOrderChangedStatus workOrder);

    /**
     * submitINPWorkOrder PUTs the full WorkOrder to CompleteWorkOrder, so the whole order, not
     * just a status, is sent at completion.
     */
    @PUT("api/TemplateWorkOrder/CompleteWorkOrder")
    Call<Void> submitINPWorkOrder(@Header("Authorization") String authHeader,
                                  @Header("Content-Type") String headerContentType,
                                  @Body WorkOrder inspection);

    /**
     * Uses a third body type, WorkOrderAssignedStatus, different from both WorkOrder and
     * WorkOrderChangedStatus.
     */
    @PUT("api/TemplateWorkOrder/ReturnWorkOrder")
    Call<Void> returnWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String headerContentType,
                               @Body WorkOrderAssignedStatus assignedStatus);

    // Send Work Order details as Email
    @POST("api/TemplateWorkOrder/SendTemplateWOMails")
    Call<Void> sendWorkOrderAsEmail(@Header("Authorization") String authHeader,
                                    @Header("Content-Type") String headerContentType,
                                    @Body SendWorkOrderEmails inspectionMails);

    /**
     * ReSubmitWorkOrder, ReviewWorkOrder and the two V2 calls below all PUT a full WorkOrder and
     * discard the reply.
     */
    @PUT("api/TemplateWorkOrder/ReSubmitWorkOrder")
    Call<Void> submitReturned(@Header("Authorization") String authHeader,
                              @Header("Content-Type") String headerContentType,
                              @Body WorkOrder inspection);

    @PUT("api/TemplateWorkOrder/ReviewWorkOrder")
    Call<Void> submitReviewer(@Header("Authorization") String authHeader,
                              @Header("Content-Type") String headerContentType,
                              @Body WorkOrder inspection);

    /**
     * The path is ApprovalReviewWorkOrder, so the path, not the name sendBackWorkOrder, fixes
     * which server action the request reaches.
     */
    @PUT("api/TemplateWorkOrder/ApprovalReviewWorkOrder")
    Call<Void> sendBackWorkOrder(@Header("Authorization") String authHeader,
                                 @Header("Content-Type") String headerContentType,
                                 @Body WorkOrderChangedStatus workOrder);

    /**
     * Sends only a WorkOrderChangedStatus, while approveWorkOrder below sends the full WorkOrder.
     */
    @PUT("api/TemplateWorkOrder/RejectWorkOrder")
    Call<Void> rejectWorkOrder(@Header("Authorization") String authHeader,
                               @Header("Content-Type") String headerContentType,
                               @Body WorkOrderChangedStatus workOrder);

    /**
     * V2 is a literal path segment; approving PUTs the full WorkOrder and keeps no reply body.
     */
    @PUT("api/TemplateWorkOrder/V2/ApproveWorkOrder")
    Call<Void> approveWorkOrder(@Header("Authorization") String authHeader,
                                @Header("Content-Type") String headerContentType,
                                @Body WorkOrder workOrder);

    /**
     * Also under V2, it PUTs a full WorkOrder to ReviewerReAssign.
     */
    @PUT("api/TemplateWorkOrder/V2/ReviewerReAssign")
    Call<Void> submitReassigned(@Header("Authorization") String authHeader,
                                @Header("Content-Type") String headerContentType,
                                @Body WorkOrder inspection);

    // To Get List of Work Order Categories
    @GET("api/WOCategories")
    Call<List<WorkOrderCategories>> getCategories(@Header("Authorization") String authHeader);

    // To Get List of User Departments
    @GET("api/User/GetUserDepartments")
    Call<List<WorkOrderDepartments>> getDepartments(@Header("Authorization") String authHeader);

    // To Get Status activity
    @GET("api/TemplateWorkOrder/GetStatusActivity/{id}")
    Call<List<WorkOrderStatusActivity>> getWorkOrderStatus(@Header("Authorization") String
                                                                   authHeader,
                                                           @Path("id") String id);

    //------------------------ End All WORK ORDER APIs ------------------------------------//

}
