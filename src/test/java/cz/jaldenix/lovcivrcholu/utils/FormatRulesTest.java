/*
 * Checks the formatting helpers of Tools, and the distance of OrientationLocationTools, which adds
 * the height difference to the ground distance.
 */
package cz.jaldenix.lovcivrcholu.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The distance, duration and size rules that directions, routes and map downloads show.
 */
public class FormatRulesTest {

    @Test
    public void distancesDurationsAndSizesKeepTheirUnits() {
        assertEquals("950 M", Tools.formatDistance(950.4, 2));
        // Over a kilometre the unit switches to KM with two decimals; 950.4 m shows as whole
        // metres.
        assertEquals("12.35 KM", Tools.formatDistance(12345.6, 2));
        assertEquals("40 min", Tools.formatDuration(2400));
        assertEquals("2 h 15 min", Tools.formatDuration(8100));
        // 1530000 / 1048576 is 1.459, so sizes count 1024-based megabytes.
        assertEquals("1.46 MB", Tools.formatSize(1530000, 2));
        assertEquals("123", Tools.roundToDecimals(123.4, 0));
    }

    @Test
    public void distanceAddsTheClimbToTheGroundDistance() {
        // Sněžka to Luční hora, about 4 km apart over the ground
        double flat = OrientationLocationTools.distance(50.7360, 50.7297, 15.7400, 15.6844, 0, 0);
        assertEquals(3970, flat, 40);
        double climb = OrientationLocationTools.distance(50.7360, 50.7297, 15.7400, 15.6844, 1603, 1555);
        // The hypotenuse of the ground distance and the 48 m climb, 1603 − 1555.
        assertEquals(Math.sqrt(flat * flat + 48 * 48), climb, 0.01);
        assertEquals(0, OrientationLocationTools.distance(50, 50, 15, 15, 700, 700), 0);
    }
}
