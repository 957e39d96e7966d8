/*
 * Checks what YaloeActivity sends to the server at start-up for a bound account: the login, the
 * announcement request and the update download. The VoipServerStub records each of these as a
 * request string that starts with its path. Each test keeps its server in the field, and
 * stopServer stops it after the test. Replies arrive asynchronously, so the tests wait with
 * Start.loopUntil and then check the filtered request list, the msg_db database, dialogs and the
 * downloaded file.
 */
package com.dordevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.dordevo.stubs.Start;
import com.dordevo.stubs.VoipServerStub;
import com.dordevo.tools.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class LoginTest extends AppTestBase {
	private VoipServerStub server;

	/** What the server saw, less the balance queries that a LatestActivity of another test may send late. */
	private List<String> seen() {
		return server.requests.stream().filter(r -> !r.startsWith("/appserver/query.do")).collect(Collectors.toList());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginStoresAndShowsTheAnnouncementThenLogsInAgain() throws Exception {
		server = Start.bindAccount(Start.DATA, "8001", "13800001111", "secret");
		Robolectric.buildActivity(YaloeActivity.class).setup();
		// Start-up sends a login, then the request for type 6 version 1.0, then a second login;
		// three requests are awaited before their order is checked.
		Start.loopUntil(() -> seen().size() >= 3);

		assertTrue(seen().get(0).startsWith("/appserver/login.do "));
		assertTrue(seen().get(0).contains("<password>secret</password>"));
		assertTrue(seen().get(1).contains("<msg_type>6</msg_type><msg_version>1.0</msg_version>"));
		assertTrue(seen().get(2).startsWith("/appserver/login.do "));
		// The announcement reply is stored in msg_db as type 6, with the version in column 0 and
		// the text in column 1, and the same text becomes the latest dialog's message.
		Cursor c = new DatabaseHelper(app, "msg_db", null, 1).getCursor(6);
		assertTrue(c.moveToFirst());
		assertEquals("1.1", c.getString(0));
		assertEquals("新用户充值送话费\n详情见最新优惠", c.getString(1));
		assertEquals(c.getString(1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void statusQueryWhileTheLoginIsPendingLeavesTheLoginChainWhole() throws Exception {
		server = Start.bindAccount(Start.DATA, "8001", "13800001111", "secret");
		// Only create() runs, so the screen is never resumed during this test.
		ActivityController<YaloeActivity> controller = Robolectric.buildActivity(YaloeActivity.class).create();
		controller.get().startQueryChongZhiStatus();
		// The status query's TimerTask is read from the private task field and run by hand instead
		// of waiting for its timer.
		Field task = YaloeActivity.class.getDeclaredField("task");
		task.setAccessible(true);
		((TimerTask) task.get(controller.get())).run();
		Predicate<String> login = r -> r.startsWith("/appserver/login.do ");
		// The login count must settle at exactly two, so the query that runs while a login is
		// pending neither drops nor doubles a login.
		Start.loopUntil(() -> seen().stream().filter(login).count() == 2);

		assertEquals(2, seen().stream().filter(login).count());
		controller.destroy();
	}

	private YaloeActivity startWithUpdate(String updateType, byte[] file) throws Exception {
		// Writes update.apk and a data.txt holding an account line for 8001 and an update line
		// whose type the caller chooses, pointing at update.apk. The server is bound to that file
		// before the main screen is built.
		File dir = Files.createTempDirectory("server").toFile();
		Files.write(new File(dir, "update.apk").toPath(), file);
		Files.write(new File(dir, "data.txt").toPath(), ("account|8001|13800001111|secret|1\nupdate|"
				+ updateType + "|update.apk\n").getBytes(StandardCharsets.UTF_8));
		server = Start.bindAccount(new File(dir, "data.txt"), "8001", "13800001111", "secret");
		return Robolectric.buildActivity(YaloeActivity.class).setup().get();
	}

	@Test
	public void forcedUpdateDownloadsAtOnceAndInstallsNoForeignFile() throws Exception {
		byte[] file = "not an apk of this app".getBytes(StandardCharsets.UTF_8);
		YaloeActivity main = startWithUpdate("1", file);
		// The download is written as Yaloe.apk inside the app's abc directory.
		File apk = new File(main.getDir("abc", 0), "Yaloe.apk");
		// Waits until both the file and Common.iDownloadFileCurrentSize reach the full length,
		// then sleeps and pumps once more so work posted after the last write has run.
		Start.loopUntil(() -> apk.length() == file.length && Common.iDownloadFileCurrentSize == file.length);
		Thread.sleep(100);
		Start.loopUntil(() -> true);

		assertTrue(seen().get(1).startsWith("/update.apk"));
		assertArrayEquals(file, Files.readAllBytes(apk.toPath()));
		assertEquals(file.length, Common.iDownloadFileSize, 0);
		// The bytes are not a package of this app, so no install intent is started.
		assertNull(nextStarted(main));
	}

	@Test
	public void downloadOfUnknownSizeEndsItsProgressThread() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Threads alive before the test are excluded; any new thread whose class is nested in
		// YaloeActivity counts as the progress thread.
		Predicate<Thread> progress = t -> t.getClass().getEnclosingClass() == YaloeActivity.class && !before.contains(t);
		startWithUpdate("1", new byte[0]);
		Start.loopUntil(() -> seen().size() >= 2);
		// The empty file gives a download of unknown size, and the progress thread must still end.
		Start.loopUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(progress));
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(progress));
	}

	@Test
	public void offeredUpdateAsksBeforeDownloading() throws Exception {
		YaloeActivity main = startWithUpdate("2", new byte[] { 1, 2, 3 });
		Start.loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.app_update_new), shadowOf(dialog).getMessage().toString());
		// Update type 2 only asks: until the dialog is confirmed, the login is the only request
		// the server has seen.
		assertEquals(1, seen().size());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.loopUntil(() -> seen().size() >= 2);
		assertTrue(seen().get(1).startsWith("/update.apk"));
	}
}
