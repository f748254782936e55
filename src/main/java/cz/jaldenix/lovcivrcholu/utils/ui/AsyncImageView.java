/*
 * A composite view that shows an image loaded in the background, with a progress bar and an
 * optional author/date line, all from the views inflated out of async_image_view. It has two
 * loading paths. The place/image path fetches a thumbnail through PlaceUpdater and then, unless
 * thumbOnly is set, the full image. The URL path shows a cached file if one exists and otherwise
 * downloads it through ImageUpdater. loadImage stores activity, place, image and the flags in
 * fields, and the download callbacks read them later and hand every view change to
 * activity.runOnUiThread.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.network.updators.ImageUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;

public class AsyncImageView extends RelativeLayout {


    /**
     * When true, only the thumbnail is requested and setImage keeps the author line hidden.
     */
    private boolean thumbOnly;
    private String url;
    private String fileName;
    /**
     * On the URL path this flag is forwarded to ImageUpdater.downloadImageFromURL.
     */
    private boolean showDownloadInfo;

    // public constructors - so the view works either in XML, or from code
    public AsyncImageView(Context context) {
        super(context);
        showDownloadInfo = true;
        initView();

    }

    // public constructors - so the view works either in XML, or from code
    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showDownloadInfo = true;
        initView();
        // Must run after initView, because readViewParams writes to imageView, which initView
        // looks up; in the other order imageView would still be null.
        readViewParams(attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showDownloadInfo = true;
        initView();

        readViewParams(attrs);
    }

    /**
     * Set by every loadImage and by the public setImage. The callbacks need it for runOnUiThread
     * and for file paths, so it must be non-null before a download starts.
     */
    private Activity activity;
    private Place place;
    private Image image;

    private ImageView imageView;
    private TextView author;
    private ProgressBar progressBar;

    /**
     * Loops only over the attributes actually present in the XML. The case numbers are indices
     * into R.styleable.AsyncImageView: 0 drives adjustViewBounds, 1 the initial image resource, 2
     * the scale type.
     */
    private void readViewParams(AttributeSet attrs){
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.AsyncImageView);

        final int N = styledAttributes.getIndexCount();
        for (int i = 0; i < N; ++i){
            int attr = styledAttributes.getIndex(i);
            // indices into R.styleable.AsyncImageView
            switch (attr){
                default:
                    // do nothing
                    break;
                case 1:
                    imageView.setImageResource(styledAttributes.getResourceId(attr, R.drawable.app_icon_square));
                    break;
                case 0:
                    imageView.setAdjustViewBounds(styledAttributes.getBoolean(attr, false));
                    break;
                case 2:
                    // A value of 0, which is also the default when no value is read, gives
                    // CENTER_INSIDE; any other value, for example 1, gives CENTER_CROP.
                    int scaleType = styledAttributes.getInt(attr, 0);
                    if (scaleType == 0)
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    else
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
            }
        }

        // Returns the TypedArray to the system pool, so it must come after the last read.
        styledAttributes.recycle();
    }

    private void initView() {
        // Inflating with this as the root attaches the layout's children directly, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.async_image_view, this);
        imageView = (ImageView) findViewById(R.id.imageView);
        author = (TextView) findViewById(R.id.author);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    public void loadImage(Activity activity, Place place, Image image, boolean thumbOnly){
        loadImage(activity, place, image, thumbOnly, true);
    }

    /**
     * State is stored before downloadThumbnail because its listener reads image, thumbOnly and
     * activity later, after the request finishes.
     */
    public void loadImage(Activity activity, Place place, Image image, boolean thumbOnly, boolean showDownloadInfo){
        this.activity = activity;
        this.image = image;
        this.thumbOnly = thumbOnly;
        this.place = place;
        this.showDownloadInfo = showDownloadInfo;
        downloadThumbnail();
    }

    public void loadImage(Activity activity, String  url, String fileName){
        loadImage(activity,url,fileName,true);
    }

    /**
     * URL variant: fileName names both the cache file checked first and the file the download is
     * written to.
     */
    public void loadImage(Activity activity, String  url, String fileName, boolean showDownloadInfo){
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
        this.showDownloadInfo = showDownloadInfo;
        downloadImageFromURL();
    }

    /**
     * Shows a bundled resource with no download and hides the progress bar; the author line is
     * left as it is.
     */
    public void setImage(Activity activity, int resourceId){
        this.activity = activity;
        imageView.setImageResource(resourceId);
        progressBar.setVisibility(GONE);
    }

    /**
     * Acts only on a file that exists, is readable and is non-empty; otherwise the view, including
     * the progress bar, stays unchanged. The author line appears only for the full image
     * (thumbOnly false) and a non-empty author name, as the name followed by the date in
     * dd.MM.yyyy form.
     */
    private void setImage(File imagePath){
        if (imagePath.exists() && imagePath.canRead() && imagePath.length() != 0){
            Uri uri = Uri.fromFile(imagePath);
            imageView.setImageURI(uri);

            if (image != null && image.authorName != null && !image.authorName.isEmpty() && !thumbOnly) {
                author.setVisibility(VISIBLE);
                author.setText(image.authorName  + " " + Tools.formatDate(image.date, "dd.MM.yyyy"));
            }
            else {
                author.setVisibility(GONE);
            }
            progressBar.setVisibility(GONE);
        }

    }
    /**
     * INVISIBLE keeps the line's space in the layout, unlike the GONE used in setImage; a later
     * setImage call can show it again.
     */
    public void hideAuthor(){
        author.setVisibility(INVISIBLE);
    }

    public void setScaleType(final ImageView.ScaleType scaleType){
        imageView.setScaleType(scaleType);
    }

    public void setAdjustViewBounds(final boolean adjust){
        imageView.setAdjustViewBounds(adjust);
    }



    public void setImageGravityDown(){
        // The cast requires imageView's parent in the inflated layout to be a RelativeLayout. The
        // params are set again so that the added rule triggers a new layout.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Step one of the place path: it shows the progress bar and requests the thumbnail. On
     * completion the bar is hidden, the thumbnail is shown on status 200, and the full image is
     * then chained.
     */
    private void downloadThumbnail(){
        progressBar.setVisibility(VISIBLE);
        PlaceUpdater.downloadPlaceImageThumb(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable task, int count, int status, String message, String taskId, Object result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(GONE);
                    }
                });

                if(status == 200){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            setImage(image.getPathThumb(activity));
                        }
                    });
                }

                // The full download starts only after the thumbnail request has ended, whatever
                // its status, so a failed thumbnail still leads to an attempt at the full image.
                if (!thumbOnly) downloadImage();
            }
            @Override
            public void taskMessage(Runnable task, String message) {
            }
        }, place, image);
    }

    /**
     * On status 200 the full image replaces the thumbnail in the same ImageView. The author line
     * can appear now because thumbOnly is false on this path.
     */
    private void downloadImage(){
        PlaceUpdater.downloadPlaceImage(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable task, int count, int status, String message, String taskId, Object result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(GONE);
                    }
                });


                if(status == 200){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            setImage(image.getPath(activity));
                        }
                    });
                }
            }
            @Override
            public void taskMessage(Runnable task, String message) {
            }
        }, place, image);
    }

    /**
     * A file that already exists, is readable and is non-empty is shown with no network call;
     * otherwise it is downloaded under fileName and shown on status 200.
     */
    private void downloadImageFromURL(){
        File file = Tools.getCustomFilePath(activity, fileName);
        if (file.exists() && file.canRead() && file.length() > 0) {
            // setImage checks the file again, which repeats the test above for this branch.
            setImage(Tools.getCustomFilePath(activity, fileName));
        } else {

            ImageUpdater.downloadImageFromURL(activity, new TaskListener() {
                @Override
                public void threadComplete(Runnable task, int count, int status, String message, String taskId, Object result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(GONE);
                        }
                    });


                    if (status == 200) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                setImage(Tools.getCustomFilePath(activity, fileName));
                            }
                        });
                    }
                }

                @Override
                public void taskMessage(Runnable task, String message) {
                }
            }, url, fileName, showDownloadInfo);
        }
    }

}
