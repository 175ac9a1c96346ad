/*
 * Records mono AAC voice notes into a "notes" folder under the app's files directory, optionally
 * capturing from a Bluetooth headset microphone. All state is static, so only one recording exists
 * at a time, and most entry points lock on the class. start brings up Bluetooth routing if asked,
 * then opens a MediaRecorder and checks where it is really routed. It retries in communication
 * mode, then falls back to the phone mic. pause, resume and ms track active time across segments.
 * stop finalizes the file, writes a JSON sidecar and undoes any routing or audio-mode change.
 */
package de.pelnoto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class Recorder {
  /**
   * accMs sums finished segments and segStart is the elapsedRealtime start of the running one.
   * btOn and modeSet record exactly what btDown must undo, and oldMode is the audio mode to
   * restore.
   */
  private static MediaRecorder mr; private static File file; private static long startedAt, segStart, accMs; private static boolean paused; private static Context appCtx; private static boolean fallback; private static boolean btOn, modeSet; private static int oldMode; private static String micName = "";
  static File dir(Context c){ File d=new File(c.getFilesDir(),"notes"); if(!d.exists())d.mkdirs(); return d; }
  static synchronized boolean on(){return mr!=null;} static synchronized boolean isPaused(){return mr!=null&&paused;} static synchronized long startedAt(){return startedAt;} static synchronized File current(){return file;} static synchronized boolean usesBt(){return mr!=null&&btOn;} static synchronized String micName(){return micName;} static synchronized boolean fellBack(){return fallback;}
  // Mikro-Info: BT vorhanden + Name + gerade aktiv (HFP)?
  private static AudioManager am(Context x){return (AudioManager)x.getSystemService(Context.AUDIO_SERVICE);}
  private static boolean isBt(AudioDeviceInfo d){ if(d==null) return false; int t=d.getType(); return t==AudioDeviceInfo.TYPE_BLUETOOTH_SCO||(Build.VERSION.SDK_INT>=31&&t==AudioDeviceInfo.TYPE_BLE_HEADSET); }
  private static AudioDeviceInfo btInput(AudioManager a){ for(AudioDeviceInfo d:a.getDevices(AudioManager.GET_DEVICES_INPUTS)) if(isBt(d)) return d; return null; }
  /**
   * Only API 31+ has communication devices, which setCommunicationDevice requires. Below that it
   * returns null and callers use btInput instead.
   */
  private static AudioDeviceInfo btComm(AudioManager a){ if(Build.VERSION.SDK_INT<31) return null; for(AudioDeviceInfo d:a.getAvailableCommunicationDevices()) if(isBt(d)) return d; return null; }
  private static String nameOf(AudioDeviceInfo d){ if(d==null) return ""; CharSequence n=d.getProductName(); return n==null?"":n.toString().trim(); }
  /**
   * Even on an exception the result carries bt=false. "using" is true only while a recording
   * actually runs over Bluetooth.
   */
  static JSONObject mics(Context c){ JSONObject o=new JSONObject(); try{ AudioManager a=am(c); AudioDeviceInfo d=btComm(a); if(d==null) d=btInput(a); o.put("bt",d!=null); o.put("name",nameOf(d)); o.put("using",usesBt()); }catch(Exception e){ try{o.put("bt",false);}catch(Exception x){} } return o; }
  /**
   * The receiver is registered before the link is requested so an early CONNECTED broadcast is not
   * missed. If registration fails, success can still come from the routing or isBluetoothScoOn
   * checks.
   */
  private static boolean btUp(Context c,AudioManager a,long timeoutMs){ final CountDownLatch up=new CountDownLatch(1);
    BroadcastReceiver r=new BroadcastReceiver(){public void onReceive(Context x,Intent i){ if(i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,AudioManager.SCO_AUDIO_STATE_ERROR)==AudioManager.SCO_AUDIO_STATE_CONNECTED) up.countDown(); }};
    BroadcastReceiver reg=null; IntentFilter f=new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    try{ if(Build.VERSION.SDK_INT>=33) c.registerReceiver(r,f,Context.RECEIVER_NOT_EXPORTED); else c.registerReceiver(r,f); reg=r; }catch(Exception e){ reg=null; }
    boolean ok=false;
    try{ long t0=android.os.SystemClock.elapsedRealtime();
      if(Build.VERSION.SDK_INT>=31){ AudioDeviceInfo d=btComm(a); if(d!=null&&a.setCommunicationDevice(d)){ btOn=true; micName=nameOf(d);
          // verbunden = SCO-Link meldet sich, oder das Routing liegt nach 1,5 s auf dem BT-Gerät
          // Polls every 100 ms. A CONNECTED broadcast succeeds at once, but routing on a Bluetooth
          // device counts only after 1500 ms. With timeout 4500 and routing set at 200 ms, success
          // comes on the first poll past 1500 ms.
          while(android.os.SystemClock.elapsedRealtime()-t0<timeoutMs){ if(up.await(100,TimeUnit.MILLISECONDS)){ok=true;break;} else if(isBt(a.getCommunicationDevice())){ if(android.os.SystemClock.elapsedRealtime()-t0>1500){ok=true;break;} } }
          } else return false; }
      else { AudioDeviceInfo d=btInput(a); if(d!=null){ micName=nameOf(d); a.startBluetoothSco(); a.setBluetoothScoOn(true); btOn=true; ok=up.await(timeoutMs,TimeUnit.MILLISECONDS)||a.isBluetoothScoOn(); } else return false; }
    }catch(Exception e){ ok=false; } finally{ if(reg!=null) try{c.unregisterReceiver(reg);}catch(Exception e){} }
    // btOn is set before waiting, so a failed wait must still clear routing.
    if(!ok) btDown(a); return ok; }
  /**
   * Routing is cleared only if btOn, and the mode is restored only if modeSet. Both flags are
   * reset, so a second call does nothing.
   */
  private static void btDown(AudioManager a){ if(btOn){ try{ if(Build.VERSION.SDK_INT>=31) a.clearCommunicationDevice(); else{ a.setBluetoothScoOn(false); a.stopBluetoothSco(); } }catch(Exception e){} } if(modeSet) try{ a.setMode(oldMode); }catch(Exception e){} btOn=false; modeSet=false; }
  private static void sleep(long ms){ try{ Thread.sleep(ms); }catch(InterruptedException e){} }
  static String start(Context c){ return start(c,false); }
  /**
   * Already recording returns "ok" unchanged. btUp runs under the class lock, so other
   * synchronized calls can wait up to 4.5 s. fallback marks a Bluetooth request that ended on the
   * phone mic.
   */
  static synchronized String start(Context c, boolean preferBt){ if(mr!=null) return "ok"; appCtx=c.getApplicationContext(); fallback=false; micName=""; AudioManager a=am(c); boolean bt=false; if(preferBt){ bt=btUp(c,a,4500); if(!bt) fallback=true; }
    File f=new File(dir(c),"rec_"+System.currentTimeMillis()+".aac"); MediaRecorder r;
    try{ r=open(c,a,f,bt,MediaRecorder.AudioSource.MIC); }
    catch(Exception e){ if(bt){ btDown(a); fallback=true; try{ r=open(c,a,f,false,MediaRecorder.AudioSource.MIC); bt=false; }catch(Exception e2){ return err(e2); } } else return err(e); }
    // Verbindung da ≠ Gerät wird genutzt. Pruefe deshalb WO der Recorder wirklich hingeht.
    if(bt){ sleep(450); AudioDeviceInfo ri=routed(r); if(ri!=null&&!isBt(ri)){ // zweiter Versuch ueber den Telefonie-Modus
        // A retry happens only when the routed device is known and not Bluetooth. drop deletes the
        // file, and the retry reuses the same path.
        drop(r,f); MediaRecorder r2=null; AudioDeviceInfo ri2=null;
        // The mode is saved before switching so btDown can restore it. modeSet is set only after
        // setMode returns.
        try{ oldMode=a.getMode(); a.setMode(AudioManager.MODE_IN_COMMUNICATION); modeSet=true; r2=open(c,a,f,true,MediaRecorder.AudioSource.VOICE_COMMUNICATION); sleep(450); ri2=routed(r2);
        }catch(Exception e){ r2=null; }
        // An unknown route is accepted as Bluetooth. Any other outcome tears Bluetooth down and
        // reopens the plain mic at 44.1 kHz.
        if(r2!=null&&(ri2==null||isBt(ri2))) r=r2; // BT-Mikro bestaetigt oder Routing unbekannt
        else { if(r2!=null) drop(r2,f); btDown(a); fallback=true; try{ r=open(c,a,f,false,MediaRecorder.AudioSource.MIC); bt=false; }catch(Exception e2){ return err(e2); } } } }
    // Wall-clock time feeds the metadata. Duration uses elapsedRealtime so clock changes do not
    // distort it.
    mr=r; file=f; startedAt=System.currentTimeMillis(); accMs=0; segStart=android.os.SystemClock.elapsedRealtime(); paused=false;
    // Without Bluetooth, micName is cleared even if btUp had set a name.
    if(!bt) micName=""; // ehrlich: genutzt wird das Telefon-Mikro
    return "ok"; }
  private static String err(Exception e){ return "err:"+(e.getMessage()==null?e.getClass().getSimpleName():e.getMessage()); }
  private static AudioDeviceInfo routed(MediaRecorder r){ try{ return r.getRoutedDevice(); }catch(Exception e){ return null; } }
  private static void drop(MediaRecorder r,File f){ try{ r.stop(); }catch(Exception e){} try{ r.release(); }catch(Exception e){} f.delete(); }
  /**
   * Setters follow MediaRecorder's required order: source, format, encoder, parameters, output,
   * then prepare. On failure the recorder is released and the file is deleted before rethrowing,
   * so callers can retry the same path.
   */
  private static MediaRecorder open(Context c,AudioManager a,File f,boolean bt,int source) throws Exception{ MediaRecorder r=Build.VERSION.SDK_INT>=31?new MediaRecorder(c):new MediaRecorder(); try{
    r.setAudioSource(source);r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);r.setAudioChannels(1);
    r.setAudioSamplingRate(bt?16000:44100); r.setAudioEncodingBitRate(bt?48000:96000); r.setOutputFile(f.getPath());
    // The preferred device comes from the input list, not the communication device chosen in btUp.
    if(bt){ AudioDeviceInfo in=btInput(a); if(in!=null) r.setPreferredDevice(in); }
    r.prepare(); r.start(); return r; }catch(Exception e){ try{r.release();}catch(Exception x){} f.delete(); throw e; } }
  /**
   * Time is added only after pause succeeds. segStart 10000 and a pause at 13500 add 3500 to
   * accMs.
   */
  static synchronized boolean pause(){ if(mr==null||paused) return false; try{mr.pause();}catch(Exception e){return false;} accMs+=android.os.SystemClock.elapsedRealtime()-segStart; paused=true; return true; }
  /**
   * Starts a new segment, so paused time never enters accMs.
   */
  static boolean resume(){ synchronized(Recorder.class){ if(mr==null||!paused) return false; try{mr.resume();}catch(Exception e){return false;} segStart=android.os.SystemClock.elapsedRealtime(); paused=false; return true; } }
  /**
   * With accMs 3500 and a resume 2000 ms ago, this returns 5500.
   */
  static synchronized long ms(){ return mr==null?0:accMs+(paused?0:android.os.SystemClock.elapsedRealtime()-segStart); }
  /**
   * Returns 0 when idle, paused or failing.
   */
  static synchronized int level(){ if(mr==null||paused) return 0; try{return mr.getMaxAmplitude();}catch(Exception e){return 0;} }
  /**
   * keep=false discards the recording. A null meta is created on demand.
   */
  static synchronized File stop(boolean keep,JSONObject meta){ if(mr==null) return null;
    if(btOn){ if(meta==null) meta=new JSONObject(); try{meta.put("mic","bt");}catch(Exception e){} }
    // The total is read before stopping. A throwing stop, as with no captured data, forces a
    // discard. appCtx is used because stop receives no Context.
    long total=ms(); boolean ok=keep; try{mr.stop();}catch(RuntimeException e){ok=false;} try{mr.release();}catch(Exception e){} mr=null; if((btOn||modeSet)&&appCtx!=null) btDown(am(appCtx));
    // The file is kept only at 512 bytes or more. The sidecar "<path>.json" keeps a positive
    // caller "at", sets dur in seconds (65432 ms gives 65.432) and defaults key to "a"+startedAt.
    // A sidecar write failure still returns the audio.
    File f=file; file=null; if(ok&&f!=null&&f.length()>=512){ try{ if(meta==null)meta=new JSONObject(); if(!meta.has("at")||meta.optLong("at",0)<=0)meta.put("at",startedAt); meta.put("dur",total/1000.0); if(!meta.has("key")) meta.put("key","a"+startedAt); try(FileOutputStream o=new FileOutputStream(new File(f.getPath()+".json"))){ o.write(meta.toString().getBytes("UTF-8")); } }catch(Exception e){} return f; }
    if(f!=null) f.delete(); return null; }
}
