package com.solravio.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;

public class JulHandlerSetup {

    private JulHandlerSetup() {
    }

    public static void addFileHandler(Object obj, String logFile) {
        try {
            // obj must be a java.util.logging.Logger; any other type throws ClassCastException,
            // which the catch below reports.
            java.util.logging.Logger jlog = (java.util.logging.Logger) obj;
            // The console handler is added before the null check, so every call adds one, even
            // without a log file.
            jlog.addHandler(new ConsoleHandler());
            // If logFile is null then do not add any additional handlers
            if (logFile == null) {
                return;
            }
            
            FileHandler fileHand = new FileHandler(logFile);
            fileHand.setFormatter(new LogFormatter());
            jlog.addHandler(fileHand);
        }
        catch (Throwable t) {
            // Failure is only reported; logging continues with the handlers already added
            System.err.println("Unable to add file hanlder to Java Logger");
            t.printStackTrace();
        }
    }

}
