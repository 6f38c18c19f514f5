/*
 * Stand-in for the app's web API (the paths of api/APIService.java and of the old layer's
 * api/builder/UrlBuilder.java), own code written from the app's callers. A JDK HttpServer on
 * loopback with a route table; its data (users, profile, essentials, lists, ...) is read from a
 * plain JSON file (stubs/yotta-api/data.json) and kept in memory, where the calls change it.
 * Test-side code only: plain Java + Gson, no Android classes.
 */
package yottastub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YottaApiServer {

    /** Data file, relative to the project folder; the system property yotta.api.data overrides it. */
    public static final String DEFAULT_DATA = "stubs/yotta-api/data.json";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String DENIED = "Authorization has been denied for this request.";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final JsonObject db;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private YottaApiServer(JsonObject db, int port) throws IOException {
        this.db = db;
        defineRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "yotta-api");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) over a copy of the data file. */
    public static YottaApiServer start(int port, Path dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new YottaApiServer(JsonParser.parseReader(in).getAsJsonObject(), port);
        }
    }

    public static YottaApiServer start(int port) throws IOException {
        return start(port, dataFile());
    }

    public static Path dataFile() {
        return Paths.get(System.getProperty("yotta.api.data", DEFAULT_DATA));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, without a trailing slash, as APIUtils.getBaseUrl() and UrlBuilder take it. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The bucket that the essentials name; the S3 stand-in must hold it. */
    public String bucketName() {
        synchronized (db) {
            return str(db.getAsJsonObject("essentials"), "bucketName");
        }
    }

    /** S3 keys of the files that the data's project attachments name (the URL part after the bucket). */
    public List<String> attachmentKeys() {
        List<String> keys = new ArrayList<>();
        synchronized (db) {
            String marker = "/" + bucketName() + "/";
            for (String section : new String[]{"projects", "projectInspections"}) {
                for (JsonObject project : list(section)) {
                    for (JsonObject a : objects(project.getAsJsonArray("attachments"))) {
                        String url = str(a, "uploadedAttachment");
                        if (url.contains(marker)) {
                            keys.add(url.substring(url.indexOf(marker) + marker.length()));
                        }
                    }
                }
            }
        }
        return keys;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("yotta.api.port", "8480"));
        YottaApiServer server = start(port);
        System.out.println("yotta-api stand-in on " + server.url() + "  (data " + dataFile().toAbsolutePath() + ")");
    }

    // ------------------------------------------------------------------ routes

    private void defineRoutes() {
        // login
        open("POST", "TOKEN", this::token);
        open("PUT", "api/User/ForgotPassword", this::forgotPassword);
        auth("PUT", "api/User/ChangePassword", this::changePassword);
        auth("POST", "api/UserDevices/AddUserDevice", r -> userDevice(r, true));
        auth("PUT", "api/UserDevices/InactivateUserDevice", r -> userDevice(r, false));

        // user profile
        auth("GET", "api/User/GetApplicationEssentials", r -> json(db.get("essentials")));
        auth("GET", "api/User/GetUserProfile", this::profile);
        auth("PUT", "api/User/UpdateUserProfile", this::updateProfile);
        auth("GET", "api/User/GetAllAccountUserEmails", this::accountEmails);
        auth("POST", "api/User/SaveUserGeofence", this::saveTimeSlots);
        auth("GET", "api/User/GetUserDepartments", this::departments);
        auth("GET", "api/User/GetTechniciansBySiteId/{id}", this::technicians);

        // lookups
        auth("GET", "api/Zone/GetActiveZones", r -> json(array("zones")));
        auth("GET", "api/Site/GetActiveSites", r -> json(filter(list("sites"), s -> !isFalse(s.get("isActive")))));
        auth("GET", "api/EmailGroups/GetGroupNames/{siteId}", r -> json(filter(list("emailGroups"),
                g -> str(g, "siteId").equals(r.arg(0)))));
        auth("GET", "api/ItemsList/GetAllWithCategory", this::items);
        auth("GET", "api/ItemTypes", r -> json(array("measurementTypes")));
        auth("GET", "api/WOCategories", r -> json(filter(list("categories"), c -> !isFalse(c.get("isActive")))));
        auth("GET", "api/AccountTemplates/GetAllActive", this::templates);
        auth("GET", "api/AccountInspectionModels/V2/GetActiveAccountInspectionModels/{serviceType}", r -> json(
                filter(list("inspectionModels"), m -> str(m, "serviceType").equals(r.arg(0)))));

        // projects (also the old layer's UrlBuilder paths) and project inspections
        auth("GET", "api/ProjectWorkOrder/GetActiveList", r -> json(activeProjects("projects")));
        auth("GET", "api/ProjectWorkOrder/GetSingle/{id}", r -> projectDetails("projects", "projectWorkOrderId",
                r.arg(0), "workOrders", "workOrders"));
        auth("GET", "api/ProjectInspections/GetActiveList", r -> json(activeProjects("projectInspections")));
        auth("GET", "api/ProjectInspections/GetSingle/{id}", r -> projectDetails("projectInspections",
                "projectInspectionId", r.arg(0), "inspections", "inspections"));

        // inspections
        auth("POST", "api/Inspections/InsertInspection", r -> saveInspection(r, "PENDING", "submitted"));
        auth("POST", "api/Inspections/UpdateInspection", r -> saveInspection(r, "IN_PROGRESS", "updated"));
        auth("POST", "api/Inspections/ApproveInspection", r -> saveInspection(r, "APPROVED", "approved"));
        auth("POST", "api/Inspections/UpdateSiteDetails", this::updateSite);
        auth("GET", "api/Inspections/Get/{serviceType}", r -> inspections(r, i -> true));
        auth("GET", "api/Inspections/GetPendingApprovals/{serviceType}", r -> inspections(r,
                i -> hasFlag(i, "PENDING") && inspectionRight(r, "pending")));
        auth("GET", "api/Inspections/GetApprovalsByUserId/{serviceType}", r -> inspections(r,
                i -> hasFlag(i, "APPROVED") && (isMine(r, i, "approvedBy") || isMine(r, i, "createdBy"))));
        auth("GET", "api/Inspections/GetSubmittedListByUserId/{serviceType}", r -> inspections(r,
                i -> (hasFlag(i, "OPEN") || hasFlag(i, "PENDING")) && isMine(r, i, "lastSubmittedBy")));
        auth("GET", "api/Inspections/GetInProgressListByUserId/{serviceType}", r -> inspections(r,
                i -> hasFlag(i, "IN_PROGRESS") && isMine(r, i, "createdBy")));
        auth("GET", "api/Inspections/GetReInspections/{serviceType}", r -> inspections(r,
                i -> hasFlag(i, "REJECTED") && isMine(r, i, "createdBy")));
        auth("GET", "api/Inspections/GetInspectionDetails/{id}", r -> {
            JsonObject i = find("inspections", "inspectionId", r.arg(0));
            return i == null ? error(404, "Inspection " + r.arg(0) + " was not found.")
                    : json(withQuestions(i, "accountQuestionCategories", "inspectionModels", "accountInspectionModelId"));
        });
        auth("POST", "api/InspectionActivity", r -> inspectionMove(r, "REJECTED"));
        auth("PUT", "api/Inspections/SendBackInspection", r -> inspectionMove(r, "IN_PROGRESS"));
        auth("GET", "api/InspectionActivity/{id}", r -> json(filter(list("inspectionActivities"),
                a -> str(a, "inspectionId").equals(r.arg(0)))));
        auth("PUT", "api/Inspections/Delete/{id}", this::deleteInspection);
        auth("POST", "api/Inspections/SendInspectionMails", r -> inspectionMail(r, "inspection"));
        auth("POST", "api/Inspections/SendFailedQuestionMails", r -> inspectionMail(r, "failed questions"));

        // template work orders
        String wo = "api/TemplateWorkOrder/";
        auth("GET", wo + "GetAll", r -> workOrders(r, w -> !hasStatus(w, "DELETED")));
        auth("GET", wo + "GetApprovals", r -> workOrders(r,
                w -> (hasStatus(w, "OPEN") || hasStatus(w, "PENDING")) && woRight(r, "approve")));
        auth("GET", wo + "GetSubmittedById", r -> workOrders(r,
                w -> (hasStatus(w, "OPEN") || hasStatus(w, "PENDING")) && isMine(r, w, "submittedBy")));
        auth("GET", wo + "GetInProgress", r -> workOrders(r, w -> hasStatus(w, "INPROGRESS") && assignedToMe(r, w)));
        auth("GET", wo + "GetAssigned", r -> workOrders(r,
                w -> (hasStatus(w, "APPROVED") || hasStatus(w, "INPROGRESS")) && assignedToMe(r, w)));
        auth("GET", wo + "GetCompletedById", r -> workOrders(r,
                w -> hasStatus(w, "COMPLETED") && (assignedToMe(r, w) || isMine(r, w, "submittedBy"))));
        auth("GET", wo + "GetReviewalsById", r -> workOrders(r,
                w -> (hasStatus(w, "COMPLETED") || hasStatus(w, "REVIEWAL")) && woRight(r, "review")));
        auth("GET", wo + "GetReturnById", r -> workOrders(r,
                w -> hasStatus(w, "RETURNED") && (assignedToMe(r, w) || isMine(r, w, "submittedBy"))));
        auth("GET", wo + "GetClosedById", r -> workOrders(r,
                w -> (hasStatus(w, "CLOSED") || hasStatus(w, "CANCELLED") || hasStatus(w, "REJECTED"))
                        && (assignedToMe(r, w) || isMine(r, w, "submittedBy"))));
        auth("GET", wo + "GetDetails/{id}", r -> {
            JsonObject w = find("workOrders", "templateWorkOrderId", r.arg(0));
            return w == null ? error(404, "Work order " + r.arg(0) + " was not found.")
                    : json(withQuestions(w, "questionCategories", "templates", "accountTemplateId"));
        });
        auth("GET", wo + "GetStatusActivity/{id}", r -> json(filter(list("workOrderActivities"),
                a -> str(a, "templateWorkOrderId").equals(r.arg(0)))));
        auth("POST", wo + "InsertWorkOrder", this::insertWorkOrder);
        auth("PUT", wo + "UpdateMyWorkOrder", r -> workOrderMove(r, true, null));
        auth("PUT", wo + "CompleteWorkOrder", r -> workOrderMove(r, true, "COMPLETED"));
        auth("PUT", wo + "ReSubmitWorkOrder", r -> workOrderMove(r, true, "OPEN"));
        auth("PUT", wo + "ReviewWorkOrder", r -> workOrderMove(r, true, "CLOSED"));
        auth("PUT", wo + "V2/ApproveWorkOrder", r -> workOrderMove(r, true, "APPROVED"));
        auth("PUT", wo + "V2/ReviewerReAssign", r -> workOrderMove(r, true, "APPROVED"));
        auth("PUT", wo + "MoveToInprogress", r -> workOrderMove(r, false, "INPROGRESS"));
        auth("PUT", wo + "CancelWorkOrder", r -> workOrderMove(r, false, "CANCELLED"));
        auth("PUT", wo + "RejectWorkOrder", r -> workOrderMove(r, false, "REJECTED"));
        auth("PUT", wo + "ApprovalReviewWorkOrder", r -> workOrderMove(r, false, "INPROGRESS"));
        auth("PUT", wo + "ReturnWorkOrder", r -> workOrderMove(r, false, "RETURNED"));
        auth("POST", wo + "SendTemplateWOMails", this::workOrderMail);
    }

    // ------------------------------------------------------------------ login and user

    private Reply token(Request r) {
        Map<String, String> form = r.form();
        if (!"password".equals(form.get("grant_type"))) {
            return oauthError("unsupported_grant_type", "The grant type must be password.");
        }
        JsonObject user = userByName(form.get("username"));
        if (user == null || !str(user, "password").equals(form.get("password"))) {
            return oauthError("invalid_grant", "The user name or password is incorrect.");
        }
        long lifetime = db.getAsJsonObject("settings").get("tokenLifetimeSeconds").getAsLong();
        LocalDateTime issued = now();
        String token = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(str(user, "userName"), issued.plusSeconds(lifetime)));
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token);
        result.addProperty("token_type", "bearer");
        result.addProperty("userId", str(profileOf(user), "userId"));
        result.addProperty("userName", str(user, "userName"));
        // expires_in goes out here as a JSON string (the lifetime in seconds, written with
        // String.valueOf), while an OAuth 2 password-grant token response gives expires_in as a
        // JSON number.
        result.addProperty("expires_in", String.valueOf(lifetime));
        result.addProperty("features", str(user, "features"));
        result.addProperty("tokenIssued", DATE.format(issued));
        // the app reads the expiry as YottaConstants.LOGIN_DATEFORMAT ("E, dd MMM yyyy HH:mm:ss Z")
        result.addProperty("tokenExpires", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                .format(issued.plusSeconds(lifetime).atOffset(ZoneOffset.UTC)));
        return json(result);
    }

    private Reply forgotPassword(Request r) {
        String email = str(r.body(), "email");
        for (JsonObject user : list("users")) {
            if (!email.isEmpty() && email.equalsIgnoreCase(str(profileOf(user), "email"))) {
                JsonObject reset = new JsonObject();
                reset.addProperty("userName", str(user, "userName"));
                reset.addProperty("email", email);
                reset.addProperty("requestedDate", DATE.format(now()));
                array("passwordResets").add(reset);
                return empty();
            }
        }
        return error(400, "No user is registered with the e-mail address " + email + ".");
    }

    private Reply changePassword(Request r) {
        JsonObject body = r.body();
        if (!str(r.user, "password").equals(str(body, "currentPassword"))) {
            return error(400, "The current password is incorrect.");
        }
        String password = str(body, "newPassword");
        if (password.isEmpty() || !password.equals(str(body, "confirmNewPassword"))) {
            return error(400, "The new password and its confirmation do not match.");
        }
        r.user.addProperty("password", password);
        return empty();
    }

    private Reply userDevice(Request r, boolean active) {
        JsonObject body = r.body();
        String deviceToken = str(body, "deviceToken");
        JsonObject device = null;
        for (JsonObject d : list("userDevices")) {
            if (str(d, "deviceToken").equals(deviceToken) && str(d, "userId").equals(r.userId())) {
                device = d;
            }
        }
        if (device == null) {
            if (!active) {
                return error(400, "The device is not registered for this user.");
            }
            device = new JsonObject();
            device.addProperty("userId", r.userIdInt());
            device.addProperty("deviceToken", deviceToken);
            array("userDevices").add(device);
        }
        device.add("platformId", body.get("platformId"));
        device.addProperty("isActive", active);
        device.addProperty("lastUpdatedDate", DATE.format(now()));
        return empty();
    }

    private Reply profile(Request r) {
        JsonObject profile = profileOf(r.user).deepCopy();
        profile.add("applicationEssentials", db.get("essentials"));
        return json(profile);
    }

    private static final Set<String> FIXED_PROFILE_FIELDS = Set.of("userId", "accountId", "roles",
            "inspectionRights", "pInsRights", "pwoRights", "workOrderRights", "templateWORights",
            "applicationEssentials", "literals", "localProfilePic", "localSignature");

    private Reply updateProfile(Request r) {
        JsonObject profile = profileOf(r.user);
        for (Map.Entry<String, JsonElement> e : r.body().entrySet()) {
            if (!FIXED_PROFILE_FIELDS.contains(e.getKey())) {
                profile.add(e.getKey(), e.getValue());
            }
        }
        profile.addProperty("lastUpdatedDate", DATE.format(now()));
        return json(baseResult("The profile was updated."));
    }

    private Reply accountEmails(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject user : list("users")) {
            JsonObject p = profileOf(user);
            JsonObject email = new JsonObject();
            email.add("email", p.get("email"));
            email.add("userId", p.get("userId"));
            email.addProperty("userName", str(user, "userName"));
            out.add(email);
        }
        return json(out);
    }

    private Reply saveTimeSlots(Request r) {
        JsonArray slots = r.bodyElement().getAsJsonArray();
        for (JsonElement e : slots) {
            JsonObject slot = e.getAsJsonObject();
            if (str(slot, "userId").isEmpty()) {
                slot.addProperty("userId", r.userId());
            }
            if (str(slot, "id").isEmpty()) {
                slot.addProperty("id", UUID.randomUUID().toString());
            }
            slot.addProperty("isDataSync", true);
            array("userTimeSlots").add(slot);
        }
        return json(baseResult(slots.size() + " time slot(s) saved."));
    }

    private Reply departments(Request r) {
        JsonArray mine = r.user.getAsJsonArray("departments");
        return json(filter(list("departments"), d -> mine != null && mine.contains(d.get("departmentId"))));
    }

    private Reply technicians(Request r) {
        String rights = r.service() == 2 ? "pwoRights" : "templateWORights";
        JsonArray out = new JsonArray();
        for (JsonObject user : list("users")) {
            JsonObject p = profileOf(user);
            JsonArray sites = user.getAsJsonArray("sites");
            boolean atSite = sites != null && sites.contains(new JsonPrimitive(r.arg(0)));
            if (atSite && right(p, rights, "assigned")) {
                JsonObject u = new JsonObject();
                for (String f : new String[]{"userId", "firstName", "middleName", "lastName", "phoneNumber",
                        "profilePicture", "accountId", "email", "defaultZoneId"}) {
                    u.add(f, p.get(f));
                }
                u.addProperty("userName", str(user, "userName"));
                u.addProperty("isActive", true);
                out.add(u);
            }
        }
        return json(out);
    }

    private Reply items(Request r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : list("itemCategories")) {
            if (isFalse(c.get("isActive"))) {
                continue;
            }
            JsonObject copy = c.deepCopy();
            copy.add("items", filter(objects(c.getAsJsonArray("items")), i -> !isFalse(i.get("isActive"))));
            out.add(copy);
        }
        return json(out);
    }

    private Reply templates(Request r) {
        String type = r.query("templateType");
        return json(filter(list("templates"), t -> !isFalse(t.get("isActive"))
                && (str(t, "templateType").isEmpty() ? "0" : str(t, "templateType")).equals(type)));
    }

    // ------------------------------------------------------------------ projects

    private JsonArray activeProjects(String section) {
        JsonArray closed = db.getAsJsonArray("closedProjectStatusIds");
        return filter(list(section), p -> !closed.contains(p.get("statusId")));
    }

    private Reply projectDetails(String section, String idField, String id, String childSection, String childField) {
        JsonObject project = find(section, idField, id);
        if (project == null) {
            return error(404, "Project " + id + " was not found.");
        }
        JsonObject copy = project.deepCopy();
        copy.add(childField, filter(list(childSection), c -> str(c, idField).equals(id)));
        if (!copy.has("attachments")) {
            copy.add("attachments", new JsonArray());
        }
        return json(copy);
    }

    // ------------------------------------------------------------------ inspections

    private Reply inspections(Request r, Predicate<JsonObject> which) {
        boolean projects = r.argInt(0) == 2;
        return json(filter(list("inspections"), i -> projects == !str(i, "projectInspectionId").isEmpty()
                && which.test(i)));
    }

    private Reply saveInspection(Request r, String flag, String verb) {
        JsonObject body = r.body();
        JsonObject stored = find("inspections", "inspectionId", str(body, "inspectionId"));
        int from = stored == null ? 0 : stored.get("flag").getAsInt();
        if (stored != null) {
            array("inspections").remove(stored);
            // the sent inspection replaces the stored one; who made and sent it stays unless given
            for (String owner : new String[]{"createdBy", "createdByName", "lastSubmittedBy", "submittedDate"}) {
                if (str(body, owner).isEmpty() || "0".equals(str(body, owner))) {
                    body.add(owner, stored.get(owner));
                }
            }
        } else {
            body.addProperty("inspectionId", nextId("inspections", "inspectionId"));
        }
        if (num(body, "createdBy") == 0) {
            body.addProperty("createdBy", r.userIdInt());
            body.addProperty("createdByName", fullName(profileOf(r.user)));
        }
        if ("APPROVED".equals(flag)) {
            body.addProperty("approvedBy", r.userIdInt());
            body.add("nextStep", JsonNull.INSTANCE);
        } else if ("PENDING".equals(flag)) {
            body.addProperty("lastSubmittedBy", r.userIdInt());
            body.addProperty("submittedDate", DATE.format(now()));
        }
        body.addProperty("flag", flagCode(flag));
        body.addProperty("isHavingFailedQuestions", !failedQuestions(body).isEmpty());
        body.addProperty("isSubmissionInProcess", false);
        body.addProperty("isLocal", false);
        body.addProperty("lastUpdatedDate", DATE.format(now()));
        array("inspections").add(body);
        inspectionActivity(r, body, from, flagCode(flag), str(body, "notes"));
        String message = String.format("Inspection %s %s.", str(body, "inspectionName"), verb);
        if ("IN_PROGRESS".equals(flag)) {
            JsonObject result = baseResult(message);
            result.add("data", body);
            return json(result);
        }
        return new Reply(200, "text/plain; charset=utf-8", message);
    }

    private Reply updateSite(Request r) {
        JsonObject body = r.body();
        JsonObject stored = find("inspections", "inspectionId", str(body, "inspectionId"));
        if (stored == null) {
            return error(404, "Inspection " + str(body, "inspectionId") + " was not found.");
        }
        for (String f : new String[]{"siteId", "site", "zoneId", "zone"}) {
            stored.add(f, body.get(f));
        }
        stored.addProperty("lastUpdatedDate", DATE.format(now()));
        return empty();
    }

    private Reply inspectionMove(Request r, String flag) {
        JsonObject body = r.body();
        JsonObject stored = find("inspections", "inspectionId", str(body, "inspectionId"));
        if (stored == null) {
            return error(404, "Inspection " + str(body, "inspectionId") + " was not found.");
        }
        int from = stored.get("flag").getAsInt();
        stored.addProperty("flag", flagCode(flag));
        stored.add("modelWorkFlowStepId", body.get("modelWorkFlowStepId"));
        stored.add("notes", body.get("notes"));
        stored.addProperty("lastUpdatedDate", DATE.format(now()));
        inspectionActivity(r, stored, from, flagCode(flag), str(body, "notes"));
        return empty();
    }

    private Reply deleteInspection(Request r) {
        JsonObject stored = find("inspections", "inspectionId", r.arg(0));
        if (stored == null) {
            return error(404, "Inspection " + r.arg(0) + " was not found.");
        }
        array("inspections").remove(stored);
        return empty();
    }

    private Reply inspectionMail(Request r, String what) {
        JsonObject body = r.body();
        JsonObject stored = find("inspections", "inspectionId", str(body, "inspectionId"));
        if (stored == null) {
            return error(404, "Inspection " + str(body, "inspectionId") + " was not found.");
        }
        JsonObject mail = mail(r, body, "Inspection " + str(stored, "inspectionName") + " (" + what + ")");
        mail.add("inspectionId", stored.get("inspectionId"));
        if (what.startsWith("failed")) {
            mail.add("failedQuestions", failedQuestions(stored));
        }
        int flag = stored.get("flag").getAsInt();
        inspectionActivity(r, stored, flag, flag, "E-mailed (" + what + ") to " + mail.get("recipients"));
        return empty();
    }

    /** The descriptions of the questions the inspector failed. */
    private static JsonArray failedQuestions(JsonObject inspection) {
        JsonArray failed = new JsonArray();
        JsonElement categories = inspection.get("accountQuestionCategories");
        for (JsonObject category : objects(categories != null && categories.isJsonArray() ? categories.getAsJsonArray() : null)) {
            for (JsonObject question : objects(category.getAsJsonArray("accountQuestions"))) {
                if (question.has("isFailedQuestion") && question.get("isFailedQuestion").getAsBoolean()) {
                    failed.add(str(question, "description"));
                }
            }
        }
        return failed;
    }

    private void inspectionActivity(Request r, JsonObject inspection, int from, int to, String notes) {
        JsonObject a = new JsonObject();
        a.addProperty("inspectionActivityId", nextId("inspectionActivities", "inspectionActivityId"));
        a.add("inspectionId", inspection.get("inspectionId"));
        a.addProperty("fromStatus", flagName(from));
        a.addProperty("toStatus", flagName(to));
        a.addProperty("notes", notes);
        a.addProperty("recordedBy", r.userIdInt());
        a.addProperty("recordedByName", fullName(profileOf(r.user)));
        a.addProperty("recordedDate", DATE.format(now()));
        array("inspectionActivities").add(a);
    }

    private boolean inspectionRight(Request r, String right) {
        return right(profileOf(r.user), r.argInt(0) == 2 ? "pInsRights" : "inspectionRights", right);
    }

    private boolean hasFlag(JsonObject inspection, String flag) {
        return num(inspection, "flag") == flagCode(flag);
    }

    private int flagCode(String flag) {
        return db.getAsJsonObject("inspectionFlags").get(flag).getAsInt();
    }

    private String flagName(int flag) {
        return codeName("inspectionFlags", flag, "NEW");
    }

    // ------------------------------------------------------------------ work orders

    /** Whole work orders, with their questions: the app keeps a technician's ones as its local copies. */
    private Reply workOrders(Request r, Predicate<JsonObject> which) {
        boolean projects = r.service() == 2;
        JsonArray orders = filter(list("workOrders"), w -> projects == !str(w, "projectWorkOrderId").isEmpty()
                && which.test(w));
        for (JsonObject w : objects(orders)) {
            withQuestions(w, "questionCategories", "templates", "accountTemplateId");
        }
        return json(orders);
    }

    private Reply insertWorkOrder(Request r) {
        JsonObject w = r.body();
        String id = String.valueOf(nextId("workOrders", "templateWorkOrderId"));
        w.addProperty("templateWorkOrderId", id);
        w.addProperty("workOrderNumber", String.format(Locale.ENGLISH, "WO-%05d", Integer.parseInt(id)));
        w.addProperty("submittedBy", r.userIdInt());
        w.addProperty("submittedByName", fullName(profileOf(r.user)));
        w.addProperty("submittedDate", DATE.format(now()));
        if (str(w, "requestedDate").isEmpty()) {
            w.addProperty("requestedDate", DATE.format(now()));
        }
        for (String list : new String[]{"attachments", "timeSlots", "technicians", "questionCategories"}) {
            if (!w.has(list) || w.get(list).isJsonNull()) {
                w.add(list, new JsonArray());
            }
        }
        for (JsonElement child : w.getAsJsonArray("attachments")) {
            child.getAsJsonObject().addProperty("templateWorkOrderId", id);
        }
        for (JsonElement child : w.getAsJsonArray("timeSlots")) {
            child.getAsJsonObject().addProperty("templateWorkOrderId", id);
        }
        w.remove("state");
        w.remove("media");
        w.addProperty("isLocal", false);
        w.addProperty("isWoInSubmission", false);
        w.addProperty("statusId", statusCode("OPEN"));
        array("workOrders").add(w);
        workOrderActivity(r, w, 0, statusCode("OPEN"), str(w, "notes"));
        return empty();
    }

    /** withBody: the body is a whole WorkOrder merged into the stored one; else a status-change body. */
    private Reply workOrderMove(Request r, boolean withBody, String status) {
        JsonObject body = r.body();
        JsonObject w = find("workOrders", "templateWorkOrderId", str(body, "templateWorkOrderId"));
        if (w == null) {
            return error(404, "Work order " + str(body, "templateWorkOrderId") + " was not found.");
        }
        int from = num(w, "statusId");
        if (withBody) {
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!Set.of("templateWorkOrderId", "workOrderNumber", "submittedBy", "submittedByName",
                        "submittedDate", "statusId", "state", "media", "isLocal", "isWoInSubmission").contains(e.getKey())) {
                    w.add(e.getKey(), e.getValue());
                }
            }
        } else {
            w.add("nextStepId", body.get("nextStepId"));
            if (body.has("notes")) {
                w.add("notes", body.get("notes"));
            }
            if (body.has("assignedTo")) {
                w.add("assignedTo", body.get("assignedTo"));
                w.addProperty("assignedToName", nameOf(num(body, "assignedTo")));
            }
        }
        JsonArray technicians = w.getAsJsonArray("technicians");
        if ("APPROVED".equals(status) && technicians != null && technicians.size() > 0 && num(w, "assignedTo") == 0) {
            JsonObject first = w.getAsJsonArray("technicians").get(0).getAsJsonObject();
            w.add("assignedTo", first.get("assignedTo"));
            w.addProperty("assignedToName", nameOf(num(first, "assignedTo")));
        }
        if ("INPROGRESS".equals(status) && !"ApprovalReviewWorkOrder".equals(r.routeName())) {
            w.addProperty("isUpdatedToProgress", true);
            if (str(w, "initialStartDate").isEmpty()) {
                w.addProperty("initialStartDate", DATE.format(now()));
            }
        }
        if ("COMPLETED".equals(status)) {
            w.addProperty("endDate", DATE.format(now()));
        }
        if (status != null) {
            w.addProperty("statusId", statusCode(status));
        }
        workOrderActivity(r, w, from, num(w, "statusId"), str(body, "notes"));
        return empty();
    }

    private Reply workOrderMail(Request r) {
        JsonObject body = r.body();
        JsonObject w = find("workOrders", "templateWorkOrderId", str(body, "templateWorkOrderId"));
        if (w == null) {
            return error(404, "Work order " + str(body, "templateWorkOrderId") + " was not found.");
        }
        JsonObject mail = mail(r, body, "Work order " + str(w, "workOrderNumber"));
        mail.add("templateWorkOrderId", w.get("templateWorkOrderId"));
        int status = num(w, "statusId");
        workOrderActivity(r, w, status, status, "E-mailed to " + mail.get("recipients"));
        return empty();
    }

    private void workOrderActivity(Request r, JsonObject w, int from, int to, String notes) {
        JsonObject a = new JsonObject();
        a.addProperty("templateWorkOrderActivityId",
                String.valueOf(nextId("workOrderActivities", "templateWorkOrderActivityId")));
        a.add("templateWorkOrderId", w.get("templateWorkOrderId"));
        a.addProperty("fromStatus", codeName("workOrderStatus", from, "NEW"));
        a.addProperty("toStatus", codeName("workOrderStatus", to, "NEW"));
        a.addProperty("notes", notes);
        a.addProperty("recordedBy", r.userId());
        a.addProperty("recordedByName", fullName(profileOf(r.user)));
        a.addProperty("recordedDate", DATE.format(now()));
        array("workOrderActivities").add(a);
    }

    private boolean hasStatus(JsonObject w, String status) {
        return num(w, "statusId") == statusCode(status);
    }

    private int statusCode(String status) {
        return db.getAsJsonObject("workOrderStatus").get(status).getAsInt();
    }

    private boolean assignedToMe(Request r, JsonObject w) {
        if (isMine(r, w, "assignedTo")) {
            return true;
        }
        JsonArray technicians = w.getAsJsonArray("technicians");
        return technicians != null && filter(objects(technicians), t -> isMine(r, t, "assignedTo")).size() > 0;
    }

    private boolean woRight(Request r, String right) {
        return right(profileOf(r.user), r.service() == 2 ? "pwoRights" : "templateWORights", right);
    }

    // ------------------------------------------------------------------ shared helpers

    /** A stored record without question categories gets its model's (template's) blank ones. */
    private JsonObject withQuestions(JsonObject record, String field, String models, String idField) {
        JsonElement categories = record.get(field);
        if (categories != null && categories.isJsonArray() && categories.getAsJsonArray().size() > 0) {
            return record;
        }
        JsonObject model = find(models, idField, str(record, idField));
        if (model != null) {
            record.add(field, model.get(field).deepCopy());
        }
        return record;
    }

    /** Records an e-mail: the given addresses plus those of the ticked groups. */
    private JsonObject mail(Request r, JsonObject body, String subject) {
        JsonArray recipients = new JsonArray();
        if (body.has("emailIds") && body.get("emailIds").isJsonArray()) {
            recipients.addAll(body.getAsJsonArray("emailIds"));
        }
        if (body.has("groupIds") && body.get("groupIds").isJsonArray()) {
            for (JsonElement groupId : body.getAsJsonArray("groupIds")) {
                JsonObject group = find("emailGroups", "groupId", groupId.getAsString());
                if (group != null) {
                    for (JsonObject member : objects(group.getAsJsonArray("emailIds"))) {
                        recipients.add(member.get("emailId"));
                    }
                }
            }
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("subject", subject);
        mail.add("recipients", recipients);
        mail.add("comments", body.get("comments"));
        mail.addProperty("sentBy", r.userId());
        mail.addProperty("sentDate", DATE.format(now()));
        array("sentEmails").add(mail);
        return mail;
    }

    private JsonObject userByName(String userName) {
        for (JsonObject user : list("users")) {
            if (str(user, "userName").equalsIgnoreCase(userName == null ? "" : userName)) {
                return user;
            }
        }
        return null;
    }

    private String nameOf(int userId) {
        for (JsonObject user : list("users")) {
            if (num(profileOf(user), "userId") == userId) {
                return fullName(profileOf(user));
            }
        }
        return null;
    }

    private static JsonObject profileOf(JsonObject user) {
        return user.getAsJsonObject("profile");
    }

    private static String fullName(JsonObject profile) {
        String middle = str(profile, "middleName");
        return (str(profile, "firstName") + " " + (middle.isEmpty() ? "" : middle + " ") + str(profile, "lastName")).trim();
    }

    private static boolean right(JsonObject profile, String rights, String right) {
        JsonObject set = profile.getAsJsonObject(rights);
        return set != null && num(set, right) == 1;
    }

    private static boolean isMine(Request r, JsonObject o, String field) {
        return str(o, field).equals(r.userId());
    }

    private String codeName(String table, int code, String none) {
        for (Map.Entry<String, JsonElement> e : db.getAsJsonObject(table).entrySet()) {
            if (e.getValue().getAsInt() == code) {
                return e.getKey();
            }
        }
        return none;
    }

    private JsonObject find(String section, String field, String value) {
        for (JsonObject o : list(section)) {
            if (!value.isEmpty() && str(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private int nextId(String section, String field) {
        int max = 0;
        for (JsonObject o : list(section)) {
            max = Math.max(max, num(o, field));
        }
        return max + 1;
    }

    private JsonArray array(String section) {
        if (!db.has(section)) {
            db.add(section, new JsonArray());
        }
        return db.getAsJsonArray(section);
    }

    private List<JsonObject> list(String section) {
        return objects(array(section));
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonArray filter(List<JsonObject> items, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonObject o : items) {
            if (keep.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    private static boolean isFalse(JsonElement e) {
        return e != null && !e.isJsonNull() && ("false".equalsIgnoreCase(e.getAsString()) || "0".equals(e.getAsString()));
    }

    static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            // 12 and 12.0 name the same id
            double d = e.getAsDouble();
            if (d == Math.rint(d)) {
                return String.valueOf((long) d);
            }
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String field) {
        try {
            return (int) Double.parseDouble(str(o, field));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    private JsonObject baseResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("successful", true);
        result.addProperty("message", message);
        result.addProperty("statusCode", 200);
        return result;
    }

    private Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static Reply empty() {
        return new Reply(200, null, "");
    }

    /** The error body the app parses into model.Error (it shows message). */
    private Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body));
    }

    /** The TOKEN error body (LoginActivity shows error_description). */
    private Reply oauthError(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new Reply(400, "application/json; charset=utf-8", gson.toJson(body));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private interface Handler {
        Reply handle(Request r);
    }

    private static final class Route {
        final String verb;
        final Pattern pattern;
        final boolean needsToken;
        final Handler handler;
        final String name;

        Route(String verb, String path, boolean needsToken, Handler handler) {
            this.verb = verb;
            this.pattern = Pattern.compile(path.replaceAll("\\{[^/]+}", "([^/]+)"), Pattern.CASE_INSENSITIVE);
            this.needsToken = needsToken;
            this.handler = handler;
            this.name = path.replaceAll("/\\{[^/]+}", "").replaceAll(".*/", "");
        }
    }

    private static final class Session {
        final String userName;
        final LocalDateTime expires;

        Session(String userName, LocalDateTime expires) {
            this.userName = userName;
            this.expires = expires;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Request {
        final HttpExchange exchange;
        final Route route;
        final List<String> args = new ArrayList<>();
        final Map<String, String> query;
        final String text;
        JsonObject user;

        Request(HttpExchange exchange, Route route, Matcher m, String text) {
            this.exchange = exchange;
            this.route = route;
            for (int i = 1; i <= m.groupCount(); i++) {
                args.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            }
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.text = text;
        }

        String arg(int i) {
            return args.get(i);
        }

        int argInt(int i) {
            try {
                return Integer.parseInt(arg(i));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String query(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        int service() {
            try {
                return Integer.parseInt(query("service"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String routeName() {
            return route.name;
        }

        Map<String, String> form() {
            return parseForm(text);
        }

        JsonElement bodyElement() {
            return JsonParser.parseString(text.isEmpty() ? "{}" : text);
        }

        JsonObject body() {
            return bodyElement().getAsJsonObject();
        }

        String userId() {
            return str(profileOf(user), "userId");
        }

        int userIdInt() {
            return Integer.parseInt(userId());
        }

        static Map<String, String> parseForm(String raw) {
            Map<String, String> out = new HashMap<>();
            if (raw == null || raw.isEmpty()) {
                return out;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return out;
        }
    }

    private void open(String verb, String path, Handler h) {
        routes.add(new Route(verb, path, false, h));
    }

    private void auth(String verb, String path, Handler h) {
        routes.add(new Route(verb, path, true, h));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // from the raw text: a path starting "//" (base URL given with a trailing slash) is no authority here
            String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "")
                    .replaceAll("/+", "/").replaceAll("^/|/$", "");
            reply = route(ex, path, text);
        } catch (RuntimeException e) {
            reply = error(400, "The request is invalid: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String path, String text) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.verb.equalsIgnoreCase(ex.getRequestMethod())) {
                continue;
            }
            Request r = new Request(ex, route, m, text);
            synchronized (db) {
                if (route.needsToken) {
                    r.user = authorise(ex.getRequestHeaders().getFirst("Authorization"));
                    if (r.user == null) {
                        return error(401, DENIED);
                    }
                }
                return route.handler.handle(r);
            }
        }
        return pathKnown
                ? error(405, "The requested resource does not support http method '" + ex.getRequestMethod() + "'.")
                : error(404, "No HTTP resource was found that matches the request URI '" + path + "'.");
    }

    /** The user of a valid, unexpired "bearer <token>" header, else null. */
    private JsonObject authorise(String header) {
        if (header == null || !header.regionMatches(true, 0, "bearer ", 0, 7)) {
            return null;
        }
        Session s = sessions.get(header.substring(7).trim());
        if (s == null || now().isAfter(s.expires)) {
            return null;
        }
        return userByName(s.userName);
    }
}
