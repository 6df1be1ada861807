// Stand-in for the app's own backend, which can't be had: a small HTTP server (the JDK's
// com.sun.net.httpserver) that keeps users, devices, tokens, balances and credit events in memory
// and answers the app's calls from what it was sent and what it holds. Start it, with the
// phone-number library that tells a number's country and kind of line, as
//     java -cp <libphonenumber jar> stubs/backend/WasabeeBackend.java 8080
// and point the app at it with -Dwasabee.host=http://127.0.0.1:8080.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class WasabeeBackend {

    /** Credits that a new user starts with. */
    public static final int REGISTRATION_CREDITS = 50;
    /** Credits that a referrer earns per user at each level of its network. */
    static final int[] LEVEL_CREDITS = {10, 5, 2};
    /** The daily rewards of five days in a row; a day's reward can be claimed once a day. */
    static final int[] DAILY_REWARDS = {5, 10, 15, 20, 25};
    static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Seconds that the app waits for a flash call. */
    static final int FLASH_CALL_TIMEOUT = 30;

    /** A user of the app, known by the number it validated. */
    static class User {
        final String msisdn;
        int credits;
        final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        String lastSeen;
        String gcmRegistrationId;
        String referrer;
        final List<String> cpaConversions = new ArrayList<String>();
        /** Daily rewards claimed in the current run of five days, and when the next one may be. */
        int dailyRewardsClaimed;
        long nextDailyRewardAt;
        /** Loyalty rewards by package: days claimed, and when the next may be. */
        final Map<String, long[]> retentions = new HashMap<String, long[]>();
        /** Envelopes waiting for the push network to fetch them. */
        final List<String> inbox = new ArrayList<String>();

        User(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    private final HttpServer mServer;
    private final File mDataDir;
    private final Map<String, User> mUsers = new HashMap<String, User>();
    /** Validated devices: device id to the number validated on it. */
    private final Map<String, String> mDevices = new HashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    /** How many requests each path got. */
    private final Map<String, Integer> mRequestCounts = new HashMap<String, Integer>();
    /** What the SMS network and the telephone network were handed: number to SMS code, number to calling number. */
    private final Map<String, String> mSmsCodes = new HashMap<String, String>();
    private final Map<String, String> mFlashCallers = new HashMap<String, String>();
    private final java.util.Random mRandom = new java.util.Random();
    /** Offer clicks by click id: the offer's ad id. */
    private final Map<String, String> mClicks = new HashMap<String, String>();
    /** Click reports (PUT /campaigns/app/click) and ad-wall reports, in order. */
    private final List<String> mReports = new ArrayList<String>();
    /** Calls reported by the voice-call network, by call id. */
    private final Map<String, Map<String, Object>> mCalls = new HashMap<String, Map<String, Object>>();
    /** Uploaded images by file name. */
    private final Map<String, byte[]> mUploads = new HashMap<String, byte[]>();

    public WasabeeBackend(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                log("error: " + e);
                respond(exchange, 500, map("error", String.valueOf(e)));
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new WasabeeBackend(port, new File(args.length > 1 ? args[1] : "stubs/backend"));
        log("listening on http://127.0.0.1:" + port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    // The part of the server that a run or a test can play directly.

    /** Validates the number on the device, making the user (with its registration credits) if new. */
    public synchronized void validateDevice(String deviceId, String msisdn) {
        if (!mUsers.containsKey(msisdn)) {
            User user = new User(msisdn);
            mUsers.put(msisdn, user);
            credit(user, "REG", "SUCCESS", REGISTRATION_CREDITS, null);
        }
        mDevices.put(deviceId, msisdn);
    }

    /** The code last sent by SMS to the number: the phone's part, for a run or a test. */
    public synchronized String getSmsCode(String msisdn) {
        return mSmsCodes.get(msisdn);
    }

    /** The number that last called the number for its flash call. */
    public synchronized String getFlashCaller(String msisdn) {
        return mFlashCallers.get(msisdn);
    }

    public synchronized String getReferrer(String msisdn) {
        User user = mUsers.get(msisdn);
        return user == null ? null : user.referrer;
    }

    public synchronized List<String> getCpaConversions(String msisdn) {
        User user = mUsers.get(msisdn);
        return user == null ? new ArrayList<String>() : user.cpaConversions;
    }

    /** The ad service's click and ad-wall reports so far. */
    public synchronized List<String> getReports() {
        return new ArrayList<String>(mReports);
    }

    public synchronized int getRequestCount(String path) {
        Integer count = mRequestCounts.get(path);
        return count == null ? 0 : count;
    }

    public synchronized int getCredits(String msisdn) {
        User user = mUsers.get(msisdn);
        return user == null ? 0 : user.credits;
    }

    public synchronized String getGcmRegistrationId(String msisdn) {
        User user = mUsers.get(msisdn);
        return user == null ? null : user.gcmRegistrationId;
    }

    /** Changes the balance by the credits and records the event; details may be null. */
    synchronized Map<String, Object> credit(User user, String type, String status, int credits, Map<String, Object> details) {
        user.credits += credits;
        Map<String, Object> event = map("id", UUID.randomUUID().toString(), "type", type, "status", status,
                "date", now(), "credits", credits);
        if (details != null) {
            event.putAll(details);
        }
        user.events.add(event);
        return event;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String text = readBody(exchange);
        log(method + " " + path);
        mRequestCounts.put(path, getRequestCount(path) + 1);
        if (adService(exchange, method, path, text)) {
            return;
        }
        Object parsed = path.equals("/api/uploads") ? null : Json.parse(text);
        Map<String, Object> body = parsed instanceof Map ? asMap(parsed) : new HashMap<String, Object>();

        if (path.equals("/auth/local/device") && method.equals("POST")) {
            String msisdn = mDevices.get(String.valueOf(body.get("device_id")));
            if (msisdn == null || (body.containsKey("msisdn") && !msisdn.equals(body.get("msisdn")))) {
                respond(exchange, 401, map("error", "unknown device"));
                return;
            }
            respond(exchange, 200, map("token", newToken(msisdn)));
            return;
        }
        if (path.startsWith("/push/") && method.equals("GET")) {
            User recipient = userByRegistrationId(path.substring("/push/".length()));
            if (recipient == null) {
                respond(exchange, 404, map("error", "unknown registration"));
            } else {
                respond(exchange, 200, map("messages", new ArrayList<Object>(recipient.inbox)));
                recipient.inbox.clear();
            }
            return;
        }
        if (path.startsWith("/upload/") && method.equals("GET")) {
            byte[] image = mUploads.get(path.substring("/upload/".length()));
            if (image == null) {
                respond(exchange, 404, map("error", "no such file"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
            return;
        }
        if (path.startsWith("/validate/") && method.equals("POST")) {
            validate(exchange, path, body);
            return;
        }
        if (path.equals("/network/calls") && method.equals("POST")) {
            // The voice-call network's report of an ended call: the caller pays each started minute.
            User caller = mUsers.get(String.valueOf(body.get("caller")));
            String number = String.valueOf(body.get("number"));
            long duration = ((Number) body.get("duration")).longValue();
            int cost = (int) ((duration + 59999) / 60000) * Math.max(callRate(number), 0);
            if (caller != null && cost > 0) {
                credit(caller, "PSTN", "SUCCESS", -cost, map("msisdn", number));
            }
            mCalls.put(String.valueOf(body.get("id")), map("id", body.get("id"), "caller", body.get("caller"),
                    "number", number, "duration", duration, "cost", cost));
            respond(exchange, 200, map("cost", cost));
            return;
        }
        if (!path.startsWith("/api/")) {
            respond(exchange, 404, map("error", "no such path"));
            return;
        }
        User user = authenticatedUser(exchange);
        if (user == null) {
            respond(exchange, 401, map("error", "unknown token"));
            return;
        }
        if (path.equals("/api/1.0/credits/") && method.equals("GET")) {
            respond(exchange, 200, map("credits", user.credits));
        } else if (path.equals("/api/1.0/lastseen/") && method.equals("POST")) {
            user.lastSeen = now();
            respond(exchange, 200, map("lastseen", user.lastSeen));
        } else if (path.equals("/api/1.0/callrates") && method.equals("GET")) {
            respond(exchange, 200, map("rates", readCallRates()));
        } else if (path.equals("/api/1.0/register/gcm") && method.equals("POST")) {
            user.gcmRegistrationId = String.valueOf(body.get("gcm"));
            respond(exchange, 200, map("gcm", user.gcmRegistrationId));
        } else if (path.equals("/api/uploads") && method.equals("POST")) {
            // The body is the image in base64; its URL is public, as the chat's preview needs.
            String name = UUID.randomUUID() + ".png";
            mUploads.put(name, java.util.Base64.getMimeDecoder().decode(text));
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload/" + name;
            respond(exchange, 200, map("url", url, "preview_url", url));
        } else if (path.startsWith("/api/1.0/messages/") && method.equals("POST")) {
            sendMessage(exchange, user, path.substring("/api/1.0/messages/".length()), parsed);
        } else if (path.equals("/api/1.0/typing") && method.equals("POST")) {
            User contact = mUsers.get(String.valueOf(body.get("msisdn")));
            if (contact != null) {
                contact.inbox.add(Json.write(map("id", UUID.randomUUID().toString(), "type", "TYPING",
                        "sender", user.msisdn, "recipient", contact.msisdn, "sentOn", now(),
                        "message", java.util.Base64.getEncoder().encodeToString(
                                String.valueOf(body.get("event")).getBytes(StandardCharsets.UTF_8)))));
            }
            respond(exchange, 200, map("msisdn", body.get("msisdn")));
        } else if (path.startsWith("/api/1.0/lastseen/") && method.equals("GET")) {
            User contact = mUsers.get(path.substring("/api/1.0/lastseen/".length()));
            if (contact == null) {
                respond(exchange, 404, map("error", "unknown user"));
            } else {
                respond(exchange, 200, map("lastseen", contact.lastSeen));
            }
        } else if (path.startsWith("/api/1.0/call/") && method.equals("GET")) {
            Map<String, Object> call = mCalls.get(path.substring("/api/1.0/call/".length()));
            if (call == null || !user.msisdn.equals(call.get("caller"))) {
                respond(exchange, 404, map("error", "unknown call"));
            } else {
                respond(exchange, 200, call);
            }
        } else if (path.startsWith("/api/1.0/smscost/") && method.equals("GET")) {
            respond(exchange, 200, map("cost", smsCost(path.substring("/api/1.0/smscost/".length()))));
        } else if (path.startsWith("/api/1.0/topup/") && method.equals("GET")) {
            respond(exchange, 200, map("topups", offers("topups.tsv", path.substring("/api/1.0/topup/".length()))));
        } else if (path.startsWith("/api/1.0/remittance/") && method.equals("GET")) {
            respond(exchange, 200, map("topups", offers("remittances.tsv", path.substring("/api/1.0/remittance/".length()))));
        } else if ((path.equals("/api/1.0/topup") || path.equals("/api/1.0/remittance")) && method.equals("POST")) {
            boolean topup = path.endsWith("topup");
            Map<String, Object> offer = offer(topup ? "topups.tsv" : "remittances.tsv", String.valueOf(body.get("topup_id")));
            int credits = offer == null ? 0 : ((Number) offer.get("credits")).intValue();
            if (offer == null) {
                respond(exchange, 404, map("error", "no such offer"));
            } else if (user.credits < credits) {
                respond(exchange, 402, map("error", "not enough credits"));
            } else {
                Map<String, Object> event = credit(user, topup ? "TOP" : "REMIT", "PENDING", -credits, map(
                        "value", offer.get("value"), "currency", offer.get("currency"),
                        "carrier", topup ? offer.get("carrier") : offer.get("name"),
                        "country_code", offer.get("country_code"), "msisdn", body.get("msisdn")));
                respond(exchange, 200, map("id", event.get("id"), "status", "PENDING", "credits", user.credits));
            }
        } else if (path.equals("/api/1.0/daily-rewards") && method.equals("GET")) {
            List<Object> days = new ArrayList<Object>();
            for (int day = 0; day < DAILY_REWARDS.length; day++) {
                days.add(map("credits", String.valueOf(DAILY_REWARDS[day]), "consumed", day < user.dailyRewardsClaimed));
            }
            respond(exchange, 200, map("daily_rewards", days, "available_at", user.nextDailyRewardAt));
        } else if (path.equals("/api/1.0/daily-rewards") && method.equals("POST")) {
            if (System.currentTimeMillis() < user.nextDailyRewardAt) {
                respond(exchange, 409, map("error", "not yet", "available_at", user.nextDailyRewardAt));
            } else {
                int reward = DAILY_REWARDS[user.dailyRewardsClaimed];
                credit(user, "DAILY", "SUCCESS", reward, null);
                user.dailyRewardsClaimed = (user.dailyRewardsClaimed + 1) % DAILY_REWARDS.length;
                user.nextDailyRewardAt = System.currentTimeMillis() + DAY_MS;
                respond(exchange, 200, map("credits", reward, "available_at", user.nextDailyRewardAt));
            }
        } else if (path.equals("/api/referrals") && method.equals("GET")) {
            List<Object> participants = new ArrayList<Object>();
            List<User> level = new ArrayList<User>();
            level.add(user);
            for (int depth = 0; depth < LEVEL_CREDITS.length; depth++) {
                List<User> next = new ArrayList<User>();
                for (User inviter : level) {
                    for (User other : mUsers.values()) {
                        if (referrerCode(inviter).equals(other.referrer)) {
                            next.add(other);
                        }
                    }
                }
                participants.add(next.size());
                level = next;
            }
            respond(exchange, 200, map("participants", participants));
        } else if (path.equals("/api/referrer") && method.equals("GET")) {
            respond(exchange, 200, map("referrer", referrerCode(user)));
        } else if (path.equals("/api/1.0/match") && method.equals("POST")) {
            List<Object> appUsers = new ArrayList<Object>();
            Object numbers = body.get("users");
            for (Object number : numbers instanceof List ? (List<?>) numbers : new ArrayList<Object>()) {
                if (mUsers.containsKey(String.valueOf(number))) {
                    appUsers.add(number);
                }
            }
            respond(exchange, 200, map("users", appUsers));
        } else if (path.equals("/api/1.0/preferences") && method.equals("GET")) {
            respond(exchange, 200, map("credits1", LEVEL_CREDITS[0], "credits2", LEVEL_CREDITS[1], "credits3", LEVEL_CREDITS[2]));
        } else if (path.equals("/api/referrals") && method.equals("POST")) {
            String referrer = String.valueOf(body.get("referrer"));
            if (user.referrer == null && !referrer.equals(referrerCode(user))) {
                user.referrer = referrer;
                // Each referrer up the tree earns its level's credits for the new user.
                String code = referrer;
                for (int level = 0; level < LEVEL_CREDITS.length && code != null; level++) {
                    User inviter = null;
                    for (User other : mUsers.values()) {
                        if (referrerCode(other).equals(code)) {
                            inviter = other;
                        }
                    }
                    if (inviter == null) {
                        break;
                    }
                    credit(inviter, "TREE", "SUCCESS", LEVEL_CREDITS[level], map("msisdn", user.msisdn));
                    code = inviter.referrer;
                }
            }
            respond(exchange, 200, map("referrer", user.referrer));
        } else if (path.equals("/api/cpa") && method.equals("GET")) {
            String sid = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replaceFirst("^sid=", "");
            user.cpaConversions.add(sid);
            respond(exchange, 200, map("sid", sid));
        } else if (path.equals("/api/1.0/history") && method.equals("POST")) {
            String since = body.get("since") == null ? "" : String.valueOf(body.get("since"));
            List<Object> events = new ArrayList<Object>();
            for (Map<String, Object> event : user.events) {
                if (String.valueOf(event.get("date")).compareTo(since) >= 0) {
                    events.add(event);
                }
            }
            respond(exchange, 200, map("events", events));
        } else {
            respond(exchange, 404, map("error", "no such path"));
        }
    }

    private User userByRegistrationId(String registrationId) {
        for (User user : mUsers.values()) {
            if (registrationId.equals(user.gcmRegistrationId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Takes a message envelope for the number: an app user's device gets it through the push
     * network; an SMS is paid for by the sender and goes out as a text (here: to the log).
     * Returns the HTTP status of the answer.
     */
    private int route(User sender, String target, Object envelope) throws IOException {
        if (!(envelope instanceof Map)) {
            return 400;
        }
        Map<String, Object> message = asMap(envelope);
        boolean invitation = target.startsWith("invitation/");
        String to = target.replaceFirst("^invitation/", "").replaceFirst("/anonymous$", "");
        boolean sms = String.valueOf(message.get("type")).startsWith("SMS");
        message.put("sender", sender.msisdn);
        message.put("recipient", to);
        User recipient = mUsers.get(to);
        if (sms) {
            int cost = smsCost(to);
            if (cost < 0 || sender.credits < cost) {
                return 402;
            }
            credit(sender, "SMS", "SUCCESS", -cost, map("msisdn", to));
            log("SMS to " + to + ": " + message.get("message"));
        } else if (invitation) {
            log("invitation to " + to + " from " + sender.msisdn);
        } else if (recipient == null) {
            return 404;
        } else {
            recipient.inbox.add(Json.write(message));
        }
        return 200;
    }

    private void sendMessage(HttpExchange exchange, User sender, String target, Object envelope) throws IOException {
        int status = route(sender, target, envelope);
        respond(exchange, status, status == 200 ? map("id", asMap(envelope).get("id")) : map("error", "refused: " + status));
    }

    /** The SMS and flash-call validation of a device's number; a right answer validates it. */
    private void validate(HttpExchange exchange, String path, Map<String, Object> body) throws IOException {
        String deviceId = String.valueOf(body.get("device_id"));
        String msisdn = String.valueOf(body.get("msisdn"));
        if (body.get("msisdn") == null) {
            respond(exchange, 400, map("error", "no number"));
        } else if (path.equals("/validate/sms")) {
            String code = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
            mSmsCodes.put(msisdn, code);
            log("SMS to " + msisdn + ": your code is " + code);
            respond(exchange, 200, map("msisdn", msisdn));
        } else if (path.equals("/validate/by/sms") && mSmsCodes.containsKey(msisdn)
                // One answer per code: a wrong one ends it too.
                && code(body.get("code")).equals(mSmsCodes.remove(msisdn))) {
            validateDevice(deviceId, msisdn);
            respond(exchange, 200, map("token", newToken(msisdn)));
        } else if (path.equals("/validate/flashcall")) {
            String caller = String.format(Locale.US, "+4930%07d", mRandom.nextInt(10000000));
            mFlashCallers.put(msisdn, caller);
            log("call to " + msisdn + " from " + caller);
            respond(exchange, 200, map("timeout", FLASH_CALL_TIMEOUT));
        } else if (path.equals("/validate/by/flashcall") && mFlashCallers.containsKey(msisdn)
                // One answer per call: a wrong one ends it too.
                && code(body.get("cli")).equals(code(mFlashCallers.remove(msisdn)))) {
            validateDevice(deviceId, msisdn);
            respond(exchange, 200, map("token", newToken(msisdn)));
        } else {
            respond(exchange, 401, map("error", "not validated"));
        }
    }

    /** The digits of a code or a number. */
    private static String code(Object value) {
        return value == null ? "" : value.toString().replaceAll("[^0-9]", "");
    }

    /** The code under which a user invites others. */
    static String referrerCode(User user) {
        return Integer.toHexString(user.msisdn.hashCode());
    }

    /** A sign-in token for the user, as a validated device gets one. */
    public synchronized String newToken(String msisdn) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, msisdn);
        return token;
    }

    private User authenticatedUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String msisdn = mTokens.get(authorization.substring("Bearer ".length()));
        return msisdn == null ? null : mUsers.get(msisdn);
    }

    /** Rows of [country, credits per minute, kind of line], as the app stores them. */
    private List<Object> readCallRates() throws IOException {
        List<Object> rates = new ArrayList<Object>();
        for (String[] columns : readTable("callrates.tsv")) {
            List<Object> rate = new ArrayList<Object>();
            rate.add(columns[0]);
            rate.add(Integer.parseInt(columns[3]));
            rate.add(columns[2]);
            rates.add(rate);
        }
        return rates;
    }

    /** The cost of an SMS to the number: the mobile rate of the country whose calling code it starts with. */
    int smsCost(String msisdn) throws IOException {
        String digits = msisdn.startsWith("00") ? msisdn.substring(2) : msisdn.replace("+", "");
        int cost = -1;
        int longest = 0;
        for (String[] columns : readTable("callrates.tsv")) {
            if (columns[2].equals("Mobile") && digits.startsWith(columns[1]) && columns[1].length() > longest) {
                longest = columns[1].length();
                cost = Integer.parseInt(columns[3]);
            }
        }
        return cost;
    }

    /** Credits per minute of a call to the number: the rate of its country and kind of line; -1 if none. */
    int callRate(String msisdn) throws IOException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(msisdn.startsWith("00") ? "+" + msisdn.substring(2) : msisdn, null);
            PhoneNumberUtil.PhoneNumberType type = util.getNumberType(number);
            String line = type == PhoneNumberUtil.PhoneNumberType.MOBILE ? "Mobile"
                    : type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE ? "Landline" : "";
            for (String[] columns : readTable("callrates.tsv")) {
                if (columns[0].equals(util.getRegionCodeForNumber(number)) && columns[2].equals(line)) {
                    return Integer.parseInt(columns[3]);
                }
            }
        } catch (NumberParseException e) {
            // An unreadable number has no rate.
        }
        return -1;
    }

    /**
     * The ad service's part (an ad service is not rebuilt: this is a plain stand-in): the offer
     * wall, the redirect chain of a tapped offer, click reports, loyalty rewards and the ad wall.
     * Returns false for a path that isn't the ad service's.
     */
    private boolean adService(HttpExchange exchange, String method, String path, String body) throws IOException {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/campaigns/app/offers") && method.equals("GET")) {
            List<Object> offers = new ArrayList<Object>();
            for (String[] row : readTable("offers.tsv")) {
                offers.add(map("ad_id", row[0], "title", row[1], "pkg_id", row[2], "credits", row[3], "left", row[4],
                        "weight", Integer.parseInt(row[5]), "description", row[6],
                        "logo", host + "/campaigns/app/logo/" + row[0] + ".png"));
            }
            respond(exchange, 200, map("offers", offers));
        } else if (path.startsWith("/campaigns/app/logo/") && method.equals("GET")) {
            java.awt.image.BufferedImage logo = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = logo.getGraphics();
            graphics.setColor(new java.awt.Color(path.hashCode() & 0xffffff));
            graphics.fillRect(0, 0, 48, 48);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(logo, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        } else if (path.matches("/campaigns/app/offers/[^/]+/?") && method.equals("GET")) {
            // The ad wall's links carry their click id; the offer wall's get one here.
            String clickId = query != null && query.startsWith("clickId=") ? query.substring("clickId=".length()) : UUID.randomUUID().toString();
            mClicks.put(clickId, path.split("/")[4]);
            redirect(exchange, host + "/campaigns/app/track?clickid=" + clickId);
        } else if (path.equals("/campaigns/app/track") && method.equals("GET")) {
            String clickId = query == null ? "" : query.replaceFirst("^clickid=", "");
            String[] offer = null;
            for (String[] row : readTable("offers.tsv")) {
                if (row[0].equals(mClicks.get(clickId))) {
                    offer = row;
                }
            }
            if (offer == null) {
                respond(exchange, 404, map("error", "unknown click"));
            } else {
                redirect(exchange, "https://play.google.com/store/apps/details?id=" + offer[2]
                        + (offer[7].equals("yes") ? "&referrer=wasabee_click_" + clickId : ""));
            }
        } else if (path.startsWith("/api/getoffer/") && method.equals("POST")) {
            mReports.add(path.substring("/api/getoffer/".length()) + " " + body);
            respond(exchange, 200, map("recorded", true));
        } else if (path.equals("/files/index.html") && method.equals("GET")) {
            // The ad wall: each offer a link into the redirect chain, with the click id that the app tracks.
            StringBuilder links = new StringBuilder();
            for (String[] row : readTable("offers.tsv")) {
                links.append("<li><a href=\"").append(host).append("/campaigns/app/offers/").append(row[0]).append("?clickId=")
                        .append(UUID.randomUUID()).append("\">").append(row[1]).append(" (").append(row[3]).append(" credits)</a></li>");
            }
            byte[] page = ("<html><body><h1>Offers</h1><ul>" + links + "</ul></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        } else if (path.startsWith("/campaigns/")) {
            User user = authenticatedUser(exchange);
            if (user == null) {
                respond(exchange, 401, map("error", "unknown token"));
            } else if (path.startsWith("/campaigns/app/click/") && method.equals("PUT")) {
                mReports.add("click " + path.substring("/campaigns/app/click/".length()) + " " + body);
                respond(exchange, 200, map("recorded", true));
            } else if (path.equals("/campaigns/app/retentions") && method.equals("GET")) {
                List<Object> retentions = new ArrayList<Object>();
                for (String[] row : readTable("retentions.tsv")) {
                    long[] state = retention(user, row[0]);
                    List<Object> rewards = new ArrayList<Object>();
                    String[] credits = row[2].split(",");
                    for (int day = 0; day < credits.length; day++) {
                        rewards.add(map("credits", Integer.parseInt(credits[day]), "consumed", day < state[0], "available_at", ""));
                    }
                    retentions.add(map("pkg_id", row[0], "click_id", user.msisdn + ":" + row[0], "title", row[1],
                            "weltatro_id", row[0], "available_at", state[1], "rewards", rewards));
                }
                respond(exchange, 200, map("retentions", retentions));
            } else if (path.startsWith("/campaigns/partner/retentions/") && method.equals("GET")) {
                String pkg = path.substring("/campaigns/partner/retentions/".length()).replaceFirst("^[^:]*:", "");
                for (String[] row : readTable("retentions.tsv")) {
                    long[] state = retention(user, row[0]);
                    String[] credits = row[2].split(",");
                    if (row[0].equals(pkg) && state[0] < credits.length && System.currentTimeMillis() >= state[1]) {
                        credit(user, "ADW_RETENTION", "SUCCESS", Integer.parseInt(credits[(int) state[0]]), map("name", row[1]));
                        state[0]++;
                        state[1] = System.currentTimeMillis() + DAY_MS;
                    }
                }
                respond(exchange, 200, map("credits", user.credits));
            } else {
                respond(exchange, 404, map("error", "no such path"));
            }
        } else {
            return false;
        }
        return true;
    }

    private static long[] retention(User user, String pkg) {
        if (!user.retentions.containsKey(pkg)) {
            user.retentions.put(pkg, new long[]{0, 0});
        }
        return user.retentions.get(pkg);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The offers of a country from an offers file (topups.tsv or remittances.tsv). */
    private List<Object> offers(String file, String country) throws IOException {
        List<Object> offers = new ArrayList<Object>();
        for (String[] row : readTable(file)) {
            if (row[0].equalsIgnoreCase(country)) {
                offers.add(offerOf(file, row));
            }
        }
        return offers;
    }

    private Map<String, Object> offer(String file, String id) throws IOException {
        for (String[] row : readTable(file)) {
            if (row[1].equals(id)) {
                return offerOf(file, row);
            }
        }
        return null;
    }

    private static Map<String, Object> offerOf(String file, String[] row) {
        if (file.equals("topups.tsv")) {
            return map("country_code", row[0], "id", row[1], "carrier", row[2], "value", row[3], "currency", row[4],
                    "credits", Integer.parseInt(row[5]));
        }
        return map("country_code", row[0], "id", row[1], "type", row[2], "recipient_id_type", row[3], "value", row[4],
                "name", row[5], "currency", row[6], "credits", Integer.parseInt(row[7]));
    }

    /** The rows of a tab-separated data file beside the server, without its comments. */
    private List<String[]> readTable(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(mDataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** Just enough JSON for the app's bodies: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.mPos != text.length()) {
                throw new IllegalArgumentException("trailing characters at " + json.mPos);
            }
            return value;
        }

        private void space() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private char next() {
            space();
            if (mPos >= mText.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return mText.charAt(mPos);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + mPos);
            }
            mPos++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<String, Object>();
                mPos++;
                if (next() == '}') {
                    mPos++;
                    return object;
                }
                do {
                    String key = string();
                    expect(':');
                    object.put(key, value());
                } while (comma());
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<Object>();
                mPos++;
                if (next() == ']') {
                    mPos++;
                    return array;
                }
                do {
                    array.add(value());
                } while (comma());
                expect(']');
                return array;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("unexpected " + c + " at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private boolean comma() {
            if (next() == ',') {
                mPos++;
                return true;
            }
            return false;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = mText.charAt(mPos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                            mPos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof Number || value instanceof Boolean) {
                return value.toString();
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"').toString();
        }
    }
}
