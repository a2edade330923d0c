// The shop API server stand-in (not app code): a small HTTP server on 127.0.0.1 that answers the
// app's API requests (the paths, forms and JSON that the app's request classes use), from seed
// data kept in memory.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private static final int PAGE_SIZE = 10;
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final ZoneId ZONE = ZoneId.of("Pacific/Auckland");
    private static final String[] DAY_NAMES = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private static final String[] TIME_NAMES = {"breakfast", "lunch", "afternoon", "evening", "late"};
    private static final int[] TIME_MINUTES = {480, 750, 900, 1140, 1380};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USER_PATH = Pattern.compile("/users/(\\d+)(/follow|/loves|/followers|/following)?\\.json");
    private static final Pattern LISTING_LOVES_PATH = Pattern.compile("/listings/(\\d+)/loves\\.json");
    private static final Pattern BUY_PATH = Pattern.compile("/store/variants/(\\d+)/buy");
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/([A-Za-z0-9_.-]+\\.(png|jpg))");

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final ApiData mData;

    /** An answer that ends a request early: the status and the JSON body. */
    private static class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** What a handler works with: the method, path, form, the signed-in user and the base of URLs. */
    private static class Call {
        String method;
        String path;
        FormData form;
        ApiData.User user;
        boolean badToken;
        String base;
    }

    private ApiServer(int port) throws IOException, JSONException {
        mData = new ApiData();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server with fresh seed data on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        try {
            return new ApiServer(port);
        } catch (JSONException e) {
            throw new IOException("bad seed data: " + e.getMessage(), e);
        }
    }

    /** For example "http://127.0.0.1:8080"; the endpoints hang off it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The push registration id that the user's profile updates last sent, or null. */
    public String getAndroidRegistrationId(long userId) {
        ApiData.User user = mData.users.get(userId);
        return user == null ? null : user.androidRegistrationId;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port);
        System.out.println("API server stand-in at " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    //=======================================
    // Request handling
    //=======================================
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m = IMAGE_PATH.matcher(path);
            if (m.matches() && exchange.getRequestMethod().equals("GET")) {
                serveImage(exchange, m.group(1));
                return;
            }
            Call call = new Call();
            call.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            call.path = path;
            call.form = FormData.read(exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            call.base = host != null ? "http://" + host : getBaseUrl();
            int status = 200;
            Object body;
            synchronized (mData) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("Bearer ")) {
                    String token = auth.substring("Bearer ".length()).trim();
                    call.user = mData.userForToken(token);
                    call.badToken = call.user == null;
                }
                try {
                    m = BUY_PATH.matcher(path);
                    if (m.matches() && call.method.equals("GET")) {
                        sendHtml(exchange, buyPage(Long.parseLong(m.group(1))));
                        return;
                    }
                    body = route(call);
                    if (call.method.equals("POST") && (path.equals("/users.json") || LISTING_LOVES_PATH.matcher(path).matches())) {
                        status = 201;
                    }
                } catch (Reply reply) {
                    status = reply.status;
                    body = reply.body;
                }
            }
            sendJson(exchange, status, body.toString());
        } catch (Exception e) {
            // an IOException once the reply has started means the client went away
            if (exchange.getResponseCode() == -1) {
                int status = e instanceof IOException ? 400 : 500;
                if (status == 500) {
                    e.printStackTrace();
                }
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                try {
                    sendJson(exchange, status, "{\"message\":" + JSONObject.quote(message) + "}");
                } catch (IOException ignored) {
                    // the client went away
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Object route(Call call) throws Exception {
        String path = call.path;
        String method = call.method;
        if (path.equals("/users/sign_in.json") && method.equals("POST")) {
            return signIn(call);
        }
        if (path.equals("/users.json") && method.equals("POST")) {
            return signUp(call);
        }
        if (path.equals("/auth/facebook.json") && method.equals("POST")) {
            return facebook(call);
        }
        if (path.equals("/auth/twitter.json") && method.equals("POST")) {
            return twitter(call);
        }
        if (path.equals("/settings.json") && method.equals("GET")) {
            checkToken(call, false);
            return mData.settings;
        }
        if (path.equals("/listings.json") && method.equals("GET")) {
            return listings(call);
        }
        if (path.equals("/products.json") && method.equals("GET")) {
            return products(call);
        }
        if (path.equals("/deals.json") && method.equals("GET")) {
            checkToken(call, false);
            JSONArray results = new JSONArray();
            for (JSONObject deal : page(call, new ArrayList<JSONObject>(mData.deals.values()))) {
                results.put(mData.dealJson(deal, call.base));
            }
            return new JSONObject().put("results", results);
        }
        Matcher m = LISTING_LOVES_PATH.matcher(path);
        if (m.matches()) {
            long listingId = Long.parseLong(m.group(1));
            if (!mData.listings.containsKey(listingId)) {
                throw error(404, "That place was not found.");
            }
            if (method.equals("GET")) {
                checkToken(call, false);
                return loveList(call, mData.lovesFor(listingId, 0), false);
            }
            if (method.equals("POST")) {
                return submitLove(call, listingId);
            }
        }
        m = USER_PATH.matcher(path);
        if (m.matches()) {
            ApiData.User user = mData.users.get(Long.parseLong(m.group(1)));
            String sub = m.group(2) == null ? "" : m.group(2);
            if (user == null) {
                throw error(404, "That person was not found.");
            }
            if (sub.equals("") && method.equals("GET")) {
                checkToken(call, false);
                return mData.profileJson(user, call.user, call.base);
            }
            if (sub.equals("") && (method.equals("PUT") || method.equals("PATCH"))) {
                return updateProfile(call, user);
            }
            if (sub.equals("/follow") && method.equals("POST")) {
                checkToken(call, true);
                if (user.id == call.user.id) {
                    throw error(400, "You can't follow yourself.");
                }
                call.user.following.add(user.id);
                return mData.profileJson(user, call.user, call.base);
            }
            if (sub.equals("/follow") && method.equals("DELETE")) {
                checkToken(call, true);
                call.user.following.remove(user.id);
                return new JSONObject();
            }
            if (sub.equals("/loves") && method.equals("GET")) {
                checkToken(call, false);
                return loveList(call, mData.lovesFor(0, user.id), true);
            }
            if ((sub.equals("/followers") || sub.equals("/following")) && method.equals("GET")) {
                checkToken(call, false);
                List<ApiData.User> people = sub.equals("/followers") ? mData.followers(user.id) : mData.following(user);
                JSONArray results = new JSONArray();
                for (ApiData.User person : page(call, people)) {
                    results.put(mData.profileJson(person, call.user, call.base));
                }
                return new JSONObject().put("results", results);
            }
        }
        throw error(404, "No such API call: " + method + " " + path);
    }

    //=======================================
    // Sign in, sign up, social sign in
    //=======================================
    private JSONObject signIn(Call call) throws Exception {
        ApiData.User user = mData.userByEmail(call.form.get("email"));
        String password = call.form.get("password");
        if (user == null || user.password == null || !user.password.equals(password) || !user.confirmed) {
            throw new Reply(400, new JSONObject());
        }
        return ApiData.loginReply(user, mData.issueToken(user.id));
    }

    private JSONObject signUp(Call call) throws Exception {
        String email = trimmed(call.form.get("user[email]"));
        String firstName = trimmed(call.form.get("user[first_name]"));
        String lastName = trimmed(call.form.get("user[last_name]"));
        String password = call.form.get("user[password]");
        if (firstName.length() == 0 || lastName.length() == 0) {
            throw error(400, "Please enter your first and last name.");
        }
        checkEmail(email, null);
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw error(400, "Your password needs at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
        ApiData.User user = mData.addUser(email, firstName, lastName, password);
        return ApiData.loginReply(user, mData.issueToken(user.id));
    }

    private JSONObject facebook(Call call) throws Exception {
        String token = trimmed(call.form.get("access_token"));
        if (token.length() == 0) {
            throw error(401, "Facebook sign in failed. Please try again.");
        }
        Long userId = mData.facebookTokens.get(token);
        ApiData.User user = userId == null ? null : mData.users.get(userId);
        if (user == null) {
            user = mData.addUser("", "Facebook", "Friend " + (mData.facebookTokens.size() + 1), null);
            mData.facebookTokens.put(token, user.id);
        }
        return ApiData.loginReply(user, mData.issueToken(user.id));
    }

    /**
     * A known token pair logs in its user. A new pair needs an email: the account's own, or the one
     * sent with the retry; an email another account has is refused, and an account that is not yet
     * confirmed can't sign in.
     */
    private JSONObject twitter(Call call) throws Exception {
        String token = trimmed(call.form.get("token"));
        String secret = trimmed(call.form.get("secret"));
        if (token.length() == 0 || secret.length() == 0) {
            throw error(401, "Twitter sign in failed. Please try again.");
        }
        ApiData.TwitterAccount account = mData.twitterAccounts.get(token);
        if (account == null) {
            account = new ApiData.TwitterAccount();
            account.token = token;
            account.secret = secret;
            mData.twitterAccounts.put(token, account);
        } else if (!account.secret.equals(secret)) {
            throw error(401, "Twitter sign in failed. Please try again.");
        }
        if (account.userId == null) {
            String email = trimmed(call.form.get("email"));
            if (email.length() == 0 && account.email != null) {
                email = account.email;
            }
            if (email.length() == 0) {
                throw authError("email_blank", "Twitter doesn't share your email address. Please enter it to finish signing in.");
            }
            if (!EMAIL.matcher(email).matches()) {
                throw authError("email_blank", "That doesn't look like an email address. Please enter it again.");
            }
            if (mData.userByEmail(email) != null) {
                throw authError("email_exists", "An account with " + email + " already exists. Please sign in with your email and password.");
            }
            String name = account.name != null ? account.name : email.substring(0, email.indexOf('@'));
            ApiData.User user = mData.addUser(email, name, "", null);
            user.confirmed = account.confirmed;
            account.userId = user.id;
        }
        ApiData.User user = mData.users.get(account.userId);
        if (!user.confirmed) {
            throw authError("confirmation_required", "Please confirm your email address " + user.email + " first, then sign in again.");
        }
        return ApiData.loginReply(user, mData.issueToken(user.id));
    }

    //=======================================
    // Profiles
    //=======================================
    private JSONObject updateProfile(Call call, ApiData.User user) throws Exception {
        checkToken(call, true);
        if (call.user.id != user.id) {
            throw error(403, "You can only change your own profile.");
        }
        FormData form = call.form;
        String firstName = form.get("user[first_name]");
        String lastName = form.get("user[last_name]");
        String email = form.get("user[email]");
        String password = form.get("user[password]");
        if ((firstName != null && firstName.trim().length() == 0) || (lastName != null && lastName.trim().length() == 0)) {
            throw error(400, "Please enter your first and last name.");
        }
        if (email != null) {
            checkEmail(email.trim(), user);
        }
        if (password != null && password.length() > 0 && password.length() < MIN_PASSWORD_LENGTH) {
            throw error(400, "Your password needs at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
        if (firstName != null) {
            user.firstName = firstName.trim();
        }
        if (lastName != null) {
            user.lastName = lastName.trim();
        }
        if (email != null) {
            user.email = email.trim();
        }
        if (password != null && password.length() > 0) {
            user.password = password;
        }
        for (String flag : ApiData.USER_FLAGS) {
            String value = form.get("user[" + flag + "]");
            if (value != null) {
                user.flags.put(flag, value.equals("1") || value.equalsIgnoreCase("true"));
            }
        }
        if (form.get("user[android_build]") != null) {
            user.androidBuild = form.get("user[android_build]");
        }
        if (form.get("user[android_registration_id]") != null) {
            user.androidRegistrationId = form.get("user[android_registration_id]");
        }
        FormData.FilePart avatar = form.files.get("user[assets_attributes][0][image]");
        if (avatar != null && avatar.bytes.length > 0) {
            user.avatar = mData.storeUpload(avatar);
        }
        return mData.profileJson(user, call.user, call.base);
    }

    //=======================================
    // Loves
    //=======================================
    private JSONObject loveList(Call call, List<ApiData.Love> loves, boolean withListing) throws Exception {
        Double lat = coordinate(call, "latitude");
        Double lon = coordinate(call, "longitude");
        JSONArray results = new JSONArray();
        for (ApiData.Love love : page(call, loves)) {
            results.put(mData.loveJson(love, withListing, lat, lon, call.base));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject submitLove(Call call, long listingId) throws Exception {
        checkToken(call, true);
        String description = trimmed(call.form.get("love[description]"));
        if (description.length() == 0) {
            throw error(400, "Please say what you love about it.");
        }
        FormData.FilePart image = call.form.files.get("love[image]");
        String imageName = image != null && image.bytes.length > 0 ? mData.storeUpload(image) : null;
        ApiData.Love love = mData.addLove(call.user, listingId, description, imageName);
        return mData.loveJson(love, true, null, null, call.base);
    }

    //=======================================
    // Listings, products
    //=======================================
    /**
     * Filters by q (name, descriptions, address, categories), category_id, day (mon..sun, today,
     * tomorrow), time_of_day (breakfast, lunch, afternoon, evening, late) and open_now; sorts by
     * sort=proximity (needs latitude and longitude), popular or name, else by id.
     */
    private JSONObject listings(Call call) throws Exception {
        checkToken(call, false);
        FormData form = call.form;
        final Double lat = coordinate(call, "latitude");
        final Double lon = coordinate(call, "longitude");
        String q = trimmed(form.get("q")).toLowerCase(Locale.ROOT);
        Long categoryId = number(call, "category_id");
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        int day = -1;
        int minute = -1;
        String dayParam = trimmed(form.get("day")).toLowerCase(Locale.ROOT);
        if (dayParam.length() > 0) {
            day = dayParam.equals("today") ? dayIndex(now) : dayParam.equals("tomorrow") ? dayIndex(now.plusDays(1)) : indexOf(DAY_NAMES, dayParam);
            if (day < 0) {
                throw error(400, "Unknown day: " + dayParam);
            }
        }
        String timeParam = trimmed(form.get("time_of_day")).toLowerCase(Locale.ROOT);
        if (timeParam.length() > 0) {
            int t = indexOf(TIME_NAMES, timeParam);
            if (t < 0) {
                throw error(400, "Unknown time of day: " + timeParam);
            }
            minute = TIME_MINUTES[t];
            if (day < 0) {
                day = dayIndex(now);
            }
        }
        if ("1".equals(form.get("open_now"))) {
            day = dayIndex(now);
            minute = now.getHour() * 60 + now.getMinute();
        }

        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject listing : mData.listings.values()) {
            if (q.length() > 0 && !searchText(listing).contains(q)) {
                continue;
            }
            if (categoryId != null && !contains(listing.getJSONArray("category_ids"), categoryId)) {
                continue;
            }
            if (day >= 0 && !mData.isOpen(listing, day, minute)) {
                continue;
            }
            found.add(listing);
        }
        String sort = trimmed(form.get("sort"));
        if (sort.equals("proximity") && lat != null && lon != null) {
            found.sort(Comparator.comparingDouble((JSONObject l) ->
                    ApiData.distanceKm(lat, lon, l.optDouble("latitude"), l.optDouble("longitude"))));
        } else if (sort.equals("popular")) {
            found.sort(Comparator.comparingInt((JSONObject l) -> -mData.lovesFor(l.optLong("id"), 0).size()));
        } else if (sort.equals("name")) {
            found.sort(Comparator.comparing((JSONObject l) -> l.optString("name").toLowerCase(Locale.ROOT)));
        }
        JSONArray results = new JSONArray();
        for (JSONObject listing : page(call, found)) {
            results.put(mData.listingJson(listing, lat, lon, call.base));
        }
        return new JSONObject().put("results", results);
    }

    /** Filters by category_id and on_special=1; sorts by sort=price_asc, price_desc or newest, else as listed. */
    private JSONObject products(Call call) throws Exception {
        checkToken(call, false);
        Long categoryId = number(call, "category_id");
        boolean onSpecial = "1".equals(call.form.get("on_special"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject product : mData.products.values()) {
            if (categoryId != null && product.getLong("category_id") != categoryId) {
                continue;
            }
            if (onSpecial && !(product.optDouble("special_price", 0) > 0)) {
                continue;
            }
            found.add(product);
        }
        String sort = trimmed(call.form.get("sort"));
        if (sort.equals("price_asc")) {
            found.sort(Comparator.comparingDouble(ApiServer::productPrice));
        } else if (sort.equals("price_desc")) {
            found.sort(Comparator.comparingDouble((JSONObject p) -> -productPrice(p)));
        } else if (sort.equals("newest")) {
            found.sort(Comparator.comparingLong((JSONObject p) -> -p.optLong("id")));
        }
        Double lat = coordinate(call, "latitude");
        Double lon = coordinate(call, "longitude");
        JSONArray results = new JSONArray();
        for (JSONObject product : page(call, found)) {
            results.put(mData.productJson(product, lat, lon, call.base));
        }
        return new JSONObject().put("results", results);
    }

    private static double productPrice(JSONObject product) {
        double special = product.optDouble("special_price", 0);
        return special > 0 ? special : product.optDouble("price", 0);
    }

    /** The page the buy link of a variant opens in the app's browser screen. */
    private String buyPage(long variantId) throws Exception {
        JSONObject variant = mData.variants.get(variantId);
        JSONObject product = null;
        for (JSONObject p : mData.products.values()) {
            if (variant != null && contains(p.getJSONArray("variants"), variant)) {
                product = p;
            }
        }
        if (product == null) {
            return "<html><body><h1>Not found</h1></body></html>";
        }
        StringBuilder options = new StringBuilder();
        JSONArray list = variant.getJSONArray("options");
        for (int i = 0; i < list.length(); i++) {
            options.append("<li>").append(ApiData.escapeHtml(list.getJSONObject(i).getString("attribute")))
                    .append(": ").append(ApiData.escapeHtml(list.getJSONObject(i).getString("value"))).append("</li>");
        }
        double special = variant.optDouble("special_price", 0);
        double price = special > 0 ? special : variant.getDouble("price");
        return "<html><head><title>Checkout</title></head><body><h1>" + ApiData.escapeHtml(product.getString("name"))
                + "</h1><ul>" + options + "</ul><p>" + String.format(Locale.US, "$%.2f", price) + "</p></body></html>";
    }

    //=======================================
    // Helpers
    //=======================================
    /** A token that was sent must be known; where the user is needed, one must be sent. */
    private static void checkToken(Call call, boolean needUser) throws Reply, JSONException {
        if (call.badToken || (needUser && call.user == null)) {
            throw new Reply(401, new JSONObject()
                    .put("error", "unauthorized")
                    .put("error_description", "Please sign in again."));
        }
    }

    private void checkEmail(String email, ApiData.User self) throws Reply {
        if (email.length() == 0 || !EMAIL.matcher(email).matches()) {
            throw error(400, "Please enter a valid email address.");
        }
        ApiData.User owner = mData.userByEmail(email);
        if (owner != null && owner != self) {
            throw error(400, "The email " + email + " has already been taken.");
        }
    }

    private static <T> List<T> page(Call call, List<T> items) throws Reply {
        Long page = number(call, "page");
        int p = page == null || page < 1 ? 1 : (int) Math.min(page, Integer.MAX_VALUE / PAGE_SIZE);
        int from = (p - 1) * PAGE_SIZE;
        if (from >= items.size()) {
            return new ArrayList<T>();
        }
        return items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
    }

    private static Long number(Call call, String name) throws Reply {
        String value = trimmed(call.form.get(name));
        if (value.length() == 0) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw error(400, "Not a number: " + name + "=" + value);
        }
    }

    private static Double coordinate(Call call, String name) throws Reply {
        String value = trimmed(call.form.get(name));
        if (value.length() == 0) {
            return null;
        }
        try {
            double d = Double.parseDouble(value);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new NumberFormatException();
            }
            return d;
        } catch (NumberFormatException e) {
            throw error(400, "Not a coordinate: " + name + "=" + value);
        }
    }

    private String searchText(JSONObject listing) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONArray ids = listing.getJSONArray("category_ids");
        for (int i = 0; i < ids.length(); i++) {
            sb.append(mData.categoryNames.get(ids.getLong(i))).append('\n');
        }
        sb.append(listing.optString("name")).append('\n')
                .append(listing.optString("business_description")).append('\n')
                .append(listing.optString("product_description")).append('\n')
                .append(listing.optString("address"));
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item == value || (value instanceof Long && item instanceof Number && ((Number) item).longValue() == (Long) value)) {
                return true;
            }
        }
        return false;
    }

    private static int dayIndex(ZonedDateTime time) {
        return time.getDayOfWeek().getValue() - 1;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply authError(String code, String description) throws JSONException {
        return new Reply(400, new JSONObject().put("error", code).put("error_description", description));
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        String type;
        synchronized (mData) {
            FormData.FilePart upload = mData.uploads.get(name);
            bytes = upload == null ? null : upload.bytes;
            type = upload == null ? null : upload.contentType;
        }
        if (bytes == null) {
            InputStream in = ApiServer.class.getResourceAsStream("/apistub/images/" + name);
            if (in == null) {
                sendJson(exchange, 404, "{\"message\":\"No such image\"}");
                return;
            }
            try {
                bytes = FormData.readAll(in);
            } finally {
                in.close();
            }
            type = name.endsWith(".png") ? "image/png" : "image/jpeg";
        }
        send(exchange, 200, type, bytes);
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
