// Stand-in for Nordic's DFU service at work: its progress, log and error broadcasts, and its starts and stops.
package dfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dranotia.kiddo_single.service.DfuService;
import com.google.gson.JsonElement;

import host.Host;

import no.nordicsemi.android.dfu.DfuBaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Script lines: {@code dfu started} (prints each DfuService start since the last one printed:
 * address, name, file path; or {@code none}), {@code dfu stopped} (each stop of it since the last
 * {@code dfu stopped}), {@code dfu progress <percent> <part> <parts> [speed avgSpeed]},
 * {@code dfu completed}, {@code dfu aborted}, {@code dfu error <error code>},
 * {@code dfu log <level> <message>}. The broadcasts carry the address of the last started
 * DfuService, the service's own device, as Nordic's service sends them.
 */
public final class DfuCommands {
    static {
        Host.register("dfu", DfuCommands::handle);
    }

    /** Per host: starts printed so far, current part, parts total (Nordic's progress info). */
    private static final Map<Host, int[]> STATE = Collections.synchronizedMap(new WeakHashMap<>());

    private DfuCommands() {
    }

    static void handle(Host host, String rest) throws Exception {
        List<JsonElement> args = Host.parseJson(rest);
        String what = args.isEmpty() ? "" : args.get(0).getAsString();
        int[] state = STATE.computeIfAbsent(host, h -> new int[3]);
        Application application = (Application) host.context().getApplicationContext();
        List<Intent> started = new ArrayList<>();
        for (Intent intent : shadowOf(application).getAllStartedServices()) {
            if (isDfuService(intent)) {
                started.add(intent);
            }
        }
        if (what.equals("started")) {
            if (state[0] == started.size()) {
                host.print("dfu started none");
            }
            for (Intent intent : started.subList(state[0], started.size())) {
                Map<String, Object> extras = new LinkedHashMap<>();
                extras.put("address", intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
                extras.put("name", intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
                extras.put("file", intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
                host.print("dfu started " + Host.toJson(extras));
            }
            state[0] = started.size();
            return;
        }
        if (what.equals("stopped")) {
            boolean none = true;
            for (Intent intent; (intent = shadowOf(application).getNextStoppedService()) != null; ) {
                if (isDfuService(intent)) {
                    host.print("dfu stopped " + intent.getComponent().getClassName());
                    none = false;
                }
            }
            if (none) {
                host.print("dfu stopped none");
            }
            return;
        }
        if (started.isEmpty()) {
            host.error("dfu " + rest + ": no DfuService started");
            return;
        }
        Intent broadcast;
        switch (what) {
            case "progress":
                state[1] = args.get(2).getAsInt();
                state[2] = args.get(3).getAsInt();
                broadcast = progress(args.get(1).getAsInt(), state,
                        args.size() > 4 ? args.get(4).getAsFloat() : 0f,
                        args.size() > 5 ? args.get(5).getAsFloat() : 0f);
                break;
            case "completed":
                broadcast = progress(DfuBaseService.PROGRESS_COMPLETED, state, 0f, 0f);
                break;
            case "aborted":
                broadcast = progress(DfuBaseService.PROGRESS_ABORTED, state, 0f, 0f);
                break;
            case "error":
                broadcast = error(args.get(1).getAsInt());
                break;
            case "log":
                // Nordic's service marks its own log lines so.
                broadcast = new Intent(DfuBaseService.BROADCAST_LOG);
                broadcast.putExtra(DfuBaseService.EXTRA_LOG_MESSAGE, "[DFU] " + args.get(2).getAsString());
                broadcast.putExtra(DfuBaseService.EXTRA_LOG_LEVEL, args.get(1).getAsInt());
                break;
            default:
                host.error("dfu: unknown command " + rest);
                return;
        }
        broadcast.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS,
                started.get(started.size() - 1).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        LocalBroadcastManager.getInstance(application).sendBroadcast(broadcast);
    }

    private static boolean isDfuService(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getClassName().equals(DfuService.class.getName());
    }

    private static Intent progress(int progress, int[] state, float speed, float avgSpeed) {
        Intent broadcast = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        broadcast.putExtra(DfuBaseService.EXTRA_DATA, progress);
        broadcast.putExtra(DfuBaseService.EXTRA_PART_CURRENT, state[1]);
        broadcast.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, state[2]);
        broadcast.putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, speed);
        broadcast.putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, avgSpeed);
        return broadcast;
    }

    /** As Nordic's service reports an error code: the mask bits give the type and are cleared. */
    private static Intent error(int error) {
        Intent broadcast = new Intent(DfuBaseService.BROADCAST_ERROR);
        int type = DfuBaseService.ERROR_TYPE_OTHER;
        int mask = 0;
        if ((error & DfuBaseService.ERROR_CONNECTION_MASK) > 0) {
            type = DfuBaseService.ERROR_TYPE_COMMUNICATION;
            mask = DfuBaseService.ERROR_CONNECTION_MASK;
        } else if ((error & DfuBaseService.ERROR_CONNECTION_STATE_MASK) > 0) {
            type = DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE;
            mask = DfuBaseService.ERROR_CONNECTION_STATE_MASK;
        } else if ((error & DfuBaseService.ERROR_REMOTE_MASK) > 0) {
            type = DfuBaseService.ERROR_TYPE_DFU_REMOTE;
            mask = DfuBaseService.ERROR_REMOTE_MASK;
        }
        broadcast.putExtra(DfuBaseService.EXTRA_DATA, error & ~mask);
        broadcast.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type);
        return broadcast;
    }
}
