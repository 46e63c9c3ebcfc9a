/*
 * Writes commands to one shell process through its standard input and collects what the shell
 * prints. Error output is read on a second thread while standard output is read on the calling
 * thread, so neither pipe fills and stalls the shell. The final exit command lets standard output
 * end. Each call blocks until the shell exits.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.syvitix.szzdogate.Bean.CommandResult;

/**
 * Runs shell commands through Runtime.exec: "su" when root is asked, else "sh". result is the
 * shell's exit status (-1 when it could not be started); with needMsg the output and error text
 * come back in successMsg and errorMsg.
 */
public class CommandUtils {

    public static CommandResult execute(String command, boolean isRoot) {
        return execute(new String[]{command}, isRoot, true);
    }

    public static CommandResult execute(String command, boolean isRoot, boolean needMsg) {
        return execute(new String[]{command}, isRoot, needMsg);
    }

    /** Runs the commands in one shell, in order; null entries are skipped. */
    public static CommandResult execute(String[] commands, boolean isRoot, boolean needMsg) {
        // Null or empty input returns -1 without starting a shell.
        if (commands == null || commands.length == 0) {
            return new CommandResult(-1, "", "");
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            final InputStream err = process.getErrorStream();
            final ByteArrayOutputStream errText = new ByteArrayOutputStream();
            // Read on its own thread because a full error pipe would block the shell while this
            // thread waits on standard output.
            Thread errReader = new Thread(() -> copy(err, errText));
            errReader.start();
            try (OutputStream os = process.getOutputStream()) {
                for (String command : commands) {
                    if (command == null) continue;
                    os.write((command + "\n").getBytes());
                }
                // Without exit the shell would keep waiting for input, and the read below would
                // never finish.
                os.write("exit\n".getBytes());
                os.flush();
            } catch (java.io.IOException ignored) {
                // the shell ended early; its status tells
            }
            ByteArrayOutputStream outText = new ByteArrayOutputStream();
            copy(process.getInputStream(), outText);
            int result = process.waitFor();
            // Joined so that errText is complete before it is turned into a string.
            errReader.join();
            return new CommandResult(result, needMsg ? outText.toString() : "", needMsg ? errText.toString() : "");
        } catch (Exception e) {
            return new CommandResult(-1, "", String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including after a normal exit.
            if (process != null) process.destroy();
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (java.io.IOException ignored) {
        }
    }
}
