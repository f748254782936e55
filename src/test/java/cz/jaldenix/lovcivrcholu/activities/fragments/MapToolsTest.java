/*
 * Drives the map screen's tool buttons in Robolectric against the stub backend, and checks both
 * the stored settings and what the MapView really uses. Each test starts a logged-in MainActivity
 * through the shared base and opens a popup from a map button. It clicks inside the popup and then
 * polls with waitFor, because downloads, syncs and alert fetches finish later on other work. The
 * click helper idles the main looper after each click, so work the click posted, such as a dismiss
 * listener that applies the choice, runs before the asserts. Offline map rows are reached by fixed
 * position, so the helpers expect exactly five rows in a set order.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.DatabaseHelper;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapMetadata;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.TileSelectionPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.WeatherWarningsPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.YesNoPopup;

/** The map's tools (tile source, offline maps, kept ranges, weather warnings, guide). */
public class MapToolsTest extends AppTestBase {

    /**
     * The helper is looked up on every call, so a database helper the app recreates is picked up
     * without holding a stale reference.
     */
    private static DatabaseHelper db() {
        return LovciVrcholu.getDatabaseHelper();
    }

    /** Opens the tile selection popup from the map and waits for the offline map rows. */
    private static Dialog openTiles(MainActivity main) {
        // The popup itself is not returned by the click; it is taken as the latest shown dialog,
        // so no other dialog may open in between.
        main.findViewById(R.id.changeTileSource).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof TileSelectionPopup);
        // The rows load asynchronously, so waiting for all five matters: rowButton indexes into
        // this grid and would get a null child if called earlier.
        waitFor("offline map rows", () -> ((ViewGroup) popup.findViewById(R.id.gv_offlineMaps)).getChildCount() == 5, 10000);
        return popup;
    }

    /** The state button of the row (0 CZ whole, 1 Krkonoše, 2 Beskydy, 3 SK whole, 4 Vysoké Tatry). */
    private static View rowButton(Dialog popup, int row) {
        // The one pmdi_delete button acts by the row's state: in these tests it starts a download,
        // deletes a downloaded map, or cancels a running download when pressed again.
        return ((ViewGroup) popup.findViewById(R.id.gv_offlineMaps)).getChildAt(row).findViewById(R.id.pmdi_delete);
    }

    /** Clicks the view and runs what the click posted (a dialog's dismiss listener). */
    private static void click(View v) {
        v.performClick();
        // Without this idle, a dismiss listener posted by the click would not have run yet, and
        // the setting and tile provider checks would still see the previous source.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<Long> mountainsOfStoredPeaks() {
        // A set drops the repeats from the many peaks of one range, so the result compares equal
        // to Set.of of the range ids.
        Set<Long> ids = new TreeSet<>();
        for (Place p : db().getAllVrcholek()) ids.add(p.mountainsID);
        return ids;
    }

    /** The chosen source is stored and the map draws with it. */
    @Test
    public void chosenTileSourceIsStoredAndShown() {
        MainActivity main = startLoggedIn();
        MapView map = main.findViewById(R.id.map);

        // A choice closes the popup, so it is reopened for the next one; the setting stores the
        // choice's name while the provider reports the tile source's own name, for example NORMAL
        // shows as Mapnik.
        click(openTiles(main).findViewById(R.id.aiv_normal));
        assertEquals("NORMAL", CommonSettings.getCommonSettingsString("map_source"));
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());

        click(openTiles(main).findViewById(R.id.aiv_hikebike));
        assertEquals("BULB_HIKEBIKE", CommonSettings.getCommonSettingsString("map_source"));
        assertEquals("Lovci mapy v1", map.getTileProvider().getTileSource().name());
    }

    /** A range's map downloads, the map shows it offline, delete removes file and row; a country row downloads its ranges. */
    @Test
    public void offlineMapDownloadsShowsOfflineAndDeletes() {
        MainActivity main = startLoggedIn();
        MapView map = main.findViewById(R.id.map);
        // The file name follows mountains-<id>.mbtiles, so this is the file for range 21, the id
        // given to the metadata below.
        File file = Tools.getCustomMapFilePath(main, "mountains-21.mbtiles");
        MapMetadata krkonose = new MapMetadata();
        // Only the id is set, which is all the getDownloadedOfflineMap lookups in this test need.
        krkonose.id = 21;

        Dialog popup = openTiles(main);
        rowButton(popup, 1).performClick();
        waitFor("map downloaded", () -> db().getDownloadedOfflineMap(krkonose) != null, 20000);
        assertTrue(file.length() > 0);
        // The stored size must equal the bytes on disk, so a file that is only partly written
        // would fail here.
        assertEquals(file.length(), db().getDownloadedOfflineMap(krkonose).size);
        // A finished download ticks the use-offline box by itself; closing the popup then applies
        // the OFFLINE source.
        assertTrue(((CheckBox) popup.findViewById(R.id.cb_use_offline)).isChecked());
        click(popup.findViewById(R.id.b_cancel));
        assertEquals("OFFLINE", CommonSettings.getCommonSettingsString("map_source"));
        assertTrue(map.getTileProvider() instanceof OfflineTileProvider);

        popup = openTiles(main);
        rowButton(popup, 1).performClick();
        // The asserts follow the click with no idle or wait, so the delete removes both the file
        // and the row during the click itself.
        assertFalse(file.exists());
        assertNull(db().getDownloadedOfflineMap(krkonose));

        // the country row downloads both its ranges together; neither file is taken for an interrupted one
        MapMetadata beskydy = new MapMetadata();
        beskydy.id = 22;
        // An effectively final copy lets the lambda below use the dialog, since popup is
        // reassigned and cannot be captured.
        Dialog country = popup;
        rowButton(country, 0).performClick();
        // The enabled cancel button is also awaited because it marks the end of the country
        // download, so sizes are not read while a file may still be written.
        waitFor("both maps downloaded", () -> db().getDownloadedOfflineMap(krkonose) != null
                && db().getDownloadedOfflineMap(beskydy) != null && country.findViewById(R.id.b_cancel).isEnabled(), 20000);
        assertEquals(db().getDownloadedOfflineMap(krkonose).size, file.length());
        assertEquals(db().getDownloadedOfflineMap(beskydy).size, Tools.getCustomMapFilePath(main, "mountains-22.mbtiles").length());
        click(country.findViewById(R.id.b_cancel));
        // the map shown again opens both files as its offline source
        main.findViewById(R.id.ll_profile).performClick();
        waitFor("profile", () -> visible(main, R.id.notifyNearbyPeak), 5000);
        main.onBackPressed();
        waitFor("map", () -> visible(main, R.id.map), 5000);
        MapView shown = main.findViewById(R.id.map);
        // One archive per downloaded range, here ranges 21 and 22.
        assertEquals(2, ((OfflineTileProvider) shown.getTileProvider()).getArchives().length);
    }

    /** Deselected ranges lose their peaks, selected ones get theirs; force update runs a full sync. */
    @Test
    public void keptRangesFollowTheSelectionAndForceUpdateSyncs() {
        MainActivity main = startLoggedIn();
        // After startLoggedIn the stored peaks come from ranges 21 and 22 only.
        assertEquals(Set.of(21L, 22L), mountainsOfStoredPeaks());

        main.findViewById(R.id.dataManager).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof DataDownloadManagerPopup);
        ExpandableListView list = popup.findViewById(R.id.expandableList);
        // One group per country; the clicks below expect the Czech group first and the Slovak
        // group second.
        waitFor("ranges", () -> list.getChildCount() == 2, 10000);
        list.getChildAt(0).findViewById(R.id.checkBox).performClick(); // Česká republika off
        list.getChildAt(1).findViewById(R.id.checkBox).performClick(); // Slovensko on
        popup.findViewById(R.id.b_save).performClick();
        waitFor("saved", () -> !popup.isShowing(), 10000);
        assertEquals(Set.of(23L), mountainsOfStoredPeaks());
        // The selection is kept as comma-separated text; after this change it reads -1,23.
        assertEquals("-1,23", CommonSettings.getCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD"));

        // The force update shows nothing but closing its popup, so the change of this timestamp is
        // what proves that a full sync ran.
        String lastUpdate = CommonSettings.getCommonSettingsString("lastSmallUpdate");
        main.findViewById(R.id.dataManager).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor("ranges", () -> ((ExpandableListView) again.findViewById(R.id.expandableList)).getChildCount() == 2, 10000);
        again.findViewById(R.id.b_force_update).performClick();
        waitFor("full update", () -> !again.isShowing(), 20000);
        assertNotEquals(lastUpdate, CommonSettings.getCommonSettingsString("lastSmallUpdate"));
        // The full sync keeps the saved selection, so only range 23's peaks remain.
        assertEquals(Set.of(23L), mountainsOfStoredPeaks());
    }

    /** The periodic check shows the warning icon for the selected country's alerts; tapping it lists them. */
    @Test
    public void weatherWarningIconShowsTheCountrysAlerts() {
        // Set on the stub before any activity starts, so the first fetch already stores alerts
        // under the key for country 1.
        StubBackend.storm(1);
        MainActivity first = startLoggedIn();
        waitFor("alerts fetched", () -> CommonSettings.getCommonSettingsString("alerts_1_en_data") != null, 5000);
        // The first activity only fetches the alerts; a new one built from the same intent
        // restarts the timers, whose check reads the stored alerts.
        first.finish();
        // back in the app, its timers start again and the check finds the alerts fetched before
        MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
        waitFor("warning icon", () -> visible(main, R.id.weatherWarning), 5000);

        main.findViewById(R.id.weatherWarning).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof WeatherWarningsPopup);
        String text = ((TextView) popup.findViewById(R.id.text)).getText().toString();
        // The text is passed as the failure message, so a failing run shows what the popup really
        // listed.
        assertTrue(text, text.contains("Sněžka") && text.contains("Lysá hora") && text.contains("Gusts over 30 m/s."));
    }

    /** A second after the map resumes the guide is offered; yes shows it until tapped. */
    @Test
    public void firstRunGuideShowsUntilTapped() {
        MainActivity main = startLoggedIn();
        // Moving the main looper's clock one second on lets the delayed guide offer appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof YesNoPopup);
        click(popup.findViewById(R.id.b_yes));

        ViewGroup root = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        // The guide image is expected as the last child of the map fragment's root view.
        ImageView guide = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(R.drawable.initial_guide_en, shadowOf(guide.getDrawable()).getCreatedFromResId());
        assertTrue(CommonSettings.getCommonSettingsBoolean("guideShown"));
        click(guide);
        // Tapping the guide takes it off its parent.
        assertNull(guide.getParent());
    }

    /** Offline chosen with no map files falls back online; a failed or cancelled download leaves no file. */
    @Test
    public void offlineWithoutFilesFallsBackAndBrokenDownloadsLeaveNoFile() {
        MainActivity main = startLoggedIn();
        MapView map = main.findViewById(R.id.map);

        // With no offline files, ticking the box leaves the online BULB_HIKEBIKE source in the
        // setting and keeps a provider that is not offline.
        click(openTiles(main).findViewById(R.id.cb_use_offline));
        assertEquals("BULB_HIKEBIKE", CommonSettings.getCommonSettingsString("map_source"));
        assertFalse(map.getTileProvider() instanceof OfflineTileProvider);

        Dialog popup = openTiles(main);
        File tatry = Tools.getCustomMapFilePath(main, "mountains-23.mbtiles");
        rowButton(popup, 4).performClick();
        // The second press on the same row while it downloads cancels that download.
        rowButton(popup, 4).performClick(); // cancel
        // The condition is never true, so this call only lets two seconds pass; the cancelled
        // download has that long to leave no file behind.
        waitFor("cancelled download", () -> false, 2000, true);
        assertFalse(tatry.exists());

        // With the stub stopped, the next download fails.
        StubBackend.stop();
        File beskydy = Tools.getCustomMapFilePath(main, "mountains-22.mbtiles");
        rowButton(popup, 2).performClick();
        // The cancel button is enabled again once the failed download has ended.
        waitFor("failed download", () -> popup.findViewById(R.id.b_cancel).isEnabled(), 10000);
        assertFalse(beskydy.exists());
    }

    /** Answering the guide stores it, so the map resumed again does not offer it twice. */
    @Test
    public void guideIsNotOfferedTwice() {
        MainActivity first = startLoggedIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Answering no to the offer still marks the guide as shown.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.b_no));
        assertTrue(CommonSettings.getCommonSettingsBoolean("guideShown"));
        // The dialog count so far; the new activity, idled for two seconds, must not add any.
        int dialogs = ShadowDialog.getShownDialogs().size();

        first.finish();
        Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
