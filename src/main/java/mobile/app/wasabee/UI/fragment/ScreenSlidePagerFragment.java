/*
 * Displays one page of an image slider. The create factory stores the page index and the whole
 * list of image paths in the fragment's arguments. onCreate reads the index from them, and once
 * the activity exists, onActivityCreated loads the path at that index as a Uri into the page's
 * ImageView.
 */
package mobile.app.wasabee.UI.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import mobile.app.wasabee.R;

/**
 * This fragment handles the slider screen pages
 */
public class ScreenSlidePagerFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    public static final String EXTRA_IMAGE_PATH = "extraImagePath";
    private int mPageNumber;
    /**
     * Not checked here; each page's list must simply contain an entry at its own index.
     */
    public static final int NUM_PAGES = 3;
    private ImageView mImageView;

    /**
     * Create a new instance of ScreenSlidePagerFragment, providing "page" as an argument.
     */
    public static ScreenSlidePagerFragment create(int pageNumber, ArrayList<String> imagesPath) {
        ScreenSlidePagerFragment fragment = new ScreenSlidePagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        // Every page receives the full list and picks its own entry later by index.
        args.putStringArrayList(EXTRA_IMAGE_PATH, imagesPath);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getIntent().getExtras();
        // Reading from arguments means the index survives when the system recreates the fragment.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        mImageView = (ImageView) rootView.findViewById(R.id.slider_imageview);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For example, page 1 shows the second path; an index at or beyond the list size throws
        // IndexOutOfBoundsException, and a missing list throws NullPointerException.
        mImageView.setImageURI(Uri.parse(getArguments().getStringArrayList(EXTRA_IMAGE_PATH).get(mPageNumber)));
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
