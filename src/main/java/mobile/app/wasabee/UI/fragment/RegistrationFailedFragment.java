package mobile.app.wasabee.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.RegistrationBaseFragment;
import mobile.app.wasabee.listener.RegistrationProgressListener;
import mobile.app.wasabee.util.PreferencesManager;

/**
 * This {@link Fragment} is responsible for displaying a failed message to
 * the user to inform him that the retry for the verification of the given
 * phone number has been failed and he should try again to resolve the problem.
 * The layout it inflates is <b>R.layout.fragment_registration_failed</b>.
 * </p>
 * It might communicate with the activity upon some events:
 * <ol>
 *     <li>When the user press the <i>'Retry'</i> button</li>
 *     <li>When the user press the <i>'Edit Number'</i> button</li>
 * </ol>
 */
public class RegistrationFailedFragment extends RegistrationBaseFragment {

    /*
    ----------------
    Public Constants
    ----------------
     */
    public static final String FRAGMENT_TAG = "RegistrationFailedFragment";

    /*
    -----------------
    Private Variables
    -----------------
     */

    private RegistrationProgressListener mRegistrationProgressListener;

    /**
     * A {@link String} instance for the user's <i>msisdn</i>.
     */
    private String mUserMsisdn;

    /**
     * {@link TextView} holding and displaying the users phone number
     */
    private TextView mPhoneTxt;
    /**
     * {@link Button} used by the users to wanting to retry
     */
    private Button mRetryBtn;

    /**
     * {@link ImageButton} to launch edit number screen
     */
    private ImageButton mEditNumberBtn;
    /**
     * A {@link PreferencesManager} instance used to store and retrieve Strings
     * from the shared preferences
     */
    private PreferencesManager mPreferencesManager;

    /*
    -------------------
    Lifecycle Callbacks
    -------------------
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View view = inflater.inflate(R.layout.fragment_registration_failed, container, false);
        // bind UI
         mPhoneTxt = (TextView) view.findViewById(R.id.registration_failed_phone_txt);
        mRetryBtn = (Button) view.findViewById(R.id.registration_failed_retry_btn);
        mEditNumberBtn = (ImageButton) view.findViewById(R.id.registration_failed_edit_number_btn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get the instance of preference manager
        mPreferencesManager = PreferencesManager.getInstance(getActivity());

        // set the phone number as hint
         mPhoneTxt.setHint(getInternationalFormattedNumber(mPreferencesManager.getUserMsisdn(),
                mPreferencesManager.getUserCountryCode()));

        // get the instance of the interface implemented by the activity
        mRegistrationProgressListener = ((RegistrationProgressListener) getActivity());

        // set on click listeners
        mRetryBtn.setOnClickListener(setupRetryBtnOnClickListener());
         mPhoneTxt.setOnClickListener(setupEditNumberBtnOnClickListener());
        mEditNumberBtn.setOnClickListener(setupEditNumberBtnOnClickListener());

        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }

    /*
    ---------------
    Private Methods
    ---------------
     */

    /**
     * Returns a {@link android.view.View.OnClickListener} used to handle
     * users interaction with the <i>'Retry'</i> button.
     *
     * @return The <i>onClick</i> listener for the <i>'Retry'</i> button
     */
    private View.OnClickListener setupRetryBtnOnClickListener() {
        // return the implemented listener
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start messaging process again
                mRegistrationProgressListener.onMessageRetry();
            }
        };
    }

    /**
     * Returns a {@link android.view.View.OnClickListener} used to handle
     * the users interaction with the <i>'Edit Number'</i> button.
     *
     * @return The <i>onClick</i> listener for the <i>'Edit Number'</i> button
     */
    private View.OnClickListener setupEditNumberBtnOnClickListener() {
        // return the implemented listener
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // communicate with the activity about the user intention to edit his number
                mRegistrationProgressListener.onPhoneNumberEdit();
            }
        };
    }
}
