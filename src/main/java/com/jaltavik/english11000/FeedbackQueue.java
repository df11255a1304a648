/*
 * Persists feedback items in a queue directory under internal storage and schedules their
 * background upload. Each item shares one id across id.json for metadata, id.m4a for optional
 * audio and id.img for an optional screenshot. enqueue copies drafts from the cache draft folder,
 * trims the oldest items so the queue stays within its cap, writes the metadata last, and
 * schedules a persisted JobScheduler job for FeedbackUploadJobService. Listing returns items
 * oldest first, and the companion-file helpers derive attachment names from a metadata file so
 * deleteItem removes all three. The methods that change or list the queue are synchronized on the
 * class.
 */
package com.jaltavik.english11000;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class FeedbackQueue {
    private static final String DIR = "feedback_queue";
    /**
     * Fixed job id, so scheduling again replaces the pending upload job instead of adding another.
     */
    public static final int JOB_ID = 11001;
    private static final int MAX_PENDING = 30;

    private FeedbackQueue() {}

    public static File queueDir(Context context) {
        File dir = new File(context.getFilesDir(), DIR);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Drafts live in the cache directory; the random UUID keeps successive recordings from
     * overwriting each other.
     */
    public static File newDraftFile(Context context) {
        File dir = new File(context.getCacheDir(), "feedback_drafts");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "feedback_" + UUID.randomUUID() + ".m4a");
    }

    public static File newScreenshotDraft(Context context) {
        File dir = new File(context.getCacheDir(), "feedback_drafts");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "screenshot_" + UUID.randomUUID() + ".img");
    }

    /**
     * An item needs at least one of non-empty audio, a non-empty screenshot or a non-blank
     * message, otherwise IOException is thrown.
     */
    public static synchronized String enqueue(Context context, File audioFile, File screenshot, JSONObject metadata) throws Exception {
        boolean hasAudio = audioFile != null && audioFile.exists() && audioFile.length() > 0;
        boolean hasImage = screenshot != null && screenshot.exists() && screenshot.length() > 0;
        String comment = metadata.optString("message", "").trim();
        if (!hasAudio && !hasImage && comment.isEmpty()) {
            throw new IOException("Empty feedback");
        }
        File dir = queueDir(context);
        // Trimming happens before the new item is written, so the queue holds at most MAX_PENDING
        // items afterwards.
        trimOldestIfNeeded(dir);
        // A caller-supplied feedback_id is reused, so enqueuing the same id again overwrites that
        // item's files; otherwise a random UUID is generated and written back into the metadata.
        String id = metadata.optString("feedback_id", UUID.randomUUID().toString());
        metadata.put("feedback_id", id);
        File json = new File(dir, id + ".json");
        if (hasAudio) copy(audioFile, new File(dir, id + ".m4a"));
        if (hasImage) copy(screenshot, new File(dir, id + ".img"));
        // Metadata is written after the attachments, so once the .json file exists its attachments
        // have already been copied.
        writeText(json, metadata.toString());
        scheduleUpload(context);
        return id;
    }

    public static synchronized String enqueue(Context context, File audioFile, JSONObject metadata) throws Exception {
        return enqueue(context, audioFile, null, metadata);
    }

    public static synchronized List<File> metadataFiles(Context context) {
        File dir = queueDir(context);
        // Only .json files mark items, so attachments without metadata are never listed.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return new ArrayList<>(Arrays.asList(files));
    }

    public static File audioForMetadata(File metadata) {
        String name = metadata.getName();
        // Strips the five characters of ".json", e.g. "abc.json" gives "abc.m4a"; the name must
        // end in ".json".
        return new File(metadata.getParentFile(), name.substring(0, name.length() - 5) + ".m4a");
    }

    public static File screenshotForMetadata(File metadata) {
        String name = metadata.getName();
        return new File(metadata.getParentFile(), name.substring(0, name.length() - 5) + ".img");
    }

    public static JSONObject readMetadata(File metadata) throws Exception {
        return new JSONObject(readText(metadata));
    }

    public static synchronized void deleteItem(File metadata) {
        if (metadata == null) return;
        File audio = audioForMetadata(metadata);
        File screenshot = screenshotForMetadata(metadata);
        // Deletes are best-effort; their results are ignored.
        if (audio.exists()) audio.delete();
        if (screenshot.exists()) screenshot.delete();
        if (metadata.exists()) metadata.delete();
    }

    public static int pendingCount(Context context) {
        return metadataFiles(context).size();
    }

    public static void scheduleUpload(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A missing scheduler or any scheduling error is swallowed; queued files stay on disk
            // and the next enqueue schedules again.
            if (scheduler == null) return;
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, FeedbackUploadJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            scheduler.schedule(job);
        } catch (Exception ignored) { }
    }

    private static void trimOldestIfNeeded(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null || files.length < MAX_PENDING) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Example: 30 items remove 30 - 29 = 1, leaving 29 plus the new one; 35 items remove 6.
        int removeCount = files.length - (MAX_PENDING - 1);
        for (int i = 0; i < removeCount; i++) deleteItem(files[i]);
    }

    public static void copy(File source, File target) throws IOException {
        // The target is overwritten if it exists.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }

    private static void writeText(File file, String text) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    private static String readText(File file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[4096];
            int n;
            while ((n = in.read(data)) != -1) buffer.write(data, 0, n);
        }
        // Decodes as UTF-8, matching writeText.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
