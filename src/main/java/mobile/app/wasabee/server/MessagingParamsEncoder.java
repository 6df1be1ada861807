/*
 * Builds the JSON payload for an outgoing message from a Message object. getChatRequestParams
 * fills the common fields, and getSmsRequestParams starts from that result and rewrites the
 * message text and caption. JSON errors are logged, and the partly filled object is still
 * returned.
 */
package mobile.app.wasabee.server;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingParamsEncoder {
    public static JSONObject getChatRequestParams(Message chatMessage) {
        JSONObject jsonObj = new JSONObject();
        try {
            if(chatMessage.isMedia()){
                // Media messages carry their URL, with line breaks removed, in the message field;
                // text messages carry the text encoded by SecurityUtils.
                jsonObj.put("message", chatMessage.url.replaceAll("\n", ""));
            } else {
                jsonObj.put("message", SecurityUtils.encodeMessageToBase64(chatMessage.text));
            }
            jsonObj.put("id", chatMessage.id);
            jsonObj.put("type", chatMessage.type);
            jsonObj.put("statusCode", 0);
            jsonObj.put("sender", chatMessage.senderMsisdn);
            jsonObj.put("recipient", chatMessage.recipientMsisdn);
            jsonObj.put("sentOn", DateTimeUtils.getJavaScriptFriendlyDateString());
            jsonObj.put("conversationId", chatMessage.conversationId);
            // A null URL is sent as an empty string, so the url key is always present.
            jsonObj.put(RequestConstants.URL, (chatMessage.url == null) ? "": chatMessage.url);
            // Putting a null value into an org.json object removes the key, so preview_url is left
            // out when it is null.
            jsonObj.put("preview_url", chatMessage.previewUrl);

            if(chatMessage.localPathUri != null && !chatMessage.localPathUri.isEmpty()){
                jsonObj.put("local_uri", chatMessage.localPathUri);
            }

        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
            e.printStackTrace();
        }

        return jsonObj;
    }

    public static JSONObject getSmsRequestParams(Message chatMessage){
        JSONObject jsonObject = MessagingParamsEncoder.getChatRequestParams(chatMessage);

        try{
            // Every branch overwrites message with the encoded text, so the media URL set by
            // getChatRequestParams is replaced. The two SMS branches also add the same smsCaption.
            if(chatMessage.isSmsAnonymous()){
                jsonObject.put("smsCaption", "Sendly");
                jsonObject.put("message", SecurityUtils.encodeMessageToBase64(chatMessage.text));
            } else if(chatMessage.isSMS()){
                jsonObject.put("smsCaption", "Sendly");
                jsonObject.put("message", SecurityUtils.encodeMessageToBase64(chatMessage.text));
            } else {
                jsonObject.put("message", SecurityUtils.encodeMessageToBase64(chatMessage.text));
            }

        } catch (JSONException e){
            Crashlytics.log(Log.ERROR, "Sendly", e.getMessage());
            e.printStackTrace();
        }


        return jsonObject;
    }
}
