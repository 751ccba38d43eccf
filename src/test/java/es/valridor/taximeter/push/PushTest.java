/*
 * Drives GCMIntentService the way a push delivery would and checks the results: notifications,
 * started activities and dialogs, the StatusManager status, and requests the DispatchServer
 * process printed, read through StandIns. push builds a c2dm RECEIVE intent from an action, a JSON
 * payload and extra pairs. received broadcasts it and builds the service its receiver started, and
 * deliver runs handleIntent on it. MapScreen logs a taxi in or opens the map first, and close in
 * @After closes any map opened.
 */
package es.valridor.taximeter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import es.valridor.taximeter.GCMIntentService;
import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.MapScreen;
import es.valridor.taximeter.PopupNotification;
import es.valridor.taximeter.R;
import es.valridor.taximeter.StandIns;
import es.valridor.taximeter.core.StatusManager;
import es.valridor.taximeter.prereservations.AboutToStartDialog;
import es.valridor.taximeter.prereservations.NewPrereservationDialog;
import es.valridor.taximeter.ui.TwoButtonDialog;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private MapScreen screen;

	@After
	public void close() {
		if (screen != null) {
			screen.close();
		}
	}

	/** Broadcasts what the push service would; the service that the manifest's receiver starts. */
	static IntentServiceController<GCMIntentService> received(Intent intent) {
		// Cleared first so getNextStartedService below returns the service this broadcast started,
		// not one left from an earlier step.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Adds the app package as category; idling the main looper lets the receiver run before
		// the started service is read.
		app().sendBroadcast(intent.addCategory(app().getPackageName()));
		ShadowLooper.idleMainLooper();
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Only created here: deliver calls handleIntent, while the cancel test calls
		// onStartCommand itself.
		return Robolectric.buildIntentService(GCMIntentService.class, started).create();
	}

	static void deliver(Intent intent) {
		received(intent).handleIntent();
	}

	/**
	 * Extras come as key, value pairs: push("TOAST", "{}", "message", "Hello driver") adds
	 * message=Hello driver. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static void push(String action, String payload, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data.action", action)
				.putExtra("data.payload", payload);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		deliver(intent);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Notifications are looked up by id; offers use the reservation id, narrowed to int by the
	 * cast.
	 */
	static Notification notification(long id) {
		return Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	/**
	 * Each call takes the next started activity from the queue and returns null once it is empty,
	 * so tests call it once per expected start.
	 */
	static Intent nextStarted() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aRegistrationIdIsSentOnce() throws Exception {
		MapScreen.login(400);
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-400");
		// Delivered twice with the same id; the register_push request must follow the first
		// delivery and must not repeat after the second.
		deliver(registration);
		StandIns.request("/taxi/register_push", "taxiId=400", "registrationId=reg-400");
		MapScreen.settle();
		deliver(registration);
		MapScreen.settle();
		// count searches every line printed in the whole run, so this registration id must be
		// unique to this test.
		assertEquals(1, StandIns.count("registrationId=reg-400"));
	}

	@Test
	public void aNewServiceIsOfferedAndAccepted() throws Exception {
		screen = MapScreen.open(401);
		screen.locate(41.3870, 2.1700);
		// The query asks DispatchServer for a service for taxi 401 with address, client, position
		// and ttl; the JSON it prints back is the push payload.
		String service = StandIns.addService("taxi=401&address=Carrer+de+Mallorca,401,08013,Barcelona,Spain&name=Ana&phone=600&lat=41.4036&lng=2.1744&ttl=30");
		long id = Long.parseLong(MapScreen.reservationId(service));
		push("NEW_SERVICE", service);
		// The ticker shows the street and city of the comma-separated address on two lines.
		assertEquals("Carrer de Mallorca\nBarcelona", notification(id).tickerText.toString());
		Intent offer = nextStarted();
		assertEquals(PopupNotification.class.getName(), offer.getComponent().getClassName());
		PopupNotification popup = Robolectric.buildActivity(PopupNotification.class, offer).setup().get();
		// The push must be acknowledged to the server with its type and the reservation id.
		StandIns.request("/push/ack", "taxiId=401", "type=NEW_SERVICE", "serviceId=" + id);
		assertEquals("Carrer de Mallorca\nBarcelona", text(popup, R.id.popup_message));
		// The distance line fills popup_newservice_distance with figures derived from the taxi
		// position set by locate and the service position.
		assertEquals(popup.getString(R.string.popup_newservice_distance, "1.88", "7"), text(popup, R.id.popup_distance));
		popup.findViewById(R.id.popup_ok_btn).performClick();
		// Accepting moves StatusManager to 3 on the main looper, which await idles. The accept
		// request, client name, return to MainMapActivity, finished popup and removed notification
		// follow.
		StandIns.await(() -> StatusManager.instance().getStatus() == 3);
		StandIns.request("/service/accept", "taxiId=401", "reservationId=" + id);
		assertEquals("Ana", text(screen.activity, R.id.map_clientName));
		assertEquals(MainMapActivity.class.getName(), Shadows.shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(popup.isFinishing());
		assertNull(notification(id));
	}

	/** A service offered to this taxi, delivered by push; the popup it opens. */
	private PopupNotification offer(String query) throws Exception {
		// Pushes a NEW_SERVICE offer built by DispatchServer from the query and opens the popup
		// that delivery started.
		push("NEW_SERVICE", StandIns.addService(query));
		return Robolectric.buildActivity(PopupNotification.class, nextStarted()).setup().get();
	}

	@Test
	public void aNewServiceCanBeRejectedRefusedOrLeftToExpire() throws Exception {
		screen = MapScreen.open(402);
		PopupNotification rejected = offer("taxi=402&address=A,1,08001,Barcelona,Spain");
		// Refusing sends /service/reject and leaves the status at 1.
		rejected.findViewById(R.id.popup_ko_btn).performClick();
		StandIns.request("/service/reject", "taxiId=402");
		assertTrue(rejected.isFinishing());
		assertEquals(1, StatusManager.instance().getStatus());
		// This service is for taxi 999, so accepting it as 402 ends in the service_not_assigned
		// alert with status still 1.
		PopupNotification taken = offer("taxi=999&address=B,2,08002,Barcelona,Spain");
		taken.findViewById(R.id.popup_ok_btn).performClick();
		StandIns.await(() -> MapScreen.latestAlert() != null);
		assertEquals(taken.getString(R.string.service_not_assigned), MapScreen.message(MapScreen.latestAlert()));
		assertEquals(1, StatusManager.instance().getStatus());
		// With ttl=2, the offer lapses once the looper advances 4 s: OK becomes invisible and the
		// notification is removed.
		String late = StandIns.addService("taxi=402&address=C,3,08003,Barcelona,Spain&ttl=2");
		push("NEW_SERVICE", late);
		PopupNotification expired = Robolectric.buildActivity(PopupNotification.class, nextStarted()).setup().get();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, expired.findViewById(R.id.popup_ok_btn).getVisibility());
		assertNull(notification(Long.parseLong(MapScreen.reservationId(late))));
	}

	@Test
	public void anOfferOfAnotherTypeOrWithoutItsServiceStillRuns() throws Exception {
		MapScreen.login(408);
		// A popup built with no service in its intent, only a type and ttl 2, must still count
		// down and close on the KO button.
		Intent bare = new Intent(app(), PopupNotification.class).putExtra("type", "NEW_SERVICE").putExtra("ttl", 2);
		PopupNotification popup = Robolectric.buildActivity(PopupNotification.class, bare).setup().get();
		popup.findViewById(R.id.popup_ok_btn).performClick();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.popup_ok_btn).getVisibility());
		popup.findViewById(R.id.popup_ko_btn).performClick();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void nothingIsOfferedToABusyOrLoggedOutTaxi() throws Exception {
		MapScreen.login(403);
		// A street service makes the taxi busy, and login(0) logs it out. Neither offer may start
		// an activity or leave any notification.
		StatusManager.instance().startStreetService();
		push("NEW_SERVICE", StandIns.addService("taxi=403&address=A,1,08001,Barcelona,Spain"));
		MapScreen.login(0);
		push("NEW_SERVICE", StandIns.addService("taxi=403&address=A,1,08001,Barcelona,Spain"));
		assertNull(nextStarted());
		assertTrue(Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void aPrereservationIsAcceptedListedRefusedRejectedOrExpires() throws Exception {
		screen = MapScreen.open(404);
		String service = StandIns.addService("taxi=404&prereserved=1&address=A,1,08001,Barcelona,Spain&time=18:30&ttl=60");
		String id = MapScreen.reservationId(service);
		push("NEW_PRERESERVED_SERVICE", service);
		assertEquals("A\nBarcelona", notification(Long.parseLong(id)).tickerText.toString());
		Intent offer = nextStarted();
		NewPrereservationDialog dialog = Robolectric.buildActivity(NewPrereservationDialog.class, offer).setup().get();
		StandIns.request("/push/ack", "taxiId=404", "type=NEW_PRERESERVED_SERVICE", "serviceId=" + id);
		assertEquals("18:30", text(dialog, R.id.popup_distance));
		dialog.findViewById(R.id.popup_ok_btn).performClick();
		// Accepting a prereservation finishes the dialog, returns to MainMapActivity and lists the
		// reservation in /prereservations/list.
		StandIns.await(dialog::isFinishing);
		assertEquals(MainMapActivity.class.getName(), Shadows.shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MapScreen.request("/prereservations/list").contains("\"reservationId\":" + id + ","));
		// The same offer intent is opened again; accepting it a second time yields the
		// service_not_assigned alert.
		NewPrereservationDialog again = Robolectric.buildActivity(NewPrereservationDialog.class, offer).setup().get();
		again.findViewById(R.id.popup_ok_btn).performClick();
		StandIns.await(() -> MapScreen.latestAlert() != null);
		assertEquals(again.getString(R.string.service_not_assigned), MapScreen.message(MapScreen.latestAlert()));
		// With a ttl of 2 and the looper advanced 3 s, OK is hidden; KO then sends /service/reject
		// and finishes the dialog.
		push("NEW_PRERESERVED_SERVICE", StandIns.addService("taxi=404&prereserved=1&address=B,2,08002,Barcelona,Spain&ttl=2"));
		NewPrereservationDialog other = Robolectric.buildActivity(NewPrereservationDialog.class, nextStarted()).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, other.findViewById(R.id.popup_ok_btn).getVisibility());
		other.findViewById(R.id.popup_ko_btn).performClick();
		StandIns.request("/service/reject", "taxiId=404");
		assertTrue(other.isFinishing());
	}

	@Test
	public void aPrereservationAboutToStartIsAcceptedWhenFreeAndKeptWhenBusy() throws Exception {
		screen = MapScreen.open(405);
		String service = StandIns.addService("taxi=405&prereserved=1&address=A,1,08001,Barcelona,Spain&name=Eva&time=18:30&lat=41.40&lng=2.17");
		String id = MapScreen.reservationId(service);
		// The prereservation is accepted first through MapScreen.request, then its about-to-start
		// push arrives. Its ack uses the type ABOUT_TO_START_PRERESERVE, not the push action.
		MapScreen.request("/service/prereservation_accept", "reservationId", id);
		push("PRERESERVED_SERVICE_ABOUT_TO_START", service);
		AboutToStartDialog dialog = Robolectric.buildActivity(AboutToStartDialog.class, nextStarted()).setup().get();
		StandIns.request("/push/ack", "taxiId=405", "type=ABOUT_TO_START_PRERESERVE", "serviceId=" + id);
		// The message shows the time and the full address as sent, without splitting it.
		assertEquals(dialog.getString(R.string.service_about_to_start_info, "18:30", "A,1,08001,Barcelona,Spain"), text(dialog, R.id.popup_message));
		dialog.findViewById(R.id.popup_ok_btn).performClick();
		StandIns.await(() -> StatusManager.instance().getStatus() == 3);
		StandIns.request("/service/accept", "taxiId=405", "reservationId=" + id);
		assertEquals("Eva", text(screen.activity, R.id.map_clientName));
		assertEquals(MainMapActivity.class.getName(), Shadows.shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		String later = StandIns.addService("taxi=405&prereserved=1&address=B,2,08002,Barcelona,Spain");
		// Drains one queued start so the null check below sees only what the next push starts.
		nextStarted();
		push("PRERESERVED_SERVICE_ABOUT_TO_START", later);
		// With status 3, the about-to-start push opens nothing; the service is kept as the pending
		// one in Config instead.
		assertNull(nextStarted());
		assertEquals(Long.parseLong(MapScreen.reservationId(later)), Config.getPendingService(app()).getReservationId());
	}

	@Test
	public void aCancelledServiceFreesTheTaxi() throws Exception {
		String id = MapScreen.accepted(406, "&lat=41.4036&lng=2.1744");
		screen = MapScreen.open(406).awaitRoute();
		// A cancel naming service id 1, not the accepted one, must leave the status at 3.
		push("CANCEL_SERVICE", "{}", "service_id", "1");
		ShadowLooper.idleMainLooper();
		assertEquals(3, StatusManager.instance().getStatus());
		IntentServiceController<GCMIntentService> service = received(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("data.action", "CANCEL_SERVICE").putExtra("data.payload", "{}").putExtra("service_id", id));
		// onStartCommand is called directly, and the test polls 50 ms at a time, for at most 400
		// rounds (20 s), until the service stops itself.
		service.get().onStartCommand(service.getIntent(), 0, 1);
		for (int i = 0; i < 400 && !Shadows.shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		// The status change is handed to the main looper, so it stays 3 until settle runs it. Then
		// the taxi is free, the content is hidden, the background is taxi_free, and map_position
		// opens a TwoButtonDialog.
		assertEquals("handed to the main thread", 3, StatusManager.instance().getStatus());
		MapScreen.settle();
		assertEquals(1, StatusManager.instance().getStatus());
		assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.content_layout).getVisibility());
		assertEquals(R.drawable.taxi_free, screen.statusBackground());
		screen.activity.findViewById(R.id.map_position).performClick();
		assertTrue(MapScreen.latestDialog() instanceof TwoButtonDialog);
	}

	@Test
	public void infoIsAnsweredWithThePosition() throws Exception {
		screen = MapScreen.open(407);
		screen.locate(41.3811, 2.1722);
		// An INFO push asking for position must be answered with an update carrying the
		// coordinates set by locate.
		push("INFO", "{}", "what", "position");
		StandIns.request("/taxi/updateposition", "taxiId=407", "ll=41.3811,2.1722");
	}

	@Test
	public void messagesShowToastsPopupsNotificationsAndScreens() throws Exception {
		MapScreen.login(408);
		// CONFIG with an empty payload only has to run without failing.
		push("CONFIG", "{}");
		push("TOAST", "{}", "message", "Hello driver");
		assertEquals("Hello driver", ShadowToast.getTextOfLatestToast());
		push("POPUP", "{}", "title", "News", "message", "Strike tomorrow", "messageId", "m1");
		PopupNotification info = Robolectric.buildActivity(PopupNotification.class, nextStarted()).setup().get();
		StandIns.request("/push/ack", "taxiId=408", "type=POPUP", "messageId=m1");
		assertEquals("News", text(info, R.id.popup_title));
		assertEquals("Strike tomorrow", text(info, R.id.popup_message));
		info.findViewById(R.id.popup_ok_btn).performClick();
		assertTrue(info.isFinishing());
		// WEB_POPUP loads webUrl into the popup's WebView.
		push("WEB_POPUP", "{}", "message", "See", "webUrl", "https://service.example/news");
		PopupNotification web = Robolectric.buildActivity(PopupNotification.class, nextStarted()).setup().get();
		assertEquals("https://service.example/news", Shadows.shadowOf((WebView) web.findViewById(R.id.popup_web)).getLastLoadedUrl());
		push("NOTIFICATION", "{}", "message", "Check your mail");
		// Free-text notifications use BTUtil.REMOTE_NOTIFICATIONID rather than a reservation id.
		assertEquals("Check your mail", notification(BTUtil.REMOTE_NOTIFICATIONID).tickerText.toString());
		// INTENT starts an activity either from intent_action with intent_uri as data, or from
		// intent_class by name.
		push("INTENT", "{}", "intent_action", Intent.ACTION_VIEW, "intent_uri", "https://service.example/");
		assertEquals("https://service.example/", nextStarted().getDataString());
		push("INTENT", "{}", "intent_class", "es.valridor.taximeter.InformationTableActivity");
		assertEquals("es.valridor.taximeter.InformationTableActivity", nextStarted().getComponent().getClassName());
		// An unknown action and a payload that is not JSON must start nothing and show no toast,
		// so the latest toast stays the earlier one.
		push("SOMETHING_ELSE", "{}");
		push("TOAST", "not json", "message", "dropped");
		assertNull(nextStarted());
		assertEquals("Hello driver", ShadowToast.getTextOfLatestToast());
	}
}
