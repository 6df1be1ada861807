/*
 * Shows a picture for the user to confirm before sending it to a conversation, and returns its URI
 * to the caller as a result. onCreate reads the media type from the intent extras and takes one of
 * three paths: it launches the camera into a new MediaStore entry, launches a gallery picker, or
 * simply displays an image passed in from chat with the action buttons hidden. onActivityResult
 * receives the camera, gallery or editor result, records it in mSelectedImageUri and shows it
 * through loadGlideWithUri. isAlreadyCalled and both URIs are saved in onSaveInstanceState and
 * restored in onCreate, so a recreated activity redisplays the picture instead of launching the
 * camera or picker again. The send button returns mSelectedImageUri; the edit area sends it to the
 * Aviary editor, whose result comes back under request code EDIT.
 */
package mobile.app.wasabee.UI.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import mobile.app.wasabee.R;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;

public class PreviewImageActivity extends AppCompatActivity {
	/**
	 * Camera output target, created by saveImageWithConversationID before the capture intent is
	 * sent; it becomes the selected image only after the camera returns RESULT_OK.
	 */
	private Uri mImageUri;
	private ImageView mImageView;
	private Button mCancelButton;
	private Button mSendButton;
	private LinearLayout mButtonsLinear;
	private LinearLayout mShortcutButtonsLinear;
	private RelativeLayout mEditPhotoLayout;
	/**
	 * The image currently displayed, which is the one sent back by the send button and handed to
	 * the editor.
	 */
	private Uri mSelectedImageUri;
	private Contact mContact;
	private Conversation mConversation;
	/**
	 * Set only on the chat path; initActionBar then titles the bar with the plain contact name
	 * instead of the formatted preview title.
	 */
	boolean isFromChat = false;
	/**
	 * True once the camera or picker has been launched; it survives recreation through the
	 * REOPENED key, which stops a second launch.
	 */
	boolean isAlreadyCalled = false;

	public static final String PICK_IMAGE_CAMERA = "pickImageCamera";
	public static final String PICK_IMAGE_FROM_CHAT = "pickImageFromChat";
	public static final String PICK_IMAGE_GALLERY = "pickImageGallery";
	public static final String MSISDN_EXTRA = "msisdnExtra";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String CONTACT_EXTRA = "contactExtra";
	public static final String CONVERSATION_EXTRA = "conversationExtra";
	public static final String IMAGE_URI = "imageUri";
	public static final String IMAGESOURCE = "imagesource";
	public static final String SELECTEDIMAGESOURCE = "selectedimagesource";
	public static final String REOPENED = "REOPENED";

	/**
	 * Request codes that onActivityResult switches on to tell the three sub-activities apart.
	 */
	private final static int GALLERY = 1;
	private final static int CAMERA = 2;
	private final static int EDIT = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_image);

		if(savedInstanceState!=null){

			// State is restored only when onSaveInstanceState wrote REOPENED; otherwise the fields
			// keep their defaults and the camera or picker is launched below.
			if(savedInstanceState.containsKey(REOPENED)){
				isAlreadyCalled= savedInstanceState.getBoolean(REOPENED);
				mImageUri = savedInstanceState.getParcelable(IMAGESOURCE);
				mSelectedImageUri =savedInstanceState.getParcelable(SELECTEDIMAGESOURCE);
			}
		}


		Log.d("PREVIEWIMAGEACTIVITY", "ACTIVITY CREATED:" + getCallingActivity() + " , iscalled" + isAlreadyCalled);

		mImageView = (ImageView) findViewById(R.id.preview_imageview);
		mCancelButton = (Button)findViewById(R.id.preview_action_cancel);
		mCancelButton.setOnClickListener(setupCancelOnClickListener());


		mEditPhotoLayout = (RelativeLayout)findViewById(R.id.edit_photo_linear);
		mEditPhotoLayout.setOnClickListener(setupEditPhotoOnClickListener());


		mSendButton = (Button)findViewById(R.id.preview_action_send);
		mSendButton.setOnClickListener(setupSendOnClickListener());
		mButtonsLinear = (LinearLayout)findViewById(R.id.preview_action_buttons_linear);
		mShortcutButtonsLinear = (LinearLayout)findViewById(R.id.preview_action_shortcut_buttons_linear);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String type = extras.getString(MEDIA_TYPE);
			mContact = (Contact) extras.getParcelable(CONTACT_EXTRA);
			mConversation = (Conversation) extras.getParcelable(CONVERSATION_EXTRA);

			switch (type) {
				case PICK_IMAGE_CAMERA:

					// After recreation the flag is already true, so the saved camera URI is shown
					// instead of opening the camera again.
					if(!isAlreadyCalled) {
						isAlreadyCalled = true;
						// The entry must exist before the capture intent is sent because
						// EXTRA_OUTPUT tells the camera where to write the full-size picture.
						mImageUri = saveImageWithConversationID(mConversation.id);
						Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
						intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						startActivityForResult(intentCamera, CAMERA);
					}else{
						if(mImageUri!=null) {
							loadGlideWithUri(mImageUri, true);
						}
					}
					break;

				case PICK_IMAGE_GALLERY:
					if(!isAlreadyCalled) {
						isAlreadyCalled=true;
						// From KitKat on, ACTION_PICK on the external images table is used; older
						// versions fall back to a chooser over ACTION_GET_CONTENT for any image
						// type.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Intent intentGalleryKitkat = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intentGalleryKitkat, GALLERY);
						} else {
							Intent intentGallery = new Intent();
							intentGallery.setType("image/*");
							intentGallery.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intentGallery, "Select Picture"), GALLERY);
						}
					}else{
						if(mSelectedImageUri!=null) {
							loadGlideWithUri(mSelectedImageUri, true);
						}
					}
					break;

				case PICK_IMAGE_FROM_CHAT:
					// An image opened from chat is view-only, so neither button row is shown and
					// mSelectedImageUri is never set.
					mButtonsLinear.setVisibility(View.GONE);
					mShortcutButtonsLinear.setVisibility(View.GONE);
					Uri mUri = Uri.parse(extras.getString(IMAGE_URI));

					Glide.with(this).load(mUri)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.crossFade()
							.into(mImageView);
					isFromChat = true;
					break;
			}
		}

		initActionBar();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		Log.d("PREVIEWIMAGEACTIVITY", "onSaveInstanceState:" + getCallingActivity() + " , iscalled" + isAlreadyCalled);

		// These three values are what onCreate reads back to skip relaunching and to redisplay the
		// right image.
		outState.putBoolean(REOPENED,isAlreadyCalled);
		outState.putParcelable(IMAGESOURCE,mImageUri);
		outState.putParcelable(SELECTEDIMAGESOURCE,mSelectedImageUri);

		// call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);
	}
	/**
	 * Inserts an empty row into the external images table with the conversation ID as its
	 * description and the current time as date taken, and returns the content URI of that row for
	 * the camera to fill.
	 */
	private Uri saveImageWithConversationID(String conversationID) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "");
		values.put(MediaStore.Images.Media.DESCRIPTION, conversationID);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		ContentResolver cr = getContentResolver();
		Uri mLocalUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return mLocalUri;
	}

	/**
	 * Sets the title from mContact and enables the up arrow; any exception here is logged to
	 * Crashlytics rather than thrown, so a failure leaves the bar untitled.
	 */
	private void initActionBar() {
		try {
			if (isFromChat) {
				getSupportActionBar().setTitle(mContact.name);
			} else {
				getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_previewimage_title), mContact.name));
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
		}
		// Status bar and action bar colours are set only on Lollipop and later, where
		// setStatusBarColor exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.preview_background));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF2B2B2B));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("PREVIEWIMAGEACTIVITY", "PHOTO RESPONSE:" + getCallingActivity() + " , iscalled" + isAlreadyCalled);

		// The editor's result leaves the picked picture in place when it brings none
		if (requestCode != EDIT) mSelectedImageUri = null;

		// A non-OK result from the camera or gallery closes the preview because there is nothing
		// to show. A non-OK result from the editor leaves the current picture on screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case GALLERY:
					// If the picker returns no data URI, the selection stays null, and
					// loadGlideWithUri then does nothing.
					if (data.getData() != null) {
						mSelectedImageUri = data.getData();
					}
					loadGlideWithUri(mSelectedImageUri, true);
					break;

				case CAMERA:
					if (resultCode == Activity.RESULT_CANCELED) {
						Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
					} else {
						// The camera wrote into mImageUri, so that URI becomes the selection.
						mSelectedImageUri = mImageUri;
						loadGlideWithUri(mSelectedImageUri, true);
					}
					break;

				case EDIT:
					if (data != null && data.getData() != null) {
						mSelectedImageUri = data.getData();
					}
					// Editor output is set directly on the ImageView instead of going through
					// Glide.
					loadGlideWithUri(mSelectedImageUri, false);
					break;
			}
		}else if (requestCode != EDIT) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result;
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(menuItem);
				break;
		}
		return result;
	}

	/**
	 * Does nothing for a null URI. The glide flag picks between Glide (center-cropped, no disk
	 * cache, cross-fade) and a direct setImageURI. Load errors are printed and swallowed, and both
	 * button rows are then made visible.
	 */
	private void loadGlideWithUri(Uri selectedUri,boolean glide) {
		if (selectedUri != null) {
			try {
				if(!glide){
					mImageView.setImageURI(selectedUri);
				}else {
					Glide.with(PreviewImageActivity.this).load(selectedUri)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.centerCrop()
							.crossFade()
							.into(mImageView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mImageView != null) {
				// Showing the rows here means they appear only once an image has been selected and
				// loaded.
				mButtonsLinear.setVisibility(View.VISIBLE);
				mShortcutButtonsLinear.setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener setupCancelOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		};
	}


	/**
	 * Returns the selected URI as a string under "uriExtra" with RESULT_OK, then closes.
	 */
	private View.OnClickListener setupSendOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("uriExtra",mSelectedImageUri.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		};
	}

	/**
	 * Sends the current selection to the Aviary editor under request code EDIT, so its result
	 * keeps the existing image when it brings none back.
	 */
	private View.OnClickListener setupEditPhotoOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent imageEditorIntent = new AviaryIntent.Builder(PreviewImageActivity.this)
						.setData(mSelectedImageUri)
						.build();
				startActivityForResult(imageEditorIntent, EDIT);
			}
		};
	}

	/**
	 * Like the edit-area listener, but opens the editor straight on the given tool.
	 */
	private void editImageWithTool(ToolLoaderFactory.Tools tool) {
		Intent imageEditorIntent = new AviaryIntent.Builder(this)
				.setData(mSelectedImageUri)
				.quickLaunchTool(tool.toString(), null)
				.build();
		startActivityForResult(imageEditorIntent, EDIT);
	}
}
