/*
 * Calls Notification.getAlerts directly and checks the static listAlerts it fills from the server.
 * There are two alerts: the first with id 101, its message, no link and its date, and the second
 * with a link. The request's host and its language and version parameters are also checked.
 */
package com.raldebex.city.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.raldebex.stubs.host.CityTestRunner;
import com.raldebex.city.models.Alert;
import com.raldebex.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(CityTestRunner.class)
public class NotificationTest {

	@Test
	public void alertsComeWithTheirMessageLinkAndDate() throws Exception {
		StandInServer server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();

		// getAlerts returns after the list is filled, so no waiting is needed.
		Notification.getAlerts(app);

		assertEquals(2, Notification.listAlerts.size());
		Alert welcome = Notification.listAlerts.get(0);
		assertEquals(101, welcome.getId());
		assertEquals("Welcome to City News! Pick your sources in the news menu.", welcome.getMessage());
		assertNull(welcome.getLink());
		assertEquals(new Date("Mon, 07 Dec 2026 09:00:00 GMT"), welcome.getDate());
		Alert update = Notification.listAlerts.get(1);
		assertEquals("http://market.example/details?id=com.raldebex.city", update.getLink());
		// Each Hit records the host and query parameters of one request to the path.
		StandInServer.Hit hit = server.hits("/secure/notification").get(0);
		assertEquals("community.example", hit.host);
		assertEquals("eng", hit.params.get("language"));
		assertEquals("1", hit.params.get("version"));
	}
}
