package mobile.app.wasabee.util.migration;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import mobile.app.wasabee.data.Message;

/**
 * Writes messages as the JSON array that MessageJsonReader reads back.
 */
public class MessageJsonWriter {

    public void writeJsonStream(OutputStream out, ArrayList<Message> messages) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        try {
            writer.beginArray();
            for (Message message : messages) {
                writeMessage(writer, message);
            }
            writer.endArray();
        } finally {
            writer.close();
        }
    }

    private void writeMessage(JsonWriter writer, Message message) throws IOException {
        writer.beginObject();
        writer.name("id").value(orEmpty(message.id));
        writer.name("text").value(orEmpty(message.text));
        writer.name("incoming").value(message.incoming);
        writer.name("senderMsisdn").value(orEmpty(message.senderMsisdn));
        writer.name("type").value(orEmpty(message.type));
        writer.name("recipientMsisdn").value(orEmpty(message.recipientMsisdn));
        writer.name("timestamp").value(orEmpty(message.timestamp));
        writer.name("messageStatus").value(orEmpty(message.messageStatus));
        writer.name("conversationId").value(orEmpty(message.conversationId));
        writer.endObject();
    }

    /** The reader takes every one of these as a string, so none is written as null. */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
