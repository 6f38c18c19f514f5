package net.brilazo.yottaservices.api.builder;

import android.content.Context;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;

import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.utils.PrefManager;
import net.brilazo.yottaservices.utils.Utils;

/**
 * Base of the app's old-layer builders: adds the app's authorisation header and service code to
 * the request layer's builder, which sends the request and calls back the listener.
 */
public abstract class YottaBaseBuilder<T> extends BaseBuilder<T> {

    public YottaBaseBuilder(OnRequestListener delegate, Type type) {
        super(delegate, type);
    }

    public YottaBaseBuilder(OnRequestListener delegate, Class<T> clazz) {
        super(delegate, clazz);
    }

    /**
     * The "Authorization: bearer <token>" header with the token stored at login.
     */
    protected Header[] getAuthorisationHeader(Context context) {
        return new Header[]{new BasicHeader("Authorization", Utils.getTokenString(context))};
    }

    /**
     * The API's service code for the stored service: 1 for inspections and templated work orders,
     * 2 for projects and project inspections, 0 otherwise (as BaseFragment.getServiceInUse).
     */
    protected int getServiceInUse(Context context) {
        int id = PrefManager.getInt(context, "SERVICE_IN_USE", 0);
        if (id == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()
                || id == YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
            return 1;
        if (id == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()
                || id == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex())
            return 2;
        return 0;
    }
}
