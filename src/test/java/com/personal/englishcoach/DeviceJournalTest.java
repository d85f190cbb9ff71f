/*
 * Robolectric tests of key storage in Device and page files in Journal. Device must refuse
 * malformed keys without storing anything and must keep a key that only decrypts through Device.
 * Journal must return saved pages newest first and must refuse files that were altered on disk or
 * copied under another name.
 */
package com.personal.englishcoach;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceJournalTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void deviceKeepsOnlyWellFormedKeysAndDecryptsThem() throws Exception {
        Device device = new Device(app);
        // The three malformed keys are one character short, one with a character outside the
        // allowed set, and one with the wrong prefix. None of them leaves a secret behind.
        for (String bad : new String[]{"sk-" + "a".repeat(19), "sk-" + "a".repeat(19) + "!", "pk-" + "a".repeat(20)})
            assertThrows(IllegalArgumentException.class, () -> device.save(bad));
        assertFalse(app.getSharedPreferences("pairing", 0).contains("secret"));
        // Twenty characters drawn from letters, digits, underscore and hyphen pass the check.
        device.save("sk-" + "a_-9".repeat(5));
        assertNotEquals("sk-" + "a_-9".repeat(5), app.getSharedPreferences("pairing", 0).getString("secret", ""));
        assertEquals("sk-" + "a_-9".repeat(5), new Device(app).credential());

        // A stored secret that cannot be decrypted leaves Device unpaired, with no iv entry left
        // in the preferences.
        app.getSharedPreferences("pairing", 0).edit().putString("secret", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertFalse(new Device(app).paired());
        assertFalse(app.getSharedPreferences("pairing", 0).contains("iv"));
    }

    @Test public void journalRoundTripsAndRefusesAlteredOrRenamedFiles() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        List<String> order = new ArrayList<>();
        Journal journal = new Journal(app, () -> { order.add("failed"); failed.countDown(); });
        journal.save(Screen.page(1700, 2, 4, 0));
        journal.save(Screen.page(1800, 1, 4, 9));
        CountDownLatch loaded = new CountDownLatch(1);
        List<Study.Page> pages = new ArrayList<>();
        journal.load(list -> { pages.addAll(list); loaded.countDown(); });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // The load returns pages newest first, so the 1800 page comes before the 1700 page.
        assertEquals(1800, pages.get(0).data.optLong("time"));
        assertEquals("Next hint 1700", pages.get(1).review().optString("next"));
        assertEquals(Screen.page(1700, 2, 4, 0).data.toString(), pages.get(1).data.toString());

        File root = new File(app.getNoBackupFilesDir(), "practice");
        // Copying 1700 under the name 1900 makes a renamed file, and flipping one bit at offset 20
        // alters the 1800 file.
        Files.copy(new File(root, "1700.lesson").toPath(), new File(root, "1900.lesson").toPath());
        byte[] altered = Files.readAllBytes(new File(root, "1800.lesson").toPath());
        altered[20] ^= 1;
        Files.write(new File(root, "1800.lesson").toPath(), altered);
        journal.load(list -> { for (Study.Page page : list) order.add(page.data.optString("time")); });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // Only the intact 1700 page is delivered. The failure callback runs once after that, and
        // neither bad file produces a page.
        assertEquals(List.of("1700", "failed"), order);
    }
}
