/*
 * Checks that saving a user whose id is already stored overwrites it, so 10 and then 25 reads back
 * as 25, and that deleteAllUsers leaves nothing to read.
 */
package com.pelverix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelverix.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserDaoTest {

    @Test
    public void savedUserIsReadBackUntilAllUsersAreDeleted() {
        UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
        User user = new User();
        user.setUserID("reader1");
        user.setAndroidGoldNum(10);
        dao.saveUser(user);
        // The same object is saved a second time with a changed balance. Only the later value must
        // be read back.
        user.setAndroidGoldNum(25);
        dao.saveUser(user);

        assertEquals(25f, dao.getUser("reader1").getAndroidGoldNum(), 0f);

        dao.deleteAllUsers();
        assertNull(dao.getUser("reader1"));
    }
}
