/*
 * Generates repeatable greyscale fingerprint images and writes them as raw files into the folder
 * named by FDX_SENSOR_DIR. The ridge shape depends only on the finger number, while the noise and
 * a small shift depend on both finger and capture, so the same pair always yields the same bytes.
 * place names files with a rising counter so they sort in the order they were placed, and
 * clearSensor empties the folder without resetting that counter.
 */
package support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Draws synthetic fingerprints for the sensor stand-in: ridges whose orientation field differs
 * from finger to finger, with noise and a small shift for each capture.
 */
public final class Fingers {
    public static final int WIDTH = 260, HEIGHT = 300;
    /**
     * Read once when the class loads; if FDX_SENSOR_DIR is unset, Path.of(null) throws and the
     * class fails to initialise.
     */
    public static final Path SENSOR = Path.of(System.getenv("FDX_SENSOR_DIR"));
    private static int queued;

    private Fingers() {
    }

    /** Capture number {@code capture} of finger number {@code finger}, raw 8-bit grey. */
    public static byte[] image(int finger, int capture) {
        // Seeded by finger alone, so every capture of one finger shares its core, orientation and
        // ridge wobble.
        Random shape = new Random(finger * 7919L + 17);
        double cx = 40 + shape.nextDouble() * 180, cy = 40 + shape.nextDouble() * 220;
        double ax = 0.4 + shape.nextDouble(), ay = 0.4 + shape.nextDouble();
        double angle = shape.nextDouble() * Math.PI, pull = 0.2 + 0.7 * shape.nextDouble();
        double wave = shape.nextDouble() * Math.PI, length = 60 + 60 * shape.nextDouble();
        // Seeded by finger and capture together; the shift sx and sy each fall in -3 to 3 pixels.
        Random noise = new Random(finger * 104729L + capture);
        int sx = noise.nextInt(7) - 3, sy = noise.nextInt(7) - 3;
        byte[] image = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double u = x - sx, v = y - sy, dx = u - cx, dy = v - cy;
                double value;
                // Pixels outside the ellipse centred at (130, 150) with radii 125 and 145,
                // measured in shifted coordinates, become light background near 235.
                if (Math.pow((u - 130) / 125, 2) + Math.pow((v - 150) / 145, 2) > 1) {
                    value = 235 + noise.nextGaussian() * 3;
                } else {
                    // The phase mixes an elliptical distance from the core, a linear slope along
                    // angle and a sine wobble of period length; the cosine below then puts a dark
                    // ridge every 9 units of phase.
                    double phase = Math.sqrt(ax * dx * dx + ay * dy * dy) + pull * (u * Math.cos(angle) + v * Math.sin(angle))
                            + 18 * Math.sin(2 * Math.PI * (u * Math.cos(wave) + v * Math.sin(wave)) / length);
                    value = 128 + 100 * Math.cos(2 * Math.PI * phase / 9) + noise.nextGaussian() * 12;
                }
                // Clamped to 0 to 255 before the cast, so a value of 200 is stored as the byte -56
                // and must be read back unsigned.
                image[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, (int) value));
            }
        }
        return image;
    }

    /** Empties the sensor's folder. */
    public static void clearSensor() {
        try {
            if (Files.isDirectory(SENSOR)) {
                try (Stream<Path> files = Files.list(SENSOR)) {
                    // File.delete returns false instead of throwing, so an entry that cannot be
                    // deleted is silently left in place.
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            } else {
                // A plain file at the sensor path is removed so that the folder can be created.
                Files.deleteIfExists(SENSOR);
            }
            Files.createDirectories(SENSOR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Places the finger on the sensor: its capture is the next one the sensor takes. */
    public static void place(int finger, int capture) {
        try {
            // Pre-increment makes the first name capture000001.raw; six-digit zero padding keeps
            // name order equal to placement order up to 999999.
            Files.write(SENSOR.resolve(String.format("capture%06d.raw", ++queued)), image(finger, capture));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
