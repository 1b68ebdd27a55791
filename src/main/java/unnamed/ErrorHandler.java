/*
 * Picks its action by kind: kind 2 treats target as the app screen and passes the value to a
 * main-thread task, while every other kind treats target as the VPN service.
 */
package unnamed;

import com.mitetro.net.ui.AppDetailActivity;
import com.mitetro.net.vpn.MitetroVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * kind 0: the service's handler of a TUN write failure: protection stops and the state says why.
 * kind 2: the app screen's statistics from the journal, shown on its main thread.
 */
public final class ErrorHandler implements Function1<Object, Unit> {
    public final Object target;
    public final byte kind;

    public ErrorHandler(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object value) {
        if (kind == 2) {
            AppDetailActivity activity = (AppDetailActivity) target;
            activity.mainHandler.post(new TaskRunnable(activity, value, (byte) 1));
            return Unit.INSTANCE;
        }
        MitetroVpnService service = (MitetroVpnService) target;
        // Protection stops before the failed state is written and flushed, and the service stops
        // itself last, so the stored state names the error value.
        service.stopProtection();
        AppRepository.serviceState = "failed: " + value;
        AppRepository.flush();
        service.stopSelf();
        return Unit.INSTANCE;
    }
}
