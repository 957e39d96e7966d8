/*
 * Drives CallWaitActivity against a VoipServerStub bound with account 8001 and number 13800001111.
 * The tests check the callback request the server records, the call-log entry, the countdown, the
 * retries on failure, and the speaker and mute buttons. Each test stops the server afterwards.
 */
package com.dordevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import com.dordevo.stubs.Start;
import com.dordevo.stubs.VoipServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class CallWaitTest extends AppTestBase {
	private VoipServerStub server;

	@Before
	public void bind() throws Exception {
		server = Start.bindAccount(Start.DATA, "8001", "13800001111", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private int calls(String number) {
		// Counts call-log rows whose stored number equals the given one exactly, so the assertions
		// check that the stored number is the normalised one.
		return resolver.query(CallLog.Calls.CONTENT_URI, null, "number=?", new String[] { number }, null).getCount();
	}

	@Test
	public void callbackIsRequestedWithTheHidePrefixAndTheCountdownCloses() throws Exception {
		app.getSharedPreferences("yaloe_callset", 0).edit().putInt("showNumber", 0)
				.putString("hidePrefix", "*67").commit();
		// The contact is stored with dashes while the dialled number has none, yet its name is
		// still expected on screen.
		Start.addContact(resolver, "张三", "139-0000-2222", Phone.TYPE_MOBILE);
		Common.iCallNumber = "13900002222";
		CallWaitActivity wait = Robolectric.buildActivity(CallWaitActivity.class).setup().get();
		assertEquals("张三", ((TextView) wait.findViewById(R.id.cw_tv_name1)).getText().toString());
		Start.loopUntil(() -> calls("13900002222") == 1);

		assertEquals("[13800001111 -> *6713900002222]", server.callbacks.toString());
		// One second into the countdown the tip shows 29, and after 31 more seconds the activity
		// has finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(wait.getString(R.string.call_wait_ok) + "(29)",
				((TextView) wait.findViewById(R.id.callwait_wait_tip1)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(wait.isFinishing());
	}

	@Test
	public void noReplyIsTriedThreeTimesThenFails() throws Exception {
		// Requests under /none get no usable reply. Three attempts at /none/appserver/call.do are
		// expected before the failure toast, and no call-log row is written.
		Common.iServerUrl = server.url() + "/none";
		Common.iCallNumber = "13900002222";
		CallWaitActivity wait = Robolectric.buildActivity(CallWaitActivity.class).setup().get();
		Start.loopUntil(() -> wait.isFinishing());
		assertEquals(3, server.requests.stream().filter(r -> r.startsWith("/none/appserver/call.do ")
				&& r.contains("<callnumber>13900002222</callnumber>")).count());
		assertEquals(wait.getString(R.string.call_msg_5), ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls("13900002222"));
	}

	@Test
	public void hiddenCallbackShowsSuccessAndFlipsSpeakerAndMute() throws Exception {
		app.getSharedPreferences("yaloe_callset", 0).edit().putBoolean("hideCallBack", true)
				.putInt("showNumber", 1).putString("showPrefix", "#31#").commit();
		Common.InitCallSetData(app, Context.MODE_PRIVATE);
		// A +86 number with spaces is expected to reach both the server and the screen as
		// 13900002222, with the #31# show prefix in front of it on the server side.
		Common.iCallNumber = "+86 139 0000 2222";
		CallWaitActivity wait = Robolectric.buildActivity(CallWaitActivity.class).setup().get();
		TextView status = (TextView) wait.findViewById(R.id.cw_status_tip);
		Start.loopUntil(() -> status.getText().toString().equals(wait.getString(R.string.cw_call_success)));
		assertEquals("[13800001111 -> #31#13900002222]", server.callbacks.toString());
		assertEquals("13900002222", ((TextView) wait.findViewById(R.id.cw_tv_number)).getText().toString());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Each button toggles its audio setting and its selected state; the mute button is pressed
		// twice to check that it turns back off.
		wait.findViewById(R.id.cw_btn_mt).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(wait.findViewById(R.id.cw_btn_mt).isSelected());
		wait.findViewById(R.id.cw_btn_voice).performClick();
		assertTrue(audio.isMicrophoneMute());
		wait.findViewById(R.id.cw_btn_voice).performClick();
		assertFalse(audio.isMicrophoneMute());
		assertFalse(wait.findViewById(R.id.cw_btn_voice).isSelected());
		assertFalse(wait.isFinishing());
	}
}
