/*
 * Lets tests see the network from the JVM's side. It reads counts off the backend's summary page,
 * records which URIs the JVM's default ProxySelector is consulted for, and can route every
 * connection to a local SOCKS proxy for the length of one step. record and unreachable both
 * replace the JVM-wide default selector, so only one is in force at a time, and unreachable puts
 * back whatever was there before.
 */
package com.ixrato;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** The backend stand-in's recorded counts, the addresses the app asks, and the backend cut off. */
final class Net {

    /**
     * Filled from whatever threads open connections and read from the test thread, hence a
     * thread-safe list.
     */
    private static final List<String> ASKED = new CopyOnWriteArrayList<>();

    private Net() {
    }

    /** A count from the backend's summary page, e.g. count("phones"). */
    static int count(String what) {
        // NO_PROXY skips the default selector, so these reads are neither recorded nor cut off
        // inside unreachable.
        try (InputStream in = new URL("http://app.citysite.example/").openConnection(Proxy.NO_PROXY).getInputStream()) {
            String summary = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Takes the digits right after the first "what: ", e.g. "phones: 12" gives 12. what is
            // used as a regex. A missing label throws ArrayIndexOutOfBoundsException, and no
            // digits after it throw NumberFormatException.
            return Integer.parseInt(summary.split(what + ": ")[1].split("[^0-9]")[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the step with every connection of this JVM refused, as with the backend unreachable. */
    static void unreachable(Runnable step) {
        ProxySelector before = ProxySelector.getDefault();
        // Every URI is sent through a SOCKS proxy at a local address instead of straight to its
        // host.
        ProxySelector.setDefault(selector(uri -> new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9))));
        try {
            step.run();
        } finally {
            // Restored even when the step throws, so recording resumes if it was in force before.
            ProxySelector.setDefault(before);
        }
    }

    /** From now on notes, afresh, each address (scheme, host and path) this JVM connects to. */
    static void record() {
        // Clearing first drops anything noted earlier, so checks only see addresses asked since
        // this call.
        ASKED.clear();
        ProxySelector.setDefault(selector(uri -> {
            ASKED.add(uri.toString());
            return Proxy.NO_PROXY;
        }));
    }

    /** Whether this JVM asked the address (host and path) since record(), and only over HTTPS. */
    static boolean askedOverHttps(String address) {
        // Exact string matches are used: if the same address appears under both https and http,
        // the result is false.
        return ASKED.contains("https://" + address) && !ASKED.contains("http://" + address);
    }

    private static ProxySelector selector(Function<URI, Proxy> proxy) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy.apply(uri));
            }

            // Ignored here; the failing request still reports its own error to the code that made
            // it.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
}
