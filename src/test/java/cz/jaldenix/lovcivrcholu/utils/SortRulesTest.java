/*
 * Checks the Tools sort helpers on small lists made by list, which builds one object per value and
 * sets a single field; results are read back through map as that field's values. Two of the
 * helpers must also accept null.
 */
package cz.jaldenix.lovcivrcholu.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.dataclasses.FriendPlace;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.VisitedPlaceHolder;

/** The orders of the peak list, the visited list, the badge grid and a friend's peaks. */
@RunWith(RobolectricTestRunner.class)
public class SortRulesTest {

    @Test
    public void peaksByTitleIgnoringAccentsAndCase() {
        // The lambda casts the untyped value, so each value must match the field's type or the
        // call fails at run time.
        List<Place> places = list(Place::new, (Place p, Object t) -> p.title = (String) t, "Sněžka", "smrk", "Śnieżnik", "Kotel", "Kněhyně");
        Tools.sortPlacesByTitle(places);
        // Lower-case smrk falls between Kotel and Sněžka, and Sněžka precedes Śnieżnik since ě,
        // read as e, comes before i.
        assertEquals(List.of("Kněhyně", "Kotel", "smrk", "Sněžka", "Śnieżnik"), map(places, p -> p.title));
        // Must return without throwing.
        Tools.sortPlacesByTitle(null);
    }

    @Test
    public void visitedPeaksNewestAscentFirstUnlessOldestFirst() {
        List<VisitedPlaceHolder> visited = list(VisitedPlaceHolder::new, (VisitedPlaceHolder v, Object d) -> v.lastAscend = (Long) d, 2000L, 3000L, 1000L);
        Tools.sortVisitedPlaces(visited, false);
        assertEquals(List.of(3000L, 2000L, 1000L), map(visited, v -> v.lastAscend));
        // Sorting the already sorted list again with true reverses it, so the flag alone decides
        // the order.
        Tools.sortVisitedPlaces(visited, true);
        assertEquals(List.of(1000L, 2000L, 3000L), map(visited, v -> v.lastAscend));
    }

    @Test
    public void badgesByPositionAndFriendPeaksNewestFirst() {
        List<Badge> badges = list(Badge::new, (Badge b, Object p) -> b.position = (Integer) p, 2, 0, 1);
        Tools.sortBadges(badges, false);
        assertEquals(List.of(0, 1, 2), map(badges, b -> b.position));
        Tools.sortBadges(badges, true);
        assertEquals(List.of(2, 1, 0), map(badges, b -> b.position));

        List<FriendPlace> places = list(FriendPlace::new, (FriendPlace p, Object d) -> p.date = (Long) d, 5L, 9L, 7L);
        Tools.sortFriendPlaces(places);
        assertEquals(List.of(9L, 7L, 5L), map(places, p -> p.date));
        Tools.sortFriendPlaces(null);
    }

    /**
     * Lists keep the argument order, so each sort starts from the unsorted order given.
     */
    private static <T> List<T> list(Supplier<T> make, java.util.function.BiConsumer<T, Object> set, Object... values) {
        List<T> out = new ArrayList<>();
        for (Object v : values) {
            T t = make.get();
            set.accept(t, v);
            out.add(t);
        }
        return out;
    }

    private static <T, V> List<V> map(List<T> items, Function<T, V> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }
}
