package valvirel.core.recompiler;

import java.util.function.Supplier;

/**
 * Makes the hooked method return the value at once. The rewritten method, which may be a bootstrap
 * class that cannot see this one, takes the value through {@link Supplier}.
 */
public final class ReturnAction extends Action implements Supplier<Object> {

    private final Object returnValue;

    public ReturnAction(Object returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public Object get() {
        return returnValue;
    }
}
