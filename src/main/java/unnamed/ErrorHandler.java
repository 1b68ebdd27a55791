package unnamed;

import com.mitetro.net.vpn.MitetroVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * kind 0: the service's handler of a TUN write failure: protection stops and the state says why.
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
        MitetroVpnService service = (MitetroVpnService) target;
        service.stopProtection();
        AppRepository.serviceState = "failed: " + value;
        AppRepository.flush();
        service.stopSelf();
        return Unit.INSTANCE;
    }
}
