/*
 * Drains the feedback queue in the background when the system starts this job. A worker thread
 * sends each queued item as one multipart POST of its metadata fields plus optional voice and
 * screenshot files, deleting it only once the server accepts it. A failure or stop request ends
 * the run with the remaining items still queued, and the scheduler is then told, on the main
 * thread, to reschedule.
 */
package com.jaltavik.english11000;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class FeedbackUploadJobService extends JobService {
    /**
     * Written by onStopJob on the main thread and read by the worker, and checked only between
     * items, so an upload already under way runs to its end.
     */
    private volatile boolean cancelled = false;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true below means the job stays running until jobFinished is called with this
        // thread's result.
        new Thread(() -> {
            boolean ok = true;
            try {
                for (File metadata : FeedbackQueue.metadataFiles(this)) {
                    if (cancelled) {
                        ok = false;
                        break;
                    }
                    JSONObject data;
                    // A metadata file that cannot be read or parsed can never be sent, so its item
                    // is dropped and the run goes on with the next one.
                    try { data = FeedbackQueue.readMetadata(metadata); }
                    catch (Exception corrupt) { FeedbackQueue.deleteItem(metadata); continue; }
                    File audio = FeedbackQueue.audioForMetadata(metadata);
                    File screenshot = FeedbackQueue.screenshotForMetadata(metadata);
                    // The token is fetched, blocking, before every item.
                    String token = BackendSession.ensureBlocking(this, new LearningAnalytics(this));
                    // Missing attachment files are simply left out; a failed upload stops the
                    // loop, so this item and later ones wait for the next run.
                    if (!upload(audio.exists() ? audio : null, screenshot.exists() ? screenshot : null, data, token)) {
                        ok = false;
                        break;
                    }
                    // Deleting only after success keeps the item if the process dies mid-send.
                    FeedbackQueue.deleteItem(metadata);
                }
            } catch (Exception ignored) {
                // Any other exception, such as a failed token fetch, fails the whole run and asks
                // for a reschedule.
                ok = false;
            }
            boolean result = ok;
            // needsReschedule is the inverse of ok, so only a full drain ends without a retry.
            new Handler(Looper.getMainLooper()).post(() -> jobFinished(params, !result));
        }, "feedback-uploader").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        cancelled = true;
        return true;
    }

    private boolean upload(File audio, File screenshot, JSONObject metadata, String token) {
        HttpURLConnection connection = null;
        try {
            // A random boundary keeps the separator from occurring by chance in the text or file
            // bytes.
            String boundary = "----English11000" + UUID.randomUUID().toString().replace("-", "");
            String installationId = metadata.optString("installation_id", "");
            // The id is appended with an ampersand, so the configured URL is expected to hold a
            // query string already.
            URL url = new URL(AppWebConfig.FEEDBACK_UPLOAD_URL + "&installation_id=" + URLEncoder.encode(installationId, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Install-Token", token);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()))) {
                Iterator<String> keys = metadata.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Non-string values go through String.valueOf, so a JSON null is sent as the
                    // text null.
                    field(output, boundary, key, String.valueOf(metadata.opt(key)));
                }
                if (audio != null) file(output, boundary, "voice", "feedback.m4a", "audio/mp4", audio);
                if (screenshot != null) file(output, boundary, "screenshot", "screenshot.img", "application/octet-stream", screenshot);
                output.writeBytes("--" + boundary + "--\r\n");
                output.flush();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) return false;
            String body = readAll(connection.getInputStream());
            // An empty 2xx body counts as delivered.
            if (body == null || body.trim().isEmpty()) return true;
            try {
                // Only an explicit success of false fails; an absent flag defaults to true, so {}
                // returns true.
                return new JSONObject(body).optBoolean("success", true);
            } catch (Exception ex) {
                // A successful reply that isn't JSON still counts as delivered.
                return true;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void field(DataOutputStream output, String boundary, String name, String value) throws IOException {
        output.writeBytes("--" + boundary + "\r\n");
        // Quotes are stripped so the name cannot end the quoted value early; writeBytes keeps only
        // each char's low byte, so header text must be ASCII, while the value is written as UTF-8.
        output.writeBytes("Content-Disposition: form-data; name=\"" + name.replace("\"", "") + "\"\r\n\r\n");
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.writeBytes("\r\n");
    }

    private void file(DataOutputStream output, String boundary, String field, String filename, String type, File file) throws IOException {
        output.writeBytes("--" + boundary + "\r\n");
        output.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename + "\"\r\n");
        output.writeBytes("Content-Type: " + type + "\r\n\r\n");
        // Copied in 8 KB chunks rather than loaded whole.
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
        output.writeBytes("\r\n");
    }

    private String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        // Decodes the whole reply as UTF-8.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
