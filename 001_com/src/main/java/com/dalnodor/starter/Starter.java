/*
 * Starts a program in two parts: it saves the command-line arguments, initializes Monocle, then
 * runs two `main` methods by reflection, each on its own new thread. The first is the class named
 * by the `jpro.realMain` system property, given the saved arguments; the second is
 * `play.core.server.ProdServerStart`, given none.
 */
package com.dalnodor.starter;

import com.dalnodor.internal.server.MonocleInitializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Starter {

    /**
     * Set by `main` before `startApp` reads it.
     */
    static String[] startArguments;

    public static void main(String[] args) throws Throwable {
        startArguments = args;
        System.out.println("initialize monocle:");
        MonocleInitializer.initialize();
        // startJpro won't block the thread. It is ok.
        startApp();
        startJpro();
    }

    public static void callMain(String mainClass, String[] args)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        Class<?> mainClassObject = Class.forName(mainClass);
        Method mainMethod = mainClassObject.getMethod("main", String[].class);
        System.out.println("calling main " + mainClass);
        // Wrapping `args` in an `Object[]` keeps `invoke` from spreading the array as separate
        // arguments; the receiver is null because `main` is static.
        mainMethod.invoke(null, new Object[] { args });
    }

    public static void startInThread(String className, String[] args) {
        new Thread() {
            public void run() {
                try {
                    callMain(className, args);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            };
        }.start();
    }

    public static void startJpro() {
        startInThread("play.core.server.ProdServerStart", new String[0]);
    }

    public static void startApp() {
        startInThread(System.getProperty("jpro.realMain"), startArguments);
    }

}
