package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.WasabeeBackend;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.UI.activity.ExistingChatsActivity;
import mobile.app.wasabee.UI.activity.PreviewImageActivity;
import mobile.app.wasabee.UI.activity.ShareUserLocationActivity;
import mobile.app.wasabee.UI.activity.ViewPagerPreviewActivity;
import mobile.app.wasabee.UI.dialog.NotEnoughSMSCreditsDialogFragment;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.server.MessagingParamsEncoder;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import mobile.app.wasabee.service.GcmIntentService;
import mobile.app.wasabee.service.GcmReceiver;
import mobile.app.wasabee.util.PreferencesManager;

/** Chat between the app's user and another user's phone, through the service, the push network and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String ME = "004915123456789";
    private static final String ANNA = "00447700900123";

    private WasabeeBackend backend;
    private Context app;
    private PreferencesManager preferences;
    private OtherPhone anna;
    private ExistingChatsActivity main;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferencesManager.getInstance(app);
        TestBackend.createAppService();
        TestBackend.signIn(backend, ME);
        preferences.setUserCountryCode("de");
        anna = new OtherPhone(backend, ANNA);
        TestBackend.addAppUserContact("Anna", ANNA, "+44 7700 900123");
        // The main screen registers the app with the push network.
        main = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        waitFor(() -> backend.getGcmRegistrationId(ME) != null);
    }

    /**
     * Plays the system: hands each push broadcast to the receiver that the manifest declares for
     * it, and runs the push-handling service that the receiver wakes.
     */
    private void handlePushes() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        for (Intent broadcast : broadcasts) {
            if (GoogleCloudMessaging.RECEIVE.equals(broadcast.getAction())) {
                new GcmReceiver().onReceive(app, broadcast);
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
                Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatActivity openChat() {
        Contact contact = WasabeeQueries.queryContact(app, ANNA);
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("contactMsisdn", contact)
                .putExtra("conversationId", WasabeeQueries.queryConversationByMsisdn(app, ANNA))).setup().get();
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message_edittext)).setText(text);
        chat.findViewById(R.id.chat_send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Anna's app: an envelope of the given type and text, as MessagingParamsEncoder builds it. */
    private static JSONObject envelope(String id, Message.Type type, String text) {
        Message message = new Message();
        message.id = id;
        message.type = type.name();
        message.text = text;
        message.senderMsisdn = ANNA;
        message.recipientMsisdn = ME;
        return MessagingParamsEncoder.getChatRequestParams(message);
    }

    private Message stored(String text) {
        for (Message message : WasabeeQueries.queryChatHistory(app, WasabeeQueries.queryConversationByMsisdn(app, ANNA).id)) {
            if (text.equals(message.text)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void textGoesBothWaysWithDeliveryAndReadNotices() throws Exception {
        ChatActivity chat = openChat();
        type(chat, "Hello Anna");
        waitFor(() -> stored("Hello Anna") != null && Message.MessageState.SENT.name().equals(stored("Hello Anna").messageStatus));
        // Besides the text, Anna's phone is told of the typing, and of its end.
        JSONObject hello = null;
        int typing = 0;
        for (JSONObject envelope : anna.receive()) {
            if (envelope.getString("type").equals("TYPING")) {
                typing++;
            } else {
                hello = envelope;
            }
        }
        assertEquals(2, typing);
        assertEquals("CHAT", hello.getString("type"));
        assertEquals(ME, hello.getString("sender"));
        assertEquals("Hello Anna", new String(Base64.decode(hello.getString("message"), Base64.DEFAULT), "UTF-8"));

        // Anna's app tells that it was delivered, then read.
        anna.send(envelope(hello.getString("id"), Message.Type.DELIVERY, ""), ME);
        waitFor(() -> {
            handlePushes();
            return Message.MessageState.DELIVERED.name().equals(stored("Hello Anna").messageStatus);
        });
        anna.send(envelope(hello.getString("id"), Message.Type.READ_NOTICE, ""), ME);
        waitFor(() -> {
            handlePushes();
            return Message.MessageState.READ.name().equals(stored("Hello Anna").messageStatus);
        });

        // Anna answers: the answer shows in the chat, drawn with its text, and goes back as delivered and read.
        String answerId = UUID.randomUUID().toString();
        anna.send(envelope(answerId, Message.Type.CHAT, "Hi there"), ME);
        final ListView messages = chat.findViewById(R.id.chat_listview);
        waitFor(() -> {
            handlePushes();
            return messages.getAdapter().getCount() == 2;
        });
        TextView answer = messages.getAdapter().getView(1, null, messages).findViewById(R.id.messageText_left);
        assertEquals("Hi there", answer.getText().toString());
        waitFor(() -> Message.MessageState.READ.name().equals(stored("Hi there").messageStatus));
        waitFor(() -> {
            List<JSONObject> notices = anna.receive();
            for (JSONObject notice : notices) {
                if (notice.getString("id").equals(answerId) && notice.getString("type").equals(Message.Type.READ_NOTICE.name())) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(1, WasabeeQueries.queryChatHistory(app, WasabeeQueries.queryConversationByMsisdn(app, ANNA).id)
                .stream().filter(m -> m.incoming).count());
    }

    /** Taps the conversation list's only row, which shows the given name; returns the chat that it opens. */
    static ChatActivity openFromConversationList(ExistingChatsActivity main, String name) throws Exception {
        final ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.contactNameTextView)).getText().toString());
        shadowOf(list).performItemClick(0);
        return Robolectric.buildActivity(ChatActivity.class, StartTest.started(main, ChatActivity.class)).setup().get();
    }

    private void storeMessage(String conversationId, String from, Message.Type type, String text) {
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.type = type.name();
        message.text = text;
        message.conversationId = conversationId;
        message.senderMsisdn = from;
        message.recipientMsisdn = ME;
        message.incoming = true;
        message.messageStatus = Message.MessageState.READ.name();
        message.timestamp = "2026-12-18T10:00:00.000Z";
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(app, message, conversationId);
    }

    @Test
    public void aRecycledConversationRowShowsOnlyItsOwnConversation() throws Exception {
        String ben = "00447700900456";
        String carl = "00447700900789";
        TestBackend.addAppUserContact("Ben", ben, "+44 7700 900456");
        TestBackend.addAppUserContact("Carl", carl, "+44 7700 900789");
        WasabeeDatabaseOperations.insertConversationToDB(app, "conv-anna", "[" + ANNA + "]", "Anna");
        WasabeeDatabaseOperations.insertConversationToDB(app, "conv-ben", "[" + ben + "]", "Ben");
        WasabeeDatabaseOperations.insertConversationToDB(app, "conv-carl", "[" + carl + "]", "Carl");
        storeMessage("conv-anna", ANNA, Message.Type.LOCATION, "52.52,13.405");
        storeMessage("conv-carl", carl, Message.Type.CHAT, "Hello from Carl");
        ExistingChatsActivity screen = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        final ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        java.util.Map<String, Integer> positions = new java.util.HashMap<String, Integer>();
        for (int i = 0; i < 3; i++) {
            positions.put(WasabeeQueries.parseConversation((android.database.Cursor) list.getAdapter().getItem(i)).id, i);
        }
        View row = list.getAdapter().getView(positions.get("conv-anna"), null, list);
        // Carl's text message in the row that showed Anna's location: no location icon.
        list.getAdapter().getView(positions.get("conv-carl"), row, list);
        assertEquals(View.GONE, row.findViewById(R.id.message_type).getVisibility());
        // Ben's conversation has no message: his name, and none of Carl's text.
        list.getAdapter().getView(positions.get("conv-ben"), row, list);
        assertEquals("Ben", ((TextView) row.findViewById(R.id.contactNameTextView)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.latestMessageTextView).getVisibility());
    }

    @Test
    public void messageFromANumberNotInTheContactsShowsUnderTheNumberAndOpens() throws Exception {
        String stranger = "00447700900456";
        new OtherPhone(backend, stranger).send(envelope(UUID.randomUUID().toString(), Message.Type.CHAT, "Who am I?")
                .put("sender", stranger), ME);
        waitFor(() -> {
            handlePushes();
            return WasabeeQueries.queryConversationByMsisdn(app, stranger) != null;
        });
        ChatActivity chat = openFromConversationList(main, "+44 7700 900456");
        View row = ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getView(0, null, null);
        assertEquals("Who am I?", ((TextView) row.findViewById(R.id.messageText_left)).getText().toString());
    }

    @Test
    public void messageFromABlockedNumberIsDropped() throws Exception {
        WasabeeDatabaseOperations.insertBlockedUserToDB(app, WasabeeQueries.queryContact(app, ANNA));
        anna.send(envelope(UUID.randomUUID().toString(), Message.Type.CHAT, "Let me in"), ME);
        // Two more polls of the push network: the message has reached the app.
        final String push = "/push/" + backend.getGcmRegistrationId(ME);
        final int polls = backend.getRequestCount(push);
        waitFor(() -> backend.getRequestCount(push) > polls + 1);
        handlePushes();
        assertEquals(null, WasabeeQueries.queryConversationByMsisdn(app, ANNA));
    }

    @Test
    public void smsWithoutEnoughCreditsShowsTheDialogAndSendsNothing() throws Exception {
        // Once the main screen has the balance, the user has spent all but 2 credits.
        waitFor(() -> preferences.getUserCredits() == WasabeeBackend.REGISTRATION_CREDITS);
        preferences.setUserCredits(2);
        ChatActivity chat = openChat();
        waitFor(() -> WasabeeQueries.queryContact(app, ANNA).smsCost == 4);
        ((android.widget.Spinner) chat.findViewById(R.id.chat_message_type_spinner)).setSelection(1);
        type(chat, "An SMS");
        assertNotNull(chat.getSupportFragmentManager().findFragmentByTag(NotEnoughSMSCreditsDialogFragment.DIALOG_TAG));
        assertEquals(null, WasabeeQueries.queryConversationByMsisdn(app, ANNA));
    }

    @Test
    public void typingAndLastSeenShowInTheChat() throws Exception {
        anna.call("POST", "/api/1.0/lastseen/", null);
        ChatActivity chat = openChat();
        waitFor(() -> chat.getSupportActionBar().getSubtitle() != null
                && chat.getSupportActionBar().getSubtitle().toString().startsWith(app.getString(R.string.chat_last_seen)));
        anna.call("POST", "/api/1.0/typing", new JSONObject().put("msisdn", ME).put("event", "typing").toString());
        waitFor(() -> {
            handlePushes();
            return app.getString(R.string.contact_status_typing).equals(String.valueOf(chat.getSupportActionBar().getSubtitle()));
        });
        assertTrue(WasabeeQueries.queryContact(app, ANNA).isTyping);
    }

    @Test
    public void clearChatRemovesTheOlderMessages() throws Exception {
        ChatActivity chat = openChat();
        type(chat, "Today");
        Message old = stored("Today").copy();
        old.id = "old";
        old.text = "Last year";
        old.timestamp = "2025-12-18T10:00:00.000Z";
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(app, old, old.conversationId);
        shadowOf(chat).clickMenuItem(R.id.action_clear_chat);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                chat.getSupportFragmentManager().findFragmentByTag("ClearChatDialog");
        ((android.widget.RadioButton) dialog.getDialog().findViewById(R.id.dialog_clear_chat_three_months)).performClick();
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, stored("Last year"));
        assertNotNull(stored("Today"));
    }

    private Message storedOfType(Message.Type type) {
        for (Message message : WasabeeQueries.queryChatHistory(app, WasabeeQueries.queryConversationByMsisdn(app, ANNA).id)) {
            if (message.type.equals(type.name())) {
                return message;
            }
        }
        return null;
    }

    private View rowOf(ChatActivity chat, final int count) throws Exception {
        final ListView messages = chat.findViewById(R.id.chat_listview);
        waitFor(() -> {
            handlePushes();
            return messages.getAdapter().getCount() == count;
        });
        return messages.getAdapter().getView(count - 1, null, messages);
    }

    /** A small picture in the app's files, as the gallery or the camera leaves one. */
    private File picture() throws Exception {
        File picture = new File(app.getFilesDir(), "picture.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return picture;
    }

    @Test
    public void aPictureKeepsThroughACancelledEditAndAFailedOneIsSentAgain() throws Exception {
        File picture = picture();
        // Picked from the gallery, then the editor is cancelled, then it returns without a picture.
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, new Intent(app, PreviewImageActivity.class)
                .putExtra(PreviewImageActivity.MEDIA_TYPE, PreviewImageActivity.PICK_IMAGE_GALLERY)).setup().get();
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        preview.findViewById(R.id.edit_photo_linear).performClick();
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(preview.isFinishing());
        preview.findViewById(R.id.edit_photo_linear).performClick();
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        preview.findViewById(R.id.preview_action_send).performClick();
        assertEquals(Uri.fromFile(picture).toString(), shadowOf(preview).getResultIntent().getStringExtra("uriExtra"));

        // A picture whose upload failed: a tap sends it again, and it stays pending until it is sent.
        WasabeeDatabaseOperations.insertConversationToDB(app, "conv-anna", "[" + ANNA + "]", "Anna");
        Message failed = new Message();
        failed.id = UUID.randomUUID().toString();
        failed.type = Message.Type.MEDIA.name();
        failed.text = "";
        failed.localPathUri = Uri.fromFile(picture).toString();
        failed.conversationId = "conv-anna";
        failed.senderMsisdn = ME;
        failed.recipientMsisdn = ANNA;
        failed.messageStatus = Message.MessageState.FAILED.name();
        failed.timestamp = "2026-12-18T10:00:00.000Z";
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(app, failed, "conv-anna");
        rowOf(openChat(), 1).findViewById(R.id.row_custom_imageview_container).performClick();
        assertEquals(Message.MessageState.PENDING.name(), storedOfType(Message.Type.MEDIA).messageStatus);
        waitFor(() -> Message.MessageState.SENT.name().equals(storedOfType(Message.Type.MEDIA).messageStatus));
    }

    @Test
    public void picturesGoBothWays() throws Exception {
        Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY);
        ChatActivity chat = openChat();
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_attach_picture));
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(PreviewImageActivity.class.getName(), pick.getComponent().getClassName());
        File picture = picture();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("uriExtra", Uri.fromFile(picture).toString()));
        waitFor(() -> Message.MessageState.SENT.name().equals(storedOfType(Message.Type.MEDIA).messageStatus));
        String url = storedOfType(Message.Type.MEDIA).url;
        for (JSONObject envelope : anna.receive()) {
            if (envelope.getString("type").equals("MEDIA")) {
                assertEquals(url, envelope.getString("url"));
            }
        }
        assertFalse(anna.call("GET", url.substring(url.indexOf("/upload/")), null).isEmpty());

        // Anna's picture: uploaded by her app, then sent; the app downloads and shows it.
        JSONObject upload = new JSONObject(anna.call("POST", "/api/uploads", Base64.encodeToString(
                java.nio.file.Files.readAllBytes(picture.toPath()), Base64.NO_WRAP)));
        JSONObject media = envelope(UUID.randomUUID().toString(), Message.Type.MEDIA, "");
        media.put("url", upload.getString("url")).put("preview_url", upload.getString("preview_url"));
        anna.send(media, ME);
        rowOf(chat, 2);
        waitFor(() -> {
            Message received = WasabeeQueries.queryMessage(app, media.getString("id"));
            return received != null && received.localPathUri.startsWith("content://media/");
        });
        // The viewer opens on the received picture, read from the media store.
        rowOf(chat, 2).findViewById(R.id.row_custom_imageview_container).performClick();
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ViewPagerPreviewActivity viewer = Robolectric.buildActivity(ViewPagerPreviewActivity.class,
                StartTest.started(chat, ViewPagerPreviewActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.view.ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The pager adds the current page first.
        android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) pager.getChildAt(0).findViewById(R.id.slider_imageview)).getDrawable();
        assertEquals(8, shown.getBitmap().getWidth());
    }

    @Test
    public void locationsAndContactCardsArriveAndShow() throws Exception {
        ChatActivity chat = openChat();
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_share_location));
        Intent share = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Before the device knows where it is, the location screen hands back no position: nothing is sent.
        ShareUserLocationActivity unknown = Robolectric.buildActivity(ShareUserLocationActivity.class, share).setup().get();
        unknown.findViewById(R.id.set_location_btn).performClick();
        shadowOf(chat).receiveResult(share, Activity.RESULT_OK, shadowOf(unknown).getResultIntent());
        assertEquals(null, WasabeeQueries.queryConversationByMsisdn(app, ANNA));
        // The device is where the run puts it; the location screen marks it and hands it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        ShareUserLocationActivity locationScreen = Robolectric.buildActivity(ShareUserLocationActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        locationScreen.findViewById(R.id.set_location_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locationScreen.isFinishing());
        shadowOf(chat).receiveResult(share, Activity.RESULT_OK, shadowOf(locationScreen).getResultIntent());
        waitFor(() -> storedOfType(Message.Type.LOCATION) != null
                && Message.MessageState.SENT.name().equals(storedOfType(Message.Type.LOCATION).messageStatus));
        assertEquals("52.52,13.405", storedOfType(Message.Type.LOCATION).text);

        anna.send(envelope(UUID.randomUUID().toString(), Message.Type.VCARD,
                "{\"contactName\":\"Carl\",\"contactData\":[{\"mimeType\":\"vnd.android.cursor.item/phone_v2\",\"value\":\"+49 30 1234567\"}]}"), ME);
        View card = rowOf(chat, 2);
        assertEquals("Carl", ((TextView) card.findViewById(R.id.custom_contact_name)).getText().toString());
        card.findViewById(R.id.row_custom_contactview_container).performClick();
        Intent insert = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        ArrayList<ContentValues> rows = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertEquals("+49 30 1234567", rows.get(0).getAsString(ContactsContract.Data.DATA1));

        // A card whose text isn't a contact is drawn under the plain word.
        anna.send(envelope(UUID.randomUUID().toString(), Message.Type.VCARD, "Carl, +49 30 1234567"), ME);
        assertEquals("Contact", ((TextView) rowOf(chat, 3).findViewById(R.id.custom_contact_name)).getText().toString());
    }

    @Test
    public void invitationGoesToANonUserAndEndsInvitationMode() throws Exception {
        Contact ben = new Contact();
        ben.name = "Ben";
        ben.msisdn = "00491711234567";
        ben.contactNumber = "0171 1234567";
        WasabeeDatabaseOperations.insertWasabeeContact(app, ben);
        preferences.setContactInvitationPending(true);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("contactMsisdn", WasabeeQueries.queryContact(app, ben.msisdn))).setup().get();
        type(chat, "Join me on Wasabee");
        assertFalse(preferences.isContactInvitationPending());
        waitFor(() -> backend.getRequestCount("/api/1.0/messages/invitation/" + ben.msisdn) == 1);
        Message invitation = WasabeeQueries.queryChatHistory(app, WasabeeQueries.queryConversationByMsisdn(app, ben.msisdn).id).get(0);
        assertEquals(Message.Type.INVITATION.name(), invitation.type);
        waitFor(() -> Message.MessageState.SENT.name().equals(
                WasabeeQueries.queryMessage(app, invitation.id).messageStatus));
    }
}
