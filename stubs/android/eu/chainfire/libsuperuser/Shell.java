// Stand-in for libsuperuser's Shell: really runs the commands, through su. SU is available only
// where an su binary is on the PATH and its shell runs as root (uid 0); otherwise it is not
// available and run answers null.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /** Runs the commands in one shell and gives its output lines, or null if the shell can't run. */
    static List<String> run(String shell, String[] commands) {
        try {
            final Process process = new ProcessBuilder(shell).start();
            // Standard error is read and dropped, so a full pipe can't stall the shell.
            new Thread() {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];
                    try {
                        while (process.getErrorStream().read(buffer) != -1) {
                        }
                    } catch (Exception e) {
                        // the shell has gone
                    }
                }
            }.start();
            Writer in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            for (String command : commands) {
                in.write(command + "\n");
            }
            in.write("exit\n");
            in.close();
            List<String> lines = new ArrayList<String>();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line; (line = out.readLine()) != null; ) {
                lines.add(line);
            }
            out.close();
            process.waitFor();
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    public static class SU {

        public static boolean available() {
            List<String> out = run(new String[]{"id"});
            return out != null && !out.isEmpty() && out.get(0).startsWith("uid=0");
        }

        public static List<String> run(String[] commands) {
            String path = System.getenv("PATH");
            if (path == null) {
                return null;
            }
            for (String dir : path.split(File.pathSeparator)) {
                File su = new File(dir, "su");
                if (su.canExecute()) {
                    return Shell.run(su.getPath(), commands);
                }
            }
            return null;
        }
    }
}
