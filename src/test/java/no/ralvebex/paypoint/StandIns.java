package no.ralvebex.paypoint;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the stand-ins in stubs/ as the README does, and collects a listener's events. */
final class StandIns {
    static final File BASEDIR = new File(System.getProperty("basedir", "..")).getAbsoluteFile();
    static final List<Process> started = new CopyOnWriteArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> started.forEach(Process::destroy)));
    }

    /** Runs a command with its output in LOG, and returns its first line once printed. */
    static String start(String log, String... command) throws Exception {
        File out = new File(log).getAbsoluteFile();
        Files.deleteIfExists(out.toPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        started.add(process);
        for (int i = 0; i < 300; i++) {
            List<String> lines = out.exists() ? Files.readAllLines(out.toPath()) : List.of();
            if (!lines.isEmpty()) {
                return lines.get(0);
            }
            Thread.sleep(100);
        }
        fail(String.join(" ", command) + " printed nothing");
        return null;
    }

    /** Starts a stub program, java stubs/NAME.java ARGS, with its output in LOG. */
    static String stub(String log, String name, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(BASEDIR, "stubs/" + name + ".java").getPath()));
        command.addAll(Arrays.asList(args));
        return start(log, command.toArray(new String[0]));
    }

    /** The terminal stand-in on a loopback TCP port; returns "127.0.0.1:port". */
    static String ethernetTerminal() throws Exception {
        return "127.0.0.1:" + stub("terminal-tcp.log", "PayPointTerminal", "--tcp", "0").split(" ")[1];
    }

    /** A socat pty pair: ECR_NAME and TERMINAL_NAME in the working directory. */
    static void ptyPair(String ecrName, String terminalName) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ecrName, "pty,raw,echo=0,link=" + terminalName)
                .redirectErrorStream(true).start();
        started.add(socat);
        for (int i = 0; i < 100 && !(new File(ecrName).exists() && new File(terminalName).exists()); i++) {
            Thread.sleep(50);
        }
    }

    /** Collects the object that REFERENCE refers to, and runs its finalizer. */
    static void collect(Reference<?> reference) throws InterruptedException {
        for (int i = 0; i < 100 && reference.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        System.runFinalization();
    }

    /** A listener that keeps every event. */
    static final class Events implements PayPointListener {
        final BlockingQueue<PayPointResultEvent> results = new LinkedBlockingQueue<>();
        final List<String> statuses = new CopyOnWriteArrayList<>();

        @Override
        public void getPayPointEvent(PayPointEvent event) {
            if (event instanceof PayPointResultEvent) {
                results.add((PayPointResultEvent) event);
            } else {
                statuses.add(((PayPointStatusEvent) event).getStatusData());
            }
        }

        PayPointResultEvent result() throws InterruptedException {
            PayPointResultEvent result = results.poll(40, TimeUnit.SECONDS);
            assertNotNull("no result event; status events: " + statuses, result);
            return result;
        }

        /** Waits for a status event with TEXT; a request may follow at once. */
        void awaitStatus(String text) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                if (statuses.stream().anyMatch(s -> s.contains(text))) {
                    return;
                }
                Thread.sleep(50);
            }
            fail("no status event with \"" + text + "\": " + statuses);
        }
    }
}
