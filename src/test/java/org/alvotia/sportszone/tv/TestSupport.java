package org.alvotia.sportszone.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

/** Shared test helpers: static state reset, an exit guard, a local HTTP server, looper stepping. */
final class TestSupport {
    private static final Map<Field, Object> INITIAL = new HashMap<>();
    private static volatile boolean exitCalled;

    /** Thrown instead of System.exit, which ends the quit paths. */
    static final class ExitCalled extends SecurityException {
    }

    /**
     * The app keeps its state in static fields, which outlive a Robolectric test: each class's
     * non-final statics are put back to the values they had when first seen.
     */
    static void resetStatics(Class<?>... classes) {
        if (!(System.getSecurityManager() instanceof NoExit)) {
            System.setSecurityManager(new NoExit());
        }
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                    f.setAccessible(true);
                    if (INITIAL.containsKey(f)) f.set(null, INITIAL.get(f));
                    else INITIAL.put(f, f.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field, private or not, of an object. */
    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A test media file from src/test/resources/media. */
    static byte[] media(String name) throws Exception {
        return TestSupport.class.getResourceAsStream("/media/" + name).readAllBytes();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static final class NoExit extends SecurityManager {
        @Override public void checkPermission(Permission perm) {}
        @Override public void checkPermission(Permission perm, Object context) {}
        @Override public void checkExit(int status) {
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                if (e.getClassName().startsWith("org.alvotia.") && !e.getClassName().startsWith(TestSupport.class.getName())) {
                    exitCalled = true;
                    throw new ExitCalled();
                }
            }
        }
    }

    /** Runs the main looper in 10 ms steps while real threads work, until done or maxSteps. */
    static boolean runUntil(BooleanSupplier done, int maxSteps) throws InterruptedException {
        for (int i = 0; i < maxSteps; i++) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper for the given time; true when the app tried to exit on the way. */
    static boolean exitsWithin(Duration time) {
        exitCalled = false;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(time);
        } catch (ExitCalled e) {
            // The looper may also swallow it; the flag tells either way.
        }
        return exitCalled;
    }

    /** Like runUntil, for the quit paths that end in System.exit. */
    static boolean exits(int maxSteps) throws InterruptedException {
        for (int i = 0; i < maxSteps; i++) {
            if (exitsWithin(Duration.ofMillis(10))) return true;
            Thread.sleep(5);
        }
        return false;
    }

    /**
     * An HTTP server on 127.0.0.1 that records "METHOD path body" and each path's request headers,
     * and answers from a function: {code, String or byte[] body, optional Map of headers}.
     */
    static final class Server implements AutoCloseable {
        final List<String> requests = new CopyOnWriteArrayList<>();
        final Map<String, Headers> headers = new ConcurrentHashMap<>();
        volatile BiFunction<String, String, Object[]> reply = (path, body) -> new Object[] {200, "{}"};
        private final HttpServer http;

        Server() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", ex -> {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = ex.getRequestURI().getPath();
                headers.put(path, ex.getRequestHeaders());
                requests.add(ex.getRequestMethod() + " " + path + " " + body);
                Object[] answer = reply.apply(path, body);
                byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1]
                        : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                if (answer.length > 2) {
                    ((Map<?, ?>) answer[2]).forEach((k, v) -> ex.getResponseHeaders().set((String) k, (String) v));
                }
                ex.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        long count(String path) {
            return requests.stream().filter(r -> r.split(" ")[1].equals(path)).count();
        }

        String last(String path) {
            String found = null;
            for (String r : requests) if (r.split(" ")[1].equals(path)) found = r;
            return found;
        }

        @Override public void close() {
            http.stop(0);
        }
    }
}
