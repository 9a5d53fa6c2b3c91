/*
 * Runs as a foreground location service that shares position only inside a server-reported shift
 * window. A start proceeds only with a stored session token, a "consent" preference and
 * fine-location permission. poll then asks /tracking/policy every 20 s on a single worker thread
 * and handles results on the main thread. An eligible policy sets allowedUntil, schedules expire
 * and registers GPS and network listeners, and publish uploads throttled, filtered fixes. finish
 * and onDestroy tear everything down through the shared dead and running flags.
 */
package com.bellemex.rider;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Shift-scoped location sharing, active only inside the window the server reports as allowed. */
public final class TrackingService extends Service {
    /**
     * Static so a second start request while an instance is tracking returns at once; finish and
     * onDestroy reset it.
     */
    static volatile boolean running;
    private static final int NOTIFICATION_ID=271;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private LocationManager manager; private LocationListener listener; private String auth="";
    /**
     * allowedUntil is a SystemClock.elapsedRealtime deadline in ms, with 0 meaning no window has
     * been granted yet. It is volatile because the worker thread reads it.
     */
    private volatile long allowedUntil=0; private long lastSend=0;
    /**
     * querying and sending are only changed on the main thread, which keeps at most one policy
     * request and one position upload in flight.
     */
    private boolean querying=false,sending=false; private volatile boolean dead=false;

    @Override public void onCreate() {
        super.onCreate(); manager=(LocationManager)getSystemService(LOCATION_SERVICE);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "work_location",AppLanguage.text(this,"مشاركة موقع العمل"),NotificationManager.IMPORTANCE_LOW));
    }

    private Notification notice(String text){
        PendingIntent open=PendingIntent.getActivity(this,71,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this,"work_location").setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(AppLanguage.text(this,"فور إليمنتس — مشاركة الموقع")).setContentText(AppLanguage.text(this,text)).setContentIntent(open).setOngoing(true).build();
    }

    @Override public int onStartCommand(Intent intent,int flags,int id){
        if(running) return START_NOT_STICKY;
        auth=new SessionStore(this).load();
        if(auth.isEmpty()||!getSharedPreferences("tracking",MODE_PRIVATE).getBoolean("consent",false)
                ||checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){stopSelf();return START_NOT_STICKY;}
        // From API 29 the location foreground type is declared. If the system refuses foreground
        // start with a RuntimeException, the service stops without tracking.
        try {if(Build.VERSION.SDK_INT>=29)startForeground(NOTIFICATION_ID,notice("جارٍ التحقق من فترة الشفت"),ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTIFICATION_ID,notice("جارٍ التحقق من فترة الشفت"));}
        catch(RuntimeException unavailable){stopSelf();return START_NOT_STICKY;}
        running=true; handler.post(poll); return START_NOT_STICKY;
    }

    private final Runnable poll=new Runnable(){public void run(){checkWindow(); handler.postDelayed(this,20000);}};
    private void checkWindow(){
        if(dead||querying)return;
        // On API 33 and later, losing notification permission ends tracking, since the ongoing
        // notice could no longer be shown.
        if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){finish(true);return;}
        // A token that no longer equals the stored one (another login or a logout) or withdrawn
        // consent ends sharing before any network call.
        if(!auth.equals(new SessionStore(this).load())||!getSharedPreferences("tracking",MODE_PRIVATE).getBoolean("consent",false)){finish(false);return;}
        querying=true;worker.execute(()->{try{JSONObject policy=Api.call("/tracking/policy",null,auth,null);handler.post(()->{
            querying=false;if(dead)return;if(!policy.optBoolean("enabled")){getSharedPreferences("tracking",MODE_PRIVATE).edit().putBoolean("consent",false).apply();finish(false);return;}
            if(!policy.optBoolean("eligible")){finish(false);return;}
            // Both timestamps come from the server, so device clock skew does not matter. Example:
            // visible_to 30 minutes after server_time gives remaining 1,800,000 ms, which is then
            // added to the monotonic clock.
            try{long remaining=Instant.parse(policy.getJSONObject("window").getString("visible_to")).toEpochMilli()-Instant.parse(policy.getString("server_time")).toEpochMilli();
                if(remaining<=0){finish(false);return;}
                // Each successful poll replaces the pending expire callback with the new deadline,
                // while listen is a no-op when a listener already exists.
                allowedUntil=SystemClock.elapsedRealtime()+remaining;handler.removeCallbacks(expire);handler.postDelayed(expire,remaining);listen();
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,notice("مشاركة الموقع مفعلة ضمن فترة العمل. اضغط لفتح التطبيق."));}
            catch(Exception policyFailure){finish(false);}
        });}catch(Exception failure){handler.post(()->{querying=false;if(!dead){stopGPS();if(failure instanceof Api.Failure&&((Api.Failure)failure).status==401){finish(false);return;}
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,notice("تعذر تحديث الموقع — تحقق من الإنترنت وأذونات الموقع"));
            if(allowedUntil==0||SystemClock.elapsedRealtime()>=allowedUntil)finish(false);}});}});
    }
    private final Runnable expire=()->finish(false);

    private void listen(){
        if(listener!=null||dead)return;
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){finish(true);return;}
        listener=new LocationListener(){public void onLocationChanged(Location l){publish(l);}
            public void onProviderEnabled(String p){}public void onProviderDisabled(String p){
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,notice("خدمة الموقع غير متاحة — فعّل GPS"));}
            public void onStatusChanged(String p,int s,Bundle b){}};
        boolean ready=false;
        // Both providers are tried with a 15 s minimum interval and no distance filter. ready
        // becomes true if at least one registers, and a provider that throws is skipped.
        for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER})
            try{if(manager.isProviderEnabled(provider)){manager.requestLocationUpdates(provider,15000,0,listener,Looper.getMainLooper());ready=true;}}
            catch(SecurityException|IllegalArgumentException ignored){}
        if(!ready){stopGPS();getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,notice("فعّل GPS لمشاركة موقعك أثناء الشفت"));}
    }
    private void publish(Location l){
        long now=SystemClock.elapsedRealtime();
        // A fix is dropped unless it falls inside the window and 15 s after the last send. It also
        // needs an accuracy of 1000 m or better and an age under 120 s (120_000_000_000 ns by the
        // monotonic clock).
        if(dead||!running||sending||now>=allowedUntil||now-lastSend<15000||!l.hasAccuracy()||l.getAccuracy()>1000||
                SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos()>120_000_000_000L)return;
        // lastSend is set before the upload, so a failed upload still holds the 15 s throttle.
        sending=true;lastSend=now;worker.execute(()->{try{if(dead||SystemClock.elapsedRealtime()>=allowedUntil)return;
            Api.call("/tracking/position",new JSONObject().put("latitude",l.getLatitude()).put("longitude",l.getLongitude())
                            .put("accuracy",l.getAccuracy()).put("captured_at",Instant.ofEpochMilli(l.getTime()).toString()),auth,null);}
            catch(Exception e){
                // Only a 401 or the two server codes shown end the service; other upload failures
                // are dropped and the next fix is tried.
                if(e instanceof Api.Failure&&(((Api.Failure)e).status==401||((Api.Failure)e).code.equals("OUTSIDE_TRACKING_WINDOW")||((Api.Failure)e).code.equals("SHARING_STOPPED")))handler.post(()->finish(false));}
            finally{handler.post(()->sending=false);}});
    }

    private void stopGPS(){if(listener!=null){manager.removeUpdates(listener);listener=null;}}
    /**
     * Removing every handler message cancels the pending expire and queued main-thread work. The
     * worker keeps running until onDestroy shuts it down.
     */
    private void finish(boolean ended){dead=true;running=false;handler.removeCallbacksAndMessages(null);stopGPS();
        stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
    /**
     * shutdownNow interrupts an in-flight request so no worker task outlives the service.
     */
    @Override public void onDestroy(){dead=true;running=false;handler.removeCallbacksAndMessages(null);stopGPS();worker.shutdownNow();super.onDestroy();}
    @Override public IBinder onBind(Intent i){return null;}
}
