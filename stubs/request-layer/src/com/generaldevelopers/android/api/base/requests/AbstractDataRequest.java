/*
 * Stand-in for the old request layer's AbstractDataRequest (com.generaldevelopers.android.api.base),
 * compiled with the app. A request carries what its builder needs (context, type) and what the
 * builder fills in before sending it (URL, headers, body, response handler).
 */
package com.generaldevelopers.android.api.base.requests;

import android.content.Context;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

public abstract class AbstractDataRequest {
    public Context context;
    public DataRequestType requestType;
    public BaseBuilder<?> requestDelegate;
    public ResponseHandlerInterface responseHandler;
    public Header[] headers;
    public String URL;
    public HttpEntity entity;

    public AbstractDataRequest() {
    }
}
