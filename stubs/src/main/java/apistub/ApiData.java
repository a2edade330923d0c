// Part of the shop API server stand-in (not app code): the server's state in memory, loaded from the
// seed files in apistub/ on the class path, and the JSON each object is sent as.
package apistub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiData {

    static final String[] USER_FLAGS = {
        "notify_on_comments", "notify_of_follows", "notify_of_raves",
        "email_opt_in_business", "email_opt_in_store", "email_opt_in_whats_on"
    };
    static final String DEFAULT_AVATAR = "avatar_default.png";
    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final int RECENT_LOVES = 3;

    static class User {
        long id;
        String email = "";
        String password;
        String firstName = "";
        String lastName = "";
        String avatar = DEFAULT_AVATAR;
        String location;
        boolean confirmed = true;
        String androidBuild;
        String androidRegistrationId;
        final Map<String, Boolean> flags = new HashMap<String, Boolean>();
        final Set<Long> following = new LinkedHashSet<Long>();

        String displayName() {
            String name = (firstName + " " + lastName).trim();
            if (name.length() == 0) {
                int at = email.indexOf('@');
                name = at > 0 ? email.substring(0, at) : "User " + id;
            }
            return name;
        }
    }

    static class Love {
        long id;
        long userId;
        long listingId;
        String description;
        String image;
        long publishedAt;
    }

    /** A Twitter account the server knows: its token pair, the email it shares (may be null) and its user. */
    static class TwitterAccount {
        String token;
        String secret;
        String email;
        String name;
        boolean confirmed = true;
        Long userId;
    }

    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final Map<String, Long> facebookTokens = new HashMap<String, Long>();
    final Map<String, TwitterAccount> twitterAccounts = new HashMap<String, TwitterAccount>();
    final Map<Long, JSONObject> listings = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, String> categoryNames = new HashMap<Long, String>();
    final JSONObject schedules;
    final List<Love> loves = new ArrayList<Love>();
    final Map<Long, JSONObject> products = new LinkedHashMap<Long, JSONObject>();
    final Map<Long, JSONObject> variants = new HashMap<Long, JSONObject>();
    final Map<Long, JSONObject> deals = new LinkedHashMap<Long, JSONObject>();
    final JSONObject settings;
    /** Images people uploaded, by the name they are served under. */
    final Map<String, FormData.FilePart> uploads = new HashMap<String, FormData.FilePart>();

    private final SecureRandom mRandom = new SecureRandom();
    private long mNextLoveId;
    private int mNextUpload = 1;

    ApiData() throws IOException, JSONException {
        long now = System.currentTimeMillis();

        JSONObject seedUsers = readSeed("users.json");
        JSONArray array = seedUsers.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            User user = new User();
            user.id = json.getLong("id");
            user.email = json.getString("email");
            user.password = json.getString("password");
            user.firstName = json.getString("first_name");
            user.lastName = json.getString("last_name");
            user.avatar = json.optString("avatar", DEFAULT_AVATAR);
            user.location = json.optString("location", null);
            for (String flag : USER_FLAGS) {
                user.flags.put(flag, json.optBoolean(flag, true));
            }
            JSONArray following = json.optJSONArray("following");
            for (int j = 0; following != null && j < following.length(); j++) {
                user.following.add(following.getLong(j));
            }
            users.put(user.id, user);
        }
        array = seedUsers.getJSONArray("facebook");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            facebookTokens.put(json.getString("access_token"), json.getLong("user_id"));
        }
        array = seedUsers.getJSONArray("twitter");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            TwitterAccount account = new TwitterAccount();
            account.token = json.getString("token");
            account.secret = json.getString("secret");
            account.email = json.optString("email", null);
            account.name = json.optString("name", null);
            account.confirmed = json.optBoolean("confirmed", true);
            account.userId = json.has("user_id") ? json.getLong("user_id") : null;
            twitterAccounts.put(account.token, account);
        }

        JSONObject seedListings = readSeed("listings.json");
        array = seedListings.getJSONArray("categories");
        for (int i = 0; i < array.length(); i++) {
            categoryNames.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i).getString("name"));
        }
        schedules = seedListings.getJSONObject("schedules");
        array = seedListings.getJSONArray("listings");
        for (int i = 0; i < array.length(); i++) {
            listings.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
        }

        array = readSeed("loves.json").getJSONArray("loves");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Love love = new Love();
            love.id = json.getLong("id");
            love.userId = json.getLong("user_id");
            love.listingId = json.getLong("listing_id");
            love.description = json.getString("description");
            love.image = json.optString("image", null);
            love.publishedAt = now - json.getLong("minutes_ago") * 60000L;
            loves.add(love);
            mNextLoveId = Math.max(mNextLoveId, love.id);
        }
        mNextLoveId++;

        array = readSeed("products.json").getJSONArray("products");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            products.put(json.getLong("id"), json);
            JSONArray productVariants = json.getJSONArray("variants");
            for (int j = 0; j < productVariants.length(); j++) {
                variants.put(productVariants.getJSONObject(j).getLong("id"), productVariants.getJSONObject(j));
            }
        }

        array = readSeed("deals.json").getJSONArray("deals");
        for (int i = 0; i < array.length(); i++) {
            deals.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
        }

        settings = readSeed("settings.json");
    }

    static JSONObject readSeed(String name) throws IOException, JSONException {
        InputStream in = ApiData.class.getResourceAsStream("/apistub/" + name);
        if (in == null) {
            throw new IOException("seed file missing from the class path: apistub/" + name);
        }
        try {
            return new JSONObject(new String(FormData.readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    //=======================================
    // Users and tokens
    //=======================================
    String issueToken(long userId) {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    User userForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    User addUser(String email, String firstName, String lastName, String password) {
        User user = new User();
        for (long id : users.keySet()) {
            user.id = Math.max(user.id, id);
        }
        user.id++;
        user.email = email == null ? "" : email.trim();
        user.firstName = firstName == null ? "" : firstName.trim();
        user.lastName = lastName == null ? "" : lastName.trim();
        user.password = password;
        for (String flag : USER_FLAGS) {
            user.flags.put(flag, true);
        }
        users.put(user.id, user);
        return user;
    }

    List<User> followers(long userId) {
        List<User> result = new ArrayList<User>();
        for (User user : users.values()) {
            if (user.following.contains(userId)) {
                result.add(user);
            }
        }
        return result;
    }

    List<User> following(User user) {
        List<User> result = new ArrayList<User>();
        for (long id : user.following) {
            if (users.containsKey(id)) {
                result.add(users.get(id));
            }
        }
        return result;
    }

    /** Keeps an uploaded image and gives the name it is served under at /images/. */
    String storeUpload(FormData.FilePart file) {
        String type = file.contentType == null ? "" : file.contentType.toLowerCase(Locale.ROOT);
        String fileName = file.fileName == null ? "" : file.fileName.toLowerCase(Locale.ROOT);
        String ext = type.contains("png") || fileName.endsWith(".png") ? "png" : "jpg";
        String name = "upload_" + (mNextUpload++) + "." + ext;
        uploads.put(name, new FormData.FilePart(file.fileName, ext.equals("png") ? "image/png" : "image/jpeg", file.bytes));
        return name;
    }

    //=======================================
    // Loves and listings
    //=======================================
    Love addLove(User user, long listingId, String description, String image) {
        Love love = new Love();
        love.id = mNextLoveId++;
        love.userId = user.id;
        love.listingId = listingId;
        love.description = description;
        love.image = image;
        love.publishedAt = System.currentTimeMillis();
        loves.add(love);
        return love;
    }

    /** Newest first; listingId or userId 0 means any. */
    List<Love> lovesFor(long listingId, long userId) {
        List<Love> result = new ArrayList<Love>();
        for (Love love : loves) {
            if ((listingId == 0 || love.listingId == listingId) && (userId == 0 || love.userId == userId)) {
                result.add(love);
            }
        }
        result.sort((a, b) -> a.publishedAt != b.publishedAt ? Long.compare(b.publishedAt, a.publishedAt) : Long.compare(b.id, a.id));
        return result;
    }

    /** The listing's opening times, as the seed's named schedule gives them (empty without one). */
    JSONArray openingTimes(JSONObject listing) throws JSONException {
        String schedule = listing.optString("schedule", null);
        return schedule == null ? new JSONArray() : schedules.getJSONArray(schedule);
    }

    /** Open at some time of that day (0 is Monday); with minute >= 0, open at that minute of it. */
    boolean isOpen(JSONObject listing, int day, int minute) throws JSONException {
        JSONArray times = openingTimes(listing);
        for (int i = 0; i < times.length(); i++) {
            JSONObject t = times.getJSONObject(i);
            if (t.getInt("day") != day || t.optBoolean("closed")) {
                continue;
            }
            if (minute < 0) {
                return true;
            }
            if (t.optBoolean("late")) {
                return minute >= t.getInt("open");
            }
            return minute >= t.getInt("open") && minute < t.getInt("close");
        }
        return false;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    //=======================================
    // JSON replies
    //=======================================
    static String imageUrl(String base, String name) {
        return base + "/images/" + name;
    }

    static JSONObject loginReply(User user, String token) throws JSONException {
        return new JSONObject().put("user_id", user.id).put("access_token", token);
    }

    /** A profile; email and settings only for the viewer's own, current_user_state for any signed-in viewer. */
    JSONObject profileJson(User user, User viewer, String base) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", user.id);
        json.put("display_name", user.displayName());
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("avatar_url", imageUrl(base, user.avatar));
        json.put("followers_count", followers(user.id).size());
        json.put("following_count", following(user).size());
        json.put("loves_count", lovesFor(0, user.id).size());
        if (user.location != null) {
            json.put("location", new JSONObject().put("name", user.location));
        }
        if (viewer != null && viewer.id == user.id) {
            json.put("email", user.email);
            for (String flag : USER_FLAGS) {
                json.put(flag, Boolean.TRUE.equals(user.flags.get(flag)));
            }
        }
        if (viewer != null) {
            json.put("current_user_state", new JSONObject()
                    .put("following", viewer.following.contains(user.id))
                    .put("cart_url", base + "/store/cart"));
        }
        return json;
    }

    JSONObject loveJson(Love love, boolean withListing, Double lat, Double lon, String base) throws JSONException {
        JSONObject listing = listings.get(love.listingId);
        User author = users.get(love.userId);
        JSONObject json = new JSONObject();
        json.put("id", love.id);
        json.put("name", listing.getString("name"));
        json.put("description_html", "<p>" + escapeHtml(love.description).replace("\n", "<br>") + "</p>");
        json.put("published_at", isoDate(love.publishedAt));
        json.put("author", new JSONObject()
                .put("id", author.id)
                .put("display_name", author.displayName())
                .put("avatar_url", imageUrl(base, author.avatar)));
        if (love.image != null) {
            json.put("image", new JSONObject().put("large_url", imageUrl(base, love.image)));
        }
        if (withListing) {
            json.put("listing", listingJson(listing, lat, lon, base));
        }
        return json;
    }

    /** A listing; distance (km) only when the request gave a location. */
    JSONObject listingJson(JSONObject seed, Double lat, Double lon, String base) throws JSONException {
        long id = seed.getLong("id");
        List<Love> listingLoves = lovesFor(id, 0);
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", seed.getString("name"));
        json.put("loves_count", listingLoves.size());
        json.put("followers_count", seed.optInt("followers_count"));
        json.put("business_description", seed.opt("business_description"));
        json.put("product_description", seed.opt("product_description"));
        json.put("url", seed.opt("url"));
        json.put("image", new JSONObject().put("large_url", imageUrl(base, seed.getString("image"))));
        JSONObject location = new JSONObject()
                .put("latitude", seed.getDouble("latitude"))
                .put("longitude", seed.getDouble("longitude"));
        if (lat != null && lon != null) {
            double km = distanceKm(lat, lon, seed.getDouble("latitude"), seed.getDouble("longitude"));
            location.put("distance", Math.round(km * 1000) / 1000.0);
        }
        json.put("location", location);
        json.put("address", new JSONObject().put("formatted", seed.getString("address")));
        if (seed.optString("phone_number").length() > 0) {
            json.put("phone", new JSONObject()
                    .put("phone_area_code", seed.getString("phone_area_code"))
                    .put("phone_number", seed.getString("phone_number")));
        }
        json.put("opening_times", openingTimes(seed));
        JSONArray categories = new JSONArray();
        JSONArray ids = seed.getJSONArray("category_ids");
        for (int i = 0; i < ids.length(); i++) {
            categories.put(new JSONObject().put("id", ids.getLong(i)).put("name", categoryNames.get(ids.getLong(i))));
        }
        json.put("categories", categories);
        JSONArray recent = new JSONArray();
        for (int i = 0; i < listingLoves.size() && i < RECENT_LOVES; i++) {
            recent.put(loveJson(listingLoves.get(i), false, lat, lon, base));
        }
        json.put("recent_loves", recent);
        return json;
    }

    JSONObject productJson(JSONObject seed, Double lat, Double lon, String base) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", seed.getLong("id"));
        json.put("name", seed.getString("name"));
        json.put("description_html", seed.getString("description_html"));
        json.put("price", seed.getDouble("price"));
        json.put("special_price", seed.optDouble("special_price", 0));
        JSONArray variantsJson = new JSONArray();
        JSONArray seedVariants = seed.getJSONArray("variants");
        for (int i = 0; i < seedVariants.length(); i++) {
            JSONObject variant = seedVariants.getJSONObject(i);
            JSONArray assets = new JSONArray();
            JSONArray images = variant.getJSONArray("images");
            for (int j = 0; j < images.length(); j++) {
                assets.put(new JSONObject()
                        .put("type", "image")
                        .put("large_url", imageUrl(base, images.getString(j)))
                        .put("small_url", imageUrl(base, images.getString(j))));
            }
            variantsJson.put(new JSONObject()
                    .put("id", variant.getLong("id"))
                    .put("price", variant.getDouble("price"))
                    .put("special_price", variant.optDouble("special_price", 0))
                    .put("options", variant.getJSONArray("options"))
                    .put("assets", assets)
                    .put("current_user_state", new JSONObject()
                            .put("buy_with_money_url", base + "/store/variants/" + variant.getLong("id") + "/buy")));
        }
        json.put("variants", variantsJson);
        JSONObject listing = listings.get(seed.getLong("listing_id"));
        if (listing != null) {
            json.put("listing", listingJson(listing, lat, lon, base));
        }
        return json;
    }

    JSONObject dealJson(JSONObject seed, String base) throws JSONException {
        JSONObject listing = listings.get(seed.getLong("listing_id"));
        return new JSONObject()
                .put("id", seed.getLong("id"))
                .put("name", seed.getString("name"))
                .put("description_html", seed.getString("description_html"))
                .put("assets", new JSONArray().put(new JSONObject()
                        .put("type", "image")
                        .put("large_url", imageUrl(base, seed.getString("image")))))
                .put("listing", new JSONObject()
                        .put("id", listing.getLong("id"))
                        .put("name", listing.getString("name"))
                        .put("loves_count", lovesFor(listing.getLong("id"), 0).size()));
    }

    static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
