/*
 * Entry point that lets MementoApp prepare with the arguments, then launches it.
 */
package com.ixvara.mementofx;

import javafx.application.Application;

public class Main{

    /** Launch the application. */
    public static void main(String[] args) {
        MementoApp.prepare(args);
        Application.launch(MementoApp.class, args);
    }
}
