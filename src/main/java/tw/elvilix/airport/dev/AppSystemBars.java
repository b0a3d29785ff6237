/*
 * Replaces Capacitor's SystemBars plugin under the same name, remembering the last status-bar
 * style so the window background colour follows it, and, while MainActivity reports a brand launch
 * pending, handing style requests and background lookups to the brand launch bars and colour.
 */
package tw.elvilix.airport.dev;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.SystemBars;

@CapacitorPlugin(name = "SystemBars")
public class AppSystemBars extends SystemBars {
    private String appearanceStyle = "DEFAULT";

    @Override
    public void load() {
        // Read before super.load runs, so the field holds the configured style from then on.
        appearanceStyle = getConfig().getString("style", "DEFAULT");
        super.load();
    }

    @Override
    @PluginMethod
    public void setStyle(PluginCall call) {
        final String bar = call.getString("bar", "");
        // Only calls aimed at the status bar or at no particular bar change the remembered style.
        if (bar.isEmpty() || bar.equals("StatusBar")) {
            appearanceStyle = call.getString("style", "DEFAULT");
        }
        final AppCompatActivity activityAtInvocation = getActivity();
        if (activityAtInvocation instanceof MainActivity &&
            ((MainActivity) activityAtInvocation).isBrandLaunchPending()) {
            // During the brand launch the request is answered after applying the brand bars on the
            // main thread, without running the inherited styling; the style recorded above still
            // drives later background colours.
            getBridge().executeOnMainThread(() -> {
                ((MainActivity) activityAtInvocation).applyBrandLaunchBars();
                call.resolve();
            });
            return;
        }
        super.setStyle(call);
    }

    @Override
    public int getThemeColor(Context context, int attr) {
        if (attr == android.R.attr.windowBackground) {
            final AppCompatActivity activityAtQuery = getActivity();
            if (activityAtQuery instanceof MainActivity &&
                ((MainActivity) activityAtQuery).isBrandLaunchPending()) {
                return BrandLaunchController.BACKGROUND;
            }
            // DARK forces dark, DEFAULT follows the system night mode, and any other value, such
            // as LIGHT, gives the light colour.
            final boolean preferDark = "DARK".equals(appearanceStyle) || (
                "DEFAULT".equals(appearanceStyle) &&
                (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            );
            return Color.parseColor(preferDark ? "#0c1925" : "#f3f7f8");
        }
        return super.getThemeColor(context, attr);
    }
}
