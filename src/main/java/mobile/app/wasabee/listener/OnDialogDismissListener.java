/*
 * Reports which dialog button was pressed, tagged with a Class argument.
 */
package mobile.app.wasabee.listener;

public interface OnDialogDismissListener {
    void onDialogPositiveButtonPressed(Class clss);

    void onDialogNegativeButtonPressed(Class clss);

}
