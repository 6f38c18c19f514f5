/*
 * Prepares and sends work order activity requests. execute reads the request's type, and for START
 * it sets this builder as the response handler, adds the headers, URL and JSON body to the
 * request, and passes the request to put.
 */
package net.brilazo.yottaservices.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import net.brilazo.yottaservices.api.builder.UrlBuilder;
import net.brilazo.yottaservices.api.builder.YottaBaseBuilder;
import net.brilazo.yottaservices.templatewo.api.request.StartWorkOrderRequest;

/**
 * Builder for work order activity requests. START puts the request's status change to
 * MoveToInprogress.
 */
public class WOActivityBuilder<T> extends YottaBaseBuilder<T> {

    public WOActivityBuilder(OnRequestListener delegate, Class<T> clazz) {
        super(delegate, clazz);
    }

    @Override
    public void execute(AbstractDataRequest dataRequest) {
        // requestType must be a WOActivityType, otherwise the cast throws ClassCastException; only
        // START has a case, so any other value does nothing.
        switch ((WOActivityType) dataRequest.requestType) {
            case START:
                startWorkOrder((StartWorkOrderRequest) dataRequest);
                break;
        }
    }

    private void startWorkOrder(StartWorkOrderRequest dataRequest) {
        // The builder itself receives the response for this request.
        dataRequest.responseHandler = this;
        // Only the first authorisation header is kept, followed by a JSON content type that
        // matches the body built below.
        dataRequest.headers = new Header[]{getAuthorisationHeader(dataRequest.context)[0],
                new BasicHeader("Content-Type", "application/json")};
        dataRequest.URL = UrlBuilder.getStartWorkOrderUrl();
        // Only the request's status field is serialised into the body, not the whole request
        // object.
        dataRequest.entity = getRequestEntity(new Gson().toJson(dataRequest.status));
        put(dataRequest);
    }

    /**
     * The request types this builder accepts in execute.
     */
    public enum WOActivityType implements DataRequestType {
        START
    }
}
