/*
 * Checks that BuyChapterTask's private saveBuyRecord finds the purchase's start chapter in the
 * chapter list even when the id's letter case differs. The method is called by reflection, and the
 * resulting row is read straight from the buy_record table. The test then checks the chapter names
 * it stored.
 */
package com.pelverix.task.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.core.sdk.utils.GsonUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.DatabaseHelper;
import com.pelverix.model.Book;
import com.pelverix.model.OnLineChapterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BuyChapterTaskTest {

    @Test
    public void theBuyRecordFindsTheStartChapterIgnoringTheCaseOfItsId() throws Exception {
        Context app = SupperApplication.getAppContext();
        // The book and chapters are built from JSON with the app's Gson, so the field names must
        // match the model classes.
        Book book = GsonUtil.getGson().fromJson("{\"bookID\":\"5d1e8b3a9c2f47e6b0a4c7d9e2f11008\",\"bookTitle\":\"灵山试炼\"}", Book.class);
        List<OnLineChapterInfo> chapters = GsonUtil.getGson().fromJson(
                "[{\"id\":\"ch-a1\",\"name\":\"第一章\",\"coin\":0},{\"id\":\"ch-B2\",\"name\":\"第二章\",\"coin\":10},"
                        + "{\"id\":\"ch-C3\",\"name\":\"第三章\",\"coin\":10}]",
                new TypeToken<List<OnLineChapterInfo>>() {
                }.getType());
        // the id as buyChapter matched it: in another case than the chapter list's
        BuyChapterTask task = new BuyChapterTask(app, book, "CH-b2", 2, 20);
        // The method is private, so it is found by its exact name and parameter types; renaming it
        // or changing its signature breaks this lookup.
        Method saveBuyRecord = BuyChapterTask.class.getDeclaredMethod("saveBuyRecord", String.class, List.class, int.class);
        saveBuyRecord.setAccessible(true);

        saveBuyRecord.invoke(task, "reader01", chapters, 20);

        // Reads the first buy_record row, which must exist after the call.
        Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("select json from buy_record", null);
        assertTrue(cursor.moveToFirst());
        JsonObject record = JsonParser.parseString(cursor.getString(0)).getAsJsonObject();
        cursor.close();
        // CH-b2 matches ch-B2 only when case is ignored; the record runs from that chapter to the
        // third, the last in the list.
        assertEquals("第二章", record.get("chapterFrom").getAsString());
        assertEquals("第三章", record.get("chapterTo").getAsString());
    }
}
