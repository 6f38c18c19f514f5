/*
 * Turns each inspection request into an HTTP call. execute reads the request's requestType as an
 * InspectionRequestType and casts the request to the matching subclass. The chosen private method
 * then sets responseHandler to this builder, fills in headers, URL and entity, and calls get, post
 * or put inherited from YottaBaseBuilder. Reads send only the authorisation header and no body.
 * Most writes add a JSON Content-Type header and a Gson-serialised body. URLs come from
 * UrlBuilder: list calls are keyed by getServiceInUse(context), single-item calls by inspectionId.
 */
package net.brilazo.yottaservices.inspection.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.api.builder.UrlBuilder;
import net.brilazo.yottaservices.api.builder.YottaBaseBuilder;
import net.brilazo.yottaservices.inspection.api.request.AllInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.ApproveInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.ApprovedInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.DeleteInsectionRequest;
import net.brilazo.yottaservices.inspection.api.request.GetInsectionDetailsRequest;
import net.brilazo.yottaservices.inspection.api.request.GetInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.InProgressInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.NewInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.PendingInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.ReInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.RejectInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.ReturnInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.SendInspectionEmailRequest;
import net.brilazo.yottaservices.inspection.api.request.SubmitInspectionRequest;
import net.brilazo.yottaservices.inspection.api.request.SubmittedInspectionRequest;
import net.brilazo.yottaservices.utils.YLog;

public class InspectionBuilder<T> extends YottaBaseBuilder<T> {

    /**
     * Takes a reflected Type for generic results such as lists, passing it with the listener to
     * YottaBaseBuilder.
     */
    public InspectionBuilder(OnRequestListener delegate, Type type) {
        super(delegate, type);
    }

    /**
     * Takes a plain Class for non-generic results.
     */
    public InspectionBuilder(OnRequestListener delegate, Class<T> clazz) {
        super(delegate, clazz);
    }

    @Override
    public void execute(AbstractDataRequest dataRequest) {
        // The cast throws ClassCastException if requestType belongs to another enum, and a null
        // requestType makes the switch throw NullPointerException. Each of the 18 constants has
        // its own case. Each case casts the request too, so its class must match the constant; for
        // example SAVE_INSPECTION and UPDATE_SITE both expect a SubmitInspectionRequest.
        InspectionRequestType inspectionRequestType = (InspectionRequestType) dataRequest.requestType;
        switch (inspectionRequestType) {
            case GET_ALL_INSPECTIONS:
                getAllInspections((AllInspectionRequest) dataRequest);
                break;
            case GET_INSPECTION_MODEL:
                getNewInspectionModel((NewInspectionRequest) dataRequest);
                break;
            case SUBMIT_INSPECTION:
                submitInspection((SubmitInspectionRequest) dataRequest);
                break;
            case GET_PENDING_INSPECTIONS:
                getPendingInspections((PendingInspectionRequest) dataRequest);
                break;
            case GET_INSPECTION:
                getSelectedInspection((GetInspectionRequest) dataRequest);
                break;
            case GET_SUBMITTED_INSPECTIONS:
                getSubmittedInspections((SubmittedInspectionRequest) dataRequest);
                break;
            case GET_APPROVED_INSPECTIONS:
                getApprovedInspections((ApprovedInspectionRequest) dataRequest);
                break;
            case GET_RE_INSPECTIONS:
                getReInspections((ReInspectionRequest) dataRequest);
                break;
            case APPROVE_INSPECTION:
                approveInspection((ApproveInspectionRequest) dataRequest);
                break;
            // RE_INSPECTION is served by rejectInspection, which takes a RejectInspectionRequest.
            case RE_INSPECTION:
                rejectInspection((RejectInspectionRequest) dataRequest);
                break;
            case SAVE_INSPECTION:
                saveInspectionToServer((SubmitInspectionRequest) dataRequest);
                break;
            case GET_IN_PROGRESSLIST:
                getInProgressInspections((InProgressInspectionRequest) dataRequest);
                break;
            case RETURN_INSPECTION:
                returnInspection((ReturnInspectionRequest) dataRequest);
                break;
            case UPDATE_SITE:
                updateSite((SubmitInspectionRequest) dataRequest);
                break;
            case GET_INSPECTION_DETAILS:
                getInspectionDetails((GetInsectionDetailsRequest) dataRequest);
                break;
            case DELETE_INSPECTION:
                deleteInspection((DeleteInsectionRequest) dataRequest);
                break;
            case SEND_EMAIL:
                sendInspectionEmail((SendInspectionEmailRequest) dataRequest);
                break;
            // SEND_EMAIL and SEND_FAILED_QUESTIONS take the same request class and body and differ
            // only in URL.
            case SEND_FAILED_QUESTIONS:
                sendFaildQuestions((SendInspectionEmailRequest) dataRequest);
                break;
        }
    }

    /**
     * Posts the request's inspection as JSON to the update-site-details URL.
     */
    private void updateSite(SubmitInspectionRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        // Only the first element of the authorisation header array is kept, followed by the JSON
        // Content-Type header.
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        // The builder itself handles the response, so results come back through the listener given
        // to the constructor.
        dataRequest.responseHandler = this;
        // toArray with a sized array returns a Header[] holding exactly the two headers.
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getUpdateSiteDetailsUrl();
        // Serialises only the inspection field; the rest of the request object is not sent.
        String json = new Gson().toJson(dataRequest.inspection);
        try {
            // trim drops leading and trailing whitespace. If building the UTF-8 entity throws, the
            // base builder's getRequestEntity is used instead, with the untrimmed JSON.
            dataRequest.entity = new StringEntity(json.trim(), "UTF-8");
        } catch (Exception e) {
            dataRequest.entity = getRequestEntity(json);
        }
        post(dataRequest);
    }

    /**
     * Posts the emailUsers list as JSON to the inspection email URL and logs the JSON body first.
     */
    private void sendInspectionEmail(SendInspectionEmailRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getSendEmailForInspections();
        String json = new Gson().toJson(dataRequest.emailUsers);
        YLog.d("Send Inspection", json);
        try {
            dataRequest.entity = new StringEntity(json.trim(), "UTF-8");
        } catch (Exception e) {
            dataRequest.entity = getRequestEntity(json);
        }
        post(dataRequest);
    }

    /**
     * Same body and headers as sendInspectionEmail, posted to the failed-questions URL.
     */
    private void sendFaildQuestions(SendInspectionEmailRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getSendFailedQuestionsUrl();
        String json = new Gson().toJson(dataRequest.emailUsers);
        YLog.d("Send Inspection", json);
        try {
            dataRequest.entity = new StringEntity(json.trim(), "UTF-8");
        } catch (Exception e) {
            dataRequest.entity = getRequestEntity(json);
        }
        post(dataRequest);
    }

    /**
     * Sends the delete as a PUT with no body to a URL built from inspectionId. The whole
     * authorisation header array is sent, with no Content-Type.
     */
    private void deleteInspection(DeleteInsectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.deleteInsecptionUrl(dataRequest.inspectionId);
        dataRequest.entity = null;
        put(dataRequest);
    }

    /**
     * GET with no body for one inspection's activity details, keyed by inspectionId.
     */
    private void getInspectionDetails(GetInsectionDetailsRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getInspectionActivityDetailsUrl(dataRequest.inspectionId);
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Posts the inspection as JSON to the submit URL, in the same way as updateSite.
     */
    private void submitInspection(SubmitInspectionRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getSubmitInspectionUrl();
        String json = new Gson().toJson(dataRequest.inspection);
        try {
            dataRequest.entity = new StringEntity(json.trim(), "UTF-8");
        } catch (Exception e) {
            dataRequest.entity = getRequestEntity(json);
        }
        post(dataRequest);
    }

    /**
     * SAVE_INSPECTION posts the same JSON body as submitInspection, but to the update-inspection
     * URL.
     */
    private void saveInspectionToServer(SubmitInspectionRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getUpdateInspectionUrl();
        String json = new Gson().toJson(dataRequest.inspection);
        try {
            dataRequest.entity = new StringEntity(json.trim(), "UTF-8");
        } catch (Exception e) {
            dataRequest.entity = getRequestEntity(json);
        }
        post(dataRequest);
    }

    /**
     * Fetches a new inspection model with GET; the URL depends on the service in use for this
     * context.
     */
    private void getNewInspectionModel(NewInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        // getServiceInUse reads the service from the request's context, so the same request type
        // hits different URLs for different services.
        dataRequest.URL = UrlBuilder.getInspectionModelUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * The list fetches below share one shape: authorisation headers, no entity and a GET to a
     * per-service URL from UrlBuilder.
     */
    private void getAllInspections(AllInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getAllInspectionsUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    private void getPendingInspections(PendingInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getPendingApprovalInspectionsUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Unlike the list calls, this GET is keyed by inspectionId rather than by service.
     */
    private void getSelectedInspection(GetInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getInspectionUrl(dataRequest.inspectionId);
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Per-service GET for submitted inspections.
     */
    private void getSubmittedInspections(SubmittedInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getSubmittedInspectionsUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Per-service GET for approved inspections.
     */
    private void getApprovedInspections(ApprovedInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getApprovedInspectionsUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Per-service GET for re-inspections.
     */
    private void getReInspections(ReInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getReInspectionsUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Per-service GET for inspections still in progress.
     */
    private void getInProgressInspections(InProgressInspectionRequest dataRequest) {
        dataRequest.responseHandler = this;
        dataRequest.headers = getAuthorisationHeader(dataRequest.context);
        dataRequest.URL = UrlBuilder.getInprogressInspectionsUrl(getServiceInUse(dataRequest.context));
        dataRequest.entity = null;
        get(dataRequest);
    }

    /**
     * Posts the inspection as JSON to the approve URL, with the same StringEntity fallback as
     * submitInspection.
     */
    private void approveInspection(ApproveInspectionRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getApproveInspectionUrl();
        String json = new Gson().toJson(dataRequest.inspection);
        try {
            dataRequest.entity = new StringEntity(json.trim(), "UTF-8");
        } catch (Exception e) {
            dataRequest.entity = getRequestEntity(json);
        }
        post(dataRequest);
    }

    /**
     * Posts inspectionState rather than inspection to the inspection activity URL. The body comes
     * straight from getRequestEntity, without the StringEntity attempt.
     */
    private void rejectInspection(RejectInspectionRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getInspectionActivityUrl();
        String json = new Gson().toJson(dataRequest.inspectionState);
        dataRequest.entity = getRequestEntity(json);
        post(dataRequest);
    }

    /**
     * Sends inspectionState as a PUT to the return URL and logs the JSON body before sending.
     */
    private void returnInspection(ReturnInspectionRequest dataRequest) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(dataRequest.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        dataRequest.responseHandler = this;
        dataRequest.headers = headerList.toArray(new Header[headerList.size()]);
        dataRequest.URL = UrlBuilder.getReturnInspectionUrl();
        String json = new Gson().toJson(dataRequest.inspectionState);
        YLog.d("Submitted Json", json);
        dataRequest.entity = getRequestEntity(json);
        put(dataRequest);
    }

    /**
     * Implementing DataRequestType lets these constants be stored in a request's requestType,
     * where execute reads them back.
     */
    public enum InspectionRequestType implements DataRequestType {
        GET_ALL_INSPECTIONS,
        GET_INSPECTION_MODEL,
        SUBMIT_INSPECTION,
        GET_PENDING_INSPECTIONS,
        GET_INSPECTION,
        GET_INSPECTION_DETAILS,
        GET_APPROVED_INSPECTIONS,
        GET_SUBMITTED_INSPECTIONS,
        GET_RE_INSPECTIONS,
        GET_IN_PROGRESSLIST,
        APPROVE_INSPECTION,
        RE_INSPECTION,
        SAVE_INSPECTION,
        RETURN_INSPECTION,
        DELETE_INSPECTION,
        SEND_EMAIL,
        SEND_FAILED_QUESTIONS,
        UPDATE_SITE
    }
}
