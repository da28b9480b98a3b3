package com.sollario.subscriptionsdk;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * Appends transaction events, with their time, to a private file of the app.
 */
public class TXLogger {
    private static final String FILE_NAME = "transactions.log";

    public static void recordActivity(Context context, String line) {
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
            out.write((new Date() + ": " + line + "\n").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
