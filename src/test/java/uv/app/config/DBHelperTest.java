/*
 * Tests DBHelper's storage of lottery results on Robolectric's application. It covers listing
 * saved records newest first, finding the latest record for a company, and insertResult keeping
 * the first result stored for a date and lottery. Before each test, DBHelper's static dbHelper
 * field is cleared by reflection, so newInstance builds a new helper over a new database.
 */
package uv.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Before
    public void freshDatabase() throws Exception {
        newDatabase();
    }

    // DBHelper keeps its first instance, and so its database, for the whole run: each test starts on a new one
    public static void newDatabase() throws Exception {
        // getDeclaredField with setAccessible reaches the field whatever its access. Passing null
        // as the target works because the field is static.
        Field dbHelper = DBHelper.class.getDeclaredField("dbHelper");
        dbHelper.setAccessible(true);
        dbHelper.set(null, null);
    }

    @Test
    public void savedSetsComeBackNewestFirstAndTheLatestByCompany() {
        DBHelper db = DBHelper.newInstance(RuntimeEnvironment.getApplication());
        // On an empty database the company lookup still returns an object, whose result is null.
        assertNull(db.getInfobyCompany("MEGA SENA").getResult());

        db.saveRecord(new LotteryBean(" 1 2", "MEGA SENA", "2016-05-01"));
        db.saveRecord(new LotteryBean(" 3 4", "MEGA SENA", "2016-06-01"));
        db.saveRecord(new LotteryBean(" 5 6", "POWER BALL", "2016-05-15"));
        // Records come back ordered by date, newest first: 2016-06-01 (" 3 4"), then 2016-05-15 ("
        // 5 6").
        assertEquals(" 3 4", db.getRecords().get(0).getResult());
        assertEquals(" 5 6", db.getRecords().get(1).getResult());
        assertEquals("POWER BALL", db.getRecords().get(1).getCompany());
        assertEquals("2016-05-15", db.getRecords().get(1).getDate());

        LotteryBean latest = db.getInfobyCompany("MEGA SENA");
        assertEquals(" 3 4", latest.getResult());
        assertEquals("2016-06-01", latest.getDate());
    }

    @Test
    public void theFirstResultStoredForADateAndLotteryWins() {
        DBHelper db = DBHelper.newInstance(RuntimeEnvironment.getApplication());
        // insertResult returns the result held for that date and lottery. The second 2016-05-01
        // EURO JACKPOT call gets back " 7 8", not " 9 10". Changing only the lottery or only the
        // date stores " 9 10" as a new entry.
        assertEquals(" 7 8", db.insertResult("2016-05-01", " 7 8", "EURO JACKPOT"));
        assertEquals(" 7 8", db.insertResult("2016-05-01", " 9 10", "EURO JACKPOT"));
        assertEquals(" 9 10", db.insertResult("2016-05-01", " 9 10", "MEGA SENA"));
        assertEquals(" 9 10", db.insertResult("2016-05-02", " 9 10", "EURO JACKPOT"));
    }
}
