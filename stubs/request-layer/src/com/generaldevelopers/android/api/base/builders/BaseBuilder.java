/*
 * Stand-in for the old request layer's base builder (com.generaldevelopers.android.api.base),
 * compiled with the app. A builder fills in a request (see AbstractDataRequest) in execute, sends
 * it with get/post/put through android-async-http, and, being the request's response handler,
 * parses the answer with Gson into the type it was made for and calls back its OnRequestListener.
 * Make a builder on a thread with a Looper (the main thread): the callbacks run there.
 */
package com.generaldevelopers.android.api.base.builders;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

public abstract class BaseBuilder<T> extends TextHttpResponseHandler {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    protected final OnRequestListener delegate;
    private final Type type;

    public BaseBuilder(OnRequestListener delegate, Type type) {
        this.delegate = delegate;
        this.type = type;
    }

    public BaseBuilder(OnRequestListener delegate, Class<T> clazz) {
        this(delegate, (Type) clazz);
    }

    /** Fills in the request for its requestType and sends it. */
    public abstract void execute(AbstractDataRequest request);

    /** Tells the listener the request was not sent. */
    public void notifyFailure(String message) {
        delegate.onRequestFail(message);
    }

    /** A UTF-8 JSON body. */
    protected HttpEntity getRequestEntity(String json) {
        return new StringEntity(json, ContentType.APPLICATION_JSON);
    }

    protected void get(AbstractDataRequest request) {
        client.get(request.context, request.URL, request.headers, null, request.responseHandler);
    }

    protected void post(AbstractDataRequest request) {
        client.post(request.context, request.URL, request.headers, request.entity, null, request.responseHandler);
    }

    protected void put(AbstractDataRequest request) {
        client.put(request.context, request.URL, request.headers, request.entity, null, request.responseHandler);
    }

    @Override
    public void onStart() {
        delegate.onRequestStart();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        DataResult<T> result = new DataResult<>();
        result.successful = true;
        result.statusCode = statusCode;
        if (responseString != null && !responseString.trim().isEmpty()) {
            Object parsed;
            try {
                parsed = new Gson().fromJson(responseString, type);
            } catch (RuntimeException e) {
                delegate.onRequestFail(e.getMessage());
                return;
            }
            if (parsed instanceof List) {
                result.entities = (List<T>) parsed;
            } else {
                result.entity = (T) parsed;
            }
        }
        delegate.onRequestResult(result);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Status 0: no answer at all (no connection, timeout).
        if (statusCode == 0) {
            delegate.onRequestFail(throwable != null ? throwable.getMessage() : null);
            return;
        }
        DataResult<T> result = new DataResult<>();
        result.successful = false;
        result.statusCode = statusCode;
        result.message = readMessage(responseString);
        if (statusCode == 401) {
            delegate.onRequestUnAuthorized(result);
        } else {
            delegate.onRequestFail(result);
        }
    }

    /** The "message" of a JSON error body, else the body itself. */
    private static String readMessage(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")) {
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
        }
        return body;
    }
}
