/*
 * Stand-in for the browser that loads an applet and calls its public methods from page script.
 * Usage: AppletHost APPLET_CLASS. Creates the applet, calls init() and start(), then for each line
 * of standard input calls the public method named by the line's first TAB-separated field with the
 * other fields as String arguments and prints the returned value on its own line; at the end calls
 * stop() and destroy(). The applet's own output goes to standard error.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class AppletHost {
    public static void main(String[] args) throws Exception {
        PrintStream page = System.out;
        System.setOut(System.err);
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.init();
        applet.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] fields = line.split("\t", -1);
            Object[] arguments = Arrays.copyOfRange(fields, 1, fields.length);
            Method method = null;
            for (Method m : applet.getClass().getMethods()) {
                if (m.getName().equals(fields[0]) && m.getParameterCount() == arguments.length
                        && Arrays.stream(m.getParameterTypes()).allMatch(String.class::equals)) {
                    method = m;
                }
            }
            if (method == null) {
                page.println("no method " + fields[0] + " with " + arguments.length + " String arguments");
                continue;
            }
            try {
                page.println(method.invoke(applet, arguments));
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
                page.println(e.getCause());
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }
}
