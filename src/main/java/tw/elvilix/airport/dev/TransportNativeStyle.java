/*
 * Supplies the shared look for the native transport views: theme colours with light and dark
 * fallbacks, dp conversion, rounded drawables, styled text and stroked vector icons. Colours are
 * read from the mutable theme object and the dark flag on each call, so a change to either affects
 * only views built after it. Colour strings are parsed in rgb()/rgba() form or by
 * Color.parseColor, and any failure yields the fallback.
 */
package tw.elvilix.airport.dev;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.PathParser;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * theme starts empty, so every colour uses its built-in fallback until a theme is assigned.
 */
final class TransportNativeStyle{final Context context;final Typeface font;JSONObject theme=new JSONObject();boolean dark;
TransportNativeStyle(Context c){context=c;font=context.getResources().getFont(R.font.inter_variable);}
int dp(float v){return Math.round(v*context.getResources().getDisplayMetrics().density);}
/**
 * A missing key or a null parent yields a new empty object, not one attached to the parent, so
 * writes to it are not stored back.
 */
static JSONObject object(JSONObject o,String k){JSONObject v=o==null?null:o.optJSONObject(k);return v==null?new JSONObject():v;}
static JSONArray array(JSONObject o,String k){JSONArray v=o==null?null:o.optJSONArray(k);return v==null?new JSONArray():v;}
/**
 * panel() tries "panel-solid" first, then "panel", then the built-in default.
 */
int color(String k,int f){return parse(theme.optString(k),f);}int ink(){return color("text",dark?0xffe8f2f6:0xff173340);}int muted(){return color("muted",dark?0xffa2bcc8:0xff536c7a);}int accent(){return color("accent",dark?0xff91ddd0:0xff146b60);}int panel(){return color("panel-solid",color("panel",dark?0xff142936:0xffffffff));}int bg(){return color("bg",dark?0xff0a1b27:0xfff3f7f8);}int line(){return color("line",dark?0xff2c4654:0xffd2e0e5);}
/**
 * Only the text between the first '(' and the last ')' is split on commas, and the alpha is a
 * fraction times 255. For example, "rgba(20, 107, 96, 0.5)" gives alpha round(127.5) = 128, and
 * without a fourth part alpha is 255.
 */
static int parse(String v,int f){if(v==null||v.isEmpty())return f;try{if(v.startsWith("rgb")){String[]p=v.substring(v.indexOf('(')+1,v.lastIndexOf(')')).split(",");return Color.argb(p.length>3?Math.round(Float.parseFloat(p[3].trim())*255):255,Integer.parseInt(p[0].trim()),Integer.parseInt(p[1].trim()),Integer.parseInt(p[2].trim()));}return Color.parseColor(v);}catch(Exception ignored){return f;}}
/**
 * A stroke is added only when width is positive, and it is at least 1px so thin borders stay
 * visible.
 */
GradientDrawable shape(int fill,float radius,int stroke,float width){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(dp(radius));if(width>0)g.setStroke(Math.max(1,dp(width)),stroke);return g;}
/**
 * Each run starts with a letter or digit and may continue through colons, slashes, dots,
 * underscores, spaces and hyphens. "10:30 T2" is therefore one span, while the CJK text around it
 * keeps the sans-serif typeface.
 */
TextView text(String value,float size,int color,int weight){TextView t=new TextView(context);t.setTextSize(size);t.setTypeface(Typeface.create(Typeface.create("sans-serif",Typeface.NORMAL),weight,false));SpannableString s=new SpannableString(value);/* Latin letters and digits use the bundled font */Matcher m=Pattern.compile("[A-Za-z0-9][A-Za-z0-9:/._ -]*").matcher(value);while(m.find())s.setSpan(new TypefaceSpan(Typeface.create(font,weight,false)),m.start(),m.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);t.setText(s);t.setTextLocale(Locale.TAIWAN);t.setTextColor(color);t.setIncludeFontPadding(false);t.setLineSpacing(dp(3),1);return t;}
View icon(JSONArray paths,int size,int color){return new Icon(context,paths,size,color);}
static JSONArray paths(String... values){JSONArray a=new JSONArray();for(String v:values)a.put(v);return a;}
/**
 * size is given in dp and converted to pixels for measuring, and resolveSize lets the parent's
 * constraints win. A path string that fails to parse is skipped. Because the canvas is scaled, the
 * 1.7 stroke width is in viewport units: a 20px icon draws a stroke of about 1.4px.
 */
static final class Icon extends View{final Path path=new Path();final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final int size;Icon(Context c,JSONArray paths,int size,int color){super(c);this.size=Math.round(size*c.getResources().getDisplayMetrics().density);for(int i=0;i<paths.length();i++)try{Path p=PathParser.createPathFromPathData(paths.optString(i));if(p!=null)path.addPath(p);}catch(Exception ignored){}paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.7f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}@Override protected void onMeasure(int w,int h){setMeasuredDimension(resolveSize(this.size,w),resolveSize(this.size,h));}/* paths are drawn on a 24x24 viewport, scaled and centred */@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();float scale=Math.min(getWidth(),getHeight())/24f;canvas.translate((getWidth()-24*scale)/2,(getHeight()-24*scale)/2);canvas.scale(scale,scale);canvas.drawPath(path,paint);canvas.restore();}}
}
