package oceanic.configuration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Published to the core as "configuration.ruleFile": the core registers a listener, and the
 * container calls notifyRulesChange after it replaced the rules file.
 */
public class RuleConfigurationChangeNotifier {

    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addListener(final Runnable listener) {
        listeners.add(listener);
    }

    public void notifyRulesChange() {
        for (final Runnable listener : listeners)
            listener.run();
    }
}
