/*
 * Entry point that hands the command-line arguments straight to ApplicationEasy's JavaFX launch.
 */
package com.quatenex.sicronizarproduto;

public class Main
{
    public static void main(String[] args) {
        ApplicationEasy.launch(ApplicationEasy.class, args);
    }
}
