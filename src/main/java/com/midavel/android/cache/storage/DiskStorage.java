/*
 * Caches values as files in a directory under the app's external files directory, naming each file
 * by the SHA-1 hex of the key's string form; the parent class picks the StreamIO that reads or
 * writes each value. The directory is set only when SliderContext publishes a created activity, so
 * it stays null before that. contains, remove, get and put all run through withFile, which keeps a
 * reference-counted lock per key in a static map so that operations on one key run one at a time.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.context.SliderContext;
import com.midavel.tools.cache.stream.StreamIO;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callers;
import com.googlecode.totallylazy.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * <h3>Неоднородное файловое хранилище</h3>
 *
 * <ul>
 *     <li>Хеширует ключи и складывает файлы под шестнадцатеричными именами.</li>
 * </ul>
 */
public class DiskStorage extends StreamingStorage {
    /**
     * Каталог хранилища на диске.
     */
    private File storageDirectory;

    /**
     * Создает новое дисковое хранилище.
     *
     * @param ioMapping Отображение - каким потоком ввода-вывода обрабатывать какой класс значений.
     */
    public DiskStorage(IoMapping ioMapping) {
        super(ioMapping);
        // The subject replays the latest activity to new subscribers, so this runs at once if an
        // activity already exists. Each later activity creation points the storage at that
        // activity's directory again.
        SliderContext.onCreate().subscribe(activity -> {
            storageDirectory = new File(activity.getExternalFilesDir(null),"bitrixcache");
            storageDirectory.mkdirs();
        });
    }

    @Override
    public boolean contains(final Object key) {
        return withFile(key, File::exists);
    }

    @Override
    public boolean remove(final Object key) {
        // A null key returns false before reaching withFile, because getCacheFile calls
        // key.toString().
        if (key == null) {
            return false;
        }
        return withFile(key, file -> {
            boolean deleted = file.delete();
            logger.log("%s file '%s' for key '%s'", deleted ? "removed" : "failed to remove",
                    file.getPath(), key.toString());
            return deleted;
        });
    }

    @Override
    public void clear() {
        // Holding the map's monitor keeps withFile from registering or releasing a lock while the
        // directory is deleted and recreated. On IOException, whatever was not deleted stays in
        // place.
        synchronized (FILE_LOCKS) {
            try {
                FileUtils.deleteDirectory(storageDirectory);
                storageDirectory.mkdirs();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Object get(final Object key, final StreamIO streamIO) {
        // Returns null both when no file exists for the key and when reading fails.
        return withFile(key, file -> {
            if (file.exists()) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    return streamIO.read(inputStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        });
    }

    @Override
    protected boolean put(final Object key, final Object value, final StreamIO streamIO) {
        return withFile(key, file -> {
            // FileOutputStream truncates an existing file, so a put replaces the previous value
            // for the key.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                streamIO.write(value, outputStream);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        });
    }

    public File getFile(String key){
        // Resolves the path directly, without the per-key lock that withFile takes.
        return getCacheFile(key);
    }

    public File cloneFile(File source) throws IOException {
        FileChannel src = new FileInputStream(source).getChannel();
        // Every call copies into the same fixed name, so an earlier clone is replaced. When
        // createNewFile reports that the file already exists, it is deleted and created anew.
        File file = new File(storageDirectory, "image.png");
        FileChannel dst = null;
        try {
            if (!file.createNewFile()) {
                file.delete();
                file.createNewFile();
            }
            dst = new FileOutputStream(file).getChannel();
            src.transferTo(0,src.size(),dst);
        }finally {
            if(src != null){
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
        return file;
    }

    /**
     * Лок на файл, исключающий одновременную работу с файлом одного и того же ключа.
     */
    private static class FileLock {
        int counter = 0;
        final File file;

        public FileLock(File file) {
            this.file = file;
        }
    }

    /**
     * Все доступные локи на файлы.
     */
    private final static Map<Object, FileLock> FILE_LOCKS = new HashMap<>();

    /**
     * Выполнить действие с файлом, не давая ему исчезнуть посреди операции.
     *
     * @param key Ключ, для которого необходимо выполнить операцию.
     * @param fileAction Действие, выполняемое над файлом.
     * @return Результат операции.
     */
    private <T> T withFile(final Object key, final Callable1<File,T> fileAction) {
        // Example with two threads on one key: the first creates the lock with counter 1, and the
        // second finds it, raises it to 2 and waits on the lock. When the first finishes, the
        // counter drops to 1 and the entry stays; when the second finishes, it drops to 0 and the
        // entry is removed. The file is resolved only when a new lock is created.
        final FileLock lock;
        synchronized (FILE_LOCKS) {
            lock = Maps.get(FILE_LOCKS, key).getOrElse(() -> new FileLock(getCacheFile(key)));
            FILE_LOCKS.put(key, lock);
            ++lock.counter;
        }
        synchronized (lock) {
            final T result = Callers.call(fileAction, lock.file);
            synchronized (FILE_LOCKS) {
                --lock.counter;
                if (lock.counter <= 0) {
                    FILE_LOCKS.remove(key);
                }
            }
            return result;
        }
    }

    /**
     * @param key Ключ, для которого нужно получить файл.
     * @return Объект файла.
     */
    private File getCacheFile(final Object key) {
        // Recreates the directory if it was removed. The file is named by the SHA-1 hex of the
        // key's string form, so keys whose toString values are equal share one file.
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs();
        }
        return new File(storageDirectory, DigestUtils.sha1Hex(key.toString()));
    }
}
