/*
 * Builds a dialog from a JSON row and animates it in over a tinted full-screen scrim. When field
 * is true, the dialog edits one value, and the row's type picks one of three editors: a month
 * calendar for "date", hour and minute wheels for "time", and an option list otherwise. Each pick
 * goes through choose, which hands the value to page.rows.value under the row's id and then
 * dismisses. When field is false, the row's "rows" children are rendered instead, and closing
 * emits "close-dialog". Callers construct the dialog and then call show. The ended flag makes
 * cancel, choose and dismiss run at most once between them.
 */
package tw.elvilix.airport.dev;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * month is the first day of the month the calendar shows and is only set for date fields. ended is
 * set by the first dismiss so that later taps or back presses do nothing.
 */
final class TransportNativeDialog{final NativeTransportPage page;final TransportNativeStyle s;final Dialog dialog;final FrameLayout root;final ScrollView scroll;final LinearLayout card,content;final JSONObject row;final boolean field;LocalDate month;boolean ended;
/**
 * The centred layout is used only for non-field rows whose placement is "center"; everything else
 * is a bottom sheet with only its top corners rounded. Tapping the scrim cancels, while the card's
 * empty click listener stops taps inside the card from reaching the scrim. The scroll cap
 * subtracts root padding, the 64dp header, the card's bottom padding and the 1dp divider, with a
 * 48dp floor. At density 1 with an 800px root, 100px top padding and no bottom padding, the cap is
 * 800-100-0-64-0-1 = 635px. A date value that does not parse as an ISO date falls back to the
 * current month in Taipei. Setting cancelable to false means no system path can close the dialog
 * without going through cancel().
 */
TransportNativeDialog(NativeTransportPage page,JSONObject row,boolean field){this.page=page;s=page.style;this.row=row;this.field=field;dialog=new Dialog(page.activity);root=new FrameLayout(page.activity);root.setBackgroundColor(0x6610232C);root.setOnClickListener(view->cancel());card=page.rows.column(0);card.setBackground(s.shape(s.panel(),24,0,0));card.setPadding(0,0,0,page.safeBottom);card.setOnClickListener(view->{});boolean center=!field&&"center".equals(row.optString("placement"));FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(-1,-2,center?Gravity.CENTER:Gravity.BOTTOM);if(center){params.leftMargin=s.dp(24);params.rightMargin=s.dp(24);}else params.topMargin=0;root.setPadding(0,page.safeTop+s.dp(16),0,0);GradientDrawable sheet=s.shape(s.panel(),24,0,0);if(!center)sheet.setCornerRadii(new float[]{s.dp(24),s.dp(24),s.dp(24),s.dp(24),0,0,0,0});card.setBackground(sheet);root.addView(card,params);LinearLayout header=page.rows.line();header.setMinimumHeight(s.dp(64));header.setPadding(s.dp(24),s.dp(8),s.dp(12),s.dp(8));TextView title=s.text(field?row.optString("text","選擇"):row.optString("title"),18,s.ink(),550);header.addView(title,new LinearLayout.LayoutParams(0,-2,1));title.setGravity(Gravity.CENTER_VERTICAL);FrameLayout close=new FrameLayout(page.activity);close.addView(s.icon(TransportNativeStyle.paths("m6 6 12 12M18 6 6 18"),18,s.muted()),new FrameLayout.LayoutParams(s.dp(18),s.dp(18),Gravity.CENTER));close.setContentDescription("關閉");close.setOnClickListener(view->cancel());header.addView(close,new LinearLayout.LayoutParams(s.dp(44),s.dp(44)));card.addView(header);View divider=new View(page.activity);divider.setBackgroundColor(s.line());card.addView(divider,new LinearLayout.LayoutParams(-1,s.dp(1)));/* caps the scroll area to the height left below the header */scroll=new ScrollView(page.activity){@Override protected void onMeasure(int width,int height){super.onMeasure(width,View.MeasureSpec.makeMeasureSpec(Math.max(s.dp(48),Math.max(page.getHeight(),root.getHeight())-root.getPaddingTop()-root.getPaddingBottom()-s.dp(64)-card.getPaddingBottom()-s.dp(1)),View.MeasureSpec.AT_MOST));}};content=page.rows.column(0);content.setPadding(s.dp(12),s.dp(8),s.dp(12),s.dp(16));scroll.addView(content,new FrameLayout.LayoutParams(-1,-2));card.addView(scroll,new LinearLayout.LayoutParams(-1,-2));if(field)switch(row.optString("type")){case"date":try{month=LocalDate.parse(row.optString("value")).withDayOfMonth(1);}catch(Exception e){month=LocalDate.now(ZoneId.of("Asia/Taipei")).withDayOfMonth(1);}calendar();break;case"time":time();break;default:choices("");}else{JSONArray rows=TransportNativeStyle.array(row,"rows");for(int i=0;i<rows.length();i++)page.rows.add(content,page.rows.make(rows.optJSONObject(i)));}dialog.setContentView(root);dialog.setCancelable(false);/* back key closes the dialog like the close button */dialog.setOnKeyListener((di,keyCode,event)->{if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP){cancel();return true;}return false;});}
/**
 * The window is made full-screen, transparent and undimmed because root draws its own scrim. Soft
 * input is set to adjust nothing, so the insets listener does the keyboard work itself. While the
 * keyboard shows, root's bottom padding equals its height and the card keeps 16dp; otherwise the
 * card pads by the navigation bar height. The scroll view is re-laid out because its cap reads
 * those paddings. The entry animation is posted so the card's height is known: field sheets slide
 * up from their full height, and modals rise 16dp while fading in.
 */
void show(){dialog.show();Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawable(new ColorDrawable(0));window.setLayout(-1,-1);window.setDimAmount(0);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);WindowCompat.setDecorFitsSystemWindows(window,false);ViewCompat.setOnApplyWindowInsetsListener(root,(view,insets)->{int top=insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,bottom=insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,ime=insets.isVisible(WindowInsetsCompat.Type.ime())?insets.getInsets(WindowInsetsCompat.Type.ime()).bottom:0;root.setPadding(0,top+s.dp(16),0,ime);card.setPadding(0,0,0,ime>0?s.dp(16):bottom);scroll.requestLayout();return insets;});root.post(()->ViewCompat.requestApplyInsets(root));new WindowInsetsControllerCompat(window,root).setAppearanceLightStatusBars(!s.dark);new WindowInsetsControllerCompat(window,root).setAppearanceLightNavigationBars(!s.dark);window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);window.setStatusBarColor(Color.TRANSPARENT);window.setNavigationBarColor(s.panel());}card.setAlpha(0);card.post(()->{card.setTranslationY(field?card.getHeight():s.dp(16));card.animate().translationY(0).alpha(1).setDuration(240).setInterpolator(new PathInterpolator(.2f,0,0,1)).start();});}
/**
 * Only non-field dialogs report closing; field dialogs close without choosing, so no value is
 * written.
 */
void cancel(){if(ended)return;if(!field)page.emit("close-dialog",row.optString("id"),null);dismiss(true);}
/**
 * The cleanup clears page.fieldDialog and page.modal only while they still point at this instance,
 * so a newer dialog that replaced this one is left in place. With animate true, the window is
 * dismissed only after the 180ms exit animation ends.
 */
void dismiss(boolean animate){if(ended)return;ended=true;Runnable done=()->{dialog.dismiss();if(page.fieldDialog==this)page.fieldDialog=null;if(page.modal==this)page.modal=null;};if(animate)card.animate().translationY(field?card.getHeight():0).alpha(0).setDuration(180).withEndAction(done).start();else done.run();}
void choose(String value){if(ended)return;page.rows.value(row.optString("id"),value,true);dismiss(true);}
/**
 * The item is shaped as a link-style row so page.rows.button draws it. The click listener is then
 * replaced, so taps run only the given Runnable.
 */
View action(String text,Runnable run){JSONObject item=new JSONObject();try{item.put("text",text);item.put("link",true);}catch(Exception ignored){}View view=page.rows.button(item,"");view.setOnClickListener(v->run.run());return view;}
/**
 * When searchable, the options go in a separate list under the search box, and each keystroke
 * repopulates only that list. The EditText is kept, so it holds its text and focus while typing.
 * Without search, options go straight into content.
 */
void choices(String query){content.removeAllViews();JSONArray options=TransportNativeStyle.array(row,"options");if(row.optBoolean("searchable")){EditText search=new EditText(page.activity);search.setSingleLine(true);search.setTypeface(s.font);search.setTextColor(s.ink());search.setHintTextColor(s.muted());search.setHint("搜尋車站");search.setText(query);search.setPadding(s.dp(12),s.dp(10),s.dp(12),s.dp(10));search.setBackground(s.shape(s.bg(),12,s.line(),1));page.rows.add(content,search);LinearLayout list=page.rows.column(4);page.rows.add(content,list);populate(list,options,query);search.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence c,int s2,int c2,int a){}@Override public void onTextChanged(CharSequence c,int s2,int b,int a){populate(list,options,c.toString());}@Override public void afterTextChanged(Editable e){}});}else populate(content,options,query);}
/**
 * Filtering is a case-insensitive substring match on the option text against the trimmed query,
 * and an empty query shows every option. A group header is added each time a non-empty group
 * differs from the last one shown: groups A, A, B give headers A and B, and A, B, A gives three
 * headers. An option with an empty group does not reset the current group. Disabled rows are not
 * enabled, so they ignore taps, and they are drawn at 40% opacity.
 */
void populate(LinearLayout list,JSONArray options,String query){list.removeAllViews();String needle=query.trim().toLowerCase(Locale.ROOT),group="";for(int i=0;i<options.length();i++){JSONObject option=options.optJSONObject(i);if(option==null||(!needle.isEmpty()&&!option.optString("text").toLowerCase(Locale.ROOT).contains(needle)))continue;String header=option.optString("group");if(!header.equals(group)&&!header.isEmpty()){TextView section=s.text(header,13,s.muted(),500);section.setPadding(s.dp(12),s.dp(16),s.dp(12),s.dp(8));page.rows.add(list,section);group=header;}LinearLayout item=page.rows.line();boolean selected=option.optString("value").equals(row.optString("value")),disabled=option.optBoolean("disabled");item.setPadding(s.dp(12),s.dp(14),s.dp(12),s.dp(14));item.setMinimumHeight(s.dp(56));LinearLayout labels=page.rows.column(4);page.rows.add(labels,s.text(option.optString("text"),16,selected?s.accent():s.ink(),selected?550:400));if(!option.optString("subtitle").isEmpty())page.rows.add(labels,s.text(option.optString("subtitle"),12,s.muted(),400));item.addView(labels,new LinearLayout.LayoutParams(0,-2,1));if(selected)item.addView(s.icon(TransportNativeStyle.paths("m5 12 4 4L19 6"),20,s.accent()),new LinearLayout.LayoutParams(s.dp(20),s.dp(20)));item.setBackground(s.shape(selected?s.color("tab-selected",(s.accent()&0xffffff)|0x20000000):0,10,0,0));item.setEnabled(!disabled);item.setAlpha(disabled?.4f:1);item.setContentDescription(option.optString("text")+(selected?"，已選取":""));item.setOnClickListener(v->choose(option.optString("value")));page.rows.add(list,item);}}
/**
 * The arrow buttons move month and rebuild the whole content. Six rows of seven days always cover
 * a full month.
 */
void calendar(){content.removeAllViews();LinearLayout nav=page.rows.line();View previous=action("‹",()->{month=month.minusMonths(1);calendar();}),next=action("›",()->{month=month.plusMonths(1);calendar();});nav.addView(previous,new LinearLayout.LayoutParams(s.dp(44),s.dp(44)));TextView label=s.text(month.getYear()+" 年 "+month.getMonthValue()+" 月",16,s.ink(),600);label.setGravity(Gravity.CENTER);nav.addView(label,new LinearLayout.LayoutParams(0,s.dp(44),1));nav.addView(next,new LinearLayout.LayoutParams(s.dp(44),s.dp(44)));page.rows.add(content,nav);LinearLayout weekdays=page.rows.line();for(String day:new String[]{"日","一","二","三","四","五","六"}){TextView view=s.text(day,13,s.muted(),400);view.setGravity(Gravity.CENTER);weekdays.addView(view,new LinearLayout.LayoutParams(0,s.dp(32),1));}page.rows.add(content,weekdays);/* the grid starts on the Sunday on or before the first of the month */LocalDate start=month.minusDays(month.getDayOfWeek().getValue()%7),today=LocalDate.now(ZoneId.of("Asia/Taipei"));for(int week=0;week<6;week++){LinearLayout line=page.rows.line();for(int day=0;day<7;day++){LocalDate date=start.plusDays(week*7+day);boolean selected=date.toString().equals(row.optString("value"));TextView cell=s.text(String.valueOf(date.getDayOfMonth()),15,selected?s.color("cta-text",s.dark?s.bg():Color.WHITE):s.ink(),selected?600:400);cell.setGravity(Gravity.CENTER);cell.setAlpha(date.getMonth()==month.getMonth()?1:.6f);cell.setBackground(s.shape(selected?s.accent():0,22,date.equals(today)?s.accent():0,date.equals(today)?1:0));cell.setContentDescription(date.toString());cell.setOnClickListener(v->choose(date.toString()));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,s.dp(44),1);params.setMargins(s.dp(2),s.dp(2),s.dp(2),s.dp(2));line.addView(cell,params);}page.rows.add(content,line);}page.rows.add(content,action("今天",()->choose(today.toString())));}
/**
 * A stored value of "9:5" puts the wheels at 9 and 5, and applying writes "09:05". A part that is
 * missing or not numeric leaves its wheel at 0.
 */
void time(){LinearLayout line=page.rows.line();line.setGravity(Gravity.CENTER);String[] value=row.optString("value","12:00").split(":");NumberPicker hour=wheel(23,value.length>0?value[0]:"12"),minute=wheel(59,value.length>1?value[1]:"00");line.addView(hour,new LinearLayout.LayoutParams(s.dp(100),s.dp(220)));line.addView(s.text(":",22,s.ink(),600));line.addView(minute,new LinearLayout.LayoutParams(s.dp(100),s.dp(220)));page.rows.add(content,line);LinearLayout actions=page.rows.line();actions.setGravity(Gravity.END);actions.addView(action("套用",()->choose(String.format(Locale.US,"%02d:%02d",hour.getValue(),minute.getValue()))),new LinearLayout.LayoutParams(-2,s.dp(48)));page.rows.add(content,actions);}
/**
 * Labels are zero-padded, so 0 shows as "00". An unparseable value leaves the picker at its
 * minimum, 0.
 */
NumberPicker wheel(int maximum,String value){NumberPicker picker=new NumberPicker(page.activity);picker.setMinValue(0);picker.setMaxValue(maximum);String[] labels=new String[maximum+1];for(int i=0;i<labels.length;i++)labels[i]=String.format(Locale.US,"%02d",i);picker.setDisplayedValues(labels);try{picker.setValue(Integer.parseInt(value));}catch(Exception ignored){}picker.setWrapSelectorWheel(true);picker.setTextColor(s.ink());picker.setTextSize(s.dp(22));return picker;}
}
