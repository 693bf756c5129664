/*
 * Robolectric tests of the app's server clients against the MakerServers stubs. They cover
 * registration, the remote log, image sharing, Facebook registration, the server check and the
 * install referrer broadcast. await is the shared wait used by the other test classes, and
 * register wraps Register.onResume to return the uuid its callback delivers. setUp starts the
 * stubs. tearDown resets refusal, closes any Facebook session and pauses Register and RemoteLog so
 * one test's state does not reach the next.
 */
package com.prirevia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.prirevia.androquirk.Androquirk;
import com.prirevia.stubs.MakerServers;
import com.prirevia.tools.log.RemoteLog;
import com.prirevia.tools.share.FacebookHelpers;
import com.prirevia.tools.share.Register;
import com.prirevia.tools.share.ShareObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	private Application app;
	/**
	 * Filled by registration callbacks and emptied by register, so each call returns its own uuid.
	 */
	private final List<String> uuids = new ArrayList<String>();

	/** Runs the main looper until done holds, as the app's answers arrive there. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds; each round idles the main looper so
		// callbacks posted there can run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so one that became true during the
		// last sleep still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	private String register() throws InterruptedException {
		Register.onResume(app, "BabyKids", "1.0", new Register.RegisterCallback() {
			public void onRegistered(String uuid) {
				uuids.add(uuid);
			}
		});
		await(() -> uuids.size() > 0);
		// Removing the uuid leaves the list empty for the next register call.
		return uuids.remove(0);
	}

	private static long count(String message) {
		// Counted under the list's own lock, as the loops below also do, since entries may be
		// added while the stream runs.
		synchronized (MakerServers.log_entries) {
			return MakerServers.log_entries.stream().filter(e -> message.equals(e.get("message"))).count();
		}
	}

	@Before
	public void setUp() throws Exception {
		MakerServers.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		MakerServers.refusing = false;
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		Register.onPause(app);
		RemoteLog.onPause(app);
	}

	@Test
	public void registrationIsStoredPerVersionAndRefusalGivesEmptyUuid() throws Exception {
		String uuid = register();
		assertTrue(MakerServers.registered.contains(uuid));
		assertFalse(MakerServers.cleartext.contains("register.photoapp.example/login/"));
		// The uuid is stored in the "BabyKids" preferences under fq_uuid.
		assertEquals(uuid, app.getSharedPreferences("BabyKids", 0).getString("fq_uuid", ""));

		// the same version: no new registration
		int before = MakerServers.registered.size();
		assertEquals(uuid, register());
		assertEquals(before, MakerServers.registered.size());

		// a new version with the server refusing
		MakerServers.refusing = true;
		Register.onResume(app, "BabyKids", "2.0", new Register.RegisterCallback() {
			public void onRegistered(String fresh) {
				uuids.add(fresh);
			}
		});
		await(() -> uuids.size() > 0);
		assertEquals("", uuids.get(0));
	}

	@Test
	public void remoteLogKeepsEntriesUntilRegisteredThenSendsEachOnce() throws Exception {
		// With Register paused and no uuid yet, a logged entry is held back, not sent.
		Register.onPause(app);
		RemoteLog.log("before registration");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("before registration"));

		register();
		// times go out as UTC wherever the device is
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		RemoteLog.log("first");
		// A Throwable's first stack frame is the line where it was made; one less is the log call
		// just above, so if the Throwable is on line N, "first" was logged on line N minus 1.
		int line = new Throwable().getStackTrace()[0].getLineNumber() - 1;
		// The zone is restored at once so nothing else in the test runs five hours off.
		TimeZone.setDefault(zone);
		RemoteLog.log("second");
		await(() -> count("second") == 1);
		// After the last entry arrives, a short wait and another idle give any duplicate send time
		// to land before each message is counted exactly once.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("before registration"));
		assertEquals(1, count("first"));
		synchronized (MakerServers.log_entries) {
			for (Map<String, String> entry : MakerServers.log_entries)
				if ("first".equals(entry.get("message"))) {
					assertEquals("ServersTest.java", entry.get("loc_file"));
					assertEquals(Integer.toString(line), entry.get("loc_line"));
					// Within a minute of now; a reading taken in GMT+05:00 time would be
					// 18,000,000 ms off.
					assertTrue(Math.abs(Long.parseLong(entry.get("client_millis")) - System.currentTimeMillis()) < 60000);
				}
		}
		assertFalse(MakerServers.cleartext.contains("log.photoapp.example/"));
	}

	@Test
	public void safetyNetLogsUncaughtExceptionThenHandsItOn() throws Exception {
		register();
		// an entry the server refused is kept, and must not push the crash report out
		MakerServers.refusing = true;
		RemoteLog.log("kept while refused");
		// The refused entry has been tried and failed once before the server is let back in.
		await(() -> ShadowLog.getLogsForTag("RemoteLog").stream()
				.anyMatch(l -> l.msg.equals("Failed logging to remote server")));
		MakerServers.refusing = false;
		final List<Throwable> handed_on = new ArrayList<Throwable>();
		// This handler is set before safetyNet, and the crash must still reach it afterwards.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed_on.add(ex));
		RemoteLog.safetyNet();
		IllegalStateException crash = new IllegalStateException("crash for the net");
		// The handler is called directly, so the current thread neither throws nor dies.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		await(() -> handed_on.size() == 1);
		assertEquals(crash, handed_on.get(0));
		// The refused entry is sent once and the crash once as "unhandled", so neither pushes the
		// other out.
		assertEquals(1, count("kept while refused"));
		assertEquals(1, count("unhandled"));
	}

	@Test
	public void storedImageComesBackWithItsExtraData() throws Exception {
		String uuid = register();
		File shot = File.createTempFile("shot", ".jpg");
		byte[] bytes = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, 0, (byte) 0xFF, (byte) 0xD9 };
		Files.write(shot.toPath(), bytes);

		final List<String> share_uuids = new ArrayList<String>();
		// The extra data "Animals/lion" is stored with the image and must come back with it on
		// fetch.
		ShareObject.storeImage(uuid, shot.getPath(), "Animals/lion", new ShareObject.ShareObjectCallback() {
			public void onShared(boolean success, String share_uuid) {
				assertTrue(success);
				share_uuids.add(share_uuid);
			}
		});
		await(() -> share_uuids.size() == 1);
		assertEquals(uuid, MakerServers.shared.get(share_uuids.get(0)).fq_uuid);

		final List<Object> fetched = new ArrayList<Object>();
		ShareObject.FetchObjectCallback fetch = new ShareObject.FetchObjectCallback() {
			public void onSuccess(byte[] image, String extra_data) {
				fetched.add(image);
				fetched.add(extra_data);
			}

			public void onFailure() {
				fetched.add("failure");
			}
		};
		ShareObject.readImage(share_uuids.get(0), fetch);
		await(() -> fetched.size() == 2);
		// The fetched bytes must equal the written ones exactly.
		assertArrayEquals(bytes, (byte[]) fetched.get(0));
		assertEquals("Animals/lion", fetched.get(1));
		assertFalse(MakerServers.cleartext.contains("share.photoapp.example/gallery/upload.php"));
		assertFalse(MakerServers.cleartext.contains("share.photoapp.example/gallery/fetch.php"));

		fetched.clear();
		// An unknown share id ends in onFailure alone, so fetched gets one entry.
		ShareObject.readImage("no-such-share", fetch);
		await(() -> fetched.size() == 1);
		assertEquals("failure", fetched.get(0));

		// a missing file fails at once
		final List<Boolean> results = new ArrayList<Boolean>();
		// No await: a missing file calls back before storeImage returns.
		ShareObject.storeImage(uuid, "/no/such/file.jpg", "", (success, share_uuid) -> results.add(success));
		assertEquals(1, results.size());
		assertFalse(results.get(0));
	}

	@Test
	public void facebookRegistrationSendsUserFieldsAndCallsBackEitherWay() throws Exception {
		String uuid = register();
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("first_name", "Ann");
		fields.put("last_name", "Lee");
		fields.put("email", "ann@example.org");
		// The user has no location or birthday, so both are sent as "unknown".
		Session session = Session.openForTest("token-1", new GraphUser(fields, null));
		final List<String> logins = new ArrayList<String>();
		FacebookHelpers.PrireviaCallback callback = () -> logins.add("login");

		FacebookHelpers.registerWithPrirevia(session, uuid, callback);
		await(() -> logins.size() == 1);
		// The last registration stored is the one just made.
		Map<String, String> sent = MakerServers.facebook_users.get(MakerServers.facebook_users.size() - 1);
		assertEquals(uuid, sent.get("fq_uuid"));
		assertEquals("Ann", sent.get("fb_fname"));
		assertEquals("ann@example.org", sent.get("fb_email"));
		assertEquals("token-1", sent.get("fb_accesstoken"));
		assertEquals("unknown", sent.get("fb_birthday"));
		assertEquals("unknown", sent.get("fb_location_city"));

		// an unknown uuid is refused, and the caller still hears back
		int before = MakerServers.facebook_users.size();
		// The server refuses an unknown uuid and stores nothing, but the callback is still called.
		FacebookHelpers.registerWithPrirevia(session, "not-registered", callback);
		await(() -> logins.size() == 2);
		assertEquals(before, MakerServers.facebook_users.size());
	}

	@Test
	public void serverCheckAndInstallReferrer() throws Exception {
		assertTrue(Androquirk.serverAvailable(Androquirk.SERVER));
		assertFalse(Androquirk.serverAvailable("http://nowhere.invalid/"));

		// Setting the package sends the broadcast only to this app's receivers.
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=friend");
		app.sendBroadcast(referral);
		shadowOf(Looper.getMainLooper()).idle();
		// The referrer string is read from the broadcast and logged under the TEST tag.
		assertNotNull(ShadowLog.getLogsForTag("TEST").stream()
				.filter(l -> l.msg.equals("Referrer is: utm_source=friend")).findFirst().orElse(null));
	}
}
