/*
 * Database entity holding an application's id and name together with an access key, secret key and
 * bucket name.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.db.DbEntity;

public class ApplicationEssentials implements DbEntity<Object> {
    public int applicationEssentialId;
    public int applicationId;
    public String applicationName;
    public String awsAccessKey;
    public String awsSecretKey;
    public String bucketName;
}
