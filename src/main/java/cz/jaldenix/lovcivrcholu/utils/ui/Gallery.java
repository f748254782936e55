/*
 * A custom layout that shows the photos of one place, or of a list of image places, one at a time
 * with page dots, a thumbnail strip, author text and edit buttons. Images come from the database
 * helper through setPlace or refreshImages, or from setImagePlaces, and all views read the shared
 * index selectedImage into the images list. peakGalleryPic shows the selected file, or, when it is
 * not on disk and download is set, fetches the thumbnail and then the full image off the UI thread
 * and posts the result back through the activity. A touch listener turns moves into page swipes, a
 * vertical swipe that calls the stored click listener, pinch zoom in fullscreen, and panning of a
 * zoomed image. setActivity must be called before images are shown, since file paths, downloads
 * and UI callbacks all use that activity.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.ImagePlace;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.network.updators.ImageUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DeletePhotoPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends RelativeLayout {

    /**
     * Index into images of the picture on screen; the dots, the thumbnail highlight, the author
     * text and the delete, rotate and download calls all read it.
     */
    private int selectedImage = 0;
    /**
     * Stored by the overridden setOnClickListener instead of being set on the view; it is called
     * on a vertical swipe and by the back button.
     */
    private OnClickListener galleryClick;

    ImageView galleryImage;
    HorizontalScrollView sv_minibar;
    ImageView galleryPrevious;
    ImageView galleryNext;
    LinearLayout ll_dots;
    LinearLayout ll_minibar;
    ProgressBar progressBar;
    TextView author;
    LinearLayout ll_gallery_button_bar;
    LinearLayout ll_b_delete;
    LinearLayout ll_b_back;
    LinearLayout ll_b_addImage;
    LinearLayout ll_b_rotate;
    List<Image> images;
    List<AsyncImageView> barImages;
    Place place;
    Activity activity;
    /**
     * Controls the scale type, the button bar, the author text and the edit buttons, and whether
     * pinch zoom is allowed.
     */
    boolean fullscreen = false;
    /**
     * When false, peakGalleryPic leaves a picture that is not on disk undisplayed instead of
     * starting a download.
     */
    boolean download = true;
    /**
     * Set only by setImagePlaces; when not empty, its entries line up by index with images, so the
     * author text can add country, locality and place names.
     */
    ArrayList<ImagePlace> imagePlaces;

    /**
     * Opens the delete dialog for the selected image; the list and the view change only if the
     * dialog reports a deletion when it is dismissed.
     */
    private OnClickListener deleteListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

                DeletePhotoPopup deletePopup = new DeletePhotoPopup(getContext());
                deletePopup.setData(activity, images.get(selectedImage), place);
                deletePopup.setCanceledOnTouchOutside(true);
                deletePopup.setCancelable(true);
                deletePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (deletePopup.isDeleted()) {
                            // Removes the deleted image locally so the index and the dots match
                            // what is left.
                            images.remove(selectedImage);
                            if (images.size() == 0) {
                                // With no image left, the list is reloaded from the database and
                                // the vertical swipe action runs, the same as the back button.
                                refreshImages(true);
                                onSwipeTopBottomInner();
                            } else {
                                // Keeps the index in range after the removal. With 3 images left
                                // and index 1, it goes 1 to 2 and back to 1, now showing the image
                                // that followed the deleted one; with index 3 (the old last), only
                                // the decrement applies and it lands on 2, the new last; with
                                // index 0 and one image left, neither branch runs.
                                if (selectedImage < images.size() - 1) {
                                    selectedImage++;
                                }
                                if (selectedImage > 0) {
                                    selectedImage--;
                                }
                            }
                            peakGalleryPic();
                            refreshGallery();
                        }
                    }
                });
                deletePopup.show();
            }


    };

    /**
     * Rotates both the full image file and its thumbnail by 90 degrees; the reload runs on the UI
     * thread because the listener is called back from the worker.
     */
    private OnClickListener rotateListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Image image = images.get(selectedImage);
            ImageUpdater.imageRotate90(activity, image.getPath(activity) , image.getPathThumb(activity), place, image, new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int position, int id, String locality, String districtName, Object countyId) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // refreshImages resets the index to 0, so after a rotation the gallery
                            // shows the first image again.
                            refreshImages(true);
                            peakGalleryPic();
                            refreshGallery();
                        }
                    });

                }

                @Override
                public void taskMessage(Runnable task, String message) {

                }
            });
        }
    };


    private OnClickListener exitFullscreenListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onSwipeTopBottomInner();
        }
    };


    public Gallery(Context context) {
        super(context);
        initView();
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Gallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public Gallery(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Inflates the gallery layout into this view, wires the arrows and buttons, and computes the
     * swipe threshold used by the touch listener.
     */
    private void initView() {
        View layout = inflate(getContext(), R.layout.gallery, this);
        this.galleryImage = layout.findViewById(R.id.image);
        this.galleryPrevious = layout.findViewById(R.id.previous);
        this.galleryNext = layout.findViewById(R.id.next);
        this.ll_dots = layout.findViewById(R.id.ll_dots);
        this.sv_minibar = layout.findViewById(R.id.sv_minibar);
        this.ll_minibar = layout.findViewById(R.id.ll_minibar);
        this.progressBar = layout.findViewById(R.id.progressBar);
        this.author = layout.findViewById(R.id.author);
        this.ll_gallery_button_bar = layout.findViewById(R.id.ll_gallery_button_bar);
        this.ll_b_back = layout.findViewById(R.id.ll_b_back);
        this.ll_b_delete = layout.findViewById(R.id.ll_b_delete);
        this.ll_b_addImage = layout.findViewById(R.id.ll_b_addImage);
        this.ll_b_rotate = layout.findViewById(R.id.ll_b_rotate);

        this.galleryPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous arrow moves back one picture, the same as a rightward finger swipe.
                swipeRight();
            }
        });
        this.galleryNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next arrow moves forward one picture, the same as a leftward finger swipe.
                swipeLeft();
            }
        });

        // The listener sits on the whole layout; its onTouch always returns true, so this view
        // consumes every touch it receives.
        setOnTouchListener(testListener);
        this.ll_b_delete.setOnClickListener(this.deleteListener);
        this.ll_b_back.setOnClickListener(this.exitFullscreenListener);
        this.ll_b_rotate.setOnClickListener(this.rotateListener);

        viewConfig = ViewConfiguration.get(this.getContext());
        // The threshold is twice the system touch slop, so a move must cover double the platform's
        // usual distance before it counts as a scroll or swipe.
        mViewScaledTouchSlop = viewConfig.getScaledTouchSlop()*2;

        Log.v("gallery", "mViewScaledTouchSlop:"+mViewScaledTouchSlop);


    }

    /**
     * Loads the place's images from the database and logs each one as JSON; it does not redraw, so
     * a refresh is needed before the new list appears.
     */
    public void setPlace(Place place) {
        this.place = place;
        images = LovciVrcholu.getDatabaseHelper().getAllImages(place);
        if (images != null) {
            for (Image image : images) {
                Log.v("image", image.toJsonString());
            }
        }
    }

    /**
     * Builds images from the ImagePlace entries in the same order, which keeps both lists aligned
     * by index for setAuthorName. The gallery switches to fullscreen at the first picture, with
     * the button bar hidden and the progress bar shown.
     */
    public void setImagePlaces(ArrayList<ImagePlace> imagePlaces) {
        images = new ArrayList<>();
        this.imagePlaces = imagePlaces;
        if (imagePlaces != null) {
            for (ImagePlace imagePlace : imagePlaces) {
                images.add(imagePlace);
            }
        }
        download = true;
        fullscreen = true;
        selectedImage = 0;
        changeGalleryItemsVisibility();
        refreshGallery();
        peakGalleryPic();
        this.ll_gallery_button_bar.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the place's images from the database and goes back to the first one; the flag
     * decides whether missing files are downloaded.
     */
    public void refreshImages(boolean download) {
        this.download = download;
        images = LovciVrcholu.getDatabaseHelper().getAllImages(place);
        selectedImage =0;
        refreshGallery();
        peakGalleryPic();
    }

    /**
     * Returns the position for a newly added image: one past the position field of the last list
     * entry, e.g. 4 gives 5; with no images it is 0.
     */
    public int getGalleryNextPosition() {
        int result = 0;
        if (images != null && images.size() != 0) {
            result = images.get(images.size()-1).position+1;
        }
        return result;
    }


    /**
     * Runs only when a click listener is stored: the listener goes first, then visibility is
     * worked out from isFullscreen, so a setFullscreen call made inside the listener takes effect
     * here.
     */
    private void onSwipeTopBottomInner() {
        if (this.galleryClick != null) {
            galleryClick.onClick(galleryImage);
            changeGalleryItemsVisibility();
        }

    }


    /**
     * Recomputes every mode-dependent view for the current fullscreen flag.
     */
    public void changeGalleryItemsVisibility() {
        // The scale type change is delayed by 500 ms, so the image keeps its old crop or fit until
        // then.
        galleryImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                galleryImage.setScaleType(isFullscreen() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);

            }
        }, 500);
        changeVisibility(this.ll_gallery_button_bar);
        changeAddImageVisibility();
        setImageEditVisibility();
        showHideMiniBar();
    }

    /**
     * The add-image button is offered only in fullscreen, and only if the database helper reports
     * that the logged user has visited this place; otherwise it is hidden.
     */
    private void changeAddImageVisibility() {
        if (LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(), place)) {
            changeVisibility(ll_b_addImage);
        }else {
            ll_b_addImage.setVisibility(GONE);
        }
    }

    private void showHideMiniBar() {
        Tools.showView(this.ll_dots);
        setAuthorName();
    }

    /**
     * Shows the view in fullscreen and removes it from layout (GONE) otherwise.
     */
    private void changeVisibility(View view) {
        if (isFullscreen()) {
            Tools.showView(view);
        } else {
            view.setVisibility(GONE);
        }
    }

    /**
     * Moves to the next image, if there is one, and updates the picture, dots and thumbnail
     * highlight; at the last image it does nothing.
     */
    private void swipeLeft() {
        if (this.selectedImage < images.size() - 1) {
            this.selectedImage++;
            peakGalleryPic();
            drawDots();
            changeMinibarImageHighlight();
        }
    }

    /**
     * Moves to the previous image; at index 0 it does nothing.
     */
    private void swipeRight() {
        if (this.selectedImage > 0) {
            this.selectedImage--;
            peakGalleryPic();
            drawDots();
            changeMinibarImageHighlight();
        }
    }

    /**
     * Selects an image from outside or from a thumbnail tap; an index below 0 or past the last
     * image is ignored.
     */
    public void setPosition(int position) {
        if (position >= 0 && position <= this.images.size() - 1) {
            this.selectedImage = position;
            peakGalleryPic();
            drawDots();
            changeMinibarImageHighlight();
        }
    }



    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only redraws the dots; the thumbnail strip is built separately by drawMiniBar.
     */
    private void refreshGallery() {
        this.drawDots();
    }

    /**
     * Chooses what to show for the selected image: the splash drawable with no author when the
     * list is null or empty, the local file when it exists and is readable, otherwise a thumbnail
     * download if download is set. With download off and no file, the previous picture stays.
     */
    private void peakGalleryPic() {
        if (images == null || images.size() == 0) {
            this.galleryImage.setImageResource(R.drawable.splash_image);
            this.author.setVisibility(GONE);
        } else if (isImageDownloaded(this.images.get(selectedImage))) {
            setImage(images.get(selectedImage), images.get(selectedImage).getPath(this.activity));
            setImageEditVisibility();
        } else if (download) {
            // stahnout
            downloadThumbnail(images.get(selectedImage));
        }
    }

    /**
     * Sets the picture only when the file exists, is readable and is not empty, so a missing or
     * partial download leaves the current picture in place.
     */
    private void setImage(Image image, File file) {
        if (file.exists() && file.canRead() && file.length() != 0) {
            galleryImage.setImageURI(Uri.fromFile(file));
            setAuthorName();
        }
    }

    /**
     * Shows the author line only in fullscreen and only for a selected image with a non-empty
     * author name; in any other case the text is cleared and hidden.
     */
    private void setAuthorName() {
        if (images != null && images.size() != 0 && images.get(selectedImage) != null && isFullscreen() && images.get(selectedImage).authorName != null && !images.get(selectedImage).authorName.isEmpty()) {

            String text = "";
            // For image places, three name lines go above the author, e.g. country, locality and
            // place name, each ending in a newline.
            if (isShowAnotherInfo()) {
                ImagePlace imagePlace = imagePlaces.get(selectedImage);
                text = imagePlace.countryName + "\n" + imagePlace.localityName + "\n" + imagePlace.placeName + "\n";
            }

            // Adds the author name and the image date in day.month.year form, e.g. "Author
            // 05.03.2021".
            text += images.get(selectedImage).authorName + " " + Tools.formatDate(images.get(selectedImage).date, "dd.MM.yyyy");
            author.setVisibility(VISIBLE);
            author.setText(text);

        } else {
            author.setVisibility(GONE);
            author.setText("");
        }
    }

    /**
     * True only after setImagePlaces gave a non-empty list.
     */
    private boolean isShowAnotherInfo() {
        return (imagePlaces != null && imagePlaces.size() != 0);
    }

    /**
     * The delete and rotate buttons appear only in fullscreen, and only when the selected image's
     * userId equals the logged user's id.
     */
    private void setImageEditVisibility() {
        if (isFullscreen() && images.size() > 0 && images.get(selectedImage)!= null && images.get(selectedImage).userId == LovciVrcholu.getDatabaseHelper().getLoggedUser().id) {
            Tools.showView(ll_b_delete);
            Tools.showView(ll_b_rotate);
        } else {
            ll_b_delete.setVisibility(GONE);
            ll_b_rotate.setVisibility(GONE);
        }

    }

    /**
     * Tests only that the full-size file exists and is readable; it does not check the size,
     * unlike setImage.
     */
    private boolean isImageDownloaded(Image image) {
        return image.getPath(activity).exists() && image.getPath(activity).canRead();
    }

    /**
     * Two stages: the thumbnail download runs first, and when it completes the full image download
     * starts and the thumbnail is shown meanwhile. The progress bar shown here is hidden only in
     * downloadImage's callback.
     */
    private void downloadThumbnail(Image image) {
        this.progressBar.setVisibility(View.VISIBLE);
        PlaceUpdater.downloadPlaceImageThumb(this.activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int position, int id, String locality, String districtName, Object countyId) {
                downloadImage(image);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads selectedImage when the UI task runs, so if the user has moved on,
                        // it shows the thumbnail of the image now selected, not of the downloaded
                        // one.
                        setImage(images.get(selectedImage), images.get(selectedImage).getPathThumb(activity));
                    }
                });
            }

            @Override
            public void taskMessage(Runnable runnable, String message) {

            }
        }, place, image);
    }

    /**
     * Downloads the full-size file, then on the UI thread hides the progress bar, recomputes the
     * edit buttons and shows the full image of the image selected at that moment.
     */
    private void downloadImage(Image image) {
        PlaceUpdater.downloadPlaceImage(this.activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int position, int id, String locality, String districtName, Object countyId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(GONE);
                        setImageEditVisibility();
                        setImage(images.get(selectedImage), images.get(selectedImage).getPath(activity));
                    }
                });
            }

            @Override
            public void taskMessage(Runnable runnable, String message) {

            }
        }, place, image);
    }

    /**
     * Rebuilds the page dots from scratch: one per image, with the selected index drawn as the on
     * state; an empty or null list leaves the row empty.
     */
    private void drawDots() {
        this.ll_dots.removeAllViews();
        if (images != null && images.size() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (int a = 0; a < this.images.size(); a++) {
                ImageView iv = new ImageView(getContext());
                iv.setLayoutParams(params);
                if (selectedImage == a) {
                    iv.setImageResource(android.R.drawable.radiobutton_on_background);
                } else {
                    iv.setImageResource(android.R.drawable.radiobutton_off_background);
                }

                this.ll_dots.addView(iv);
            }
        }
    }

    /**
     * Rebuilds the thumbnail strip as 72 dp wide views, each loading its image and tagged with its
     * index so a tap can call setPosition. At the end the first thumbnail is highlighted, whatever
     * the current index.
     */
    private void drawMiniBar() {
        this.ll_minibar.removeAllViews();
        barImages = new ArrayList<>();
        if (images != null && images.size() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.convertDpToPx(getContext(), 72), ViewGroup.LayoutParams.WRAP_CONTENT);
            for (int a = 0; a < this.images.size(); a++) {
                AsyncImageView iv = new AsyncImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setAdjustViewBounds(true);
                iv.setImageGravityDown();
                iv.setLayoutParams(params);
                iv.loadImage(this.activity, place, images.get(a), true);
                iv.setTag(a);
                // Each new view gets a transparent highlight; that call also clears the
                // backgrounds of the thumbnails already added to barImages.
                changeMinibarImageHighlight(iv, getContext().getResources().getColor(R.color.transparent));
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setPosition((int)view.getTag());
                        changeMinibarImageHighlight((AsyncImageView) view);
                    }
                });
                this.ll_minibar.addView(iv);
                barImages.add(iv);
            }
            // The list is known to be non-empty here, so index 0 exists.
            changeMinibarImageHighlight(barImages.get(0));
        }
    }

    /**
     * Highlights the thumbnail for selectedImage, and skips it if the strip has not been built.
     */
    private void changeMinibarImageHighlight() {

        if (barImages != null && barImages.size() != 0 && barImages.get(selectedImage) != null) {
            changeMinibarImageHighlight(barImages.get(selectedImage));
        }
    }

    /**
     * Highlights with the light popup background color.
     */
    private void changeMinibarImageHighlight(AsyncImageView mImage) {
        changeMinibarImageHighlight(mImage,getContext().getResources().getColor(
                R.color.color_popups_back_light));
    }

    /**
     * Clears the background and tint of every thumbnail, then gives the chosen one the rounded
     * button background tinted with the color, so at most one stays highlighted.
     */
    private void changeMinibarImageHighlight(AsyncImageView mImage, int color) {

        for (AsyncImageView image : barImages) {
            image.setBackgroundColor(0);
            image.setBackgroundTintList(null);
        }
        mImage.setBackgroundResource(R.drawable.button_back3);
        mImage.setBackgroundTintList(ColorStateList.valueOf(color));

    }

    /**
     * Slides the view out to the right, swaps in the image's full-size file when that animation
     * ends, then slides it in from the left; the swap waits for the out animation to finish.
     */
    private void imageViewAnimatedChange(Context c, final ImageView v, final Image image) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.slide_out_right);
        final Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.slide_in_left);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                v.setImageURI(Uri.fromFile(image.getPath(activity)));
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Overrides the View method to store the listener only; the layout itself never gets a click
     * listener, and the stored one runs through onSwipeTopBottomInner.
     */
    @Override
    public void setOnClickListener(OnClickListener galleryClick) {
        this.galleryClick = galleryClick;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }


    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Returns 0 when no list has been loaded.
     */
    public int getImagesCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Only sets the add button's listener; whether that button shows depends on
     * changeAddImageVisibility.
     */
    public void setAddImageListener(OnClickListener listener) {
        ll_b_addImage.setOnClickListener(listener);
    }


    ViewConfiguration viewConfig;
    int mViewScaledTouchSlop;

    /**
     * Sorts the raw touch events into swipes, pans and pinches. It keeps its own pointer count and
     * start positions, since each gesture is measured from where its finger first went down.
     */
    View.OnTouchListener testListener = new View.OnTouchListener() {
        // Not read by the code below; the tap timing uses startTime instead.
        static final int MAX_DURATION = 500;

        long startTime;
        // Number of fingers down as counted by the down and up events, not read from the event.
        int mPtrCount = 0;
        // -1 marks a pointer with no start position yet.
        private float mPrimStartTouchEventY = -1;
        private float mPrimStartTouchEventX = -1;
        private float mSecStartTouchEventY = -1;
        private float mSecStartTouchEventX = -1;
        private float mPrimSecStartTouchDistance = 0;
        // Set after a swipe fires so one drag makes only one page change or one vertical action;
        // cleared when the last finger lifts.
        boolean touchBlocked = false;

        // Finger distance at the first pinch move; zoom is the ratio to it.
        double pitchStartDistance = 0;
        // Offset from the start at the previous move, used so each pan step scrolls only by the
        // change since the last event.
        float lastMoveY = 0;
        float lastMoveX = 0;
        double zoom = 1;

        int clickCount = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Masking drops the pointer index bits, so secondary pointer events reach the same
            // cases as the first finger.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // double click algorithm
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    clickCount++;
                    actionDown(motionEvent);
                    break;
                }
                // Any unblocked move resets the tap count and start time, so a drag never counts
                // as a tap.
                case MotionEvent.ACTION_MOVE:
                    if (touchBlocked == false) {
                        actionMove(motionEvent);
                        startTime = 0;
                        clickCount = 0;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                {
                    long time = System.currentTimeMillis() - startTime;
                    Log.v("touch", "clickCount:"+clickCount + " , time:"+time);
                    // After the second press the count and start time reset; nothing else acts on
                    // the double tap, and the elapsed time is only logged.
                    if (clickCount == 2) {
                        clickCount = 0;
                        startTime = 0;
                    }
                    actionUp(motionEvent);
                    break;
                }
            }
            return true;
        }

        // When fewer than two fingers remain, the second pointer and pinch state are cleared, and
        // a zoom below 1 snaps back to normal size and zero scroll. If the first finger lifted
        // while the second stays, the second becomes the new primary start so later moves are
        // measured from it.
        private void actionUp(MotionEvent motionEvent) {
            mPtrCount--;
            if (mPtrCount < 2) {
                if (mPtrCount == 1 && motionEvent.getPointerCount() > 1 && motionEvent.getActionIndex() == 0) {
                    mPrimStartTouchEventX = motionEvent.getX(1);
                    mPrimStartTouchEventY = motionEvent.getY(1);
                    lastMoveX = 0;
                    lastMoveY = 0;
                }
                mSecStartTouchEventX = -1;
                mSecStartTouchEventY = -1;
                pitchStartDistance = 0;
                if (galleryImage.getScaleX() < 1) {
                    galleryImage.setScaleX(1);
                    galleryImage.setScaleY(1);
                    galleryImage.setScrollX(0);
                    galleryImage.setScrollY(0);
                }
            }
            // With no fingers left, all start points, the pan offsets and the swipe block reset
            // for the next gesture.
            if (mPtrCount < 1) {
                mPrimStartTouchEventX = -1;
                mPrimStartTouchEventY = -1;
                touchBlocked = false;
                lastMoveX = 0;
                lastMoveY = 0;
            }
        }

        // Records the first finger's start on the first down and the second finger's start, plus
        // the starting distance between them, on the second.
        private void actionDown(MotionEvent motionEvent) {
            mPtrCount++;

            if (mPtrCount == 1 && motionEvent.getPointerCount() != 0) {
                mPrimStartTouchEventX = motionEvent.getX(0);
                mPrimStartTouchEventY = motionEvent.getY(0);
            }

            if (mPtrCount == 2 && motionEvent.getPointerCount() > 1) {
                mSecStartTouchEventX = motionEvent.getX(1);
                mSecStartTouchEventY = motionEvent.getY(1);
                mPrimSecStartTouchDistance = distance(motionEvent, 0, 1);
            }
        }

        // A pinch takes priority over scrolling. Otherwise, if both fingers moved past the
        // threshold it is a two-finger pan, and if only one did it is treated as a one-finger
        // scroll.
        private void actionMove(MotionEvent motionEvent) {
            final boolean firstPointerScroll = isScrollGesture(motionEvent, 0, mPrimStartTouchEventX, mPrimStartTouchEventY);
            final boolean secondPointerScroll = mPtrCount > 1 && isScrollGesture(motionEvent, 1, mSecStartTouchEventX, mSecStartTouchEventY);

            // Pinch zoom is applied only in fullscreen; outside it the move does nothing.
            if (mPtrCount > 1 && isPinchGesture(motionEvent)) {
                // Pitch gesture
                if (isFullscreen()) {
                    eventPitch(motionEvent);
                }
            } else if (firstPointerScroll || secondPointerScroll) {
                if (firstPointerScroll && secondPointerScroll) {
                    eventTwoFingersScroll(motionEvent);
                } else {
                    eventOneFingerScroll(motionEvent);
                }
            }
        }

        // Scales the image by the current finger distance over the distance at the first pinch
        // move, e.g. 200 px at the start and 300 px now give a zoom of 1.5. The x and y swap in
        // the points does not change the distance.
        private void eventPitch(MotionEvent motionEvent) {
            PointF p1 = new PointF(motionEvent.getY(0), motionEvent.getX(0));
            PointF p2 = new PointF(motionEvent.getY(1), motionEvent.getX(1));
            double calculatedDist = Math.sqrt(Math.pow(Math.abs(p1.x - p2.x), 2) + Math.pow(Math.abs(p1.y - p2.y), 2));

            if (pitchStartDistance == 0) {
                pitchStartDistance = calculatedDist;
            }

            zoom = calculatedDist / pitchStartDistance;
            Log.v("PITCH", "" + zoom);
            galleryImage.setScaleX((float) zoom);
            galleryImage.setScaleY((float) zoom);
        }
        // Pans by the first finger's movement since the last event.
        private void eventTwoFingersScroll(MotionEvent motionEvent) {
            Log.d("TAG", "Two finger scroll");
            float mMoveX = motionEvent.getX(0) - mPrimStartTouchEventX;
            float mMoveY = motionEvent.getY(0) - mPrimStartTouchEventY;
            scrollViewTo(lastMoveX - mMoveX, lastMoveY - mMoveY);
            lastMoveX = mMoveX;
            lastMoveY = mMoveY;
        }

        // When zoomed above 1 the finger pans the image. At normal size, a move past the threshold
        // becomes a vertical action or a page change. The vertical check runs first, so a diagonal
        // move past both thresholds counts as vertical.
        private void eventOneFingerScroll(MotionEvent motionEvent) {
            float mMoveY = motionEvent.getY(0) - mPrimStartTouchEventY;
            float mMoveX = motionEvent.getX(0) - mPrimStartTouchEventX;
            if (galleryImage.getScaleX() > 1) {
                scrollViewTo(lastMoveX - mMoveX, lastMoveY - mMoveY);
            } else {
                if (Math.abs(mMoveY) > mViewScaledTouchSlop) {
                    // Both vertical directions run the same action.
                    if (mMoveY > mViewScaledTouchSlop) {
                        onSwipeTopBottomInner();
                        touchBlocked = true;
                    } else {
                        onSwipeTopBottomInner();
                        touchBlocked = true;
                    }
                } else if (Math.abs(mMoveX) > mViewScaledTouchSlop) {
                    // A finger moving right shows the previous image and a finger moving left
                    // shows the next, e.g. +60 px past a 40 px threshold calls swipeRight.
                    if (mMoveX > mViewScaledTouchSlop) {
                        swipeRight();
                        touchBlocked = true;
                    } else {
                        swipeLeft();
                        touchBlocked = true;
                    }
                }
            }
            lastMoveX = mMoveX;
            lastMoveY = mMoveY;
        }

        // Adds the step to the current scroll but refuses any step that would take either axis
        // past half the drawable's bounds, e.g. an 800 px wide drawable allows scrollX only within
        // ±400.
        private void scrollViewTo(float moveX, float moveY) {

            int scrollX = (int) (galleryImage.getScrollX() + moveX);
            int scrollY = (int) (galleryImage.getScrollY() + moveY);

            int imgW = galleryImage.getDrawable().getBounds().width();
            int imgH = galleryImage.getDrawable().getBounds().height();

            if (Math.abs(scrollX) > imgW / 2) {
                return;
            }

            if (Math.abs(scrollY) > imgH / 2) {
                return;
            }

            galleryImage.setScrollX(scrollX);
            galleryImage.setScrollY(scrollY);
        }

        // Writes the midpoint of the first two pointers into the given point.
        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        // Straight-line distance between the first two pointers.
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        // Distance between two pointer indexes; 0 with fewer than two pointers, so a lone finger
        // never looks like a pinch.
        public float distance(MotionEvent event, int a, int b) {
            if (event.getPointerCount() >= 2) {
                final float x = event.getX(a) - event.getX(b);
                final float y = event.getY(a) - event.getY(b);
                return (float) Math.sqrt(x * x + y * y);
            } else {
                return 0;
            }
        }

        // With exactly two fingers, a pinch needs the gap to change by more than half the
        // threshold since the second finger went down, and on each axis the two fingers must not
        // move the same way (product of moves at most 0). Two fingers sliding together in one
        // direction are therefore a scroll.
        private boolean isPinchGesture(MotionEvent event) {
            if (event.getPointerCount() == 2) {
                float currentDistance, movePX, movePY, moveFX, moveFY;

                currentDistance = distance(event, 0, 1);
                movePX = mPrimStartTouchEventX - event.getX(0);
                movePY = mPrimStartTouchEventY - event.getY(0);
                moveFX = mSecStartTouchEventX - event.getX(1);
                moveFY = mSecStartTouchEventY - event.getY(1);

                boolean sizeChanged = Math.abs(currentDistance - mPrimSecStartTouchDistance) > mViewScaledTouchSlop / 2;
                boolean firstPointerInPinch = movePY * moveFY <= 0;
                boolean secondPointerInPinch = movePX * moveFX <= 0;

                if (sizeChanged && firstPointerInPinch && secondPointerInPinch) {
                    return true;
                }
            }
            return false;
        }

        // True when the pointer moved more than the threshold on either axis from the given start;
        // with the -1 start of an unset pointer nearly any position counts as moved.
        private boolean isScrollGesture(MotionEvent motionEvent, int pointerIndex, float x, float y) {
            float mMovedX = Math.abs(motionEvent.getX(pointerIndex) - x);
            float mMovedY = Math.abs(motionEvent.getY(pointerIndex) - y);

            if (mMovedX > mViewScaledTouchSlop || mMovedY > mViewScaledTouchSlop) {
                return true;
            }
            return false;
        }
    };

}
