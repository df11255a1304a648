/*
 * Fetches, checks and installs three reward content packs (text and audio for lessons 11–24) and
 * tracks whether each one is unlocked, only while the app is free or not activated. syncInternal
 * posts a status request, optionally submits stored claims with remember's ids, reads the allowed
 * sentence limit and installs each stage that limit covers, in order. install downloads both zips,
 * extracts, verifies, swaps the directory into place and acknowledges it. Shared preferences hold
 * the key, claims, acknowledgements and health status, and callers read that status. The two
 * atomics keep one manual check running at a time and limit automatic checks to one a minute.
 */
package com.jaltavik.english11000;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Exact-SHA reward-pack checkout/download. */
final class ChallengeRewardContent {
    /**
     * Preference file holding the install key, claim_/settled_ entries, ack_ hashes and the
     * health_* values the UI reads.
     */
    private static final String PREF = "challenge_reward_v3";
    /**
     * Each request appends its task name, such as status, claim, ack or pack, to this prefix.
     */
    private static final String API = AppWebConfig.BASE_URL + "/index.php?" + "option=com_english11000&task=reward.";
    /**
     * Stage numbers; position i in STAGE, FIRST and LAST describes one pack, so stage 14 covers
     * lessons 15–18.
     */
    private static final int[] STAGE = {7, 14, 21};
    private static final int[] FIRST = {11,15,19};
    private static final int[] LAST = {14,18,24};
    /**
     * True while a checkNow thread runs; a second call returns at once instead of starting another
     * thread.
     */
    private static final AtomicBoolean manualRunning = new AtomicBoolean(false);
    /**
     * elapsedRealtime of the last automatic check; zero means none has run since the process
     * started.
     */
    private static final AtomicLong lastAutoCheck = new AtomicLong(0L);
    private ChallengeRewardContent() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    private static File root(Context c) { return new File(c.getFilesDir(), "challenge_reward_content_v3"); }
    /**
     * s is a stage index 0–2, not a stage number, so dir(c,1) is stage_14.
     */
    private static File dir(Context c, int s) { return new File(root(c), "stage_" + STAGE[s]); }
    /**
     * Maps a stage number to its index, returning -1 for any number not in STAGE.
     */
    private static int index(int stage) { for(int i=0;i<3;i++) if(STAGE[i]==stage) return i; return -1; }
    /**
     * Returns -1 for lessons outside 11–24, so callers must check availability first.
     */
    private static int lessonIndex(int lesson){ for(int i=0;i<3;i++) if(lesson>=FIRST[i] && lesson<=LAST[i]) return i; return -1; }
    private static String lessonFileName(int lesson){ return String.format(Locale.US,"lesson%03d.json",lesson); }
    private static String audioFileName(int lesson,int sentence,String voice){ return String.format(Locale.US,"lesson%03d/L%02d_S%02d_%s.ogg",lesson,lesson,sentence,voice); }

    /**
     * A stage counts as installed only if its marker exists and every lesson in its range has a
     * text file and an audio folder. File contents are not rechecked here.
     */
    private static boolean ready(Context c, int s) {
        File d=dir(c,s);
        if(!new File(d,"verified.marker").isFile()) return false;
        for(int lesson=FIRST[s];lesson<=LAST[s];lesson++){
            if(!new File(d,"text/"+lessonFileName(lesson)).isFile()) return false;
            if(!new File(d,String.format(Locale.US,"audio/lesson%03d",lesson)).isDirectory()) return false;
        }
        return true;
    }
    /**
     * Stages unlock strictly in order: the loop stops at the first stage not ready. If stages 7
     * and 14 are ready but 21 is not, the result is 18, and it is 10 when none is ready.
     */
    static int maxLesson(Context c) { int m=10; for(int s=0;s<3;s++){ if(!ready(c,s)) break; m=LAST[s]; } return m; }
    static boolean isAvailable(Context c,int lesson){ return lesson>=11 && lesson<=maxLesson(c); }
    /**
     * Returns null for a locked lesson, so callers must handle that before opening the file.
     */
    static File textFile(Context c,int lesson){ if(!isAvailable(c,lesson)) return null; return new File(dir(c,lessonIndex(lesson)),"text/"+lessonFileName(lesson)); }
    static File audioFile(Context c,int lesson,int sentence,String voice){ if(!isAvailable(c,lesson)) return null; return new File(dir(c,lessonIndex(lesson)),"audio/"+audioFileName(lesson,sentence,voice)); }
    static boolean free(Context c) { return !ActivationManager.isActivated(c) || "free".equals(EntitlementManager.currentPlan(c)); }

    /**
     * Records a local claim for a later sync. It is ignored unless the app is free, the stage is
     * known and the id matches the pattern. A lower or equal stage than one already claimed or
     * settled is dropped, and the sync scheduler runs only after a successful commit.
     */
    static void remember(Context c, String id, int stage) {
        if(!free(c) || index(stage)<0 || id==null || !id.matches("(?:[a-fA-F0-9-]{36}|legacy-[0-9]{1,15}-[0-9]{1,8})")) return;
        SharedPreferences p=prefs(c); String key="claim_"+id;
        if(p.getInt("settled_"+id,0)>=stage || p.getInt(key,0)>=stage) return;
        if(p.edit().putInt(key,stage).commit()) AnalyticsSyncScheduler.schedule(c);
    }

    private static String hex(byte[] b){ StringBuilder s=new StringBuilder(); for(byte x:b) s.append(String.format(Locale.US,"%02x",x&255)); return s.toString(); }
    /**
     * Returns the stored install key, or makes one from 32 random bytes, which gives 64 hex
     * characters. An unreadable stored value is replaced, and a failed commit throws, so no key is
     * used unless it was saved.
     */
    private static String key(Context c) throws Exception {
        SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE); String k=p.getString("key",""); if(k.matches("[a-f0-9]{64}")) return k;
        byte[] b=new byte[32]; new SecureRandom().nextBytes(b); k=hex(b); if(!p.edit().putString("key",k).commit()) throw new IOException("key_store"); return k;
    }
    private static String sha(File f) throws Exception {
        MessageDigest d=MessageDigest.getInstance("SHA-256");
        try(InputStream in=new FileInputStream(f)){ byte[] b=new byte[8192]; int n; while((n=in.read(b))!=-1) d.update(b,0,n); }
        return hex(d.digest());
    }
    /**
     * Reads the whole stream as UTF-8 and throws size_limit as soon as the total would pass max.
     * The stream is closed in every case.
     */
    private static String read(InputStream in,int max) throws Exception {
        try(InputStream input=in; ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] b=new byte[4096]; int n; while((n=input.read(b))!=-1){ if(out.size()+n>max) throw new IOException("size_limit"); out.write(b,0,n); } return new String(out.toByteArray(),StandardCharsets.UTF_8); }
    }
    private static String read(File f) throws Exception {
        return read(new FileInputStream(f),2*1024*1024);
    }
    private static JSONObject body(LearningAnalytics a) throws Exception {
        return new JSONObject().put("installation_id",a.installationId());
    }
    /**
     * The catalog entry's hash and size are checked before any request. The response must be 200
     * with the expected pack version and hash headers. The body is written out, throwing once it
     * passes the declared size, then both its byte count and its SHA-256 must match the catalog.
     */
    private static void download(LearningAnalytics a,int stage,String kind,JSONObject meta,File out,String token,String key) throws Exception {
        String hash=meta.getString("sha256"); long size=meta.getLong("bytes"); if(!hash.matches("[a-fA-F0-9]{64}")||size<=0||size>12*1024*1024) throw new IOException("catalog");
        HttpURLConnection conn=connect(API+"pack&format=raw&installation_id="+URLEncoder.encode(a.installationId(),"UTF-8")+"&stage="+stage+"&kind="+kind,token,key);
        try{
            if(conn.getResponseCode()!=200||!"1".equals(conn.getHeaderField("X-Pack-Version"))||!hash.equalsIgnoreCase(conn.getHeaderField("X-Content-SHA256"))) throw new IOException("pack_response");
            long count=0; byte[] b=new byte[16384];
            try(InputStream in=conn.getInputStream(); OutputStream o=new FileOutputStream(out)){int n;while((n=in.read(b))!=-1){count+=n;if(count>size)throw new IOException("oversize");o.write(b,0,n);}}
            if(count!=size) throw new IOException("size_mismatch");
            if(!hash.equalsIgnoreCase(sha(out))) throw new IOException("digest_mismatch");
        }finally{conn.disconnect();}
    }
    /**
     * Redirects are not followed, so a 3xx reply surfaces as a non-200 code, and both headers go
     * on every request.
     */
    private static HttpURLConnection connect(String url,String token,String key) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(45000); c.setRequestProperty("X-Install-Token",token); c.setRequestProperty("X-Reward-Key",key); return c; }
    private static JSONObject post(String method,JSONObject body,String token,String key) throws Exception {
        // Error bodies are read from the error stream for codes of 400 and up. Any non-200 code,
        // or a body without success true, becomes Rejected carrying the server's error text, which
        // syncInternal handles apart from transfer errors.
        HttpURLConnection c=connect(API+method+"&format=raw",token,key); try{ c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); try(OutputStream o=c.getOutputStream()){ o.write(body.toString().getBytes(StandardCharsets.UTF_8)); } int code=c.getResponseCode(); InputStream in=code>=400?c.getErrorStream():c.getInputStream(); if(in==null)throw new IOException("empty_response"); JSONObject j=new JSONObject(read(in,64*1024)); if(code!=200||!j.optBoolean("success",false))throw new Rejected(j.optString("error","rejected")); return j; } finally { c.disconnect(); }
    }

    private static void mkdir(File f) throws Exception { if(!f.isDirectory() && !f.mkdirs()) throw new IOException("mkdir"); }
    /**
     * Deletes depth-first and ignores failures, so callers that need the path gone must check it
     * themselves.
     */
    private static void delete(File f){ File[] c=f.listFiles(); if(c!=null) for(File x:c) delete(x); f.delete(); }
    /**
     * Builds the exact set of entry names a zip must hold. For stage index 0 (lessons 11–14) text
     * gives 4 lesson files plus the manifest, and audio gives 4×50×2=400 files plus the manifest.
     */
    private static Set<String> expected(int stage,boolean audio){ Set<String> out=new HashSet<>(); out.add("manifest.json"); for(int lesson=FIRST[stage];lesson<=LAST[stage];lesson++) if(audio) for(int s=1;s<=50;s++) for(String v:new String[]{"MORY","ELLI"}) out.add(audioFileName(lesson,s,v)); else out.add(lessonFileName(lesson)); return out; }
    private static void extract(File z,File dir,Set<String> expected) throws Exception {
        mkdir(dir); Set<String> seen=new HashSet<>(); long total=0;
        // Only names in the expected set are written, and each only once. Directory entries and
        // repeats fail. Each entry is capped at 2 MiB and the whole archive at 40 MiB.
        try(ZipInputStream zin=new ZipInputStream(new FileInputStream(z))){ ZipEntry e; while((e=zin.getNextEntry())!=null){ String name=e.getName(); if(e.isDirectory()||!expected.contains(name)||!seen.add(name)) throw new IOException("zip_entry"); File out=new File(dir,name); mkdir(out.getParentFile()); long per=0; try(OutputStream o=new FileOutputStream(out)){ byte[] b=new byte[8192]; int n; while((n=zin.read(b))!=-1){ per+=n; total+=n; if(per>2*1024*1024||total>40*1024*1024) throw new IOException("zip_limit"); o.write(b,0,n);} } zin.closeEntry(); }}
        // Fails when any expected entry is absent, since the loop only rejects extras.
        if(!seen.equals(expected)) throw new IOException("zip_incomplete");
    }
    /**
     * Checks both manifests against the stage, then each file's size and SHA-256. Each lesson must
     * have 50 non-empty en/fa pairs. Each audio entry's text must equal the matching en line, and
     * each audio file must start with a fixed four-byte signature.
     */
    private static void verify(int stage,File root) throws Exception {
        File text=new File(root,"text"), audio=new File(root,"audio"); JSONObject tm=new JSONObject(read(new File(text,"manifest.json"))), am=new JSONObject(read(new File(audio,"manifest.json")));
        int expectedSentences=(LAST[stage]-FIRST[stage]+1)*50;
        if(tm.getInt("schema")!=1||tm.getInt("version")!=1||!String.format(Locale.US,"reward_%02d",STAGE[stage]).equals(tm.getString("pack")) || tm.getInt("lessons_from")!=FIRST[stage] || tm.getInt("lessons_to")!=LAST[stage] || tm.getInt("sentence_count")!=expectedSentences || am.getInt("schema")!=1||am.getInt("version")!=1||!String.format(Locale.US,"voice_%03d_%03d",FIRST[stage],LAST[stage]).equals(am.getString("pack"))||am.optBoolean("qa_only",true)||!"APPROVED".equals(am.getString("status"))) throw new IOException("manifest");
        JSONArray tf=tm.getJSONArray("files"), ae=am.getJSONArray("entries");
        // For stage 14 (lessons 15–18): 200 sentences, so 4 text files and 400 audio entries, one
        // per sentence and voice.
        if(tf.length()!=expectedSentences/50 || ae.length()!=expectedSentences*2) throw new IOException("entry_count");
        Map<Integer,JSONArray> lines=new HashMap<>(); Set<String> seenText=new HashSet<>();
        // The count check together with the range and duplicate checks means every lesson in the
        // range gets an entry in lines, so the audio loop's lookup finds it.
        for(int i=0;i<tf.length();i++){ JSONObject e=tf.getJSONObject(i); int lesson=e.getInt("lesson"); String file=e.getString("file"); if(lesson<FIRST[stage]||lesson>LAST[stage]||!lessonFileName(lesson).equals(file)||!seenText.add(file)) throw new IOException("text_entry"); File f=new File(text,file); if(f.length()!=e.getLong("bytes")||!sha(f).equalsIgnoreCase(e.getString("sha256"))) throw new IOException("text_digest"); JSONArray arr=new JSONArray(read(f)); if(arr.length()!=50) throw new IOException("lesson_count"); for(int j=0;j<50;j++) if(arr.getJSONObject(j).getString("en").trim().isEmpty()||arr.getJSONObject(j).getString("fa").trim().isEmpty()) throw new IOException("empty_text"); lines.put(lesson,arr); }
        Set<String> seenAudio=new HashSet<>();
        for(int i=0;i<ae.length();i++){ JSONObject e=ae.getJSONObject(i); int lesson=e.getInt("lesson"), sentence=e.getInt("sentence"); String voice=e.getString("voice"), name=e.getString("file"); if(lesson<FIRST[stage]||lesson>LAST[stage]||sentence<1||sentence>50||!("MORY".equals(voice)||"ELLI".equals(voice))||!audioFileName(lesson,sentence,voice).equals(name)||!seenAudio.add(name)) throw new IOException("audio_entry"); JSONArray arr=lines.get(lesson); if(!arr.getJSONObject(sentence-1).getString("en").equals(e.getString("text"))) throw new IOException("audio_text"); File f=new File(audio,name); if(f.length()<1000||!sha(f).equalsIgnoreCase(e.getString("sha256"))) throw new IOException("audio_digest"); try(InputStream in=new FileInputStream(f)){ if(in.read()!=79||in.read()!=103||in.read()!=103||in.read()!=83) throw new IOException("ogg"); }}
    }
    /**
     * Tracking errors are swallowed so a failed analytics call never breaks an install or sync.
     */
    private static void event(LearningAnalytics a,String type,int stage,String result){ try{a.track(type,0,0,-1,new JSONObject().put("reward_stage",stage).put("policy_version",3).put("reward_result",result).put("challenge_event_key","reward:"+type+":"+stage+":"+result));}catch(Exception ignored){} }
    private static void ack(LearningAnalytics a,int stage,String kind,String hash,String token,String key) throws Exception {
        // The unlocked ack passes an empty hash, so no sha256 field is sent.
        JSONObject j=body(a).put("stage",stage).put("kind",kind); if(!hash.isEmpty()) j.put("sha256",hash); post("ack",j,token,key);
    }
    private static void install(Context c,LearningAnalytics a,int stage,JSONObject r,String token,String key) throws Exception {
        // The server must report exactly this stage's first and last lesson.
        int s=stage; JSONArray lessons=r.getJSONArray("lessons"); if(lessons.length()!=2||lessons.getInt(0)!=FIRST[s]||lessons.getInt(1)!=LAST[s]) throw new IOException("range");
        // accepted is the text hash and audio hash joined by a colon; it is written into the
        // marker and stored as the ack value.
        JSONObject t=r.getJSONObject("text"), v=r.getJSONObject("audio"); String th=t.getString("sha256"), vh=v.getString("sha256"), accepted=th+":"+vh;
        File live=dir(c,s), marker=new File(live,"verified.marker"), work=new File(root(c),"stage_"+STAGE[s]+".part"), old=new File(root(c),"stage_"+STAGE[s]+".old");
        // Recover from a crash between renaming the live directory to .old and
        // moving the verified replacement into place.
        if(!live.exists() && old.exists()) old.renameTo(live);
        // Download again unless the installed pack's marker matches the catalog hashes.
        if(!ready(c,s) || !accepted.equals(read(marker))) {
        // Clears any leftover work directory so files from an earlier failed attempt cannot pass
        // extraction or verification.
        delete(work); mkdir(work);
        try{
            // Health status moves through downloading_text, downloading_audio and verifying, so a
            // failure leaves the step it reached visible.
            File tz=new File(work,"text.zip"),vz=new File(work,"audio.zip"); health(c,"downloading_text",STAGE[s]); download(a,STAGE[s],"text",t,tz,token,key); health(c,"downloading_audio",STAGE[s]); download(a,STAGE[s],"audio",v,vz,token,key); health(c,"verifying",STAGE[s]); extract(tz,new File(work,"text"),expected(s,false)); extract(vz,new File(work,"audio"),expected(s,true)); verify(s,work);
            if(!tz.delete()||!vz.delete()) throw new IOException("cleanup");
            // The marker is written and synced last, after verification, so a working directory
            // with a marker always holds checked content.
            try(FileOutputStream f=new FileOutputStream(new File(work,"verified.marker"))){f.write((accepted).getBytes(StandardCharsets.UTF_8));f.getFD().sync();}
            // Order matters: move live aside, move work into place, and put the old copy back if
            // that second rename fails. The old copy is removed only after success.
            delete(old); boolean hadOld=live.exists(); if(hadOld && !live.renameTo(old)) throw new IOException("backup"); if(!work.renameTo(live)){ if(hadOld) old.renameTo(live); throw new IOException("commit"); } delete(old);
            event(a,"challenge_reward_downloaded",STAGE[s],"verified");
        }finally{delete(work);}
        }
        // Acknowledge each hash pair once; unlocking requires all earlier stages to be installed.
        SharedPreferences p=prefs(c); String ackKey="ack_"+STAGE[s];
        if(!accepted.equals(p.getString(ackKey,""))) {
            // Unlocking is acked only when all earlier stages are installed. The stored hash pair
            // is saved after all three acks succeed, so a failure repeats the acks on the next
            // sync.
            ack(a,STAGE[s],"text",th,token,key); ack(a,STAGE[s],"audio",vh,token,key); if(maxLesson(c)<LAST[s]) throw new IOException("noncontiguous"); ack(a,STAGE[s],"unlocked","",token,key); p.edit().putString(ackKey,accepted).commit(); event(a,"challenge_reward_unlocked",STAGE[s],"available"); }
    }

    static boolean checkingNow() { return manualRunning.get(); }
    static int serverLimit(Context c) { return prefs(c).getInt("health_server_limit",0); }
    static String healthStatus(Context c) { return prefs(c).getString("health_status","not_checked"); }
    static int healthStage(Context c) { return prefs(c).getInt("health_stage",0); }
    /**
     * apply() writes in the background; these values are only for display.
     */
    private static void health(Context c,String status,int stage) { prefs(c).edit().putString("health_status",status).putInt("health_stage",stage).apply(); }
    static void autoCheck(Context c){
        if(!free(c)) return;
        long now=SystemClock.elapsedRealtime(), previous=lastAutoCheck.get();
        // The compare-and-set means that when two calls race in the same window only one proceeds.
        if((previous!=0 && now-previous<60000) || !lastAutoCheck.compareAndSet(previous,now)) return;
        checkNow(c);
    }
    static void checkNow(Context c){
        // Uses the application context so the background thread does not hold on to an activity.
        if(!free(c) || !manualRunning.compareAndSet(false,true)) return;
        final Context app=c.getApplicationContext();
        AnalyticsSyncScheduler.schedule(app);
        new Thread(() -> {
            try{
                LearningAnalytics a=new LearningAnalytics(app);
                // Claims are submitted only when no analytics events are pending; otherwise only
                // status is checked.
                syncInternal(app,a,BackendSession.ensureBlocking(app,a),a.pendingCount()==0);
            }catch(Exception ignored){
                // Any failure outside syncInternal's own handling, such as getting the session,
                // shows as a connection error for no stage.
                health(app,"connection_error",0);
            }finally{
                // Clearing the flag in finally lets a new manual check start even after a crash in
                // the thread.
                manualRunning.set(false); AnalyticsSyncScheduler.schedule(app);
            }
        },"reward-manual-check").start();
    }

    /** Checks status and installs granted packs without submitting pending claims. */
    static synchronized boolean syncStatusOnly(Context c,LearningAnalytics a,String token) { return syncInternal(c,a,token,false); }

    /** Returns false when the check fails with an error other than a server rejection. */
    static synchronized boolean sync(Context c,LearningAnalytics a,String token) { return syncInternal(c,a,token,true); }
    /**
     * Every sync entry point locks on the class, so two syncs never install into the same
     * directories at once. It returns true when the app is not free, since there is nothing to do.
     */
    private static synchronized boolean syncInternal(Context c,LearningAnalytics a,String token,boolean submitClaims) {
        if(!free(c)) return true;
        SharedPreferences p=prefs(c); int failStage=0;
        try{
            health(c,"checking",0);
            String key=key(c);
            JSONObject response=post("status",body(a),token,key);
            if("qa-simulation".equals(response.optString("last_attempt"))) throw new Rejected("disabled");
            // Iterates a copy of the preferences, because settling a claim edits them during the
            // loop.
            if(submitClaims) for(Map.Entry<String,?> e:new HashMap<>(p.getAll()).entrySet()){
                // failStage tracks the claim or stage being handled so a failure is reported
                // against it.
                if(!e.getKey().startsWith("claim_") || !(e.getValue() instanceof Integer)) continue; String id=e.getKey().substring(6); int stage=(Integer)e.getValue(); failStage=stage; if(index(stage)<0) continue;
                // The latest claim response replaces the status response for the checks below.
                response=post("claim",body(a).put("attempt_id",id),token,key); if("qa-simulation".equals(response.optString("last_attempt"))) throw new Rejected("disabled");
                // A claim is left pending when the grant does not reach its stage's last sentence,
                // for example stage 14 needs 900.
                if(response.getInt("policy_version")!=3 || response.getInt("allowed_sentence_max")<LAST[index(stage)]*50) continue;
                // Settle only if the claim was not re-recorded meanwhile.
                if(p.getInt(e.getKey(),0)==stage) p.edit().putInt("settled_"+id,stage).remove(e.getKey()).commit();
                event(a,"challenge_reward_granted",stage,"server_confirmed");
            }
            // These checks apply to whichever response came last, status or claim.
            if(response.getInt("policy_version")!=3) throw new IOException("policy");
            // Only 500, 700, 900 and 1200 are accepted; 500 means no stage has been granted yet.
            int limit=response.getInt("allowed_sentence_max"); if(limit!=500&&limit!=700&&limit!=900&&limit!=1200) throw new IOException("limit");
            prefs(c).edit().putInt("health_server_limit",limit).apply();
            Map<Integer,JSONObject> packs=new HashMap<>(); JSONArray serverPacks=response.getJSONArray("packs");
            // Unknown or repeated stage numbers in the catalog make the whole sync fail.
            for(int i=0;i<serverPacks.length();i++){JSONObject pack=serverPacks.getJSONObject(i);int stage=pack.getInt("stage");if(index(stage)<0||packs.put(stage,pack)!=null)throw new IOException("catalog");}
            // Stages install in order while covered: limit 700 installs stage 7 only, 900 adds 14
            // and 1200 adds 21. A granted stage with no pack fails.
            for(int s=0;s<3 && LAST[s]*50<=limit;s++){failStage=STAGE[s];JSONObject r=packs.get(STAGE[s]);if(r==null)throw new IOException("missing_pack");health(c,"downloading",STAGE[s]);install(c,a,s,r,token,key);}
            health(c,limit==500?"waiting_grant":"verified",0);
            return true;
        }catch(Rejected r){health(c,"disabled".equals(r.reason)?"disabled":"not_free".equals(r.reason)?"not_free":"server_rejected",failStage);if(!"disabled".equals(r.reason)&&!"not_free".equals(r.reason))event(a,"challenge_reward_failed",failStage,"api_rejected");return true;
        }catch(Exception e){health(c,"transfer_error",failStage);event(a,"challenge_reward_failed",failStage,"transfer_or_verification");return false;}
    }
    /**
     * Subclasses IOException, so its catch clause must come before the general Exception one.
     */
    private static class Rejected extends IOException { final String reason; Rejected(String reason){super(reason);this.reason=reason;} }
}
