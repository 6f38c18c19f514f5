package net.brilazo.yottaservices.api;

public class APIUtils {
    private APIUtils() {}

    public static APIService getAPIService() {
        return RetrofitClient.getClient(getBaseUrl()).create(APIService.class);
    }

    /**
     * APIService paths lack a leading slash and resolve under this host. The system property
     * yotta.api.url points the app at another server (e.g. http://127.0.0.1:8480).
     */
    static String getBaseUrl() {
        return System.getProperty("yotta.api.url", "https://webapiportal.example");
    }
}
