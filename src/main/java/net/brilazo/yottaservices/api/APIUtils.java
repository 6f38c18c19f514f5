package net.brilazo.yottaservices.api;

public class APIUtils {
    private APIUtils() {}

    public static APIService getAPIService() {
        return RetrofitClient.getClient(getBaseUrl()).create(APIService.class);
    }

    /**
     * APIService paths lack a leading slash and resolve under this host.
     */
    static String getBaseUrl() {
        return "https://webapiportal.example";
    }
}
