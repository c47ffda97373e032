/*
 * Exercises the storage-place chooser with two mounted roots. A setup step creates both roots and
 * saves the first as the app root, and a subclass hands both roots to the activity. Each test then
 * picks the second row. With enough free space, a confirmation dialog leads to the books being
 * moved, and the saved root and the selected row switch. With too little space, a toast refuses
 * the move and nothing changes.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UserCenterItemLine;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class ChoiceDevInfoActivityTest {

    /**
     * These are static because Robolectric creates TwoVolumesChooser without arguments, so this is
     * the only way it can reach the roots; the setup step reassigns them before each test.
     */
    private static File firstRoot;
    private static File secondRoot;

    /** The chooser on a phone with a second storage volume: Robolectric only knows one. */
    public static class TwoVolumesChooser extends ChoiceDevInfoActivity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            return new File[]{firstRoot, secondRoot};
        }
    }

    @Before
    public void twoStoragePlaces() {
        // Both roots sit next to the app's external files directory, which Robolectric provides as
        // a writable folder.
        File base = SupperApplication.getAppContext().getExternalFilesDir(null).getParentFile();
        firstRoot = new File(base, "sdcard0");
        secondRoot = new File(base, "sdcard1");
        for (File root : new File[]{firstRoot, secondRoot}) {
            root.mkdirs();
            // Each root is registered as mounted, so storage-state queries on either path return
            // MEDIA_MOUNTED.
            ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        }
        // Saving the first root up front makes row 0 the selected row, which the first test
        // asserts before moving.
        ShareRefrenceUtil.setAppRootDir(firstRoot.getAbsolutePath());
    }

    private ChoiceDevInfoActivity openChooser() {
        ChoiceDevInfoActivity activity = Robolectric.buildActivity(TwoVolumesChooser.class).setup().get();
        // Idling the main looper runs the work the activity posted during setup before the list is
        // inspected.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static UserCenterItemLine row(ListView list, int index) {
        // Each adapter item wraps a UserCenterItemLine, and getData unwraps it so the row's
        // selection state can be read.
        return ((AdapterItem<UserCenterItemLine, Void>) list.getAdapter().getItem(index)).getData();
    }

    @Test
    public void choosingTheSecondPlaceMovesTheBooksThere() throws Exception {
        File book = new File(PathUtil.getBookDir(), "1001.txt");
        FileUtils.writeStringToFile(book, "第一章", StandardCharsets.UTF_8);
        // ShadowStatFs counts in 4096-byte blocks, so 100000 available blocks give about 390 MB,
        // which is above the 128 MB floor.
        ShadowStatFs.registerStats(secondRoot.getAbsolutePath(), 200000, 100000, 100000);
        ChoiceDevInfoActivity activity = openChooser();
        ListView list = activity.findViewById(R.id.act_font_style_list_lv);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(list, 0).isSelected());

        list.performItemClick(null, 1, 1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move finishes asynchronously, so the loop sleeps and idles the looper up to 100
        // times, about ten seconds, until the success toast appears.
        for (int i = 0; i < 100 && !"移动成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        // The book must now exist under books in the second root with unchanged content, and the
        // old copy must be gone.
        assertEquals("第一章", FileUtils.readFileToString(new File(secondRoot, "books/1001.txt"), StandardCharsets.UTF_8));
        assertFalse(book.exists());
        assertEquals(secondRoot.getAbsolutePath(), ShareRefrenceUtil.getAppRootDir());
        assertTrue(row(list, 1).isSelected());
        assertFalse(row(list, 0).isSelected());
    }

    @Test
    public void aPlaceWithUnder128MBFreeIsRefused() {
        // 1000 available blocks of 4096 bytes come to about 3.9 MB, below 128 MB. The click is
        // therefore refused with a toast before any dialog appears, and the saved root stays on
        // the first place.
        ShadowStatFs.registerStats(secondRoot.getAbsolutePath(), 200000, 1000, 1000);
        ChoiceDevInfoActivity activity = openChooser();
        ListView list = activity.findViewById(R.id.act_font_style_list_lv);
        list.performItemClick(null, 1, 1);
        assertEquals("新的目录可用空间小于128M,禁止移动", ShadowToast.getTextOfLatestToast());
        assertEquals(firstRoot.getAbsolutePath(), ShareRefrenceUtil.getAppRootDir());
    }
}
