/*
 * Schedules, fires and hands off a one-shot "get off and transfer" reminder, keyed per account
 * scope and kept in private shared preferences. update checks the incoming request and records it
 * as "pending" plus a "history" entry, then arms an exact wake-up alarm. When the alarm arrives,
 * fire re-checks the scope, the settings and the timing before it posts the notification, and
 * records the key as "issued". acceptIntent and consumeOpen then let the activity confirm that a
 * tap on that notification belongs to the current scope. Every method that changes state is
 * synchronized on the class.
 */
package tw.elvilix.airport.dev;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored keys are "pending" (the armed rule), "history" (hashed key to trigger time), "issued"
 * (last posted key) and "open" (scope from an accepted tap).
 */
final class TransportTransferReminder {
    static final String ACTION = "transport-transfer-reminder";
    static final String PREF = "transport-transfer-reminder-v1";
    static final int ID = 441052;
    static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREF,Context.MODE_PRIVATE);}
    static JSONObject object(SharedPreferences p,String k)throws JSONException{return new JSONObject(p.getString(k,"{}"));}
    // Trimmed string value, or "" when missing, not a string, or longer than n
    static String field(JSONObject j,String k,int n){if(!(j.opt(k) instanceof String v))return "";v=v.trim();return v.length()<=n?v:"";}
    /**
     * Returns null to mean "do not schedule". The time must lie between two minutes ago and 24
     * hours ahead, and it is raised to at least one second from now; for example, at = now−60000
     * is stored as now+1000. An over-long nextService becomes "" rather than rejecting the rule.
     */
    static JSONObject validate(JSONObject raw,long now)throws JSONException{String key=field(raw,"key",512),station=field(raw,"station",100),next=field(raw,"nextService",120);Object ov=raw.opt("at");double at=ov instanceof Number?((Number)ov).doubleValue():Double.NaN;if(key.isEmpty()||station.isEmpty()||!Double.isFinite(at)||at<now-120_000||at>now+86_400_000L||raw.optBoolean("stale")||raw.optBoolean("atEnd"))return null;return new JSONObject().put("key",key).put("station",station).put("service",next).put("at",Math.max(now+1000,(long)at)).put("estimated",raw.optBoolean("estimated",true));}
    /**
     * The request code, action and data stay fixed, and PendingIntent matching ignores extras, so
     * each call refers to one alarm slot. FLAG_UPDATE_CURRENT swaps in the latest key.
     */
    static PendingIntent alarmIntent(Context c,String k){return PendingIntent.getBroadcast(c,ID,new Intent(c,JourneyAlarmReceiver.class).setAction(ACTION).setData(Uri.parse("airport-transport://transfer")).putExtra("transferKey",k),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    static void arm(Context c,JSONObject raw){c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,raw.optLong("at"),alarmIntent(c,raw.optString("key")));}
    /**
     * The empty key still matches the armed alarm, because extras play no part in matching.
     */
    static void cancelPlatform(Context c){c.getSystemService(AlarmManager.class).cancel(alarmIntent(c,""));NotificationManagerCompat.from(c).cancel(ID);}
    /**
     * A pending rule whose time has not yet come loses its history entry, so the same key can be
     * scheduled again. Platform cancellation runs only after the commit succeeds.
     */
    static synchronized void cancel(Context c)throws Exception{SharedPreferences p=prefs(c);if(p==null)return;JSONObject pend=object(p,"pending"),history=object(p,"history");String key=pend.optString("key");if(pend.optLong("at")>System.currentTimeMillis())history.remove(key);if(!p.edit().remove("pending").remove("open").putString("history",history.toString()).commit())throw new IOException("無法取消轉乘提醒");cancelPlatform(c);}
    /**
     * History keys are digest(scope|key), so the same transfer key under two accounts never
     * collides. A history time at or before now means the reminder was already issued. If a
     * different rule is pending, it is cancelled first and history is reloaded, because cancel
     * rewrites it. Entries older than 24 hours are pruned, and at 128 entries a new key is
     * refused. The rule is committed before arming, so a failed arm can roll it back through
     * cancel.
     */
    static synchronized JSONObject update(Context c,JSONObject raw,String account)throws Exception{String scope=account.isEmpty()?"guest":FlightJourneyStore.digest(account.trim().toLowerCase(Locale.ROOT));if(!scope.equals(FlightJourneyStore.scope(c)))return new JSONObject().put("scheduled",false);if(raw.optBoolean("cancel")){cancel(c);return new JSONObject().put("scheduled",false);}long now=System.currentTimeMillis();JSONObject rule=validate(raw,now);if(rule==null||!FlightJourneyStore.load(c).optBoolean("notifications")||!FlightJourneyStore.permitted(c)){cancel(c);return new JSONObject().put("scheduled",false);}SharedPreferences p=prefs(c);JSONObject history=object(p,"history");String hk=FlightJourneyStore.digest(scope+"|"+rule.getString("key"));if(history.has(hk)&&history.optLong(hk)<=now)return new JSONObject().put("scheduled",false).put("alreadyIssued",true);if(!object(p,"pending").optString("key").equals(hk)){cancel(c);history=object(p,"history");}List<String>keys=new ArrayList<>();history.keys().forEachRemaining(keys::add);for(String k:keys)if(history.optLong(k)<now-86_400_000L)history.remove(k);if(history.length()>=128&&!history.has(hk))return new JSONObject().put("scheduled",false);rule.put("key",hk).put("scope",scope);history.put(hk,rule.getLong("at"));if(!p.edit().putString("pending",rule.toString()).putString("history",history.toString()).commit())throw new IOException("無法儲存轉乘提醒");try{arm(c,rule);}catch(RuntimeException e){cancel(c);throw e;}return new JSONObject().put("scheduled",true).put("estimated",rule.getBoolean("estimated"));}
    /**
     * Texts starting with "推估" mark an estimated time. The tap opens MainActivity with the scope
     * and key, which acceptIntent later checks.
     */
    static void post(Context c,JSONObject rule){String station=rule.optString("station"),service=rule.optString("service");String text=(rule.optBoolean("estimated",true)?"推估":"")+"下一站 "+station+"，請準備下車"+(service.isEmpty()?"轉乘。":"，轉乘 "+service+"。");FlightJourneyStore.channel(c);Intent open=new Intent(c,MainActivity.class).putExtra("transferScope",rule.optString("scope")).putExtra("transferKey",rule.optString("key")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent pi=PendingIntent.getActivity(c,ID,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);NotificationManagerCompat.from(c).notify(ID,new NotificationCompat.Builder(c,FlightJourneyStore.CHANNEL).setSmallIcon(R.drawable.ic_stat_flight).setContentTitle("準備下車轉乘").setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(pi).setAutoCancel(true).build());}
    /**
     * An alarm more than five minutes late is dropped. One more than a second early is re-armed
     * instead of posted. Pending is removed and issued is set before posting, so a repeated
     * delivery finds no matching key. A refused notification permission is ignored.
     */
    static synchronized void fire(Context c,String key)throws Exception{SharedPreferences p=prefs(c);JSONObject rule=object(p,"pending");long now=System.currentTimeMillis();if(key==null||!key.equals(rule.optString("key"))){return;}if(!FlightJourneyStore.scope(c).equals(rule.optString("scope"))||!FlightJourneyStore.load(c).optBoolean("notifications")||!FlightJourneyStore.permitted(c)||now-rule.optLong("at")>300_000){cancel(c);return;}if(now+1000<rule.optLong("at")){arm(c,rule);return;}if(!p.edit().remove("pending").putString("issued",key).commit())return;try{post(c,rule);}catch(SecurityException ignored){}}
    /**
     * Extras are removed after acceptance, so handling the same Intent again returns false.
     */
    static synchronized boolean acceptIntent(Context c,Intent i){if(i==null)return false;SharedPreferences p=prefs(c);String key=i.getStringExtra("transferKey"),scope=i.getStringExtra("transferScope");if(p==null||key==null||!key.equals(p.getString("issued",""))||!FlightJourneyStore.scope(c).equals(scope))return false;p.edit().putString("open",scope).apply();i.removeExtra("transferKey");i.removeExtra("transferScope");return true;}
    /**
     * Reports whether the accepted tap belongs to the current scope. Passing clear removes the
     * marker whatever the result.
     */
    static synchronized boolean consumeOpen(Context c,boolean clear){SharedPreferences p=prefs(c);if(p==null)return false;boolean ok=FlightJourneyStore.scope(c).equals(p.getString("open",""));if(clear)p.edit().remove("open").apply();return ok;}
}
