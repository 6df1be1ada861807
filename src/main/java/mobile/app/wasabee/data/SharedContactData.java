package mobile.app.wasabee.data;

/**
 * One row of a shared contact card: a ContactsContract data kind and its value.
 */
public class SharedContactData {

    public String mimeType;
    public String value;
}
