/*
 * Stand-in for the platform's logger, written from the project's calls: writes to standard error,
 * never to standard output; "{}" placeholders take the arguments in order.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message + " " + error, new Object[0]);
        error.printStackTrace();
    }

    private void write(String level, String message, Object[] args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(message, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(line.append(message.substring(from)));
    }
}
