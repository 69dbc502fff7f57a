package valvirel.core.armr.patch;

import renlera.java.JavaFrame;

/**
 * The frame handed to a patch at the entry of the patched method.
 */
public final class FrameImpl implements JavaFrame {

    private final Object self;
    private final Object[] arguments;
    private Throwable raised;

    FrameImpl(Object self, Object[] arguments) {
        this.self = self;
        this.arguments = arguments;
    }

    @Override
    public Object getThis() {
        return self;
    }

    @Override
    public Object getArgument(int index) {
        return arguments[index];
    }

    @Override
    public void raiseException(Throwable exception) {
        raised = exception;
    }

    /**
     * Returns the exception raised through the frame, if any, and clears it.
     */
    static Throwable raisedException(FrameImpl frame) {
        Throwable exception = frame.raised;
        frame.raised = null;
        return exception;
    }
}
