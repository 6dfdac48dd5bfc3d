/*
 * Each public method builds a parameter map and a Parser and hands them to post. post checks the
 * session, adds session_id and runs request on a shared pool of three threads. request
 * form-encodes the map, POSTs it and parses the body as JSON, and the parser then turns that JSON
 * into the typed result. Success and every failure both reach the callback through a Handler on
 * the main looper, so callbacks may touch views. Every call except signup fails with
 * SESSION_INVALID, before any network use, when the session or its id is null.
 */
package com.fenvozo.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvozo.model.Article;
import com.fenvozo.model.Cart;
import com.fenvozo.model.CartArticle;
import com.fenvozo.model.Category;
import com.fenvozo.model.Session;
import com.fenvozo.utils.AConstants;
import com.fenvozo.utils.ALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's server client. Each call POSTs form parameters to URL_API + its name on a background
 * thread and answers later on the main thread, never inside the call. The server answers JSON;
 * errors come as {"error":{"code":..,"message":..}}, code 1 meaning the session is not (or no
 * longer) valid. A failed request answers code IO_ERROR with the exception's message.
 */
public class Api {

    /**
     * This code comes from the server itself; NO_ACCOUNT, IO_ERROR and BAD_ANSWER are only
     * produced here.
     */
    public static final int SESSION_INVALID = 1;
    public static final int NO_ACCOUNT = 2;
    /**
     * IO_ERROR covers a network failure or an error status whose body is not JSON. BAD_ANSWER
     * covers a body that cannot be parsed, or an error object without a code.
     */
    public static final int IO_ERROR = -1;
    public static final int BAD_ANSWER = -2;

    /**
     * At most three requests run at once; further ones wait in the queue. The threads are daemon
     * threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Api");
            t.setDaemon(true);
            return t;
        }
    });

    /** Turns the server's JSON answer into the callback's result. */
    private interface Parser<T> {
        /**
         * ParseException is allowed so that a date a parser cannot read is reported as BAD_ANSWER,
         * like broken JSON.
         */
        T parse(JSONObject json) throws JSONException, ParseException;
    }

    /** The server's answer as it is. */
    private static final Parser<JSONObject> AS_IS = new Parser<JSONObject>() {
        @Override
        public JSONObject parse(JSONObject json) {
            return json;
        }
    };

    /** No result, only success. */
    private static final Parser<Void> NONE = new Parser<Void>() {
        @Override
        public Void parse(JSONObject json) {
            // Callers of these calls get onResult(null) on success.
            return null;
        }
    };

    public static void signup(Context context, String account, ApiCallback<Session> callback) {
        // Even this local check answers through fail, so onError still comes later on the main
        // thread.
        if (account == null) {
            fail(callback, NO_ACCOUNT, "no account");
            return;
        }
        post("signup", null, params("account", account), callback, new Parser<Session>() {
            @Override
            public Session parse(JSONObject json) throws JSONException, ParseException {
                Session session = new Session();
                session.session_id = json.getString("session_id");
                // Without "subscriptions" the session keeps an empty list; the loop tests subs for
                // null on every round.
                JSONArray subs = json.optJSONArray("subscriptions");
                for (int i = 0; subs != null && i < subs.length(); i++) {
                    Session.Subscription sub = new Session.Subscription();
                    sub.valid_until = date(subs.getJSONObject(i).getString("valid_until"));
                    session.subscriptions.add(sub);
                }
                return session;
            }
        });
    }

    public static void shopList(Context context, Session session, ApiCallback<Category[]> callback) {
        post("shop", session, params(), callback, new Parser<Category[]>() {
            @Override
            public Category[] parse(JSONObject json) throws JSONException {
                // A missing "categories", "articles", "id" or "price" throws and becomes
                // BAD_ANSWER. The optString fields fall back to "".
                JSONArray list = json.getJSONArray("categories");
                Category[] categories = new Category[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    categories[i] = new Category();
                    categories[i].article_category = c.getString("article_category");
                    JSONArray articles = c.getJSONArray("articles");
                    for (int j = 0; j < articles.length(); j++) {
                        JSONObject a = articles.getJSONObject(j);
                        Article article = new Article();
                        article.id = a.getString("id");
                        article.title = a.optString("title");
                        article.abstract_ = a.optString("abstract");
                        article.price = a.getDouble("price");
                        article.description = a.optString("description");
                        article.image_url = a.optString("image_url");
                        categories[i].articles.add(article);
                    }
                }
                return categories;
            }
        });
    }

    /** One clip's details, with a "region" array of {"name": ...}. */
    public static void getMovieDetails(Context context, Session session, String clipId, ApiCallback<JSONObject> callback) {
        post("movies", session, params("id", clipId), callback, AS_IS);
    }

    /** An object keyed by each known clip id, holding that clip's details. */
    public static void getMovieDetails(Context context, Session session, List<String> clipIds, ApiCallback<JSONObject> callback) {
        // The ids are sent as one comma-joined value: ["a", "b"] becomes "a,b", and an empty list
        // becomes "".
        post("movies", session, params("ids", TextUtils.join(",", clipIds)), callback, AS_IS);
    }

    /** {"src": image URL, or "" for none}. */
    public static void getBanner(Context context, Session session, String bannerId, ApiCallback<JSONObject> callback) {
        post("banner", session, params("id", bannerId), callback, AS_IS);
    }

    public static void addDownload(Context context, Session session, String clipId, ApiCallback<JSONObject> callback) {
        post("download", session, params("id", clipId), callback, AS_IS);
    }

    public static void addToCart(Context context, Session session, Article article, ApiCallback<Void> callback) {
        post("cart/add", session, params("article_id", article.id), callback, NONE);
    }

    /** Removes one of that article. */
    public static void removeFromCart(Context context, Session session, CartArticle article, ApiCallback<Void> callback) {
        post("cart/remove", session, params("article_id", article.id), callback, NONE);
    }

    public static void showCart(Context context, Session session, ApiCallback<Cart> callback) {
        post("cart", session, params(), callback, new Parser<Cart>() {
            @Override
            public Cart parse(JSONObject json) throws JSONException {
                Cart cart = new Cart();
                JSONArray articles = json.getJSONArray("articles");
                for (int i = 0; i < articles.length(); i++) {
                    JSONObject a = articles.getJSONObject(i);
                    CartArticle article = new CartArticle();
                    article.id = a.getString("id");
                    article.title = a.optString("title");
                    article.count = a.getInt("count");
                    article.price = a.getDouble("price");
                    cart.articles.add(article);
                }
                // A missing total_price fails the whole cart with BAD_ANSWER, even after the
                // articles were read.
                cart.total_price = json.getDouble("total_price");
                return cart;
            }
        });
    }

    /**
     * Sends the order form (salutation, first_name, last_name, address, zip, city, country,
     * payment); the server orders the session's cart, empties it and answers the order: id, date
     * (dd.MM.yyyy), articles, total_price and the form fields.
     */
    public static void placeOrder(Context context, Session session, Map<String, String> order, ApiCallback<JSONObject> callback) {
        // The map is copied because post adds session_id to the map it gets. The copy keeps the
        // caller's map unchanged and, being linked, keeps its order in the form.
        post("order", session, new LinkedHashMap<String, String>(order), callback, AS_IS);
    }

    // ---- the one helper, and small tools ----

    private static <T> void post(final String call, final Session session, final Map<String, String> params,
                                 final ApiCallback<T> callback, final Parser<T> parser) {
        // Only signup is sent without a session id.
        if (!call.equals("signup")) {
            if (session == null || session.session_id == null) {
                fail(callback, SESSION_INVALID, "no session");
                return;
            }
            // session_id goes in last, so it ends the form.
            params.put("session_id", session.session_id);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String message;
                try {
                    JSONObject json = request(call, params);
                    // An "error" key wins over the rest of the answer, whatever the HTTP status
                    // was.
                    JSONObject error = json.optJSONObject("error");
                    if (error == null) {
                        // The parser runs on the pool thread, so its exceptions land in the
                        // catches below; only the finished result is posted to the main thread.
                        final T result = parser.parse(json);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                        // Returning here keeps a success from also reaching fail below.
                        return;
                    }
                    // An error object without a code becomes BAD_ANSWER; without a message, the
                    // message is "".
                    code = error.optInt("code", BAD_ANSWER);
                    message = error.optString("message");
                } catch (IOException e) {
                    code = IO_ERROR;
                    // String.valueOf turns a null exception message into "null" rather than
                    // passing null on.
                    message = String.valueOf(e.getMessage());
                } catch (JSONException e) {
                    code = BAD_ANSWER;
                    message = "bad answer: " + e.getMessage();
                } catch (ParseException e) {
                    code = BAD_ANSWER;
                    message = "bad answer: " + e.getMessage();
                }
                ALog.d(Api.class, call + " -> error " + code + ": " + message);
                fail(callback, code, message);
            }
        });
    }

    /** POSTs the form, reads the answer (an error status's body too) and parses it as JSON. */
    private static JSONObject request(String call, Map<String, String> params) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        // Both keys and values are URL-encoded, and a null value is sent empty. {id="a b",
        // session_id="x"} becomes "id=a+b&session_id=x".
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(AConstants.URL_API + call).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body's length is counted in UTF-8 bytes, not characters, so the declared length
            // matches what is written.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            // For a status of 400 or more, getInputStream would throw, so the error stream is
            // read; it may be null, which gives "".
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            ALog.v(Api.class, call + " " + status + " " + text);
            // An error status with a JSON body, such as {"error":{...}}, goes on to be parsed and
            // reported with the server's code. Any other error body becomes an IOException and so
            // IO_ERROR.
            if (status >= 400 && !text.trim().startsWith("{")) {
                throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
            }
            // An empty body on a success status fails here with JSONException, which becomes
            // BAD_ANSWER.
            return new JSONObject(text);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // All bytes are collected before the UTF-8 decode, so a character split across two
            // chunks still decodes intact.
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Used for local precondition failures and for request failures alike. Because it always
     * posts, onError never runs inside the method that started the call.
     */
    private static void fail(final ApiCallback<?> callback, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message);
            }
        });
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Arguments are taken as key/value pairs; a trailing odd key is dropped. params("id", "7")
        // gives {id=7}, and params() gives an empty map.
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** valid_until: "yyyy-MM-dd'T'HH:mm:ss.SSSZ", or a plain "yyyy-MM-dd". */
    private static Date date(String text) throws ParseException {
        // A text of ten characters or fewer is read as a plain day; a longer one uses the full
        // pattern with milliseconds and a zone offset. A new SimpleDateFormat is made per call
        // because that class is not thread-safe and parsers run on the pool threads.
        String pattern = text.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }
}
