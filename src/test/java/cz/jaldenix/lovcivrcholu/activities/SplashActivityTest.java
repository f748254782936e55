package cz.jaldenix.lovcivrcholu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;

public class SplashActivityTest extends AppTestBase {

    /** J2 and J4: anonymous start, first choice of ranges, start-up sync, MainActivity with the map. */
    @Test
    public void anonymousStartSyncsTheCatalogAndOpensTheMap() {
        MainActivity main = startLoggedIn();

        User user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        assertTrue(user.isAnonymous());
        assertEquals(2, LovciVrcholu.getDatabaseHelper().getAllCountries().size());
        assertTrue(visible(main, R.id.drawer_layout));
    }
}
