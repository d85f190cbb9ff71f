/*
 * Describes one update release read from a small JSON manifest on the update site, and downloads
 * and checks the package it names. `latest()` fetches and parses the manifest, `apk()` gives the
 * package path, `fetch` downloads it under a size limit, and `valid` checks the bytes against the
 * manifest's length and SHA-256. Any malformed field, bad response or size overrun ends in an
 * exception, never in a partial result.
 */
package com.personal.englishcoach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class Release {
    static final String SITE = "https://voice-coach.example"; final int code; final long bytes; final String version, hash, notes;
    /**
     * `getInt`, `getString` and `getLong` throw when a field is missing. Only notes is optional
     * and defaults to empty.
     */
    Release(String text) throws Exception { JSONObject j = new JSONObject(text); code = j.getInt("versionCode"); version = j.getString("versionName");
        bytes = j.getLong("bytes"); hash = j.getString("sha256"); notes = j.optString("notes", "");
        // Rejects a code below 1, a version not shaped like 1.2.3, a size outside 10000 to
        // 24,000,000 bytes, a hash that is not 64 lowercase hex characters, or notes over 900
        // characters.
        if (code < 1 || !version.matches("[0-9]+[.][0-9]+[.][0-9]+") || bytes < 10000 || bytes > 24_000_000 ||
                !hash.matches("[a-f0-9]{64}") || notes.length() > 900) throw new IOException(); }
    static String digest(byte[] data) throws Exception { StringBuilder b = new StringBuilder();
        // `v & 255` makes the byte unsigned, so -1 prints as "ff". The lowercase output matches
        // the hash pattern checked above.
        for (byte v : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format(Locale.ROOT, "%02x", v & 255));
        return b.toString(); }
    static byte[] fetch(String path, int limit) throws Exception {
        // Redirects are disabled, so a 3xx answer is not successful and throws.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false).build();
        try (Response response = client.newCall(new Request.Builder().url(SITE + path).cacheControl(CacheControl.FORCE_NETWORK).build()).execute()) {
            // An unknown length (-1) passes this check, so the read loop enforces the limit as
            // well.
            if (!response.isSuccessful() || response.body() == null || response.body().contentLength() > limit) throw new IOException();
            try (InputStream input = response.body().byteStream(); ByteArrayOutputStream stored = new ByteArrayOutputStream()) {
                byte[] part = new byte[16_384]; int read; while ((read = input.read(part)) != -1) {
                    // The limit is checked before writing: with limit 16384, 10000 bytes stored
                    // and 8000 more read, it throws.
                    if (stored.size() + read > limit) throw new IOException(); stored.write(part, 0, read); }
                return stored.toByteArray(); } } }
    static Release latest() throws Exception { return new Release(new String(fetch("/latest.json", 16_384), "UTF-8")); }
    String apk() { return "/EnglishVoiceCoach-" + version + ".apk"; }
    /**
     * The length is compared first, so the hash is computed only for data of the expected size.
     */
    boolean valid(byte[] data) throws Exception { return data.length == bytes && hash.equals(digest(data)); } }
