/*
 * Runs each public job of STApp once in a Robolectric test and prints what it returns. First it
 * registers an SsoProvider and inserts one officer row whose server column points at a local
 * GatewayServer. That row must exist before any submit call, because RequestSender reads both the
 * gateway address and the person block from this provider. The three loadContent calls must run in
 * this order: the second resumes what the first paused, and the third repeats a download that is
 * already complete.
 */
package com.lannevik.example;

import android.content.ContentValues;
import android.content.Context;

import com.lannevik.HttpParameter;
import com.lannevik.LoadContentInterface;
import com.lannevik.STApp;
import com.lannevik.epolice.sso.SsoProvider;
import com.lannevik.epolice.util.SSOInfo;
import com.lannevik.epolice.util.SsoInfoReader;
import com.lannevik.gateway.GatewayServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: logs one officer in on the security client stand-in, then calls every job of
 * STApp once through the gateway stand-in and prints what came back. Asserts nothing.
 * Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		GatewayServer gateway = new GatewayServer();
		// Registers the provider under the authority of SsoInfoReader.CONTENT_URI, so the insert
		// below and every later lookup go to its in-memory rows.
		Robolectric.setupContentProvider(SsoProvider.class, SsoProvider.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		ContentValues officer = new ContentValues();
		officer.put("token", "token-1");
		officer.put("deviceid", "device-1");
		officer.put("password", "secret");
		officer.put("policeid", "P0001");
		officer.put("simid", "sim-1");
		officer.put("tfid", "tf-1");
		officer.put("identitycard", "110101199001011234");
		// RequestSender.getServerAddress returns this column when debug mode is off, so every
		// gateway call below reaches the local server.
		officer.put("server", gateway.address());
		context.getContentResolver().insert(SsoInfoReader.CONTENT_URI, officer);
		// The gateway forwards requests to this target, and /echo answers with the request line,
		// headers and body it received, so the printed replies show what arrived.
		String echo = "http://" + gateway.address() + "/echo";

		print("getVersion", STApp.getVersion());
		List officers = STApp.getSSOInfo(context);
		// The cast is needed because getSSOInfo returns a raw List.
		print("getSSOInfo", officers.size() + " officer(s), first " + ((SSOInfo) officers.get(0)).getPoliceid());

		HttpParameter params = new HttpParameter();
		params.addGetParameter("city", "beijing");
		params.setPostData("name=value");
		params.addRequestProperty("X-App", "example");
		print("submitWsHttp", STApp.submitWsHttp(echo, params, false, context));
		print("submitWsSoap11", STApp.submitWsSoap11(echo, "urn:query", "<soap:Envelope/>", context));
		print("submitWsSoap12", STApp.submitWsSoap12(echo, "<soap12:Envelope/>", context));
		print("submitCommReq", STApp.submitCommReq(echo, "{\"query\":\"all\"}", context));

		File dir = Files.createTempDirectory("example").toFile();
		File source = new File(dir, "source.bin");
		byte[] bytes = new byte[256 * 1024];
		// Random content makes the byte-for-byte comparison after the resume able to catch any
		// chunk written in the wrong place.
		new Random().nextBytes(bytes);
		Files.write(source.toPath(), bytes);
		String local = new File(dir, "download.bin").getPath();
		BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		// Makes the pause fire only once: getAndSet(false) returns true on the first callback at
		// or above 50% and false after that, so the resumed run is not paused again.
		AtomicBoolean pauseHalfway = new AtomicBoolean(true);
		LoadContentInterface listener = new LoadContentInterface() {
			public void contentLength(long length) {
				print("contentLength", String.valueOf(length));
			}

			public void loadingContentProgress(long percentage, long complete) {
				if (percentage >= 50 && pauseHalfway.getAndSet(false)) {
					STApp.pauseTask();
				}
			}

			public void resultTask(String result) {
				// Results are handed over through a queue that the test thread polls with a
				// 30-second limit; if no result comes in time, poll returns null and that null is
				// printed.
				results.add(result);
			}
		};
		STApp.loadContent(source.toURI().toString(), local, listener, context);
		// A .temp file next to the target is expected to hold the bytes loaded before the pause;
		// this prints whether it exists.
		print("loadContent, pauseTask at 50%", results.poll(30, TimeUnit.SECONDS) + ", progress kept: " + new File(local + ".temp").exists());
		STApp.loadContent(source.toURI().toString(), local, listener, context);
		// Same URL and local path as the paused call, so this run continues from the kept
		// progress; the finished file is compared with the source bytes.
		print("loadContent, resumed", results.poll(30, TimeUnit.SECONDS) + ", same file: " + Arrays.equals(bytes, Files.readAllBytes(new File(local).toPath())));
		STApp.loadContent(source.toURI().toString(), local, listener, context);
		// Requests the same file once it is complete; STAppTest expects LOAD01 for this case.
		print("loadContent, again", results.poll(30, TimeUnit.SECONDS));

		SSOInfo debugger = new SSOInfo();
		debugger.setPoliceid("DEBUG01");
		// The gateway address becomes the debug path, which RequestSender uses in place of the
		// provider's server column while debug mode is on.
		print("openDebug", String.valueOf(STApp.openDebug(debugger, gateway.address())));
		print("isDebug", STApp.isDebug() + ", officer " + ((SSOInfo) STApp.getSSOInfo(context).get(0)).getPoliceid());
		STApp.closeDebug();
		print("closeDebug", "isDebug " + STApp.isDebug());
		gateway.stop();
	}

	private static void print(String job, String result) {
		System.out.println("== " + job + ": " + result);
	}
}
