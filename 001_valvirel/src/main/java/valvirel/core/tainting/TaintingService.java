package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.TaintingAgentConfig;
import valvirel.core.env.InitTrampolineImpl;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;

/**
 * The trampoline implementations' access to taint: reads, writes and fresh tainted strings, all
 * kept in the active {@link TaintStore}. A null value reads as untainted.
 */
public class TaintingService implements TaintInformationService {

    private static volatile TaintingService instance;

    private final TaintStore store;

    TaintingService(TaintStore store) {
        this.store = store;
        instance = this;
    }

    /**
     * Chooses the taint store and creates every trampoline implementation with this service, once
     * the trampolines are in the bootstrap class loader. The self-test wrappers are created first
     * when their self-tests are on, so they become the registered implementations.
     */
    public static void initialize(JREInfo hostInfo, AgentOptions options) {
        initialize(hostInfo, options, true);
    }

    /**
     * @param verifyClassLoading false only where the trampolines are not bootstrap classes (tests)
     */
    public static void initialize(JREInfo hostInfo, AgentOptions options, boolean verifyClassLoading) {
        ObjectHeaderHashcodeAccess.initialize(hostInfo, options.get(TaintingAgentConfig.OBJECT_HEADER_TAINTING));
        final TaintingService service = new TaintingService(TaintStore.create(
                options.get(TaintingAgentConfig.TAINTING_ENABLED).getValue(), new TaintingOptions(options),
                options.get(DebugOptionsAgentConfig.TAINT_TRACE).getValue(), BuiltInSelfTest.TAINTDATA.isEnabled()));
        final TaintDataOperations ops = new NaiveTaintDataOperations(options.get(TaintingAgentConfig.MAX_TAINT_DATA_LENGTH).getValue());
        // TaintTrampoline's static initializer reads InitTrampoline's implementation.
        new InitTrampolineImpl(verifyClassLoading);
        new TaintTrampolineImpl(service);
        if (BuiltInSelfTest.TAINTING.isEnabled()) {
            new TestStringTrampolineImpl();
            new TestStringBuilderTrampolineImpl();
            new TestStringBufferTrampolineImpl();
        }
        new StringTrampolineImpl(service, ops);
        new StringBuilderTrampolineImpl(service, ops);
        new StringBufferTrampolineImpl(service, ops);
        new StringConstructorTrampolineImpl(service, ops);
        new TaintPropagationTrampolineImpl(verifyClassLoading, service, ops);
    }

    /**
     * The running agent's service, or null before the tainting start.
     */
    public static TaintingService getInstance() {
        return instance;
    }

    public TaintCapabilities getTaintCapabilities() {
        return store.getTaintCapabilities();
    }

    @Override
    public boolean isTainted(String string) {
        return string != null && store.isTainted(string);
    }

    public boolean isNotTainted(String string) {
        return !isTainted(string);
    }

    public boolean isTainted(StringBuilder string) {
        return string != null && store.isTainted(string);
    }

    public boolean isTainted(StringBuffer string) {
        return string != null && store.isTainted(string);
    }

    public boolean isTainted(char[] chars) {
        return chars != null && store.isTainted(chars);
    }

    public boolean isTainted(byte[] bytes) {
        return bytes != null && store.isTainted(bytes);
    }

    @Override
    public TaintData[] getTaintData(String string) {
        return string == null ? null : store.getTaintData(string);
    }

    public TaintData[] getTaintData(StringBuilder string) {
        return string == null ? null : store.getTaintData(string);
    }

    public TaintData[] getTaintData(StringBuffer string) {
        return string == null ? null : store.getTaintData(string);
    }

    public TaintData[] getTaintData(char[] chars) {
        return chars == null ? null : store.getTaintData(chars);
    }

    public TaintData[] getTaintData(byte[] bytes) {
        return bytes == null ? null : store.getTaintData(bytes);
    }

    /**
     * Attaches taint to a string that already exists, and so may be shared; new code should use
     * {@link #newTaintedString(String, TaintData[])}.
     */
    public void setTaintDataDeprecated(String string, TaintData[] data) {
        store.setTaintData(string, data, true);
    }

    public void clearTaintData(String string) {
        if (string != null) {
            store.setTaintData(string, null, true);
        }
    }

    public void setTaintData(StringBuilder string, TaintData[] data) {
        store.setTaintData(string, data);
    }

    public void setTaintData(StringBuffer string, TaintData[] data) {
        store.setTaintData(string, data);
    }

    public void setTaintData(char[] chars, TaintData[] data) {
        store.setTaintData(chars, data);
    }

    public void setTaintData(byte[] bytes, TaintData[] data) {
        store.setTaintData(bytes, data);
    }

    /**
     * Replaces the builder's taint after a change; oldData is the array read before it.
     */
    public void updateTaintData(StringBuilder string, TaintData[] oldData, TaintData[] newData) {
        store.updateTaintData(string, oldData, newData);
    }

    public void updateTaintData(StringBuffer string, TaintData[] oldData, TaintData[] newData) {
        store.updateTaintData(string, oldData, newData);
    }

    /**
     * Copies length entries of from (null: untainted) into the array's taint at offset.
     */
    public void updateTaintData(char[] chars, int offset, TaintData[] from, int fromOffset, int length) {
        store.updateTaintData(chars, offset, from, fromOffset, length);
    }

    public void updateTaintData(byte[] bytes, int offset, TaintData[] from, int fromOffset, int length) {
        store.updateTaintData(bytes, offset, from, fromOffset, length);
    }

    /**
     * @return a new String of the text with the given taint, or the text itself when data is null
     */
    public String newTaintedString(String text, TaintData[] data) {
        if (data == null || text == null) {
            return text;
        }
        final String result = new String(text);
        store.setTaintData(result, data, true);
        return result;
    }

    public String newTaintedString(char[] chars, TaintData[] data) {
        return newTaintedString(chars, 0, chars.length, data);
    }

    /**
     * @param data the taint of chars, index by index
     */
    public String newTaintedString(char[] chars, int offset, int count, TaintData[] data) {
        final String result = new String(chars, offset, count);
        if (data != null && count > 0) {
            store.setTaintData(result, Arrays.copyOfRange(data, offset, offset + count), true);
        }
        return result;
    }
}
