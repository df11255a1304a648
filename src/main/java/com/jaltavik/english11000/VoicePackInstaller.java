/*
 * Installs a downloaded paid voice pack in a fixed order. It checks the pack id and lesson range,
 * the user's plan, that the lesson text is already installed and that the zip has the expected
 * SHA-256. It then unpacks the zip into a
 * cache staging folder and checks the manifest against the staged clips and the installed text.
 * Last, it swaps each lesson folder into recorded_audio. install is the only entry point, and each
 * step throws on the first problem, so nothing reaches recorded_audio unless staging and
 * verification both passed. The staging folder is wiped before use and deleted afterwards, even on
 * failure.
 */
package com.jaltavik.english11000;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoicePackInstaller {
    /**
     * Per-clip cap of 1 MiB, checked against the bytes actually decompressed, not the size the zip
     * entry claims.
     */
    private static final long MAX_AUDIO_BYTES = 1024L * 1024L;
    /**
     * Cap of 2 MiB on the manifest entry; readAll also uses it as the limit for any manifest or
     * lesson text it reads.
     */
    private static final long MAX_MANIFEST_BYTES = 2L * 1024L * 1024L;
    /**
     * Cap of 160 MiB on decompressed bytes summed across all entries, checked together with the
     * per-entry caps.
     */
    private static final long MAX_TOTAL_BYTES = 160L * 1024L * 1024L;
    /**
     * 1000 clips plus manifest.json; stageZip needs exactly this many distinct non-directory
     * entries.
     */
    private static final int MAX_ENTRIES = 1001;

    private VoicePackInstaller() {}

    static void install(Context context, File zip, String expectedPack,
                        int expectedVersion, String expectedSha) throws Exception {
        // Built before anything else, so a bad server identity fails with IllegalArgumentException
        // before any file work. A bad identity is a bad id, a version outside 1..1,000,000, or a
        // sha that is not 64 hex digits. The result is written into every installed lesson folder.
        String expectedMarker = VoicePackPolicy.verifiedMarker(
                expectedPack, expectedVersion, expectedSha);
        if (expectedPack == null || !expectedPack.matches("voice_[0-9]{3}_[0-9]{3}")) {
            throw new IOException("invalid_voice_pack_id");
        }
        // Characters 6-8 and 10-12 are the two three-digit numbers after "voice_"; for
        // "voice_071_080", start is 71 and end is 80.
        int start = Integer.parseInt(expectedPack.substring(6, 9));
        int end = Integer.parseInt(expectedPack.substring(10, 13));
        // Only ten-lesson packs aligned at 11, 21, ... 211 pass, e.g. 71..80; a range such as
        // 061..075 or 001..010 is rejected.
        if (start < 11 || end > 220 || start % 10 != 1 || end != start + 9) {
            throw new IOException("bad_voice_pack_range");
        }
        String plan = EntitlementManager.currentPlan(context);
        // Checking only the end lesson is enough because the range is contiguous and starts above
        // the free lessons; a silver plan (last lesson 80) reaches up to voice_071_080.
        if (!VoicePackPolicy.canDownloadPaidLesson(plan, end)) {
            throw new SecurityException("verified_voice_entitlement_missing");
        }
        // Clips are later compared with the installed lesson text, so every lesson in the range
        // must already be present.
        for (int lesson = start; lesson <= end; lesson++) {
            if (!ContentPackManager.isLessonAvailable(context, lesson)) {
                throw new IOException("text_content_must_be_installed_first");
            }
        }
        // The archive itself must still carry the digest that the marker will name, so a file
        // changed after the download's check is refused.
        if (!sha256(zip).equalsIgnoreCase(expectedSha)) throw new IOException("voice_archive_sha_mismatch");
        File staging = new File(context.getCacheDir(), "e11_voice_stage_" + expectedPack);
        // Clears leftovers from an interrupted earlier run so stale clips cannot be counted as
        // part of this pack.
        deleteTree(staging);
        if (!staging.mkdirs()) throw new IOException("cannot_create_voice_staging");
        try {
            // Order matters: verifyManifest reads the files stageZip wrote, and
            // installLessonsAtomically moves only folders that passed verification.
            String manifestText = stageZip(zip, staging, start, end);
            verifyManifest(context, staging, manifestText, expectedPack, start, end, expectedVersion);
            installLessonsAtomically(context, staging, expectedMarker, start, end);
        } finally {
            deleteTree(staging);
        }
    }

    /**
     * Extracts every entry into staging and returns the manifest text. Only manifest.json and clip
     * paths matching the fixed lessonNNN/L.._S.._VOICE.ogg pattern are accepted, so no entry name
     * can point outside staging. Each clip's lesson must lie in start..end.
     */
    private static String stageZip(File zip, File staging, int start, int end) throws Exception {
        String manifest = null;
        long total = 0;
        HashSet<String> seen = new HashSet<>();
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Directory entries are skipped and not counted; clip folders are created from the
                // file paths instead.
                if (entry.isDirectory()) { zin.closeEntry(); continue; }
                String name = entry.getName();
                // A repeated name makes add return false; the size test stops a zip with more than
                // 1001 files before it is fully extracted.
                if (!seen.add(name) || seen.size() > MAX_ENTRIES) {
                    throw new IOException("duplicate_or_excessive_voice_files");
                }
                boolean isManifest = "manifest.json".equals(name);
                if (!isManifest && !name.matches("lesson[0-9]{3}/L[0-9]{2,3}_S[0-9]{2}_(ELLI|MORY)[.]ogg")) {
                    throw new IOException("unsafe_voice_pack_path");
                }
                File out = new File(staging, isManifest ? "manifest.json" : name);
                if (!isManifest) {
                    // The regex guarantees "lesson" plus three digits before the slash, so
                    // "lesson057/L57_S03_ELLI.ogg" parses to 57.
                    int lesson = Integer.parseInt(name.substring("lesson".length(), name.indexOf('/')));
                    if (lesson < start || lesson > end) throw new IOException("wrong_voice_pack_lesson");
                    if (!out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
                        throw new IOException("cannot_create_voice_directory");
                    }
                }
                long written = 0;
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    // The running counts are checked after each read and before that chunk is
                    // written, so no bytes past a cap ever reach disk.
                    while ((count = zin.read(buffer)) != -1) {
                        written += count; total += count;
                        long limit = isManifest ? MAX_MANIFEST_BYTES : MAX_AUDIO_BYTES;
                        if (written > limit || total > MAX_TOTAL_BYTES) throw new IOException("voice_pack_too_large");
                        output.write(buffer, 0, count);
                    }
                }
                // Clips under 1000 bytes are rejected; the manifest has no lower bound.
                if (!isManifest && written < 1_000) throw new IOException("voice_clip_too_small");
                // The manifest is read back from its staged copy.
                if (isManifest) manifest = new String(readAll(out), StandardCharsets.UTF_8);
                zin.closeEntry();
            }
        }
        // seen holds only distinct names, at most one of them manifest.json, so a size of 1001
        // with a manifest means exactly 1000 clips.
        if (seen.size() != MAX_ENTRIES || manifest == null) {
            throw new IOException("expected_1000_clips_and_manifest");
        }
        return manifest;
    }

    /**
     * Cross-checks the manifest against the request, the staged clips and the installed lesson
     * text. Each entry must name a lesson in range, a sentence from 1 to 50 and the voice ELLI or
     * MORY. It must use the exact file name built from those, repeat the lesson's stored English
     * sentence, and match a staged Ogg file by SHA-256.
     */
    private static void verifyManifest(Context context, File staging, String manifestText,
                                       String expectedPack, int start, int end,
                                       int expectedVersion) throws Exception {
        JSONObject root = new JSONObject(manifestText);
        // qa_only defaults to true, so a manifest that omits it is rejected; status must be
        // exactly APPROVED.
        if (root.getInt("schema") != 1 || !expectedPack.equals(root.getString("pack"))
                || root.optInt("version", -1) != expectedVersion
                || root.optBoolean("qa_only", true)
                || !"APPROVED".equals(root.optString("status", ""))) {
            throw new IOException("invalid_voice_manifest");
        }
        JSONArray entries = root.getJSONArray("entries");
        // 10 lessons x 50 sentences x 2 voices.
        if (entries.length() != 1000) throw new IOException("incomplete_voice_pack");
        Set<String> seen = new HashSet<>();
        HashMap<Integer, JSONArray> lessons = new HashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            int lesson = entry.getInt("lesson");
            int sentence = entry.getInt("sentence");
            String voice = entry.getString("voice");
            if (lesson < start || lesson > end || sentence < 1 || sentence > VoicePackPolicy.SENTENCES_PER_LESSON
                    || (!"ELLI".equals(voice) && !"MORY".equals(voice))) {
                throw new IOException("unexpected_voice_entry");
            }
            // Lesson 57, sentence 3, ELLI gives "lesson057/L57_S03_ELLI.ogg"; the manifest's file
            // field must match this exactly.
            String file = String.format(Locale.US, "lesson%03d/L%02d_S%02d_%s.ogg",
                    lesson, lesson, sentence, voice);
            if (!file.equals(entry.getString("file")) || !seen.add(file)) {
                throw new IOException("invalid_or_duplicate_voice_name");
            }
            JSONArray lessonEntries = lessons.get(lesson);
            if (lessonEntries == null) {
                // Each lesson's text is loaded once and cached in lessons, so a lesson's 100
                // entries share one read.
                try (InputStream raw = ContentPackManager.openLesson(context, lesson)) {
                    lessonEntries = new JSONArray(new String(readAll(raw), StandardCharsets.UTF_8));
                }
                if (lessonEntries.length() != VoicePackPolicy.SENTENCES_PER_LESSON) throw new IOException("mismatching_text_lesson");
                lessons.put(lesson, lessonEntries);
            }
            // Sentence numbers are 1-based, so sentence 1 is element 0 of the lesson array.
            if (!lessonEntries.getJSONObject(sentence - 1).getString("en").equals(entry.getString("text"))) {
                throw new IOException("voice_text_mismatch");
            }
            File audio = new File(staging, file);
            // Hex case is ignored because sha256 returns lowercase digits.
            if (!audio.isFile() || !sha256(audio).equalsIgnoreCase(entry.getString("sha256"))) {
                throw new IOException("voice_digest_failed");
            }
            try (InputStream input = new FileInputStream(audio)) {
                byte[] header = new byte[4];
                // An Ogg stream starts with the four bytes OggS; a file that yields fewer than
                // four bytes also fails.
                if (input.read(header) != 4 || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
                    throw new IOException("voice_not_ogg");
                }
            }
        }
        if (seen.size() != 1000) throw new IOException("missing_voice_files");
        // Each lesson folder must hold exactly 100 files, its 50 sentences in both voices.
        for (int lesson = start; lesson <= end; lesson++) {
            File[] files = new File(staging, String.format(Locale.US, "lesson%03d", lesson)).listFiles();
            if (files == null || files.length != 100) throw new IOException("incomplete_lesson_audio");
        }
    }

    /**
     * Moves each verified lesson folder from staging into filesDir/recorded_audio, one lesson at a
     * time. An existing copy is renamed to lessonNNN.bak first and put back if the move fails.
     * Lessons moved earlier in the loop stay in place if a later lesson throws.
     */
    private static void installLessonsAtomically(Context context, File staging,
                                                 String expectedMarker,
                                                 int start, int end) throws Exception {
        File root = new File(context.getFilesDir(), "recorded_audio");
        if (!root.exists() && !root.mkdirs()) throw new IOException("cannot_create_audio_folder");
        for (int lesson = start; lesson <= end; lesson++) {
            String name = String.format(Locale.US, "lesson%03d", lesson);
            File source = new File(staging, name);
            File dest = new File(root, name), backup = new File(root, name + ".bak");
            // Removes a backup left by an interrupted earlier install so the name is free for the
            // rename below.
            deleteTree(backup);
            // The marker is written into the staged folder before the move so it arrives together
            // with the clips; it holds the verifiedMarker string plus a newline.
            try (OutputStream marker = new FileOutputStream(new File(source, "pack_verified.marker"))) {
                marker.write((expectedMarker + "\n").getBytes(StandardCharsets.UTF_8));
            }
            boolean hadOldLesson = dest.exists();
            if (hadOldLesson && !dest.renameTo(backup)) throw new IOException("cannot_backup_existing_lesson");
            if (!source.renameTo(dest)) {
                // Puts the previous lesson back under its own name before reporting the failure.
                if (hadOldLesson) backup.renameTo(dest);
                throw new IOException("cannot_install_verified_lesson");
            }
            if (hadOldLesson) deleteTree(backup);
        }
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex digits.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xff));
        return hex.toString();
    }
    private static byte[] readAll(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return readAll(input); }
    }
    /**
     * Reads the whole stream into memory and fails once more than 2 MiB has been collected; used
     * for the manifest and for lesson text.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) { out.write(buffer, 0, count); if (out.size() > MAX_MANIFEST_BYTES) throw new IOException("text_or_manifest_too_large"); }
        return out.toByteArray();
    }
    /**
     * Deletes children depth first so each directory is empty before its own delete; a null or
     * missing target is ignored, and delete failures are not reported.
     */
    private static void deleteTree(File target) {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) { File[] children = target.listFiles(); if (children != null) for (File c : children) deleteTree(c); }
        target.delete();
    }
}
