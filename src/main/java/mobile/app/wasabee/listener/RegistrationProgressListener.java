/*
 * Callbacks for registration steps and for failed flash calls, failed or retried messages and
 * phone number edits.
 */
package mobile.app.wasabee.listener;

public interface RegistrationProgressListener {

    void onRegistrationInit();
    void onRegistrationCredentialsEntered();
    void onRegistrationFinished();
    void onRegistrationComplete();
    void onFlashCallFailed();
    void onMessageFail();
    void onMessageRetry();
    void onPhoneNumberEdit();
}
