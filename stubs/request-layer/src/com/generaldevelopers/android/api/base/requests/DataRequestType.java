/*
 * Stand-in for the old request layer's DataRequestType (com.generaldevelopers.android.api.base),
 * compiled with the app. Marker for the enums that name what a builder should send.
 */
package com.generaldevelopers.android.api.base.requests;

public interface DataRequestType {
}
