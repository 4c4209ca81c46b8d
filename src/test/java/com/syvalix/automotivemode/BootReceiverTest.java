/*
 * Checks the boot receiver: with KEY_AUTO_MODE unset no service starts, and once it is saved true,
 * as the main screen's switch saves it, boot starts MediaButtonService.
 */
package com.syvalix.automotivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest extends Host {
	@Test
	public void bootStartsServiceOnlyWhenAutoModeWasSaved() {
		// Preferences are empty here, because each Robolectric test starts with fresh app data.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app()).getNextStartedService());

		prefs().edit().putBoolean(Const.KEY_AUTO_MODE, true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MediaButtonService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
