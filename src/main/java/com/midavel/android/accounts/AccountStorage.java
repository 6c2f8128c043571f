/*
 * Keeps the user's list of accounts in memory and in one encrypted file in the app's files
 * directory. init must run first: it loads a native library, whose functions supply the AES-256
 * key, then reads the file into the shared static list. Every change goes through the lock, is
 * written back to the whole file and is reported to an optional DataSetObserver. The file begins
 * with a fixed version marker, followed by a length-framed, AES-encrypted JSON array of accounts;
 * a file that fails the checks is set aside and an empty list is used. A flag also records whether
 * the account saved in preferences as the current one was removed.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Nullable;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.auth.Authorization;
import com.midavel.tools.Asserts;
import com.midavel.tools.crypto.CryptoUtils;
import com.midavel.tools.io.IoUtils;
import com.getkeepsafe.relinker.ReLinker;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.StringTransformer;
import flexjson.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AccountStorage {
	/**
	 * Marker at the start of the file; its length (10 bytes) sets how many bytes are read and
	 * compared before the data.
	 */
	private static final byte[] VERSION_ID_V2 = "ACCLSTv2.0".getBytes();

	/**
	 * Guards every read and write of the accounts list, including the serialization done inside
	 * writeAccountsV2.
	 */
	private static final Object ACCOUNT_LIST_LOCK = new Object();

	private static File accountStoragePath = null;
	private static SecretKeySpec storageSecretKeySpec = null;
	/**
	 * Stays null until init has run, so isEmpty, getAccounts, addOrUpdate, find(UserAccount) and
	 * remove depend on init having been called first.
	 */
	private static List<UserAccount> accounts = null;
	/**
	 * Set by remove when the removed account matches the current one from preferences, and stays
	 * true until resetCurrentAccountDeletionStatus.
	 */
	private static boolean currentAccountWasDeleted = false;
	private static DataSetObserver dataSetObserver = null;

	private static interface AccountReader {
		List<UserAccount> read(InputStream inputStream);
	}

	private static final JSONSerializer jsonSerializer = new JSONSerializer();
	private static final JSONDeserializer<UserAccount> accountJsonDeserializer = new JSONDeserializer<>();

	static {
		// URLs are written as plain strings and rebuilt from strings on read; a malformed stored
		// URL leaves its account out of the list.
		final Transformer URL_TRANSFORMER = new StringTransformer() {
			@Override public void transform(Object object) {
				super.transform(object.toString());
			}
		};
		final ObjectFactory URL_OBJECT_FACTORY = new ObjectFactory() {
			@Override public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
				try {
					return value != null ? new URL(value.toString()) : null;
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
		};
		// Leaving out "*.class" keeps class names out of the written JSON, so each entry holds
		// only the account's fields.
		jsonSerializer        .transform(URL_TRANSFORMER, URL.class).exclude("*.class");
		accountJsonDeserializer.use(URL.class, URL_OBJECT_FACTORY);
	}

	/**
	 * Ignores the stream it is given and reads the file at accountStoragePath directly.
	 */
	private static class AccountV2_Reader implements AccountReader {
		@Override public List<UserAccount> read(InputStream inputStream) {
			return readAccountsV2();
		}
	}

	private static class AccountFormatException extends Exception {
		public AccountFormatException(String msg) { super(msg); }
	}

	/**
	 * Order matters: the native library must be loaded before getAccountStoragePassword is called,
	 * and the key spec must exist before readAccounts decrypts the file.
	 */
	public static void init(Context context) {
		loadNativeLibrary(context);
		AccountStorage.accountStoragePath     = new File(context.getFilesDir(), "accounts.dat");
		AccountStorage.storageSecretKeySpec   = CryptoUtils.createSecretKeySpecAES256(getAccountStoragePassword());
		readAccounts();
	}

	public static void setDataSetObserver(DataSetObserver observer) {
		dataSetObserver = observer;
	}

	public static boolean isEmpty() {
		synchronized (ACCOUNT_LIST_LOCK) {
			return accounts.isEmpty();
		}
	}

	public static List<UserAccount> getAccounts() {
		synchronized (ACCOUNT_LIST_LOCK) {
			return accounts;
		}
	}

	/**
	 * Добавляет аккаунт в список аккаунтов (если его там нет) или обновляет уже имеющийся аккаунт
	 *
	 * @param account аккаунт, который нужно добавить или обновить
	 */
	public static void addOrUpdate(UserAccount account) {
		Asserts.assertNotNull(account, "account");
		synchronized (ACCOUNT_LIST_LOCK) {
			// Removing by equals and then inserting at index 0 moves an existing account to the
			// front: updating B in [A, B, C] gives [B, A, C], while a new D gives [D, A, B, C].
			accounts.remove(account);
			accounts.add(0, account);
			writeAccounts();
		} // synchronized
		// Observers are told after the lock is released, so a callback may call back into this
		// class.
		notifyAboutChanges();
	}

	public static boolean exists(UserAccount account) {
		return find(account) != null;
	}

	/**
	 * Поиск аккаунта по идентификатору (на сервере) токена c платформы пуш-уведомлений
	 *
	 * @param pushNotificationId идентификатор токена на платформе
	 * @return найденный аккаунт или null
	 */
	public static UserAccount findByPushNotificationId(String pushNotificationId) {
		Asserts.assertNotNull(pushNotificationId, "pushNotificationId");
		UserAccount result = null;
		synchronized (ACCOUNT_LIST_LOCK) {
			// An empty id or a list that is not yet loaded gives null without a scan; otherwise
			// the first account in list order with an equal id wins.
			if ((accounts != null) && !pushNotificationId.isEmpty()) {
				for (UserAccount account : accounts) {
					if (pushNotificationId.equals(account.pushNotificationId)) {
						result = account;
						break;
					}
				} // for
			}
		} // synchronized
		return result;
	}

	public static UserAccount find(UserAccount accountToFind) {
		int indexOfAccount = -1;
		synchronized (ACCOUNT_LIST_LOCK) {
			indexOfAccount = accounts.indexOf(accountToFind);
			return indexOfAccount >= 0 ? accounts.get(indexOfAccount) : null;
		}
	}

	/**
	 * Matches by hashCode in list order, so if two accounts share a hash, the one nearer the front
	 * is returned; a list that is not yet loaded gives null.
	 */
	public static UserAccount find(int hashCode) {
		synchronized (ACCOUNT_LIST_LOCK) {
			if (accounts != null) {
				for (UserAccount a : accounts) {
					if (a.hashCode() == hashCode) {
						return a;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Удаляет аккаунт из списка аккаунтов
	 * Если удаляемый аккаунт используется на момент удаления, то выставляет вспомогательное значение
	 *
	 * @param c контекст приложения
	 * @param account аккаунт, который нужно удалить
	 */
	public static void remove(Context c, UserAccount account) {
		remove(c, account, true /* clear preferences when removed current account */);
	}

	public static void removeWithoutClearingPrefs(Context c, UserAccount account) {
		remove(c, account, false /* do not clear preferences when removed current account */);
	}

	private static void remove(Context c, UserAccount account, boolean clearPrefs) {
		UserAccount currentAccount = fromPreferences(c);
		// Only the account saved in preferences counts as current; removing any other account
		// leaves the flag and the authorization data as they are.
		if ((currentAccount != null) && account.equals(currentAccount)) {
			currentAccountWasDeleted = true;
			if (clearPrefs) {
				Authorization.clearData();
			}
		}

		synchronized (ACCOUNT_LIST_LOCK) {
			accounts.remove(account);
			writeAccounts();
		}
		notifyAboutChanges();
	}

	/**
	 * Проверяет, на момент вызова, был ли удален аккаунт из списка аккаунтов, и
	 * был ли этот аккаунт текущим
	 *
	 * @return true, если текущий аккаунт был удален, иначе false
	 */
	public static boolean currentAccountWasDeleted() {
		return currentAccountWasDeleted;
	}

	public static void resetCurrentAccountDeletionStatus() {
		currentAccountWasDeleted = false;
	}

	/** Извлекает имя сохраненного аккаунта из настроек в виде объекта */
	@Nullable
	public static UserAccount fromPreferences(Context c) {
		Pref pref;
		// Uses the running activity's preferences when an instance exists, and otherwise builds a
		// new Pref from the given context.
		if(AppActivity.instance != null) pref = AppActivity.instance.mPref;
		else pref = new Pref(c);

		UserAccount result = null;
		if (pref != null) result = pref.getAccount();
		return result;
	}

	/**
	 * Можно ли записанное значение считать именем используемого
	 * в данный момент аккаунта?
	 */
	public static boolean isAccountExists(Context context) {
		return fromPreferences(context) != null;
	}

	private static void readAccounts() {
		List<UserAccount> accounts = readAccounts(new AccountV2_Reader());
		// A missing or unreadable file yields null here, so the stored list becomes an empty one
		// instead.
		if (accounts == null) accounts = new LinkedList<UserAccount>();

		synchronized (ACCOUNT_LIST_LOCK) {
			AccountStorage.accounts = accounts;
		} // synchronized
	}

	/**
	 * A null stream, which happens when the file does not exist or the cipher cannot be made,
	 * returns null without calling the reader.
	 */
	private static List<UserAccount> readAccounts(AccountReader accountReader) {
		InputStream inputStream = createInputStream();
		if (inputStream == null) return null;
		List<UserAccount> accounts = accountReader.read(inputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return accounts;
	}

	public static void writeAccounts() {
		writeAccountsV2();
	}

	private static InputStream createInputStream() {
		InputStream inputStream = null;
		try {
			Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
			if (accountStoragePath.exists()) {
				inputStream = new CipherInputStream(new FileInputStream(accountStoragePath), cipher);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private static void notifyAboutChanges() {
		// Reading the field once into a local means a concurrent setDataSetObserver cannot swap it
		// out between the null check and the call.
		DataSetObserver observer = dataSetObserver;
		if (observer != null) {
			observer.onChanged();
		}
	}

	private static List<UserAccount> readAccountsV2() {
		List<UserAccount> accounts = null;
		FileInputStream fis  = null;
		FileChannel     fc   = null;
		try {
			fis = new FileInputStream(accountStoragePath);
			fc = fis.getChannel();

			// A file shorter than the marker fails the length check, and a file whose marker
			// differs fails the comparison; both end in the catch below.
			byte[] versionId = new byte[VERSION_ID_V2.length];
			int bytesReadForVersionId = fc.read(ByteBuffer.wrap(versionId));
			if (bytesReadForVersionId != versionId.length) {
				throw new IOException(String.format("Expected %s bytes for version ID, got %s", versionId.length, bytesReadForVersionId));
			}
			if (!Arrays.equals(versionId, VERSION_ID_V2)) {
				throw new AccountFormatException(String.format(
						"Version ID doesn't match: expected '%s' (%s), got '%s' (%s)",
						new String(Hex.encodeHex(VERSION_ID_V2)), new String(VERSION_ID_V2),
						new String(Hex.encodeHex(versionId)), new String(versionId)));
			}

			// After the marker comes the encrypted payload, read back in the framing that
			// writeAccountsV2 produces with IoUtils.serializeByteArray.
			byte[] data = IoUtils.deserializeByteArray(fc);
			Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
			byte[] decrypted = CryptoUtils.crypt(cipher, data);
			// The array is first read as generic maps so that each entry can be turned into a
			// UserAccount on its own.
			List<Map<String, Object>> deserializedList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(new String(decrypted));

			accounts = new LinkedList<>();
			// Each map is serialized again and bound to UserAccount on its own, so one entry that
			// fails, such as one with a malformed URL, is skipped while the rest still load.
			for (Map<String, Object> map : deserializedList) {
				try {
					accounts.add(accountJsonDeserializer.deserialize(jsonSerializer.deepSerialize(map), UserAccount.class));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The unreadable file is kept aside, so the next write doesn't destroy the accounts in it.
			accountStoragePath.renameTo(new File(accountStoragePath.getPath() + ".unreadable"));
		}
		if (fc != null) try { fc.close(); } catch (IOException e) { e.printStackTrace(); }
		return accounts;
	}

	private static void writeAccountsV2() {
		FileChannel fc = null;
		try {
			// Written whole to a temporary file first, which then takes the place of the old one.
			File written = new File(accountStoragePath.getPath() + ".tmp");
			fc = new FileOutputStream(written).getChannel();
			// Position of the marker slot, which is the start of the new file; the real marker is
			// written back here at the end.
			long version_id_pos = fc.position();

			// Пишем во временную метку версии
			//
			ByteBuffer version_id_tmp_buffer = ByteBuffer.wrap(new byte[VERSION_ID_V2.length]);
			fc.write(version_id_tmp_buffer);
			fc.force(false); // sync

			// Сериализуем аккаунты
			//
			synchronized (ACCOUNT_LIST_LOCK) {
				byte[] bytes = jsonSerializer.deepSerialize(accounts).getBytes();
				Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, storageSecretKeySpec);
				bytes = CryptoUtils.crypt(cipher, bytes);
				IoUtils.serializeByteArray(fc, bytes);
			}
			fc.force(false); // sync

			// The real marker is written only after the data has been forced to disk, so a correct
			// marker means the data before it was written completely.
			fc.position(version_id_pos);
			ByteBuffer version_id_buffer = ByteBuffer.wrap(VERSION_ID_V2);
			fc.write(version_id_buffer);
			fc.force(false); // sync

			fc.close();
			// Only after the whole file, marker included, has been written does the rename replace
			// the old accounts.dat; if the rename fails, the exception is printed and swallowed
			// like any other write error.
			if (!written.renameTo(accountStoragePath)) {
				throw new IOException("Can't replace " + accountStoragePath);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		if (fc != null) try { fc.close(); } catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Tries the system loader first and falls back to ReLinker when the library cannot be linked
	 * that way.
	 */
	private static void loadNativeLibrary(Context context) {
		final String libName = "storage";
		try {
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError e) {
			ReLinker.loadLibrary(context, libName);
		}
	}

	public static native String getAccountStoragePassword();
	public static native String getLogStoragePassword();
	public static native String getKeystorePassword();
}
