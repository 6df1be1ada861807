/*
 * Collects the phone number for the first registration step. It preselects the user's country from
 * network info, lets them pick another country from a sorted, searchable list, and shows that
 * country's calling code beside the number field. A Next or Done key on the keyboard or a button
 * tap checks connectivity and validity, then opens a confirmation dialog targeted at this
 * fragment. On a positive answer it stores the calling code, country code and normalised MSISDN in
 * preferences, and only then tells the host activity that credentials were entered.
 */
package mobile.app.wasabee.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.RegistrationBaseFragment;
import mobile.app.wasabee.UI.dialog.PhoneConfirmationDialogFragment;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.listener.RegistrationProgressListener;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeMixPanel;
import mobile.app.wasabee.util.WasabeeUtils;

public class RegistrationFlashCallFragmentFirst extends RegistrationBaseFragment implements OnDialogDismissListener{

    /**
     * Public tag that lets other code find or add this fragment by name.
     */
    public final static String FRAGMENT_TAG = "RegistrationFlashCallFragmentFirst";

    /**
     * Request code passed with setTargetFragment when the confirmation dialog is shown.
     */
    private static final int DIALOG_FRAGMENT = 1;

    /**
     * Set to the host activity in onActivityCreated, so it is null before that callback.
     */
    private Context mContext;

    /**
     * The host activity, cast in onActivityCreated; the activity must implement
     * RegistrationProgressListener or the cast throws ClassCastException.
     */
    private RegistrationProgressListener mRegistrationFirstStepCompleteListener;
    private Button mRegisterButton;
    private EditText mPhoneNumberEditText;
    private AutoCompleteTextView mCountriesAutoCompleteTextView;
    private TextView mCountryCodeText;
    /**
     * Null until the user picks from the drop-down; the focus listener and toggleCountriesDropdown
     * treat null as "no choice made yet".
     */
    private String mCurrentlySelectedCountry;
    private String mPhoneNumberWithCode;
    /**
     * Starts empty so that a failed network lookup leaves setUserCountrySelected with nothing to
     * match and the code label shows just "+".
     */
    private String mUserSelectedCountryCode = "";
    private String mUserCountryCallingCode = "";
    /**
     * Calling code label plus typed digits, built in handleNextAction and read again when the
     * dialog is confirmed.
     */
    private String mUserPhoneNumber;
    private String mUserMSISDN;

    private ArrayList<String> mCountries = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcall_step1, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCountryCodeText = (TextView) view.findViewById(R.id.country_code_text);
        /** Init Views **/
        mPhoneNumberEditText = (EditText) view.findViewById(R.id.registration_new_code_editText);
        mPhoneNumberEditText.setOnEditorActionListener(setupOnEditorActionListener());
        mCountryCodeText = (TextView) view.findViewById(R.id.country_code_text);
        mCountriesAutoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.country_spinner);
        mRegisterButton = (Button) view.findViewById(R.id.registration_new_proceed_btn);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextAction();
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Both lookups need the activity, which is why they run here and not in onViewCreated.
        mRegistrationFirstStepCompleteListener = (RegistrationProgressListener) getActivity();
        mCountries = WasabeeUtils.getCountryNames();
        // initUserInfo must run before setUserCountrySelected and the code label, because both
        // read the codes it fills in.
        initUserInfo();
        setUserCountrySelected();
        mPhoneNumberEditText.setText("");
        mCountryCodeText.setText("+" + mUserCountryCallingCode);
        // The adapter sorts the list here, after setUserCountrySelected has already used the
        // unsorted order.
        mCountriesAutoCompleteTextView.setAdapter(setupSpinnerCountryAdapter());
        mCountriesAutoCompleteTextView.setOnItemClickListener(setupCountrySelectedListener());
        mCountriesAutoCompleteTextView.setOnFocusChangeListener(setupSpinnerCountryFocusChangeListener());
        mCountriesAutoCompleteTextView.setOnClickListener(setupSpinnerCountryOnClickListener());

            WasabeeMixPanel.TrackDataPoint(mContext, WasabeeMixPanel.TrackTypes.TrackFunnel, "Enters Registration", "Enter Number");
        mPhoneNumberEditText.requestFocus();
    }

    /**
     * Shows the name of the preselected country by matching its code against
     * Locale.getISOCountries() and using the same index into mCountries, so mCountries must be in
     * ISO list order when this runs. It also sets the JVM default locale to English. With an empty
     * or null code nothing is set.
     */
    private void setUserCountrySelected(){
        Locale.setDefault(Locale.ENGLISH);
        String[] countryCodes = Locale.getISOCountries();
        if (countryCodes != null && mUserSelectedCountryCode != null && ! mUserSelectedCountryCode.isEmpty() ) {
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equalsIgnoreCase(mUserSelectedCountryCode)){
                    mCountriesAutoCompleteTextView.setText(mCountries.get(i));
                }
            }
        }
    }

    /**
     * Resolves both codes from a country's display name and clears the number, because digits
     * typed for one country need not be valid for another.
     */
    private void refreshCallingCodeText(String country){
        mUserSelectedCountryCode = WasabeeUtils.getCountryCodeFromDisplayName(country);
        mUserCountryCallingCode = WasabeeUtils.getCountryCallingCodeFromDisplayName(mContext, country);
        mPhoneNumberEditText.setText("");
        mCountryCodeText.setText("+" + mUserCountryCallingCode);
    }

    /**
     * If no network info is available, both codes keep their earlier values, which are empty
     * strings on first use.
     */
    private void initUserInfo(){
        Map<String, String> userNetworkInfo = WasabeeUtils.getUserNetworkInfo(mContext);
        if (userNetworkInfo != null){
            mUserSelectedCountryCode = userNetworkInfo.get("countryCode");
            mUserCountryCallingCode = WasabeeUtils.getCountryCallingCode(mContext, mUserSelectedCountryCode);
        }
    }

    /**
     * Builds the drop-down adapter over mCountries and sorts it alphabetically, ignoring case.
     */
    private ArrayAdapter<String> setupSpinnerCountryAdapter() {
        ArrayAdapter<String> spinnerCountries = new ArrayAdapter<>(mContext, R.layout.spinner_country_item, mCountries);
        spinnerCountries.sort(mStringComparator);
        return spinnerCountries;
    }

    /**
     * Case-insensitive ordering, so "aland" and "Albania" sort by letters alone rather than by
     * case.
     */
    private Comparator mStringComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    };

    private AdapterView.OnItemClickListener setupCountrySelectedListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter and not from mCountries, because position
                // refers to the filtered list the drop-down is showing.
                mCurrentlySelectedCountry = (String) mCountriesAutoCompleteTextView.getAdapter().getItem(position);
                refreshCallingCodeText(mCurrentlySelectedCountry);
                hideSoftKeyboard();
            }
        };
    }

    private View.OnFocusChangeListener setupSpinnerCountryFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus after a choice, this puts the chosen name back and closes the
                // list, discarding any half-typed filter text. With no choice yet, only the hint
                // changes: one hint while focused and another while not.
                if (! hasFocus && mCurrentlySelectedCountry != null) {
                    mCountriesAutoCompleteTextView.setText(mCurrentlySelectedCountry);
                    mCountriesAutoCompleteTextView.dismissDropDown();
                } else if (mCurrentlySelectedCountry == null) {
                    if (hasFocus) {
                        mCountriesAutoCompleteTextView.setHint(R.string.activity_top_up_type);
                    } else {
                        mCountriesAutoCompleteTextView.setHint(R.string.activity_top_up_select);
                    }
                }
            }
        };
    }

    private View.OnClickListener setupSpinnerCountryOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleCountriesDropdown();
            }
        };
    }

    /**
     * A tap opens the list only when it is closed. The keyboard is hidden only once a country has
     * been chosen, so the user can still type to filter on a first pick.
     */
    private void toggleCountriesDropdown(){
        if (! mCountriesAutoCompleteTextView.isPopupShowing()){
            if (mCurrentlySelectedCountry != null){
                hideSoftKeyboard();
            }
            mCountriesAutoCompleteTextView.showDropDown();
        }
    }

    private void hideSoftKeyboard() {
        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mCountriesAutoCompleteTextView.getWindowToken(), 0);
    }


    /**
     * Next and Done both submit the number; other actions return false so the system handles them.
     */
    private TextView.OnEditorActionListener setupOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Masking with IME_MASK_ACTION removes flag bits such as IME_FLAG_NO_EXTRACT_UI,
                // so an action of DONE plus flags still matches IME_ACTION_DONE.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        handleNextAction();
                        handled = true;
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        handleNextAction();
                        handled = true;
                        break;
                }
                return handled;
            }
        };
    }

    private void handleNextAction(){
        // isAdded guards getResources and getActivity, which need an attached fragment.
        if(isAdded()) {
            if (!WasabeeUtils.hasInternetConnection(getActivity())){
                Toast.makeText(mContext, getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
            } else if (mPhoneNumberEditText.getText().toString().isEmpty() || !WasabeeUtils.isValidPhoneNumber(mUserSelectedCountryCode, mPhoneNumberEditText.getText().toString())) {
                Toast.makeText(mContext, getResources().getString(R.string.invalid_phone_number_entered_alert), Toast.LENGTH_SHORT).show();
            } else {
                // Joins the label text with the digits, for example "+44" and "5550100" give
                // "+445550100".
                mUserPhoneNumber = String.format(mCountryCodeText.getText().toString() + mPhoneNumberEditText.getText().toString());
                showPhoneConfirmationDialog();
            }
        }
    }

    /**
     * Replaces any open confirmation dialog with a new one that gets the full number under the
     * "phone" argument. This fragment is set as its target with request code 1, and the
     * transaction goes on the back stack, so Back dismisses the dialog.
     */
    private void showPhoneConfirmationDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Remove any previous dialogs
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PhoneConfirmationDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Add the dialog fragment to the transaction
        DialogFragment newFragment = new PhoneConfirmationDialogFragment();
        Bundle b = new Bundle();
        String formattedNumber = mUserPhoneNumber;
        formattedNumber = (formattedNumber == null) ? mUserPhoneNumber: formattedNumber;
        b.putString("phone", (formattedNumber == null) ? mUserPhoneNumber : formattedNumber);
        newFragment.setArguments(b);
        newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
        // Show the phone confirmation dialog
        newFragment.show(ft, "PhoneConfirmationDialogFragment");
    }

    /**
     * Parses the stored number for the selected region and returns it in international format, or
     * null after logging if parsing fails.
     */
    private String getInternationalFormattedNumber(){
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneNumberUtil.parse(mUserPhoneNumber, mUserSelectedCountryCode.toUpperCase(Locale.ENGLISH));
        } catch (NumberParseException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
            return null;
        }
        return phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }


    private void saveUserCountryCode(String code){
        PreferencesManager.getInstance(mContext).setUserCountryCode(code);
    }
    private void saveUserInternationalCallingCode(String code){
        PreferencesManager.getInstance(mContext).setUserInternationalCallingCode(code);
    }
    private void saveUserMsisdn(String msisdn){
        PreferencesManager.getInstance(mContext).setUserMsisdn(msisdn);
    }

    @Override
    public void onDialogPositiveButtonPressed(Class c) {
        // The number is checked again before anything is saved, so an invalid number leaves
        // preferences and the registration step unchanged.
        if (WasabeeUtils.isValidPhoneNumber(mUserSelectedCountryCode, mUserPhoneNumber )){
            saveUserInternationalCallingCode("+" +mUserCountryCallingCode);
            saveUserCountryCode(mUserSelectedCountryCode);
            mUserMSISDN = WasabeeUtils.validatePhoneNumber(mContext, mUserPhoneNumber);
            WasabeeMixPanel.TrackDataPoint(mContext, WasabeeMixPanel.TrackTypes.TrackFunnel, "Positive Phone Confirmation", mUserMSISDN);
            saveUserMsisdn(mUserMSISDN);
            // Called last, so the next step finds the calling code, country code and MSISDN
            // already stored.
            mRegistrationFirstStepCompleteListener.onRegistrationCredentialsEntered();
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class c) {
        //NOP
    }
}
