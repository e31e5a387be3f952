package com.vallalor.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which will take a PID and shut down the current process when the given PID is no longer running.
 */
public class ParentProcessMonitor {
    /**
     * LOGGER
     */
    final static Logger LOGGER = LoggerFactory.getLogger(ParentProcessMonitor.class);

    public static final int POLL_INTERVAL_MILLIS = 30 * 1000; // 30 seconds

    /// thread used to do the polling
    Thread m_thread;

    /// the PID we're monitoring
    private int m_parentPid;

    /**
     * Monitoring begins as soon as the object is built; there is no separate start call for
     * callers.
     */
    public ParentProcessMonitor(int parentPid) {
        LOGGER.info("Starting to monitor parent process pid: " + parentPid);
        m_parentPid = parentPid;

        start();
    }

    private void start() {
        m_thread = new Thread(this::run);
        // Daemon so the polling thread never keeps the JVM alive on its own.
        m_thread.setDaemon(true);
        m_thread.start();
    }

    private void run() {
        // use fork on mac instead of vfork. fork is slower but more stable
        if ( System.getProperty("os.name").startsWith("Mac") ) {
            // Set before any ps or tasklist child is launched from this thread, so every check
            // uses the chosen launch mechanism.
            System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
        }

        try {
            while(true) {
                // The first check happens only after a full 30 second interval, so a parent that
                // is already gone is detected up to 30 seconds late.
                Thread.sleep(POLL_INTERVAL_MILLIS);
                if ( !isParentRunning() ) {
                    LOGGER.info("Parent is no longer running. Exiting.");
                    // Exits the whole JVM with status 1 from this background thread.
                    System.exit(1); // TODO do we want to exit with status 1 or 0 or shutdown hooks?
                }

            }
        } catch (InterruptedException e) {
            // just quit the thread if interrupted
        }
    }

    /*
     * Check if the parent process is still running. true if running, false if not running.
     */
    private boolean isParentRunning() {
        try {
            return System.getProperty("os.name").startsWith("Windows") ?
                    isParentRunningWindows() : isParentRunningPosix();
        } catch( Exception e) {
            LOGGER.error("Error checking parent process state.", e);
            // Any failure to run the check counts as the parent being gone, so a missing ps or
            // tasklist makes the process exit at the next poll.
            return false;
        }
    }

    /*
     * Run a command line tasklist to check if the parent process is running since java doesn't have any
     * native help for this on windows
     */
    private boolean isParentRunningWindows() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("tasklist", "/fi",
                "pid eq " + m_parentPid);
        Process p = pb.start();
        // Waiting before reading output relies on tasklist's output fitting in the pipe buffer.
        p.waitFor();
        return checkProcessExitWindows(p);
    }

    /*
     * Run ps on mac/linux to see if the process is still running.
     */
    private boolean isParentRunningPosix() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("ps",
                "-p", String.valueOf(m_parentPid));
        Process p = pb.start();
        // ps -p exits 0 only when the PID exists.
        return p.waitFor() == 0;
    }

    /*
     * Read the return of the windows process invocation and verify the pid in question is listed.
     */
    private boolean checkProcessExitWindows(Process p) throws IOException, InterruptedException {
        String childOutput;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            childOutput = reader.lines().collect(Collectors.joining("\n"));
        }
        int exitCode = p.waitFor();
        // tasklist can exit 0 when no process matches, so the PID must also appear in the output;
        // a plain substring match can also hit a longer PID or other digits.
        if (exitCode == 0 && childOutput.contains(String.valueOf(m_parentPid))) {
            return true;
        }
        return false;
    }
}
