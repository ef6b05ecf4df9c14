/*
 * Handles the result of a task that stops the remote display of a CastRemoteDisplayLocalService.
 * Success and failure each log a message through the service's zzdv. A failure also reports Status
 * 2202 to the callback held in zzepa, if one is set. On either outcome, access$11100 is then
 * called with the service and null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService displayService;

    zzaa(CastRemoteDisplayLocalService displayService) {
        this.displayService = displayService;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            this.displayService.zzdv("Unable to stop the remote display, result unsuccessful");
            if (this.displayService.zzepa.get() != null) {
                this.displayService.zzepa.get().onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            this.displayService.zzdv("remote display stopped");
        }
        CastRemoteDisplayLocalService.access$11100(this.displayService, null);
    }
}
