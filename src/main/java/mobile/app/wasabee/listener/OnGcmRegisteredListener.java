/*
 * Reports a registration id string on success or the exception on failure.
 */
package mobile.app.wasabee.listener;

public interface OnGcmRegisteredListener {

    void OnGcmRegistered(String regId);
    void OnGcmRegistrationError(Exception e);

}
