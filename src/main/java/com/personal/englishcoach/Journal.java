/*
 * Stores each practice page as its own encrypted file in the no-backup directory, named after the
 * page's "time" value. Every load, save, delete and clear runs on one shared single-thread
 * executor, so operations run in submission order and never overlap. The lazily cached keystore
 * key is touched only from that thread. Each file holds a 12-byte IV followed by AES-GCM
 * ciphertext whose additional data is the file name, so content moved under another name fails
 * authentication. Errors are reported through the failed callback rather than thrown.
 */
package com.personal.englishcoach;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Journal {
    /**
     * Static, so all instances share one thread and their file access is serialized too.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private final File root;
    private final Runnable failed;
    /**
     * Read and written only on the io thread, which is why it needs no locking.
     */
    private SecretKey secret;

    Journal(Context context, Runnable failed) {
        root = new File(context.getNoBackupFilesDir(), "practice");
        this.failed = failed;
    }

    private SecretKey key() throws Exception {
        if (secret != null) return secret;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "coach-local-journal-v1";
        if (ks.containsAlias(alias)) {
            secret = (SecretKey) ks.getKey(alias, null);
        } else {
            KeyGenerator g = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            secret = g.generateKey();
        }
        return secret;
    }

    /**
     * A page with time 1700 maps to "1700.lesson"; a page without a time gets 0 from optLong and
     * maps to "0.lesson".
     */
    private File file(long time) { return new File(root, time + ".lesson"); }

    void load(Consumer<List<Study.Page>> loaded) {
        io.execute(() -> {
            ArrayList<Study.Page> pages = new ArrayList<>();
            boolean unreadable = false;
            // Only all-digit names match, which leaves out AtomicFile's ".bak" and ".new" side
            // files.
            File[] files = root.listFiles((dir, name) -> name.matches("[0-9]+\\.lesson"));
            if (files != null) {
                // Sorts by path string, descending; for timestamps of equal digit count this puts
                // the newest page first.
                Arrays.sort(files, Collections.reverseOrder());
                for (File f : files) {
                    try {
                        // File layout: 12-byte IV followed by GCM ciphertext; file name is the AAD.
                        AtomicFile af = new AtomicFile(f);
                        byte[] data = af.readFully();
                        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
                        c.updateAAD(f.getName().getBytes(StandardCharsets.UTF_8));
                        byte[] plain = c.doFinal(data, 12, data.length - 12);
                        pages.add(new Study.Page(
                                new JSONObject(new String(plain, StandardCharsets.UTF_8))));
                    } catch (Exception e) {
                        // One unreadable file does not stop the others from loading; the failure
                        // callback runs once, after the readable pages are delivered.
                        unreadable = true;
                    }
                }
            }
            // Runs on the io thread, not on the thread that called load.
            loaded.accept(pages);
            if (unreadable) failed.run();
        });
    }

    void save(Study.Page page) {
        // The JSON and time are read on the caller's thread, so later edits to the page do not
        // change what gets written.
        String json = page.data.toString();
        long time = page.data.optLong("time");
        io.execute(() -> {
            AtomicFile af = new AtomicFile(file(time));
            FileOutputStream output = null;
            try {
                root.mkdirs();
                byte[] plain = json.getBytes(StandardCharsets.UTF_8);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key());
                c.updateAAD(file(time).getName().getBytes(StandardCharsets.UTF_8));
                // The file layout assumes a 12-byte IV, and any other length would make load read
                // a wrong IV, so the write is abandoned.
                if (c.getIV().length != 12) throw new IOException();
                byte[] encrypted = c.doFinal(plain);
                // AtomicFile writes to a side file and only replaces the real one in finishWrite,
                // so a failed write leaves the previous version intact.
                output = af.startWrite();
                output.write(c.getIV());
                output.write(encrypted);
                af.finishWrite(output);
            } catch (Exception e) {
                // A null output means the failure came before writing began, so there is nothing
                // to roll back.
                if (output != null) af.failWrite(output);
                failed.run();
            }
        });
    }

    void delete(Study.Page page) {
        long time = page.data.optLong("time");
        // AtomicFile.delete also removes the backup copy of the file.
        io.execute(() -> new AtomicFile(file(time)).delete());
    }

    void clear() {
        io.execute(() -> {
            File[] files = root.listFiles();
            if (files != null) for (File f : files) {
                // Leftover ".bak" and ".new" files are removed as well; files with other names in
                // the directory are kept.
                if (f.getName().matches("[0-9]+\\.lesson(\\.bak|\\.new)?")) f.delete();
            }
        });
    }
}
