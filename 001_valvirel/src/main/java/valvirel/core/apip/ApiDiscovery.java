package valvirel.core.apip;

import java.lang.annotation.Annotation;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import oceanic.ai.CapabilityContainer;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.connectivity.JsonMessagesTranslator;
import valvirel.core.logging.ConsoleLogger;

/**
 * The core's side of API discovery: on each new request of the container ("apip.discovery.request")
 * the endpoints the application declares on the classes loaded so far are handed to the container's
 * callback ("apip.discovery.callback"), one JSON object each, {"method":"GET","path":"/a/b"}. Found
 * by annotation name, javax and jakarta: servlets' @WebServlet URL patterns ("*": any method) and
 * JAX-RS @Path on a class and its methods, with the method's HTTP method annotation.
 */
public final class ApiDiscovery implements Runnable {

    private static final long POLL_MILLIS = 1000L;
    private static final Pattern HTTP_METHOD = Pattern.compile("(javax|jakarta)\\.ws\\.rs\\.(GET|POST|PUT|DELETE|HEAD|OPTIONS|PATCH)");

    private final Instrumentation inst;
    private final SimpleDiscoveryRequestStatus request;
    private final Object callback;

    private ApiDiscovery(final Instrumentation inst, final SimpleDiscoveryRequestStatus request, final Object callback) {
        this.inst = inst;
        this.request = request;
        this.callback = callback;
    }

    /** Starts the daemon thread polling the request, when the container publishes both capabilities. */
    public static void start(final Instrumentation inst) {
        final Object request = CapabilityContainer.getCapability("apip.discovery.request");
        final Object callback = CapabilityContainer.getCapability("apip.discovery.callback");
        if (request instanceof SimpleDiscoveryRequestStatus && callback != null) {
            final Thread thread = new Thread(new ApiDiscovery(inst, (SimpleDiscoveryRequestStatus) request, callback), "API discovery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        long handled = 0;
        try {
            while (true) {
                Thread.sleep(POLL_MILLIS);
                final long requested = request.getRequestTimestamp();
                if (requested != handled) {
                    handled = requested;
                    call("discoveryStarted", long.class, requested);
                    try {
                        call("discoveryCompleted", Collection.class, findEndpoints());
                    } catch (RuntimeException | LinkageError failed) {
                        call("discoveryFailed", Throwable.class, failed);
                    }
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The callback is the container's RemoteDiscoveryListener or, with apip.folder, its
     * DebugDiscoveryListener: the same methods, with no type in common.
     */
    private void call(final String method, final Class<?> type, final Object argument) {
        try {
            callback.getClass().getMethod(method, type).invoke(callback, argument);
        } catch (ReflectiveOperationException failed) {
            ConsoleLogger.getInstance().warning("API discovery: " + method + " failed: " + failed);
        }
    }

    private Collection<String> findEndpoints() {
        final Set<String> endpoints = new TreeSet<>();
        for (final Class<?> clazz : inst.getAllLoadedClasses()) {
            try {
                for (final Annotation annotation : clazz.getAnnotations()) {
                    if (named(annotation, "servlet.annotation.WebServlet")) {
                        for (final String key : new String[] {"value", "urlPatterns"})
                            for (final String pattern : (String[]) value(annotation, key))
                                endpoints.add(endpoint("*", pattern));
                    } else if (named(annotation, "ws.rs.Path")) {
                        addResourceMethods(endpoints, (String) value(annotation, "value"), clazz);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unreadable) {
                // A class whose annotations or methods cannot be read declares no endpoint found here.
            }
        }
        return new ArrayList<>(endpoints);
    }

    private static void addResourceMethods(final Set<String> endpoints, final String root, final Class<?> resource) throws ReflectiveOperationException {
        for (final Method method : resource.getDeclaredMethods()) {
            String path = "";
            String httpMethod = null;
            for (final Annotation annotation : method.getAnnotations()) {
                if (named(annotation, "ws.rs.Path"))
                    path = (String) value(annotation, "value");
                else if (HTTP_METHOD.matcher(annotation.annotationType().getName()).matches())
                    httpMethod = annotation.annotationType().getSimpleName();
            }
            if (httpMethod != null)
                endpoints.add(endpoint(httpMethod, ("/" + root + "/" + path).replaceAll("/+", "/").replaceAll("(.)/$", "$1")));
        }
    }

    /** The container joins the endpoints into a JSON array verbatim, so each is a complete JSON value. */
    private static String endpoint(final String method, final String path) {
        final Map<String, String> endpoint = new LinkedHashMap<>();
        endpoint.put("method", method);
        endpoint.put("path", path);
        return JsonMessagesTranslator.toJson(endpoint);
    }

    private static boolean named(final Annotation annotation, final String name) {
        final String type = annotation.annotationType().getName();
        return type.equals("javax." + name) || type.equals("jakarta." + name);
    }

    private static Object value(final Annotation annotation, final String member) throws ReflectiveOperationException {
        return annotation.annotationType().getMethod(member).invoke(annotation);
    }
}
