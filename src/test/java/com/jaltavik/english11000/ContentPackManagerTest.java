/*
 * Checks how ContentPackManager decides that a stored lesson is usable and how the plan sets the
 * last entitled lesson. Lesson files, some whole and some damaged, are written with
 * Host.storeLesson into the app's files directory, then read back through isLessonAvailable,
 * openLesson, maxLessonForPlan and verifyEntitledContent. ActivationManager.markServerActivated
 * switches the plan between calls.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentPackManagerTest {
    /**
     * Shared application whose files directory the tests write lesson files into.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyWholeStoredLessonsAreAvailableAndOpen() throws Exception {
        Host.storeLesson(app, 1, 50);
        Host.storeLesson(app, 2, 49);
        JSONArray blank = new JSONArray();
        // Fifty entries, so the only defect in lesson 3 is the blank fa text of entry 50.
        for (int i = 1; i <= 50; i++) blank.put(new JSONObject().put("en", "Sentence " + i).put("fa", i == 50 ? " " : "جمله"));
        Files.write(Host.storeLesson(app, 3, 0).toPath(), blank.toString().getBytes(StandardCharsets.UTF_8));
        // Truncated JSON: the file exists but cannot be parsed.
        Files.write(Host.storeLesson(app, 4, 0).toPath(), "[{\"en\":".getBytes(StandardCharsets.UTF_8));

        assertTrue(ContentPackManager.isLessonAvailable(app, 1));
        assertFalse("49 sentences", ContentPackManager.isLessonAvailable(app, 2));
        assertFalse("a blank translation", ContentPackManager.isLessonAvailable(app, 3));
        assertFalse("cut short", ContentPackManager.isLessonAvailable(app, 4));
        assertFalse("not stored", ContentPackManager.isLessonAvailable(app, 5));
        // Lesson numbering starts at 1, so 0 is not available.
        assertFalse(ContentPackManager.isLessonAvailable(app, 0));

        try (InputStream in = ContentPackManager.openLesson(app, 1)) {
            JSONArray lesson = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(50, lesson.length());
            assertEquals("Sentence 1", lesson.getJSONObject(0).getString("en"));
        }
        // A lesson that fails isLessonAvailable is not opened: openLesson throws
        // FileNotFoundException instead of returning a stream.
        try (InputStream in = ContentPackManager.openLesson(app, 2)) {
            fail("opened a lesson that is not available");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void planSetsLastLessonAndVerificationReport() throws Exception {
        Host.storeLesson(app, 1, 50);
        Host.storeLesson(app, 2, 10);
        // With no activation the plan is free, and its last lesson is expected to be 10.
        assertEquals(10, ContentPackManager.maxLessonForPlan(app));
        // Lessons 1 to 10 under free: lesson 1 valid, lesson 2 invalid with only 10 sentences, and
        // lessons 3 to 10 missing, 8 in all.
        assertEquals("1/10 valid (plan free, missing 8, invalid 1)", ContentPackManager.verifyEntitledContent(app));

        ActivationManager.markServerActivated(app, "silver", "", "", "", "", "");
        assertEquals(80, ContentPackManager.maxLessonForPlan(app));
        ActivationManager.markServerActivated(app, "gold", "", "", "", "", "");
        assertEquals(220, ContentPackManager.maxLessonForPlan(app));
        // The same two files under gold: 220 entitled, 1 valid, 1 invalid, so 220 − 2 = 218
        // missing.
        assertEquals("1/220 valid (plan gold, missing 218, invalid 1)", ContentPackManager.verifyEntitledContent(app));
    }
}
