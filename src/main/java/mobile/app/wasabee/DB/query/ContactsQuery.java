package mobile.app.wasabee.DB.query;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import mobile.app.wasabee.util.Utils;

/**
 * This interface defines constants for querying the table of contacts.
 */

public interface ContactsQuery {

    // A content URI for the Contacts table
    Uri CONTENT_URI = Phone.CONTENT_URI;
    
    // The query sort order
    @SuppressLint("InlinedApi")
	String SORT_ORDER =
        // If running on a device with Honeycomb or later.
        Utils.hasHoneycomb() ?
        // Sort by the primary sort key (gets locale sort rules)
        Phone.SORT_KEY_PRIMARY :
        // Otherwise, sort by display name.
        Phone.DISPLAY_NAME;

    // The query projection (columns to fetch from the provider)
    @SuppressLint("InlinedApi")
	String[] PROJECTION = {
        Phone._ID,
        Phone.LOOKUP_KEY,
        Utils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME,
        Utils.hasHoneycomb() ? Phone.PHOTO_THUMBNAIL_URI : Phone._ID,
        Phone.NUMBER,
        SORT_ORDER,
    };

    // The query selection criteria: contacts with a non-empty name in a visible group
    @SuppressLint("InlinedApi")
	String SELECTION =
        (Utils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME)
        + "<>''" +
        " AND " + Data.IN_VISIBLE_GROUP + "=1";
       

	//query fields for extracting the details of the current User contact (as registered on Wasabee app)
    Uri USER_CONTACT_CONTENT_URI = ContactsContract.Profile.CONTENT_URI;

    String[] USER_CONTACT_PROJECTION = new String[] {
    		ContactsContract.Profile._ID,
    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
    		ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
    		ContactsContract.Profile.IS_USER_PROFILE,
    		ContactsContract.Profile.HAS_PHONE_NUMBER
    };

}
