/*
 * Answers shell commands from the in-process settings, and runs app_process as a local java child
 * whose stdout and stdin are two fifos.
 */
package ai.daltenor.studio.phone;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's shell, as UiAutomation.executeShellCommand runs it: {@code settings
 * get|put secure KEY [VALUE]} and {@code ime list -s|enable|disable|set|reset} against the
 * phone's settings (the selected keyboard's service is started, the one left is destroyed),
 * and {@code app_process / CLASS ARGS} as a new stand-in phone process with its stdout and
 * stdin wired back to the caller.
 */
final class StandInShell {
    private static Service keyboard;

    private StandInShell() {
    }

    static ParcelFileDescriptor run(String command) throws IOException {
        File out = File.createTempFile("shell", ".out");
        out.deleteOnExit();
        Files.write(out.toPath(), execute(command.trim().split("\\s+")).getBytes(StandardCharsets.UTF_8));
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static synchronized String execute(String[] words) {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        String command = String.join(" ", words);
        if (words.length >= 4 && words[0].equals("settings") && words[2].equals("secure")) {
            if (words[1].equals("get")) {
                return Settings.Secure.getString(settings, words[3]) + "\n";
            }
            if (words[1].equals("put") && words.length == 5) {
                Settings.Secure.putString(settings, words[3], words[4]);
                return "";
            }
        }
        if (words.length < 2 || !words[0].equals("ime")) {
            return "/system/bin/sh: " + command + ": inaccessible or not found\n";
        }
        String enabledList = Settings.Secure.getString(settings, Settings.Secure.ENABLED_INPUT_METHODS);
        Set<String> enabled = new LinkedHashSet<>(Arrays.asList(enabledList == null ? new String[0] : enabledList.split(":")));
        enabled.remove("");
        String id = words.length > 2 ? words[2] : "";
        switch (words[1]) {
            case "list":
                // Any flag after list is ignored and the enabled ids are printed, as with ime list
                // -s; on a phone, a plain ime list prints each method's full details.
                return enabled.isEmpty() ? "" : String.join("\n", enabled) + "\n";
            case "enable":
                // Any id is enabled, even one that no installed keyboard has, and the reply is the
                // same when it was already on, unlike the phone's ime enable.
                enabled.add(id);
                Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, String.join(":", enabled));
                return "Input method " + id + ": now enabled\n";
            case "disable":
                enabled.remove(id);
                Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, String.join(":", enabled));
                return "Input method " + id + ": now disabled\n";
            case "set":
                if (!enabled.contains(id)) {
                    return "Unknown input method " + id + " cannot be selected for user #0\n";
                }
                select(settings, id);
                return "Input method " + id + " selected for user #0\n";
            case "reset":
                Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, Phone.SYSTEM_IME);
                select(settings, Phone.SYSTEM_IME);
                return "Reset current and enabled IMEs for user #0\n";
            default:
                return "Unknown command: " + command + "\n";
        }
    }

    /** Selects a keyboard: the service of the one left ends, the new one's starts, if it is here. */
    private static void select(ContentResolver settings, String id) {
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, id);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (keyboard != null) {
                keyboard.onDestroy();
                keyboard = null;
            }
            try {
                Class<?> service = Class.forName(ComponentName.unflattenFromString(id).getClassName());
                keyboard = (Service) Robolectric.buildService(service.asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // A keyboard of another package: nothing of it runs here.
            }
            StandInKeyboard.update();
        });
    }

    /** {@code [CLASSPATH=...] app_process DIR CLASS ARGS...} as a new stand-in phone process. */
    static ParcelFileDescriptor[] spawn(String command) throws IOException {
        List<String> words = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        int at = words.indexOf("app_process");
        if (at < 0 || words.size() < at + 3) {
            throw new IOException("stand-in shell runs only app_process: " + command);
        }
        File dir = Files.createTempDirectory("app_process").toFile();
        File out = new File(dir, "out");
        File in = new File(dir, "in");
        for (File fifo : new File[] {out, in}) {
            try {
                new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        // Unlike app_process, CLASSPATH and the directory are ignored: the child runs Phone's main
        // on this JVM's class path, with the class name and its arguments as its arguments.
        List<String> java = new ArrayList<>(Arrays.asList(
            "java", "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Drobolectric.usePreinstrumentedJars=false",
            "-cp", System.getProperty("java.class.path"), Phone.class.getName()));
        java.addAll(words.subList(at + 2, words.size()));
        StringBuilder line = new StringBuilder("exec");
        for (String word : java) {
            line.append(" '").append(word.replace("'", "'\\''")).append('\'');
        }
        line.append(" >'").append(out.getPath()).append("' <'").append(in.getPath()).append('\'');
        new ProcessBuilder("sh", "-c", line.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The same order as the child's redirections: its stdout first, then its stdin.
        ParcelFileDescriptor stdout = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        ParcelFileDescriptor stdin = ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_WRITE_ONLY);
        return new ParcelFileDescriptor[] {stdout, stdin};
    }
}
