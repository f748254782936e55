/*
 * Shows the detail screen for one peak, a Place that must be set through setPlace or setPeak
 * before the fragment is shown. onViewCreated binds the views and click handlers, and every
 * onResume runs initPlace, which fills the views from the local database and starts background
 * refreshes of images, ratings and weather whose callbacks post view updates back to the UI
 * thread. The check-in flow reports back through checkInProcessListener, which recolors the
 * header, updates the visit count and plays a one-shot celebration GIF. New photos go through a
 * chooser dialog and a temp file whose path is kept in the database helper's shared data cache;
 * onActivityResult stores each as an Image record and uploads it. isSomethingToClose and closeAll
 * let a caller close open overlays and dialogs, checked in the same order.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.Clouds;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.Main;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.Weather;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherSimple;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.Wind;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.RatingUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.WeatherUpdator;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.FirstCheckPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.PeakRatingsPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.PhotoSourcePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.RatingPopup;
import cz.jaldenix.lovcivrcholu.utils.listeners.CheckInListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.CheckInProcessListener;
import cz.jaldenix.lovcivrcholu.utils.ui.ExpandableTextView;
import cz.jaldenix.lovcivrcholu.utils.ui.Gallery;
import cz.jaldenix.lovcivrcholu.utils.ui.WeatherDetail;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * The place field must be set before onViewCreated for the check-in and add-image listeners to be
 * attached, and before onResume for initPlace to fill anything.
 */
public class PeakDetailFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; PERMS_CODE is
     * the code sent with the camera permission request.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;
    public static final int PERMS_CODE = 2;

    RelativeLayout parent;
    ImageView icon;
    TextView title;
    ExpandableTextView subtitle;
    LinearLayout ll_b_checkin;
    LinearLayout ll_b_gallery;
    LinearLayout ll_b_rating_comments;
    TextView points;
    TextView mountains;
    Gallery gallery;
    RatingBar ratingBar;
    RelativeLayout ll_header;
    LinearLayout ll_button_bar;
    /**
     * The three dialogs are kept in fields so isSomethingToClose and closeAll can test and dismiss
     * them; each stays null until first shown.
     */
    RatingPopup uicp;
    FirstCheckPopup flp;
    PhotoSourcePopup mmp;
    /**
     * Null until setPlace or setPeak; only onViewCreated and initPlace test for null, and the
     * other methods dereference it directly.
     */
    Place place;
    /**
     * Looked up in initPlace from place.mountainsID; its title fills the mountains text view.
     */
    Mountains pohori;
    /**
     * Holds the most recent Image stored by onActivityResult.
     */
    Image lastImage;
    LinearLayout ll_weather;
    ImageView ll_weather_icon;
    TextView ll_weather_temp;
    TextView ll_weather_wind;
    TextView ll_weather_clouds;

    WeatherDetail rl_weather_detail;
    PeakRatingsPopup prp;

    /**
     * Callbacks from CheckInListener; both re-run setButtonsVisibility because a check-in can
     * change whether the ratings button should show.
     */
    private CheckInProcessListener checkInProcessListener = new CheckInProcessListener() {
        public void processComplete() {
            // The first-check popup is decided before the header is recolored, and the header
            // turns to the visited color once the database reports the visit.
            showFirstCheckPopup();
            changeHeaderColor();
            setButtonsVisibility();
        }

        @Override
        public void dataPostComplete() {
            // Runs after the check-in data is posted: refreshes the visit count text, then plays
            // the celebration GIF over the gallery.
            updatePoints();
            createCelebrationAnimation();
            setButtonsVisibility();
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_peak_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        parent = (RelativeLayout) view.findViewById(R.id.parent);
        icon = (ImageView) view.findViewById(R.id.icon);
        title = (TextView) view.findViewById(R.id.title);
        subtitle = (ExpandableTextView) view.findViewById(R.id.subtitle);
        ll_b_checkin = (LinearLayout) view.findViewById(R.id.ll_b_checkin);
        points = (TextView) view.findViewById(R.id.points);
        mountains = (TextView) view.findViewById(R.id.mountains);
        gallery = (Gallery) view.findViewById(R.id.gallery);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        ll_header = (RelativeLayout) view.findViewById(R.id.ll_header);
        ll_b_rating_comments = (LinearLayout) view.findViewById(R.id.ll_b_rating_comments);
        ll_b_gallery = (LinearLayout) view.findViewById(R.id.ll_b_gallery);
        ll_button_bar = (LinearLayout) view.findViewById(R.id.ll_button_bar);
        ll_weather = (LinearLayout) view.findViewById(R.id.ll_weather);
        ll_weather_icon = (ImageView) view.findViewById(R.id.ll_weather_icon);
        ll_weather_temp = (TextView) view.findViewById(R.id.ll_weather_temp);
        ll_weather_wind = (TextView) view.findViewById(R.id.ll_weather_wind);
        ll_weather_clouds = (TextView) view.findViewById(R.id.ll_weather_clouds);
        rl_weather_detail = (WeatherDetail) view.findViewById(R.id.rl_weather_detail);

        // Both listeners capture place, so they are attached only when a place was set before the
        // view was created; otherwise check-in and add-image taps do nothing.
        if(place != null) {
            ll_b_checkin.setOnClickListener(new CheckInListener((MainActivity)getActivity(), place, pohori, checkInProcessListener));
            gallery.setAddImageListener(addImageListener);
        }
        // Opens the ratings list; if the user chose to add a rating there, the rating editor is
        // opened once the list closes, so the two dialogs are never shown together.
        ll_b_rating_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prp = new PeakRatingsPopup(getContext());
                prp.setPlace(place);
                prp.show();
                prp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // isNewRating is read from the dismissed dialog itself, cast back to
                        // PeakRatingsPopup.
                        if (((PeakRatingsPopup) dialog).isNewRating()) {
                            showRatingPopup();
                        }

                    }
                });

            }
        });

        // The gallery and the gallery button (attached in initPlace) share galleryUpDown, so both
        // toggle fullscreen the same way.
        gallery.setOnClickListener(galleryUpDown);
        ll_weather.setOnClickListener(weatherClickListener);
    }

    /**
     * Runs on every onResume, so returning to the screen re-reads the database and starts fresh
     * network refreshes. Cached values are shown first (loadOldData) and then replaced when
     * updateImagesData and updateRatingsData complete.
     */
    private void initPlace() {
        if(place != null) {
            pohori = LovciVrcholu.getDatabaseHelper().getPohoriByID(place.mountainsID);

            gallery.setActivity(getActivity());
            gallery.setPlace(place);

            title.setText(place.title);
            subtitle.setText(place.subtitle);
            // Requires getPohoriByID to return a record for place.mountainsID.
            mountains.setText(pohori.title);

            getActivity().setTitle(place.title);
            updatePoints();
            loadOldData();
            updateImagesData(getView());
            updateRatingsData();
            ll_b_gallery.setOnClickListener(galleryUpDown);
            setWeatherData();
            changeHeaderColor();
            setButtonsVisibility();
        }
    }

    /**
     * Hides the ratings button only when the logged user has not visited the peak and no ratings
     * exist. Examples: not visited with 0 ratings gives GONE; not visited with 3 ratings gives
     * VISIBLE; visited with none gives VISIBLE.
     */
    private void setButtonsVisibility() {
        boolean vrcholekNavstiven = LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(
                LovciVrcholu.getDatabaseHelper().getLoggedUser(), place
        );
        List<Rating> ratings = LovciVrcholu.getDatabaseHelper().getAllRatings(place);

        ll_b_rating_comments.setVisibility(!vrcholekNavstiven && (ratings == null || ratings.size() <= 0) ? View.GONE : View.VISIBLE);
    }

    /****************************
     * Weather
     ****************************/
    private void setWeatherData() {
        // The detail panel gets its data at once, while the compact weather bar stays hidden until
        // a response with status 200 arrives.
        rl_weather_detail.setData(getActivity(), place);
        ll_weather.setVisibility(View.GONE);
        WeatherUpdator.getActualWeather(getActivity(), place.getGeoPoint(), new TaskListener() {

            @Override
            public void taskMessage(Runnable r, String message) {

            }

            @Override
            public void threadComplete(Runnable r, int threadId, final int success, String downloadedData, String transportId, final Object singleton) {
                // The request completes on a background thread, possibly after the user has left,
                // so UI work is posted only while the fragment is attached and has an activity.
                if(!isDetached() && getActivity() != null) {
                    if (success == 200) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On status 200 the singleton result is cast to WeatherSimple and
                                // the bar is filled, then shown.
                                fillWeatherTopView((WeatherSimple) singleton);
                                Tools.showView(ll_weather);
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_weather.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fills the compact bar only when weather, main, wind and clouds are all present; otherwise it
     * hides the bar.
     */
    private void fillWeatherTopView(WeatherSimple ws) {
        Log.v("WeatherSimple", ws.toString());
        Weather weather = ws.getWeather();
        Main main = ws.main;
        Wind wind = ws.wind;
        Clouds clouds = ws.clouds;
        if(weather != null && main != null && wind != null && clouds != null) {
            ll_weather_icon.setImageResource(weather.getWeatherIcon());
            // The temperature is cut to one decimal toward zero before replacing "#" in the
            // string: 21.37 gives 213, then 21.3; -3.78 gives -37, then -3.7.
            ll_weather_temp.setText(getString(R.string.temp).replace("#", "" + ((int)(main.temp*10))/10f));
            ll_weather_wind.setText(getString(R.string.wind).replace("#", "" + wind.speed));
            ll_weather_clouds.setText(getString(R.string.clouds).replace("#", "" + clouds.all));
        } else {
            ll_weather.setVisibility(View.GONE);
        }
    }

    /****************************
     * Re inits
     ****************************/
    private void updatePoints() {
        // Number of recorded visits to this place; the suffix is added only from one visit up.
        final long seniority = LovciVrcholu.getDatabaseHelper().getCountVrcholekNavstiven(place.id);
        final String conquered = (seniority >=1 ? getString(R.string.conquered) + " " + seniority + " x!" : "");

        // Example: height 1602, points 30 and two visits give "1602 m n.m. (30p) " then the
        // conquered text and " 2 x!"; with no visits the line ends after "(30p) ".
        points.setText(place.height + " m n.m. (" + place.points + "p) " + conquered);
    }

    /**
     * Shows what the database already holds: the gallery without forcing a reload, and the average
     * stars as total rating over count, e.g. 14 over 4 ratings gives 3.5.
     */
    private void loadOldData() {
        loadGallery(getView(), false);
        final OverallRating or = LovciVrcholu.getDatabaseHelper().getOverallRating(place);
        ratingBar.setRating(or.rating / (float) or.numOfRatings);
    }

    /**
     * Header color depends only on whether the logged user has visited this place, so it is re-run
     * after a check-in completes.
     */
    private void changeHeaderColor() {
        if(LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(
                LovciVrcholu.getDatabaseHelper().getLoggedUser(), place
            )) {
            ll_header.setBackgroundResource(R.color.peak_header_visited_mask);
        }else{
            ll_header.setBackgroundResource(R.color.peak_header_unvisited_mask);
        }
    }

    /**
     * The ImageView is held in a one-element array so the nested callbacks can remove it and clear
     * the reference while the captured variable stays final. A 250 dp square is added over the
     * gallery, and after 250 ms Glide loads the GIF into it.
     */
    private void createCelebrationAnimation() {
        final ImageView[] is = {new ImageView(getContext())};
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                Tools.convertDpToPx(getContext(), 250),
                Tools.convertDpToPx(getContext(), 250)
        );
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        is[0].setLayoutParams(rlp);
        gallery.addView(is[0]);
        gallery.postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.with(getContext()).asGif().load(R.drawable.animation_peak_done).listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default behavior for
                        // the target.
                        return false;
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource != null) {
                            // One loop only, so the end callback fires after a single play; 500 ms
                            // later the overlay view is removed from the gallery.
                            resource.setLoopCount(1);
                            resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                @Override
                                public void onAnimationEnd(Drawable drawable) {
                                    gallery.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            gallery.removeView(is[0]);
                                            is[0] = null;
                                        }
                                    }, 500);
                                }
                            });
                        }
                        // Returning false lets Glide still set the GIF on the ImageView after the
                        // callback is registered.
                        return false;
                    }
                }).into(is[0]);
            }
        }, 250);
    }

    /**
     * The listener is set before show so a dismissal is never missed. A dismissal that was not a
     * cancel sends the rating; the result is announced with a toast and the ratings are then
     * refreshed.
     */
    private void showRatingPopup() {
        uicp = new RatingPopup(getActivity());
        uicp.setCanceledOnTouchOutside(true);
        uicp.setCancelable(true);
        uicp.setPlace(place);
        uicp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!uicp.isCanceled()) {
                    final Rating r = uicp.getRating();
                    //send rating
                    RatingUpdater.sendUserPeakRating(getActivity(), new TaskListener() {
                        @Override
                        public void taskMessage(Runnable r, String message) {

                        }

                        @Override
                        public void threadComplete(Runnable r, int threadId, final int success, String downloadedData, String transportId, Object singleton) {
                            // A null activity means the fragment is no longer attached; then no
                            // toast is posted and no refresh is started.
                            final Activity activity = getActivity();
                            if (success == 200) {
                                if (uicp.isNewRating()) { //be careful rating may not have then an id
                                    Rating rr = null;
                                    try {
                                        // For a new rating the server response is parsed into a
                                        // Rating and stored locally; a JSONException is only
                                        // printed, leaving the local store unchanged.
                                        rr = Rating.fromJson(new JSONObject(downloadedData));
                                        LovciVrcholu.getDatabaseHelper().insertRating(rr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (activity != null) activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.ratingSended, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.userChangeError, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            // Ratings are refreshed after every send while the fragment is
                            // attached, whether it succeeded or not.
                            if (activity != null) updateRatingsData();
                        }
                    }, r);
                }
            }
        });
        uicp.show();
    }

    /**
     * Only GONE counts as hidden here; VISIBLE or INVISIBLE views are passed to hideView.
     */
    private void toggleViewVisibility(View v) {
        if(v.getVisibility() == View.GONE) {
            Tools.showView(v);
        }else{
            Tools.hideView(v);
        }
    }

    /**
     * Starts two refreshes for this place: the list of ratings, whose completion is ignored, and
     * the overall rating, whose completion updates the stars and subtitle.
     */
    private void updateRatingsData() {
        RatingUpdater.updatePlaceRatings(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable r, int threadId, int success, String downloadedData, String transportId, Object singleton) {

            }

            @Override
            public void taskMessage(Runnable r, String message) {

            }
        }, place);

        RatingUpdater.updatePlaceOverallRatings(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable r, int threadId, int success, String downloadedData, String transportId, Object singleton) {
                // Views are touched only while the fragment is visible; the overall rating is
                // re-read from the database, not taken from the response.
                if(isVisible()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OverallRating or = LovciVrcholu.getDatabaseHelper().getOverallRating(place);
                            ratingBar.setRating(or.rating / (float) or.numOfRatings);

                            or.getFirstAscent();
                            Log.v("OverallRating", or.toJsonString());
                            // Appends the first ascent to the subtitle, with a newline only when
                            // the place has a non-empty subtitle, e.g. "Rocky summit" then a
                            // newline then the firstAscend text with #user and #date (as
                            // dd.MM.yyyy) replaced.
                            if (or.firstAscent != null && or.firstAscent.userName != null)
                                subtitle.setText((place.subtitle != null && !place.subtitle.isEmpty() ? place.subtitle + "\n" : "") + getString(R.string.firstAscend).replace("#user", or.firstAscent.userName).replace("#date", Tools.formatDate(or.firstAscent.date, "dd.MM.yyyy")));

                        }
                    });
                }
            }

            @Override
            public void taskMessage(Runnable r, String message) {

            }
        }, place);
    }

    /**
     * The image refresh starts only while the fragment is visible; on completion the gallery is
     * reloaded whatever the status.
     */
    private void updateImagesData(final View view) {
        if(isVisible()) {
            PlaceUpdater.updatePlaceImages(getActivity(), new TaskListener() {

                @Override
                public void taskMessage(Runnable r, String message) {

                }

                @Override
                public void threadComplete(Runnable r, int threadId, int success, String downloadedData, String transportId, Object singleton) {
                    loadGallery(view, true);
                }
            }, place);
        }
    }

    /**
     * refreshImages is posted to the UI thread because callers include background completion
     * callbacks; reload is true after a network update and false for the cached first display.
     */
    private void loadGallery(View view, final boolean reload) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gallery.refreshImages(reload);
                }
            });
        }
    }

    /**
     * Without camera permission the tap only requests it, and no chooser opens; once granted, a
     * later tap opens the photo source chooser.
     */
    private View.OnClickListener addImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        PERMS_CODE);
            } else {
                dispatchTakePictureIntent();
            }
        }
    };

    /**
     * The fullscreen flag is flipped first and visibility is derived from the new state. Entering
     * fullscreen hides the header and button bar; leaving it shows them only if the header is not
     * already visible, otherwise only the flag changes.
     */
    private View.OnClickListener galleryUpDown = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View view) {
            gallery.setFullscreen(!gallery.isFullscreen());

            int visibility = gallery.isFullscreen() ? View.GONE : View.VISIBLE;
            Log.v("galleryClick", "visibility:" + visibility);

            LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(), place);

            if(gallery.isFullscreen() || ll_header.getVisibility() != View.VISIBLE) {

                if (visibility == View.VISIBLE) {
                    Tools.showView(ll_header);
                    Tools.showView(ll_button_bar);
                } else {
                    Tools.hideView(ll_header);
                    Tools.hideView(ll_button_bar);
                }
                // The gallery's own item visibility and its show/hide animation are applied only
                // in the branches that change the header.
                gallery.changeGalleryItemsVisibility();
                Tools.hideShowView(gallery);
            }
        }
    };

    /**
     * Toggles the weather detail panel; closeAll calls this same listener to close it.
     */
    private View.OnClickListener weatherClickListener = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View view) {

            if(rl_weather_detail.getVisibility() == View.VISIBLE) {
                Tools.hideView(rl_weather_detail);
            } else {
                Tools.showView(rl_weather_detail);
            }
        }
    };

    /**
     * Builds one explicit intent per activity that handles each of three sources: camera capture,
     * image content picking and document opening. resolveInfos and intents are filled in step, so
     * index i of one matches index i of the other for the chooser.
     */
    private void dispatchTakePictureIntent() {
        PackageManager packageManager = getContext().getPackageManager();

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoIntent.setType("image/*");
        // This document intent has no MIME type set, unlike the content-picking one.
        final Intent noECSIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);


        List<ResolveInfo> resolveInfos = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intents.add(intent);
            resolveInfos.add(res);
        }

        List<ResolveInfo> listGal = packageManager.queryIntentActivities(photoIntent, 0);
        for (ResolveInfo res : listGal) {
            final Intent intent = new Intent(photoIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intents.add(intent);
            resolveInfos.add(res);
        }

        List<ResolveInfo> listYut = packageManager.queryIntentActivities(noECSIntent, 0);
        for (ResolveInfo res : listYut) {
            final Intent intent = new Intent(noECSIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intents.add(intent);
            resolveInfos.add(res);
        }

        mmp = new PhotoSourcePopup(getActivity(), resolveInfos, intents, getString(R.string.select_photo_source));
        // A null selection means the chooser was dismissed without a choice. Otherwise a temp file
        // is created and its content URI is attached as EXTRA_OUTPUT with write permission to
        // whichever intent was chosen.
        mmp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent selectedIntent = mmp.getSelectedIntent();
                if(selectedIntent == null) return; //cancel
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Error occurred while creating the File
                    Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_SHORT).show();
                }

                if (imageFile != null) {
                    // The authority passed here has to match the FileProvider authority the app
                    // declares, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getContext().getApplicationContext(),
                            "cz.jaldenix.lovcivrcholu.fileprovider",
                            imageFile);
                    selectedIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    //grant write access
                    selectedIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Started from the fragment, so the result is delivered to this fragment's
                    // onActivityResult with REQUEST_TAKE_PHOTO.
                    startActivityForResult(selectedIntent, REQUEST_TAKE_PHOTO);
                }
            }
        });
        mmp.show();
    }

    /**
     * Creates an empty JPEG file in this place's storage directory; createTempFile inserts unique
     * characters after the timestamp prefix, so two shots in the same second get different names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // -1L fills the district slot of the path, matching the districtId that createImageRecord
        // writes.
        File storageDir = Tools.getFilePath(getActivity(), place.countryID, place.localityID, -1L, place.id, null);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The path is kept in the shared data cache rather than a field, because onActivityResult
        // reads it back to find the file.
        LovciVrcholu.getDatabaseHelper().getDataCache().currentPhotoPath = image.getAbsolutePath();
        Log.v("currentPhotoPath", LovciVrcholu.getDatabaseHelper().getDataCache().currentPhotoPath);
        return image;
    }

    /**
     * Asks the media scanner to index the file at the cached photo path so it appears in the
     * device gallery.
     */
    private void systemGalleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(LovciVrcholu.getDatabaseHelper().getDataCache().currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Handles only REQUEST_TAKE_PHOTO with RESULT_OK. It first checks whether the chooser target
     * wrote into the prepared temp file; if not, it copies the content from the returned data Uri
     * into that file instead.
     */
    public void onActivityResult(final int requestCode, int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        File photo = null;
        if(LovciVrcholu.getDatabaseHelper().getDataCache().currentPhotoPath != null) {
            photo = new File(LovciVrcholu.getDatabaseHelper().getDataCache().currentPhotoPath);
        }
        Log.v("onActivityResult", "resultCode:" + resultCode + ", requestCode:" + requestCode);

        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                boolean fromOriginCamera = false;

                if (resultCode == Activity.RESULT_OK) {
                    // A photo file that exists and is non-empty means the target wrote the image
                    // through EXTRA_OUTPUT.
                    if(photo != null && photo.exists() && photo.length() != 0){
                        fromOriginCamera = true;
                    }
                    //the camera may return a null intent; a non-empty photo file means the shot is ok

                    if (fromOriginCamera) {

                        try {
                            // The file is scaled with 2048 in place before the record is built; a
                            // failure is only printed and the unscaled file is kept.
                            Tools.scaleImageNew(photo, 2048); //scale image
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The record is stored locally before the upload, so it stays even when
                        // the upload fails; a failure shows only a toast.
                        final Image newImage = createImageRecord(photo);
                        lastImage = newImage;
                        LovciVrcholu.getDatabaseHelper().insertImage(newImage);

                        PlaceUpdater.sendUserPeakImage((MainActivity) getActivity(), new TaskListener() {
                            @Override
                            public void taskMessage(Runnable r, String message) {

                            }

                            @Override
                            public void threadComplete(Runnable r, int threadId, final int success, String downloadedData, String transportId, Object singleton) {
                                if (success != 200 && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        }, place, newImage);
                        // Only camera shots are passed to the media scanner; picked images are
                        // not.
                        systemGalleryAddPic();

                        // After reloading, the gallery jumps to the slot reserved for the new
                        // image in createImageRecord.
                        gallery.refreshImages(true);
                        gallery.setPosition(newImage.position);
                    } else if(imageReturnedIntent != null && imageReturnedIntent.getData() != null){
                        Uri selectedImage = imageReturnedIntent.getData();
                        if (selectedImage!= null) {
                            try {
                                // The record is built from the temp file name before any copy. If
                                // the database already has an image with that file name, the
                                // method returns and skips the copy, the upload and the listener
                                // reset below.
                                final Image newImage = createImageRecord(photo);
                                //Check if image exists in database
                                Image img = LovciVrcholu.getDatabaseHelper().getPlaceImage(newImage.fileName);
                                if(img != null) return;
                                // The picked content is copied into the empty temp file, then
                                // scaled with 2048 like a camera shot.
                                Tools.copyFile(getActivity(), selectedImage, photo);
                                Tools.scaleImageNew(photo, 2048);

                                lastImage = newImage;
                                LovciVrcholu.getDatabaseHelper().insertImage(newImage);
                                PlaceUpdater.sendUserPeakImage((MainActivity) getActivity(), new TaskListener() {

                                    @Override
                                    public void threadComplete(Runnable r, int threadId, final int success, String downloadedData, String transportId, Object singleton) {
                                        if(success != 200 && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void taskMessage(Runnable r, String message) {

                                    }
                                }, place, newImage);

                                gallery.refreshImages(true);
                                gallery.setPosition(newImage.position);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Neither a written file nor a data Uri came back, so only the error toast
                        // is shown.
                        Toast.makeText(getContext(), R.string.file_error, Toast.LENGTH_SHORT).show();
                    }
                    // Re-attaches the gallery toggle after every successful result that did not
                    // return early.
                    ll_b_gallery.setOnClickListener(galleryUpDown);
                }
                break;
        }

    }

    /**
     * Builds an unsaved Image record for a file in this place. The id is random in 50000 to 54999,
     * since nextInt(5000) gives 0 to 4999. Without a last known position, lat and log keep their
     * default values.
     */
    private Image createImageRecord(File image){
        GeoPoint gp = ((MainActivity)getActivity()).getLastKnownPosition(); //returns null when we do not have last position. We still allow user to save the taken image
        Image newImage = new Image();
        newImage.id = new Random().nextInt(5000) + 50000;
        // Requires a logged user; getLoggedUser is dereferenced directly.
        newImage.userId = LovciVrcholu.getDatabaseHelper().getLoggedUser().getId();
        newImage.placeId = place.id;
        newImage.countryId = place.countryID;
        newImage.localityId = place.localityID;
        newImage.districtId = -1L;
        newImage.date = new Date().getTime();
        if(gp != null) {
            newImage.log = gp.getLongitude();
            newImage.lat = gp.getLatitude();
        }
        // The file name is the text after the last slash, e.g. "/x/y/JPEG_1_2.jpg" gives
        // "JPEG_1_2.jpg".
        newImage.fileName = image.getAbsolutePath().substring(image.getAbsolutePath().lastIndexOf("/") + 1);
        newImage.imageFile = image.getAbsolutePath();
        // Reserves the gallery's next slot so onActivityResult can scroll to the new image.
        newImage.position = gallery.getGalleryNextPosition();
        newImage.validated = false;

        return newImage;
    }

    /**
     * initPlace runs on each resume, so every return to the screen reloads the view contents and
     * restarts the refreshes.
     */
    @Override
    public void onResume() {
        super.onResume();
        initPlace();
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    /**
     * Replaces place with the database record for peakId.
     */
    public void setPeak(long peakId) {
        Place peak = LovciVrcholu.getDatabaseHelper().getVrcholekById(peakId);
        this.place = peak;
    }

    /**
     * Shows the welcome dialog only when exactly one visit is recorded and the first_check setting
     * is unset. Either way an unset setting is then written as "true", so the dialog appears at
     * most once per setting. Example: first check-in gives list size 1 and a null setting, so it
     * shows; a later check-in finds the setting set and skips it.
     */
    private void showFirstCheckPopup() {
        List<CheckInPoint> list = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven();
        CommonSettings firstCheckCS = LovciVrcholu.getDatabaseHelper().getCommonSettings("first_check");
        Log.v("firstCheck", firstCheckCS == null ? "null" : "" + firstCheckCS.getBooleanValue());
        if (list != null && list.size() == 1 && (firstCheckCS == null || firstCheckCS.VALUE == null) ) {
            //Show only if first check
            flp = new FirstCheckPopup(getActivity());
            flp.setCanceledOnTouchOutside(true);
            flp.setCancelable(true);
            flp.show();
            LovciVrcholu.getDatabaseHelper().insertCommonSettings("first_check", "true");
        } else {
            if(firstCheckCS == null || firstCheckCS.VALUE == null)
                LovciVrcholu.getDatabaseHelper().insertCommonSettings("first_check", "true");
        }
    }

    /**
     * Reports whether any overlay or dialog is open, testing them in the same order closeAll
     * closes them.
     */
    public boolean isSomethingToClose() {
        if(rl_weather_detail.getVisibility() == View.VISIBLE) {
            Log.v("isSomethingToClose", "rl_weather_detail");
            return true;
        } else if(gallery.isFullscreen()) {
            Log.v("isSomethingToClose", "gallery");
            return true;
        } else if(uicp != null && uicp.isShowing()) {
            Log.v("isSomethingToClose", "uicp");
            return true;
        } else if(flp != null && flp.isShowing()) {
            Log.v("isSomethingToClose", "flp");
            return true;
        } else if(mmp != null && mmp.isShowing()) {
            Log.v("isSomethingToClose", "mmp");
            return true;
        } else return false;
    }

    /**
     * Closes everything that is open at once; the panels are closed through their own click
     * listeners so the same state changes and animations apply, and NewApi is suppressed because
     * those listeners carry RequiresApi.
     */
    @SuppressLint("NewApi")
    public void closeAll() {
        if(rl_weather_detail.getVisibility() == View.VISIBLE) {
            weatherClickListener.onClick(rl_weather_detail);
        }
        if(gallery.isFullscreen()) {
            galleryUpDown.onClick(gallery);
        }
        if(uicp != null && uicp.isShowing()) {
            uicp.dismiss();
        }
        if(flp != null && flp.isShowing()) {
            flp.dismiss();
        }
        if(mmp != null && mmp.isShowing()) {
            mmp.dismiss();
        }
    }
}
