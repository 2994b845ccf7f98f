// Stands in for the pharmacy server (the remote back end that app.pharmacy.ui.PharmacyApi calls):
// every endpoint under /v2/<name>.php, answered from the data files in stubs/data/, with devices,
// generated ids and paid subscriptions kept in memory; the donation pictures are served under /img/.
// gardes.php answers this week's on-call period, and config2.php an on-call version that changes with it.
// Test surface (no part of the real server): markPaid(email, expiry), `failing` (an endpoint
// named there answers "response": 0), and onCallVersion(day) being public.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class PharmacyServer {
    /** The `ouloulou` form field must carry the app's package name. */
    static final String KEY = "com.telnolin.cinetcore.pharmacy.ci";
    /** The endpoints that take `ouloulou`. */
    static final List<String> KEYED = Arrays.asList("adddevice", "townships", "pharmacies", "gardes", "drugs", "coupons");

    private final HttpServer http;
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> paid = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
    /** Test-only: endpoints (e.g. "drugs") that answer a failed step until removed again. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    private PharmacyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static PharmacyServer start(int port) throws IOException {
        PharmacyServer server = new PharmacyServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Test-only: the one way a user becomes subscribed, until expiry ("yyyy-MM-dd H:m:s"). */
    public void markPaid(String email, String expiry) {
        paid.put(email, expiry);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Pharmacy server on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                InputStream in = resource(path.substring(1));
                if (in == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else try (in) {
                    send(ex, 200, "image/png", in.readAllBytes());
                }
                return;
            }
            String name = path.startsWith("/v2/") && path.endsWith(".php") ? path.substring(4, path.length() - 4) : "";
            Map<String, String> form = form(ex);
            if (KEYED.contains(name) && !KEY.equals(form.get("ouloulou"))) {
                // adddevice is read as a plain String, so it refuses with an HTTP error instead.
                JsonElement refusal = new JsonPrimitive("Cl\u00e9 d'application invalide.");
                json(ex, name.equals("adddevice") ? 403 : 200, name.equals("adddevice") ? refusal : fail(refusal.getAsString()));
                return;
            }
            JsonElement answer = failing.contains(name) ? fail("Erreur de test.") : answer(name, form);
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                json(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement answer(String name, Map<String, String> form) throws IOException {
        switch (name) {
            case "adddevice":
                devices.put(form.getOrDefault("fcm_token", ""), form);
                return new JsonPrimitive("Appareil enregistr\u00e9.");
            case "subscribed": {
                String email = form.getOrDefault("email", "");
                if (email.isEmpty()) return fail("Adresse e-mail manquante.");
                String expiry = paid.get(email);
                Date until = expiry == null ? null : new SimpleDateFormat("yyyy-MM-dd H:m:s").parse(expiry, new ParsePosition(0));
                boolean subscribed = until != null && until.after(new Date());
                JsonObject o = ok(null, null);
                o.addProperty("subscribed", subscribed);
                o.addProperty("expiration_date", subscribed ? expiry : "");
                return o;
            }
            case "check-activation-code":
                return fail("Code d'activation invalide.");
            case "townships":
            case "forms":
            case "infos":
                return ok(name, read(name + ".json"));
            case "pharmacies":
                return ok("pharmacies", pharmacies(false));
            case "gardes": {
                LocalDate begin = periodBegin(LocalDate.now());
                LocalDate end = begin.plusDays(7);
                DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                JsonObject o = ok("pharmacies", pharmacies(true));
                o.addProperty("period", "Du " + DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH).format(begin)
                        + " au " + DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH).format(end));
                o.addProperty("begin", stamp.format(begin.atStartOfDay()));
                o.addProperty("end", stamp.format(end.atStartOfDay()));
                return o;
            }
            case "drugs":
            case "coupons":
                return ok(name, read(name + ".json").getAsJsonObject().get(name));
            case "config2": {
                JsonObject o = ok(null, null);
                o.addProperty("pharma", Integer.toString(onCallVersion(LocalDate.now())));
                o.add("drugs", read("drugs.json").getAsJsonObject().get("version"));
                o.add("coupons", read("coupons.json").getAsJsonObject().get("version"));
                return o;
            }
            case "generateid": {
                JsonObject o = ok(null, null);
                o.addProperty("id", Long.toString(lastId.incrementAndGet()));
                return o;
            }
            case "donations": {
                JsonArray donations = read("donations.json").getAsJsonArray();
                String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
                for (JsonElement d : donations) {
                    JsonObject o = d.getAsJsonObject();
                    o.addProperty("logo", base + o.get("logo").getAsString());
                    o.addProperty("image", base + o.get("image").getAsString());
                }
                return ok("donations", donations);
            }
            default:
                return null;
        }
    }

    /** The Monday that begins the on-call period (a week, from 0:00) holding this day. */
    private static LocalDate periodBegin(LocalDate day) {
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    /**
     * config2.php's "pharma" on this day: gardes.json's version and the number of the period holding the day
     * (weeks since 1970), so that each new period comes with a new version.
     */
    public static int onCallVersion(LocalDate day) throws IOException {
        int version = read("gardes.json").getAsJsonObject().get("version").getAsInt();
        return version * 10000 + (int) (periodBegin(day).toEpochDay() / 7);
    }

    /** Every pharmacy (or only those on call), its status 1 when on call this period. */
    private static JsonArray pharmacies(boolean onCallOnly) throws IOException {
        Set<Integer> onCall = new HashSet<>();
        for (JsonElement id : read("gardes.json").getAsJsonObject().getAsJsonArray("pharmacies")) onCall.add(id.getAsInt());
        JsonArray out = new JsonArray();
        for (JsonElement p : read("pharmacies.json").getAsJsonArray()) {
            JsonObject o = p.getAsJsonObject();
            boolean on = onCall.contains(o.get("id").getAsInt());
            o.addProperty("status", on ? 1 : 0);
            if (on || !onCallOnly) out.add(o);
        }
        return out;
    }

    private static JsonObject ok(String key, JsonElement list) {
        JsonObject o = new JsonObject();
        o.addProperty("response", 1);
        o.addProperty("error", "");
        if (key != null) o.add(key, list);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("response", 0);
        o.addProperty("error", error);
        return o;
    }

    private static InputStream resource(String name) {
        return PharmacyServer.class.getClassLoader().getResourceAsStream("stubs/data/" + name);
    }

    private static JsonElement read(String file) throws IOException {
        try (InputStream in = resource(file)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
