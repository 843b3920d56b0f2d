/*
 * Stand-in for the members backend (see README): a small HTTP server on the JDK's
 * com.sun.net.httpserver. It answers the endpoints the app calls from the data files in
 * stubs/server/data (users, search data, settings, routes, screens; the screens the app bundles are
 * read from src/main/assets/Screens) and keeps what the app posts (sessions, consults, messages,
 * ratings, uploads) in a store directory, so that it shows up in later replies.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Paths answered without a logged-in user; every other known path needs a session. */
    static final Set<String> PUBLIC = Set.of("settings", "screens/background_download", "screens/authentication/login",
            "authentication/token_login", "authentication/logout", "screens/sdk/registration", "field_validation",
            "screens/authentication/forgot_password_token", "screens/retail_registration/type_selection", // app-level
            "registrations_search", "piwik/piwik.php",
            // registration
            "screens/activation/lookup", "screens/registrations_search_results", "screens/activation/create_account",
            "agreements/terms", "oauth/authorize", "oauth/login", "oauth/done");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    static final Pattern TEMPLATE = Pattern.compile("\\{\\{(\\w+)}}");
    /** The key of a reply that stands for a file: the file's bytes go out with the reply's content_type. */
    static final String FILE = "$file";

    final HttpServer http;
    final Path data = Path.of(System.getProperty("backend.data", "stubs/server/data"));
    final Path assets = Path.of(System.getProperty("backend.assets", "src/main/assets/Screens"));
    final Path store;
    final JsonObject db;
    /** The API key of the client app that sent the request being answered. */
    String client = "";

    /** Starts a server on this machine's loopback address with a fresh store in a temp dir; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return start(port, Files.createTempDirectory("backend-store"));
    }

    public static BackendServer start(int port, Path store) throws IOException {
        return new BackendServer(port, store);
    }

    private BackendServer(int port, Path store) throws IOException {
        this.store = Files.createDirectories(store);
        Path file = store.resolve("store.json");
        db = Files.exists(file) ? read(file).getAsJsonObject() : new JsonObject();
        for (String k : new String[]{"sessions", "registered", "logins", "accounts", "chats", "care_team", "doctors", "pharmacies"}) if (!db.has(k)) db.add(k, new JsonObject());
        for (String k : new String[]{"consults", "messages", "uploads", "ehr", "video_logs", "analytics", "rooms", "charges"}) if (!db.has(k)) db.add(k, new JsonArray());
        if (!db.has("next_id")) db.addProperty("next_id", 5001);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
        log("backend listening on " + serverUrl() + ", store " + store.toAbsolutePath());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** Usage: BackendServer [port] (default 8086); the store is kept in target/backend-store, or -Dbackend.store. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8086, Path.of(System.getProperty("backend.store", "target/backend-store")));
    }

    /** An answer other than 200: its message goes out as {"error": message}. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawSchemeSpecificPart().replaceAll("\\?.*", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
        int code = 200;
        JsonElement reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject p = new JsonObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (type.startsWith("application/x-www-form-urlencoded")) for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) p.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            if (type.startsWith("application/json") && body.length > 0)
                JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
            if (path.startsWith("v2/subscribe/")) reply = subscribe(path, p);
            else synchronized (this) {
                client = String.valueOf(ex.getRequestHeaders().getFirst("Gardafen-API-Request-Token"));
                reply = answer(path, p, user(ex.getRequestHeaders().get("Authorization")), type, body);
            }
        } catch (Failure f) {
            code = f.code;
            reply = error(f.getMessage());
            if (code == 302) ex.getResponseHeaders().set("Location", f.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = error("Bad request: " + e);
        } catch (IOException e) {
            code = 500;
            reply = error("Data files not readable: " + e);
        }
        if (reply == null) code = 204;
        JsonElement file = code == 200 && reply.isJsonObject() ? reply.getAsJsonObject().get(FILE) : null;
        log(ex.getRequestMethod() + " /" + path + " -> " + code + (code < 300 ? "" : " " + reply));
        if (code == 204) {
            ex.sendResponseHeaders(204, -1);
        } else if (file != null) {
            byte[] out = Files.readAllBytes(Path.of(file.getAsString()));
            ex.getResponseHeaders().set("Content-Type", reply.getAsJsonObject().get("content_type").getAsString());
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } else {
            // a page for the app's web views is a string; everything else is JSON
            boolean page = reply.isJsonPrimitive();
            byte[] out = (page ? reply.getAsString() : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private JsonElement answer(String path, JsonObject p, JsonObject user, String type, byte[] body) throws IOException {
        JsonObject routes = read(data.resolve("routes.json")).getAsJsonObject(), searches = read(data.resolve("searches.json")).getAsJsonObject();
        boolean known = routes.has(path) || searches.has(path) || PUBLIC.contains(path) || Set.of(
                // play services, geofences
                "campaigns", "geofences",
                // consult
                "paypal/payments", "paypal/payments/success", "paypal/payments/cancel", "screens/request_consult/bh_times",
                // messaging
                "screens/message_center/room", "screens/message_room/send", "screens/message_room/refresh", "screens/message_room/older",
                "screens/health_assistant/send", "screens/health_assistant/close", "screens/health_assistant/log",
                "screens/chat/send", "screens/chat/poll", "screens/chat/exit",
                // care team, doctors, pharmacies
                "care_team/remove", "doctors/new", "doctors/edit", "doctors/delete", "pharmacies/add", "pharmacies/new_manual",
                "pharmacies/delete",
                // account
                "screens/account/profile/update", "screens/account/security/update", "screens/account/contact_preferences/update",
                "screens/account/billing/update", "screens/account/emergency_contact/update", "screens/account/authorized_consenters/create",
                "screens/account/authorized_consenters/update", "screens/account/authorized_consenters/delete",
                "screens/account/invoices/show", "account/invoices/document", "screens/images/show", "get_image/large",
                "authentication/token_refresh", "consult_status",
                "members_consultations", "cancel_consult", "members_messages", "submit_rating", "photo_uploads", "video/log",
                "api/v2/conference_stats").contains(path);
        if (!known) throw new Failure(404, "Unknown path: /" + path);
        if (user == null && !PUBLIC.contains(path) && path.startsWith("screens/")) return loginExpired(); // app-level
        if (user == null && !PUBLIC.contains(path)) throw new Failure(401, "Login Expired.");
        JsonObject consult = null;
        switch (path) {
            case "settings":
                return read(data.resolve("settings.json"));
            case "piwik/piwik.php": // Matomo's bulk form: each request is one tracked screen or event
                db.getAsJsonArray("analytics").addAll(p.getAsJsonArray("requests"));
                // Matomo answers a bulk tracking request with a JSON status that counts the
                // tracked and invalid requests. Here the requests are only stored, without checks,
                // and save(null) makes the answer a 204 with no body.
                return save(null);
            case "screens/authentication/login": {
                // a member signed in on the OAuth login page comes with its access token
                JsonObject u = user != null ? user : find(users(), "username", str(p, "username"));
                if (u != null && !registered(u)) return notRegistered();
                if (u == null || user == null && !password(u).equals(str(p, "password")))
                    throw new Failure(401, "Invalid username and/or password.");
                return signedIn(u, user == null, routes.getAsJsonArray(path), p);
            }
            case "authentication/token_login": {
                JsonObject u = find(users(), "sso_token", str(p, "sso_token")), reply = new JsonObject();
                reply.addProperty("valid", u != null);
                reply.addProperty("registered", u != null && registered(u));
                if (u == null || !registered(u)) return reply;
                reply.add("authentication", jwt(u));
                reply.add("member", member(u));
                for (String k : new String[]{"display_brand", "display_contact_phone", "display_email"}) reply.add(k, u.get(k));
                return reply;
            }
            case "authentication/token_refresh": {
                db.getAsJsonObject("sessions").remove(user.get("token").getAsString());
                JsonObject reply = new JsonObject();
                reply.add("authentication", jwt(user));
                return save(reply);
            }
            case "authentication/logout":
                if (user != null) db.getAsJsonObject("sessions").remove(user.get("token").getAsString());
                return save(new JsonObject());
            case "screens/sdk/registration": {
                JsonObject u = find(users(), "sso_token", str(p, "sso_token"));
                if (u == null) throw new Failure(404, "Member Not Valid");
                db.getAsJsonObject("registered").addProperty(str(u, "sso_token"), true);
                String next = str(p, "post_registration_path").replaceAll("^/|/$", "");
                JsonObject reply = new JsonObject(), data = new JsonObject();
                data.add("authentication", jwt(u));
                u.add("token", data.getAsJsonObject("authentication").get("jwt_token")); // the new session's, for the screens' websocket_auth
                data.add("member", member(u));
                reply.add("response_data", data);
                reply.add("screens", screens(routes.getAsJsonArray(routes.has(next) ? next : "screens/dashboard"), context(u, p)));
                return save(reply);
            }
            case "field_validation": {
                JsonObject reply = new JsonObject();
                String value = str(p, "value"), name = str(p, "field_name");
                if (value.isBlank()) reply.addProperty("error", "This field is required.");
                else if (name.equals("username") && find(users(), "username", value) != null)
                    reply.addProperty("error", "This username is already taken.");
                return reply;
            }
            case "consult_status": {
                JsonObject c = consult(user, str(p, "consultation_id")), reply = new JsonObject();
                String status = str(c, "consult_status");
                reply.addProperty("consult_status", status);
                reply.addProperty("status_text", "Visit " + status.toLowerCase());
                reply.addProperty("message_text", "Your visit #" + str(c, "consultation_id") + " is " + status.toLowerCase() + ".");
                reply.add("consultation_id", c.get("consultation_id"));
                reply.add("member_id", c.get("member_id"));
                return reply;
            }
            case "members_consultations":
                return mine(user, "consults");
            case "members_messages":
                return mine(user, "messages");
            case "cancel_consult":
                status(consult(user, str(p, "consult_id")), "Cancelled");
                return save(new JsonObject());
            case "submit_rating":
                consult(user, str(p, "consult_id")).add("rating", p.get("answer"));
                return save(new JsonObject());
            case "photo_uploads":
                return save(upload(user, type, body));
            case "video/log":
            case "api/v2/conference_stats":
                p.add("member_id", user.get("member_id"));
                db.getAsJsonArray("video_logs").add(p);
                return save(new JsonObject());
            case "screens/request_consult/new": {
                consult = str(p, "consult_id").isEmpty() ? null : consult(user, str(p, "consult_id"));
                boolean created = consult == null;
                if (created) {
                    // a visit with a fee is booked only once its charge is paid
                    if (!paid(user, p)) throw new Failure(402, "The visit fee has not been paid.");
                    consult = new JsonObject();
                    consult.addProperty("consultation_id", nextId());
                    consult.add("member_id", str(p, "member_id").isEmpty() ? user.get("member_id") : p.get("member_id"));
                    consult.add("status_history", new JsonArray());
                    consult.addProperty("time_zone", "UTC");
                    for (String k : new String[]{"provider_first_name", "provider_last_name", "specialty_name", "diagnosis_name"}) consult.addProperty(k, "");
                    consult.add("member_first_name", user.get("first_nm"));
                    consult.add("member_last_name", user.get("last_nm"));
                    consult.addProperty("excuse_note_present", false);
                    consult.add("prescriptions", new JsonArray());
                    db.getAsJsonArray("consults").add(consult);
                }
                // every posted key is kept; with consult_id only the posted keys change
                for (Map.Entry<String, JsonElement> e : p.entrySet())
                    if (!Set.of("consult_id", "consultation_id", "member_id", "consult_status", "status_history", "rating", "logged_in_member_id").contains(e.getKey()))
                        consult.add(e.getKey(), e.getValue());
                String mode = str(p, "mode");
                if (p.has("request_dt")) consult.add("request_date", p.get("request_dt"));
                else if (created || mode.equals("OND"))
                    consult.addProperty("request_date", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
                if (mode.equals("SCH") || p.has("requested_dates.0")) status(consult, "Scheduled");
                else if (created || mode.equals("OND")) status(consult, "Requested");
                save(null);
                break;
            }
            case "screens/message_center/reply": {
                // a reply in a thread (message_id) joins it, a message about a visit joins that visit's thread; any other starts a thread
                JsonObject m = find(mine(user, "messages"), "message_id", str(p, "message_id"));
                if (m == null) m = find(mine(user, "messages"), "consultation_id", str(p, "consultation_id"));
                if (m == null) {
                    m = new JsonObject();
                    m.addProperty("message_id", String.valueOf(nextId()));
                    m.addProperty("consultation_id", str(p, "consultation_id"));
                    m.add("member_id", user.get("member_id"));
                    m.addProperty("subject", str(p, "subject"));
                    m.add("thread", new JsonArray());
                    db.getAsJsonArray("messages").add(m);
                }
                threadMessage(m, str(user, "first_nm") + " " + str(user, "last_nm"), str(p, "message"));
                save(null);
                break;
            }
            case "screens/ehr/update":
                ehr(user, p);
                save(null);
                break;
            // ---- engine
            // ---- play services, geofences
            case "campaigns": {
                JsonArray list = new JsonArray();
                for (JsonElement c : campaigns(user)) {
                    JsonObject campaign = c.getAsJsonObject().deepCopy();
                    campaign.remove("geofences");
                    list.add(campaign);
                }
                JsonObject reply = new JsonObject();
                reply.add("campaigns", list);
                return reply;
            }
            case "geofences": {
                JsonObject reply = new JsonObject();
                JsonObject campaign = find(campaigns(user), "name", str(p, "campaign"));
                reply.add("geofences", campaign == null ? new JsonArray() : campaign.get("geofences"));
                return reply;
            }
            // ---- consult
            case "screens/request_consult/start":
            case "screens/sdk/back_care":
            case "screens/sdk/expert_medical_opinion": {
                // the SDK routes start the same flow with their specialty picked
                if (!path.endsWith("start")) p.addProperty("specialty_name", path.endsWith("back_care") ? "Back Care" : "Expert Medical Opinion");
                if (!p.has("kinsa_temps")) p.addProperty("kinsa_temps", ""); // the Kinsa card's readings, when it starts the flow
                JsonArray options = new JsonArray();
                for (JsonElement e : read(data.resolve("specialties.json")).getAsJsonArray()) {
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"name", "value", "text"}) o.add(k, e.getAsJsonObject().get("name"));
                    o.addProperty("selected", str(o, "name").equals(str(p, "specialty_name")));
                    options.add(o);
                }
                p.add("specialty_options", options);
                break;
            }
            case "screens/request_consult/confirm":
                if (!str(p, "cc_info.masked_card_number").isEmpty()) throw new Failure(402, "Your card was declined.");
                if (!paid(user, p)) throw new Failure(402, "The visit fee has not been paid.");
                specialty(p).entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
                break;
            case "screens/request_consult/intake":
            case "screens/request_consult/payment":
            case "screens/request_consult/card":
                specialty(p).entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
                break;
            case "screens/request_consult/edit":
                consult = consult(user, str(p, "consult_id"));
                p.add("specialty_name", consult.get("specialty_name"));
                specialty(p).entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
                break;
            case "screens/request_consult/cancel":
                status(consult(user, str(p, "consult_id")), "Cancelled");
                save(null);
                break;
            case "screens/sdk/consult_details":
            case "screens/sdk/case_details":
                // the visits list posts its row's consultation_id, the detail screen its consult_id
                consult = consult(user, str(p, "consult_id").isEmpty() ? str(p, "consultation_id") : str(p, "consult_id"));
                p.add("case_fields", caseFields(consult));
                break;
            case "screens/request_consult/bh_times": {
                // the therapists' open slots; none on weekends
                JsonArray times = new JsonArray();
                int day = java.time.LocalDate.parse(str(p, "date").substring(0, 10)).getDayOfWeek().getValue();
                if (day < 6) for (String t : new String[]{"09:00 AM", "11:30 AM", "02:00 PM", "04:30 PM"}) times.add(t);
                return times;
            }
            case "paypal/payments": {
                JsonObject charge = charge(user, p.getAsJsonObject("payment"), p.getAsJsonObject("payment").get("amount")), reply = new JsonObject();
                charge.addProperty("token", "EC-" + UUID.randomUUID());
                reply.addProperty("request_url", serverUrl() + "/paypal/checkout?token=" + str(charge, "token"));
                reply.add("token", charge.get("token"));
                return save(reply);
            }
            case "paypal/payments/success":
                if (!charged(user, str(p, "token"))) throw new Failure(402, "The payment was declined.");
                return new JsonObject();
            case "paypal/payments/cancel":
                charges().remove(find(charges(), "token", str(p, "token")));
                return save(new JsonObject());
            // ---- messaging
            case "screens/sdk/message_center/thread_details_for_consult":
            case "screens/message_center/thread_details_for_consult":
                // a thread asked for by its message_id must be the member's
                if (!str(p, "message_id").isEmpty()) existing(find(mine(user, "messages"), "message_id", str(p, "message_id")));
                if (!p.has("message_room_id") || path.startsWith("screens/sdk/")) break;
                room(user, p).addProperty("read", true);
                return save(navigate(screens(GSON.toJsonTree(new String[]{"MessageRoom", "MessageRoomPhotoModal", "CustomerServiceCategory"}).getAsJsonArray(), context(user, p))));
            case "screens/health_assistant":
            case "screens/sdk/symptom_checker":
                p.add("message_room_id", assistantRoom(user).get("message_room_id"));
                return save(navigate(screens(routes.getAsJsonArray(path), context(user, p))));
            case "screens/message_center/room":
                return inboxRow(room(user, fromToken(p)));
            case "screens/message_room/refresh": {
                JsonObject r = room(user, fromToken(p)), reply = new JsonObject();
                reply.add("message_room_id", r.get("message_room_id"));
                JsonArray one = new JsonArray();
                one.add(bubble(r, find(r.getAsJsonArray("messages"), "message_id", str(p, "message_id"))));
                reply.add("messages", one);
                reply.add("data", new JsonObject());
                return reply;
            }
            case "screens/message_room/older": {
                JsonObject r = room(user, p), reply = new JsonObject(), page = new JsonObject();
                JsonArray older = new JsonArray(), all = r.getAsJsonArray("messages");
                int before = p.get("record_id").getAsInt(), from = 0;
                for (int i = 0; i < all.size(); i++) if (id(all.get(i)) < before) from = i + 1;
                for (int i = Math.max(0, from - PAGE); i < from; i++) older.add(bubble(r, all.get(i).getAsJsonObject()));
                page.addProperty("record_id", from > PAGE ? id(all.get(from - PAGE)) : -1);
                reply.add("messages", older);
                reply.add("pagination", page);
                return reply;
            }
            case "screens/message_room/send":
            case "screens/health_assistant/send": {
                JsonObject r = room(user, p);
                if (p.has("from_health_assistant")) return save(assistantTurn(r, str(p, "body")));
                JsonObject m = roomMessage(r, user.get("member_id").getAsInt(), str(p, "body"));
                for (String k : new String[]{"message_type_cd", "attachment_id"}) if (p.has(k)) m.add(k, p.get(k));
                r.addProperty("closed", false);
                publish(r, m);
                return save(bubble(r, m));
            }
            case "screens/health_assistant/close": {
                JsonObject r = room(user, p);
                if (!r.get("closed").getAsBoolean()) {
                    JsonObject m = roomMessage(r, ASSISTANT, "This chat has ended."), d = new JsonObject();
                    m.addProperty("type", "systemServiceMessage");
                    d.addProperty("chatSessionIsClosed", true);
                    m.add("data", d);
                    r.addProperty("closed", true);
                    r.addProperty("status", "not_requested");
                }
                return save(new JsonObject());
            }
            case "screens/health_assistant/log":
                room(user, p).getAsJsonArray("recommendations").add(p.get("fulfillment"));
                return save(new JsonObject());
            case "screens/chat/send":
                return save(chatTurn(chat(user), str(p, "message"), str(p, "response_field_id")));
            case "screens/chat/poll":
                return chatPoll(chat(user));
            case "screens/chat/exit":
                chat(user).addProperty("live", false);
                notifyAll();
                return save(new JsonObject());
            // ---- care team, doctors, pharmacies
            case "care_team/remove":
                careList(user, "care_team").remove(careFind(user, "care_team", "care_team_member_id", str(p, "care_team_member_id")));
                return save(new JsonObject());
            case "doctors/new":
            case "doctors/edit": {
                JsonObject d = path.endsWith("new") ? new JsonObject() : careFind(user, "doctors", "member_provider_relation_id", str(p, "member_provider_relation_id"));
                if (path.endsWith("new")) {
                    d.addProperty("member_provider_relation_id", nextId());
                    careList(user, "doctors").add(d);
                }
                doctor(d, p);
                return save(careReply(user, "doctors"));
            }
            case "doctors/delete":
                careList(user, "doctors").remove(careFind(user, "doctors", "member_provider_relation_id", str(p, "member_provider_relation_id")));
                return save(new JsonObject());
            case "pharmacies/add":
            case "pharmacies/new_manual":
            case "screens/pharmacies/new_manual":
                careList(user, "pharmacies").add(pharmacy(p, path.endsWith("add") ? "" : "manual_pharmacy."));
                save(null);
                if (path.startsWith("pharmacies/")) return careReply(user, "pharmacies");
                break;
            case "pharmacies/delete": {
                JsonObject picked = p.has("selectedData") && p.get("selectedData").isJsonObject() ? p.getAsJsonObject("selectedData") : p;
                careList(user, "pharmacies").remove(careFind(user, "pharmacies", "member_pharmacy_relation_id", str(picked, "member_pharmacy_relation_id")));
                return save(new JsonObject());
            }
            // ---- account
            case "screens/account/profile":
            case "screens/account/security":
            case "screens/account/contact_preferences":
            case "screens/account/emergency_contact":
            case "screens/account/help_center":
                return navigate(form(routes.getAsJsonArray(path), context(user, p), account(user)));
            case "screens/account/billing": {
                // the profile's name and address reach CreditCardController's prefill as the reply's hidden fields
                JsonObject reply = navigate(form(routes.getAsJsonArray(path), context(user, p), account(user))), hidden = new JsonObject(), account = account(user);
                hidden.add("first_name", account.get("first_nm"));
                hidden.add("last_name", account.get("last_nm"));
                for (String k : new String[]{"address_line_1", "address_line_2", "city", "state", "postal"})
                    if (account.has("addresses.0." + k)) hidden.add("addresses.0." + k, account.get("addresses.0." + k));
                // a stored card keeps its own name and address: their short keys stop the push-time prefill
                for (String k : new String[]{"first_nm", "last_nm", "address1", "address2", "city", "state", "zip"})
                    if (account.has("cc_info." + k)) hidden.add(k, account.get("cc_info." + k));
                reply.add("hidden_fields", hidden);
                return reply;
            }
            case "screens/account/profile/update":
            case "screens/account/emergency_contact/update":
            case "screens/account/billing/update": {
                String form = path.replaceAll("/update$", "");
                if (path.contains("billing")) {
                    String number = str(p, "cc_info.masked_card_number").replaceAll("\\D", "");
                    if (number.length() < 12) throw new Failure(422, "Please enter a valid card number.");
                    p.remove("cc_info.masked_card_number");
                    p.addProperty("card_on_file", cardType(number) + " ending in " + number.substring(number.length() - 4));
                }
                if (path.contains("profile")) account(user).addProperty("profile_saved", true);
                keep(user, routes.getAsJsonArray(form), p);
                return dismissTo(screens(routes.getAsJsonArray("screens/account_settings"), context(user, p)));
            }
            case "screens/account/contact_preferences/update":
                keep(user, routes.getAsJsonArray("screens/account/contact_preferences"), p);
                return save(new JsonObject());
            case "screens/account/security/update": {
                // the password form posts old_password; the security question form only its answer (and user_nm)
                JsonObject account = account(user);
                if (p.has("old_password")) {
                    if (!str(p, "old_password").equals(password(user))) throw new Failure(422, "Your current password is incorrect.");
                    if (str(p, "password").isEmpty() || !str(p, "password").equals(str(p, "password_confirmation")))
                        throw new Failure(422, "The new password and its confirmation do not match.");
                    account.addProperty("login_password", str(p, "password"));
                } else {
                    if (str(p, "verification_response").isBlank()) throw new Failure(422, "Please enter an answer to the security question.");
                    account.addProperty("security_answer", str(p, "verification_response"));
                }
                return save(new JsonObject());
            }
            case "screens/account/authorized_consenters":
                return navigate(screens(routes.getAsJsonArray(path), context(user, p)));
            case "screens/account/authorized_consenters/edit": {
                JsonObject c = consenter(user, str(p, "authorized_consenter_id")), ctx = context(user, p);
                c.entrySet().forEach(e -> ctx.add(e.getKey(), e.getValue()));
                return navigate(form(routes.getAsJsonArray(path), ctx, c));
            }
            case "screens/account/authorized_consenters/create":
            case "screens/account/authorized_consenters/update":
            case "screens/account/authorized_consenters/delete": {
                JsonArray consenters = account(user).getAsJsonArray("authorized_consenters");
                JsonObject c = path.endsWith("create") ? new JsonObject() : consenter(user, str(p, "authorized_consenter_id"));
                if (path.endsWith("delete")) consenters.remove(c);
                else for (String k : new String[]{"first_nm", "last_nm", "home_phone"}) c.addProperty(k, str(p, k));
                if (path.endsWith("create")) {
                    c.addProperty("authorized_consenter_id", String.valueOf(nextId()));
                    consenters.add(c);
                }
                save(null);
                return dismissTo(screens(routes.getAsJsonArray("screens/account/authorized_consenters"), context(user, p)));
            }
            case "screens/account/invoices": {
                JsonObject ctx = context(user, p);
                JsonArray rows = new JsonArray();
                for (JsonElement e : mine(user, "consults")) {
                    JsonObject c = e.getAsJsonObject(), row = new JsonObject(), cell = new JsonObject();
                    row.add("invoice_id", c.get("consultation_id"));
                    cell.addProperty("title", "Visit #" + str(c, "consultation_id"));
                    cell.addProperty("subtitle", str(c, "request_date").replaceAll("T.*", "") + " " + str(c, "reason"));
                    row.add("cell_data", cell);
                    rows.add(row);
                }
                ctx.add("invoices", rows);
                return navigate(screens(routes.getAsJsonArray(path), ctx));
            }
            case "screens/account/invoices/show": {
                // the tapped row's invoice opens as its document
                JsonObject reply = new JsonObject(), open = new JsonObject(), data = new JsonObject();
                data.add("invoice_id", consult(user, str(p, "invoice_id")).get("consultation_id"));
                open.addProperty("type", "document");
                open.addProperty("value", "account/invoices/document");
                open.add("data", data);
                reply.add("actions", new JsonArray());
                reply.getAsJsonArray("actions").add(open);
                return reply;
            }
            case "account/invoices/document":
                return invoice(user, consult(user, str(p, "invoice_id")));
            case "screens/images": {
                JsonObject ctx = context(user, p);
                JsonArray rows = new JsonArray();
                for (JsonElement e : mine(user, "uploads")) {
                    JsonObject u = e.getAsJsonObject(), row = new JsonObject(), cell = new JsonObject();
                    if (imageType(str(u, "filename")) == null) continue;
                    row.add("member_id", u.get("member_id"));
                    row.add("member_attachment_id", u.get("member_attachment_id"));
                    cell.addProperty("title", str(u, "title").isEmpty() ? str(u, "filename") : str(u, "title"));
                    cell.addProperty("subtitle", str(u, "filename"));
                    row.add("cell_data", cell);
                    rows.add(row);
                }
                ctx.add("images", rows);
                return navigate(screens(routes.getAsJsonArray(path), ctx));
            }
            case "screens/images/show": {
                // the tapped row's image opens full screen, loaded from get_image/large as its thumbnail is
                JsonObject reply = new JsonObject(), open = new JsonObject();
                JsonObject u = image(user, str(p, "member_attachment_id"));
                open.addProperty("type", "preview");
                open.addProperty("value", "get_image/large?member_id=" + str(u, "member_id") + "&member_attachment_id=" + str(u, "member_attachment_id"));
                reply.add("actions", new JsonArray());
                reply.getAsJsonArray("actions").add(open);
                return reply;
            }
            case "get_image/large": {
                JsonObject u = image(user, str(p, "member_attachment_id"));
                return file(store.resolve("uploads").resolve(str(u, "uuid")), imageType(str(u, "filename")));
            }
            // ---- registration
            case "screens/background_download": {
                // the login screen of a client app that signs its members in on an OAuth login page
                JsonObject oauth = read(data.resolve("oauth.json")).getAsJsonObject(), reply = new JsonObject();
                if (!oauth.getAsJsonArray("clients").contains(new JsonPrimitive(client))) break;
                p.addProperty("server_url", serverUrl());
                JsonArray screens = screens(routes.getAsJsonArray(path), p);
                for (JsonElement s : screens) if (str(s.getAsJsonObject(), "name").equals("AuthorizationLogin")) {
                    if (!s.getAsJsonObject().has("data")) s.getAsJsonObject().add("data", new JsonObject());
                    s.getAsJsonObject().getAsJsonObject("data").add("oauth", fill(oauth.get("login"), p));
                }
                reply.add("screens", screens);
                return reply;
            }
            case "screens/registrations_search_results":
                if (str(p, "tag_id").isEmpty()) throw new Failure(422, "A valid company name must be selected");
                p.addProperty("server_url", serverUrl());
                break;
            case "screens/activation/create_account": {
                JsonObject u = null;
                for (JsonElement e : users())
                    if (!registered(e.getAsJsonObject()) && str(e.getAsJsonObject(), "first_nm").equalsIgnoreCase(str(p, "first_name").trim())
                            && str(e.getAsJsonObject(), "last_nm").equalsIgnoreCase(str(p, "last_name").trim())) u = e.getAsJsonObject();
                if (u == null) throw new Failure(404, "No member to activate was found under that name.");
                if (find(users(), "username", str(p, "username")) != null) throw new Failure(422, "This username is already taken.");
                if (!str(p, "password").equals(str(p, "password_confirmation"))) throw new Failure(422, "The passwords do not match.");
                if (!p.has("terms") || !str(p.getAsJsonObject("terms"), "accepted").equals("true"))
                    throw new Failure(422, "Please read and accept the Terms of Use.");
                JsonObject login = new JsonObject();
                login.add("username", p.get("username"));
                login.add("user_nm", p.get("username"));
                login.add("password", p.get("password"));
                db.getAsJsonObject("logins").add(str(u, "person_id"), login);
                db.getAsJsonObject("registered").addProperty(str(u, "sso_token"), true);
                return signedIn(find(users(), "person_id", str(u, "person_id")), true, routes.getAsJsonArray(path), p);
            }
            case "agreements/terms":
                return new JsonPrimitive(page("Terms of Use", "<p>These terms govern your use of the members service.</p>"
                        + "<p>Your visits, messages and records are kept private and shared only with your care team.</p>"));
            case "oauth/authorize":
                return new JsonPrimitive(oauthPage(""));
            case "oauth/login": {
                JsonObject u = find(users(), "username", str(p, "username"));
                if (u == null || !registered(u) || !password(u).equals(str(p, "password")))
                    return new JsonPrimitive(oauthPage("<p id=\"login_error\">Invalid username or password.</p>"));
                throw new Failure(302, serverUrl() + "/oauth/done#access_token=" + session(u) + "&refresh_token=" + UUID.randomUUID());
            }
            case "oauth/done":
                return new JsonPrimitive(page("Signed in", "<p>You are signed in.</p>"));
            // ---- app-level
            case "screens/one_click_video": // the video room of the member's open visit
                for (JsonElement e : mine(user, "consults"))
                    if (!Set.of("Cancelled", "Completed").contains(str(e.getAsJsonObject(), "consult_status"))) consult = e.getAsJsonObject();
                if (consult == null) throw new Failure(404, "Record not found.");
                break;
            case "screens/authentication/forgot_password_token": { // the new-password screen for the token; its form sets the password
                JsonObject u = find(users(), "password_token", str(p, "token"));
                if (u == null) throw new Failure(404, "This link is no longer valid.");
                if (!p.has("password_confirmation")) return navigate(screens(GSON.toJsonTree(new String[]{"AuthorizationNewPassword"}).getAsJsonArray(), p));
                if (str(p, "password").isEmpty() || !str(p, "password").equals(str(p, "password_confirmation")))
                    throw new Failure(422, "The new password and its confirmation do not match.");
                account(u).addProperty("login_password", str(p, "password")); // what password(u) logs in with
                save(null);
                return navigate(screens(GSON.toJsonTree(new String[]{"AuthorizationLogin"}).getAsJsonArray(), p));
            }
            default:
                if (searches.has(path)) return search(searches.getAsJsonObject(path), p);
                String id = str(p, "consult_id");
                if (!id.isEmpty() && !id.equals("-2")) consult = consult(user, id);
        }
        JsonObject reply = new JsonObject(), ctx = context(user, p);
        if (consult != null) consult.entrySet().forEach(e -> ctx.add(e.getKey(), e.getValue()));
        ctx.add("consult", consult == null ? new JsonObject() : consult);
        reply.add("screens", screens(routes.getAsJsonArray(path), ctx));
        // the app goes to the reply's first screen; background downloads, refreshes, updates (saves) and message replies only update stored ones
        if (!path.endsWith("background_download") && !path.endsWith("/refresh") && !path.endsWith("/update") && !path.endsWith("/reply")) reply.addProperty("show_screens", true);
        return reply;
    }

    // ---- users and sessions

    /** The data file's users, each with the login that it chose at activation. */
    private JsonArray users() throws IOException {
        JsonArray users = read(data.resolve("users.json")).getAsJsonArray();
        for (JsonElement u : users) {
            JsonElement login = db.getAsJsonObject("logins").get(str(u.getAsJsonObject(), "person_id"));
            if (login != null) login.getAsJsonObject().entrySet().forEach(e -> u.getAsJsonObject().add(e.getKey(), e.getValue()));
        }
        return users;
    }

    private boolean registered(JsonObject u) {
        return u.get("registered").getAsBoolean() || db.getAsJsonObject("registered").has(str(u, "sso_token"));
    }

    /** The user of the session named by a Basic (person_id:token) or Bearer (jwt) header, with "token" added; else null. */
    private JsonObject user(java.util.List<String> headers) throws IOException {
        if (headers != null) for (String h : headers) {
            String token = h.startsWith("Bearer ") ? h.substring(7) : null;
            if (h.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                JsonElement owner = db.getAsJsonObject("sessions").get(pair.length > 1 ? pair[1] : "");
                token = owner != null && owner.getAsString().equals(pair[0]) ? pair[1] : null;
            }
            JsonElement owner = token == null ? null : db.getAsJsonObject("sessions").get(token);
            JsonObject u = owner == null ? null : find(users(), "person_id", owner.getAsString());
            if (u != null) {
                u.addProperty("token", token);
                return u;
            }
        }
        return null;
    }

    private String session(JsonObject u) {
        String token = UUID.randomUUID().toString();
        db.getAsJsonObject("sessions").add(token, u.get("person_id"));
        save(null);
        return token;
    }

    private JsonObject jwt(JsonObject u) {
        JsonObject auth = new JsonObject();
        auth.addProperty("jwt_token", session(u));
        auth.add("domain_id", u.get("member_id"));
        auth.addProperty("domain", "Member");
        auth.add("person_id", u.get("person_id"));
        return auth;
    }

    /** A signed-in member's reply: the new session's token (unless the member came with one), the member, and the screens shown. */
    private JsonObject signedIn(JsonObject u, boolean newSession, JsonArray names, JsonObject p) throws IOException {
        JsonObject auth = new JsonObject(), data = new JsonObject();
        auth.add("person_id", u.get("person_id"));
        if (newSession) auth.addProperty("authentication_token", session(u));
        if (newSession) data.add("authentication", auth);
        data.add("member", member(u));
        JsonObject reply = navigate(screens(names, context(u, p)));
        reply.add("response_data", data);
        return save(reply);
    }

    private static JsonObject member(JsonObject u) {
        JsonObject m = new JsonObject();
        for (String k : new String[]{"person_id", "member_id", "first_nm", "last_nm", "user_nm"}) m.add(k, u.get(k));
        return m;
    }

    // ---- stored data

    private int nextId() {
        int id = db.get("next_id").getAsInt();
        db.addProperty("next_id", id + 1);
        return id;
    }

    private JsonArray mine(JsonObject user, String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray(kind))
            if (str(e.getAsJsonObject(), "member_id").equals(str(user, "member_id"))) out.add(e);
        return out;
    }

    private JsonObject consult(JsonObject user, String id) {
        return existing(find(mine(user, "consults"), "consultation_id", id));
    }

    /** Keeps the single part of a multipart upload: its bytes in uploads/, its Content-Disposition values in the store. */
    private JsonObject upload(JsonObject user, String type, byte[] body) throws IOException {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary), head = text.indexOf("\r\n\r\n", start), end = text.indexOf("\r\n" + boundary, head);
        if (start < 0 || head < 0 || end < 0) throw new Failure(400, "No file part in the upload.");
        JsonObject u = new JsonObject(), reply = new JsonObject();
        u.addProperty("uuid", UUID.randomUUID().toString());
        for (String line : new String(body, start, head - start, StandardCharsets.UTF_8).split("\r\n"))
            if (line.toLowerCase().startsWith("content-disposition:")) for (String part : line.substring(20).split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) u.addProperty(kv[0].equals("name") ? "title" : kv[0], kv[1].replaceAll("^\"|\"$", ""));
            }
        u.add("member_id", user.get("member_id"));
        if (imageType(str(u, "filename")) != null) u.addProperty("member_attachment_id", nextId());
        byte[] file = java.util.Arrays.copyOfRange(body, head + 4, end);
        u.addProperty("size", file.length);
        Files.write(Files.createDirectories(store.resolve("uploads")).resolve(str(u, "uuid")), file);
        db.getAsJsonArray("uploads").add(u);
        reply.add("data", u);
        return reply;
    }

    /**
     * Stores the medical history form: its keys are "PREFIX.KEY" as MedicalHistoryViewController names them. A
     * prefix that names a stored entry updates it; one with a drug name or reactant adds an entry.
     */
    private void ehr(JsonObject user, JsonObject p) {
        Map<String, JsonObject> groups = new java.util.LinkedHashMap<>();
        Pattern key = Pattern.compile("(.+)\\.(drug_nm|drug_cd|drug_type_cd|drug_quantity|drug_frequency|drug_type|actively_taking_flg"
                + "|reactant|reaction|allergy_type|allergy_cd|allergy_type_cd|current_allergy_flg)");
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            Matcher m = key.matcher(e.getKey());
            if (m.matches()) groups.computeIfAbsent(m.group(1), k -> new JsonObject()).add(m.group(2), e.getValue());
        }
        for (Map.Entry<String, JsonObject> g : groups.entrySet()) {
            JsonObject old = find(mine(user, "ehr"), "key", g.getKey()), entry = g.getValue();
            if (old != null) entry.entrySet().forEach(e -> old.add(e.getKey(), e.getValue()));
            else if (entry.has("drug_nm") || entry.has("reactant")) {
                entry.addProperty("key", (entry.has("drug_nm") ? "medication." : "allergy.") + nextId());
                entry.add("member_id", user.get("member_id"));
                db.getAsJsonArray("ehr").add(entry);
            }
        }
    }

    /** The stored medical history as the rows MedicalHistoryViewController counts and submits. */
    private JsonArray ehrFields(JsonObject user, boolean medication) {
        JsonArray out = new JsonArray();
        for (JsonElement e : mine(user, "ehr")) {
            JsonObject r = e.getAsJsonObject(), f = new JsonObject();
            if (str(r, "key").startsWith("medication.") != medication) continue;
            String flag = medication ? "actively_taking_flg" : "current_allergy_flg";
            f.addProperty("name", str(r, "key") + "." + flag);
            f.addProperty("type", "cellWithSubtitle");
            f.addProperty("title", str(r, medication ? "drug_nm" : "reactant"));
            f.addProperty("text", medication ? str(r, "drug_quantity") + ", " + str(r, "drug_frequency") : str(r, "reaction"));
            f.addProperty("params", medication ? "TDFieldOptionIsMedicine" : "TDFieldOptionIsAllergy");
            JsonArray options = new JsonArray();
            for (String v : new String[]{"Y", "N"}) {
                JsonObject o = new JsonObject();
                o.addProperty("text", v.equals("Y") ? (medication ? "Currently taking" : "Still allergic") : (medication ? "Not currently taking" : "No longer allergic"));
                o.addProperty("name", v);
                o.addProperty("value", v);
                o.addProperty("selected", v.equals(str(r, flag)));
                options.add(o);
            }
            f.add("options", options);
            out.add(f);
        }
        if (out.isEmpty()) {
            // the row the controller counts and replaces with the first new one
            JsonObject none = new JsonObject();
            none.addProperty("name", (medication ? "medication" : "allergy") + ".none");
            none.addProperty("type", "cellWithSubtitle");
            none.addProperty("title", medication ? "No medications" : "No allergies");
            none.addProperty("params", medication ? "TDFieldOptionIsMedicine" : "TDFieldOptionIsAllergy");
            out.add(none);
        }
        return out;
    }

    <T> T save(T reply) {
        try {
            Files.writeString(store.resolve("store.json"), GSON.toJson(db));
        } catch (IOException e) {
            throw new Failure(500, "Store not writable: " + e.getMessage());
        }
        return reply;
    }

    // ---- searches and screens

    /**
     * Keeps each list's entries that have a value containing the term (a pharmacy search's zip code, else its city), case
     * aside; a pharmacy search by location keeps those within its radius (miles) of the device's latitude and longitude.
     */
    private static JsonObject search(JsonObject source, JsonObject p) {
        JsonObject form = p.has("PharmacySearch") ? p.getAsJsonObject("PharmacySearch") : p;
        String term = str(form, p.has("term") ? "term" : str(form, "Address|ZipCode").isEmpty() ? "Address" : "Address|ZipCode").split(",")[0].toLowerCase();
        JsonObject reply = new JsonObject();
        for (Map.Entry<String, JsonElement> list : source.entrySet()) {
            JsonArray hits = new JsonArray();
            for (JsonElement item : list.getValue().getAsJsonArray())
                if (form.has("Address|Latitude")) {
                    if (miles(form, item.getAsJsonObject()) <= Double.parseDouble(str(form, "SearchRadius"))) hits.add(item);
                } else for (Map.Entry<String, JsonElement> v : item.getAsJsonObject().entrySet())
                    if (v.getValue().isJsonPrimitive() && v.getValue().getAsString().toLowerCase().contains(term)) {
                        hits.add(item);
                        break;
                    }
            reply.add(list.getKey(), hits);
        }
        return reply;
    }

    /** The miles between two points, each given as Address|Latitude and Address|Longitude. */
    private static double miles(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(Double.parseDouble(str(a, "Address|Latitude"))), lat2 = Math.toRadians(Double.parseDouble(str(b, "Address|Latitude")));
        double dLon = Math.toRadians(Double.parseDouble(str(b, "Address|Longitude")) - Double.parseDouble(str(a, "Address|Longitude")));
        return 3958.8 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    /** What screens fill in: the user's fields, the request's params and the user's consults, messages and files. */
    private JsonObject context(JsonObject user, JsonObject p) throws IOException {
        JsonObject ctx = p.deepCopy();
        if (user == null) return ctx;
        user.entrySet().forEach(e -> ctx.add(e.getKey(), e.getValue()));
        account(user).entrySet().forEach(e -> ctx.add(e.getKey(), e.getValue()));
        ctx.add("consultations", mine(user, "consults"));
        ctx.add("consult_cards", consultCards(user));
        ctx.add("messages", mine(user, "messages"));
        JsonArray thread = new JsonArray(), files = new JsonArray();
        for (JsonElement m : ctx.getAsJsonArray("messages"))
            if (!str(p, "consultation_id").isEmpty() && str(m.getAsJsonObject(), "consultation_id").equals(str(p, "consultation_id"))) thread.add(m);
        ctx.add("thread", thread);
        for (JsonElement u : mine(user, "uploads")) {
            JsonObject f = new JsonObject();
            f.add("filename", u.getAsJsonObject().get("filename"));
            f.addProperty("base64_content", Base64.getEncoder().encodeToString(Files.readAllBytes(store.resolve("uploads").resolve(str(u.getAsJsonObject(), "uuid")))));
            files.add(f);
        }
        ctx.add("files", files);
        messaging(user, p, ctx);
        ctx.add("medication_fields", ehrFields(user, true));
        ctx.add("allergy_fields", ehrFields(user, false));
        careContext(user, p, ctx);
        if (!ctx.has("consultation_id")) ctx.addProperty("consultation_id", ""); // no visit picked: a new visit or message
        return ctx;
    }

    /**
     * The named screens from data/screens or the app's assets, each "$key" string replaced by ctx's value (a list's
     * entries spliced in where the string stands in a list) and each {{key}}, in values and keys, by its text; a {{key}}
     * that ctx lacks is the app's own to fill and stays.
     */
    private JsonArray screens(JsonArray names, JsonObject ctx) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement e : names) {
            String name = fill(e, ctx).getAsString();
            Path file = data.resolve("screens").resolve(name + ".json");
            if (!Files.exists(file)) file = assets.resolve(name + ".json");
            if (Files.exists(file)) out.add(fill(read(file), ctx));
            else log("screen " + name + " not found in " + data.resolve("screens") + " or " + assets);
        }
        return out;
    }

    private static JsonElement fill(JsonElement e, JsonObject ctx) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(kv -> o.add(fill(new JsonPrimitive(kv.getKey()), ctx).getAsString(), fill(kv.getValue(), ctx)));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                JsonElement f = fill(x, ctx);
                if (f.isJsonArray() && x.isJsonPrimitive()) a.addAll(f.getAsJsonArray());
                else a.add(f);
            }
            return a;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return e;
        String s = e.getAsString();
        if (s.startsWith("$")) return ctx.has(s.substring(1)) ? ctx.get(s.substring(1)) : new JsonArray();
        Matcher m = TEMPLATE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(ctx.has(m.group(1)) ? str(ctx, m.group(1)) : m.group()));
        return new JsonPrimitive(m.appendTail(sb).toString());
    }

    // ---- app-level

    /** A screen call without a session: the app's own "Login Expired." (error code 21) in the reply's authentication. */
    private static JsonObject loginExpired() {
        JsonObject auth = new JsonObject(), data = new JsonObject(), reply = new JsonObject();
        auth.addProperty("error_code", 21);
        data.add("authentication", auth);
        reply.add("response_data", data);
        return reply;
    }

    // ---- registration

    /** A login refused until the member has activated the account: the app shows "Member not registered". */
    private static JsonObject notRegistered() {
        JsonObject auth = new JsonObject(), data = new JsonObject(), reply = new JsonObject();
        auth.addProperty("valid", true);
        auth.addProperty("registered", false);
        data.add("authentication", auth);
        reply.add("response_data", data);
        return reply;
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + port();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** The OAuth login page: the element ids are the ones oauth.json names; the error element only shows after a refusal. */
    private static String oauthPage(String error) {
        return page("Sign in", error + "<form method=\"post\" action=\"/oauth/login\"><input id=\"username\" name=\"username\">"
                + "<input id=\"password\" name=\"password\" type=\"password\"><button id=\"login_button\" type=\"submit\">Sign in</button></form>");
    }

    // ---- helpers

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) if (!value.isEmpty() && str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    /** The record that a lookup found; none is a 404. */
    private static JsonObject existing(JsonObject record) {
        if (record == null) throw new Failure(404, "Record not found.");
        return record;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private void log(String line) {
        System.err.println("[backend] " + line);
        try {
            Files.writeString(store.resolve("server.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    // ---- care team, doctors, pharmacies

    /** The member's stored list of a kind (care_team, doctors, pharmacies); the care team starts as data/care.json's. */
    private JsonArray careList(JsonObject user, String kind) throws IOException {
        JsonObject all = db.getAsJsonObject(kind);
        String member = str(user, "member_id");
        if (!all.has(member)) all.add(member, kind.equals("care_team") ? read(data.resolve("care.json")).getAsJsonObject().get(kind) : new JsonArray());
        return all.getAsJsonArray(member);
    }

    private JsonObject careFind(JsonObject user, String kind, String key, String value) throws IOException {
        return existing(find(careList(user, kind), key, value));
    }

    /** The reply a list's delegate reloads from: {"response_data": {kind: [the member's entries]}}. */
    private JsonObject careReply(JsonObject user, String kind) throws IOException {
        JsonObject reply = new JsonObject(), data = new JsonObject();
        data.add(kind, careList(user, kind));
        reply.add("response_data", data);
        return reply;
    }

    /** The member's lists and the provider directory for screens, and the entry that the request names. */
    private void careContext(JsonObject user, JsonObject p, JsonObject ctx) throws IOException {
        JsonObject care = read(data.resolve("care.json")).getAsJsonObject();
        care.entrySet().forEach(e -> ctx.add(e.getKey(), e.getValue()));
        for (String kind : new String[]{"care_team", "doctors", "pharmacies"}) ctx.add(kind, careList(user, kind));
        JsonObject doctor = find(ctx.getAsJsonArray("doctors"), "member_provider_relation_id", str(p, "member_provider_relation_id")),
                pharmacy = find(ctx.getAsJsonArray("pharmacies"), "member_pharmacy_relation_id", str(p, "member_pharmacy_relation_id")),
                provider = find(care.getAsJsonArray("providers"), "provider_id", str(p, "provider_id"));
        ctx.add("doctor", doctor == null ? new JsonObject() : doctor);
        ctx.add("pharmacy", pharmacy == null ? new JsonObject() : pharmacy);
        JsonArray addresses = new JsonArray();
        if (provider != null) addresses.add(provider.getAsJsonObject("detail_data").get("address"));
        ctx.add("addresses", addresses);
        // the directory: one section a specialty, holding its providers
        Map<String, JsonArray> sections = new java.util.TreeMap<>();
        for (JsonElement e : care.getAsJsonArray("providers")) {
            JsonObject cell = e.getAsJsonObject().getAsJsonObject("cell_data");
            sections.computeIfAbsent(str(cell, "subtitle"), k -> new JsonArray()).add(e);
        }
        JsonArray directory = new JsonArray();
        sections.forEach((name, rows) -> {
            JsonObject section = new JsonObject(), cell = new JsonObject();
            cell.addProperty("title", name);
            section.add("cell_data", cell);
            section.add("rows", rows);
            directory.add(section);
        });
        ctx.add("directory", directory);
    }

    /** Takes DoctorNew's and DoctorEdit's fields into the stored doctor, in the shape DoctorsListViewController reads. */
    private void doctor(JsonObject d, JsonObject p) {
        JsonObject provider = d.has("provider") ? d.getAsJsonObject("provider") : new JsonObject();
        if (!provider.has("provider_id")) provider.addProperty("provider_id", nextId());
        provider.addProperty("first_nm", str(p, "first_nm"));
        provider.addProperty("last_nm", str(p, "last_nm"));
        JsonArray specialties = new JsonArray(), phones = new JsonArray();
        if (!str(p, "provider_specialties.0.provider_taxonomy_cd").isEmpty()) {
            JsonObject s = new JsonObject();
            s.addProperty("specialty_name", str(p, "provider_specialties.0.provider_taxonomy_cd"));
            s.addProperty("provider_specialty_id", p.has("provider_specialties.0.provider_specialty_id") ? str(p, "provider_specialties.0.provider_specialty_id") : String.valueOf(nextId()));
            specialties.add(s);
        }
        String[] types = {"PHONEFAXTYPE_WORK", "PHONEFAXTYPE_WORKFAX"};
        for (int i = 0; i < 2; i++) {
            String number = str(p, "phone_faxes." + i + ".phone_number");
            if (number.isEmpty()) continue;
            JsonObject phone = new JsonObject();
            phone.addProperty("phone_fax_type_cd", types[i]);
            phone.addProperty("formatted_phone_number", number);
            phoneParts(phone, number); // the number's parts, as ConsultationImagesPcp reads a picked doctor's
            phone.addProperty("extension", str(p, "phone_faxes." + i + ".extension"));
            String id = str(p, "phone_faxes." + i + ".party_phone_fax_id");
            phone.addProperty("party_phone_fax_id", id.isEmpty() ? String.valueOf(nextId()) : id);
            phones.add(phone);
        }
        provider.add("provider_specialties", specialties);
        provider.add("party_phone_faxes", phones);
        d.add("provider", provider);
        d.addProperty("pcp_flg", str(p, "pcp_flg").equals("Y") ? "Y" : "N");
    }

    /** A phone number's digits as a phone entry's area_code and seven-digit phone_number. */
    private static void phoneParts(JsonObject phone, String number) {
        String digits = number.replaceAll("\\D", "");
        phone.addProperty("area_code", digits.length() > 7 ? digits.substring(0, digits.length() - 7) : "");
        phone.addProperty("phone_number", digits.substring(Math.max(0, digits.length() - 7)));
    }

    /**
     * A saved pharmacy, in the shape PharmacyListViewController reads, from a search result's keys
     * (prefix "") or the manual form's manual_pharmacy.* fields.
     */
    private JsonObject pharmacy(JsonObject p, String manual) {
        JsonObject ph = new JsonObject(), address = new JsonObject(), phone = new JsonObject();
        boolean found = manual.isEmpty();
        ph.addProperty("pharmacy_nm", str(p, found ? "StoreName" : manual + "pharmacy_nm"));
        address.addProperty("address_line1", str(p, found ? "Address|AddressLine1" : manual + "address.address_line1"));
        address.addProperty("address_line2", found ? str(p, "Address|AddressLine2") : "");
        address.addProperty("city", str(p, found ? "Address|City" : manual + "address.city"));
        address.addProperty("state_province", str(p, found ? "Address|State" : manual + "address.state_province"));
        address.addProperty("postal", str(p, found ? "Address|ZipCode" : manual + "address.postal"));
        address.addProperty("party_address_id", nextId());
        phoneParts(phone, str(p, found ? "PrimaryPhone" : manual + "phone.phone_number"));
        phone.addProperty("party_phone_fax_id", nextId());
        ph.add("address", address);
        ph.add("work_phone", phone);
        ph.addProperty("pharmacy_id", found ? str(p, "id") : String.valueOf(nextId()));
        ph.addProperty("erx_vendor_id", str(p, "erx_vendor_id"));
        ph.addProperty("erx_vendor_code", str(p, "erx_vendor_code"));
        ph.addProperty("isBranded", str(p, "isBranded").equals("true"));
        ph.addProperty("member_pharmacy_relation_id", String.valueOf(nextId()));
        ph.addProperty("twenty_four_hour_flg", str(p, "twenty_four_hour_flg").equals("Y") ? "Y" : "N");
        ph.addProperty("twenty_four_hour_flg_label", str(p, "twenty_four_hour_flg").equals("Y") ? "Open 24 hours" : "");
        ph.addProperty("mail_order_flg", str(p, "mail_order_flg").equals("Y") ? "Y" : "N");
        return ph;
    }

    // ---- messaging

    /** Room messages a page; the care team's participants are those of data/messaging.json, the member is their member id. */
    static final int PAGE = 20, TEAM_MEMBER = 1, ASSISTANT = 3, AGENT = 4;
    /** PubNub's replacement: per channel its published [timetoken, payload] pairs, and the client (uuid) that polls it. */
    private final Map<String, java.util.List<String[]>> published = new java.util.HashMap<>();
    private final Map<String, String> pollers = new java.util.HashMap<>();
    private long lastTimetoken;

    /**
     * The one PubNub path the app's client calls, GET v2/subscribe/{subKey}/{channel}/0, answered outside answer()'s lock:
     * tt=0 gets the current timetoken at once, a later tt is held up to 10 s for what is published after it. The member
     * is named by auth, the session token that websocket_auth carries; a client that a newer one on the channel replaced
     * gets a 400, which stops it.
     */
    private JsonObject subscribe(String path, JsonObject p) throws IOException {
        String[] parts = path.split("/");
        String channel = parts[3], uuid = str(p, "uuid"), tt = str(p, "tt").isEmpty() ? "0" : str(p, "tt");
        JsonObject u;
        synchronized (this) {
            JsonElement owner = db.getAsJsonObject("sessions").get(str(p, "auth"));
            u = owner == null ? null : find(users(), "person_id", owner.getAsString());
        }
        if (u == null || !channel.equals("member-" + str(u, "member_id"))) throw new Failure(403, "Forbidden");
        JsonArray m = new JsonArray();
        String t = tt;
        synchronized (published) {
            if (tt.equals("0")) {
                pollers.put(channel, uuid);
                published.notifyAll();
                lastTimetoken = Math.max(lastTimetoken, System.currentTimeMillis() * 10_000);
                t = String.valueOf(lastTimetoken);
            }
            // Unlike PubNub, whose subscribe request is held for about 280 seconds before it
            // answers with no messages, a poll here is held for at most 10 seconds.
            for (long end = System.currentTimeMillis() + 10_000; !tt.equals("0"); ) {
                // PubNub itself delivers a channel's messages to every client subscribed to it and
                // does not stop one because another subscribed later, so this single-poller rule
                // holds only in this stub.
                if (!uuid.equals(pollers.get(channel))) throw new Failure(400, "A newer client subscribed to " + channel);
                for (String[] e : published.getOrDefault(channel, java.util.List.of()))
                    if (Long.parseLong(e[0]) > Long.parseLong(tt)) {
                        JsonObject msg = new JsonObject(), pt = new JsonObject();
                        pt.addProperty("t", e[0]);
                        pt.addProperty("r", 1);
                        msg.addProperty("a", "1");
                        msg.addProperty("f", 0);
                        msg.addProperty("i", "backend");
                        msg.add("p", pt);
                        msg.addProperty("k", parts[2]);
                        msg.addProperty("c", channel);
                        msg.addProperty("d", e[1]);
                        m.add(msg);
                        t = e[0];
                    }
                long left = end - System.currentTimeMillis();
                if (!m.isEmpty() || left <= 0) break;
                try {
                    published.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        JsonObject reply = new JsonObject(), token = new JsonObject();
        token.addProperty("t", t);
        token.addProperty("r", 1);
        reply.add("t", token);
        reply.add("m", m);
        return reply;
    }

    /** Publishes a stored room message on its member's channel as "room:ROOM:msg:MESSAGE", which the decrypt endpoints read back. */
    void publish(JsonObject room, JsonObject m) {
        synchronized (published) {
            lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000);
            published.computeIfAbsent("member-" + str(room, "member_id"), k -> new java.util.ArrayList<>())
                    .add(new String[]{String.valueOf(lastTimetoken), "room:" + str(room, "message_room_id") + ":msg:" + str(m, "message_id")});
            published.notifyAll();
        }
    }

    /** The room and message that a published payload (encrypt_message) names, as message_room_id and message_id. */
    private static JsonObject fromToken(JsonObject p) {
        String[] parts = str(p, "encrypt_message").split(":");
        if (parts.length != 4) throw new Failure(400, "Not a message of this server: " + str(p, "encrypt_message"));
        p.addProperty("message_room_id", parts[1]);
        p.addProperty("message_id", parts[3]);
        return p;
    }

    private static int id(JsonElement message) {
        return message.getAsJsonObject().get("message_id").getAsInt();
    }

    JsonObject messaging() throws IOException {
        return read(data.resolve("messaging.json")).getAsJsonObject();
    }

    void threadMessage(JsonObject thread, String sender, String body) {
        JsonObject entry = new JsonObject();
        entry.addProperty("sender_name", sender);
        entry.addProperty("body", body);
        entry.addProperty("updated_at", ZonedDateTime.now(ZoneOffset.UTC).format(DATE));
        thread.getAsJsonArray("thread").add(entry);
        thread.addProperty("latest_message", body);
        thread.add("updated_at", entry.get("updated_at"));
        thread.addProperty("viewed", false);
        thread.addProperty("thread_count", String.valueOf(thread.getAsJsonArray("thread").size()));
    }

    private JsonObject room(JsonObject user, JsonObject p) {
        return existing(find(mine(user, "rooms"), "message_room_id", str(p, "message_room_id")));
    }

    /** A room of the member's, numbered on its own: the care room comes with the member's first screens and takes no next_id. */
    private JsonObject newRoom(JsonObject user, String kind, String title) {
        JsonObject r = new JsonObject();
        r.addProperty("message_room_id", db.getAsJsonArray("rooms").size() + 1);
        r.add("member_id", user.get("member_id"));
        r.addProperty("kind", kind);
        r.addProperty("title", title);
        r.addProperty("read", true);
        r.addProperty("closed", false);
        r.addProperty("status", "not_requested");
        r.add("messages", new JsonArray());
        r.add("recommendations", new JsonArray());
        db.getAsJsonArray("rooms").add(r);
        return r;
    }

    /** The member's assistant room, opened with the assistant's greeting. */
    private JsonObject assistantRoom(JsonObject user) throws IOException {
        JsonObject r = find(mine(user, "rooms"), "kind", "assistant");
        if (r == null) assistantTurn(r = newRoom(user, "assistant", "Health assistant"), "");
        return r;
    }

    JsonObject roomMessage(JsonObject room, int participant, String body) {
        JsonObject m = new JsonObject();
        m.addProperty("message_id", nextId());
        m.addProperty("participantId", participant);
        m.addProperty("body", body);
        m.addProperty("created_at", ZonedDateTime.now(ZoneOffset.UTC).format(DATE));
        room.getAsJsonArray("messages").add(m);
        return m;
    }

    /** The assistant's answer to an option's text from data/messaging.json; a hand-off waits for a nurse. */
    private JsonObject assistantTurn(JsonObject room, String body) throws IOException {
        JsonObject tree = messaging().getAsJsonObject("assistant");
        JsonObject node = tree.has(body) ? tree.getAsJsonObject(body) : tree.getAsJsonObject("*");
        JsonObject m = roomMessage(room, ASSISTANT, str(node, "text"));
        if (node.has("handoff")) {
            room.addProperty("status", "is_waiting");
            room.add("closeDialog", node.get("closeDialog"));
            m.addProperty("type", "systemServiceMessage");
            m.add("data", liveAgentData(room));
        }
        if (node.has("options")) m.add("options", node.get("options"));
        return bubble(room, m);
    }

    static JsonObject liveAgentData(JsonObject room) {
        JsonObject d = new JsonObject();
        d.add("liveAgentStatus", room.get("status"));
        d.add("closeDialog", room.get("closeDialog"));
        return d;
    }

    /** A stored room message as the field the room shows: the member's on the right, options as tappable actions. */
    private JsonObject bubble(JsonObject room, JsonObject m) {
        JsonObject f = new JsonObject(), d = new JsonObject();
        boolean mine = str(m, "participantId").equals(str(room, "member_id"));
        f.addProperty("type", m.has("type") ? str(m, "type") : "messageRoomBubble");
        f.addProperty("name", "message_" + str(m, "message_id"));
        f.addProperty("title", str(m, "body"));
        f.addProperty("text", str(m, "body"));
        f.addProperty("params", mine ? "TDFieldOptionRight" : m.has("options") ? "TDFieldOptionMessagingActionList" : "");
        if (m.has("data")) m.getAsJsonObject("data").entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        d.add("message_id", m.get("message_id"));
        d.add("participantId", m.get("participantId"));
        d.add("bubbleTimestamp", m.get("created_at"));
        JsonObject upload = m.has("attachment_id") ? find(db.getAsJsonArray("uploads"), "uuid", str(m, "attachment_id")) : null;
        if (upload != null) {
            JsonObject a = new JsonObject();
            a.addProperty("type", "document");
            a.addProperty("url", "");
            a.add("description", upload.get("description"));
            a.addProperty("messageAttachmentExtension", str(upload, "filename").replaceAll(".*\\.", ""));
            a.add("fileSize", upload.get("size"));
            d.add("attachment", a);
        }
        if (m.has("options")) {
            JsonArray actions = new JsonArray();
            boolean latest = m == room.getAsJsonArray("messages").get(room.getAsJsonArray("messages").size() - 1);
            for (JsonElement o : m.getAsJsonArray("options")) {
                JsonObject option = o.getAsJsonObject(), a = new JsonObject(), action = new JsonObject(), ad = new JsonObject();
                ad.add("body", option.get("text"));
                ad.add("message_room_id", room.get("message_room_id"));
                if (option.has("fulfillment")) ad.add("fulfillment", option.get("fulfillment"));
                action.addProperty("type", "url");
                action.addProperty("value", "screens/health_assistant/send");
                action.add("data", ad);
                a.add("text", option.get("text"));
                a.addProperty("isEnabled", latest);
                a.add("action", action);
                actions.add(a);
            }
            d.add("actions", actions);
        }
        f.add("data", d);
        return f;
    }

    private JsonObject inboxRow(JsonObject room) {
        JsonArray all = room.getAsJsonArray("messages");
        JsonObject row = new JsonObject(), request = new JsonObject(), last = all.isEmpty() ? new JsonObject() : all.get(all.size() - 1).getAsJsonObject();
        row.add("message_room_id", room.get("message_room_id"));
        row.add("title", room.get("title"));
        row.addProperty("subtitle", str(last, "body"));
        row.addProperty("message_date", str(last, "created_at"));
        row.add("read", room.get("read"));
        row.addProperty("thumbnail_url", "null");
        row.addProperty("cell_type", "conversation");
        request.add("message_room_id", room.get("message_room_id"));
        row.add("url_request_data", request);
        return row;
    }

    /** The messaging keys screens fill in: the inbox, the live channel and, for a request naming one, a room. */
    private void messaging(JsonObject user, JsonObject p, JsonObject ctx) throws IOException {
        JsonObject settings = messaging(), auth = new JsonObject(), care = find(mine(user, "rooms"), "kind", "care");
        if (care == null) care = newRoom(user, "care", settings.getAsJsonObject("care_room").get("title").getAsString());
        JsonArray inbox = new JsonArray();
        for (JsonElement r : mine(user, "rooms")) if (str(r.getAsJsonObject(), "kind").equals("care")) inbox.add(inboxRow(r.getAsJsonObject()));
        ctx.add("my_inbox", inbox);
        auth.add("auth", user.get("token"));
        auth.addProperty("channel_name", "member-" + str(user, "member_id"));
        auth.add("pubnub_subscribe_key", settings.get("pubnub_subscribe_key"));
        ctx.add("websocket_auth", auth);
        for (JsonElement m : mine(user, "messages"))
            if (str(m.getAsJsonObject(), "message_id").equals(str(p, "message_id")) && m.getAsJsonObject().has("thread"))
                ctx.add("thread", m.getAsJsonObject().get("thread"));
        JsonObject room = find(mine(user, "rooms"), "message_room_id", str(p, "message_room_id"));
        if (room == null) return;
        boolean assistant = str(room, "kind").equals("assistant");
        JsonArray participants = new JsonArray(), bubbles = new JsonArray(), all = room.getAsJsonArray("messages");
        JsonObject member = new JsonObject();
        member.add("participantId", user.get("member_id"));
        member.addProperty("imageUrl", "null");
        member.addProperty("name", str(user, "first_nm") + " " + str(user, "last_nm"));
        member.addProperty("type", "Member");
        participants.add(member);
        participants.addAll(settings.getAsJsonArray(assistant ? "assistant_team" : "care_team"));
        for (int i = Math.max(0, all.size() - PAGE); i < all.size(); i++) bubbles.add(bubble(room, all.get(i).getAsJsonObject()));
        ctx.add("room_id", room.get("message_room_id"));
        ctx.add("room_title", room.get("title"));
        ctx.add("room_participants", participants);
        ctx.add("room_messages", bubbles);
        ctx.add("room_status", room.get("status"));
        ctx.add("room_close_dialog", room.has("closeDialog") ? room.get("closeDialog") : new JsonObject());
        if (all.size() > PAGE) {
            JsonObject page = new JsonObject();
            page.add("prev_page", all.get(all.size() - PAGE).getAsJsonObject().get("message_id"));
            ctx.add("room_pagination", page);
        }
        for (String k : new String[]{"subtitle", "auto_response"}) ctx.add("room_" + k, settings.getAsJsonObject("care_room").get(k));
    }

    /** The member's chat: bot answers from data/messaging.json until the member asks for an agent, then live. */
    private JsonObject chat(JsonObject user) {
        JsonObject chats = db.getAsJsonObject("chats"), c = chats.getAsJsonObject(str(user, "member_id"));
        if (c == null) {
            chats.add(str(user, "member_id"), c = new JsonObject());
            c.addProperty("live", false);
            c.add("transcript", new JsonArray());
            c.add("agent", new JsonArray());
        }
        return c;
    }

    private JsonObject chatTurn(JsonObject chat, String message, String responseFieldId) throws IOException {
        chat.getAsJsonArray("transcript").add("member: " + message);
        JsonObject reply = new JsonObject();
        if (chat.get("live").getAsBoolean()) return reply;
        JsonObject lines = messaging().getAsJsonObject("chat");
        String key = "*";
        for (String k : lines.keySet()) if (!k.equals("*") && message.toLowerCase().contains(k)) key = k;
        JsonObject bubble = chatBubble(chat, lines.get(key).getAsString());
        bubble.getAsJsonObject("data").addProperty("response_field_id", responseFieldId);
        JsonArray fields = new JsonArray(), actions = new JsonArray();
        fields.add(bubble);
        reply.add("fields", fields);
        if (key.equals("agent")) {
            // the action that starts ChatPollingService, with the service's own payload as its data
            chat.addProperty("live", true);
            JsonObject start = new JsonObject(), payload = new JsonObject(), poll = new JsonObject();
            poll.addProperty("type", "url");
            poll.addProperty("value", "screens/chat/poll");
            poll.add("data", new JsonObject());
            payload.add("action", poll);
            payload.addProperty("notification_chat_in_progress", "Chat with an agent in progress");
            start.addProperty("type", "chatPollingStart");
            start.add("data", payload);
            actions.add(start);
            bubble.getAsJsonObject("data").add("live_chat_context", liveChatContext(chat));
        }
        reply.add("actions", actions);
        return reply;
    }

    private static JsonObject chatBubble(JsonObject chat, String text) {
        JsonObject f = new JsonObject(), d = new JsonObject(), context = new JsonObject();
        f.addProperty("type", "chatBubble");
        f.addProperty("name", "chat_" + chat.getAsJsonArray("transcript").size());
        f.addProperty("title", text);
        f.addProperty("text", text);
        context.addProperty("turn", chat.getAsJsonArray("transcript").size());
        d.add("context", context);
        f.add("data", d);
        chat.getAsJsonArray("transcript").add("chat: " + text);
        return f;
    }

    private static JsonObject liveChatContext(JsonObject chat) {
        JsonObject live = new JsonObject();
        live.addProperty("is_live_chat", true);
        live.addProperty("sequence", chat.getAsJsonArray("transcript").size());
        return live;
    }

    /** ChatPollingService's long poll: waits (letting go of the lock) up to 10 s for agent messages; an ended chat stops polling. */
    private JsonObject chatPoll(JsonObject chat) {
        long end = System.currentTimeMillis() + 10_000;
        while (chat.getAsJsonArray("agent").isEmpty() && chat.get("live").getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        JsonObject reply = new JsonObject();
        JsonArray fields = new JsonArray(), actions = new JsonArray();
        for (JsonElement text : chat.getAsJsonArray("agent")) {
            JsonObject bubble = chatBubble(chat, text.getAsString());
            bubble.getAsJsonObject("data").add("live_chat_context", liveChatContext(chat));
            fields.add(bubble);
        }
        chat.add("agent", new JsonArray());
        if (!chat.get("live").getAsBoolean()) {
            JsonObject stop = new JsonObject();
            stop.addProperty("type", "chatPollingStop");
            actions.add(stop);
        }
        reply.add("fields", fields);
        reply.add("actions", actions);
        return save(reply);
    }

    // ---- play services, geofences

    /** The member's geofence campaigns in data/campaigns.json, each with its geofences; a member with none has an empty list. */
    private JsonArray campaigns(JsonObject user) throws IOException {
        JsonElement list = read(data.resolve("campaigns.json")).getAsJsonObject().get(str(user, "member_id"));
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    // ---- account

    /** The member's account data kept in the store: profile, contact preferences, billing, emergency contact, consenters, password. */
    private JsonObject account(JsonObject user) {
        JsonObject accounts = db.getAsJsonObject("accounts"), a = accounts.getAsJsonObject(str(user, "member_id"));
        if (a == null) {
            accounts.add(str(user, "member_id"), a = new JsonObject());
            a.addProperty("card_on_file", "No card on file");
            a.add("authorized_consenters", new JsonArray());
        }
        if (!a.has("profile_saved")) { // the names follow the data file until the member saves the profile
            a.add("first_nm", user.get("first_nm"));
            a.add("last_nm", user.get("last_nm"));
        }
        return a;
    }

    /** The password that logs the member in: the one set last in the account's security form, else the data file's. */
    private String password(JsonObject u) {
        JsonObject a = db.getAsJsonObject("accounts").getAsJsonObject(str(u, "member_id"));
        return a != null && a.has("login_password") ? str(a, "login_password") : str(u, "password");
    }

    /** Keeps the posted values of the form's fields (those of the named screens) in the member's account. */
    private void keep(JsonObject user, JsonArray form, JsonObject p) throws IOException {
        JsonObject account = account(user);
        for (JsonElement s : screens(form, new JsonObject()))
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields")) {
                String name = str(f.getAsJsonObject(), "name");
                if (p.has(name) && p.get(name).isJsonPrimitive()) account.add(name, p.get(name));
            }
        if (p.has("card_on_file")) account.add("card_on_file", p.get("card_on_file"));
        save(null);
    }

    /** The named screens filled in from ctx; each field whose name values holds shows that value as its text. */
    private JsonArray form(JsonArray names, JsonObject ctx, JsonObject values) throws IOException {
        JsonArray out = screens(names, ctx);
        for (JsonElement s : out)
            for (JsonElement f : s.getAsJsonObject().getAsJsonArray("fields")) {
                JsonElement value = values.get(str(f.getAsJsonObject(), "name"));
                if (value != null && value.isJsonPrimitive()) f.getAsJsonObject().add("text", value);
            }
        return out;
    }

    private static JsonObject navigate(JsonArray screens) {
        JsonObject reply = new JsonObject();
        reply.add("screens", screens);
        reply.addProperty("show_screens", true);
        return reply;
    }

    /** A saved form's reply: it closes the form and the screens below it show the stored values. */
    private JsonObject dismissTo(JsonArray screens) {
        JsonObject reply = new JsonObject(), dismiss = new JsonObject();
        dismiss.addProperty("type", "dismiss");
        reply.add("actions", new JsonArray());
        reply.getAsJsonArray("actions").add(dismiss);
        reply.add("screens", screens);
        return save(reply);
    }

    private JsonObject consenter(JsonObject user, String id) {
        return existing(find(account(user).getAsJsonArray("authorized_consenters"), "authorized_consenter_id", id));
    }

    private static String cardType(String number) {
        return number.startsWith("4") ? "Visa" : number.matches("5[1-5].*") ? "Mastercard" : number.matches("3[47].*") ? "American Express"
                : number.matches("6(011|5).*") ? "Discover" : "Card";
    }

    /** The content type of an image file's name, or null for other files. */
    private static String imageType(String filename) {
        String ext = filename.replaceAll(".*\\.", "").toLowerCase();
        return ext.matches("jpe?g") ? "image/jpeg" : ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : null;
    }

    private JsonObject image(JsonObject user, String attachmentId) {
        return existing(find(mine(user, "uploads"), "member_attachment_id", attachmentId));
    }

    private static JsonObject file(Path path, String contentType) {
        JsonObject reply = new JsonObject();
        reply.addProperty(FILE, path.toAbsolutePath().toString());
        reply.addProperty("content_type", contentType);
        return reply;
    }

    /** The visit's invoice as a one-page PDF, written to the store's documents folder. */
    private JsonObject invoice(JsonObject user, JsonObject c) throws IOException {
        JsonObject a = account(user);
        String[] lines = {"Invoice for visit #" + str(c, "consultation_id"), "Member: " + str(a, "first_nm") + " " + str(a, "last_nm")
                + " (ID " + str(user, "member_id") + ")", "Date: " + str(c, "request_date"), "Reason: " + str(c, "reason"), "Status: " + str(c, "consult_status")};
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 72 720 Td 16 TL");
        for (String line : lines) text.append(" (").append(line.replaceAll("[()\\\\]", "\\\\$0")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        Path out = Files.createDirectories(store.resolve("documents")).resolve("invoice-" + str(c, "consultation_id") + ".pdf");
        Files.writeString(out, pdf, StandardCharsets.ISO_8859_1);
        return file(out, "application/pdf");
    }

    // ---- consult

    /** Sets the consult's status and adds it, with the time, to its status history. */
    static void status(JsonObject consult, String status) {
        JsonObject entry = new JsonObject();
        entry.addProperty("status", status);
        entry.addProperty("date", ZonedDateTime.now(ZoneOffset.UTC).format(DATE));
        consult.addProperty("consult_status", status);
        if (!consult.has("status_history")) consult.add("status_history", new JsonArray());
        consult.getAsJsonArray("status_history").add(entry);
    }

    /** The posted specialty's screens and fee (the first specialty's when none is posted), name aside. */
    private JsonObject specialty(JsonObject p) throws IOException {
        JsonArray all = read(data.resolve("specialties.json")).getAsJsonArray();
        JsonObject s = find(all, "name", str(p, "specialty_name"));
        s = (s == null ? all.get(0).getAsJsonObject() : s).deepCopy();
        s.remove("name");
        return s;
    }

    /** The billing stand-in: charges are kept unpaid; nothing here ever marks one paid. */
    private JsonArray charges() {
        return db.getAsJsonArray("charges");
    }

    private JsonObject charge(JsonObject user, JsonObject p, JsonElement amount) {
        JsonObject charge = new JsonObject();
        charge.add("member_id", str(p, "member_id").isEmpty() ? user.get("member_id") : p.get("member_id"));
        charge.add("amount", amount);
        charge.addProperty("paid", false);
        charges().add(charge);
        return charge;
    }

    /** Whether the posted visit is free, or its PayPal charge (paypal_token) is paid. */
    private boolean paid(JsonObject user, JsonObject p) throws IOException {
        return str(specialty(p), "fee").matches("\\$?0(\\.00)?") || charged(user, str(p, "paypal_token"));
    }

    private boolean charged(JsonObject user, String token) {
        JsonObject charge = find(charges(), "token", token);
        return charge != null && str(charge, "member_id").equals(str(user, "member_id")) && charge.get("paid").getAsBoolean();
    }

    /** The home cards of the member's visits: one to join an open visit, one to rate a finished, unrated one. */
    private JsonArray consultCards(JsonObject user) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement e : mine(user, "consults")) {
            JsonObject ctx = e.getAsJsonObject().deepCopy();
            String status = str(ctx, "consult_status");
            ctx.add("token", user.get("token"));
            if (Set.of("Requested", "Scheduled", "In progress").contains(status)) out.addAll(screens(GSON.toJsonTree(new String[]{"HomeCardUpcomingConsult"}).getAsJsonArray(), ctx));
            else if (status.equals("Completed") && !ctx.has("rating")) out.addAll(screens(GSON.toJsonTree(new String[]{"HomeCardRateVisit"}).getAsJsonArray(), ctx));
        }
        return out;
    }

    /** CaseDetails' timeline: one bullet a status of the consult's history, the last one ticked. */
    private static JsonArray caseFields(JsonObject consult) {
        JsonArray out = new JsonArray(), history = consult.has("status_history") ? consult.getAsJsonArray("status_history") : new JsonArray();
        for (int i = 0; i < history.size(); i++) {
            JsonObject entry = history.get(i).getAsJsonObject(), bullet = new JsonObject(), data = new JsonObject();
            bullet.addProperty("name", "status." + i);
            bullet.addProperty("type", "formBullet");
            bullet.addProperty("title", String.valueOf(i + 1));
            bullet.add("text", entry.get("status"));
            bullet.addProperty("color", "purple");
            if (i == history.size() - 1) bullet.addProperty("image", "icn-ok");
            data.addProperty("isSubStatus", false);
            data.add("formattedStatusChangeDate", entry.get("date"));
            bullet.add("data", data);
            out.add(bullet);
        }
        return out;
    }
}
