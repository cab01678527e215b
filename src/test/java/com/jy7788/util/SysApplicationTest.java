package com.jy7788.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SysApplicationTest {

	@Test
	public void appStartsAsTheManifestDeclares() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof SysApplication);
	}
}
