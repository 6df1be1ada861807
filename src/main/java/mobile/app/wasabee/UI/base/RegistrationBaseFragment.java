package mobile.app.wasabee.UI.base;

import android.support.v4.app.Fragment;

import mobile.app.wasabee.util.WasabeeUtils;

/**
 * The base of the registration steps.
 */
public class RegistrationBaseFragment extends Fragment {

    /** The stored number in international format, read in the given country; as it is when unreadable. */
    protected String getInternationalFormattedNumber(String msisdn, String countryIso) {
        return WasabeeUtils.getInternationalFormattedNumber(msisdn, countryIso);
    }
}
