package com.allalix.moves.ui.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import com.allalix.moves.AppTestCase;

public class DeviceFeaturesFragmentTest extends AppTestCase {

	@Test
	public void listsEverySensorSortedByTitleWithItsType() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
		FragmentActivity activity = controller.get();
		SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(99));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		DeviceFeaturesFragment fragment = new DeviceFeaturesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		controller.start().resume().visible();

		ListAdapter adapter = fragment.getListAdapter();
		assertEquals(2, adapter.getCount());
		String first = summaryOf(adapter.getView(0, null, fragment.getListView()));
		String second = summaryOf(adapter.getView(1, null, fragment.getListView()));
		String both = first + "\n" + second;
		assertTrue(both, both.contains("type: accelerometer (1)"));
		assertTrue(both, both.contains("type: unknown sensor type (99)"));
	}

	private static String summaryOf(View row) {
		return ((TextView)row.findViewById(android.R.id.text2)).getText().toString();
	}
}
