/*
 * Tests each public job of STApp under Robolectric, against a local GatewayServer and a provider
 * holding one officer, officer1, whose server column points at that gateway. Submit tests call the
 * gateway's /echo target and check the method, query, headers, body and person block in the echoed
 * text. Download tests use a random file in a temporary folder and a Listener that records the
 * length, every progress value and each result, with a hook that runs on the first progress
 * callback. tearDown always calls closeDebug, so debug mode switched on by one test does not carry
 * into the next.
 */
package com.lannevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.lannevik.epolice.sso.SsoProvider;
import com.lannevik.epolice.util.SSOInfo;
import com.lannevik.epolice.util.SsoInfoReader;
import com.lannevik.gateway.GatewayServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class STAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GatewayServer gateway;
	private Context context;

	@Before
	public void setUp() throws Exception {
		gateway = new GatewayServer();
		// Registers the provider for this test; the login below then makes officer1 its first row.
		Robolectric.setupContentProvider(SsoProvider.class, SsoProvider.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		login("officer1", gateway.address());
	}

	@After
	public void tearDown() {
		STApp.closeDebug();
		gateway.stop();
	}

	/**
	 * Adds one provider row. The token, device id and identity card are derived from the police id
	 * so assertions can tell officers apart; for example, officer2 gets token-officer2.
	 */
	private void login(String policeid, String server) {
		ContentValues row = new ContentValues();
		row.put("token", "token-" + policeid);
		row.put("deviceid", "dev-" + policeid);
		row.put("password", "pw");
		row.put("policeid", policeid);
		row.put("simid", "sim");
		row.put("tfid", "tf");
		row.put("identitycard", "id-" + policeid);
		row.put("server", server);
		context.getContentResolver().insert(SsoInfoReader.CONTENT_URI, row);
	}

	/**
	 * The target for the submit tests, on the same gateway. The gateway forwards requests here,
	 * and the echo text becomes the data of the envelope.
	 */
	private String echo() {
		return "http://" + gateway.address() + "/echo";
	}

	/** The target's reply out of a REQ00 envelope. */
	private static String data(String envelope) throws Exception {
		JSONObject json = new JSONObject(envelope);
		// Any other code, such as REQ01 or REQ03, fails the test with the whole envelope as the
		// message.
		assertEquals(envelope, "REQ00", json.getString("code"));
		return json.getString("data");
	}

	@Test
	public void versionIs13() {
		assertEquals("1.3", STApp.getVersion());
	}

	@Test
	public void submitWsHttpSendsQueryPostHeadersCharsetAndPerson() throws Exception {
		// The test expects this charset to reach the gateway and to be used when encoding the post
		// bytes.
		HttpParameter params = new HttpParameter("GBK");
		params.addGetParameter("a", "1");
		params.addGetParameter("b", "2");
		params.setPostData("中文");
		params.addRequestProperty("X-Test", "v");
		String reply = data(STApp.submitWsHttp(echo(), params, false, context));
		// Query parameters are expected in insertion order, a=1 then b=2, and the method is POST
		// because post data is set.
		assertTrue(reply, reply.startsWith("POST /echo?a=1&b=2 "));
		// The JDK HTTP server stores received header names with the first letter upper case and
		// the rest lower case, so X-Test is echoed as X-test.
		assertTrue(reply, reply.contains("X-test: v\n"));
		// GBK uses two bytes for each of these characters, so 2 × 2 = 4; in UTF-8 the same text
		// would be 6 bytes.
		assertTrue(reply, reply.contains("Content-length: 4\n")); // two characters in GBK
		assertTrue(reply, reply.endsWith("\n\n中文"));
		// The gateway passes the person block as a header named person, which the echo shows as
		// Person: followed by its JSON.
		assertTrue(reply, reply.contains("Person: {") && reply.contains("\"policeid\":\"officer1\""));
	}

	@Test
	public void submitWsHttpGivingUpPersonWithoutPostData() throws Exception {
		// With giveUpPerson true and no post data, the forwarded request is expected as a GET with
		// no Person header.
		String reply = data(STApp.submitWsHttp(echo(), new HttpParameter(), true, context));
		assertTrue(reply, reply.startsWith("GET /echo "));
		assertFalse(reply, reply.contains("Person:"));
		// A null HttpParameter is expected to be refused before any request is sent, with the
		// REQ02 envelope.
		assertEquals(RequestSender.emptyParamResult(), STApp.submitWsHttp(echo(), null, false, context));
	}

	@Test
	public void submitWsSoap11PostsWithSoapAction() throws Exception {
		String reply = data(STApp.submitWsSoap11(echo(), "urn:act", "<Envelope/>", context));
		assertTrue(reply, reply.startsWith("POST /echo "));
		// The action argument is expected as the SOAPAction header, shown in the echo's normalised
		// case.
		assertTrue(reply, reply.contains("Soapaction: urn:act\n"));
		assertTrue(reply, reply.contains("Content-type: text/xml; charset=utf-8\n"));
		assertTrue(reply, reply.contains("\"policeid\":\"officer1\""));
		assertTrue(reply, reply.endsWith("\n\n<Envelope/>"));
	}

	@Test
	public void submitWsSoap12PostsSoapXml() throws Exception {
		// No action is passed for SOAP 1.2; only the content type and body are checked.
		String reply = data(STApp.submitWsSoap12(echo(), "<Envelope/>", context));
		assertTrue(reply, reply.contains("Content-type: application/soap+xml; charset=utf-8\n"));
		assertTrue(reply, reply.endsWith("\n\n<Envelope/>"));
	}

	@Test
	public void submitCommReqPostsParamsAsTheyAre() throws Exception {
		// Params are expected as the request body unchanged, so the echo must end with the same
		// JSON text.
		String reply = data(STApp.submitCommReq(echo(), "{\"q\":1}", context));
		assertTrue(reply, reply.startsWith("POST /echo "));
		assertTrue(reply, reply.contains("Content-type: application/json; charset=utf-8\n"));
		assertTrue(reply, reply.contains("\"policeid\":\"officer1\""));
		assertTrue(reply, reply.endsWith("\n\n{\"q\":1}"));
	}

	@Test
	public void unreachableGatewayGivesNetError() {
		// With the gateway stopped the connection fails, and both submit paths are expected to
		// return the REQ03 envelope rather than throw.
		gateway.stop();
		assertEquals(RequestSender.netErrorResult(), STApp.submitCommReq(echo(), "{}", context));
		assertEquals(RequestSender.netErrorResult(), STApp.submitWsHttp(echo(), new HttpParameter(), false, context));
	}

	@Test
	public void getSSOInfoReturnsEachLoggedInOfficer() {
		// A second row gives two officers; list order follows insertion order, so officer1 stays
		// at index 0.
		login("officer2", gateway.address());
		List list = STApp.getSSOInfo(context);
		assertEquals(2, list.size());
		SSOInfo first = (SSOInfo) list.get(0);
		assertEquals("officer1", first.getPoliceid());
		assertEquals("token-officer1", first.getToken());
		assertEquals("dev-officer1", first.getDeviceid());
		assertEquals("id-officer1", first.getIdentitycard());
		assertEquals("officer2", ((SSOInfo) list.get(1)).getPoliceid());
	}

	@Test
	public void debugModeStandsInForTheSecurityClient() throws Exception {
		// A second gateway is needed because the first is stopped: a call that still reached the
		// first would fail, which shows debug mode uses the debug address.
		GatewayServer debugGateway = new GatewayServer();
		try {
			gateway.stop();
			SSOInfo sso = new SSOInfo();
			sso.setPoliceid("debugger");
			assertTrue(STApp.openDebug(sso, debugGateway.address()));
			assertTrue(STApp.isDebug());
			assertEquals(1, STApp.getSSOInfo(context).size());
			// SSOInfo does not override equals, so this checks that the very instance passed to
			// openDebug comes back.
			assertEquals(sso, STApp.getSSOInfo(context).get(0));
			String reply = data(STApp.submitCommReq("http://" + debugGateway.address() + "/echo", "{}", context));
			assertTrue(reply, reply.contains("\"policeid\":\"debugger\""));

			STApp.closeDebug();
			assertFalse(STApp.isDebug());
			// After closeDebug the provider rows are used again and calls go to the stopped first
			// gateway, hence REQ03.
			assertEquals("officer1", ((SSOInfo) STApp.getSSOInfo(context).get(0)).getPoliceid());
			assertEquals(RequestSender.netErrorResult(), STApp.submitCommReq(echo(), "{}", context));
		} finally {
			debugGateway.stop();
		}
	}

	@Test
	public void openDebugWithoutPathOrSsoCloses() {
		assertTrue(STApp.openDebug(new SSOInfo(), gateway.address()));
		// An empty path, or a null SSOInfo below, is expected to make openDebug return false and
		// to switch debug mode off even when it was on.
		assertFalse(STApp.openDebug(new SSOInfo(), ""));
		assertFalse(STApp.isDebug());
		assertTrue(STApp.openDebug(new SSOInfo(), gateway.address()));
		assertFalse(STApp.openDebug(null, gateway.address()));
		assertFalse(STApp.isDebug());
	}

	/** Records what a download reports. */
	private static class Listener implements LoadContentInterface {
		/**
		 * The copy-on-write list and the volatile length exist because callbacks may run on a
		 * download thread other than the test thread that reads them.
		 */
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		final List<Long> progress = new CopyOnWriteArrayList<>();
		volatile long length = -1;
		Runnable onFirstProgress;

		@Override
		public void contentLength(long length) {
			this.length = length;
		}

		@Override
		public void loadingContentProgress(long percentage, long complete) {
			// The hook runs once, before the first value is recorded, so a pause or a second task
			// starts as early as possible.
			if (progress.isEmpty() && onFirstProgress != null) {
				onFirstProgress.run();
			}
			progress.add(complete);
		}

		@Override
		public void resultTask(String result) {
			results.add(result);
		}

		String nextCode() throws Exception {
			// Waits at most 30 seconds; a null result fails the test, and otherwise only the JSON
			// code is returned.
			String result = results.poll(30, TimeUnit.SECONDS);
			assertNotNull("no result", result);
			return new JSONObject(result).getString("code");
		}
	}

	private File source() throws Exception {
		// 300 × 1024 + 123 = 307323 bytes, which is not a multiple of 1024; seed 7 gives the same
		// content on every run.
		byte[] bytes = new byte[300 * 1024 + 123];
		new Random(7).nextBytes(bytes);
		File file = tmp.newFile("source.bin");
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void loadContentDownloadsThenFindsNoUpdate() throws Exception {
		File source = source();
		File local = new File(tmp.getRoot(), "local.bin");
		Listener listener = new Listener();
		STApp.loadContent(source.toURI().toString(), local.getPath(), listener, context);
		assertEquals("LOAD00", listener.nextCode());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(source.length(), listener.length);
		assertTrue(listener.progress.size() > 1);
		// Each reported complete value must be strictly larger than the one before, and the last
		// must equal the file length.
		for (int i = 1; i < listener.progress.size(); i++) {
			assertTrue(listener.progress.get(i) > listener.progress.get(i - 1));
		}
		assertEquals(source.length(), (long) listener.progress.get(listener.progress.size() - 1));

		// The same URL and local file again: the local copy is expected to match the gateway's
		// copy, giving LOAD01 without a new download.
		STApp.loadContent(source.toURI().toString(), local.getPath(), listener, context);
		assertEquals("LOAD01", listener.nextCode());
	}

	@Test
	public void pausedDownloadResumesFromTempFile() throws Exception {
		File source = source();
		File local = new File(tmp.getRoot(), "local.bin");
		File temp = new File(local.getPath() + ".temp");
		// An array, so the anonymous class can set the flag that the test thread reads after the
		// result arrives.
		boolean[] tempWritten = new boolean[1];
		Listener resumed = new Listener();
		Listener paused = new Listener() {
			@Override
			public void resultTask(String result) {
				tempWritten[0] = temp.exists();
				super.resultTask(result);
				// resumed as soon as the pause is told
				STApp.loadContent(source.toURI().toString(), local.getPath(), resumed, context);
			}
		};
		// The pause is requested at the first progress callback, so some but not all bytes are
		// written when the task stops.
		paused.onFirstProgress = STApp::pauseTask;
		STApp.loadContent(source.toURI().toString(), local.getPath(), paused, context);
		// The test expects LOAD07 for a paused task, and the .temp file must exist when that
		// result is reported.
		assertEquals("LOAD07", paused.nextCode());
		assertTrue(tempWritten[0]);
		long done = paused.progress.get(paused.progress.size() - 1);
		assertTrue(done < source.length());

		assertEquals("LOAD00", resumed.nextCode());
		// The resumed task's first progress must be beyond what the paused task reached, which
		// shows it continued from the temp file rather than from zero.
		assertTrue(resumed.progress.get(0) > done);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(local.toPath()));
		// The .temp file is expected to be gone once the download completes.
		assertFalse(temp.exists());
	}

	@Test
	public void loadContentRefusesBadInputAndASecondTask() throws Exception {
		File source = source();
		Listener listener = new Listener();
		// An empty local path is expected to give LOAD04 through the listener.
		STApp.loadContent(source.toURI().toString(), "", listener, context);
		assertEquals("LOAD04", listener.nextCode());

		File local = new File(tmp.getRoot(), "local.bin");
		// A second call is made from inside the running task's first progress callback, with a
		// null listener. Its refusal, LOAD08, is expected on the running task's listener, followed
		// by that task's own LOAD00.
		listener.onFirstProgress = () -> STApp.loadContent(source.toURI().toString(), local.getPath(), null, context);
		STApp.loadContent(source.toURI().toString(), local.getPath(), listener, context);
		assertEquals("LOAD08", listener.nextCode());
		assertEquals("LOAD00", listener.nextCode());

		// two calls in a row: the second is refused before the first thread runs
		File other = new File(tmp.getRoot(), "other.bin");
		listener.onFirstProgress = null;
		STApp.loadContent(source.toURI().toString(), other.getPath(), listener, context);
		STApp.loadContent(source.toURI().toString(), other.getPath(), listener, context);
		// LOAD08 is expected to be polled first and the first task's LOAD00 second.
		assertEquals("LOAD08", listener.nextCode());
		assertEquals("LOAD00", listener.nextCode());
	}
}
