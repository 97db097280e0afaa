/*
 * Runs the JFPLibTest console program end to end with a scripted keyboard and a captured screen,
 * and checks only the lines it prints beginning with "<<" and the .raw and .min files it writes
 * under a temporary directory. Before each test the sensor is cleared, and each test sets up its
 * finger captures through Fingers before calling run. The real System.in and System.out are
 * swapped out only for the length of one run and are restored afterwards.
 */
package ValdaTor.FDxSDK.samples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Fingers;

class JFPLibTestTest {
    @TempDir
    Path dir;

    @BeforeEach
    void emptySensor() {
        Fingers.clearSensor();
    }

    /** Runs the console program as typed at a terminal: one line a read. */
    private String run(String... lines) throws Exception {
        Deque<byte[]> typed = new ArrayDeque<>();
        for (String line : lines) {
            typed.add((line + "\n").getBytes());
        }
        // Only read(byte[]) is supported: each call hands back one whole queued line, or -1 once
        // the queue is empty, while the single-byte read throws UnsupportedOperationException.
        InputStream keyboard = new InputStream() {
            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] buffer) {
                byte[] line = typed.poll();
                if (line == null) {
                    return -1;
                }
                // The buffer must be at least as long as the line, or arraycopy throws.
                System.arraycopy(line, 0, buffer, 0, line.length);
                return line.length;
            }
        };
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        System.setIn(keyboard);
        System.setOut(new PrintStream(screen, true));
        // The finally block restores the real streams even when main throws, so later tests print
        // to the real console.
        try {
            JFPLibTest.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return screen.toString();
    }

    private static List<String> matches(String screen) {
        // Prompts and other output are ignored; only result lines starting with "<<" are compared.
        return screen.lines().filter(l -> l.startsWith("<<")).toList();
    }

    @Test
    void capturesOneFingerThreeTimesAndMatchesTheTemplates() throws Exception {
        // Three captures of the same finger are set up, one for each of the program's three reads.
        for (int capture = 1; capture <= 3; capture++) {
            Fingers.place(1, capture);
        }
        String finger = dir.resolve("left thumb").toString();
        // The fourth typed line is the file prefix: capture 2 is read back from "left thumb2.raw"
        // and "left thumb2.min" in the temporary directory.
        String screen = run("", "", "", finger, "", "", "");

        // The expected text includes the ")" that follows ">>" in the program's output.
        assertEquals(List.of("<<MATCH>>)", "<<MATCH>>)", "<<MATCH>>)"), matches(screen), screen);
        for (int capture = 1; capture <= 3; capture++) {
            assertArrayEquals(Fingers.image(1, capture), Files.readAllBytes(Path.of(finger + capture + ".raw")));
            // Each saved template is 400 bytes.
            assertEquals(400, Files.size(Path.of(finger + capture + ".min")));
        }
    }

    @Test
    void differentFingersDoNotMatch() throws Exception {
        // Fingers 1, 2 and 3 each give one capture, so no two captures come from the same finger.
        for (int finger = 1; finger <= 3; finger++) {
            Fingers.place(finger, 1);
        }
        String screen = run("", "", "", dir.resolve("mixed").toString(), "", "", "");

        assertEquals(List.of("<<NO MATCH>>)", "<<NO MATCH>>)", "<<NO MATCH>>)"), matches(screen), screen);
    }
}
