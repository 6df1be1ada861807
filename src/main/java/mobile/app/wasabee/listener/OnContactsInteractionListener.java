/*
 * Callbacks for a picked contact, passed with either a conversation or an aggregated phone-call
 * record, and for clearing the selection.
 */
package mobile.app.wasabee.listener;

import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.PhoneCallAggregation;

public interface OnContactsInteractionListener {
    void onContactSelectedToStartOrViewConversation(Contact wasabeeContact, Conversation conversation);

    void onContactSelectedToStartOrViewPhoneCall(Contact wasabeeContact, PhoneCallAggregation phoneCallAggregation);

    void onSelectionCleared();
}
