/*
 * Shows one friend's profile in three pages (stats, badges and climbed peaks), switched by a
 * FilterBar placed in ll_filter. setFriend loads the Friend from the local database, onViewCreated
 * binds the views, and every onResume rebuilds the filter and draws the stats page. Each fill
 * method shows its own container and hides the other two, and the badge and peak lists are rebuilt
 * from scratch on every switch. If no cached avatar file exists, fillStats starts a download once,
 * and its completion calls fillStats again on the UI thread while the fragment is visible.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.model.dataclasses.FriendPlace;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;
import cz.jaldenix.lovcivrcholu.utils.ui.CircularImageView;
import cz.jaldenix.lovcivrcholu.utils.ui.FilterBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FriendFragment extends Fragment {

    ProgressBar progressBar;
    FilterBar filter;
    LinearLayout ll_filter;
    LinearLayout ll_stats;
    LinearLayout ll_badges;
    LinearLayout ll_peaks;
    CircularImageView imageViewHeader;
    /**
     * Header and statistic views filled only by fillStats; fillPeaks declares a local named points
     * that hides the field inside that method.
     */
    TextView titleHeader, points, lastAscentName, lastAscentDate, lastAscentDateLogin, friendsFrom, favouritePlace, highestPlace, lowestPlace, photosCount, commentsCount, peaksCount, ascendsCount;

    /**
     * Stays null until setFriend finds a record; while null, showFriendPage returns early and
     * every page keeps its inflated state.
     */
    private Friend friend;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friend, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        ll_filter = view.findViewById(R.id.ll_filter);
        ll_stats = view.findViewById(R.id.ll_stats);
        ll_badges = view.findViewById(R.id.ll_badges);
        ll_peaks = view.findViewById(R.id.ll_peaks);

        imageViewHeader = view.findViewById(R.id.imageViewHeader);
        titleHeader = view.findViewById(R.id.titleHeader);
        points = view.findViewById(R.id.points);
        lastAscentName = view.findViewById(R.id.lastAscentName);
        lastAscentDate = view.findViewById(R.id.lastAscentDate);
        lastAscentDateLogin = view.findViewById(R.id.lastAscentDateLogin);
        friendsFrom = view.findViewById(R.id.friendsFrom);
        favouritePlace = view.findViewById(R.id.favouritePlace);
        highestPlace = view.findViewById(R.id.highestPlace);
        lowestPlace = view.findViewById(R.id.lowestPlace);
        photosCount = view.findViewById(R.id.photosCount);
        commentsCount = view.findViewById(R.id.commentsCount);
        peaksCount = view.findViewById(R.id.peaksCount);
        ascendsCount = view.findViewById(R.id.ascendsCount);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Because the filter is rebuilt here, each return to the fragment resets the selection to
        // the stats page.
        createFilter();
    }


    /**
     * Must run before onResume for anything to be drawn; the fragment keeps the Friend object, and
     * fillStats sets a flag on it.
     */
    public void setFriend(long friendId) {
        friend = LovciVrcholu.getDatabaseHelper().getFriendById(friendId);
    }


    private void createFilter() {
        // onResume runs many times, so the old bar is removed first; otherwise another FilterBar
        // would be stacked on each resume.
        ll_filter.removeAllViews();
        filter = new FilterBar(getActivity());
        List<Pair> list = new ArrayList<>();
        // The keys 0, 1 and 2 match the branches in showFriendPage; the casts make each key a
        // Long, like the 0L passed to setSelectedValue.
        list.add(new Pair((long) 0, getString(R.string.stats)));
        list.add(new Pair((long) 1, getString(R.string.badges)));
        list.add(new Pair((long) 2, getString(R.string.peaks)));
        filter.setValues(list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFriendPage(filter.getFilterId());
            }
        });
        ll_filter.addView(filter);
        filter.setSelectedValue(0L);
        // The stats page is drawn directly rather than left to the click listener, which calls
        // showFriendPage with the selected filter id.
        showFriendPage(0);
    }


    private void showFriendPage(long id) {
        // Any id other than 0, 1 or 2 also falls through and leaves the current page unchanged.
        if (friend == null) return;
        if (id == 0) {
            fillStats();
        } else if (id == 1) {
            fillBadges();
        } else if (id == 2) {
            fillPeaks();
        }
    }


    private void fillStats() {
        ll_stats.setVisibility(View.VISIBLE);
        ll_peaks.setVisibility(View.GONE);
        ll_badges.setVisibility(View.GONE);

        // The logged-in user is passed to every Friend getter below.
        User user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        titleHeader.setText(friend.getFriendName(user));
        File f = Tools.getFriendAvatarPath(getContext(), friend.getFriendID(user));

        // A zero-length file is treated like a missing one, so the app icon is shown instead of
        // decoding an empty file.
        if (f.exists() && f.length() > 0) {
            imageViewHeader.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        } else {
            imageViewHeader.setImageResource(R.drawable.app_icon);
            // Without this flag, a download that leaves no usable file would loop: completion
            // calls fillStats, the file is still missing, and another download starts.
            if (!friend.avatarLoadRunned) {
                updateFriendAvatar(friend.getFriendID(user));
                friend.avatarLoadRunned = true;
            }
        }
        points.setText(friend.getFriendPoints(user)+"");
        lastAscentName.setText(friend.getFriendLastAscentName(user));
        // A last ascent of 0 shows as an empty text; any other value is formatted as
        // day.month.year.
        lastAscentDate.setText(friend.getFriendLastAscent(user)!=0?Tools.formatDate(friend.getFriendLastAscent(user), "dd.MM.yyyy"):"");
        lastAscentDateLogin.setText(Tools.formatDate(friend.getFriendLastLogin(user)));
        // Formatted with the default pattern of Tools.formatDate, unlike the explicit pattern used
        // for the last ascent.
        friendsFrom.setText(Tools.formatDate(friend.requestAccepted));

        FriendPlace favouritePlaceFriend = friend.getFriendFavouritePlace(user);
        favouritePlace.setText(favouritePlaceFriend!=null?favouritePlaceFriend.title:"");
        FriendPlace highestPlaceFriend = friend.getFriendHighestPlace(user);
        // For a place with height 1602 this reads as the title, a space, then "1602 m n.m."; a
        // missing place leaves the text empty.
        highestPlace.setText(highestPlaceFriend!=null?highestPlaceFriend.title + " " + highestPlaceFriend.height+" m n.m.":"");
        FriendPlace lowestPlaceFriend = friend.getFriendLowestPlace(user);
        lowestPlace.setText(lowestPlaceFriend!=null?lowestPlaceFriend.title + " " + lowestPlaceFriend.height+" m n.m.":"");
        photosCount.setText(friend.getFriendPhotoCount(user)+"");
        commentsCount.setText(friend.getFriendCommentCount(user)+"");
        peaksCount.setText(friend.getFriendPeaksCount(user)+"");
        ascendsCount.setText(friend.getFriendAscendCount(user)+"");
    }


    private void fillBadges() {
        ll_stats.setVisibility(View.GONE);
        ll_peaks.setVisibility(View.GONE);
        ll_badges.setVisibility(View.VISIBLE);
        ll_badges.removeAllViews();
        friend.getFromBadges();
        friend.getToBadges();
        List<Badge>badges = null;
        // The "from" list is used when it holds at least one badge; otherwise the "to" list is
        // shown, which may itself be null.
        if (friend.getFromBadges()!=null && !friend.getFromBadges().isEmpty()) {
            badges = friend.getFromBadges();
        } else {
            badges = friend.getToBadges();
        }

        if (badges != null)
            for(Badge badge : badges) {
                View row = getLayoutInflater().inflate(R.layout.badge_friend_list_item, null);
                ImageView iv_badge = row.findViewById(R.id.iv_badge);
                TextView tv_title = row.findViewById(R.id.tv_title);
                View pb_background = row.findViewById(R.id.pb_background);
                View pb_foreground = row.findViewById(R.id.pb_foreground);
                TextView pb_tv_progress = row.findViewById(R.id.pb_tv_progress);

                // progress is a percentage; for example 45 gives 0.45, a bar 0.45 times the 300 dp
                // width and the label "45%", while 130 is clamped to 1.0, uses the whole-bar
                // drawable and reads "100%".
                double progressRatio = badge.progress / 100.0;
                if (progressRatio > 1.0) progressRatio = 1;
                // Below 3 percent (for example progress 2, ratio 0.02) the foreground is
                // INVISIBLE, so it keeps its layout space but draws nothing.
                pb_foreground.setVisibility(progressRatio > 0.03f ? View.VISIBLE : View.INVISIBLE);
                pb_foreground.setBackgroundResource(progressRatio < 1.0 ? R.drawable.progress_back_part : R.drawable.progress_back_whole);
                // The category prefix is added only for names longer than one character, for
                // example "Hills - " before the title.
                String categoryTitle = badge.categoryName != null && !badge.categoryName.isEmpty() && badge.categoryName.length() > 1 ? badge.categoryName + " - " : "";
                tv_title.setText(categoryTitle + badge.title);
                pb_tv_progress.setText((int)(progressRatio * 100) + "%");
                // Widths are written into the layout params before the row is added, so they apply
                // at its first layout; the foreground, background, label and title all share the
                // 300 dp width.
                pb_foreground.getLayoutParams().width = (int)(Tools.convertDpToPx(getContext(), 300) * progressRatio);
                pb_background.getLayoutParams().width = Tools.convertDpToPx(getContext(), 300);
                pb_tv_progress.getLayoutParams().width = Tools.convertDpToPx(getContext(), 300);
                tv_title.getLayoutParams().width = Tools.convertDpToPx(getContext(), 300);
                // A null colour falls back to black; Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse.
                iv_badge.setColorFilter(Color.parseColor(badge.color == null ? "#000000" : badge.color));
                ll_badges.addView(row);
            }
    }


    private void fillPeaks() {
        ll_stats.setVisibility(View.GONE);
        ll_badges.setVisibility(View.GONE);
        ll_peaks.setVisibility(View.VISIBLE);
        ll_peaks.removeAllViews();
        friend.getFromPlaces();
        friend.getToPlaces();
        List<FriendPlace>places = null;
        // The same rule as for badges: the "from" places are used if non-empty, otherwise the "to"
        // places, sorted before the rows are built.
        if (friend.getFromPlaces()!=null && !friend.getFromPlaces().isEmpty()) {
            places = friend.getFromPlaces();
        } else {
            places = friend.getToPlaces();
        }
        Tools.sortFriendPlaces(places);

        if (places != null)
            for(FriendPlace place : places) {
                View row = getLayoutInflater().inflate(R.layout.place_friend_list_item, null);
                TextView title = row.findViewById(R.id.title);
                TextView date = row.findViewById(R.id.date);
                TextView points = row.findViewById(R.id.points);
                TextView height = row.findViewById(R.id.height);
                AsyncImageView background = row.findViewById(R.id.aiv_image_background);
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);

                title.setText(place.title);
                date.setText(Tools.formatDate(place.date, "dd.MM.yyyy"));
                points.setText(place.points + "");
                height.setText(place.height + " m n.m.");
                // Each row looks up its Place locally; if there is none, the row has no background
                // and no click handler.
                Place placeObject = LovciVrcholu.getDatabaseHelper().getPlace(place.placeID);
                if (placeObject != null) {
                    List<Image> images = LovciVrcholu.getDatabaseHelper().getAllImages(placeObject);
                    if (images != null && !images.isEmpty()) {
                        // Only the first stored image of the place is loaded as the row
                        // background.
                        background.loadImage(getActivity(), placeObject, images.get(0), true);
                    } else {
                        background.setVisibility(View.INVISIBLE);
                    }
                    // The place id is stored as the tag so the listener reads it from the clicked
                    // view; the cast in onClick requires the host to be MainActivity.
                    row.setTag(placeObject.id);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(MainActivity.PeakDetailFragment_ID, (Long) v.getTag());
                        }
                    });
                } else {
                    background.setVisibility(View.INVISIBLE);
                }
                ll_peaks.addView(row);
            }
    }


    private void updateFriendAvatar(long friendID) {
        // Downloads the avatar for the given friend id; progress messages are ignored and only
        // completion matters.
        UserDeviceUpdater.downloadFriendAvatar(getActivity(), new TaskListener() {
            @Override
            public void taskMessage(Runnable task, String message) {
            }
            @Override
            public void threadComplete(Runnable runner, int what, int arg1, String msg, String url, Object data) {
                // Calls from the download thread are switched to the UI thread, and fillStats runs
                // only while the fragment is visible, then reads the cached file again.
                if (isVisible())
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() { fillStats(); } });
            }
        }, true, friendID);
    }
}
