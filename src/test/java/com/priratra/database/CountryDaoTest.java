/*
 * Exercises CountryDao against the Robolectric application's database: an empty table reports
 * empty, saving two countries fills it, loading into a fresh list gives both rows back, and a
 * lookup by dialling code returns the whole row for 977 and null for a code never saved.
 */
package com.priratra.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priratra.model.VehicleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CountryDaoTest {

    @Test
    public void countriesAreSavedAndFoundByCode() {
        CountryDao dao = new CountryDao(RuntimeEnvironment.getApplication());
        assertTrue(dao.isEmpty());
        dao.saveCountries(new ArrayList<>(Arrays.asList(
                new VehicleInfo("India", 91, "IN", "in.png"), new VehicleInfo("Nepal", 977, "NP", "np.png"))));

        assertFalse(dao.isEmpty());
        ArrayList<VehicleInfo> loaded = dao.loadCountries(new ArrayList<VehicleInfo>());
        assertEquals(2, loaded.size());
        VehicleInfo nepal = dao.getCountryByCode(977);
        assertEquals("Nepal", nepal.getName());
        assertEquals("NP", nepal.getIso());
        assertEquals("np.png", nepal.getFlag());
        // No country with code 1 was saved, so the lookup must give null rather than some other
        // row.
        assertNull(dao.getCountryByCode(1));
    }
}
