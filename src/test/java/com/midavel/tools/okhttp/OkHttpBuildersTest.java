package com.midavel.tools.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;

public class OkHttpBuildersTest {
	private final MockWebServer server = new MockWebServer();

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	@Test
	public void uploadCarriesBasicAuthorizationAndReportsProgress() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		List<long[]> progress = new ArrayList<>();
		byte[] file = new byte[20000];

		OkHttpClient client = new AdvancedOkHttpClientBuilder(new OkHttpClient.Builder())
				.basicAuthorization("anna", "pass")
				.build();
		Request request = new ProgressRequestBuilder()
				.uploadProgress((written, total, done) -> progress.add(new long[]{written, total, done ? 1 : 0}))
				.post(RequestBody.create(MediaType.parse("application/octet-stream"), file))
				.url(server.url("/upload"))
				.build();
		try (Response response = client.newCall(request).execute()) {
			assertEquals("ok", response.body().string());
		}

		RecordedRequest recorded = server.takeRequest();
		assertEquals(Credentials.basic("anna", "pass"), recorded.getHeader("Authorization"));
		assertEquals(file.length, recorded.getBodySize());
		assertArrayEquals(new long[]{file.length, file.length, 1}, progress.get(progress.size() - 1));
		assertTrue(progress.size() > 1);
	}

	@Test
	public void downloadReportsProgressUpToTheEnd() throws Exception {
		server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[50000])));
		List<long[]> progress = new ArrayList<>();

		OkHttpClient client = new AdvancedOkHttpClientBuilder(new OkHttpClient.Builder())
				.downloadProgress((read, total, done) -> progress.add(new long[]{read, total, done ? 1 : 0}))
				.defaultBuilder()
				.build();
		try (Response response = client.newCall(new Request.Builder().url(server.url("/file")).build()).execute()) {
			assertEquals(50000, response.body().bytes().length);
		}

		assertEquals(null, server.takeRequest().getHeader("Authorization"));
		assertArrayEquals(new long[]{50000, 50000, 1}, progress.get(progress.size() - 1));
		assertTrue(progress.get(0)[2] == 0);
	}
}
