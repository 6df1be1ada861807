/*
 * Builds Volley requests for the backend, advertising and upload hosts, gives each one the same
 * single-attempt retry policy, and hands it to the application-wide queue through
 * addRequestToQueue. Endpoint URLs are static strings built once, when the class initializes, from
 * host() plus the API and version segments. Per-request ids such as a msisdn, click id or country
 * code are appended when each method runs. Request bodies come from small builders, many of which
 * start from getUserInfoParams. That builder reads the device id and msisdn through the Context
 * last stored by getInstance, so getInstance must run before any method that uses it.
 */
package mobile.app.wasabee.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one lazily created shared instance plus a static Context; the constructor is public, so
 * any instance made with new shares that same static Context and the constants.
 */
public class JsonRequestManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static JsonRequestManager mInstance;
    /**
     * Overwritten by every getInstance call, so PreferencesManager and WasabeeUtils receive the
     * latest caller's Context when request bodies are built.
     */
    private static Context mContext;

    /**
     * Per-instance log tag; for this class it resolves to "JsonRequestManager" and is used when
     * each request is queued.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Path segments joined ahead of most endpoints: SERVER_URL + API + VERSION + "/typing" gives
     * SERVER_URL followed by "/api/1.0/typing".
     */
    private static final String VERSION = "/1.0";

    private static final String API = "/api";

    /**
     * Initial timeout in milliseconds handed to every DefaultRetryPolicy here, so each attempt
     * waits up to 30 seconds.
     */
    public static final int TIMEOUT = 30000;

    /**
     * With zero retries and a backoff multiplier of 0f, each request makes exactly one attempt and
     * reports failure through its ErrorListener once that attempt fails or times out.
     */
    public static final int MAX_RETRIES = 0;

    /**
     * Bounds passed to GetImageRequest together with ARGB_8888; at 4 bytes per pixel, a 400 by 400
     * bitmap takes 400 * 400 * 4 = 640,000 bytes.
     */
    private static final int MAX_IMAGE_WIDTH = 400;

    private static final int MAX_IMAGE_HEIGHT = 400;

    /** The host setting: when the system property "wasabee.host" is set, every server host is that address. */
    public static String host(String givenHost) {
        return System.getProperty("wasabee.host", givenHost);
    }

    /**
     * Evaluated once at class initialization, so the wasabee.host property must be set before this
     * class is first used if it is to affect this value and every constant built from it.
     */
    public static final String SERVER_URL = host("https://backend.chat-services.example");

    /**
     * SERVER_URL with a trailing slash, for code that appends relative paths.
     */
    public static final String SERVER_HOSTNAME = SERVER_URL + "/";

    /**
     * The users endpoint stops at "/api", without the version segment.
     */
    private static final String POST_USERS_ENDPOINT = SERVER_URL + API;

    /**
     * The validation, app-version and device-auth endpoints sit directly under the host, outside
     * the "/api" prefix.
     */
    private static final String GET_VALIDATION_SMS_ENDPOINT = SERVER_URL + "/validate/sms";

    private static final String GCM_REGISTRATION_ENDPOINT = SERVER_URL + API + VERSION + "/register/gcm";

    private static final String GET_FACEBOOK = SERVER_URL + API + VERSION + "/facebook";

    private static final String GET_TRANSACTION_HISTORY = SERVER_URL + API + VERSION + "/history";

    private static final String PURCHASE_ENDPOINT = SERVER_URL + API + VERSION + "/purchase/googleplay";

    protected static final String AUTHENTICATE_ENDPOINT = SERVER_URL + "/auth/local/device";

    private static final String GET_FLASHCALL_ENDPOINT = SERVER_URL + "/validate/flashcall";

    private static final String VALIDATE_BY_FLASHCALL = SERVER_URL + "/validate/by/flashcall";

    private static final String VALIDATE_BY_SMS_ENDPOINT = SERVER_URL + "/validate/by/sms";

    /**
     * Ends in "/" because the referral token is appended as the last path segment.
     */
    private static final String VALIDATE_BY_REFERRAL_ENDPOINT = SERVER_URL + "/validate/by/referral/";

    private static final String CPA_ENDPOINT = SERVER_URL + API + "/cpa";

    private static final String GET_CURRENT_APP_VERSION = SERVER_URL + "/current_version";

    private static final String GET_DAILY_REWARDS_ENDPOINT = SERVER_URL + API + VERSION + "/daily-rewards";

    /**
     * Ad-host URLs call host() separately, so with wasabee.host set they point at the same address
     * as SERVER_URL.
     */
    public static final String GET_OFFERWALL_APPS = host("https://ads.chat-services.example") + "/campaigns/app/offers";

    public static final String PUSH_OFFERWALL_APPS = host("https://ads.chat-services.example") + "/campaigns/app/install";

    private static final String FINAL_URL_POST = host("https://ads.chat-services.example") + "/campaigns/app/click/";

    private static final String TYPING_STATUS_ENDPOINT = SERVER_URL + API + VERSION + "/typing";

    private static final String MESSAGE_ENDPOINT = SERVER_URL + API + VERSION + "/messages";

    /**
     * Trailing slash because the recipient msisdn is appended directly, unlike MESSAGE_ENDPOINT,
     * which createMessagingRequest joins with its own "/".
     */
    private static final String INVITATION_MESSAGE_ENDPOINT = SERVER_URL + API + VERSION + "/messages/invitation/";

    private static final String CREDITS_ENDPOINT = SERVER_URL + API + VERSION + "/credits/";

    private static final String REMITTANCE_ENDPOINT = SERVER_URL + API + VERSION + "/remittance";

    private static final String TOPUP_ENDPOINT = SERVER_URL + API + VERSION + "/topup";

    private static final String CALLRATES_ENDPOINT = SERVER_URL + API + VERSION + "/callrates";

    /**
     * Endpoints ending in "/" take an id appended by their request method: a call id here, and a
     * contact msisdn for SMS cost and last seen.
     */
    private static final String CALL_INFO_ENDPOINT = SERVER_URL + API + VERSION + "/call/";

    private static final String SMS_COST_ENDPOINT = SERVER_URL + API + VERSION + "/smscost/";

    private static final String MATCH_CLIENT_ENDPOINT = SERVER_URL + API + VERSION + "/match";

    private static final String LAST_SEEN_ENDPOINT = SERVER_URL + API + VERSION + "/lastseen/";

    private static final String FACEBOOK_CREDITS_ENDPOINT = SERVER_URL + API + VERSION + "/facebook";

    /**
     * Appended after the recipient msisdn in createMessagingRequest when the message is an
     * anonymous SMS.
     */
    private static final String ANONYMOUS_SUFFIX = "/anonymous";

    /**
     * Also passed through host(), so the property override replaces this address too; image
     * uploads are built on it, while image downloads use SERVER_URL.
     */
    public static final String SERVER_URL_NO_HTTPS = host("http://203.0.113.10");

    private static final String IMAGE_UPLOAD_ENDPOINT = SERVER_URL_NO_HTTPS + API + "/uploads";

    private static final String IMAGE_DOWNLOAD_ENDPOINT = SERVER_URL + "/upload/";

    public static final String USAGE_STATS_ENDPOINT = SERVER_URL + API + "/usage";

    public static final String OFFERWALL_URL = host("https://ads.chat-services.example");

    /**
     * Queue tag that keeps some requests apart from the default "WasabeeApplication" tag:
     * registration, validation, messaging, top-up and remittance posts, matching, referral posts,
     * preference reads and ad-click reports.
     */
    private final String DO_NOT_CANCEL = "DO_NOT_CANCEL_REQUEST";
    
    public JsonRequestManager() {
    }

    /**
     * Stores the given Context on every call before returning the shared instance, so a later
     * caller's Context replaces an earlier one for all later body building.
     */
    public static JsonRequestManager getInstance(Context context) {

        mContext = context;

        if (mInstance == null) {
            mInstance = new JsonRequestManager();
        }
        return mInstance;
    }

    /**
     * Queues under the default "WasabeeApplication" tag.
     */
    private void addRequestToQueue(Request<?> request) {

        addRequestToQueue(request, "WasabeeApplication");
    }

    /**
     * Logs the request's string form at verbose level, then passes the request and tag to
     * WasabeeApplication, which owns the queue.
     */
    private void addRequestToQueue(Request<?> request, String tag) {
        Log.v(TAG, request.toString());

        // Add request to the queue
        WasabeeApplication.getInstance().addToRequestQueue(request, tag);
    }

    private JSONObject getPostImageParams(String encodedImage) {

        JSONObject params = new JSONObject();

        try {
            params.put("img", encodedImage);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds a fresh object on each call, so methods that add keys such as "code", "cli", "gcm" or
     * "referrer" never affect one another. device_id prefers the stored value and falls back to
     * WasabeeUtils.getDeviceId when that value is null or empty. msisdn is added only when it is
     * stored and non-empty, so a device without one sends just {"device_id": ...}. A JSONException
     * is logged to Crashlytics, and the partly filled object is still returned.
     */
    private JSONObject getUserInfoParams() {

        JSONObject params = new JSONObject();
        String deviceId = PreferencesManager.getInstance(mContext).getUserDeviceId();

        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = WasabeeUtils.getDeviceId(mContext);
        }

        String msisdn = PreferencesManager.getInstance(mContext).getUserMsisdn();

        try {
            params.put("device_id", deviceId);

            if (msisdn != null && !msisdn.isEmpty()) {
                params.put("msisdn", msisdn);
            }

        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Body for the typing endpoint: the contact's msisdn, the current time in epoch milliseconds,
     * and the caller's event string.
     */
    private JSONObject getTypingStatusParams(String typingStatus, String contactMsisdn) {

        JSONObject params = new JSONObject();

        try {
            params.put("msisdn", contactMsisdn);
            params.put("time", System.currentTimeMillis());
            params.put("event", typingStatus);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * A leading "+" becomes the prefix "00": "+4477001" is sent as "004477001", while "077001" is
     * sent unchanged. msisdn must be non-null, since startsWith is called on it.
     */
    private JSONObject getTopUpPostOfferParams(String offerId, String msisdn) {

        JSONObject params = new JSONObject();

        try {
            params.put("topup_id", offerId);
            params.put("msisdn", msisdn.startsWith("+") ? msisdn.replace("+", "00") : msisdn);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Static and public, so it can be built without an instance; gives {"since": startDate}, with
     * the date string passed through as the caller formatted it.
     */
    public static JSONObject getHistoryParams(String startDate) {

        JSONObject params = new JSONObject();

        try {
            params.put("since", startDate);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Body for the ad-click PUT, {"url": url}, carrying the caller's market URL.
     */
    public static JSONObject getFinalUrlPostParams(String url) {

        JSONObject params = new JSONObject();

        try {
            params.put("url", url);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Same shape as the top-up body, including the "topup_id" key and the "+" to "00" rewrite of
     * the account id, so "+2547" is sent as "002547".
     */
    private JSONObject getRemittancesByAccountPostOfferParams(String offerId, String accountId) {

        JSONObject params = new JSONObject();

        try {
            params.put("topup_id", offerId);
            params.put("msisdn", accountId.startsWith("+") ? accountId.replace("+", "00") : accountId);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The user info body plus a "referrer" key; on a JSONException the body goes out without the
     * referrer.
     */
    private JSONObject getInvitationReferrerParams(String referrer) {

        JSONObject params = getUserInfoParams();

        try {
            params.put("referrer", referrer);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        return params;
    }

    /**
     * The download URL is IMAGE_DOWNLOAD_ENDPOINT followed by the file name. userMsisdn is handed
     * to GetImageRequest along with the bounds and pixel config. The request is already queued
     * when it is returned.
     */
    public GetImageRequest createGetImageRequest(Listener<Bitmap> listener, ErrorListener errorListener, String userMsisdn, String fileName) {

        String url = IMAGE_DOWNLOAD_ENDPOINT + fileName;

        GetImageRequest getImageRequest = new GetImageRequest(url, listener, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, Config.ARGB_8888, errorListener, userMsisdn);

        // Same single-attempt policy as every request here: 30 s timeout, no retries, no backoff.
        getImageRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));

        addRequestToQueue(getImageRequest);

        return getImageRequest;
    }

    public CustomJsonObjectRequest createGetLastVersionAppRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_CURRENT_APP_VERSION;

        CustomJsonObjectRequest getVersionRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getVersionRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getVersionRequest);

        return getVersionRequest;
    }

    /**
     * GET on LAST_SEEN_ENDPOINT followed by the msisdn, e.g. ".../lastseen/12345".
     */
    public CustomJsonObjectRequest createGetContactLastSeenRequest(Listener<JSONObject> listener, ErrorListener errorListener, String msisdn) {

        String url = LAST_SEEN_ENDPOINT + msisdn;

        CustomJsonObjectRequest getContactLastSeenRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getContactLastSeenRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getContactLastSeenRequest);

        return getContactLastSeenRequest;
    }

    /**
     * POST with a null body to the bare last-seen endpoint; the id appended in the GET variant is
     * absent here.
     */
    public CustomJsonObjectRequest createSetUserLastSeenRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = LAST_SEEN_ENDPOINT;

        CustomJsonObjectRequest setUserLastSeenRequest = new CustomJsonObjectRequest(Method.POST, url, null, listener, errorListener);
        setUserLastSeenRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(setUserLastSeenRequest);

        return setUserLastSeenRequest;
    }

    /**
     * GET on CREDITS_ENDPOINT with its trailing slash and no id appended.
     */
    public CustomJsonObjectRequest createCreditBalanceRequest(Listener<JSONObject> listener, ErrorListener errorListener) {


        String url = CREDITS_ENDPOINT;

        CustomJsonObjectRequest creditBalanceRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        creditBalanceRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(creditBalanceRequest);

        return creditBalanceRequest;
    }

    public CustomJsonObjectRequest createSmsCostRequest(Listener<JSONObject> listener, ErrorListener errorListener, String contactMsisdn) {

        String url = SMS_COST_ENDPOINT + contactMsisdn;

        CustomJsonObjectRequest smsCostRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        smsCostRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(smsCostRequest);

        return smsCostRequest;
    }

    /**
     * The caller's JSONObject is sent unchanged as the POST body, tagged DO_NOT_CANCEL.
     */
    public CustomJsonObjectRequest createMatchUsersRequest(Listener<JSONObject> listener, ErrorListener errorListener, JSONObject users) {

        String url = MATCH_CLIENT_ENDPOINT;

        CustomJsonObjectRequest matchClientRequest = new CustomJsonObjectRequest(Method.POST, url, users, listener, errorListener);
        matchClientRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(matchClientRequest, DO_NOT_CANCEL);

        return matchClientRequest;
    }

    /**
     * The URL is MESSAGE_ENDPOINT, "/", then the recipient. Recipient "12345" gives
     * ".../messages/12345", or ".../messages/12345/anonymous" when message.isSmsAnonymous() is
     * true. Only message.text goes to MessagingRequest, and the listener receives a String, not
     * JSON.
     */
    public MessagingRequest createMessagingRequest(Listener<String> listener, ErrorListener errorListener, Message message) {

        String url = MESSAGE_ENDPOINT + "/" + message.recipientMsisdn;

        if (message.isSmsAnonymous()) {
            url += ANONYMOUS_SUFFIX;
        }

        MessagingRequest messagingRequest = new MessagingRequest(Method.POST, url, listener, errorListener, message.text);
        messagingRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(messagingRequest, DO_NOT_CANCEL);

        return messagingRequest;
    }

    /**
     * Same flow as createMessagingRequest, but on the invitation path and without the
     * anonymous-suffix check.
     */
    public MessagingRequest createInvitationRequest(Listener<String> listener, ErrorListener errorListener, Message message) {

        String url = INVITATION_MESSAGE_ENDPOINT + message.recipientMsisdn;

        MessagingRequest messagingRequest = new MessagingRequest(Method.POST, url, listener, errorListener, message.text);
        messagingRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(messagingRequest, DO_NOT_CANCEL);

        return messagingRequest;
    }

    /**
     * POSTs the user info body (device id, plus msisdn if known) to request a validation SMS;
     * tagged DO_NOT_CANCEL.
     */
    public CustomJsonObjectRequest createGetValidationSmsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_VALIDATION_SMS_ENDPOINT;

        CustomJsonObjectRequest getValidationSmsRequest = new CustomJsonObjectRequest(Method.POST, url, getUserInfoParams(), listener, errorListener);
        getValidationSmsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getValidationSmsRequest, DO_NOT_CANCEL);

        return getValidationSmsRequest;
    }

    /**
     * Sends the user info body plus the PIN under "code". Built with Volley's own
     * JsonObjectRequest rather than CustomJsonObjectRequest, as are the flash-call and
     * authentication requests.
     */
    public JsonObjectRequest createValidateBySmsRequest(Listener<JSONObject> listener, ErrorListener errorListener, String registrationPin) {

        String url = VALIDATE_BY_SMS_ENDPOINT;

        JSONObject params = getUserInfoParams();

        try {
            params.put("code", registrationPin);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        JsonObjectRequest validateBySms = new JsonObjectRequest(Method.POST, url, params, listener, errorListener);
        validateBySms.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(validateBySms, DO_NOT_CANCEL);

        return validateBySms;
    }

    /**
     * POSTs the plain user info body to request a flash call.
     */
    public JsonObjectRequest createGetFlashCallRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_FLASHCALL_ENDPOINT;

        JSONObject params = getUserInfoParams();

        JsonObjectRequest getFlashCallRequest = new JsonObjectRequest(Method.POST, url, params, listener, errorListener);
        getFlashCallRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getFlashCallRequest, DO_NOT_CANCEL);

        return getFlashCallRequest;
    }

    /**
     * Adds the caller id under "cli"; the rest of the flow matches createValidateBySmsRequest.
     */
    public JsonObjectRequest createValidateByFlashCallRequest(Listener<JSONObject> listener, ErrorListener errorListener, String callerId) {

        String url = VALIDATE_BY_FLASHCALL;

        JSONObject params = getUserInfoParams();

        try {
            params.put("cli", callerId);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        JsonObjectRequest validateByFlashCall = new JsonObjectRequest(Method.POST, url, params, listener, errorListener);
        validateByFlashCall.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(validateByFlashCall, DO_NOT_CANCEL);

        return validateByFlashCall;
    }

    /**
     * The token goes in the URL path, not a body: token "abc" makes the URL end in
     * "/validate/by/referral/abc".
     */
    public CustomJsonObjectRequest createValidateByReferralRequest(Listener<JSONObject> listener, ErrorListener errorListener, String referralToken) {

        String url = VALIDATE_BY_REFERRAL_ENDPOINT + referralToken;

        CustomJsonObjectRequest validateByReferralRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        validateByReferralRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(validateByReferralRequest, DO_NOT_CANCEL);

        return validateByReferralRequest;
    }

    /**
     * The registration id travels under "gcm" next to the device id and msisdn; on a JSONException
     * the request is still sent, without it.
     */
    public CustomJsonObjectRequest createGcmRegistrationRequest(Listener<JSONObject> listener, ErrorListener errorListener, String gcmId) {

        String url = GCM_REGISTRATION_ENDPOINT;

        JSONObject params = getUserInfoParams();

        try {
            params.put("gcm", gcmId);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        CustomJsonObjectRequest gcmRegistrationRequest = new CustomJsonObjectRequest(Method.POST, url, params, listener, errorListener);
        gcmRegistrationRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(gcmRegistrationRequest, DO_NOT_CANCEL);

        return gcmRegistrationRequest;
    }

    /**
     * GET on CALL_INFO_ENDPOINT plus the call id, under the default tag.
     */
    public CustomJsonObjectRequest createGetCallInfoRequest(Listener<JSONObject> listener, ErrorListener errorListener, String callId) {

        String url = CALL_INFO_ENDPOINT + callId;

        CustomJsonObjectRequest getCallInfoRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getCallInfoRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getCallInfoRequest);

        return getCallInfoRequest;
    }

    public CustomJsonObjectRequest createGetCallRatesRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = CALLRATES_ENDPOINT;

        CustomJsonObjectRequest getCallRatesRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getCallRatesRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getCallRatesRequest);

        return getCallRatesRequest;
    }

    /**
     * The country code is joined with "/": "KE" gives REMITTANCE_ENDPOINT + "/KE".
     * createTopUpGetOffers builds its URL the same way on TOPUP_ENDPOINT.
     */
    public CustomJsonObjectRequest createRemittanceGetOffers(Listener<JSONObject> listener, ErrorListener errorListener, String countryCode) {

        String url = REMITTANCE_ENDPOINT + "/" + countryCode;

        CustomJsonObjectRequest getRemittanceRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getRemittanceRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getRemittanceRequest);

        return getRemittanceRequest;
    }

    public CustomJsonObjectRequest createTopUpGetOffers(Listener<JSONObject> listener, ErrorListener errorListener, String countryCode) {

        String url = TOPUP_ENDPOINT + "/" + countryCode;

        CustomJsonObjectRequest getRemittanceRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getRemittanceRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getRemittanceRequest);

        return getRemittanceRequest;
    }

    /**
     * POSTs to the bare TOPUP_ENDPOINT, with the offer id and normalised msisdn in the body.
     */
    public CustomJsonObjectRequest createTopUpPostOffer(Listener<JSONObject> listener, ErrorListener errorListener, String offerId, String msisdn) {

        String url = TOPUP_ENDPOINT;

        CustomJsonObjectRequest postRemittanceRequest = new CustomJsonObjectRequest(Method.POST, url, getTopUpPostOfferParams(offerId, msisdn), listener, errorListener);
        postRemittanceRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postRemittanceRequest, DO_NOT_CANCEL);

        return postRemittanceRequest;
    }

    /**
     * Remittance purchases post to REMITTANCE_ENDPOINT with the same "topup_id" and "msisdn" body
     * keys as top-ups.
     */
    public CustomJsonObjectRequest createRemittancePostOffer(Listener<JSONObject> listener, ErrorListener errorListener, String offerId, String accountId) {

        String url = REMITTANCE_ENDPOINT;

        CustomJsonObjectRequest postRemittanceRequest = new CustomJsonObjectRequest(Method.POST, url, getRemittancesByAccountPostOfferParams(offerId, accountId), listener, errorListener);
        postRemittanceRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postRemittanceRequest, DO_NOT_CANCEL);

        return postRemittanceRequest;
    }


    /**
     * Purchase data and signature go to BillingPurchaseRequest, which builds its own body; the
     * response arrives as a String. Queued under the default tag, not DO_NOT_CANCEL.
     */
    public BillingPurchaseRequest createInAppBillingPurchaseRequest(Listener<String> listener, ErrorListener errorListener, String purchaseData, String purchaseSignature) {

        String url = PURCHASE_ENDPOINT;

        BillingPurchaseRequest billingPurchaseRequest = new BillingPurchaseRequest(url, purchaseData, purchaseSignature, listener, errorListener);
        billingPurchaseRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(billingPurchaseRequest);

        return billingPurchaseRequest;
    }

    /**
     * POSTs the user info body to the device-auth endpoint. Caching is off, and the URL is logged
     * with the current time in the log tag.
     */
    public JsonObjectRequest createAuthenticationRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = AUTHENTICATE_ENDPOINT;

        JsonObjectRequest authenticationRequest = new JsonObjectRequest(Method.POST, url, getUserInfoParams(), listener, errorListener);

        // With Volley's setShouldCache(false), this request skips the cache, so its response is
        // neither stored nor served from there.
        authenticationRequest.setShouldCache(false);
        authenticationRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));

        addRequestToQueue(authenticationRequest);

        // The Calendar is set to the current time only to stamp the debug log tag; it does not
        // affect the request.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        Log.d("CustomObjectRequest " + c.getTime(), url);

        return authenticationRequest;
    }

    public CustomJsonObjectRequest createGetDailyRewardsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_DAILY_REWARDS_ENDPOINT;

        CustomJsonObjectRequest getDailyRewardsRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getDailyRewardsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getDailyRewardsRequest);

        return getDailyRewardsRequest;
    }

    /**
     * Same URL as the GET variant; only the method (POST, with no body) differs.
     */
    public CustomJsonObjectRequest createPostDailyRewardsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_DAILY_REWARDS_ENDPOINT;

        CustomJsonObjectRequest postDailyRewardsRequest = new CustomJsonObjectRequest(Method.POST, url, null, listener, errorListener);
        postDailyRewardsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postDailyRewardsRequest);

        return postDailyRewardsRequest;
    }

    /**
     * The URL is built from host() at call time, not from a static constant, so the wasabee.host
     * property is read again on every call. The user info body is passed with a GET method, and
     * caching is off.
     */
    public CustomJsonObjectRequest createGetRetentionAppsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = host("https://ads.chat-services.example") + "/campaigns/app/retentions";

        CustomJsonObjectRequest getRetentionAppsRequest = new CustomJsonObjectRequest(Method.GET, url, getUserInfoParams(), listener, errorListener);
        getRetentionAppsRequest.setShouldCache(false);
        getRetentionAppsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getRetentionAppsRequest);

        return getRetentionAppsRequest;
    }

    /**
     * Despite the method name, this is sent as GET, with the click id appended to the partner
     * retentions path and no body.
     */
    public CustomJsonObjectRequest createPostRetentionRequest(Listener<JSONObject> listener, ErrorListener errorListener, String clickId) {

        String url = host("https://ads.chat-services.example") + "/campaigns/partner/retentions/" + clickId;

        CustomJsonObjectRequest postRetentionRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        postRetentionRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postRetentionRequest);

        return postRetentionRequest;
    }

    /**
     * GET on GET_FACEBOOK + "/invitation", with the user info body passed alongside.
     */
    public CustomJsonObjectRequest createGetFacebookInvitation(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_FACEBOOK + "/invitation";

        CustomJsonObjectRequest createGetFacebookInvitation = new CustomJsonObjectRequest(Method.GET, url, getUserInfoParams(), listener, errorListener);
        createGetFacebookInvitation.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(createGetFacebookInvitation);

        return createGetFacebookInvitation;
    }

    /**
     * Returns nothing, so callers keep no handle to the request; the body carries the event plus
     * the current time, and caching is disabled.
     */
    public void createTypingStatusRequest(Listener<JSONObject> listener, ErrorListener errorListener, String typingStatus, String contactMsisdn) {

        String url = TYPING_STATUS_ENDPOINT;

        CustomJsonObjectRequest postTypingStatusRequest = new CustomJsonObjectRequest(Method.POST, url, getTypingStatusParams(typingStatus, contactMsisdn), listener, errorListener);
        postTypingStatusRequest.setShouldCache(false);
        postTypingStatusRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postTypingStatusRequest);
    }

    public CustomJsonObjectRequest createGetOfferwallAppsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = GET_OFFERWALL_APPS;

        CustomJsonObjectRequest getOfferwallAppsRequest = new CustomJsonObjectRequest(Method.GET, url, getUserInfoParams(), listener, errorListener);
        getOfferwallAppsRequest.setShouldCache(false);
        getOfferwallAppsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getOfferwallAppsRequest);

        return getOfferwallAppsRequest;
    }

    /**
     * POST to "/api/referrals" with the user info body plus the referrer, tagged DO_NOT_CANCEL and
     * uncached. createMultilevelGetDataRequest uses the same URL with the plain user info body and
     * GET.
     */
    public CustomJsonObjectRequest createMultilevelPostDataRequest(Listener<JSONObject> listener, ErrorListener errorListener, String referrer) {

        String url = SERVER_URL + API + "/referrals";

        CustomJsonObjectRequest postMultilevelPostDataRequest = new CustomJsonObjectRequest(Method.POST, url, getInvitationReferrerParams(referrer), listener, errorListener);
        postMultilevelPostDataRequest.setShouldCache(false);
        postMultilevelPostDataRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postMultilevelPostDataRequest, DO_NOT_CANCEL);

        return postMultilevelPostDataRequest;
    }

    /**
     * POSTs {"since": startDate} to the history endpoint; returns nothing, is uncached and uses
     * the default tag.
     */
    public void createGetTransactionHistoryRequest(Listener<JSONObject> listener, ErrorListener errorListener, String startDate) {

        CustomJsonObjectRequest getFacebookHistory = new CustomJsonObjectRequest(Method.POST, GET_TRANSACTION_HISTORY, getHistoryParams(startDate), listener, errorListener);
        getFacebookHistory.setShouldCache(false);
        getFacebookHistory.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getFacebookHistory);
    }

    public CustomJsonObjectRequest createMultilevelGetDataRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = SERVER_URL + API + "/referrals";

        CustomJsonObjectRequest getMultilevelRequest = new CustomJsonObjectRequest(Method.GET, url, getUserInfoParams(), listener, errorListener);
        getMultilevelRequest.setShouldCache(false);
        getMultilevelRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getMultilevelRequest);

        return getMultilevelRequest;
    }

    /**
     * GET on "/api/referrer" with the user info body; Volley's default caching stays on here.
     */
    public CustomJsonObjectRequest createGetReferrerInvitation(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = SERVER_URL + API + "/referrer";

        CustomJsonObjectRequest getReferrerRequest = new CustomJsonObjectRequest(Method.GET, url, getUserInfoParams(), listener, errorListener);
        getReferrerRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getReferrerRequest);

        return getReferrerRequest;
    }

    /**
     * Preferences share one URL: this POST sends the caller's object under the default tag, while
     * the GET in createGetPreferencesRequest reads them and is tagged DO_NOT_CANCEL.
     */
    public CustomJsonObjectRequest createPostPreferencesRequest(Listener<JSONObject> listener, ErrorListener errorListener, JSONObject prefsObject) {

        String url = SERVER_URL + API + VERSION + "/preferences";

        CustomJsonObjectRequest postPreferencesRequest = new CustomJsonObjectRequest(Method.POST, url, prefsObject, listener, errorListener);
        postPreferencesRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postPreferencesRequest);

        return postPreferencesRequest;
    }

    public CustomJsonObjectRequest createGetPreferencesRequest(Listener<JSONObject> listener, ErrorListener errorListener) {

        String url = SERVER_URL + API + VERSION + "/preferences";

        CustomJsonObjectRequest getPreferencesRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        getPreferencesRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(getPreferencesRequest, DO_NOT_CANCEL);

        return getPreferencesRequest;
    }

    /**
     * The upload goes to the address from SERVER_URL_NO_HTTPS. The encoded image is handed to
     * PostImageRequest with a null JSON body, and the caller's own tag is used for queueing so
     * uploads can be grouped per caller.
     */
    public void createPostImageRequest(Listener<JSONObject> listener, ErrorListener errorListener, String encodedImage, String tag) {

        PostImageRequest postImageRequest = new PostImageRequest(Method.POST, IMAGE_UPLOAD_ENDPOINT, null, listener, errorListener, encodedImage);
        postImageRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));

        // "" + tag turns a null tag into the text "null" rather than failing.
        Log.d("REQUEST: ", "" + tag);

        addRequestToQueue(postImageRequest, tag);
    }

    /**
     * The caller's params are sent as given; returns nothing and uses the default tag, as does
     * createPostUsersRequest on the "/api" endpoint.
     */
    public void createPostUsageStatsRequest(Listener<JSONObject> listener, ErrorListener errorListener, JSONObject params) {

        CustomJsonObjectRequest postUsageStatsRequest = new CustomJsonObjectRequest(Method.POST, USAGE_STATS_ENDPOINT, params, listener, errorListener);
        postUsageStatsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postUsageStatsRequest);
    }

    public void createPostUsersRequest(Listener<JSONObject> listener, ErrorListener errorListener, JSONObject params) {

        CustomJsonObjectRequest postUsersRequest = new CustomJsonObjectRequest(Method.POST, POST_USERS_ENDPOINT, params, listener, errorListener);
        postUsersRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postUsersRequest);
    }

    /**
     * cpa is concatenated into the query string as given: "abc" yields CPA_ENDPOINT + "?sid=abc".
     */
    public void createCpaRequest(Listener<JSONObject> listener, ErrorListener errorListener, String cpa) {

        String url;
        url = CPA_ENDPOINT + "?sid=" + cpa;
        CustomJsonObjectRequest cpaRequest = new CustomJsonObjectRequest(Method.GET, url, null, listener, errorListener);
        cpaRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(cpaRequest);
    }

    /**
     * Sends a PUT, not a POST, to FINAL_URL_POST plus the click id, with {"url": marketUrl} as the
     * body; tagged DO_NOT_CANCEL.
     */
    public void createPostFinalUrlOnAdClickRequest(Listener<JSONObject> listener, ErrorListener errorListener, String marketUrl, String clickId) {

        String url = FINAL_URL_POST + clickId;
        CustomJsonObjectRequest postFinalUrlOnAdClick = new CustomJsonObjectRequest(Method.PUT, url, getFinalUrlPostParams(marketUrl), listener, errorListener);
        postFinalUrlOnAdClick.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0f));
        addRequestToQueue(postFinalUrlOnAdClick, DO_NOT_CANCEL);
    }
}
