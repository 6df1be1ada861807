/*
 * Shows the last registration screen, and a tap on its success image tells the hosting activity
 * through onRegistrationFinished. The view is inflated in onCreateView, and the click listener is
 * attached in onActivityCreated, once the activity is available. The host must implement
 * RegistrationProgressListener.
 */
package mobile.app.wasabee.UI.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.RegistrationBaseFragment;
import mobile.app.wasabee.listener.RegistrationProgressListener;

/**
 * This Fragment is the last step in the registration process flow
 */
public class RegistrationSuccessFragment extends RegistrationBaseFragment {

    public static final String FRAGMENT_TAG = "RegistrationSuccessFragment";

    private ImageView mSuccessImage;
    private RegistrationProgressListener mRegistrationProgressListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registration_flashcall_success, container, false);
        mSuccessImage = (ImageView) view.findViewById(R.id.registration_success_img);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // RegistrationProgressListener.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mSuccessImage.setOnClickListener(setupSuccessImageOnClickListener());
    }

    private View.OnClickListener setupSuccessImageOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the image is the only action on this screen that reports finishing.
                mRegistrationProgressListener.onRegistrationFinished();
            }
        };
    }
}
