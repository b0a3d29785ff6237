/*
 * Builds Android view trees from JSON node descriptions for the owning page. `make` switches on
 * each node's "type" string, recurses into "children", and returns containers, labels, buttons,
 * text fields, pickers and route-timeline pieces. Colors, dp conversion, shapes, fonts and vector
 * icons all come from the `TransportNativeStyle` that the page holds. User input goes back through
 * `page.emit` with the node's id, an event type ("click", "toggle" or "value") and an optional
 * JSON payload. Spacing depends on `column` storing its gap in the view tag, which `add` then
 * reads. Transit-system logo bitmaps are cached per code in `logos` for the life of the instance.
 */
package tw.elvilix.airport.dev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the owning page, which receives every emitted event, and a logo cache that belongs to this
 * instance alone.
 */
final class TransportNativeRows {
    final NativeTransportPage page;
    final TransportNativeStyle style;
    final Context context;
    /**
     * Keyed by transport system code. `BitmapFactory.decodeStream` returns null when it cannot
     * decode, and a null stored here makes the next lookup try the asset again.
     */
    final Map<String, Bitmap> logos = new HashMap<String, Bitmap>();

/**
 * Style and context are read from the owner, so `owner.style` must already be set when this runs.
 */
TransportNativeRows(NativeTransportPage owner) {
    page = owner;
    style = owner.style;
    context = style.context;
}

/**
 * The gap, in dp, is kept as an `Integer` tag that `add` turns into a top margin between children.
 * Replacing the tag with a non-Integer (as `action` and `field` do) makes later `add` calls fall
 * back to 12dp.
 */
LinearLayout column(int gap) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setTag(gap);
    return row;
}

LinearLayout line() {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
}

/**
 * A null child is skipped silently, which is how `make`'s null results drop out of the tree. The
 * first child gets no top margin. For example, three children in `column(8)` get top margins of 0,
 * 8dp and 8dp.
 */
void add(LinearLayout parent, View child) {
    if (child == null) return;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    if (parent.getChildCount() > 0) params.topMargin = style.dp(parent.getTag() instanceof Integer ? (Integer)parent.getTag() : 12);
    parent.addView(child, params);
}

TextView label(String text, float size, int color, int weight) {
    return style.text(text, size, color, weight);
}

/**
 * Zero width with weight 1 makes the view take whatever horizontal space is left in a horizontal
 * row.
 */
LinearLayout.LayoutParams weighted() {
    return new LinearLayout.LayoutParams(0, -2, 1);
}

void icon(LinearLayout row, JSONArray paths, int size, int color) {
    icon(row, paths, size, color, true);
}

/**
 * Does nothing for an empty path array, so callers can pass a missing "icon" freely. The 8dp right
 * margin is applied only when `gap` is true, which `button` uses to skip it for icon-only buttons.
 */
void icon(LinearLayout row, JSONArray paths, int size, int color, boolean gap) {
    if (paths.length() == 0) return;
    View v = style.icon(paths, size, color);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(style.dp(size), style.dp(size));
    p.rightMargin = style.dp(gap ? 8 : 0);
    row.addView(v, p);
}

void emit(String type, String id) {
    page.emit(type, id, null);
}

/**
 * Sends `{value, commit}`. `commit` is false for each keystroke and true when the edit is
 * submitted or a non-compact field loses focus. A failed `put` still emits, possibly with a
 * partial payload.
 */
void value(String id, String value, boolean commit) {
    JSONObject event = new JSONObject();
    try {
        event.put("value", value);
        event.put("commit", commit);
    } catch (Exception ignored) {
    }
    page.emit("value", id, event);
}

/**
 * Types not matched by a case go to the `default` branch and become a vertical container of their
 * children. A null node returns null, which `add` ignores.
 */
View make(JSONObject node) {
    if (node == null) return null;
    String type = node.optString("type");
    String text = node.optString("text");
    String id = node.optString("id");
    JSONArray children = TransportNativeStyle.array(node, "children");
    JSONObject props = TransportNativeStyle.object(node, "style");
    switch (type) {
    default: {
        // The gap depends on the type. "list" gets 0, "card" gets its style "gap" (default 14),
        // and anything else gets 12.
        LinearLayout out = column(type.equals("list") ? 0 : type.equals("card") ? props.optInt("gap", 14) : 12);
        for (int i = 0; i < children.length(); i += 1) add(out, make(children.optJSONObject(i)));
        if (type.equals("card")) {
            out.setTag(props.optInt("gap", 14));
            int side = style.dp((float)props.optDouble("paddingSide", 20));
            int top = style.dp((float)props.optDouble("paddingTop", 20));
            out.setPadding(side, top, side, top);
            // The background comes from the style's "background" color, falling back to the panel
            // color, with a border in the line color whose width defaults to 1.
            out.setBackground(style.shape(TransportNativeStyle.parse(props.optString("background"), style.panel()), (float)props.optDouble("radius", 16), style.line(), (float)props.optDouble("borderWidth", 1)));
        }
        // A container's own text is shown only when it has no children, as a muted 13sp note.
        if (children.length() == 0 && !text.isEmpty()) add(out, label(text, 13, style.muted(), 400));
        return out;
    }
    case "heading": {
        LinearLayout row = line();
        for (int i = 0; i < children.length(); i += 1) {
            View child = make(children.optJSONObject(i));
            if (child == null) continue;
            // The first child takes the remaining width. Each later child wraps its content and
            // sits 12dp after the one before it.
            LinearLayout.LayoutParams p = i == 0 ? weighted() : new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) p.leftMargin = style.dp(12);
            row.addView(child, p);
        }
        return row;
    }
    case "routeHeading": {
        /* The first child becomes an icon-only info button; the rest render as usual. */
        LinearLayout row = line();
        row.addView(label(text, 16, style.ink(), 600), weighted());
        for (int i = 0; i < children.length(); i += 1) {
            JSONObject child = children.optJSONObject(i);
            if (i == 0) {
                // Edits go to a copy so the original child node is left untouched. Empty text
                // makes `button` add no label. `link` true removes the side padding and the
                // border.
                JSONObject info = copy(child);
                try {
                    info.put("text", "");
                    info.put("icon", TransportNativeStyle.paths(
                        "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0ZM12 11v6M12 7v.1"
                    ));
                    info.put("link", true);
                } catch (Exception ignored) {}
                View button = button(info, "");
                // This has to come after `button()`, because `action` inside it has already set
                // the description to the now-empty text. It falls back to a fixed label when the
                // child has no text.
                button.setContentDescription(child.optString("text", "說明"));
                row.addView(button, new LinearLayout.LayoutParams(style.dp(44), style.dp(44)));
            } else {
                View extra = make(child);
                if (extra != null) row.addView(extra, new LinearLayout.LayoutParams(-2, -2));
            }
        }
        return row;
    }
    case "field": return field(node);
    case "emphasis": return label(text, (float)props.optDouble("fontSize", 16), style.ink(), 600);
    case "note": return label(text, (float)props.optDouble("fontSize", 13), style.muted(), 400);
    case "title": return label(text, (float)props.optDouble("fontSize", 17), style.ink(), 600);
    case "error": {
        // The text and background colors are fixed pairs picked by the dark flag. The polite live
        // region lets accessibility services announce a changed error without interrupting.
        TextView v = label(text, 14, style.dark ? 0xffffb4ab : 0xffa32a24, 400);
        v.setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(12));
        v.setBackground(style.shape(style.dark ? 0xff3a2428 : 0xffffe9e7, 12, 0, 0));
        v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return v;
    }
    case "actions":
    case "roadOptions": {
        LinearLayout row = line();
        for (int i = 0; i < children.length(); i += 1) {
            // Every button gets weight 1, so the buttons split the row equally. A null child is
            // skipped, but its index still decides whether a left margin is added.
            View item = makeButtonChild(children.optJSONObject(i), type.equals("roadOptions") ? "road" : "");
            if (item == null) continue;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) p.leftMargin = style.dp(12);
            row.addView(item, p);
        }
        return row;
    }
    case "roadStep": {
        LinearLayout row = line();
        // The number sits in a fixed 24dp column so the step text lines up from one step to the
        // next.
        row.addView(label(node.optString("number"), 12, style.muted(), 400), new LinearLayout.LayoutParams(style.dp(24), -2));
        row.addView(label(text, 14, style.ink(), 400), weighted());
        row.addView(label(node.optString("distance"), 12, style.muted(), 400), new LinearLayout.LayoutParams(-2, -2));
        row.setPadding(0, style.dp(10), 0, style.dp(10));
        return row;
    }
    case "skeleton": {
        LinearLayout v = column(10);
        v.setContentDescription(text);
        // Two indeterminate horizontal bars, tinted with the line color, act as a loading
        // placeholder. The node text is exposed only as the content description.
        for (int i = 0; i < 2; i += 1) {
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            bar.setIndeterminateTintList(ColorStateList.valueOf(style.line()));
            add(v, bar);
        }
        return v;
    }
    case "transitIdentity": return transit(node);
    case "routePoint": return routePoint(node);
    case "routeStop": return two(text, node.optString("time"), 13);
    case "routeStep": return routeStep(node);
    case "routeOverview": return overview(node);
    case "routeTimeline": {
        // A zero gap stacks route steps flush, so each step's full-height `Track` line meets the
        // next one.
        LinearLayout out = column(0);
        for (int i = 0; i < children.length(); i += 1) add(out, make(children.optJSONObject(i)));
        return out;
    }
    case "etaLine":
    case "guidanceLine":
    case "guidanceStation": {
        // Sizes are 26 for guidanceStation, 16 for etaLine and 14 for guidanceLine. `two` switches
        // to weight 600 at 16 and above, so only the last is regular weight.
        int fontSize = type.equals("guidanceStation") ? 26 : type.equals("etaLine") ? 16 : 14;
        return two(text, node.optString("time"), fontSize);
    }
    case "flightIdentity": {
        LinearLayout row = line();
        String image = node.optString("image");
        // Only PNG data URIs are accepted. Everything after the first comma is base64-decoded, and
        // the logo is added only when the decoded bytes are under 200000. A decode exception skips
        // the logo and keeps the name column.
        if (image.startsWith("data:image/png;base64,")) {
            try {
                byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
                if (bytes.length < 200000) {
                    ImageView logo = new ImageView(context);
                    logo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(style.dp(32), style.dp(28));
                    p.rightMargin = style.dp(10);
                    row.addView(logo, p);
                }
            } catch (Exception ignored) {}
        }
        LinearLayout name = column(4);
        add(name, label(text, 17, style.ink(), 600));
        add(name, label(node.optString("airline"), 12, style.muted(), 400));
        row.addView(name, weighted());
        return row;
    }
    case "departure": return departure(node);
    case "details": {
        LinearLayout wrap = column(12);
        JSONObject summary = new JSONObject();
        try {
            summary.put("id", id);
            // Only the arrow prefix reflects the "open" flag. The children below are rendered
            // either way.
            summary.put("text", (node.optBoolean("open") ? "▾ " : "▸ ") + text);
            summary.put("link", true);
        } catch (Exception ignored) {}
        View button = button(summary, "");
        // This replaces the listener that `action` set inside `button`. A tap therefore emits
        // "toggle" instead of "click" and does not call `page.blurFields`.
        button.setOnClickListener(v -> emit("toggle", id));
        add(wrap, button);
        for (int i = 0; i < children.length(); i += 1) add(wrap, make(children.optJSONObject(i)));
        return wrap;
    }
    case "tabs":
    case "chips":
    case "parkingPills":
    case "routes": return buttons(node, type);
    case "iconTitle": {
        LinearLayout row = line();
        // A 20dp accent icon comes first, then each child in turn takes a weighted share of the
        // rest of the row.
        icon(row, TransportNativeStyle.array(node, "icon"), 20, style.accent());
        for (int i = 0; i < children.length(); i += 1) {
            View child = make(children.optJSONObject(i));
            if (child != null) row.addView(child, weighted());
        }
        return row;
    }
    case "originSearch": {
        /* Fields take the remaining width; other children become icon-only buttons
         * whose text is kept as the content description. */
        LinearLayout row = line();
        for (int i = 0; i < children.length(); i += 1) {
            JSONObject child = children.optJSONObject(i);
            if (child == null) continue;
            if ("field".equals(child.optString("type"))) {
                row.addView(field(child), weighted());
                continue;
            }
            // Clearing "lines" stops `button` from rebuilding text out of a multi-line array.
            // Setting secondary instead of primary gives accent-colored content, a transparent
            // fill and a 1dp line-colored border.
            JSONObject button = copy(child);
            try {
                button.put("text", "");
                button.put("lines", new JSONArray());
                button.put("primary", false);
                button.put("secondary", true);
            } catch (Exception ignored) {}
            View item = button(button, "");
            // This overrides the empty description that `action` set from the cleared text. A
            // fixed fallback is used when the child has no text.
            item.setContentDescription(child.optString("text", "搜尋地點"));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                style.dp(44),
                style.dp(48)
            );
            p.leftMargin = style.dp(8);
            row.addView(item, p);
        }
        return row;
    }
    case "modalOption": {
        /* Option list entries reuse the button with a fixed plain style. */
        JSONObject option = copy(node);
        try {
            option.put("style", new JSONObject(
                "{\"fontSize\":16,\"fontWeight\":400,\"height\":56,\"radius\":10,"
                + "\"borderWidth\":0,\"paddingTop\":14,\"paddingSide\":12,"
                + "\"background\":\"transparent\"}"
            ));
        } catch (Exception ignored) {}
        return button(option, "");
    }
    case "grid": return grid(children);
    case "choice": {
        /* The whole option row is one tap target. */
        LinearLayout row = column(6);
        add(row, label(text, 15, style.ink(), 600));
        if (!node.optString("subtitle").isEmpty()) {
            add(row, label(node.optString("subtitle"), 12, style.muted(), 400));
        }
        row.setPadding(style.dp(16), style.dp(16), style.dp(16), style.dp(16));
        // Only options flagged "card" get a bordered background. Their radius comes from the node
        // style (default 12), not the fixed 16.
        if (node.optBoolean("card")) {
            row.setBackground(style.shape(style.bg(), (float)props.optDouble("radius", 12), style.line(), 1));
        }
        row.setMinimumHeight(style.dp(56));
        // `action` makes the whole column focusable and clickable, emits "click" with the node id,
        // and dims it when disabled.
        action(row, node, "click");
        return row;
    }
    case "date":
    case "select":
    case "time": return fieldChoice(node);
    case "button": return button(node, "");
    case "switch": {
        Switch toggle = new Switch(context);
        toggle.setText(text);
        toggle.setTextColor(style.ink());
        toggle.setTypeface(style.font);
        // The checked state is set before the listener is attached, so the initial value does not
        // emit an event. Toggles send only `{checked}` and do not blur the fields.
        toggle.setChecked(node.optBoolean("checked"));
        toggle.setEnabled(!node.optBoolean("disabled"));
        toggle.setOnCheckedChangeListener((checkedView, checked) -> {
            JSONObject event = new JSONObject();
            try { event.put("checked", checked); } catch (Exception ignored) {}
            page.emit("value", id, event);
        });
        return toggle;
    }
    }
}
/**
 * Round-tripping through `toString` gives an independent deep copy. A null source yields an empty
 * object, and so does a parse failure.
 */
static JSONObject copy(JSONObject source) {
    try { return new JSONObject(source == null ? "{}" : source.toString()); }
    catch (Exception ignored) { return new JSONObject(); }
}

/**
 * Sets the tag to the node id, which replaces `column`'s gap tag, so `add` must not be used on the
 * target afterwards. A disabled view is dimmed to 0.45 alpha unless "cooldown" is set, which keeps
 * it fully opaque. The description comes from the node text, and callers that need another
 * description set it after this call.
 */
void action(View target, JSONObject node, String eventType) {
    String id = node.optString("id");
    target.setTag(id);
    // Enabled state is set first because the alpha on the next line reads it back.
    target.setEnabled(!node.optBoolean("disabled"));
    target.setAlpha(target.isEnabled() || node.optBoolean("cooldown") ? 1f : .45f);
    target.setClickable(true);
    target.setFocusable(true);
    target.setContentDescription(node.optString("text"));
    target.setOnClickListener(v -> {
        page.blurFields();
        emit(eventType, id);
    });
 }

/**
 * Returns null for a null node so the calling loop can skip it.
 */
View makeButtonChild(JSONObject node, String variant) {
    if (node == null) return null;
    return button(node, variant);
}

/* Buttons get a 48dp minimum height (52dp for tabs). Tabs are equal-width
 * controls with an underline indicator; other button rows scroll horizontally. */
View button(JSONObject node, String variant) {
// Style properties in `p` override the variant defaults throughout this method.
JSONObject p = TransportNativeStyle.object(node, "style");
    boolean active = node.optBoolean("selected");
    boolean primary = node.optBoolean("primary");
    boolean secondary = node.optBoolean("secondary");
    boolean bare = node.optBoolean("link");
    // Content is centered for primary buttons, for the "centered" flag, for textAlign "center",
    // and always for the tabs and chips variants.
    boolean center = primary || node.optBoolean("centered") || "center".equals(p.optString("textAlign"))
        || variant.equals("tabs") || variant.equals("chips");
    float radius = (float)p.optDouble("radius", variant.equals("tabs") ? 0 : 12);
    // Content color is chosen in order. A primary button uses the "cta-text" color (falling back
    // to the background color in dark mode and white otherwise). A secondary button uses accent.
    // Otherwise the style color is used, falling back to accent when selected and ink when not.
    int color = primary ? style.color("cta-text", style.dark ? style.bg() : Color.WHITE)
        : secondary ? style.accent()
        : TransportNativeStyle.parse(p.optString("color"), active ? style.accent() : style.ink());
    LinearLayout outer = column(0);
    LinearLayout row = line();
    outer.setGravity(Gravity.CENTER_VERTICAL);
    outer.setMinimumHeight(style.dp((float)p.optDouble("height", variant.equals("tabs") ? 52 : 48)));
    row.setGravity(center ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
    // Link-style buttons have no side padding. The top padding value is reused for the bottom, so
    // the padding is symmetric.
    int side = bare ? 0 : style.dp((float)p.optDouble("paddingSide", 14));
    row.setPadding(side, style.dp((float)p.optDouble("paddingTop", 10)), side,
        style.dp((float)p.optDouble("paddingTop", 10)));
    JSONObject routeCard = node.optJSONObject("routeCard");
    JSONObject roadCard = node.optJSONObject("roadCard");
    // A routeCard takes precedence over both roadCard and plain text.
    if (routeCard != null) {
    /* The whole candidate card is one action; metadata remains secondary text. */
        LinearLayout card = column(8);
        add(card, two(routeCard.optString("title"), routeCard.optString("eta"), 16));
        LinearLayout systems = line();
        JSONArray chips = TransportNativeStyle.array(routeCard, "systems");
        // Systems are separated by " › ", and each one shows a 20dp logo followed by its short
        // name.
        for (int i = 0; i < chips.length(); i += 1) {
            if (i > 0) systems.addView(label(" › ", 14, style.muted(), 400));
            JSONObject system = chips.optJSONObject(i);
            systems.addView(systemLogo(system, 20));
            systems.addView(label(system.optString("shortName"), 12, style.ink(), 400));
        }
        add(card, systems);
        add(card, label(routeCard.optString("route"), 13, style.muted(), 400));
        add(card, label(routeCard.optString("meta"), 12, style.muted(), 400));
        row.addView(card, new LinearLayout.LayoutParams(-1, -2));
    } else {
        // Without a roadCard and with two or more "lines", the lines replace the text. For
        // example, ["A","B"] becomes "A B" for chips and "A\nB" otherwise, while a single line is
        // ignored.
        String content = roadCard != null ? roadCard.optString("title") : node.optString("text");
        JSONArray extra = TransportNativeStyle.array(node, "lines");
        if (roadCard == null && extra.length() > 1) {
            List<String> parts = new ArrayList<String>();
            for (int i = 0; i < extra.length(); i += 1) parts.add(extra.optString(i));
            content = TextUtils.join(variant.equals("chips") ? " " : "\n", parts);
        }
        // The icon's right gap is kept only when text follows, so an icon-only button has no
        // trailing margin.
        icon(row, TransportNativeStyle.array(node, "icon"), 18, color, !content.isEmpty());
        TextView text = label(content, (float)p.optDouble("fontSize", variant.equals("tabs") ? 16 : 14),
            color, primary || active ? 600 : p.optInt("fontWeight", 400));
        if (variant.equals("chips") || variant.equals("tabs") || variant.equals("parkingPills")) {
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        // With empty content no TextView is added at all, which leaves just the icon and any
        // trailing icon.
        if (!content.isEmpty()) {
            text.setGravity(center ? Gravity.CENTER : Gravity.START);
            // Chips, pills and centered buttons wrap their text. Others give it the remaining
            // width, which pushes a trailing icon to the far edge.
            row.addView(text, variant.equals("chips") || variant.equals("parkingPills") || center
                ? new LinearLayout.LayoutParams(-2, -2) : weighted());
        }
        if (!node.optString("trailingIcon").isEmpty()) {
            View chevron = style.icon(
                TransportNativeStyle.paths(node.optString("trailingIcon")),
                18,
                style.accent()
            );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                style.dp(18),
                style.dp(18)
            );
            params.leftMargin = style.dp(8);
            row.addView(chevron, params);
        }
    }
    outer.addView(row, new LinearLayout.LayoutParams(-1, -2));
    // Tabs draw no background or border. A 3dp accent underline marks the selected tab and a 1dp
    // line-colored one marks the others.
    if (variant.equals("tabs")) {
    /* Tabs mark selection with color and a 3dp underline. */
        View indicator = new View(context);
        indicator.setBackgroundColor(active ? style.accent() : style.line());
        outer.addView(indicator, new LinearLayout.LayoutParams(-1,
            style.dp(active ? 3 : 1)));
    } else {
        // The fill is accent for primary, transparent for secondary, and otherwise the style
        // background, falling back to the "tab-selected" tint when selected. The border is accent
        // when selected, the line color for secondary, and otherwise the style borderColor. The
        // border width is 0 for links, 1 for secondary, and otherwise the style borderWidth
        // (default 1).
        outer.setBackground(style.shape(primary ? style.accent()
            : secondary ? Color.TRANSPARENT
            : TransportNativeStyle.parse(p.optString("background"), active ? style.color("tab-selected", 0x20146b60) : Color.TRANSPARENT),
            radius, active ? style.accent()
            : secondary ? style.line()
            : TransportNativeStyle.parse(p.optString("borderColor"), style.line()),
            bare ? 0 : secondary
            ? 1 : (float)p.optDouble("borderWidth", 1)));
    }
    // This runs last so enabled state, alpha and the click listener apply to the outer view that
    // callers add. It also replaces the outer column's gap tag with the id.
    action(outer, node, "click");
    outer.setSelected(active);
    return outer;
}

View buttons(JSONObject node, String variant) {
JSONArray items = TransportNativeStyle.array(node, "children");
    LinearLayout row = line();
    for (int i = 0; i < items.length(); i += 1) {
        View child = button(items.optJSONObject(i), variant);
        // Tabs split the width equally with no margins. Routes are fixed at 280dp and the rest
        // wrap, each with an 8dp gap after the first.
        LinearLayout.LayoutParams params = variant.equals("tabs")
            ? new LinearLayout.LayoutParams(0, -2, 1)
            : new LinearLayout.LayoutParams(variant.equals("routes") ? style.dp(280) : -2, -2);
        if (i > 0 && !variant.equals("tabs")) params.leftMargin = style.dp(8);
        row.addView(child, params);
    }
    if (variant.equals("tabs")) return row;
    // Every variant except tabs is wrapped in a horizontal scroll with no scrollbar, so long rows
    // can be swiped instead of squeezed.
    HorizontalScrollView scroll = new HorizontalScrollView(context);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    scroll.addView(row, new FrameLayout.LayoutParams(-2, -2));
    return scroll;
}

/**
 * Places consecutive select, date, time and field nodes two to a row, and gives every other node a
 * full-width line that also ends the current pair. A half-filled row gets an empty weighted spacer
 * so the lone control keeps half the width. For example, [field, select, field, note] gives (field
 * | select), (field | spacer), then note.
 */
View grid(JSONArray items) {
    LinearLayout out = column(14);
    LinearLayout row = null;
    int count = 0;
    List<String> twoUp = Arrays.asList("select", "date", "time", "field");
    for (int i = 0; i < items.length(); i += 1) {
        JSONObject node = items.optJSONObject(i);
        String type = node.optString("type");
        if (twoUp.contains(type)) {
            if (row == null) {
                row = line();
                add(out, row);
                count = 0;
            }
            View child = make(node);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // Only the second control in a pair gets the 12dp left margin.
            if (count > 0) params.leftMargin = style.dp(12);
            row.addView(child, params);
            count += 1;
            if (count == 2) {
                row = null;
                count = 0;
            }
        } else {
            // A non-paired node arriving after a single control fills the other half with a spacer
            // before starting its own line.
            if (row != null && count == 1) row.addView(new View(context), weighted());
            row = null;
            add(out, make(node));
        }
    }
    // The same padding is applied when the list ends on an unpaired control.
    if (row != null && count == 1) row.addView(new View(context), weighted());
    return out;
}

View fieldChoice(JSONObject node) {
    /* Pickers render as a button showing the label and the selected option's text. */
    LinearLayout wrap = column(8);
    if (!node.optString("text").isEmpty()) add(wrap, label(node.optString("text"), 12, style.muted(), 400));
    // The shown value starts as the raw stored value, so a stored value that matches no option is
    // displayed as-is.
    String stored = node.optString("value"), value = stored;
    JSONArray options = TransportNativeStyle.array(node, "options");
    for (int i = 0; i < options.length(); i += 1) {
        JSONObject option = options.optJSONObject(i);
        // The shown value is the text of the option matching the stored value. The loop does not
        // stop early, so when values repeat the last match wins.
        if (stored.equals(option.optString("value"))) value = option.optString("text");
    }
    // A fixed placeholder is shown only when neither the stored value nor the matched option text
    // is non-empty.
    if (value.isEmpty()) value = "請選擇";
    // For date pickers every '-' in the shown value is replaced with '/'.
    if (node.optString("type").equals("date")) value = value.replace('-', '/');
    // The launcher is a copy of the node with the shown value as its text, no lines, a trailing
    // icon and start alignment, so `button` renders it like a dropdown.
    JSONObject launcher = copy(node);
    try {
        launcher.put("text", value);
        launcher.put("lines", new JSONArray());
        launcher.put("trailingIcon", "m6 9 6 6 6-6");
        launcher.put("centered", false);
        JSONObject buttonProps = copy(TransportNativeStyle.object(node, "style"));
        buttonProps.put("textAlign", "start");
        launcher.put("style", buttonProps);
    } catch (Exception ignored) {}
    View button = button(launcher, "");
    /* Label and value are announced together in one content description. */
    button.setContentDescription(node.optString("text") + "，" + value);
    // This replaces the click listener from `action`, so a tap emits no "click". Instead the
    // original node is passed to `page.fields` after the fields are blurred.
    button.setOnClickListener(v -> {
        page.blurFields();
        page.fields(node);
    });
    add(wrap, button);
    return wrap;
}

View field(JSONObject node) {
    LinearLayout wrap = column(8);
    String id = node.optString("id");
    // Compact fields hide their label. Their content description still carries the text.
    if (!node.optBoolean("compact") && !node.optString("text").isEmpty()) {
        add(wrap, label(node.optString("text"), 12, style.muted(), 400));
    }
    EditText input = new EditText(context);
    input.setTextSize((float)TransportNativeStyle.object(node, "style").optDouble("fontSize", 16));
    input.setTypeface(style.font);
    input.setTextLocale(Locale.TAIWAN);
    input.setTextColor(style.ink());
    input.setHintTextColor(style.muted());
    input.setSingleLine(true);
    input.setSelectAllOnFocus(false);
    input.setText(node.optString("value"));
    input.setHint(node.optString("placeholder"));
    input.setTag(id);
    input.setContentDescription(node.optString("text"));
    input.setEnabled(!node.optBoolean("disabled"));

    input.setBackground(style.shape(style.bg(), 12, style.line(), 1));
    input.setPadding(style.dp(12), style.dp(10), style.dp(12), style.dp(10));
    input.setMinHeight(style.dp(48));
    // Input is capped at "maxLength" characters, 160 by default.
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(node.optInt("maxLength", 160))});
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // With saving and autofill both off, the text shown always comes from the node on each build
    // rather than restored or suggested state.
    input.setSaveEnabled(false);
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    // The keyboard action is "search" when the node names a submit target, and "done" otherwise.
    input.setImeOptions(node.optString("submitId").isEmpty() ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_SEARCH);
    // The listener is attached after `setText`, so filling in the initial value does not emit an
    // event.
    input.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Each keystroke emits an uncommitted value.
        value(id, value.toString(), false);
        }
        public void afterTextChanged(Editable value) {}
    });
    input.setOnFocusChangeListener((v, focused) -> {
        page.editing(focused);
        // Losing focus emits the current text, committed unless the field is compact.
        if (!focused) value(id, input.getText().toString(), !node.optBoolean("compact"));
    });
    input.setOnEditorActionListener((v, action, e) -> {
    // The keyboard action commits the value, blurs the fields, and then clicks the submit target
    // if there is one. Returning true consumes the action, so the IME does not handle it further.
    value(id, input.getText().toString(), true);
        page.blurFields();
        if (!node.optString("submitId").isEmpty()) emit("click", node.optString("submitId"));
        return true;
    });
    add(wrap, input);
    return wrap;
}

/**
 * The main text takes the remaining width and is bold at 16sp or more. The muted 12sp second text
 * is added only when non-empty, after a 12dp gap. The row is bottom-aligned so the two sizes share
 * a bottom edge.
 */
View two(String first, String second, float size) {
    LinearLayout row = line();
    row.setGravity(Gravity.BOTTOM);
    row.addView(label(first, size, style.ink(), size >= 16 ? 600 : 400), weighted());
    if (!second.isEmpty()) {
        TextView time = label(second, 12, style.muted(), 400);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.leftMargin = style.dp(12);
        row.addView(time, p);
    }
    return row;
}

View departure(JSONObject node) {
    LinearLayout row = line();
    LinearLayout left = column(6);
    LinearLayout right = column(3);
    JSONObject serviceStyle = TransportNativeStyle.object(node, "serviceStyle");
    // The service label uses the color from the node's "serviceStyle", falling back to accent.
    add(left, label(node.optString("service"), 12, TransportNativeStyle.parse(serviceStyle.optString("color"), style.accent()), 500));
    add(left, label(node.optString("destination"), 14, style.ink(), 400));
    add(right, label(node.optString("main"), 22, style.ink(), 600));
    add(right, label(node.optString("note"), 12, style.muted(), 400));
    // The right column is end-aligned so the large main value and its note hug the right edge.
    right.setGravity(Gravity.END);
    row.addView(left, weighted());
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
    p.leftMargin = style.dp(12);
    row.addView(right, p);
    return row;
}

/**
 * Looks in the cache first, then loads a bundled PNG from the app assets, but only for a fixed
 * list of seven codes. With no bitmap it falls back to the system's vector icon in ink. The layout
 * params are set on the image itself, so callers that add it without params keep the square size.
 */
View systemLogo(JSONObject system, int size) {
    String code = system.optString("code");
    Bitmap logo = logos.get(code);
    if (logo == null && Arrays.asList("TRTC", "TRA", "THSR", "TYMC", "KRTC", "TMRT", "NTMC").contains(code)) {
        try (java.io.InputStream input = context.getAssets().open("public/static/transport-logos/" + code + ".png")) {
            logo = BitmapFactory.decodeStream(input);
            logos.put(code, logo);
        } catch (Exception ignored) {}
    }
    if (logo == null) return style.icon(TransportNativeStyle.array(system, "icon"), size, style.ink());
    ImageView image = new ImageView(context);
    image.setImageBitmap(logo);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setPadding(style.dp(2), style.dp(2), style.dp(2), style.dp(2));
    // The white rounded backing with 2dp padding keeps the logo visible on both light and dark
    // themes.
    image.setBackground(style.shape(Color.WHITE, 4, 0, 0));
    image.setContentDescription(system.optString("name"));
    image.setLayoutParams(new LinearLayout.LayoutParams(style.dp(size), style.dp(size)));
    return image;
}

View transit(JSONObject node) {
    JSONObject system = TransportNativeStyle.object(node, "system");
    LinearLayout row = line();
    row.addView(systemLogo(system, 24));
    // The route is appended after " · " only when it is non-empty, for example "name · route".
    TextView text = label(
        system.optString("name") + (node.optString("route").isEmpty() ? "" : " · " + node.optString("route")),
        13, style.ink(), 500);
    LinearLayout.LayoutParams textParams = weighted();
    textParams.leftMargin = style.dp(7);
    row.addView(text, textParams);
    if (!node.optString("time").isEmpty()) row.addView(label(node.optString("time"), 12, style.muted(), 400));
    return row;
}

/**
 * Builds a chain of segments separated by " › ". A segment with a system shows its logo, and one
 * without shows its icon. Text is added only when present, and the chain scrolls horizontally when
 * it is too wide.
 */
View overview(JSONObject node) {
    LinearLayout row = line();
    JSONArray segments = TransportNativeStyle.array(node, "segments");
    for (int i = 0; i < segments.length(); i += 1) {
        if (i > 0) row.addView(label(" › ", 16, style.muted(), 400));
        JSONObject segment = segments.optJSONObject(i);
        JSONObject system = segment.optJSONObject("system");
        if (system != null) row.addView(systemLogo(system, 24));
        else icon(row, TransportNativeStyle.array(segment, "icon"), 20, style.ink());
        if (!segment.optString("text").isEmpty()) row.addView(label(segment.optString("text"), 12, style.ink(), 400));
    }
    HorizontalScrollView scroll = new HorizontalScrollView(context);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.addView(row);
    return scroll;
}

View routePoint(JSONObject node) {
    LinearLayout row = line();
    // A 30dp column holds the dot marker and indents the body to line up with the route steps.
    row.addView(label("●", 14, style.accent(), 600), new LinearLayout.LayoutParams(style.dp(30), -2));
    LinearLayout body = column(4);
    add(body, two(node.optString("name"), node.optString("time"), 16));
    if (!node.optString("subtitle").isEmpty()) add(body, label(node.optString("subtitle"), 12, style.muted(), 400));
    row.addView(body, weighted());
    row.setPadding(0, 0, 0, style.dp(18));
    return row;
}

View routeStep(JSONObject node) {
    LinearLayout row = line();
    row.setGravity(Gravity.TOP);
    // The height of -1 makes the track as tall as the row, so the line runs the full length of the
    // step, padding included.
    row.addView(new Track(context, style, node), new LinearLayout.LayoutParams(style.dp(24), -1));
    LinearLayout body = column(12);
    body.setPadding(0, 0, 0, style.dp(18));
    if (node.optBoolean("walking")) {
        // A walking step shows only its title, with a fixed fallback when "title" is missing.
        add(body, label(node.optString("title", "步行"), 14, style.ink(), 500));
    } else {
        add(body, two(node.optString("from"), node.optString("time"), 16));
        LinearLayout ride = line();
        TextView route = label(node.optString("route"), 13, style.ink(), 600);
        route.setPadding(style.dp(8), style.dp(4), style.dp(8), style.dp(4));
        route.setBackground(style.shape(Color.TRANSPARENT, 6, TransportNativeStyle.parse(node.optString("color"), style.accent()), 1));
        ride.addView(route, new LinearLayout.LayoutParams(-2, -2));
        if (!node.optString("headsign").isEmpty()) {
            TextView headsign = label("往 " + node.optString("headsign"), 14, style.ink(), 400);
            LinearLayout.LayoutParams params = weighted();
            params.leftMargin = style.dp(8);
            ride.addView(headsign, params);
        }
        add(body, ride);
        // Stops are a nested node built through `make` when present, and a muted label otherwise.
        View stops = node.optJSONObject("stops") != null ? make(node.optJSONObject("stops")) : label(node.optString("stopsLabel"), 13, style.muted(), 400);
        add(body, stops);
        add(body, two(node.optString("to"), node.optString("endTime"), 16));
    }
    LinearLayout.LayoutParams bodyParams = weighted();
    bodyParams.leftMargin = style.dp(10);
    row.addView(body, bodyParams);
    return row;
}

/**
 * Draws a step's track: the step icon in a 20dp box at the top-left, with a 2dp vertical line
 * below it at x = 10dp from y = 24dp to the bottom. The icon is measured and laid out by hand
 * because it is never attached to a view hierarchy, and `draw` needs a laid-out view.
 */
static final class Track extends View {
    final TransportNativeStyle style;
    final JSONObject node;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final View icon;

    Track(Context context, TransportNativeStyle style, JSONObject node) {
        super(context);
        this.style = style;
        this.node = node;
        icon = style.icon(TransportNativeStyle.array(node, "icon"), 20,
            TransportNativeStyle.parse(node.optString("color"),
                node.optBoolean("walking") ? style.muted() : style.accent()));
        icon.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(style.dp(20),
                android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(style.dp(20),
                android.view.View.MeasureSpec.EXACTLY));
        icon.layout(0, 0, style.dp(20), style.dp(20));
    }

    @Override protected void onDraw(Canvas canvas) {
        // The color uses the same fallback as the icon, muted for walking and accent otherwise,
        // and it is read again on every draw.
        paint.setColor(TransportNativeStyle.parse(node.optString("color"), node.optBoolean("walking") ? style.muted() : style.accent()));
        paint.setStrokeWidth(style.dp(2));
        // The dash effect (3dp on, 5dp off) is set only for walking steps. The paint belongs to
        // this view, so a solid track never picks the dash up.
        if (node.optBoolean("walking")) paint.setPathEffect(new DashPathEffect(new float[]{style.dp(3), style.dp(5)}, 0));
        // The line starts at 24dp, leaving a 4dp gap below the 20dp icon.
        canvas.drawLine(style.dp(10), style.dp(24), style.dp(10), getHeight(), paint);
        icon.draw(canvas);
    }
}
}
