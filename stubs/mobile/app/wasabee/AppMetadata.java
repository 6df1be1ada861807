// Stand-in for the push-box ad SDK's constants (an ad SDK is not rebuilt).
package mobile.app.wasabee;

public class AppMetadata {

    public static final String EXTRA_COMMAND_KEY = "command";
    public static final String EXTRA_VALUE_KEY = "value";
    public static final String COMMAND_AD_CLICKED = "adClicked";
    public static final String DIAL_URI_PREFIX = "tel:";
}
