/*
 * Gives read-only access to a bundled SQLite asset of word senses for Word Mode. open copies the
 * asset into no-backup storage when needed and opens it read-only. It accepts the database only if
 * its metadata table holds the exact expected values. find then looks up one sense by sentence,
 * token position, surface form and a SHA-256 of the surrounding context, and the caller must close
 * the store.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class WordModeStore implements Closeable {
    static final String ASSET = "wordmode_v81_approved.sqlite";

    /**
     * One row from senses: meaning_fa, role_fa and ipa_sentence, in that order.
     */
    static final class Sense {
        final String meaning;
        final String role;
        final String sentenceIpa;

        Sense(String meaning, String role, String sentenceIpa) {
            this.meaning = meaning;
            this.role = role;
            this.sentenceIpa = sentenceIpa;
        }
    }

    private final SQLiteDatabase db;

    /**
     * Instances come only from open, after the metadata gate has passed.
     */
    private WordModeStore(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns null only when the asset is not bundled; an unreadable asset, a failed copy or a
     * failed gate throws IllegalStateException.
     */
    static WordModeStore open(Context context) {
        final InputStream in;
        try {
            in = context.getAssets().open(ASSET);
        } catch (FileNotFoundException e) {
            // No bundled asset: Word Mode data is unavailable.
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("wordmode_v81_asset_unreadable", e);
        }
        File dir = context.getNoBackupFilesDir();
        File db = new File(dir, ASSET);
        File tmp = new File(dir, ASSET + ".new");
        SharedPreferences prefs = context.getSharedPreferences("wordmode_v81_asset", Context.MODE_PRIVATE);
        try (InputStream asset = in) {
            // Re-copy the asset when missing or written by another app version.
            if (!db.isFile() || prefs.getInt("apk_version", -1) != BuildConfig.VERSION_CODE) {
                // The copy goes to a .new file first and replaces the old database only after it
                // completed, so an interrupted copy never sits under the real name.
                try (OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = asset.read(buffer)) != -1) out.write(buffer, 0, n);
                    out.flush();
                }
                if (db.exists() && !db.delete()) throw new IOException("old_asset_delete_failed");
                if (!tmp.renameTo(db)) throw new IOException("asset_swap_failed");
                // The version is stored only after the swap succeeded, so a failed copy is retried
                // on the next open.
                prefs.edit().putInt("apk_version", BuildConfig.VERSION_CODE).apply();
            }
            SQLiteDatabase opened = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            try {
                String occurrences = meta(opened, "occurrences");
                String approvedGroups = meta(opened, "approved_groups");
                String groups = meta(opened, "groups");
                // Approved when approved_groups equals groups.
                boolean allGroupsApproved = groups != null && groups.equals(approvedGroups);
                // Alternatively accept only the exact internally reviewed 1898/0/1898 asset.
                boolean acceptedInternalEvidence =
                        "1898".equals(groups) && "0".equals(approvedGroups)
                        && "DELEGATED_MODEL_ASSISTED_INTERNAL_QA".equals(
                                meta(opened, "approval_basis"))
                        && "1898".equals(meta(opened, "accepted_groups"))
                        && "NOT_PERFORMED".equals(meta(opened, "independent_review"))
                        && "ACCEPTED_FOR_SIGNED_DIRECT_RELEASE_CANDIDATE".equals(
                                meta(opened, "quality_acceptance_status"))
                        && "ced6f7f9a289ecbbfe71201c427b65db554b075bbb1982d8d96dcfe79674a176".equals(
                                meta(opened, "accepted_senses_sha256"));
                // Besides one of the two approval paths, schema, release_ready, occurrences,
                // groups and source_sha256 must equal these fixed strings; a missing key reads as
                // null and fails.
                if (!"81".equals(meta(opened, "schema")) || !"true".equals(meta(opened, "release_ready"))
                        || !"85483".equals(occurrences)
                        || !"1898".equals(groups)
                        || (!allGroupsApproved && !acceptedInternalEvidence)
                        || !"88f3615fa5429f37c3c727ca198ec0970135ac2eeb18ac2e398b0e3b8b331d97"
                        .equals(meta(opened, "source_sha256"))) {
                    throw new IOException("accepted release asset gate not satisfied");
                }
                return new WordModeStore(opened);
            } catch (Exception e) {
                // Closes the database before rethrowing so a rejected asset leaves no open handle.
                opened.close();
                throw e;
            }
        } catch (Exception e) {
            throw new IllegalStateException("invalid_wordmode_v81_reviewed_asset", e);
        } finally {
            // Removes any partial .new copy left by a failed write.
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * Returns the value stored for key in metadata, or null when there is no row.
     */
    private static String meta(SQLiteDatabase db, String key) {
        try (Cursor c = db.rawQuery("SELECT v FROM metadata WHERE k=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Hashes the trimmed left and right context joined by a newline, with null counting as empty,
     * so " the" and null hash the text "the\n"; returns 64 lowercase hex digits.
     */
    private static String sha256(String left, String right) {
        try {
            String key = (left == null ? "" : left.trim()) + "\n" + (right == null ? "" : right.trim());
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("wordmode_context_hash_unavailable", e);
        }
    }

    Sense find(int sentenceId, int tokenIndex, String surface,
               String leftContext, String rightContext) {
        // An id outside 1..11000 or a negative token index returns null without a query.
        if (sentenceId < 1 || sentenceId > 11000 || tokenIndex < 0) return null;
        // The surface is lowercased and its curly apostrophes made straight, but unlike the
        // context strings it is not trimmed.
        String normalizedSurface = surface == null ? ""
                : surface.toLowerCase(Locale.US).replace('\u2019', '\'');
        String contextHash = sha256(leftContext, rightContext);
        try (Cursor c = db.rawQuery("SELECT meaning_fa,role_fa,ipa_sentence FROM senses "
                        + "WHERE sentence_id=? AND token_index=? AND surface=? AND context_sha256=?",
                new String[]{String.valueOf(sentenceId), String.valueOf(tokenIndex),
                        normalizedSurface, contextHash})) {
            if (!c.moveToFirst()) return null;
            // First match on sentence, position, surface and context digest.
            return new Sense(c.getString(0), c.getString(1), c.getString(2));
        }
    }

    @Override
    public void close() {
        // Closes the read-only database; find cannot be used after this.
        db.close();
    }
}
