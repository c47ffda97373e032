/*
 * Launches the app through GuideActivity with a launcher intent and walks through it as a user
 * would, against the platform server that the rule starts for each test. launchFirstTime covers
 * the guide pages and the hobby choice and returns the running MainActivity. followTo moves from
 * one screen to the screen it started, ending the old one as the system would. waitFor and
 * waitForShelf poll while draining the main looper, so results posted from background threads
 * arrive. Screenshots are drawn from the decor view into PNG files whose names start with their
 * step number.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelverix.activity.GuideActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

/**
 * The README's start command: starts the server stand-in, launches the app from its launcher as a
 * phone would, and saves a screenshot of each screen it reaches under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void firstLaunchShowsTheHobbyGridAndAChoiceShelvesItsBooksAndOpensMain() throws Exception {
        // Passing true also saves the guide and hobby screenshots along the way.
        ActivityController<MainActivity> main = launchFirstTime(true);

        BookDao bookDao = RoboGuice.getInjector(SupperApplication.getAppContext()).getInstance(BookDao.class);
        // Choosing the first hobby put these three books on the shelf and stored hobby tag 1 as
        // selected.
        assertTrue(bookDao.getBookIds().containsAll(Arrays.asList("5d1e8b3a9c2f47e6b0a4c7d9e2f11003", "5d1e8b3a9c2f47e6b0a4c7d9e2f11008", "5d1e8b3a9c2f47e6b0a4c7d9e2f11016")));
        assertEquals(1, ShareRefrenceUtil.getHobbyTagId());
        assertTrue(ShareRefrenceUtil.isHobbySelected());
        screenshot(waitForShelf(main.get()), "3_main_shelf");
        // Tabs 1 to 3 are shown in turn, and the fixed pause gives each tab time to load before it
        // is drawn.
        for (int tab = 1; tab < 4; tab++) {
            main.get().switchTab(tab);
            Thread.sleep(1500);
            screenshot(main.get(), "3_main_tab" + tab);
        }
    }

    @Test
    public void secondLaunchShowsTheSplashThenMainSignedInAsTheServersTemporaryUser() throws Exception {
        // The first launch leaves a stored guest user; its ID is kept so it can be compared with
        // the user signed in on the second launch.
        ActivityController<MainActivity> first = launchFirstTime(false);
        waitFor(() -> ShareRefrenceUtil.getUser() != null);
        String guestId = ShareRefrenceUtil.getUser().getUserID();
        first.pause().stop().destroy();

        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, launcherIntent()).setup();
        // With a hobby already chosen, the guide shows the splash image instead of the hobby grid.
        assertEquals(View.GONE, guide.get().findViewById(R.id.act_guide_hobby_select_layout).getVisibility());
        assertEquals(View.VISIBLE, guide.get().findViewById(R.id.act_guide_show_iv_layout).getVisibility());
        screenshot(guide.get(), "4_splash");
        waitFor(() -> "登录成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the main looper's clock by two seconds runs steps delayed after the login
        // toast, such as starting the main screen, which followTo then expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ActivityController<MainActivity> main = followTo(guide, MainActivity.class);

        // The user signed in on the second launch is the same guest that was created on the first
        // launch.
        assertEquals(guestId, SupperApplication.getLoginUserName());
        assertTrue(ShareRefrenceUtil.getUser().isTempUser());
        screenshot(waitForShelf(main.get()), "5_main_again");
    }

    /** A new install: the guide pages, the hobby grid, a choice of the first hobby, then the main screen. */
    private ActivityController<MainActivity> launchFirstTime(boolean screenshots) throws Exception {
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, launcherIntent()).setup();
        GuideActivity activity = guide.get();
        View pager = activity.findViewById(R.id.act_viewpager);
        waitFor(() -> pager.getVisibility() == View.VISIBLE);
        if (screenshots) {
            screenshot(activity, "1_guide");
        }
        ((android.support.v4.view.ViewPager) pager).setCurrentItem(3, false);
        // After the jump without animation to page index 3, idling lays that page out so its start
        // button can be found.
        ShadowLooper.idleMainLooper();
        // The pager keeps neighbouring pages as children that can hold the same button id, so only
        // the visible one is clicked.
        findShown((ViewGroup) pager, R.id.fg_guide_page_btn_start).performClick();
        assertEquals(View.GONE, pager.getVisibility());

        GridView grid = activity.findViewById(R.id.act_guide_hobby_gv);
        assertEquals(4, grid.getAdapter().getCount());
        if (screenshots) {
            screenshot(activity, "2_hobby");
        }
        // Confirming before any hobby is chosen is refused with a toast.
        activity.findViewById(R.id.act_guide_btn_bobby_select_ok).performClick();
        assertEquals("请选择一个偏好", ShadowToast.getTextOfLatestToast());

        // Waits until the first hobby's books have arrived from the server before that hobby is
        // chosen.
        waitFor(() -> GuideActivity.containsBookId("5d1e8b3a9c2f47e6b0a4c7d9e2f11003"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.findViewById(R.id.act_guide_btn_bobby_select_ok).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return followTo(guide, MainActivity.class);
    }

    /** Waits until the shelf tab shows the books stored on it. */
    private static MainActivity waitForShelf(MainActivity main) throws InterruptedException {
        GridView shelf = main.findViewById(R.id.fg_book_shelf_gv);
        // Three is the number of books that the first hobby puts on the shelf.
        waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() >= 3);
        return main;
    }

    /** Builds the activity that the given one started, as the system would, and ends the given one. */
    private static <T extends Activity> ActivityController<T> followTo(ActivityController<? extends Activity> from, Class<T> type) {
        // getNextStartedActivity also removes the intent from the shadow's queue, so each started
        // screen is followed only once.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertTrue(from.get().isFinishing());
        // The old screen goes through its whole lifecycle before the new one is built from the
        // exact intent the app sent.
        from.pause().stop().destroy();
        return Robolectric.buildActivity(type, next).setup();
    }

    private static Intent launcherIntent() {
        // Uses the action and category of a home-screen launch, aimed at GuideActivity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(SupperApplication.getAppContext(), GuideActivity.class.getName());
    }

    /**
     * Searches the direct children of parent in order and returns the first visible view with the
     * id; throws an AssertionError if no such view is visible.
     */
    private static View findShown(ViewGroup parent, int id) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        throw new AssertionError("no shown view " + id);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds and idles the main looper on each pass so posted
        // callbacks run; fail ends the test when time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Lays the screen out at 720x1280 and saves it to target/screenshots/NAME.png. */
    private static void screenshot(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // 720x1280 pixels is the configured 360x640 dp screen at xhdpi, where one dp is two
        // pixels: 360 × 2 = 720 and 640 × 2 = 1280.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // If a later run uses the same name, it overwrites the earlier file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
