package tw.elvilix.airport.dev;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guidance notices and the weak-location watch, the twin of TransportTransferReminder: its own
 * preferences, the journey channel, and one notification id that each newer notice replaces.
 */
final class TransportGuidanceNotices {
    static final String ACTION = "transport-guidance-weak";
    static final String PREF = "transport-guidance-notices-v1";
    static final int ID = 441053;
    // A fix counts as fresh for 15 s, so the watch fires 15 s after the last one.
    static final long FRESH = 15_000;
    static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREF,Context.MODE_PRIVATE);}
    static String scopeOf(String owner)throws Exception{return owner.isEmpty()?"guest":FlightJourneyStore.digest(owner.trim().toLowerCase(Locale.ROOT));}
    static boolean owner(Context c,String owner)throws Exception{return scopeOf(owner).equals(FlightJourneyStore.scope(c));}
    /**
     * Extras do not take part in matching, so every call refers to the same alarm.
     */
    static PendingIntent alarmIntent(Context c,String k){return PendingIntent.getBroadcast(c,ID,new Intent(c,JourneyAlarmReceiver.class).setAction(ACTION).setData(Uri.parse("airport-transport://guidance")).putExtra("guidanceKey",k),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    static void arm(Context c,JSONObject watch){c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,Math.max(System.currentTimeMillis()+1000,watch.optLong("lastFixAt")+FRESH),alarmIntent(c,watch.optString("key")));}
    /**
     * Posts a notice once per scope and id while journey notifications are on and permitted.
     * History entries older than 24 hours are pruned and at most 128 are kept.
     */
    static synchronized boolean post(Context c,String scope,JSONObject notice)throws Exception{String id=TransportTransferReminder.field(notice,"id",512),title=TransportTransferReminder.field(notice,"title",200),body=TransportTransferReminder.field(notice,"body",1000);if(id.isEmpty()||title.isEmpty()||!FlightJourneyStore.load(c).optBoolean("notifications")||!FlightJourneyStore.permitted(c))return false;SharedPreferences p=prefs(c);JSONObject history=TransportTransferReminder.object(p,"history");String hk=FlightJourneyStore.digest(scope+"|"+id);long now=System.currentTimeMillis();if(history.has(hk))return false;List<String>keys=new ArrayList<>();history.keys().forEachRemaining(keys::add);for(String k:keys)if(history.optLong(k)<now-86_400_000L)history.remove(k);if(history.length()>=128)return false;history.put(hk,now);if(!p.edit().putString("history",history.toString()).putString("issued",hk).commit())return false;FlightJourneyStore.channel(c);Intent open=new Intent(c,MainActivity.class).putExtra("guidanceScope",scope).putExtra("guidanceKey",hk).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent pi=PendingIntent.getActivity(c,ID,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);try{NotificationManagerCompat.from(c).notify(ID,new NotificationCompat.Builder(c,FlightJourneyStore.CHANNEL).setSmallIcon(R.drawable.ic_stat_flight).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(pi).setAutoCancel(true).build());}catch(SecurityException ignored){return false;}return true;}
    static JSONObject deliver(Context c,JSObject payload,String owner)throws Exception{return new JSONObject().put("posted",owner(c,owner)&&post(c,FlightJourneyStore.scope(c),payload));}
    static void deliverNative(Context c,JSONObject notice,String scope)throws Exception{if(!scope.equals(FlightJourneyStore.scope(c)))return;FlightJourneysPlugin.publishGuidanceNotice(notice);post(c,scope,notice);}
    /**
     * An inactive request or an empty key stops the watch. A later fix time for the same key is
     * kept, so a stale lastFixAt cannot pull the alarm earlier.
     */
    static synchronized void monitor(Context c,JSONObject request,String owner)throws Exception{if(!owner(c,owner))return;String key=TransportTransferReminder.field(request,"key",1024);if(!request.optBoolean("active")||key.isEmpty()){stopMonitoring(c);return;}SharedPreferences p=prefs(c);JSONObject old=TransportTransferReminder.object(p,"watch");long last=request.optLong("lastFixAt",0L);if(key.equals(old.optString("key")))last=Math.max(last,old.optLong("lastFixAt"));JSONObject watch=new JSONObject().put("key",key).put("scope",FlightJourneyStore.scope(c)).put("lastFixAt",last>0?last:System.currentTimeMillis());if(!p.edit().putString("watch",watch.toString()).commit())return;arm(c,watch);}
    static synchronized void heartbeat(Context c,String scope,long at)throws Exception{SharedPreferences p=prefs(c);JSONObject watch=TransportTransferReminder.object(p,"watch");if(!scope.equals(watch.optString("scope"))||at<=watch.optLong("lastFixAt"))return;watch.put("lastFixAt",at).remove("weak");if(p.edit().putString("watch",watch.toString()).commit())arm(c,watch);}
    static synchronized void stopMonitoring(Context c){prefs(c).edit().remove("watch").commit();c.getSystemService(AlarmManager.class).cancel(alarmIntent(c,""));}
    /**
     * Fires for the watched key and scope only. A fix that arrived since re-arms the alarm; else
     * the user is told once that guidance needs manual confirmation.
     */
    static void weak(Context c,String key)throws Exception{JSONObject watch;synchronized(TransportGuidanceNotices.class){SharedPreferences p=prefs(c);watch=TransportTransferReminder.object(p,"watch");if(key==null||!key.equals(watch.optString("key"))||!FlightJourneyStore.scope(c).equals(watch.optString("scope"))||watch.optBoolean("weak"))return;if(System.currentTimeMillis()-watch.optLong("lastFixAt")<FRESH){arm(c,watch);return;}if(!p.edit().putString("watch",watch.put("weak",true).toString()).commit())return;}deliverNative(c,event(key+"|weak|"+watch.optLong("lastFixAt")),watch.optString("scope"));}
    static JSONObject event(String id)throws JSONException{return new JSONObject().put("id",id).put("kind","weak-location").put("title","定位訊號不足").put("body","目前定位訊號微弱，乘車引導暫停自動判斷，請依現場指標手動確認。");}
    static synchronized void cancel(Context c)throws Exception{if(!prefs(c).edit().remove("watch").remove("issued").remove("open").commit())throw new IOException("無法取消乘車引導提醒");c.getSystemService(AlarmManager.class).cancel(alarmIntent(c,""));NotificationManagerCompat.from(c).cancel(ID);}
    /**
     * Extras are removed so the same intent is not accepted twice.
     */
    static synchronized boolean acceptIntent(Context c,Intent i){if(i==null)return false;SharedPreferences p=prefs(c);String key=i.getStringExtra("guidanceKey"),scope=i.getStringExtra("guidanceScope");if(key==null||!key.equals(p.getString("issued",""))||!FlightJourneyStore.scope(c).equals(scope))return false;p.edit().putString("open",scope).apply();i.removeExtra("guidanceKey");i.removeExtra("guidanceScope");return true;}
    static synchronized boolean consumeOpen(Context c,boolean clear){SharedPreferences p=prefs(c);boolean ok=FlightJourneyStore.scope(c).equals(p.getString("open",""));if(clear)p.edit().remove("open").apply();return ok;}
}
