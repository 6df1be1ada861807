package mobile.app.wasabee.util.migration;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import mobile.app.wasabee.data.Message;

public class MessageJsonReader {

    public ArrayList<Message> readJsonStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readMessagesArray(reader);
        } finally {
            reader.close();
        }
    }

    public ArrayList<Message> readMessagesArray(JsonReader reader) throws IOException {
        ArrayList<Message> messages = new ArrayList<Message>();
        reader.beginArray();
        while (reader.hasNext()) {
            messages.add(readMessage(reader));
        }
        reader.endArray();
        return messages;
    }

    public Message readMessage(JsonReader reader) throws IOException {
        String id = null;
        String text = null;
        String senderMsisdn = null;
        String type = null;
        String recipientMsisdn = null;
        String timestamp = null;
        String messageStatus = null;
        String conversationId = null;
        boolean incoming = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextString();
            } else if (name.equals("text")) {
                text = reader.nextString();
            } else if (name.equals("incoming")) {
                incoming = reader.nextBoolean();
            } else if (name.equals("senderMsisdn")) {
                senderMsisdn = reader.nextString();
            } else if (name.equals("type")) {
                type = reader.nextString();
            } else if (name.equals("recipientMsisdn")) {
                recipientMsisdn = reader.nextString();
            } else if (name.equals("timestamp")) {
                timestamp = reader.nextString();
            } else if (name.equals("messageStatus")) {
                messageStatus = reader.nextString();
            } else if (name.equals("conversationId")) {
                conversationId = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        Message responseMessage = new Message();
        responseMessage.id = id;
        responseMessage.text = text;
        responseMessage.incoming = incoming;
        responseMessage.senderMsisdn = senderMsisdn;
        responseMessage.recipientMsisdn = recipientMsisdn;
        responseMessage.type = type;
        responseMessage.timestamp = timestamp;
        responseMessage.messageStatus = messageStatus;
        responseMessage.conversationId = conversationId;

        return responseMessage;
    }
}
