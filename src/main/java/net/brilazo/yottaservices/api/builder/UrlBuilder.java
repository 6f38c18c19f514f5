package net.brilazo.yottaservices.api.builder;

import java.util.Locale;

public class UrlBuilder {

    private static String getBaseUrl() {
        return String.format("%s/api/", getDomainUrl());
    }

    public static String getAllProjectsUrl() {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetActiveList", getBaseUrl());
    }

    public static String getProjectByIdUrl(String id) {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetSingle/%s", getBaseUrl(), id);
    }

    private static String getDomainUrl() {
        String FINAL_URL = "https://webapiportal.yottaservices.com";
        return FINAL_URL;
    }
}
