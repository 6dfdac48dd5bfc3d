/*
 * A plain stand-in for the app's server: the sign-in, shop/billing and banner service, the movie
 * details and the clip files (overlays.xml, images). It is not the real service and knows nothing of
 * it; it only speaks the small protocol that com.fenvozo.api.Api speaks, on 127.0.0.1, with real state
 * (sessions, carts, orders, downloads) kept in memory. A cart is its account's: every session of the
 * account sees the same cart.
 *
 * Protocol: POST (or GET) form parameters to /api/<call>, JSON answers, errors as
 * {"error":{"code":..,"message":..}} with an HTTP status of 400 or more (403 for code 1, which
 * means the session is not, or no longer, valid: HttpURLConnection cannot read a 401 after a
 * streamed POST). Calls: signup(account), shop, movies(id | ids=a,b,c), banner(id),
 * download(id), cart/add(article_id), cart/remove(article_id), cart, order(form fields); every call
 * but signup takes session_id. GET /app/a_clips/<id>/overlays.xml serves the overlays of
 * data.json; any other GET /app/**.jpg a small generated solid-colour PNG.
 *
 * Data: stubs/shopserver/data.json (shop, banners, overlays) and the app's own catalog
 * src/main/assets/catalog.json (movie details), both relative to the working directory (the
 * project root). Subscriptions answer unpaid: only addSubscription, a test's own call, gives one.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ShopServer {

    public static final String DATA_FILE = "stubs/shopserver/data.json";
    public static final String CATALOG_FILE = "src/main/assets/catalog.json";
    /** How valid_until travels; Api also reads a plain yyyy-MM-dd. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final Pattern OVERLAYS = Pattern.compile("/app/a_clips/(\\w+)/overlays\\.xml");

    private static ShopServer running;

    // State, shared by every request of this class loader; guarded by ShopServer.class.
    private static final Map<String, String> sessions = new HashMap<String, String>();
    private static final Map<String, List<Date>> subscriptions = new HashMap<String, List<Date>>();
    private static final Map<String, LinkedHashMap<String, Integer>> carts = new HashMap<String, LinkedHashMap<String, Integer>>();
    private static final List<JSONObject> orders = new ArrayList<JSONObject>();
    private static final List<String> downloads = new ArrayList<String>();
    private static final Map<String, byte[]> images = new HashMap<String, byte[]>();

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    /** The shop's categories, each article with its image_url on this server. */
    private final JSONArray shop;
    /** Each catalog clip's details by id. */
    private final Map<String, JSONObject> clips;

    /** Starts the server on 127.0.0.1:port once per class loader; later calls return that one. */
    public static synchronized ShopServer start(int port) {
        if (running == null) {
            try {
                running = new ShopServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("shop server cannot start on port " + port + ": " + e, e);
            }
        }
        return running;
    }

    /** Gives the account one more subscription, valid until the given date (the last one counts). */
    public static synchronized void addSubscription(String account, Date validUntil) {
        List<Date> list = subscriptions.get(account);
        if (list == null) subscriptions.put(account, list = new ArrayList<Date>());
        list.add(new Date(validUntil.getTime()));
    }

    /** The orders placed so far, oldest first. */
    public static synchronized List<JSONObject> orders() {
        return new ArrayList<JSONObject>(orders);
    }

    /** The downloads reported so far, as "account:clipId", oldest first. */
    public static synchronized List<String> downloads() {
        return new ArrayList<String>(downloads);
    }

    private ShopServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try {
            data = new JSONObject(read(DATA_FILE));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            shop = shop();
            clips = clips();
        } catch (JSONException e) {
            throw new IOException(DATA_FILE + " or " + CATALOG_FILE + ": " + e.getMessage(), e);
        }
        server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "shop-server");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ShopServer.this.handle(ex);
            }
        });
        server.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                JSONObject answer;
                int status = 200;
                try {
                    answer = api(path.substring(5), params(ex));
                } catch (ApiError e) {
                    status = e.code == 1 ? 403 : e.code == 404 ? 404 : 400;
                    answer = new JSONObject().put("error",
                            new JSONObject().put("code", e.code).put("message", e.getMessage()));
                }
                send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m = OVERLAYS.matcher(path);
            if (m.matches()) {
                JSONArray list = data.getJSONObject("overlays").optJSONArray(m.group(1));
                if (list == null) {
                    send(ex, 404, "text/plain", "no overlays".getBytes(StandardCharsets.UTF_8));
                } else {
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<overlays>\n");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        xml.append("  <overlay time=\"").append(o.getInt("time")).append("\">")
                                .append(escape(o.getString("text"))).append("</overlay>\n");
                    }
                    xml.append("</overlays>\n");
                    send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/app/") && path.endsWith(".jpg")) {
                send(ex, 200, "image/png", image(path));
            } else {
                send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- the calls ----

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private JSONObject api(String call, Map<String, String> p) throws ApiError, JSONException {
        synchronized (ShopServer.class) {
            if (call.equals("signup")) return signup(p.get("account"));
            String session = p.get("session_id");
            String account = session == null ? null : sessions.get(session);
            if (account == null) throw new ApiError(1, "session not valid");
            switch (call) {
                case "shop":
                    return new JSONObject().put("categories", shop);
                case "movies":
                    return movies(p);
                case "banner": {
                    String file = data.getJSONObject("banners").optString(required(p, "id"), "");
                    return new JSONObject().put("src", file.isEmpty() ? "" : base + "/app/banners/" + file + ".jpg");
                }
                case "download":
                    return download(account, required(p, "id"));
                case "cart/add": {
                    String id = required(p, "article_id");
                    if (article(id) == null) throw new ApiError(3, "unknown article " + id);
                    Integer count = cart(account).get(id);
                    cart(account).put(id, count == null ? 1 : count + 1);
                    return cartJson(account);
                }
                case "cart/remove": {
                    String id = required(p, "article_id");
                    Integer count = cart(account).get(id);
                    if (count == null) throw new ApiError(3, "article not in cart " + id);
                    if (count > 1) cart(account).put(id, count - 1);
                    else cart(account).remove(id);
                    return cartJson(account);
                }
                case "cart":
                    return cartJson(account);
                case "order":
                    return order(account, p);
                default:
                    throw new ApiError(404, "unknown call " + call);
            }
        }
    }

    private static String required(Map<String, String> p, String key) throws ApiError {
        String value = p.get(key);
        if (value == null || value.isEmpty()) throw new ApiError(2, "missing parameter " + key);
        return value;
    }

    private JSONObject signup(String account) throws ApiError, JSONException {
        if (account == null || account.trim().isEmpty()) throw new ApiError(2, "no account given");
        String id = UUID.randomUUID().toString();
        sessions.put(id, account);
        JSONArray subs = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        List<Date> list = subscriptions.get(account);
        if (list != null) {
            for (Date d : list) subs.put(new JSONObject().put("valid_until", format.format(d)));
        }
        return new JSONObject().put("session_id", id).put("subscriptions", subs);
    }

    /** The categories of data.json, each article with its image_url on this server. */
    private JSONArray shop() throws JSONException {
        JSONArray categories = new JSONArray();
        JSONArray source = data.getJSONArray("categories");
        for (int i = 0; i < source.length(); i++) {
            JSONObject c = source.getJSONObject(i);
            JSONArray articles = new JSONArray();
            JSONArray items = c.getJSONArray("articles");
            for (int j = 0; j < items.length(); j++) {
                JSONObject a = items.getJSONObject(j);
                articles.put(new JSONObject()
                        .put("id", a.getString("id"))
                        .put("title", a.getString("title"))
                        .put("abstract", a.optString("abstract"))
                        .put("price", a.getDouble("price"))
                        .put("description", a.optString("description"))
                        .put("image_url", base + "/app/shop/" + a.getString("image") + ".jpg"));
            }
            categories.put(new JSONObject().put("article_category", c.getString("article_category")).put("articles", articles));
        }
        return categories;
    }

    private JSONObject article(String id) throws JSONException {
        for (int i = 0; i < shop.length(); i++) {
            JSONArray articles = shop.getJSONObject(i).getJSONArray("articles");
            for (int j = 0; j < articles.length(); j++) {
                if (articles.getJSONObject(j).getString("id").equals(id)) return articles.getJSONObject(j);
            }
        }
        return null;
    }

    /** The account's cart, which every session of that account sees. */
    private static LinkedHashMap<String, Integer> cart(String account) {
        LinkedHashMap<String, Integer> cart = carts.get(account);
        if (cart == null) carts.put(account, cart = new LinkedHashMap<String, Integer>());
        return cart;
    }

    private JSONObject cartJson(String account) throws JSONException {
        JSONArray articles = new JSONArray();
        double total = 0;
        for (Map.Entry<String, Integer> e : cart(account).entrySet()) {
            JSONObject a = article(e.getKey());
            articles.put(new JSONObject().put("id", e.getKey()).put("title", a.getString("title"))
                    .put("count", e.getValue()).put("price", a.getDouble("price")));
            total += e.getValue() * a.getDouble("price");
        }
        return new JSONObject().put("articles", articles).put("total_price", Math.round(total * 100) / 100.0);
    }

    private static final String[] ORDER_FIELDS = {"salutation", "first_name", "last_name", "address", "zip", "city", "country", "payment"};

    private JSONObject order(String account, Map<String, String> p) throws ApiError, JSONException {
        JSONObject cart = cartJson(account);
        if (cart.getJSONArray("articles").length() == 0) throw new ApiError(5, "the cart is empty");
        JSONObject order = new JSONObject()
                .put("id", String.valueOf(1001 + orders.size()))
                .put("date", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()))
                .put("account", account)
                .put("articles", cart.getJSONArray("articles"))
                .put("total_price", cart.getDouble("total_price"));
        for (String field : ORDER_FIELDS) order.put(field, p.containsKey(field) ? p.get(field) : "");
        orders.add(order);
        cart(account).clear();
        return order;
    }

    private JSONObject download(String account, String clipId) throws ApiError, JSONException {
        String id = clipId.replaceAll("\\W+", "");
        if (!clips.containsKey(id)) throw new ApiError(4, "unknown clip " + clipId);
        List<Date> list = subscriptions.get(account);
        if (list == null || list.isEmpty() || !list.get(list.size() - 1).after(new Date())) {
            throw new ApiError(6, "no valid subscription");
        }
        downloads.add(account + ":" + id);
        return new JSONObject().put("id", id);
    }

    // ---- movie details, from the app's catalog ----

    private JSONObject movies(Map<String, String> p) throws ApiError, JSONException {
        if (p.containsKey("id")) {
            JSONObject clip = clips.get(p.get("id"));
            if (clip == null) throw new ApiError(4, "unknown clip " + p.get("id"));
            return clip;
        }
        JSONObject answer = new JSONObject();
        for (String id : required(p, "ids").split(",")) {
            JSONObject clip = clips.get(id.trim());
            if (clip != null) answer.put(id.trim(), clip);
        }
        return answer;
    }

    /** Each catalog clip's details: id, title, duration, region and theme names. */
    private static Map<String, JSONObject> clips() throws IOException, JSONException {
        JSONObject catalog = new JSONObject(read(CATALOG_FILE));
        Map<String, JSONObject> categories = new HashMap<String, JSONObject>();
        JSONArray cats = catalog.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) categories.put(cats.getJSONObject(i).getString("id"), cats.getJSONObject(i));
        Map<String, JSONObject> clips = new LinkedHashMap<String, JSONObject>();
        JSONArray list = catalog.getJSONArray("clips");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            JSONArray regions = new JSONArray();
            JSONArray themes = new JSONArray();
            JSONArray in = c.optJSONArray("categories");
            for (int j = 0; in != null && j < in.length(); j++) {
                JSONObject cat = categories.get(in.getString(j));
                if (cat == null) continue;
                JSONObject name = new JSONObject().put("name", cat.getString("title"));
                ("region".equals(cat.optString("type")) ? regions : themes).put(name);
            }
            clips.put(c.getString("id"), new JSONObject().put("id", c.getString("id"))
                    .put("title", c.getString("title")).put("duration", c.optInt("duration"))
                    .put("region", regions).put("theme", themes));
        }
        return clips;
    }

    // ---- files ----

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 160x90 PNG of one colour derived from the path. */
    private static byte[] image(String path) throws IOException {
        synchronized (images) {
            byte[] png = images.get(path);
            if (png != null) return png;
            int hash = path.hashCode();
            Color color = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f, 0.85f);
            BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, color.getRGB());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(path, png = out.toByteArray());
            return png;
        }
    }
}
