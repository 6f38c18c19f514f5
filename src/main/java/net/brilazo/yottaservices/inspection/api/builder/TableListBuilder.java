/*
 * Builds authorised GET requests for the table list and the measurement list. execute casts the
 * request's requestType to TableListRequestType and the request to AllTableListRequest, then one
 * private method fills that request. Each sets this builder as the response handler, adds
 * authorisation headers from the request's context, takes its URL from UrlBuilder and clears the
 * body before handing the request to the inherited get.
 */
package net.brilazo.yottaservices.inspection.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import java.lang.reflect.Type;

import net.brilazo.yottaservices.api.builder.UrlBuilder;
import net.brilazo.yottaservices.api.builder.YottaBaseBuilder;
import net.brilazo.yottaservices.inspection.api.request.AllTableListRequest;

/**
 * The Builder for table list and measurement service requests.
 * <p/>
 * Request types other than {@link TableListRequestType} values are ignored.
 */
public class TableListBuilder<T> extends YottaBaseBuilder<T> {

    public TableListBuilder(OnRequestListener responseListener, Class clazz) {
        super(responseListener, clazz);
    }

    public TableListBuilder(OnRequestListener responseListener, Type type) {
        super(responseListener, type);
    }


    @Override
    public void execute(AbstractDataRequest request) {
        // Both cases cast to AllTableListRequest, so either request type has to arrive in that
        // class.
        switch ((TableListRequestType) request.requestType) {
            case GET_ALL_LIST_ITEMS:
                this.getAllTableList((AllTableListRequest) request);
                break;
            case GET_ALL_MEASUREMENTS:
                this.getAllMesasurementsList((AllTableListRequest) request);
            default:
                break;
        }
    }


    /**
     * Sets every field that get relies on before calling it, so replies come back to this builder.
     */
    private void getAllTableList(AllTableListRequest request) {
        request.responseHandler = this;
        request.headers = this.getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllTablesListUrl();
        // Clearing the entity means a reused request object never sends an old body with the GET.
        request.entity = null;
        this.get(request);
    }

    /**
     * Same steps as getAllTableList; only the URL differs.
     */
    private void getAllMesasurementsList(AllTableListRequest request) {
        request.responseHandler = this;
        request.headers = this.getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllMeasurmentsUrl();
        request.entity = null;
        this.get(request);
    }


    public enum TableListRequestType implements DataRequestType {
        GET_ALL_LIST_ITEMS,
        GET_ALL_MEASUREMENTS
    }


}
