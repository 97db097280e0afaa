/*
 * Runs an applet in a child JVM through AppletHost, using the same java binary, class path and
 * library and security properties. Each call is written as one line of standard input, with the
 * method name and its arguments separated by TABs. Closing standard input ends the session, and
 * every line printed to standard output is collected.
 */
package support;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Runs an applet in the applet host, as a page would, in a new JVM. */
public final class Host {
    private Host() {
    }

    /** Returns the values the applet's methods returned, one a line. */
    public static List<String> run(String applet, Map<String, String> environment, String... calls)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djna.library.path=" + System.getProperty("jna.library.path"),
                "-Djava.security.properties=" + System.getProperty("java.security.properties"), "AppletHost", applet);
        // Every variable named in the map is dropped from the inherited environment, and only
        // non-null values are put back, so mapping a name to null unsets it in the child.
        builder.environment().keySet().removeIf(environment::containsKey);
        environment.forEach((name, value) -> {
            if (value != null) {
                builder.environment().put(name, value);
            }
        });
        // The child's error output, which carries the applet's own printing, is thrown away so it
        // cannot fill a pipe and stall the child.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process host = builder.start();
        host.getOutputStream().write((String.join("\n", calls) + "\n").getBytes());
        // Closing standard input ends the host's read loop; without it, the read below would wait
        // forever.
        host.getOutputStream().close();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        List<String> answers = new String(host.getInputStream().readAllBytes()).lines().toList();
        host.waitFor();
        return answers;
    }
}
