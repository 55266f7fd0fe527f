package in.runo.example;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example that plays Dart. It starts the app, then sends each step of a steps file, a line
 * "CHANNEL METHOD JSON-ARGS", through the engine's messenger and prints the reply; it prints every
 * call that Java makes to Dart too. "$dispatcher" in the arguments stands for the handle of the Dart
 * function that listens on the background channel. example/steps.txt is the default; -Dsteps=FILE
 * names another. Lines that start with # are skipped. -Dreferrer=TEXT installs the app store, with
 * TEXT as the referrer that it recorded at install; without it the phone has no store.
 */
@RunWith(RobolectricTestRunner.class)
public class DartExample {
    @Test
    public void run() throws Exception {
        DartSide dart = DartSide.start();
        if (System.getProperty("referrer") != null) {
            DartSide.installStore(System.getProperty("referrer"));
        }
        String steps = System.getProperty("steps", "example/steps.txt");
        for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] step = line.trim().split("\\s+", 3);
            Object arguments = step.length < 3 ? null
                    : new JSONTokener(step[2].replace("$dispatcher", String.valueOf(dart.dispatcherHandle))).nextValue();
            System.out.println("Dart -> Java: " + line.trim());
            System.out.println("  reply: " + dart.call(step[0], step[1], arguments));
        }
    }
}
