package com.allalix.moves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.ui.model.SummaryModel;

/**
 * The app started in demo-data mode (moves.demo) seeds its database from the asset. The
 * settings are read once per class loader, so this class runs in its own Robolectric sandbox
 * (an instrumentation setting no other class uses) and puts the setting back afterwards.
 */
@Config(instrumentedPackages = "com.allalix.moves.demo")
public class DemoDataTest extends AppTestCase {

	@BeforeClass
	public static void demoMode() {
		System.setProperty("moves.demo", "true");
	}

	@AfterClass
	public static void normalMode() {
		System.clearProperty("moves.demo");
	}

	@Test
	public void firstStartSeedsTheDatabaseFromTheAsset() {
		assertTrue(AppConfig.DEFAULT.isDemoDataMode());

		SummaryModel demo = DailySummaryTable.querySummary(app.getContentResolver(), DailySummaryTable.buildUri("20140315"));
		assertEquals(5480L, (long)demo.getActivityByType("wlk").steps);
	}
}
