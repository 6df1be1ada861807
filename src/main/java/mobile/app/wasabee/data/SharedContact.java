/*
 * A shared contact card, holding an image URI, name, number and a list of extra data entries.
 */
package mobile.app.wasabee.data;

import java.util.ArrayList;

public class SharedContact {

    public String imageUri;

    public String contactName;

    public String contactNumber;

    public ArrayList<SharedContactData> contactData;

    public SharedContact() {

    }

}
