package com.altarel.IMP.device.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.altarel.IMP.configuration.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The environment needs only the process's application, not the app's own (App is not in the build yet).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudEnvironmentTest {

	@Test
	public void everyHostFollowsTheServerSetting() {
		AppSettings.putString(CloudEnvironment.SERVER_SETTING, "127.0.0.1:41234");

		CloudEnvironment environment = CloudEnvironment.getInstance();
		assertEquals("127.0.0.1:41234", environment.getApiHost());
		assertEquals("127.0.0.1:41234", CloudEnvironment.getDefault().getAccountHost());
		assertEquals("http://127.0.0.1:41234", environment.getServerUrl());
		assertFalse(environment.isRemote());

		// A new port (a restarted server) is picked up by the next lookup.
		AppSettings.putString(CloudEnvironment.SERVER_SETTING, "127.0.0.1:41235");
		assertEquals("http://127.0.0.1:41235", CloudEnvironment.getInstance().getServiceUrl());
	}
}
