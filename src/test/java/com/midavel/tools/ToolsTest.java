package com.midavel.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midavel.tools.crypto.CryptoUtils;
import com.midavel.tools.io.IoUtils;
import com.midavel.tools.misc.SingleShot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void singleShotFiresOnce() {
		SingleShot shot = new SingleShot();
		AtomicInteger count = new AtomicInteger();

		shot.fire(count::incrementAndGet);
		shot.fire(count::incrementAndGet);

		assertEquals(1, count.get());
	}

	@Test
	public void multimapGivesAnEmptySetForAnUnknownKey() {
		HashSetMultimap<String, Integer> map = new HashSetMultimap<>();
		map.put("a", 1);
		map.put("a", 1);
		map.put("a", 2);

		assertEquals(2, map.get("a").size());
		assertTrue(map.get("b").isEmpty());
	}

	@Test
	public void encryptedBytesSurviveTheFileAndDecrypt() throws Exception {
		SecretKeySpec key = CryptoUtils.createSecretKeySpecAES256("secret");
		byte[] plain = "[{\"login\":\"anna\"}]".getBytes(StandardCharsets.UTF_8);
		File file = folder.newFile();

		byte[] encrypted = CryptoUtils.crypt(CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, key), plain);
		try (FileChannel out = new FileOutputStream(file).getChannel()) {
			IoUtils.serializeByteArray(out, encrypted);
			IoUtils.serializeByteArray(out, new byte[0]);
		}
		byte[] read;
		byte[] empty;
		try (FileChannel in = new FileInputStream(file).getChannel()) {
			read = IoUtils.deserializeByteArray(in);
			empty = IoUtils.deserializeByteArray(in);
		}

		assertEquals(32, key.getEncoded().length);
		assertArrayEquals(encrypted, read);
		assertEquals(0, empty.length);
		assertArrayEquals(plain, CryptoUtils.crypt(CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, key), read));
	}

	@Test(expected = java.io.IOException.class)
	public void aTruncatedByteArrayIsAnError() throws Exception {
		File file = folder.newFile();
		try (FileChannel out = new FileOutputStream(file).getChannel()) {
			IoUtils.serializeByteArray(out, new byte[]{1, 2, 3});
			out.truncate(5);
		}
		try (FileChannel in = new FileInputStream(file).getChannel()) {
			IoUtils.deserializeByteArray(in);
		}
	}
}
