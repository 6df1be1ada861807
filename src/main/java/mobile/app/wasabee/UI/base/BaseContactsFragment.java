/*
 * Supplies BaseListFragment with a ContactsAndConversationsAdapter, and leaves it to subclasses to
 * decide through shouldShowPhoneNumberField whether the phone number field is shown.
 */
package mobile.app.wasabee.UI.base;

import android.os.Bundle;

import mobile.app.wasabee.adapter.ContactsAndConversationsAdapter;
import mobile.app.wasabee.adapter.WasabeeBaseAdapter;

public abstract class BaseContactsFragment extends BaseListFragment {

    public BaseContactsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected WasabeeBaseAdapter initAdapter() {
        // mActivity is set in onAttach, so it is available when BaseListFragment calls this from
        // onActivityCreated.
        return new ContactsAndConversationsAdapter(mActivity, shouldShowPhoneNumberField());
    }

    protected abstract boolean shouldShowPhoneNumberField();
}
