/*
 * Checks under Robolectric that Utils.getFileStream returns null, rather than throwing, for a
 * string that is no reachable address.
 */
package com.midavel.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void aFileThatCantBeReachedGivesNoStream() {
		assertEquals(null, Utils.getFileStream(RuntimeEnvironment.getApplication(), "no address"));
	}
}
