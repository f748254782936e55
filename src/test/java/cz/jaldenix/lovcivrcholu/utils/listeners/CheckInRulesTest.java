/*
 * Walks a check-in through the peak detail screen, using helpers from PeakDetailFragmentTest that
 * set the device position and open a peak by id. It checks three refusals in turn: a mock fix, a
 * repeat at the same peak, and a peak far off. Each refusal is read from the latest toast, and the
 * stored visit count must not move.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners;

import static cz.jaldenix.lovcivrcholu.activities.fragments.PeakDetailFragmentTest.checkInAtPeak;
import static cz.jaldenix.lovcivrcholu.activities.fragments.PeakDetailFragmentTest.openPeak;
import static cz.jaldenix.lovcivrcholu.activities.fragments.PeakDetailFragmentTest.shown;
import static cz.jaldenix.lovcivrcholu.activities.fragments.PeakDetailFragmentTest.standAt;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.utils.dialogs.FirstCheckPopup;

/** The rules of CheckInListener: no fake position, once in 24 hours, within 150 m of the summit. */
public class CheckInRulesTest extends AppTestBase {

    @Test
    public void checkInRefusedForMockPositionRepeatAndDistance() {
        // Both location permissions are granted first, so the button goes on to the position
        // rules.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startLoggedIn();
        // standAt's last argument true gives the mock fix that the first click must refuse.
        standAt(50.7361, 15.7401, true);
        openPeak(main, 101);

        main.findViewById(R.id.ll_b_checkin).performClick();
        assertEquals(main.getString(R.string.mock_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven().size());

        checkInAtPeak(main);
        // checkInAtPeak has just stored a real visit, so a second click falls inside the 24-hour
        // window.
        main.findViewById(R.id.ll_b_checkin).performClick();
        assertEquals(main.getString(R.string.time_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven().size());

        shown(FirstCheckPopup.class).findViewById(R.id.b_ok).performClick();
        main.onBackPressed();
        openPeak(main, 102);
        main.findViewById(R.id.ll_b_checkin).performClick();
        // For peak 102 the distance 3950, as a whole number, replaces %distance%.
        assertEquals(main.getString(R.string.distance_error).replace("%distance%", "3950"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven().size());
    }
}
