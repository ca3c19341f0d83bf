/*
 * Holds per-URI cache records for downloads and persists them. Readers get copies or single
 * values, and writers create a record on first use. File names are stored bare and resolved
 * against getDirectory. Replacing a record's file, through setFileName or merge, deletes the old
 * file and reports it to the FileDeleteListener. save and load share one binary layout, so a
 * change to one must be mirrored in the other.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache state of many tracks, keyed by URI: status, cached flag, playback progress and the
 * downloaded file's name. Used at once by the main thread, the screens' sync tasks and the
 * loader, saver and updater threads, so every access holds the map's lock; listeners are called
 * after the lock is released.
 */
public class AudioCacheMap {

    /** Told of each file the map deletes itself, with the item's key. */
    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared map with nothing in it, never given listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by others without the lock. Each caller
     * reads it once into a local, so a listener cleared meanwhile is never called as null.
     */
    volatile AudioCacheControl.ItemStatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a blank record for an unknown key; callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The directory of the downloaded files, inside the app's private files. */
    String getDirectory() {
        return new File(NetworkUtil.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new, unused file name for a download of key, keeping the URL's extension. */
    String generateFileName(String key) {
        // Example: a key whose hashCode is 255 and whose URL ends in ".mp3" gives "ff_", then
        // System.nanoTime in base 36, then ".mp3". With no extension nothing is appended. The time
        // part separates repeated downloads of the same key.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return Integer.toHexString(key.hashCode()) + "_" + Long.toString(System.nanoTime(), 36)
                + ((extension == null || extension.isEmpty()) ? "" : "." + extension);
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item when the key is not tracked. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so callers cannot change the stored record outside the lock.
        return item == null ? CacheItem.empty() : item.copy();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheItemStatus.NONE : item.status;
    }

    /** Tracks the key if new; the status listener hears of the change only if the status differs. */
    void setStatus(String key, CacheItem.CacheItemStatus status) {
        // The status is written under the lock, but the listener runs after it is released, so a
        // slow listener does not block other threads' access to the map.
        synchronized (this) {
            CacheItem item = item(key);
            // An unchanged status returns early, so repeated sets do not notify again.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheControl.ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).flagged = cached;
    }

    /** Keys that are not tracked are left untracked. */
    synchronized void setProgress(String key, int percentage) {
        // Unlike the other setters, this one creates no record.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = percentage;
        }
    }

    /** Stores the item's file name; a different file it had before is deleted. */
    void setFileName(String key, String name) {
        String old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.localPath;
            item.localPath = name;
        }
        // Runs after the lock is released, and only when the name really changed, so setting the
        // same name twice keeps the file.
        if (old != null && !old.isEmpty() && !old.equals(name)) {
            deleteFile(key, old);
        }
    }

    /**
     * The full path of a tracked key's file ("" when it has none); any other argument is taken as a
     * file name and resolved against the directory.
     */
    String getFilePath(String keyOrName) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(keyOrName);
            // The key lookup comes first, so a file name that equals a tracked key resolves as
            // that key.
            name = item != null ? item.localPath : keyOrName;
        }
        // Example: a tracked key with localPath "ab.mp3" gives the directory path plus "/ab.mp3".
        // A tracked key with no file gives "".
        return (name == null || name.isEmpty()) ? "" : new File(getDirectory(), name).getPath();
    }

    private void deleteFile(String key, String name) {
        File file = new File(getDirectory(), name);
        // A file that is already gone is skipped, and the listener hears nothing of it.
        if (file.exists()) {
            boolean success = file.delete();
            FileDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, file.getPath(), success);
            }
        }
    }

    /**
     * Folds other's items into this map. For a key in both, other (the map in use, so the newer
     * one) wins, except that a file name and cached flag only this map has are kept; a different
     * file that this map had is deleted.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // Copies other's records under other's lock alone, then updates this map under its own
        // lock, so the two locks are never held together. Deletions run after both locks are
        // released.
        synchronized (other) {
            theirs = new HashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        Map<String, String> orphans = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine != null) {
                    // Example: this map has key k with file a.mp3, flagged cached. If other has k
                    // with no file, the result keeps a.mp3 and the flag, with other's status and
                    // progress. If other has b.mp3, then b.mp3 is kept and a.mp3 is deleted.
                    if (their.localPath == null) {
                        their.flagged = mine.flagged;
                        their.localPath = mine.localPath;
                    } else if (mine.localPath != null && !mine.localPath.equals(their.localPath)) {
                        orphans.put(entry.getKey(), mine.localPath);
                    }
                }
                items.put(entry.getKey(), their);
            }
        }
        for (Map.Entry<String, String> orphan : orphans.entrySet()) {
            deleteFile(orphan.getKey(), orphan.getValue());
        }
    }

    /** Writes the map to the app-private file name, replacing it only once fully written. */
    void save(Context context, String name) throws IOException {
        // The temp file sits beside the target in app-private storage. If writing fails, the
        // previous file is untouched.
        File temp = context.getFileStreamPath(name + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
            // The lock is held only while the records are written, so the snapshot is consistent.
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.flagged);
                    out.writeInt(item.progress);
                    // null is stored as "", and load turns "" back into null.
                    out.writeUTF(item.localPath == null ? "" : item.localPath);
                }
            }
        }
        if (!temp.renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Unable to write " + name);
        }
    }

    /** Reads a map that save wrote; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream file = context.openFileInput(name); DataInputStream in = new DataInputStream(file)) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.flagged = in.readBoolean();
                item.progress = in.readInt();
                String localPath = in.readUTF();
                item.localPath = localPath.isEmpty() ? null : localPath;
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + name, e);
        }
        return map;
    }
}
