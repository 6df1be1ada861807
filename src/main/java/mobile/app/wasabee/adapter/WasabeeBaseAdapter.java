/*
 * Shared base for cursor-backed contact lists that need fast-scroll sections, search highlighting,
 * selection hooks and avatars. swapCursor rebuilds an AlphabetIndexer over the displayName column,
 * and the SectionIndexer methods read from it. If a lookup fails, they log to Crashlytics and fall
 * back to 0. highlightSearchTextIfExists fills a ViewHolder's name, subtitle, last-seen and
 * blocked views from a Contact. createAvatar builds an initials or placeholder avatar and then
 * starts an asynchronous photo load. The photo load shares a static map from image URI to
 * ViewHolder with AnimateFirstDisplayListener, which removes the holder from the map when the
 * bitmap arrives.
 */
package mobile.app.wasabee.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.util.AvatarIconUtils;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.WasabeeUtils;
import mobile.app.wasabee.view.AvatarImageView;

public abstract class WasabeeBaseAdapter extends CursorAdapter 
implements SectionIndexer {
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Because the map is static, every adapter instance shares it. createAvatar adds a URI and the
	 * listener removes it when loading completes. A second put for the same URI replaces the
	 * earlier holder.
	 */
	protected static HashMap<String, ViewHolder> viewTagsAndUrls = new HashMap<String, ViewHolder>();
    protected String mSearchTerm;

    private AlphabetIndexer mAlphabetIndexer;
    protected LayoutInflater mInflater;
    protected DisplayImageOptions options;

    private String mAlphabet;

    protected TextAppearanceSpan highlightTextSpan;

    protected Context mContext;

    public void setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
    }

    public WasabeeBaseAdapter(Context context) {

        super(context, null, 0);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);

        mAlphabet = context.getString(R.string.alphabet);

        // custom span (highlight the text if the contact name is matching with search query)
        this.highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);

        // The default contact picture is shown while a photo loads, and loaded bitmaps are cached
        // in memory.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_contact_picture_holo_light)
                .cacheInMemory(true)
                .build();
    }

    /**
     * 
     * @param displayName
     * @return index of the search term in the name, or -1 if there is none
     */
    protected int indexOfSearchQuery(String displayName) {

        // Both strings are lowercased with the default locale, so the match ignores case. For
        // example, name "Anna Berg" with term "BER" returns 5. A null or empty term returns -1.
        if (!TextUtils.isEmpty(mSearchTerm)) {
            return displayName.toLowerCase(Locale.getDefault()).indexOf(mSearchTerm.toLowerCase(Locale.getDefault()));
        }
        return -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public Cursor swapCursor(Cursor cursor) {

        if (cursor != null) {
            // The indexer is built before the cursor is passed to super. A null cursor leaves the
            // existing indexer in place.
            mAlphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("displayName"), mAlphabet);
        }
        return super.swapCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array until a non-null cursor has been swapped in.
        return mAlphabetIndexer != null ? mAlphabetIndexer.getSections() : new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        int startIndex = 0;

        if (getCursor() != null) {
            // Any exception from the lookup, including one from a missing indexer, is logged under
            // the app name, and the method returns position 0.
            try {
                startIndex = mAlphabetIndexer.getPositionForSection(sectionIndex);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), e.getMessage());
            }
        }

        return startIndex;
    }

    @Override
    public int getSectionForPosition(int position) {

        int index = 0;
        if (getCursor() != null) {
            try {
                index = mAlphabetIndexer.getSectionForPosition(position);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), e.getMessage());
            }
        }

        return index;
    }

    abstract public void toggleSelection(int position, Object tag);

    abstract public void removeSelection();

    /**
     * @return contact MSISDNs of the selected items
     */
    abstract public Set<String> getSelectedItemsContactMsisdns();

    /**
     * @return db ids of the selected items
     */
    abstract public Set<String> getSelectedItemsDBIds();

    /**
     * The tag must be a ViewHolder of this adapter or the cast throws. The method returns whatever
     * Contact was last stored in mContact.
     */
    public Contact getContactByViewHolderTag(Object tag) {
        ViewHolder holder = (ViewHolder) tag;
        return holder.mContact;
    }

    abstract public PhoneCallAggregation getPhoneCallByViewHolderTag(Object tag);

    abstract public Conversation getConversationByViewHolderTag(Object tag);

    protected void highlightSearchTextIfExists(ViewHolder holder, Contact contact, boolean highlightPhoneNumber) {
        // check for match and highlight text

        int startIndex = indexOfSearchQuery(contact.name);

        // lastUpdate is converted to milliseconds before formatting. When it is absent, the text
        // is cleared so a recycled row shows nothing.
        if(contact.lastUpdate!=null) {
        holder.contactLastSeenTextView.setText(mContext.getResources().getString(R.string.get_last_seen) +" "+ DateTimeUtils.getTimestampLastSeen(DateTimeUtils.getMillsFromTimeStamp(contact.lastUpdate)));
        } else {
            holder.contactLastSeenTextView.setText("");
        }
        // The blocked icon is always tinted red, and only its visibility depends on the database
        // lookup. INVISIBLE keeps its space in the layout.
        holder.contactBlockedImageView.setColorFilter(mContext.getResources().getColor(R.color.sb__button_text_color_red));
        if(WasabeeQueries.isBlockedMsisdn(mContext,contact.msisdn))
        	holder.contactBlockedImageView.setVisibility(View.VISIBLE);
        else
        	holder.contactBlockedImageView.setVisibility(View.INVISIBLE);
        
    	if (startIndex == -1) { // not found in contact name
    		// Names of up to 16 characters, or any name when highlightPhoneNumber is set, are
    		// shown whole. Longer names are cut to their first 15 characters plus "...", so a
    		// 20-character name becomes 18 characters.
    		if (highlightPhoneNumber || contact.name.length() <= 16) {
        	// nothing to highlight, show contact name or phone number if no contact name exists
        	if(WasabeeUtils.isUserNamePhoneNumber(contact.name)) { // no contact name exists, apply formatting
        		holder.contactNameTextView.setText(WasabeeUtils.getInternationalFormattedNumber(contact.msisdn));
        	} else {
        		holder.contactNameTextView.setText(contact.name);
        	}  
    		}else{
    			if(contact.name.length() > 16)
    			holder.contactNameTextView.setText(contact.name.substring(0, 15)+"...");
    		}
    		// With an active search and no name match, the subtitle shows the formatted number and
    		// populateContactView is not called.
    		if (mSearchTerm != null && !TextUtils.isEmpty(mSearchTerm)) {
                // nothing to highlight in the phone number field
                holder.latestMessageTextView.setText(WasabeeUtils.getInternationalFormattedNumber(contact.msisdn));
    		} else {
    			// populateContactView reads holder.mContact rather than the contact argument, so
    			// the caller must set mContact first.
    			populateContactView(holder);
                // show phone number in subtitle if flag is set
                if (highlightPhoneNumber) {
                    holder.latestMessageTextView.setText(WasabeeUtils.getInternationalFormattedNumber(contact.msisdn));
                }
    		}

    	} else {    	
    		// highlight part of name that matches search query
    		SpannableString highlightedName = new SpannableString(contact.name);

    		try {
    			// The span starts at the match and runs for the length of the search term. If that
    			// range falls outside the name, the exception is logged and the name is shown
    			// without a highlight.
    			highlightedName.setSpan(this.highlightTextSpan, startIndex, startIndex + mSearchTerm.length(), 0);
    		} catch (IndexOutOfBoundsException e) {
    			Crashlytics.log(Log.ERROR, mContext.getResources().getString(R.string.app_name), e.getMessage());
    			e.printStackTrace();
    		}

    		holder.contactNameTextView.setText(highlightedName);
    		// nothing to highlight, just the phone number
    		if (holder.latestMessageTextView != null) {
    			holder.latestMessageTextView.setText(WasabeeUtils.getInternationalFormattedNumber(contact.msisdn));
    		}
    		populateContactView(holder);
    	}
    }


    /**
     * Holds a row's views and the Contact bound to that row. It is the type
     * getContactByViewHolderTag expects as a tag, and it is the value type of viewTagsAndUrls.
     */
    protected class ViewHolder {
        AvatarImageView avatarImageView;
        AvatarImageView avatarImageViewNoName;
        TextView latestMessageTextView;
        ImageView wasabeeBadge;
        ImageView contactBlockedImageView;
        TextView avatarTextView;
        Contact mContact;
        TextView contactNameTextView;
        TextView contactLastSeenTextView;

    }

    protected void createAvatar(ViewHolder holder, Contact contact) {

        // create the avatar
        holder.avatarImageView.setVisibility(View.INVISIBLE);
        holder.avatarTextView.setVisibility(View.INVISIBLE);
        holder.avatarImageViewNoName.setVisibility(View.INVISIBLE);

        String contactInitials = AvatarIconUtils.getContactInitials(contact.name);
        // A contact without initials gets the placeholder picture in the no-name image view. The
        // text view is still made visible, with empty text, so its tinted circle shows.
        if (!contactInitials.isEmpty()) {
            holder.avatarTextView.setText(contactInitials);
            holder.avatarTextView.setVisibility(View.VISIBLE);

        } else {
            holder.avatarTextView.setText("");
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_picture_holo_light);
            holder.avatarImageViewNoName.setImageBitmap(bm);
            holder.avatarImageViewNoName.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
        }

        Drawable avatarBackground = mContext.getResources().getDrawable(R.drawable.circle_avatar_default);
        // MULTIPLY tints the default circle with a color that AvatarIconUtils picks from the
        // contact id.
        avatarBackground.setColorFilter(AvatarIconUtils.getColorForId(contact.id), PorterDuff.Mode.MULTIPLY);
        holder.avatarTextView.setBackground(avatarBackground);

        if ((contact.photoUri != null)) {

            holder.avatarImageView.setVisibility(View.VISIBLE);

            String displayedUri = contact.photoUri.substring(0, contact.photoUri.lastIndexOf("/photo"));
            // The holder is registered before loading starts so the listener can find it when the
            // bitmap arrives.
            WasabeeBaseAdapter.viewTagsAndUrls.put(displayedUri, holder);
            // The ImageLoader singleton is initialised with a default configuration on each call,
            // and then displayImage starts the asynchronous load.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).build();
            ImageLoader.getInstance().init(config);
            ImageLoader.getInstance().displayImage(displayedUri, holder.avatarImageView, options, animateFirstListener);
        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            if (loadedImage != null) {

                boolean firstDisplay = !displayedImages.contains(imageUri);

                // The holder is removed as it is served, so each registration receives at most one
                // bitmap.
                if (WasabeeBaseAdapter.viewTagsAndUrls.containsKey(imageUri)) {
                    ViewHolder holder = WasabeeBaseAdapter.viewTagsAndUrls.remove(imageUri);
                    holder.avatarImageView.setImageBitmap(loadedImage);
                }

                if (firstDisplay) {
                    displayedImages.add(imageUri);
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
        }
    }

    private void populateContactView(ViewHolder holder) {

        Contact contact = holder.mContact;

        // Non-Wasabee contacts hide the badge and the last-seen line with GONE, which frees their
        // space. Wasabee users show the online badge and the last-seen line.
        if (!contact.isWasabeeUser) {

            // simple contact a.k.a NO Wasabee user - hide badge, hide last seen timestamp nor status
            holder.wasabeeBadge.setVisibility(View.GONE);
            holder.contactLastSeenTextView.setVisibility(View.GONE);
        } else {// Wasabee user

            holder.wasabeeBadge.setVisibility(View.VISIBLE);
            holder.wasabeeBadge.setImageResource(R.drawable.ic_status_wasabee_online);
            holder.contactLastSeenTextView.setVisibility(View.VISIBLE);
        }
    }
}
