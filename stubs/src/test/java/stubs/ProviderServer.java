package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the provider's HTTP server, on this machine only. It keeps accounts, their
 * registered devices, activation ids and recordings in memory and answers from them; the
 * catalogue (provider, accounts, config, channels, programs, categories, movies) is read from
 * stubs/provider-catalogue.json, with program times taken relative to now. JSON goes out on one
 * line. Run on its own: see the README.
 */
public class ProviderServer {

    public static final int PORT = 8180;

    public static class Device {
        public String name, pw, pin, key, uuid;
    }

    /** A set-top box's state, which /ctl/* acts on: its channel, its last movie (answered after movieAnswerDelay ms), the keys it got. */
    public static class Box {
        public String channel, movie;
        public volatile long movieAnswerDelay;
        public final List<String> keys = new CopyOnWriteArrayList<String>();
    }

    public static class Account {
        String user, contractId, accountId, fname, lname;
        int maxDevices;
        boolean service;
        public final List<Device> devices = new CopyOnWriteArrayList<Device>();
        JSONArray boxes;
        public final List<String> rented = new CopyOnWriteArrayList<String>();
    }

    private final JSONObject catalogue;
    private final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    /** Set-top boxes by their uuid (the cookie the app sends for them). */
    public final Map<String, Box> boxes = new java.util.concurrent.ConcurrentHashMap<String, Box>();
    /** Recordings as /npvr/get/ lists them, with integer _id. */
    public final List<JSONObject> recordings = new CopyOnWriteArrayList<JSONObject>();
    /** Series recordings as "channel/seriesId". */
    public final List<String> series = new CopyOnWriteArrayList<String>();
    private final Map<String, Object[]> activations = new LinkedHashMap<String, Object[]>();
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    public ProviderServer() throws Exception {
        this(new String(Files.readAllBytes(Paths.get("stubs/provider-catalogue.json")), StandardCharsets.UTF_8));
    }

    public ProviderServer(String catalogueJson) throws Exception {
        catalogue = new JSONObject(catalogueJson);
        JSONArray list = catalogue.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            Account account = new Account();
            account.user = a.getString("user");
            account.contractId = a.getString("contractid");
            account.accountId = "acc" + (i + 1);
            account.fname = a.getString("fname");
            account.lname = a.getString("lname");
            account.maxDevices = a.getInt("maxDevices");
            account.service = a.getBoolean("service");
            account.boxes = a.getJSONArray("boxes");
            for (int b = 0; b < account.boxes.length(); b++) {
                JSONObject stb = account.boxes.getJSONObject(b);
                Box box = new Box();
                box.channel = stb.optString("channel");
                box.movie = stb.optString("movie");
                boxes.put("box-" + stb.getString("STBID"), box);
            }
            JSONArray devices = a.getJSONArray("devices");
            for (int d = 0; d < devices.length(); d++) {
                String name = devices.getJSONObject(d).getString("name");
                addDevice(account, name, "pw-" + name.hashCode());
            }
            accounts.add(account);
        }
        JSONArray recorded = catalogue.getJSONArray("recordings");
        long minute = System.currentTimeMillis() / 60000L * 60000L;
        for (int i = 0; i < recorded.length(); i++) {
            JSONObject r = recorded.getJSONObject(i);
            long start = minute + r.getLong("startMinutes") * 60000L;
            recordings.add(new JSONObject().put("_id", recordings.size() + 1).put("prodid", r.getString("prodid"))
                    .put("title", r.getString("title")).put("descr", r.getString("descr"))
                    .put("start", Long.toString(start)).put("end", Long.toString(start + r.getLong("minutes") * 60000L))
                    .put("file", r.getString("file")));
        }
    }

    public ProviderServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public Account account(String user) {
        for (Account account : accounts) {
            if (account.user.equals(user)) return account;
        }
        return null;
    }

    /** Adds a device as activation does; returns it. */
    public Device addDevice(Account account, String name, String pw) {
        Device device = new Device();
        device.name = name;
        device.pw = pw;
        device.pin = Integer.toString(1000 + (int) (Math.random() * 9000));
        device.key = UUID.randomUUID().toString();
        device.uuid = UUID.randomUUID().toString();
        account.devices.add(device);
        return device;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        params.putAll(parse(body));
        requests.add(exchange.getRequestMethod() + " " + path);
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (path.startsWith("/registration/ver1/")) {
            Account account = find(params.get("user"), params.get("contractid"));
            JSONObject reply = status(account, null);
            json(exchange, reply);
        } else if (path.startsWith("/registration/ver/")) {
            Account account = find(params.get("user"), params.get("contractid"));
            JSONObject reply = status(account, params.get("devuser"));
            if (reply.getString("status").equals("ok")) {
                String id = UUID.randomUUID().toString();
                synchronized (activations) {
                    activations.put(id, new Object[]{account, params.get("devuser"), params.get("devpw")});
                }
                reply.put("activation", self + "/registration/activate/?id=" + id);
            }
            json(exchange, reply);
        } else if (path.startsWith("/registration/activate/")) {
            Object[] pending;
            synchronized (activations) {
                pending = activations.remove(params.get("id"));
            }
            if (pending == null) {
                reply(exchange, 404, "text/plain", "unknown activation");
                return;
            }
            Account account = (Account) pending[0];
            Device device = addDevice(account, (String) pending[1], (String) pending[2]);
            reply(exchange, 200, "text/plain", self + "/?a=" + account.accountId + "&p=" + device.pin);
        } else if (path.startsWith("/registration/del/")) {
            Account account = find(params.get("user"), params.get("contractid"));
            int removed = 0;
            if (account != null) {
                for (Device device : account.devices) {
                    if (device.name.equals(params.get("devuser")) && device.pw.equals(params.get("devpw"))) {
                        account.devices.remove(device);
                        removed++;
                    }
                }
            }
            json(exchange, new JSONObject().put("status", removed > 0 ? "ok" : "nover").put("count", removed));
        } else if (path.startsWith("/validate/log/")) {
            Device device = device(params.get("a"), params.get("p"));
            if (device == null || !device.key.equals(params.get("d"))) {
                json(exchange, new JSONObject().put("status", "noreg"));
                return;
            }
            Account account = accountOf(device);
            JSONObject bs = new JSONObject();
            for (int i = 0; i < account.boxes.length(); i++) {
                JSONObject box = new JSONObject(account.boxes.getJSONObject(i).toString());
                box.put("uuid", "box-" + box.getString("STBID"));
                bs.put(Integer.toString(i), box);
            }
            JSONObject provider = catalogue.getJSONObject("provider");
            json(exchange, new JSONObject().put("status", "ok").put("bs", bs).put("b", device.uuid)
                    .put("sid", "sid-" + account.accountId).put("ass", "ass-" + account.accountId)
                    .put("su", account.user).put("fname", account.fname).put("lname", account.lname)
                    .put("dname", device.name)
                    .put("provider", new JSONObject().put("t", provider.getString("t")).put("lg", provider.getString("lg"))));
        } else if (path.startsWith("/validate/")) {
            Device device = device(params.get("a"), params.get("p"));
            if (device == null) {
                json(exchange, new JSONObject().put("status", "nover"));
            } else {
                json(exchange, new JSONObject().put("d", device.key).put("provider", catalogue.getJSONObject("provider")));
            }
        } else if (path.equals("/config/mob")) {
            json(exchange, catalogue.getJSONObject("config"));
        } else if (path.equals("/chans/mob") || path.equals("/progs/mob") || path.equals("/movies/mob")
                || path.equals("/movies/categs/mob") || path.startsWith("/npvr/get/")) {
            if (viewer(exchange) == null) {
                reply(exchange, 403, "text/plain", "unknown box cookie");
            } else if (path.equals("/chans/mob")) {
                // spread over lines, as a server may send it
                reply(exchange, 200, "application/json", catalogue.getJSONArray("channels").toString(2));
            } else if (path.equals("/progs/mob")) {
                json(exchange, programs());
            } else if (path.equals("/movies/mob")) {
                json(exchange, catalogue.getJSONArray("movies"));
            } else if (path.equals("/movies/categs/mob")) {
                JSONObject categories = new JSONObject();
                JSONArray list = catalogue.getJSONArray("categories");
                for (int i = 0; i < list.length(); i++) categories.put("c" + i, list.getJSONObject(i));
                json(exchange, new JSONObject().put("vodCat", categories));
            } else {
                JSONArray list = new JSONArray();
                for (JSONObject recording : recordings) list.put(recording);
                json(exchange, list);
            }
        } else if (path.startsWith("/npvr/rec/") || path.startsWith("/npvr/srec/")) {
            String[] parts = path.split("/");
            if (viewer(exchange) == null) {
                reply(exchange, 403, "text/plain", "Unknown box");
            } else if (path.startsWith("/npvr/srec/")) {
                series.add(parts[3] + "/" + parts[4]);
                reply(exchange, 200, "text/plain", "Series " + parts[4] + " on channel " + parts[3] + " will be recorded.");
            } else {
                // /npvr/rec/<pid>/<startMs>/<chan>/<endMs>/
                for (JSONObject recording : recordings) {
                    if (recording.getString("prodid").equals(parts[3]) && recording.getString("start").equals(parts[4])) {
                        reply(exchange, 409, "text/plain", "Already recorded");
                        return;
                    }
                }
                recordings.add(new JSONObject().put("_id", recordings.size() + 1).put("prodid", parts[3])
                        .put("title", params.get("title")).put("descr", "Channel " + parts[5])
                        .put("start", parts[4]).put("end", parts[6]).put("file", "rec-" + parts[3]));
                reply(exchange, 200, "text/plain", "OK");
            }
        } else if (path.matches("/(live|vod)/smil:[^/]+\\.smil/playlist\\.m3u8")) {
            String name = path.substring(path.indexOf(':') + 1, path.indexOf(".smil"));
            boolean live = path.startsWith("/live/");
            boolean recorded = false;
            for (JSONObject recording : recordings) recorded |= recording.getString("file").equals(name);
            if (!knownBox(params.get("bcod")) || !(recorded || inCatalogue(live ? "channels" : "movies", live ? "id" : "link", name)
                    || !live && inCatalogue("movies", "trlurl", name))) {
                reply(exchange, 404, "text/plain", "no stream " + name);
            } else {
                reply(exchange, 200, "application/vnd.apple.mpegurl", playlist(live));
            }
        } else if (path.startsWith("/ctl/") || path.startsWith("/movies/getlastMovie/") || path.startsWith("/movies/checkVod/")) {
            Box box = boxes.get(String.valueOf(cookieBox(exchange)));
            String[] parts = path.split("/");
            if (box == null) {
                reply(exchange, 403, "text/plain", "Unknown box");
            } else if (path.startsWith("/ctl/gcc/")) {
                reply(exchange, 200, "text/plain", box.channel + "\n");
            } else if (path.startsWith("/ctl/cc/")) {
                box.channel = parts[3];
                reply(exchange, 200, "text/plain", "OK");
            } else if (path.startsWith("/ctl/nls/")) {
                box.keys.add(parts[3]);
                reply(exchange, 200, "text/plain", "OK");
            } else if (path.startsWith("/movies/getlastMovie/")) {
                Thread.sleep(box.movieAnswerDelay);
                json(exchange, new JSONObject().put("movieID", box.movie).put("mtime", "600"));
            } else {
                reply(exchange, 200, "text/plain", accountOf(box).rented.contains(parts[3]) ? "OK" : "NOT RENTED");
            }
        } else if (path.startsWith("/getStreamer/vod/") || path.startsWith("/getStreamer/live/")) {
            boolean live = path.startsWith("/getStreamer/live/");
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (viewer(exchange) == null && !knownBox(cookieBox(exchange))) {
                reply(exchange, 403, "text/plain", "Unknown box");
            } else if (!inCatalogue(live ? "channels" : "movies", live ? "id" : "link", name)
                    && (live || !inCatalogue("movies", "trlurl", name))) {
                reply(exchange, 404, "text/plain", "No streamer for " + name);
            } else {
                // a set-top box asking for a movie's streamer rents it
                Box box = boxes.get(String.valueOf(cookieBox(exchange)));
                if (!live && box != null) {
                    for (int i = 0; i < catalogue.getJSONArray("movies").length(); i++) {
                        JSONObject movie = catalogue.getJSONArray("movies").getJSONObject(i);
                        if (movie.getString("link").startsWith(name) && !accountOf(box).rented.contains(movie.getString("pID"))) {
                            accountOf(box).rented.add(movie.getString("pID"));
                        }
                    }
                }
                reply(exchange, 200, "text/plain", "127.0.0.1:" + PORT + "\n");
            }
        } else if (path.startsWith("/logo/") || path.startsWith("/assets/") || path.startsWith("/vodImages/")) {
            reply(exchange, 200, "image/png", png(0xFF1E6FD9));
        } else {
            reply(exchange, 404, "text/plain", "not found: " + path);
        }
    }

    /** The device whose uuid the request's box cookie names, or null. */
    private Device viewer(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (Account account : accounts) {
            for (Device device : account.devices) {
                if (("box=" + device.uuid).equals(cookie)) return device;
            }
        }
        return null;
    }

    private static String cookieBox(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return cookie != null && cookie.startsWith("box=") ? cookie.substring(4) : null;
    }

    /** A device's or a set-top box's uuid, as the streams take it in bcod. */
    private boolean knownBox(String uuid) {
        for (Account account : accounts) {
            for (Device device : account.devices) {
                if (device.uuid.equals(uuid)) return true;
            }
            for (int i = 0; i < account.boxes.length(); i++) {
                if (("box-" + account.boxes.optJSONObject(i).optString("STBID")).equals(uuid)) return true;
            }
        }
        return false;
    }

    private boolean inCatalogue(String list, String key, String value) throws Exception {
        JSONArray items = catalogue.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            String item = items.getJSONObject(i).getString(key);
            if (item.equals(value) || (item.contains(".") && item.substring(0, item.lastIndexOf('.')).equals(value))) return true;
        }
        return false;
    }

    /** An HLS master playlist: two video variants, English and German audio, English subtitles; VOD ends. */
    static String playlist(boolean live) {
        return "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio_en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"audio_de.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English CC\",LANGUAGE=\"en\",URI=\"subs_en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\",SUBTITLES=\"sub\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"sub\"\nhigh.m3u8\n"
                + (live ? "" : "#EXTINF:5400.0,\nmovie.ts\n#EXT-X-ENDLIST\n");
    }

    /** The catalogue's programs with start and end in epoch ms around now (to the minute), sorted by channel. */
    private JSONArray programs() throws Exception {
        long minute = System.currentTimeMillis() / 60000L * 60000L;
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray source = catalogue.getJSONArray("programs");
        for (int i = 0; i < source.length(); i++) {
            JSONObject p = source.getJSONObject(i);
            long start = minute + p.getLong("startMinutes") * 60000L;
            list.add(new JSONObject().put("chan", p.getString("chan")).put("title", p.getString("title"))
                    .put("cat", p.getString("cat")).put("descr", p.getString("descr"))
                    .put("seriesid", p.getString("seriesid")).put("pid", p.getString("pid")).put("pg", p.getString("pg"))
                    .put("pgid", "1").put("npg", JSONObject.NULL).put("epNo", "1").put("ptyp", "live").put("fr", "0")
                    .put("epgid", "e" + i).put("start", Long.toString(start))
                    .put("end", Long.toString(start + p.getLong("minutes") * 60000L)));
        }
        list.sort((a, b) -> a.optString("chan").compareTo(b.optString("chan")));
        return new JSONArray(list);
    }

    private Account find(String user, String contractId) {
        Account account = account(user);
        return account != null && account.contractId.equals(contractId) ? account : null;
    }

    private JSONObject status(Account account, String newDevice) throws Exception {
        JSONObject reply = new JSONObject();
        JSONArray devs = new JSONArray();
        if (account == null) {
            return reply.put("status", "nover").put("devs", devs);
        }
        for (Device device : account.devices) {
            devs.put(new JSONObject().put("name", device.name).put("p", device.pw));
        }
        reply.put("devs", devs);
        if (!account.service) {
            return reply.put("status", "novas");
        }
        for (Device device : account.devices) {
            if (device.name.equals(newDevice)) {
                return reply.put("status", "nouniq");
            }
        }
        return reply.put("status", account.devices.size() >= account.maxDevices ? "nodev" : "ok");
    }

    private Device device(String accountId, String pin) {
        for (Account account : accounts) {
            if (account.accountId.equals(accountId)) {
                for (Device device : account.devices) {
                    if (device.pin.equals(pin)) return device;
                }
            }
        }
        return null;
    }

    private Account accountOf(Box box) {
        for (Account account : accounts) {
            for (int i = 0; i < account.boxes.length(); i++) {
                if (boxes.get("box-" + account.boxes.optJSONObject(i).optString("STBID")) == box) return account;
            }
        }
        return null;
    }

    private Account accountOf(Device device) {
        for (Account account : accounts) {
            if (account.devices.contains(device)) return account;
        }
        return null;
    }

    static Map<String, String> parse(String query) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, Object json) throws IOException {
        reply(exchange, 200, "application/json", json.toString());
    }

    static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A small image of one colour: logos and posters. */
    static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, argb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        new ProviderServer().start();
        System.out.println("Provider stand-in on http://127.0.0.1:" + PORT + "/");
    }
}
