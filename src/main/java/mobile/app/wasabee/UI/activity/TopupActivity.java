/*
 * Drives a screen for buying mobile top-ups or sending remittances with credits; the intent's
 * "type" extra picks which mode is used. The user steps through a chain: pick a country, which
 * fetches offers for that country; pick an operator or remittance name from the offers; pick one
 * offer button; then enter a phone number that must validate before Proceed is enabled. Offers are
 * kept in mTopUpOffers, the spinner shows the distinct names in mOperators, and
 * mOfferButtonsIndices maps each offer button back to its offer. Network calls go through
 * JsonRequestManager and return through the Volley listeners at the end, which fill the lists,
 * open dialogs, and switch controls between the enable stages.
 */
package mobile.app.wasabee.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.dialog.NotEnoughTopUpCreditsDialogFragment;
import mobile.app.wasabee.UI.dialog.TopUpSubmissionDialogFragment;
import mobile.app.wasabee.UI.dialog.UnsupportedCountryDialogFragment;
import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.data.TopUpOffer;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;
import mobile.app.wasabee.view.TopUpOperatorSpiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupActivity extends AppCompatActivity implements View.OnClickListener,
        OnDialogDismissListener {

    /**
     * Intent extra key whose value must be one of the two type constants below; it picks the
     * request family, the title and the operator label.
     */
    public static final String ACTIVITY_TYPE = "type";
    public static final String ACTIVITY_TYPE_TOPUP = "topup";
    public static final String ACTIVITY_TYPE_REMITTANCE = "remittance";

    /**
     * Possible values of an offer's recipientIdType as parsed from remittance responses.
     */
    private static final String REMITTANCE_TYPE_MSISDN = "MSISDN";
    private static final String REMITTANCE_TYPE_ACCOUNT = "ACCOUNT";

    /**
     * Country display names for the autocomplete; the adapter wraps this same list, so it must be
     * filled before the adapter is created.
     */
    private ArrayList<String> mCountries = new ArrayList<>();
    /**
     * Distinct carrier names in top-up mode, or distinct remittance names in remittance mode, in
     * first-seen order; a spinner position is used directly as an index into this list.
     */
    private ArrayList<String> mOperators = new ArrayList<>();

    /**
     * Offer buttons currently shown, in the same order as mOfferButtonsIndices, so button i
     * belongs to offer mOfferButtonsIndices.get(i).
     */
    private ArrayList<Button> mButtons = new ArrayList<>();

    /**
     * All offers parsed from the latest offers response for the selected country, before any
     * filtering by operator.
     */
    private ArrayList<TopUpOffer> mTopUpOffers = new ArrayList<>();

    /**
     * Positions in mTopUpOffers of the offers matching the selected operator, one per offer
     * button.
     */
    ArrayList<Integer> mOfferButtonsIndices = new ArrayList<>();

    /**
     * Calling code for the selected country, used to build the phone number placeholder; stays
     * null if the SIM lookup gave nothing and no country has been picked yet.
     */
    private String mUserCountryCallingCode;

    /**
     * Country code used both for phone validation and as the parameter of the offers requests;
     * seeded from the SIM and replaced when a country is picked.
     */
    private String mUserSelectedCountryCode;


    private LinearLayout mDynamicLinear;

    private Button mCancelButton;
    private Button mProceedButton;

    private TextView mOffersDisabledView;

    private TopUpOperatorSpiner mOperatorsSpinner;
    private TextView mOperatorsSpinnerMaskButton;
    private TextView mOperatorLabel;

    private EditText mPhoneNumberEditText;

    private AutoCompleteTextView mCountriesAutoCompleteTextView;
    private FrameLayout mProgressBar;

    private PreferencesManager mPreferences;

    private String activityType;

    /**
     * Parity flag flipped on every click of the country field; the dropdown is opened only on
     * clicks where it was false.
     */
    private boolean mShowDropdown = false;

    /**
     * Country display name picked from the dropdown; null until the first pick, which changes how
     * focus changes and dropdown clicks behave.
     */
    private String mCurrentlySelectedCountry;
    private String mUserSimCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topup);

        // Shows the up arrow in the support action bar, which only exists if the theme provides
        // one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before the views are found because it only fills fields from the SIM info.
        initUserInfo();

        // setStatusBarColor exists from API 21, and the window must draw system bar backgrounds
        // for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.wasabee_status_bar_green));
        }

        mPreferences = PreferencesManager.getInstance(this);

        // Filled before the adapter is built because the adapter below wraps and sorts this list.
        mCountries.addAll(WasabeeUtils.getCountryNames());

        mDynamicLinear = (LinearLayout) findViewById(R.id.amount_dynamic_linear);

        mOffersDisabledView = (TextView) findViewById(R.id.offers_disabled_txt);

        mProgressBar = (FrameLayout) findViewById(R.id.topup_loader);

        mOperatorLabel = (TextView) findViewById(R.id.operator_label);

        mCountriesAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.country_spinner);
        mCountriesAutoCompleteTextView.setAdapter(setupSpinnerCountryAdapter());
        mCountriesAutoCompleteTextView.setOnItemClickListener(setupCountrySelectedListener());
        mCountriesAutoCompleteTextView.setOnFocusChangeListener(setupSpinnerCountryFocusChangeListener());
        mCountriesAutoCompleteTextView.setOnClickListener(setupSpinnerCountryOnClickListener());


        mPhoneNumberEditText = (EditText) (findViewById(R.id.topup_phoneNumberEditText));

        mPhoneNumberEditText.addTextChangedListener(setupPhoneTextWatcher());

        mProceedButton = (Button)findViewById(R.id.activity_topUp_proceed_btn);
        mProceedButton.setOnClickListener(setupProceedButtonOnClickListener());

        mOperatorsSpinner = (TopUpOperatorSpiner) findViewById(R.id.operator_spinner);
        mOperatorsSpinnerMaskButton = (TextView) findViewById(R.id.activity_topup_spinner_operators_mask_btn);
        mOperatorsSpinnerMaskButton.setOnClickListener(setupOperatorsSpinnerMaskButtonOnClickListener());


        // Only the two type constants are handled; any other value leaves the default title and
        // label.
        activityType = getIntent().getStringExtra(ACTIVITY_TYPE);

        switch (activityType) {
            case ACTIVITY_TYPE_TOPUP:
                getSupportActionBar().setTitle(R.string.menu_item_topup);
                mOperatorLabel.setText(getResources().getString(R.string.activity_top_up_operator));

                break;
            case ACTIVITY_TYPE_REMITTANCE:
                getSupportActionBar().setTitle(R.string.menu_item_remittances);
                mOperatorLabel.setText(getResources().getString(R.string.activity_remittance_operator));

                // The remittance hint snackbar is shown once, then the stored flag is cleared so
                // later visits skip it.
                if(mPreferences.getIsFirstTimeDrawerRemittanceItem()) {
                    showSnackBar();
                    mPreferences.setIsFirstTimeDrawerRemittanceItem(false);
                }

                break;
        }

        // Starts locked: nothing but the country field is usable until offers arrive for a picked
        // country.
        enableUIelementsFirstStage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Asks the application to drop pending requests under that tag, so their responses do not
        // come back while the screen is paused.
        WasabeeApplication.getInstance().cancelPendingRequests("WasabeeApplication");
    }

    /**
     * First stage: only the country field is usable, and the "offers disabled" text stands in for
     * the empty offer row.
     */
    private void enableUIelementsFirstStage() {
        mOperatorsSpinner.setEnabled(false);
        mPhoneNumberEditText.setEnabled(false);
        mProceedButton.setEnabled(false);
        mOperatorsSpinnerMaskButton.setEnabled(false);

        mOffersDisabledView.setVisibility(View.VISIBLE);

    }

    /**
     * Second stage, reached once offers for a country have arrived: the operator spinner and its
     * overlay text become clickable.
     */
    private void enableUIelementsSecondStage() {
        mOperatorsSpinner.setEnabled(true);

        mOperatorsSpinnerMaskButton.setText(R.string.activity_top_up_select);

        mOperatorsSpinnerMaskButton.setHint("");

        mOperatorsSpinnerMaskButton.setEnabled(true);



    }

    /**
     * Reverses the second stage, clearing the overlay text and showing the select prompt as a hint
     * instead; used while offers are reloading and when none came back.
     */
    private void disableUIelementsSecondStage() {
        mOperatorsSpinner.setEnabled(false);

        mOperatorsSpinnerMaskButton.setText("");

        mOperatorsSpinnerMaskButton.setHint(getResources().getString(R.string.activity_top_up_select));

        mOperatorsSpinnerMaskButton.setEnabled(false);

    }

    /**
     * Third stage, after an operator is picked: the phone field opens; Proceed is still left to
     * the text watcher.
     */
    private void enableUIelementsThirdStage() {
        mPhoneNumberEditText.setEnabled(true);
    }

    /**
     * Locks every input while a purchase request is running so the selection cannot change under
     * it.
     */
    private void disableUIelementsWhileRequestPending() {
        mCountriesAutoCompleteTextView.setEnabled(false);
        mOperatorsSpinner.setEnabled(false);
        mOperatorsSpinnerMaskButton.setEnabled(false);
        mPhoneNumberEditText.setEnabled(false);
        mProceedButton.setEnabled(false);
    }

    private void enableUIelementsAfterRequest() {
        mCountriesAutoCompleteTextView.setEnabled(true);
        mOperatorsSpinner.setEnabled(true);
        mOperatorsSpinnerMaskButton.setEnabled(true);
        mPhoneNumberEditText.setEnabled(true);
        mProceedButton.setEnabled(true);
    }

    private void showSnackBar() {
        // 10000 fits in a Short (max 32767), which is the type the builder takes here.
        Short duration = 10000;
        new SnackBar.Builder(this)
                .withOnClickListener(setupCloseSnackListener())
                .withMessage(getResources().getString(R.string.activity_top_up_snack_message))
                .withActionMessage(getResources().getString(R.string.activity_top_up_snack_close_button))
                .withTextColorId(R.color.splash_screen_orange)
                .withBackgroundColorId(R.color.background_material_dark)
                .withVisibilityChangeListener(setupVisibilityListener())
                .withDuration(duration)
                .show();
    }

    /**
     * Two-step lookup from button position to offer. Example: offers [A on carrier X, B on carrier
     * Y, C on carrier X] with X selected give indices [0, 2], so button 1 returns C.
     */
    private TopUpOffer getTopUpOfferForButton(int index) {
        return mTopUpOffers.get(mOfferButtonsIndices.get(index));
    }

    private TextWatcher setupPhoneTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // Validates the whole field on each edit against the selected country code; once
                // valid the keyboard is hidden and Proceed is enabled, and any edit that breaks
                // validity disables it again.
                if(WasabeeUtils.isValidPhoneNumber(mUserSelectedCountryCode, s.toString())) {
                    hideSoftKeyboard();
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setEnabled(false);
                }

            }
        };
    }


    /**
     * Clicks alternate between opening the dropdown and doing nothing, since only the flag's false
     * state calls showDropDown.
     */
    private void toggleCountriesDropdown() {
        if (!mShowDropdown) {
            // With a country already chosen the keyboard is hidden so the list is browsed rather
            // than typed into.
            if(mCurrentlySelectedCountry != null) {
                hideSoftKeyboard();
            }

            mCountriesAutoCompleteTextView.showDropDown();
        }
        mShowDropdown = !mShowDropdown;
    }

    /**
     * Builds one button per entry of mOfferButtonsIndices inside mDynamicLinear, each with weight
     * 1 so they share the row width.
     */
    private void initButtonsDynamically() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);

        params.setMargins(8,0,8,0);

        // The button's position in this loop is used as its view id, its tag, and its index into
        // mButtons and mOfferButtonsIndices.
        for(int offerButtonIndex = 0; offerButtonIndex < mOfferButtonsIndices.size(); offerButtonIndex++) {
            Button btn = new Button(this);

            // The first button starts selected so Proceed always has an offer to act on.
            if ( offerButtonIndex == 0) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }



            if(offerButtonIndex == 0 || offerButtonIndex == mOfferButtonsIndices.size()) {
                params.setMargins(0,0,0,0);
            } else {
                params.setMargins(8,0,8,0);
            }

            TopUpOffer topUpOffer = getTopUpOfferForButton(offerButtonIndex);

            btn.setId(offerButtonIndex);

            btn.setTag(offerButtonIndex);

            String offerValue;

            // Only the whole part of the value is shown, e.g. "10.50" becomes "10"; a value with
            // no dot is used as is.
            if(topUpOffer.value.contains(".")) {
                offerValue = topUpOffer.value.substring(0, topUpOffer.value.indexOf("."));
            } else {
                offerValue = topUpOffer.value;
            }

            // Label is value, currency, and the credit cost in brackets with the localized credits
            // word.
            btn.setText(offerValue + " " + topUpOffer.currency + " (" + topUpOffer.credits + " " + getResources().getString(R.string.credits) + ")");
            btn.setBackgroundResource(R.drawable.selector_wasabee_price);
            btn.setMinLines(1);
            btn.setMaxLines(2);
            btn.setTextColor(getResources().getColor(android.R.color.white));
            btn.setLayoutParams(params);
            btn.setOnClickListener(this);

            mDynamicLinear.addView(btn);
            mButtons.add(btn);

            // Hidden inside the loop, so the "offers disabled" text only goes away when at least
            // one button is added.
            mOffersDisabledView.setVisibility(View.INVISIBLE);
        }
    }

    private void removeButtons() {
        if(mDynamicLinear != null && mDynamicLinear.getChildCount() > 0) {
            mDynamicLinear.removeAllViews();
        }
        // keep the button list in step with the views, indices map onto mOfferButtonsIndices
        mButtons.clear();
    }

    /**
     * Shared by every offer button: clears the selection on all of them, then selects the clicked
     * one, giving radio-button behavior.
     */
    @Override
    public void onClick(View v) {
        refreshButtonUI();
        Button button = (Button) v;
        button.setSelected(true);
    }

    private void refreshButtonUI() {
        for(Button btn: mButtons) {
            btn.setSelected(false);
        }
    }

    private SnackBar.OnMessageClickListener setupCloseSnackListener() {
        return new SnackBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable parcelable) {
            }
        };
    }

    private SnackBar.OnVisibilityChangeListener setupVisibilityListener() {
        return new SnackBar.OnVisibilityChangeListener() {
            @Override
            public void onShow(int i) {

            }

            @Override
            public void onHide(int i) {

            }
        };
    }

    private View.OnClickListener setupProceedButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed acts on the first selected button only; the break after it stops the
                // loop.
                String enteredPhoneNumber = mPhoneNumberEditText.getText().toString();

                if (!WasabeeUtils.isValidPhoneNumber(mUserSelectedCountryCode, enteredPhoneNumber)) {
                    Toast.makeText(TopupActivity.this, getResources().getString(R.string.invalid_phone_number_entered_alert), Toast.LENGTH_LONG).show();
                } else {
                    for (int i = 0; i < mButtons.size(); i++) {
                        if (mButtons.get(i).isSelected()) {
                            TopUpOffer topUpOffer = getTopUpOfferForButton(i);

                            if(topUpOffer.recipientIdType != null && topUpOffer.recipientIdType == REMITTANCE_TYPE_MSISDN) {

                            } else if(topUpOffer.recipientIdType != null && topUpOffer.recipientIdType == REMITTANCE_TYPE_ACCOUNT) {

                            }

                            // Compares the stored credit balance with the offer's cost; when short
                            // it opens the not-enough-credits dialog and sends nothing.
                            if (mPreferences.getUserCredits() < topUpOffer.credits) {
                                showDialog("NotEnoughTopUpCreditsDialogFragment");
                                break;
                            } else {
                                // Inputs stay locked and the loader replaces Proceed until one of
                                // the post listeners runs.
                                disableUIelementsWhileRequestPending();
                                showLoader();
                                // Same offer id and phone number go to either the top-up or the
                                // remittance post, chosen by the intent type.
                                if(activityType.equalsIgnoreCase(TopupActivity.ACTIVITY_TYPE_TOPUP)) {
                                    JsonRequestManager.getInstance(TopupActivity.this)
                                            .createTopUpPostOffer(createTopUpPostOfferRequestSuccessListener(), createTopUpPostOfferRequestErrorListener(), topUpOffer.id, enteredPhoneNumber);
                                } else {
                                    JsonRequestManager.getInstance(TopupActivity.this)
                                            .createRemittancePostOffer(createRemittancePostOfferRequestSuccessListener(), createRemittancePostOfferRequestErrorListener(), topUpOffer.id, enteredPhoneNumber);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Undoes showLoader, putting Proceed back in the loader's place.
     */
    private void hideLoader() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mProceedButton.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener setupCancelButonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopupActivity.this.finish();
            }
        };
    }

    private View.OnClickListener setupOperatorsSpinnerMaskButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask TextView sits over the spinner and forwards clicks to it, but only
                // while the spinner is enabled.
                if (mOperatorsSpinner != null && mOperatorsSpinner.isEnabled()) {
                    mOperatorsSpinner.performClick();
                }

            }
        };
    }

    private AdapterView.OnItemClickListener setupCountrySelectedListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, which holds the filtered, sorted list, so the
                // position matches what was tapped.
                mCurrentlySelectedCountry = (String)mCountriesAutoCompleteTextView.getAdapter().getItem(position);
                // Locks the operator spinner right away so it cannot be used with the previous
                // country's offers while new ones load.
                disableUIelementsSecondStage();
                refreshCallingCodeTextAndFetchOffers(mCurrentlySelectedCountry);
                hideSoftKeyboard();
            }
        };
    }

    private AdapterView.OnItemSelectedListener setupOfferOperatorsSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Old buttons and indices are cleared before filtering so the button row only
                // holds offers for this carrier.
                removeButtons();

                enableUIelementsThirdStage();

                mOfferButtonsIndices.clear();

                // Valid because the spinner's adapter wraps mOperators directly.
                String selectedCarrierName = mOperators.get(position);

                mOperatorsSpinnerMaskButton.setText(selectedCarrierName);

                for(int i = 0; i < mTopUpOffers.size(); i++) {
                    TopUpOffer topUpOffer = mTopUpOffers.get(i);
                    // Top-up offers are grouped by carrier; the remittance listener below groups
                    // by name instead.
                    if(topUpOffer.carrier.equals(selectedCarrierName)) {
                        mOfferButtonsIndices.add(i);
                    }
                }

                initButtonsDynamically();


                // The hint still holds '#' only after a country change; the '#' marks are stripped
                // and the "+code" prefix is moved into the text with the cursor after it, so
                // picking another operator later keeps what was typed.
                if(mPhoneNumberEditText.getHint().toString().contains("#")) {
                    String phoneNumberPlaceHolder = mPhoneNumberEditText.getHint().toString().replaceAll("#", "");
                    mPhoneNumberEditText.setHint("");
                    mPhoneNumberEditText.setText(phoneNumberPlaceHolder);
                    mPhoneNumberEditText.setSelection(phoneNumberPlaceHolder.length());
                }

                mPhoneNumberEditText.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Works like the top-up operator listener, but matches offers by their name field, which
     * remittance offers carry instead of a carrier.
     */
    private AdapterView.OnItemSelectedListener setupRemittanceOperatorSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                removeButtons();

                enableUIelementsThirdStage();

                mOfferButtonsIndices.clear();

                String selectedRemittanceName = mOperators.get(position);

                mOperatorsSpinnerMaskButton.setText(selectedRemittanceName);

                for(int i = 0; i < mTopUpOffers.size(); i++) {
                    TopUpOffer remittance = mTopUpOffers.get(i);
                    if(remittance.name.equals(selectedRemittanceName)) {
                        mOfferButtonsIndices.add(i);
                    }
                }

                initButtonsDynamically();


                if(mPhoneNumberEditText.getHint().toString().contains("#")) {
                    String phoneNumberPlaceHolder = mPhoneNumberEditText.getHint().toString().replaceAll("#", "");
                    mPhoneNumberEditText.setHint("");
                    mPhoneNumberEditText.setText(phoneNumberPlaceHolder);
                    mPhoneNumberEditText.setSelection(phoneNumberPlaceHolder.length());
                }

                mPhoneNumberEditText.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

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

    private View.OnFocusChangeListener setupSpinnerCountryFocusChangeListener() {
        return new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus after a pick, any partly typed text is replaced by the picked
                // name and the dropdown closed; before any pick, only the hint changes between
                // typing and select prompts.
                if (!hasFocus  && mCurrentlySelectedCountry != null) {
                    mCountriesAutoCompleteTextView.setText(mCurrentlySelectedCountry);
                    mCountriesAutoCompleteTextView.dismissDropDown();
                } else if( mCurrentlySelectedCountry == null) {
                    if (hasFocus) {
                        mCountriesAutoCompleteTextView.setHint(R.string.activity_top_up_type);
                    } else {
                        mCountriesAutoCompleteTextView.setHint(R.string.activity_top_up_select);
                    }
                }
            }
        };

    }

    /**
     * Sorting the adapter also reorders mCountries, since the adapter wraps that list; comparison
     * ignores case.
     */
    private ArrayAdapter<String> setupSpinnerCountryAdapter() {
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, R.layout.spinner_country_item, mCountries);

        countryAdapter.sort(new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });

        return countryAdapter;
    }

    /**
     * Collects distinct carriers from the offers without clearing mOperators first, so callers
     * rely on clearLists having run before the new response.
     */
    private ArrayAdapter<String> setupOperatorsSpinnerAdapter() {

        if(mTopUpOffers != null && mTopUpOffers.size() > 0) {
            for(TopUpOffer topUpOffer: mTopUpOffers) {
                if(!mOperators.contains(topUpOffer.carrier)) {
                    mOperators.add(topUpOffer.carrier);
                }

            }
        }
        ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<>(this, R.layout.spinner_country_item, mOperators);



        return operatorsAdapter;
    }

    /**
     * Same as the operator adapter, but the distinct values are remittance names.
     */
    private ArrayAdapter<String> setupRemittancesSpinnerAdapter() {

        if(mTopUpOffers != null && mTopUpOffers.size() > 0) {
            for(TopUpOffer remittance: mTopUpOffers) {
                if(!mOperators.contains(remittance.name)) {
                    mOperators.add(remittance.name);
                }
            }
        }

        ArrayAdapter<String> remittancesAdapter = new ArrayAdapter<>(this, R.layout.spinner_country_item, mOperators);



        return remittancesAdapter;
    }

    private void initUserInfo() {
        // When the map is null the country fields stay null until the user picks a country.
        Map<String, String> userNetworkInfo = WasabeeUtils.getUserNetworkInfo(this);
        if (userNetworkInfo != null) {

            mUserSimCountryCode = userNetworkInfo.get("countryCode");

            mUserSelectedCountryCode = mUserSimCountryCode;

            mUserCountryCallingCode = WasabeeUtils.getCountryCallingCode(this, mUserSimCountryCode);
        }
    }

    /**
     * Reloads everything for a newly picked country: resets codes, clears lists and buttons,
     * returns to the first stage, starts the async offers request, and resets the phone field.
     */
    private void refreshCallingCodeTextAndFetchOffers(String countryName) {
        mUserSelectedCountryCode = WasabeeUtils.getCountryCodeFromDisplayName(countryName);

        mUserCountryCallingCode = WasabeeUtils.getCountryCallingCodeFromDisplayName(this, countryName);

        // Clearing before the request keeps stale offers and buttons from the previous country
        // from mixing with the response.
        clearLists();
        removeButtons();
        enableUIelementsFirstStage();

        if(activityType.equalsIgnoreCase(TopupActivity.ACTIVITY_TYPE_TOPUP)) {
            JsonRequestManager.getInstance(this).createTopUpGetOffers(createTopUpGetOffersRequestSuccessListener(), createTopUpGetOffersRequestErrorListener(), mUserSelectedCountryCode);
        } else {
            JsonRequestManager.getInstance(this).createRemittanceGetOffers(createRemittancesRequestSuccessListener(), createRemittancesRequestErrorListener(), mUserSelectedCountryCode);
        }

        // Placeholder is "+" plus the calling code padded with '#' to 15 characters after the
        // plus; e.g. code "44" (length 2) gets 13 '#', 16 characters in all.
        String phoneNumberPlaceHolder = "+" + mUserCountryCallingCode;

        for(int i = 0; i < 15 - mUserCountryCallingCode.length(); i++) {
            phoneNumberPlaceHolder += "#";
        }

        // Text is emptied so the hint shows; the operator listener later turns the hint into text.
        mPhoneNumberEditText.setText("");

        mPhoneNumberEditText.setHint(phoneNumberPlaceHolder);
    }

    private void clearLists() {
        if(mOperators != null) {
            mOperators.clear();
        }

        if(mButtons != null) {
            mButtons.clear();
        }

        if(mTopUpOffers != null) {
            mTopUpOffers.clear();
        }

        if(mOfferButtonsIndices != null) {
            mOfferButtonsIndices.clear();
        }
    }

    /**
     * If a fragment with this tag is already attached it is removed and nothing new is shown;
     * otherwise a dialog is created for the three known tags, and an unknown tag shows nothing.
     */
    private void showDialog(String fragmentTag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            DialogFragment fragment = null;
            switch (fragmentTag) {
                case "TopUpSubmissionDialogFragment":
                    fragment = new TopUpSubmissionDialogFragment();

                    // The submission dialog gets the activity type so it can tell top-ups from
                    // remittances.
                    Bundle args = new Bundle();
                    args.putString(ACTIVITY_TYPE, activityType);

                    fragment.setArguments(args);
                    break;
                case "NotEnoughTopUpCreditsDialogFragment":
                    fragment = new NotEnoughTopUpCreditsDialogFragment();
                    break;
                case "UnsupportedCountryDialogFragment":
                    fragment = new UnsupportedCountryDialogFragment();
                    break;
            }

            if (fragment != null) {
                fragment.show(ft, fragmentTag);
            }
        }
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogFragment) {
        // Confirming the submission dialog closes this screen; confirming the credits dialog opens
        // the screen for earning credits.
        if (dialogFragment.equals(TopUpSubmissionDialogFragment.class)) {
            TopupActivity.this.finish();
        } else if (dialogFragment.equals(UnsupportedCountryDialogFragment.class)) {
        } else if (dialogFragment.equals(NotEnoughTopUpCreditsDialogFragment.class)) {
            Intent creditsIntent = new Intent(this, EarnCreditsActivity.class);
            startActivity(creditsIntent);
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogFragment) {
        if (dialogFragment.equals(TopUpSubmissionDialogFragment.class)) {
        } else if (dialogFragment.equals(UnsupportedCountryDialogFragment.class)) {
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void showLoader() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProceedButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A success listener for the top up offers request
     *
     * @return the response listener
     */
    Response.Listener<JSONObject> createTopUpGetOffersRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Clears before parsing so the list holds only this response's offers.
                mTopUpOffers.clear();

                try {
                    // Every key read with getString or getInt is required; a missing one throws,
                    // ends the loop, and skips the spinner setup below, leaving any offers parsed
                    // so far in the list.
                    JSONArray topups = response.getJSONArray("topups");

                    for(int i = 0; i < topups.length(); i++) {
                        JSONObject topupJson = topups.getJSONObject(i);

                        TopUpOffer topUpOffer = new TopUpOffer();

                        topUpOffer.id = topupJson.getString("id");
                        topUpOffer.carrier = topupJson.getString("carrier");
                        topUpOffer.countryCode = topupJson.getString("country_code");
                        topUpOffer.value = topupJson.getString("value");
                        topUpOffer.currency = topupJson.getString("currency");
                        topUpOffer.credits = topupJson.getInt("credits");

                        mTopUpOffers.add(topUpOffer);
                    }

                    // Detaching the adapter first drops any operator list from an earlier
                    // response.
                    mOperatorsSpinner.setAdapter(null);

                    // An empty list means the country has no offers: the spinner stays disabled
                    // and the unsupported country dialog is shown.
                    if(mTopUpOffers.size() > 0) {
                        mOperatorsSpinner.setAdapter(setupOperatorsSpinnerAdapter());
                        mOperatorsSpinner.setOnItemSelectedListener(setupOfferOperatorsSpinnerListener());
                        enableUIelementsSecondStage();
                    } else {
                        disableUIelementsSecondStage();
                        showDialog("UnsupportedCountryDialogFragment");
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * A error listener for the top up offers request
     *
     * @return the response error listener
     */
    Response.ErrorListener createTopUpGetOffersRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * A success listener for the top up posts offer request
     *
     * @return the response listener
     */
    Response.Listener<JSONObject> createTopUpPostOfferRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dialog first, then the inputs unlock and Proceed comes back in place of the
                // loader.
                showDialog("TopUpSubmissionDialogFragment");
                enableUIelementsAfterRequest();
                hideLoader();
            }
        };
    }

    /**
     * A error listener for the top up posts offer request
     *
     * @return the response listener
     */
    Response.ErrorListener createTopUpPostOfferRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure only restores the inputs and Proceed; the selection and phone number
                // stay as they were.
                enableUIelementsAfterRequest();
                hideLoader();
            }
        };
    }

    /**
     * A success listener for the Remittance offers request
     *
     * @return the response listener
     */
    Response.Listener<JSONObject> createRemittancesRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mTopUpOffers.clear();

                try {
                    // Remittance offers are read from the same "topups" array key, with type,
                    // recipient id type and name instead of carrier.
                    JSONArray remittances = response.getJSONArray("topups");

                    for(int i = 0; i < remittances.length(); i++) {
                        JSONObject remittanceJson = remittances.getJSONObject(i);

                        TopUpOffer topUpOffer = new TopUpOffer();

                        topUpOffer.id = remittanceJson.getString("id");
                        topUpOffer.countryCode = remittanceJson.getString("country_code");
                        topUpOffer.type = remittanceJson.getString("type");
                        topUpOffer.recipientIdType = remittanceJson.getString("recipient_id_type");
                        topUpOffer.value = remittanceJson.getString("value");
                        topUpOffer.name = remittanceJson.getString("name");
                        topUpOffer.currency = remittanceJson.getString("currency");
                        topUpOffer.credits = remittanceJson.getInt("credits");

                        // account_id is the only optional key; the offer's accountId keeps its
                        // default when it is missing.
                        if(remittanceJson.has("account_id")) {
                            topUpOffer.accountId = remittanceJson.getString("account_id");
                        }

                        mTopUpOffers.add(topUpOffer);
                    }

                    mOperatorsSpinner.setAdapter(null);

                    if(mTopUpOffers.size() > 0) {
                        // The spinner lists remittance names, matched by
                        // setupRemittanceOperatorSpinnerListener.
                        mOperatorsSpinner.setAdapter(setupRemittancesSpinnerAdapter());
                        mOperatorsSpinner.setOnItemSelectedListener(setupRemittanceOperatorSpinnerListener());
                        enableUIelementsSecondStage();
                    } else {
                        disableUIelementsSecondStage();
                        showDialog("UnsupportedCountryDialogFragment");
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * A error listener for the remittance offers request
     *
     * @return the response listener
     */
    Response.ErrorListener createRemittancesRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response was received, so the status code
                // is only logged when there is one.
                if(error.networkResponse != null) {
                    int errorCode = error.networkResponse.statusCode;
                    Log.i("Remittances error", " " + errorCode);
                }

            }
        };
    }

    /**
     * A success listener for the remittance posts offer request
     *
     * @return the response listener
     */
    Response.Listener<JSONObject> createRemittancePostOfferRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Same completion path as the top-up post: the submission dialog, whose positive
                // button finishes the activity.
                showDialog("TopUpSubmissionDialogFragment");
                enableUIelementsAfterRequest();
                hideLoader();
            }
        };
    }

    /**
     * A error listener for the remittance posts offer request
     *
     * @return the response listener
     */
    Response.ErrorListener createRemittancePostOfferRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Restores inputs and Proceed so the user can retry the same selection.
                enableUIelementsAfterRequest();
                hideLoader();
            }
        };
    }

}
