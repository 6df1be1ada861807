/*
 * Serves as a base for framework (non-support) dialogs; onCreateDialog only delegates, so
 * subclasses get the stock dialog unless they override it.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Base class which will be used for dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
