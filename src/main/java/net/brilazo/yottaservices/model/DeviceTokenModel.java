/*
 * Pairs a device token string with a numeric platform id.
 */
package net.brilazo.yottaservices.model;

public class DeviceTokenModel {

    public String deviceToken;
    public int platformId;

}
