/*
 * Shows a logout confirmation dialog built entirely in code, with a dark or light palette and
 * sizes converted from dp. Its message names either this device or all devices and says downloaded
 * airport assets are kept. The completion callback runs exactly once, from the dismiss listener.
 * It gets true only when the logout button closed the dialog. The close button, the cancel button,
 * a tap outside and the back key all deliver false.
 */
package tw.elvilix.airport.dev;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

final class MemberLogoutDialog {
  /**
   * Creates and shows views, so it must run on the UI thread; MemberPlugin posts it there with
   * runOnUiThread.
   */
  static void show(Activity activity, boolean allDevices, boolean dark, Consumer<Boolean> completion) {
    Dialog dialog = new Dialog(activity);
    // A one-element array lets the click lambdas set the outcome and the dismiss listener read it
    // later. It starts false, so any dismissal other than the logout button reports a cancel.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); boolean[] result = {false};
    int card = Color.parseColor(dark ? "#142936" : "#ffffff"), text = Color.parseColor(dark ? "#e8f2f6" : "#173340"), action = Color.parseColor(dark ? "#91ddd0" : "#146b60");
    // p converts dp to pixels with rounding: at density 2.75, 24 dp becomes 66 px.
    float scale = activity.getResources().getDisplayMetrics().density; IntUnaryOperator p = v -> Math.round(v * scale); Typeface face = activity.getResources().getFont(R.font.inter_variable);
    LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(p.applyAsInt(24), p.applyAsInt(16), p.applyAsInt(24), p.applyAsInt(24)); GradientDrawable panel = new GradientDrawable(); panel.setColor(card); panel.setCornerRadius(p.applyAsInt(20)); root.setBackground(panel);
    // With weight 1 the title takes the remaining width, leaving a 44 dp square for the close
    // button, which only dismisses.
    LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); TextView title = new TextView(activity); title.setText("確認登出？"); title.setTextColor(text); title.setTypeface(face, Typeface.BOLD); title.setTextSize(20); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Button close = new Button(activity); close.setText("×"); close.setTextSize(24); close.setTextColor(text); close.setBackgroundColor(Color.TRANSPARENT); close.setContentDescription("關閉"); close.setOnClickListener(v -> dialog.dismiss()); header.addView(close, new LinearLayout.LayoutParams(p.applyAsInt(44), p.applyAsInt(44))); root.addView(header);
    ScrollView scroll = new ScrollView(activity); TextView content = new TextView(activity); content.setText(allDevices ? "將登出所有裝置；已下載的機場素材會保留。" : "將登出此裝置；已下載的機場素材會保留。"); content.setTextColor(text); content.setTypeface(face); content.setTextSize(16); content.setPadding(0, p.applyAsInt(16), 0, p.applyAsInt(24)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // One loop builds both buttons, and the label decides styling and outcome. The logout button
    // is filled with the action colour, while cancel is transparent with action-coloured text.
    LinearLayout buttons = new LinearLayout(activity); buttons.setGravity(Gravity.END); for (String labelText : new String[] {"取消", "登出"}) {
      Button option = new Button(activity); option.setText(labelText); option.setAllCaps(false); option.setTypeface(face); option.setTextSize(15); option.setTextColor(labelText.equals("登出") ? (dark ? card : Color.WHITE) : action); GradientDrawable shape = new GradientDrawable(); shape.setColor(labelText.equals("登出") ? action : Color.TRANSPARENT); shape.setCornerRadius(p.applyAsInt(12)); option.setBackground(shape); option.setPadding(p.applyAsInt(20), 0, p.applyAsInt(20), 0); option.setMinHeight(p.applyAsInt(48)); option.setOnClickListener(v -> { result[0] = labelText.equals("登出"); dialog.dismiss(); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, p.applyAsInt(48)); params.setMarginStart(p.applyAsInt(8)); buttons.addView(option, params);
    }
    // The dismiss listener is the only place completion is called, so every way of closing reports
    // through it.
    root.addView(buttons); dialog.setContentView(root); dialog.setCanceledOnTouchOutside(true); dialog.setOnDismissListener(value -> completion.accept(result[0])); dialog.show();
    // Window settings are applied after show(). The transparent background lets the panel's
    // rounded corners show. Width is the screen width minus 48 dp, capped at 420 dp: a 360 dp
    // screen at density 2 gives min(720 - 96, 840) = 624 px.
    Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - p.applyAsInt(48), p.applyAsInt(420)), ViewGroup.LayoutParams.WRAP_CONTENT); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams attributes = window.getAttributes(); attributes.dimAmount = 0.4f; window.setAttributes(attributes); }
  }
}
