/*
 * Hosts the app's main screen: a navigation drawer plus one frame in which content fragments are
 * swapped by integer id. showFragment creates each fragment lazily through the fragment factory
 * and caches it with its title in sparse arrays, so every id maps to one instance that is reused
 * on later visits. onCreate applies the stored theme, builds the toolbar, drawer, user header and
 * menu, and asks for permissions. onResume shows the map the first time, starts compass and GPS
 * updates and can start a periodic nearby-place check; onPause stops compass and GPS. Location
 * comes either from the map overlay or from GPS fixes kept in a static field, and back presses
 * close open overlays before popping the fragment back stack.
 */
package cz.jaldenix.lovcivrcholu.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SparseArrayCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.fragments.BadgesFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.CameraFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.FriendFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.FriendsFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.LastPhotosFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSM;
import cz.jaldenix.lovcivrcholu.activities.fragments.PeakDetailFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.PlacesListFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.ProfileFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.QuizFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.RouteCreateFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.RouteDetailFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.RoutesFragment;
import cz.jaldenix.lovcivrcholu.activities.fragments.StatsFragment;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.MyFirebaseMessagingService;
import cz.jaldenix.lovcivrcholu.utils.OrientationLocationTools;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.SendMessagePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.YesNoPopup;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnPhoneOrientationChanged;
import cz.jaldenix.lovcivrcholu.utils.mapTools.CompassOrientationProvider;
import cz.jaldenix.lovcivrcholu.utils.ui.CircularImageView;
import cz.jaldenix.lovcivrcholu.utils.ui.MenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

/**
 * Besides the drawer item callback, it receives compass readings, which it relays to one
 * registered listener, and GPS fixes, which it stores in lastKnownLocation.
 */
public class MainActivity extends BaseActivity
	implements NavigationView.OnNavigationItemSelectedListener, OnPhoneOrientationChanged, LocationListener {
	/**
	 * Static, so a fix outlives this activity instance within the process. Only onLocationChanged
	 * writes it, and only with non-null values, so it stays null until the first GPS fix arrives.
	 */
	public static Location lastKnownLocation;

	User user;
	/**
	 * These ids key both caches and also name back stack entries; onBackPressed reads the names
	 * back with Integer.parseInt, so each id must stay a distinct integer.
	 */
	public static final int MapFragmentOSM_ID = 100;
	public static final int QuizFragment_ID = 190;
	public static final int StatsFragment_ID = 140;
	public static final int BadgesFragment_ID = 150;
	public static final int ProfileFragment_ID = 130;
	public static final int PeakDetailFragment_ID = 120;
	public static final int RoutesFragment_ID = 210;
	public static final int RouteDetailFragment_ID = 220;
	public static final int CameraFragment_ID = 230;
	public static final int LastPhotosFragment_ID = 270;
	public static final int PlacesListFragment_ID = 250;
	public static final int FriendsFragment_ID = 240;
	public static final int FriendFragment_ID = 241;
	public static final int RouteCreateFragment_ID = 260;

	TextView titleHeaderText, subTitleHeader, subTitleHeader2;
	CircularImageView imageViewHeader;
	private LinearLayout ll_title;
	private View mainView;
	/**
	 * -1 means no fragment has been shown yet. showFragment does nothing when asked for this id
	 * again, and onResume uses -1 to decide whether to show the map.
	 */
	private int lastFragmentId = -1;
	/**
	 * Filled only by showFragment, one fragment and one title per id; entries are added there and
	 * not removed here, so returning to a screen reuses the same fragment instance.
	 */
	private SparseArrayCompat<Fragment> fragmentCache;
	private SparseArrayCompat<String> fragmentNameCache;
	/**
	 * The first fragment is added without a back stack entry, so once the stack is empty, back
	 * offers the exit dialog instead of leaving an empty frame.
	 */
	private boolean firstFragment = true;
	/**
	 * Created by createSearchForNearestPlace and cancelled and cleared by
	 * removeSearchForNearestPlace; null while no nearby-place check runs.
	 */
	Timer nearestTimer;

	private CompassOrientationProvider orientationProvider;
	/**
	 * The single receiver of relayed compass readings; when it is null, onPhoneOrientationChanged
	 * drops each reading.
	 */
	private OnPhoneOrientationChanged onPhoneOrientationChanged;

	private LocationManager locationManager;

	// monitor location updates every five seconds.
	private static final long UPDATE_INTERVAL = 5000; // in Milliseconds

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LovciVrcholu application = ((LovciVrcholu) getApplication());
		// Night mode is set before super.onCreate so it is already in force when the activity's
		// views are created; LIGHT selects MODE_NIGHT_NO and any other theme value selects
		// MODE_NIGHT_YES.
		if (LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.LIGHT)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

		super.onCreate(savedInstanceState);

		// The root is kept in mainView because initUserHeader, initMenu and the download status
		// listener in onResume all look up their views through it.
		mainView=getLayoutInflater().inflate(R.layout.activity_main, null);
		setContentView(mainView);

		// The user must be loaded before initUserHeader, which fills the header from it or shows
		// placeholders when it is null.
		user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's navigation icon to the drawer; syncState makes the icon
		// match the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Header and menu listeners only call showFragment when clicked, which happens after the
		// caches below exist.
		initUserHeader(mainView);
		initMenu((View) mainView);

		fragmentCache = new SparseArrayCompat<>();
		fragmentNameCache = new SparseArrayCompat<>();

		orientationProvider = new CompassOrientationProvider(this);

		// The rating prompt runs once, 30000 ms later, on the Timer's own background thread rather
		// than the UI thread, and only for a logged-in user who is not anonymous.
		if (user != null && !user.isAnonymous())
			new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Tools.askRatings(MainActivity.this);
			}
		}, 30000);

		// check permission

		checkPermissions();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The compass is stopped here and started again in onResume, so readings flow only while
        // the activity is in the foreground.
        if(orientationProvider!=null)
            orientationProvider.stopOrientationProvider();
        // GPS updates stop while paused. onResume registers them again through setUpGPS.
        if(locationManager!=null)
            locationManager.removeUpdates(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("MainActivity","onStop");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Log.v("MainActivity","onSaveInstanceState");
        closeApp();
    }

    @Override
	protected void onResume() {
		super.onResume();

		Log.v("MainActivity","onResume");

		getDataUpdater().setDownloadStatusListener(this, mainView, null);
		// That makes new timed tasks; they reach this activity even while another screen than the map shows.
		getDataUpdater().getTimedTasks().setActivity(this);
		if(LovciVrcholu.getDatabaseHelper()!=null) {
			user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
			// On the first resume both conditions hold, because locationManager is only assigned
			// later by setUpGPS. Calling showFragment with the map id while the map is already
			// current returns without doing anything.
			if (lastFragmentId == -1 || locationManager == null) {
				showFragment(MapFragmentOSM_ID,null);
			}
			if(orientationProvider!=null){
				// The listener is registered again each time because onPause stopped the provider.
				orientationProvider.setOnPhoneOrientationChanged(this);
				orientationProvider.startOrientationProvider(null);
			}
		}

		// Returns early without location permission; onRequestPermissionsResult calls it again
		// once the user answers the request.
		setUpGPS();

		// The setting is read on every resume. createSearchForNearestPlace cancels any running
		// timer first, so repeated resumes keep at most one check running.
		if(CommonSettings.getCommonSettingsBoolean("notifyNearPeak"))
			createSearchForNearestPlace();
	}

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult does not check it and
	 * retries GPS setup for any result.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 213;

	/**
	 * Gathers every missing permission into one list so a single system request covers them all.
	 */
	private void checkPermissions() {
		List<String> permissionsToRequest = new ArrayList<>();

		// Media location access exists only from Android 10 (API 29, Q), so it is checked only on
		// those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissionsToRequest.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
				OrientationLocationTools.isLocationEnabled(this);
			}
		}

		// Location is requested only when neither fine nor coarse access is granted; either one
		// alone is enough for setUpGPS, and both are then asked for together.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			OrientationLocationTools.isLocationEnabled(this);
		}

		// When the list is empty, no permission dialog is shown.
		if (permissionsToRequest.size() > 0) {
			ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]),
				MY_PERMISSIONS_REQUEST);
		}
	}

	private void setUpGPS() {
		// The manager is stored even when permission is missing, so onPause can call removeUpdates
		// on it.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (
			ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Fixes come from the GPS provider at most every UPDATE_INTERVAL (5000 ms) and after at
		// least 25 metres of movement; registering this same listener again replaces its earlier
		// request.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 25, this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		setUpGPS();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the innermost open thing: the map filter popup, then the map's sight
		// mode, then open parts of the peak detail, then the drawer, and only then fragment
		// history.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (fragmentCache.get(MapFragmentOSM_ID) != null &&
				((MapFragmentOSM) fragmentCache.get(MapFragmentOSM_ID)).isMapMountainsFilterPopupVisible()) {
			((MapFragmentOSM) fragmentCache.get(MapFragmentOSM_ID)).dismissMapMountainsFilterPopupVisible();
			// The drawer is closed here as well, so the popup and drawer are both dismissed by one
			// press.
			closeNavigation();
		} else if (fragmentCache.get(MapFragmentOSM_ID) != null &&
				((MapFragmentOSM) fragmentCache.get(MapFragmentOSM_ID)).isMySightMap()) {
			((MapFragmentOSM) fragmentCache.get(MapFragmentOSM_ID)).closeMySightMap();
		} else if (fragmentCache.get(PeakDetailFragment_ID) != null &&
				((PeakDetailFragment) fragmentCache.get(PeakDetailFragment_ID)).isSomethingToClose()) {
			((PeakDetailFragment) fragmentCache.get(PeakDetailFragment_ID)).closeAll();
		} else if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				showExitDialog();
			} else {
				// Example: map shown first with no entry, then Stats pushed as "140", then Profile
				// as "130". The count is 2, so the entry at index 0 ("140") becomes current; one
				// more press leaves a count of 1 and selects the map; the next press finds 0 and
				// shows the exit dialog.
				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					FragmentManager.BackStackEntry entry =
							getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2);
					// Entry names are the fragment ids that showFragment passed to addToBackStack,
					// so the parse yields a valid id.
					lastFragmentId = Integer.parseInt(entry.getName());
				} else
					lastFragmentId = MapFragmentOSM_ID;

				// The title and lastFragmentId are updated to match the fragment that will be on
				// top after the pop, so a later showFragment call for that id is treated as
				// already shown.
				setTitle(getFragmentTitle(lastFragmentId));
				getSupportFragmentManager().popBackStackImmediate();
			}
		}
	}

	/**
	 * Asks for confirmation in one-line mode, with an empty message resource under the exit title.
	 */
	private void showExitDialog() {
		YesNoPopup exitDialog = new YesNoPopup(this);
		exitDialog.setData(R.string.exitFormTitle, R.string.empty);
		exitDialog.setOneLineMode(true);
		exitDialog.show();
		// The result is read only when the dialog is dismissed; only a positive answer closes the
		// app.
		exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (exitDialog.result)
					closeApp();
			}
		});
	}

	/**
	 * The isFinishing guard means a second call, for example from onSaveInstanceState after
	 * exiting, does nothing. It expects the map fragment to be cached, which the first onResume
	 * ensures.
	 */
	private void closeApp() {
		if (!isFinishing()) {
			// The nearby-place timer is cancelled before the database is closed because its task
			// reads through the database helper.
			removeSearchForNearestPlace();
			((MapFragmentOSM)fragmentCache.get(MapFragmentOSM_ID)).storeMapData();
			LovciVrcholu.setExiting(true);
			((LovciVrcholu) getApplication()).closeDB();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the options menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Returns the cached fragment for the id. If the id is already current, nothing changes, and
	 * the detail id is not passed on either. Example: with the map shown,
	 * showFragment(PeakDetailFragment_ID, 42L) creates and caches the fragment, caches its title,
	 * calls setPeak(42), and replaces the frame with a back stack entry named "120".
	 */
	public Fragment showFragment(int fragmentId, Long detail_id) {
		if(fragmentId != lastFragmentId) {
			Fragment fragment = fragmentCache.get(fragmentId, null);
			String title = fragmentNameCache.get(fragmentId, "");

			Log.v("showFragment","fragmentId:" + fragmentId + "(" + ((fragment == null)?"null":"ok") + ") detail_id:" + detail_id);
			if (fragment == null) {
				title = getFragmentTitle(fragmentId);
				fragment = getFragment(fragmentId);
				fragmentCache.put(fragmentId, fragment);
				fragmentNameCache.put(fragmentId, title);
			}

			// Only these four screens receive detail_id; the other screens ignore it, and the menu
			// passes 0L for them.
			if (fragmentId == PeakDetailFragment_ID) {
				((PeakDetailFragment) fragment).setPeak(detail_id);
			} else if (fragmentId == RouteDetailFragment_ID) {
				((RouteDetailFragment) fragment).setRoute(detail_id);
			} else if (fragmentId == RouteCreateFragment_ID) {
				((RouteCreateFragment) fragment).setRoute(detail_id);
			} else if (fragmentId == FriendFragment_ID) {
				((FriendFragment) fragment).setFriend(detail_id);
			}
			lastFragmentId = fragmentId;

			// The fragment is null only for an id that getFragment does not handle. In that case
			// lastFragmentId is still updated, nothing is shown, and null is returned.
			if (fragment != null) {
				setTitle(title);

				if (firstFragment) {
					// commitAllowingStateLoss lets the transaction run even after the state has
					// been saved, instead of throwing, at the cost of the change possibly not
					// being restored later.
					getSupportFragmentManager().beginTransaction()
							.add(R.id.frame, fragment).commitAllowingStateLoss();
					firstFragment = false;
				} else
					getSupportFragmentManager().beginTransaction()
							.addToBackStack("" + fragmentId)
							.replace(R.id.frame, fragment).commitAllowingStateLoss();
			}
		}

		return fragmentCache.get(fragmentId, null);
	}

	/**
	 * Builds each fragment by class name through the FragmentManager's FragmentFactory; returns
	 * null for any id not listed.
	 */
	private Fragment getFragment(int fragmentId) {
		switch (fragmentId) {
			case QuizFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), QuizFragment.class.getName());
			case StatsFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), StatsFragment.class.getName());
			case BadgesFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), BadgesFragment.class.getName());
			case ProfileFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), ProfileFragment.class.getName());
			case PeakDetailFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), PeakDetailFragment.class.getName());
			case MapFragmentOSM_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), MapFragmentOSM.class.getName());
			case RoutesFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), RoutesFragment.class.getName());
			case RouteDetailFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), RouteDetailFragment.class.getName());
			case RouteCreateFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), RouteCreateFragment.class.getName());
			case CameraFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), CameraFragment.class.getName());
			case PlacesListFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), PlacesListFragment.class.getName());
			case LastPhotosFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), LastPhotosFragment.class.getName());
			case FriendsFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), FriendsFragment.class.getName());
			case FriendFragment_ID:
				return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), FriendFragment.class.getName());
		}

		return null;
	}

	/**
	 * Returns the localized title for an id, or "" for an unknown id. The friends list and the
	 * single friend screen share one title.
	 */
	private String getFragmentTitle(int fragmentId) {
		String title = "";

		switch (fragmentId) {
			case PeakDetailFragment_ID:
				title = getString(R.string.peak_detail);
				break;
			case QuizFragment_ID:
				title = getString(R.string.quiz);
				break;
			case StatsFragment_ID:
				title = getString(R.string.stats);
				break;
			case BadgesFragment_ID:
				title = getString(R.string.badges);
				break;

			case ProfileFragment_ID:
				title = getString(R.string.profile);
				break;
			case RoutesFragment_ID:
				title = getString(R.string.trips);
				break;
			case RouteDetailFragment_ID:
				title = getString(R.string.trip);
				break;
			case RouteCreateFragment_ID:
				title = getString(R.string.add_route);
				break;
			case CameraFragment_ID:
				title = getString(R.string.cameraView);
				break;
			case PlacesListFragment_ID:
				title = getString(R.string.places_title);
				break;
			case LastPhotosFragment_ID:
				title = getString(R.string.lastPhotos);
				break;
			case FriendsFragment_ID:
				title = getString(R.string.friends);
				break;
			case FriendFragment_ID:
				title = getString(R.string.friends);
				break;
			case MapFragmentOSM_ID:
				title = getString(R.string.title_activity_maps);
				break;
		}

		return title;
	}


	/**
	 * Prefers the map overlay's location. Otherwise it converts the stored GPS fix, including
	 * altitude, into a GeoPoint. It returns null when neither is available.
	 */
	public GeoPoint getLastKnownPosition() {
		GeoPoint result = null;
		GeoPoint actualPos = getLastKnownGeoPoint();
		Location actualLoc = getLastKnownLocation();

		if(actualPos!=null) result=actualPos;
		else if(actualLoc!=null) result=new GeoPoint(actualLoc.getLatitude(),actualLoc.getLongitude(),actualLoc.getAltitude());

		return result;
	}
	
	public GeoPoint getLastKnownGeoPoint() {
		// Returns null until the map fragment has been created by showFragment.
		if(fragmentCache.get(MapFragmentOSM_ID) != null)
			return ((MapFragmentOSM)fragmentCache.get(MapFragmentOSM_ID)).getLocationFromLocationOverlay();
		
		return null;
	}
	
	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}
	
	/**
	 * Requires both fine and coarse permission. It then asks each provider for its last known fix
	 * in getAllProviders order and returns the first non-null one, or null if none exists.
	 */
	public GeoPoint readActualGPS() {
		GeoPoint result = null;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (locationManager != null) {
				List<String> providers = locationManager.getAllProviders();
				for (String provider : providers) {
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null) {
						result = new GeoPoint(l);
						break;
					}
				}
			}
		}

		return result;
	}

	private void closeNavigation() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
	}

	private void initUserHeader(View mainView) {
		ll_title=(LinearLayout)mainView.findViewById(R.id.ll_title);
		titleHeaderText = (TextView) mainView.findViewById(R.id.titleHeader);
		subTitleHeader = (TextView) mainView.findViewById(R.id.subTitleHeader);
		subTitleHeader2 = (TextView) mainView.findViewById(R.id.subTitleHeader2);
		imageViewHeader = (CircularImageView) mainView.findViewById(R.id.imageViewHeader);
		// Without a logged-in user, the header shows placeholder text and the launcher icon.
		if(user == null) {
			titleHeaderText.setText("UNKNOWN");
			imageViewHeader.setImageResource(R.mipmap.ic_launcher_round);
			subTitleHeader.setText("");
			subTitleHeader2.setText("");
		}
		else {
			titleHeaderText.setText(user.getUserName());
			setUserPointsAndPlaces();
			setUserIcon();
		}

		TextView appVersion=(TextView) mainView.findViewById(R.id.version);
		// The header shows the numeric version code from Tools, prefixed with "v".
		appVersion.setText("v" + Tools.getVersionCode(this));
		
		// Tapping the avatar opens the profile with detail id 0 and closes the drawer.
		imageViewHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(MainActivity.ProfileFragment_ID,0l);
				closeNavigation();
			}
		});
	}
	
	public void setUserIcon() {
        // The avatar is decoded only when the file exists and is not empty; otherwise the launcher
        // icon is shown.
        File avatarPath=Tools.getAvatarPath(this,user);
		if(avatarPath.exists() && avatarPath.length()>0) {
			Bitmap icon = BitmapFactory.decodeFile(avatarPath.getAbsolutePath());
			imageViewHeader.setImageBitmap(icon);
		}
        else
            imageViewHeader.setImageResource(R.mipmap.ic_launcher_round);

        imageViewHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
				// long click on the avatar does nothing
				return false;
            }
        });
    }

	public MapFragmentOSM getMapFragmentOSM() {
		// May return null before the map has been shown.
		return  (MapFragmentOSM) fragmentCache.get(MapFragmentOSM_ID);
	}

	/**
	 * Needs a non-null user. Each count picks one of four plural strings: 0, 1, 2 to 4, or 5 and
	 * above. Example: 3 points selects points_earned_2_4 with %points% replaced by "3". A negative
	 * count matches no branch, so the earlier text stays.
	 */
	public void setUserPointsAndPlaces() {
		if (user.points == 0) {
			subTitleHeader.setText(getString(R.string.points_earned_none));
		} else if (user.points == 1) {
			subTitleHeader.setText(getString(R.string.points_earned_1).replace("%points%", "" + user.points));
		} else if (user.points > 1 && user.points < 5) {
			subTitleHeader.setText(getString(R.string.points_earned_2_4).replace("%points%", "" + user.points));
		} else if (user.points > 4) {
			subTitleHeader.setText(getString(R.string.points_earned_5).replace("%points%", "" + user.points));
		}

		if (user.places == 0) {
			subTitleHeader2.setText(getString(R.string.places_visited_none));
		} else if (user.places == 1) {
			subTitleHeader2.setText(getString(R.string.places_visited_1).replace("%num%", "" + user.places));
		} else if (user.places > 1 && user.places < 5) {
			subTitleHeader2.setText(getString(R.string.places_visited_2_4).replace("%num%", "" + user.places));
		} else if (user.places > 4) {
			subTitleHeader2.setText(getString(R.string.places_visited_5).replace("%num%", "" + user.places));
		}


	}

	private void initMenu(View mainView) {
		MenuButton menuMap, menuProfile, menuStats, menuBadges, menuVisited, menuQuiz, menuQuizPhoto, menuTrips, menuFriends, menuWriteUs, menuFacebook, menuPlaces, menuLastPhotos;
		menuMap=(MenuButton) mainView.findViewById(R.id.ll_map);
		menuProfile=(MenuButton) mainView.findViewById(R.id.ll_profile);
		menuStats=(MenuButton) mainView.findViewById(R.id.ll_stats);
		menuBadges=(MenuButton) mainView.findViewById(R.id.ll_badges);
		menuVisited=(MenuButton) mainView.findViewById(R.id.ll_visited);
		menuQuiz=(MenuButton) mainView.findViewById(R.id.ll_quiz);
		menuQuizPhoto=(MenuButton) mainView.findViewById(R.id.ll_quizPhoto);
		menuTrips=(MenuButton) mainView.findViewById(R.id.ll_trips);
		menuFriends=(MenuButton) mainView.findViewById(R.id.ll_friends);
		menuWriteUs=(MenuButton) mainView.findViewById(R.id.ll_writeus);
		menuFacebook=(MenuButton) mainView.findViewById(R.id.ll_facebook);
		menuPlaces=(MenuButton) mainView.findViewById(R.id.ll_places);
		menuLastPhotos=(MenuButton) mainView.findViewById(R.id.ll_last_photos);

		// Reads the experimental functions flag from common settings.
		boolean e=CommonSettings.getCommonSettingsBoolean("experimental_functions");

		// Each menu button below opens its screen with detail id 0 and then closes the drawer.
		menuMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(MapFragmentOSM_ID,0l);
				closeNavigation();
			}
		});

		menuProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					showFragment(ProfileFragment_ID, 0l);
				closeNavigation();
			}
		});

		menuStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					showFragment(StatsFragment_ID, 0l);
				closeNavigation();
			}
		});

		menuBadges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					showFragment(BadgesFragment_ID, 0l);
				closeNavigation();
			}
		});

		menuQuiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					showFragment(QuizFragment_ID, 0l);
				closeNavigation();
			}
		});

		menuTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					showFragment(RoutesFragment_ID, 0l);
				closeNavigation();
			}
		});

		// This entry opens the message dialog instead of a fragment.
		menuWriteUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					showMessageDialog();
					closeNavigation();
			}
		});

		menuFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(FriendsFragment_ID, 0L);
				closeNavigation();
			}
		});

		// Opens the project's social page, either in the installed app or in a browser.
		menuFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOpenFacebookIntent();
				closeNavigation();
			}
		});

		menuPlaces.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(PlacesListFragment_ID, 0L);
				closeNavigation();
			}
		});

		menuLastPhotos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFragment(LastPhotosFragment_ID, 0L);
				closeNavigation();
			}
		});
	}

	private void showMessageDialog() {
		// The dialog can be dismissed with back or by touching outside it.
		SendMessagePopup sendMessagePopup = new SendMessagePopup(this);
		sendMessagePopup.setCanceledOnTouchOutside(true);
		sendMessagePopup.setCancelable(true);
		sendMessagePopup.show();
	}

	public void logout() {
		// Clears the user, returns to SplashActivity and finishes this activity, without going
		// through closeApp.
		user=null;

		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
		finish();
	}

	public void getOpenFacebookIntent() {
		try {
			// getPackageInfo throws when the app package is not installed. The catch also covers a
			// failed start of the app intent, so both cases fall back to the web address.
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
			startActivity(appIntent);


		} catch (Exception e) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page-000000000000000"));
			startActivity(webIntent);
		}
	}

	// METHOD FOR ORIENTATION MANAGEMENT

	@Override
	public void onPhoneOrientationChanged(float azimuthFrom, float pitch, float roll) {
		// Readings go to whichever listener was set last; setting another one replaces it.
		if(onPhoneOrientationChanged !=null)
			onPhoneOrientationChanged.onPhoneOrientationChanged(azimuthFrom, pitch, roll);
	}

	public OnPhoneOrientationChanged getOnPhoneOrientationChanged() {
		return onPhoneOrientationChanged;
	}

	public void setOnPhoneOrientationChanged(OnPhoneOrientationChanged onPhoneOrientationChanged) {
		this.onPhoneOrientationChanged = onPhoneOrientationChanged;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, so the last good fix is kept.
		if(location != null)
			MainActivity.lastKnownLocation = location;
	}

	/**
	 * Empty overrides; these callbacks are not used here.
	 */
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}

	public GeoPoint getPositionFromMap() {
		// Returns null when the map fragment has not been created.
		if(fragmentCache.get(MapFragmentOSM_ID,null) != null)
			return ((MapFragmentOSM)fragmentCache.get(MapFragmentOSM_ID,null)).getMapLocation();

		return null;
	}

	public double getZoomFromMap() {
		if(fragmentCache.get(MapFragmentOSM_ID,null) != null)
			return ((MapFragmentOSM)fragmentCache.get(MapFragmentOSM_ID,null)).getMapZoom();

		// 7 is the fallback zoom when no map fragment exists.
		return 7;
	}

	/**
	 * The first check runs 10000 ms after the call, then every 120000 ms at a fixed rate, on the
	 * Timer's background thread. Each run notifies about at most one place. Example: with no
	 * stored place and the user 120 m from a place, that place is stored and announced; later runs
	 * skip it while it remains the stored place.
	 */
	public void createSearchForNearestPlace() {
		if(nearestTimer!=null) {
			nearestTimer.cancel();
			nearestTimer = null;
		}

		nearestTimer = new Timer();
		nearestTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Place stored = LovciVrcholu.getDatabaseHelper().getLastNearestPlace();
				GeoPoint gp = getLastKnownPosition();

				// Without a position, a map fragment or its filtered peaks, the run does nothing.
				if (gp != null && getMapFragmentOSM() != null && getMapFragmentOSM().getFilteredPeaks() != null) {
					for (Place p : getMapFragmentOSM().getFilteredPeaks()) {
						if (gp != null && p != null && p.getGeoPoint() != null) {
							// distanceToAsDouble gives metres, so 150 below means 150 metres.
							double d = gp.distanceToAsDouble(p.getGeoPoint());
							// notify about the first nearby place that was not notified last time
							if (d <= 150 && (stored==null || stored.id!=p.id)) {
								// Vytvoříme novou zprávu
								LovciVrcholu.getDatabaseHelper().setLastNearestPlace(p);
								// The "#title" placeholder in the subtitle is replaced by the
								// place title.
								String s = getString(R.string.notify_peak_nearby_subtitle).replace("#title", p.title);
								MyFirebaseMessagingService.displayNotification(MainActivity.this,
										getString(R.string.notify_peak_nearby_title), s, null, true);
								// The break stops after the first match, so one run never sends
								// several notifications.
								break;
							}
						}
					}
				}
			}
		}, 10000, 120000);
	}

	/**
	 * Cancelling stops further runs. Setting the field to null lets create and remove be called
	 * any number of times, in any order.
	 */
	public void removeSearchForNearestPlace() {
		if(nearestTimer!=null) {
			nearestTimer.cancel();
			nearestTimer = null;
		}
	}

	public void getWeatherAlerts() {
		// Posted to the UI thread because the map fragment's views must be touched there and this
		// method may be called from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(fragmentCache.get(MapFragmentOSM_ID,null)!=null)
					((MapFragmentOSM)fragmentCache.get(MapFragmentOSM_ID, null)).setWeatherWarningVisibility();
			}
		});
	}
}
