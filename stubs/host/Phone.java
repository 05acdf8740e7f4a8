// Stand-in for what the user sees on the phone (toasts, notifications, the log, files) and for a look at BLEBridge's motion listener: host command "phone".
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code phone toast}: the latest toast's text and duration. {@code phone notifications}: each
 * posted notification (channel, title, text, icons, the activity it opens). {@code phone log TAG}:
 * the Android log lines of TAG. {@code phone file PATH}: the text of PATH under the app's external
 * files directory. {@code phone motion}: what BLEBridge's motion listener holds (it sends nothing
 * to JS): its converter's running energetic value and the largest value seen.
 */
public class Phone {
    static {
        Host.register("phone", Phone::handle);
    }

    static void handle(Host host, String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Context context = host.context();
        switch (parts[0]) {
            case "toast":
                Toast toast = ShadowToast.getLatestToast();
                host.print("phone toast " + (toast == null ? "none"
                        : Host.toJson(ShadowToast.getTextOfLatestToast()) + " " + toast.getDuration()));
                break;
            case "notifications":
                for (Notification notification : shadowOf((NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    Map<String, Object> shown = new LinkedHashMap<>();
                    shown.put("channel", notification.getChannelId());
                    shown.put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
                    shown.put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                    shown.put("smallIcon", context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
                    Bitmap large = notification.getLargeIcon() == null ? null : notification.getLargeIcon().getBitmap();
                    shown.put("largeIcon", large == null ? null : large.getWidth() + "x" + large.getHeight());
                    shown.put("opens", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
                    host.print("phone notification " + Host.toJson(shown));
                }
                break;
            case "log":
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(arg)) {
                    host.print("phone log " + "VDIWEA".charAt(item.type - 2) + " " + arg + " " + Host.toJson(item.msg));
                }
                break;
            case "file":
                File file = new File(context.getExternalFilesDir(null), arg);
                host.print("phone file " + arg + " " + (file.exists()
                        ? Host.toJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : "missing"));
                break;
            case "motion":
                Object listener = field(host.module("BLEBridge"), "mKiddoListener");
                host.print("phone motion energetic " + Host.toJson(field(field(listener, "motionToEnergeticConverter"), "energeticValue"))
                        + " max " + Host.toJson(field(listener, "maxMotion")));
                break;
            default:
                throw new IllegalArgumentException("phone toast|notifications|log TAG|file PATH|motion, got: " + rest);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
