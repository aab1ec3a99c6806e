package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Class used for managing the sound exchange tool
 */
public class SoxManager {

    /**
     * Listener interface receiving the lines from the error stream of the sox process.
     */
    public static interface LineListener {
        /**
         * Called on each line from the error output stream
         * 
         * @param line
         *            line from the error stream of the process
         */
        public void onLine(String line);
    }

    /**
     * Possible results of the sox installation check and of sox operations.
     */
    public enum SoxResult {
        INSTALL_ERROR, ARCHITECTURE_NOT_SUPPORTED, OPERATION_ERROR, SUCCESS
    }

    /**
     * Every constant here is built with empty supported and fallback code lists.
     */
    private static enum Architecture {
        //@formatter:off
        ARM(new Integer[0], new Integer[0]), 
        X86(new Integer[0], new Integer[0]), 
        MIPS(new Integer[0], new Integer[0]), 
        UNKNOWN(new Integer[0], new Integer[0]);
        //@formatter:on

        public final List<Integer> supportedCodes;
        public final List<Integer> fallbackCodes;

        /**
         * Arrays.asList wraps the given arrays as fixed-size lists, so calling add or remove on
         * these fields throws.
         */
        private Architecture(Integer[] supported, Integer[] fallback) {
            //@formatter:off
            supportedCodes = Arrays.asList(supported); 
            fallbackCodes = Arrays.asList(fallback);
            //@formatter:on
        }
    }

    private static final String TAG = "SoxManager";

    private static final String SOX_FILE_NAME = "libsox.so";

    /**
     * Copies a raw resource into the file, then marks it executable without checking that flag's
     * result. Returns false only on an IOException. If a stream was never opened, closing it
     * throws inside the finally, and that is swallowed.
     */
    private static boolean copyRawResourceToFile(Context context, int resourceId, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(resourceId);
            out = new FileOutputStream(file);
            copyStream(in, out);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }

        file.setExecutable(true);
        return true;
    }

    /**
     * The installation check here skips the runnability test, so it always passes. Any nonzero
     * exit code from sox becomes OPERATION_ERROR.
     */
    private static SoxResult runSoxCommand(Context context, List<String> cmd, LineListener listener) throws IOException {
        SoxResult result = checkInstallation(context, false);
        if (result != SoxResult.SUCCESS) {
            return result;
        }
        if (executeProcess(context, cmd, listener) != 0) {
            return SoxResult.OPERATION_ERROR;
        } else {
            return SoxResult.SUCCESS;
        }
    }

    /**
     * Formats a float number to a String that sox understands
     * 
     * @param number
     *            float number to be formatted
     * @return the string representation of the number
     */
    protected static String formatFloat(float number) {
        // Locale.US keeps the decimal separator a dot whatever the device locale. Four decimals
        // are always written, e.g. 2.5f gives "2.5000".
        return String.format(Locale.US, "%.4f", Float.valueOf(number));
    }

    /**
     * This method checks the device's architecture, and returns the architecture enum associated with the current arch.
     * 
     * The method first obtains the name of the current architecture from the ``os.arch`` Java System.property.
     * This string is then converted to a value from the enumerator `Architecture`.
     *
     * @return The `Architecture` that represents this CPU
     */
    public static Architecture getArchitecture() {
        // Get the name of the architecture.
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        // The matching below is by prefix, so "x86_64" is already caught by "x86". Any value with
        // no listed prefix maps to UNKNOWN.
        Log.i(TAG, "os.arch=" + arch);

        // Return the corresponding architecture from the Architecture enum.
        if (arch.startsWith("arm")) {
            return Architecture.ARM;
        } else if (arch.startsWith("i686") ||
                arch.startsWith("x86") ||
                arch.startsWith("i386") ||
                arch.startsWith("x86_64")) {
            return Architecture.X86;
        } else if (arch.startsWith("mips")) {
            return Architecture.MIPS;
        } else {
            return Architecture.UNKNOWN;
        }
    }

    private static File getSoxFile(Context context) {
        // The binary is looked up under the .so name in the app's native library directory.
        return new File(context.getApplicationInfo().nativeLibraryDir, SOX_FILE_NAME);
    }

    /**
     * Checks the installation by running the sox version command.
     * 
     * @return SUCCESS if sox can be run, INSTALL_ERROR otherwise
     */
    public static SoxResult checkInstallation(Context context) {
        return checkInstallation(context, true);
    }

    private static SoxResult checkInstallation(Context context, boolean checkRunnability) {
        // With checkRunnability false the result is always SUCCESS.
        return checkRunnability ? (isSoxRunnable(context) ? SoxResult.SUCCESS : SoxResult.INSTALL_ERROR)
                : SoxResult.SUCCESS;
    }

    private static boolean isSoxRunnable(Context context) {
        // Runs "sox --version" to check that the binary exists and can be executed
        File file = getSoxFile(context);
        // length() is 0 both for a missing file and for an empty one, so either fails without
        // starting a process.
        if (file.length() == 0) {
            return false;
        }

        List<String> cmd = new LinkedList<String>();
        cmd.add(file.getAbsolutePath());
        cmd.add("--version");

        // An IOException while starting or running the process counts as not runnable.
        int result = 1;
        try {
            result = executeProcess(context, cmd, null);
        } catch (IOException e) {
            result = 1;
        }
        return result == 0;
    }

    public static SoxResult padAudio(Context context, String inputFile, String outputFile, String tempFile, float toSeconds, LineListener listener) throws IOException {
        // Construct command.
        List<String> cmd = new LinkedList<String>();
        cmd.add(getSoxFile(context).getAbsolutePath());
        cmd.add("--temp");
        cmd.add(tempFile);
        cmd.add(inputFile);
        cmd.add(outputFile);
        cmd.add("pad");
        cmd.add("0"); // no silence at the start
        // Pads only the end of the audio. For example, 1.25f is passed as "1.2500" seconds of
        // trailing silence.
        cmd.add(formatFloat(toSeconds)); // silence at the end
        return runSoxCommand(context, cmd, listener);
    }

    /**
     * Copies until read returns 0 or -1. Both streams are left open for the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024 * 10];
        int read = 0;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    public static SoxResult reverseAudio(Context context, String inputFile, String outputFile, String tempFile, LineListener listener) throws IOException {
        // Construct command.
        List<String> cmd = new LinkedList<String>();
        cmd.add(getSoxFile(context).getAbsolutePath());
        cmd.add("--temp");
        cmd.add(tempFile);
        cmd.add(inputFile);
        cmd.add(outputFile);
        cmd.add("reverse");
        return runSoxCommand(context, cmd, listener);
    }

    /**
     * Returns the process exit code. The error stream is drained on its own thread so a full pipe
     * cannot stall the process. Each line goes to the listener when one is given.
     */
    private static int executeProcess(Context context, List<String> args, final LineListener listener) throws IOException {
        final Process process = new ProcessBuilder(args).start();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        if (listener != null) {
                            listener.onLine(line);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception while reading from error stream: ", e);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
        thread.start();
        // 15 is returned only if waitFor is interrupted before an exit code is read.
        int result = 15;
        try {
            result = process.waitFor();
            // Joining makes sure every error line has reached the listener before this method
            // returns.
            thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Process interrupted!", e);
        } finally {
            // Runs on every path, including interruption.
            process.destroy();
        }
        return result;
    }

}
