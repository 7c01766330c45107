/*
 * Checks that PermissionUtil.checkPermissions keeps its answer briefly: a grant seen once still
 * reads true right after the permission is denied, and the denial shows only after real time has
 * passed.
 */
package com.evrovan.mai.util;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    /** PermissionUtil: a second check within 350 ms returns the cached answer; after that the system is asked again. */
    @Test
    public void answerIsCachedFor350Ms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String camera = Manifest.permission.CAMERA;
        shadowOf(app).grantPermissions(camera);
        assertTrue(PermissionUtil.checkPermissions(app, camera));

        shadowOf(app).denyPermissions(camera);
        // The permission is now denied, but within the cache window the earlier true answer comes
        // back.
        assertTrue(PermissionUtil.checkPermissions(app, camera));

        // PermissionUtil reads System.currentTimeMillis, which Robolectric's clock does not move.
        Thread.sleep(400);
        // Once the 350 ms window has passed, the system is asked again and reports the denial.
        assertFalse(PermissionUtil.checkPermissions(app, camera));
    }
}
