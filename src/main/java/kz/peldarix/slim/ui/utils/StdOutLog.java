package kz.peldarix.slim.ui.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends what the program prints to System.out and System.err to the log4j log, a line an entry.
 * Call it after log4j is configured: its console appender keeps the original streams.
 */
public class StdOutLog {

    public static void tieSystemOutAndErrToLog() {
        System.setOut(new PrintStream(new LogStream(Logger.getLogger("STDOUT"), Level.INFO), true));
        System.setErr(new PrintStream(new LogStream(Logger.getLogger("STDERR"), Level.ERROR), true));
    }

    private static class LogStream extends ByteArrayOutputStream {
        private final Logger logger;
        private final Level level;

        private LogStream(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                flushLine();
            } else {
                super.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        private void flushLine() {
            String line = toString().replaceAll("\r$", "");
            reset();
            if (!line.isEmpty()) {
                logger.log(level, line);
            }
        }
    }
}
