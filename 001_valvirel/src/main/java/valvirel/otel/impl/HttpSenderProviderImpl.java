/*
 * Supplies OkHttp-based HTTP senders whose background threads come from a given thread factory.
 * The constructor makes two private fields accessible once: the client inside the sender and the
 * taskRunner inside OkHttpClient. createSender then asks the stock provider for a sender, reads
 * its client and swaps in a TaskRunner backed by the factory. If either field is missing,
 * construction fails with a RuntimeException, so no sender is ever made.
 */
package valvirel.otel.impl;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadFactory;

import valvirel.otel.io.opentelemetry.exporter.internal.http.HttpSender;
import valvirel.otel.io.opentelemetry.exporter.internal.http.HttpSenderConfig;
import valvirel.otel.io.opentelemetry.exporter.internal.http.HttpSenderProvider;
import valvirel.otel.io.opentelemetry.exporter.sender.okhttp.internal.OkHttpHttpSender;
import valvirel.otel.io.opentelemetry.exporter.sender.okhttp.internal.OkHttpHttpSenderProvider;
import valvirel.otel.okhttp3.OkHttpClient;
import valvirel.otel.okhttp3.internal.concurrent.TaskRunner;

final class HttpSenderProviderImpl implements HttpSenderProvider {

    private final ThreadFactory threadFactory;
    /**
     * Builds every sender; this class only alters each sender after the stock provider creates it.
     */
    private final OkHttpHttpSenderProvider inner;
    private final Field clientField;
    private final Field taskRunnerField;

    HttpSenderProviderImpl(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
        this.inner = new OkHttpHttpSenderProvider();
        try {
            // Fields are looked up once here, so createSender does no repeated lookups.
            this.clientField = OkHttpHttpSender.class.getDeclaredField("client");
            this.clientField.setAccessible(true);
            this.taskRunnerField = OkHttpClient.class.getDeclaredField("taskRunner");
            this.taskRunnerField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Failed to access required fields via reflection", e);
        }
    }

    @Override
    public HttpSender createSender(HttpSenderConfig httpSenderConfig) {
        // The cast expects the stock provider to return an OkHttpHttpSender; any other type throws
        // ClassCastException.
        OkHttpHttpSender sender = (OkHttpHttpSender) inner.createSender(httpSenderConfig);
        try {
            // Replace the client's task runner so its background threads come from our thread factory
            OkHttpClient client = (OkHttpClient) clientField.get(sender);
            // Each sender gets its own TaskRunner, which keeps the library's default logger.
            TaskRunner taskRunner = new TaskRunner(new TaskRunner.RealBackend(threadFactory), TaskRunner.Companion.getLogger());
            taskRunnerField.set(client, taskRunner);
            return sender;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to set TaskRunner on OkHttpClient via reflection", e);
        }
    }

}
