/*
 * Static helpers that trim and shorten lists of stack frames. getRelevantStackFrames cuts a raw
 * trace down to the frames after the security and I/O machinery. getAbbreviatedFrames collapses
 * long runs of library frames into first frame, ELLIPSIS, last frame. toString prints a list with
 * a given indent.
 */
package com.jalvelio.ui.guipolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

class StackTraceUtil {
    private static final String[] ABBREVIATABLE_PACKAGE_PREFIXES = {
        "java.",
        "javax.",
        "sun.",
        "com.sun.",
        "org.springframework.",
        "org.omg.",
        "org.w3c.",
        "org.xml."
    };

    /**
     * Marker entry that StackTrace recognises by identity and prints as "...".
     */
    static final StackTraceElement ELLIPSIS = new StackTraceElement(".", ".", null, -1);

    /**
     * Smallest run length that is collapsed; a run of exactly 4 becomes first, ELLIPSIS, last, so
     * 4 entries turn into 3.
     */
    private static final int MIN_ABBREVIATABLE_SIZE = 4;

    private StackTraceUtil() { }

    /**
     * Extracts frames relevant for debugging from a full trace.
     *
     * This is a heuristic algorithm. Skipped are:
     * - the first two frames,
     * - the frames up to the last java.lang.SecurityManager frame, and
     * - the java.io / java.nio frames following that, except the last of them.
     */
    static List<StackTraceElement> getRelevantStackFrames(StackTraceElement[] trace) {
        boolean foundSecurityManager = false;
        // The trace needs at least two elements, or subList below throws.
        int start = 2;
        for (int i = 2; i < trace.length; i++) {
            if (trace[i].getClassName().equals("java.lang.SecurityManager")) {
                foundSecurityManager = true;
            } else if (foundSecurityManager) {
                // Start moves to the last SecurityManager frame of the first run, which is kept.
                // Example: [a, b, SM, SM, FileInputStream, Foo] gives start 3.
                start = i - 1;
                break;
            }
        }
        boolean foundIo = false;
        // Scans on from start, passing non-I/O frames until it finds a java.io or java.nio frame,
        // then sets start to the last frame of that run. In the example above, start becomes 4 and
        // the result is [FileInputStream, Foo]. A run that reaches the end of the trace leaves
        // start unchanged.
        for (int i = start; i < trace.length; i++) {
            if (trace[i].getClassName().startsWith("java.io") || trace[i].getClassName().startsWith("java.nio")) {
                foundIo = true;
            } else if (foundIo) {
                start = i - 1;
                break;
            }
        }
        List<StackTraceElement> result = new ArrayList<>();
        result.addAll(Arrays.asList(trace).subList(start, trace.length));
        return result;
    }

    static String toString(List<StackTraceElement> stackTrace, String indent) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement frame : stackTrace) {
            sb.append(indent).append("at ").append(frame.toString()).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * @return list of frames in which each run of at least MIN_ABBREVIATABLE_SIZE frames sharing one of the
     * abbreviatable package prefixes is reduced to its first frame, an ELLIPSIS and its last frame
     */
    static List<StackTraceElement> getAbbreviatedFrames(List<StackTraceElement> frames) {
        // firstEligibleFrame is the index in result where the open run begins, or -1 when there is
        // none. Indexes are taken in result, which shrinks after each collapse.
        List<StackTraceElement> result = new ArrayList<>();

        int firstEligibleFrame = -1;
        String currentPrefix = null;

        for (StackTraceElement frame : frames) {
            result.add(frame);

            String className = frame.getClassName();
            int currentFrame = result.size() - 1;
            String prefix = getAbbreviatablePrefix(className);

            // A frame with a prefix opens a run when none is open; a frame with the same prefix
            // simply extends the open run.
            if (null != prefix && -1 == firstEligibleFrame) {
                currentPrefix = prefix;
                firstEligibleFrame = currentFrame;
            } else if (firstEligibleFrame >= 0) {
                // A null prefix or a different prefix ends the run. Example: four java. frames and
                // then an app frame gives currentFrame 4, 4-0 >= 4, and the run 0..3 becomes
                // java0, ELLIPSIS, java3.
                if (!Objects.equals(prefix, currentPrefix)) {
                    if (currentFrame - firstEligibleFrame >= MIN_ABBREVIATABLE_SIZE) {
                        abbreviate(result, firstEligibleFrame, currentFrame-1);
                    }
                    currentPrefix = prefix;
                    // Taken from result.size() rather than currentFrame, because abbreviate may
                    // have shortened result. A different non-null prefix opens a new run at this
                    // frame.
                    firstEligibleFrame = (null != prefix) ? (result.size() - 1) : -1;
                }
            }
        }

        int lastFrame = result.size() - 1;
        // Handles a run still open after the last frame, since the loop only closes runs when the
        // prefix changes.
        if (firstEligibleFrame >= 0
                && (result.size() - firstEligibleFrame) >= MIN_ABBREVIATABLE_SIZE
                && Objects.equals(getAbbreviatablePrefix(result.get(lastFrame).getClassName()), currentPrefix)) {
                    abbreviate(result, firstEligibleFrame, lastFrame);
        }

        return result;
    }

    /**
     * Removes to-from-2 frames at from+1 and overwrites the next with ELLIPSIS. For from 0 and to
     * 4: [f0..f4] becomes [f0, f3, f4], then [f0, ELLIPSIS, f4].
     */
    private static void abbreviate(List<StackTraceElement> list, int from, int to) {
        for (int i = from+1; i < to-1; ++i) {
            list.remove(from+1);
        }
        list.set(from+1, ELLIPSIS);
    }

    /**
     * Returns the first matching prefix in array order, or null for a class outside all the listed
     * packages.
     */
    private static String getAbbreviatablePrefix(String className) {
        for (String prefix : ABBREVIATABLE_PACKAGE_PREFIXES) {
            if (className.startsWith(prefix)) {
                return prefix;
            }
        }
        return null;
    }
}
