package com.allalix.moves.ui.phone.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;

public class AppsActivityTest extends AppTestCase {

	@Test
	public void probe() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject reg = ApiClientProvider.getAccountApi(app).login("1.0", "robo");
		ProfileStore.getInstance(app).setRegistration(reg);
		System.out.println("REG " + reg);
		System.out.println("APPS " + ApiClientProvider.getAccountApi(app).getSessions());
		System.out.println("REQ " + backend.getRequests());
	}
}
