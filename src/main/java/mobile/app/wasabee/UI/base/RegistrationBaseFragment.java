package mobile.app.wasabee.UI.base;

import android.support.v4.app.Fragment;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * The base of the registration steps.
 */
public class RegistrationBaseFragment extends Fragment {

    /** The stored number in international format, read in the given country; as it is when unreadable. */
    protected String getInternationalFormattedNumber(String msisdn, String countryIso) {
        if (msisdn == null) {
            return "";
        }
        String number = msisdn.startsWith("00") ? "+" + msisdn.substring(2) : msisdn;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, countryIso == null ? null : countryIso.toUpperCase(Locale.ENGLISH)),
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
