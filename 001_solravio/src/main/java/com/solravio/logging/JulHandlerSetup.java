package com.solravio.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;

public class JulHandlerSetup {

    private JulHandlerSetup() {
    }

    public static void addFileHandler(Object obj, String logDir) {
        try {
            // obj must be a java.util.logging.Logger; any other type throws ClassCastException,
            // which the catch below reports.
            java.util.logging.Logger jlog = (java.util.logging.Logger) obj;
            // The console handler is added before the null check, so every call adds one, even
            // without a log directory.
            jlog.addHandler(new ConsoleHandler());
            // If logdir is null then do not add any additional handlers
            if (logDir == null) {
                return;
            }
            
            FileHandler fileHand = new FileHandler(logDir);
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
