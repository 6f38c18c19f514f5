/*
 * Builds the absolute URLs of the backend's REST endpoints. Each public method joins the API base,
 * which is the domain from getDomainUrl followed by /api/, with a fixed resource path. Some
 * methods then append one id or service type as the last path segment. Nothing is cached: the base
 * is recomputed on every call, so a change to the system property applies to the next URL built.
 */
package net.brilazo.yottaservices.api.builder;

import java.util.Locale;

public class UrlBuilder {

    /**
     * Example: the property set to X/ gives domain X and base X/api/. Every endpoint path is
     * therefore appended with no leading slash of its own.
     */
    private static String getBaseUrl() {
        return String.format("%s/api/", getDomainUrl());
    }

    public static String getAllProjectsUrl() {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetActiveList", getBaseUrl());
    }

    /**
     * The id is inserted exactly as given, with no URL encoding, so it must already be a valid
     * path segment.
     */
    public static String getProjectByIdUrl(String id) {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetSingle/%s", getBaseUrl(), id);
    }

    public static String getUpdateSiteDetailsUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/UpdateSiteDetails", getBaseUrl());
    }

    public static String getSendEmailForInspections() {
        return String.format(Locale.ENGLISH, "%sInspections/SendInspectionMails", getBaseUrl());
    }

    public static String getSendFailedQuestionsUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/SendFailedQuestionMails", getBaseUrl());
    }

    /**
     * Example: inspectionId 42 gives <base>Inspections/Delete/42. Locale.ENGLISH keeps the %d
     * digits in ASCII whatever the device's default locale is; in formats with only %s it has no
     * visible effect.
     */
    public static String deleteInsecptionUrl(int inspectionId) {
        return String.format(Locale.ENGLISH, "%sInspections/Delete/%d", getBaseUrl(), inspectionId);
    }

    /**
     * Uses the same path as getInspectionActivityUrl, with the string id added as one more
     * segment.
     */
    public static String getInspectionActivityDetailsUrl(String inspectionId) {
        return String.format(Locale.ENGLISH, "%sInspectionActivity/%s", getBaseUrl(), inspectionId);
    }

    public static String getSubmitInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/InsertInspection", getBaseUrl());
    }

    public static String getUpdateInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/UpdateInspection", getBaseUrl());
    }

    /**
     * The service type is an int that becomes the last path segment. The other list endpoints
     * below that take serviceType follow the same pattern.
     */
    public static String getInspectionModelUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sAccountInspectionModels/V2/GetActiveAccountInspectionModels/%d", getBaseUrl(), serviceType);
    }

    public static String getAllInspectionsUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sInspections/Get/%d", getBaseUrl(), serviceType);
    }

    public static String getPendingApprovalInspectionsUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sInspections/GetPendingApprovals/%d", getBaseUrl(), serviceType);
    }

    public static String getInspectionUrl(int inspectionId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetInspectionDetails/%d", getBaseUrl(), inspectionId);
    }

    public static String getSubmittedInspectionsUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sInspections/GetSubmittedListByUserId/%d", getBaseUrl(), serviceType);
    }

    public static String getApprovedInspectionsUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sInspections/GetApprovalsByUserId/%d", getBaseUrl(), serviceType);
    }

    public static String getReInspectionsUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sInspections/GetReInspections/%d", getBaseUrl(), serviceType);
    }

    public static String getInprogressInspectionsUrl(int serviceType) {
        return String.format(Locale.ENGLISH, "%sInspections/GetInProgressListByUserId/%d", getBaseUrl(), serviceType);
    }

    public static String getApproveInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/ApproveInspection", getBaseUrl());
    }

    public static String getInspectionActivityUrl() {
        return String.format(Locale.ENGLISH, "%sInspectionActivity", getBaseUrl());
    }

    public static String getReturnInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/SendBackInspection", getBaseUrl());
    }

    public static String getAllTablesListUrl() {
        return String.format(Locale.ENGLISH, "%sItemsList/GetAllWithCategory", getBaseUrl());
    }

    public static String getAllMeasurmentsUrl() {
        return String.format(Locale.ENGLISH, "%sItemTypes", getBaseUrl());
    }

    public static String getStartWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/MoveToInprogress", getBaseUrl());
    }

    /**
     * The host is the "yotta.api.url" system property when set (a trailing slash is dropped),
     * else the given URL.
     */
    private static String getDomainUrl() {
        String FINAL_URL = "https://webapiportal.yottaservices.com";
        String url = System.getProperty("yotta.api.url", FINAL_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
