package com.lib.kiddodfu.dfu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * What this app adds to Nordic's DfuServiceInitiator, which is final: stopping the DFU service,
 * and aborting the update in progress to start it again.
 */
public final class DfuServiceInitiator {

    private DfuServiceInitiator() {
    }

    /**
     * Aborts the update in progress, if any, the way Nordic's DfuServiceController.abort does, then
     * starts starter's update again in service. The service is stopped in between: Nordic's service
     * never clears its abort flag, so an update queued on the aborted instance would abort at once.
     */
    public static void abortAndRestart(Context context, no.nordicsemi.android.dfu.DfuServiceInitiator starter,
                                       Class<? extends no.nordicsemi.android.dfu.DfuBaseService> service) {
        final Intent abort = new Intent(no.nordicsemi.android.dfu.DfuBaseService.BROADCAST_ACTION);
        abort.putExtra(no.nordicsemi.android.dfu.DfuBaseService.EXTRA_ACTION,
                no.nordicsemi.android.dfu.DfuBaseService.ACTION_ABORT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(abort);
        stopService(context, service);
        starter.start(context, service);
    }

    /**
     * Stops service. Nordic's service aborts a running update when it is destroyed.
     */
    public static boolean stopService(Context context, Class<? extends Service> service) {
        return context.stopService(new Intent(context, service));
    }
}
