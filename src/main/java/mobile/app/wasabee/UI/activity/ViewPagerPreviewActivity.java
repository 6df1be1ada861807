/*
 * Shows a conversation's images in a swipeable pager, opening on the image the caller passed and
 * letting the user share whichever image is on screen. onCreate reads the conversation id and the
 * selected URI from the intent. It loads the conversation's content URIs and their storage URIs,
 * finds the selected image's index, decides from free memory whether the adapter must decode
 * images, and then wires the pager. As pages change, onPageSelected keeps mSelectedUri and the "n
 * / total" title in step with the visible page, so the share action always sends the image being
 * viewed.
 */
package mobile.app.wasabee.UI.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.adapter.CustomPagerAdapter;
import mobile.app.wasabee.util.WasabeeUtils;

/**
 * This Activity presents all images with swipe gesture, mentioned in the chat.
 * Allows user to share the image, with others
 *
 * When the available memory is low compared to the size of the selected image,
 * the adapter is told that the images need decoding.
 */
@SuppressWarnings("deprecation")
public class ViewPagerPreviewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_SELECTED_IMG_URI = "extraSelectedImgUri";
    public static final String EXTRA_CONVERSTATION_ID = "extraConversationId";
    private CustomPagerAdapter mCustomAdapter;
    private ViewPager mViewPager;
    private Uri mSelectedUri;
    /**
     * listImages feeds the adapter, while listPaths is compared against and indexed by pager
     * position, so both lists must hold the same images at the same indices.
     */
    private ArrayList<String> listImages = new ArrayList<>();
    private ArrayList<String> listPaths = new ArrayList<>();
    /**
     * Stays -1 when the selected URI matches none of the conversation's images, and onCreate then
     * finishes the activity.
     */
    private int mCurrentItem = -1;
    private boolean imgNeedsDecoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager_preview);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources()
                    .getColor(R.color.preview_background));
            getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(
                            0xFF2B2B2B));
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        try {
            String conversationId = getIntent().getStringExtra(EXTRA_CONVERSTATION_ID);
            listPaths = WasabeeQueries.getImagesContentUris(this, conversationId);
            // The storage URIs are derived from listPaths, which is what keeps the two lists
            // aligned one to one.
            listImages = WasabeeQueries.getImagesStorageUris(this, listPaths);
            String selectedUriString = getIntent().getStringExtra(EXTRA_SELECTED_IMG_URI);
            mSelectedUri = Uri.parse(selectedUriString);

            // Find the position of the image to open and show its index in the title
            for (int i = 0; i < listPaths.size(); i++) {
                String path = listPaths.get(i);
                String selectedPath = mSelectedUri.toString();

                // The match ignores case, and the loop does not stop on a match, so if several
                // entries match, the last one sets the title and mCurrentItem; a match at index 2
                // of 7 images gives the title "3 / 7".
                if (path.equalsIgnoreCase(selectedPath)) {
                    try {
                        getSupportActionBar()
                                .setTitle(currentImageTextView(String.valueOf(i + 1),
                                        String.valueOf(listPaths.size())));
                        mCurrentItem = i;
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mCurrentItem == -1) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // Decoding is flagged when available memory is under ten times the selected image's size:
        // with 40 MB free and a 5 MB image, 40 < 50 sets the flag, while 60 MB free would not.
        float availableMem = WasabeeUtils.getMemoryInfoInMB(this);
        float sizeOfUri = WasabeeUtils.getSizeOfUriInMB(this, mSelectedUri);

        // TODO - Improve this logic of finding whether an image needs to be loaded on a background
        // thread based on memory details
        if (availableMem < 10 * sizeOfUri) {
            imgNeedsDecoding = true;
        }

        mCustomAdapter = new CustomPagerAdapter(this, listImages, imgNeedsDecoding);
        mViewPager.setAdapter(mCustomAdapter);
        // Opens the pager on the matched image rather than on the first one.
        mViewPager.setCurrentItem(mCurrentItem);
        mViewPager.setPageMargin(0);

        mViewPager.addOnPageChangeListener(this);
        mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            /**
             * Apply a property transformation to the given page.
             *
             * @param page     Apply the transformation to this page
             * @param position Position of page relative to the current front-and-center
             */
            @Override
            public void transformPage(View page, float position) {
                // Alpha is ||position| - 1|, so the centred page (position 0) is opaque, a page
                // halfway off screen (position ±0.5) is at 0.5, and a page just off screen (±1) is
                // fully transparent, giving a cross-fade while swiping.
                float normalizedPosition = Math.abs(Math.abs(position) - 1);
                page.setAlpha(normalizedPosition);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Joins the one-based index and the total, e.g. "3" and "7" become "3 / 7".
     */
    private String currentImageTextView(String current, String total) {
        return new StringBuilder()
                .append(current)
                .append(" / ")
                .append(total)
                .toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_viewpager_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.ic_action_photo_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                // mSelectedUri is updated by onPageSelected, so this shares the page currently
                // shown rather than the one the activity opened with; the MIME type is fixed to
                // image/png.
                share.putExtra(Intent.EXTRA_STREAM, mSelectedUri);
                startActivity(Intent.createChooser(share, "ShareImage"));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks home and share as handled; any other item falls through to the
        // superclass in the default case.
        return true;
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {
        // Keeps mSelectedUri on the visible page so a later share sends this image.
        mSelectedUri = Uri.parse(listPaths.get(position));

        getSupportActionBar().setTitle(
                currentImageTextView(String.valueOf(position + 1),
                        String.valueOf(listPaths.size())));

        mViewPager.setCurrentItem(position);
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the user
     * begins dragging, when the pager is automatically settling to the current page,
     * or when it is fully stopped/idle.
     *
     * @param state The new scroll state.
     * @see ViewPager#SCROLL_STATE_IDLE
     * @see ViewPager#SCROLL_STATE_DRAGGING
     * @see ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
