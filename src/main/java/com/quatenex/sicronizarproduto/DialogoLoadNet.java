package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class DialogoLoadNet extends Stage {

    private static final String STATUS_FILE_PATH = File.separator + "up_sync_net_status.log";
    private String folderPath;
    private String dominioSite;
    private Thread progressThread;

    ProgressIndicator progressIndicator;

    public DialogoLoadNet(String folderPath, String dominioSite) {

        this.folderPath = folderPath;
        this.dominioSite = dominioSite;

        setTitle("Atualizando");

        setIconified(false);
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        getIcons().add(icon);

        initializeUI();

        // As a daemon, this polling thread does not hold the JVM open when the application exits.
        progressThread = new Thread(this::updateProgress);
        progressThread.setDaemon(true);
        // Started once the window is shown, since the loop runs only while it is showing.
        setOnShown(e -> progressThread.start());

    }

    private void initializeUI() {

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10));

        progressIndicator = new ProgressIndicator();

        Label label = new Label("Estamos atualizando seus produtos.");

        HBox hbox = new HBox(progressIndicator, label);
        hbox.setSpacing(10);
        hbox.setAlignment(Pos.CENTER);

        gridPane.add(hbox, 0, 0);
        GridPane.setHalignment(hbox, HPos.CENTER);

        Scene scene = new Scene(gridPane, 400, -1);
        setScene(scene);
    }

    private void updateProgress() {

        while (isShowing()) {

            try {
                String progressString = readProgressFromFile();

                // Any line other than 0 is read as total:position; a line that does not split into
                // exactly two parts is skipped and read again a second later.
                if (!"0".equals(progressString.trim())) {

                    String[] parts = progressString.split(":");

                    if (parts.length == 2) {
                        double total = Double.parseDouble(parts[0]);
                        double posicao = Double.parseDouble(parts[1]);

                        double progresso = posicao / total;

                        // The controls are changed through Platform.runLater because this loop
                        // runs off the FX thread.
                        Platform.runLater(() -> {
                            progressIndicator.setProgress(progresso);
                            setTitle("Atualizando " + (int) posicao + " de " + (int) total);
                        });

                    }

                } else {
                    // The close is only posted here; the loop ends on a later check, once
                    // isShowing turns false.
                    Platform.runLater(this::close);

                }

            } catch (IOException | NumberFormatException e) {
                handleException(e);
            }

            try {
                Thread.sleep(1000);

            } catch (InterruptedException e) {
                handleException(e);
            }

        }

        if (progressThread != null) {
            progressThread.interrupt();
        }

    }

    private String readProgressFromFile() throws IOException {

        String filePath = folderPath + STATUS_FILE_PATH;

        File statusFile = new File(filePath);
        // A missing or empty file reads as 0, which the loop treats as finished.
        if (!statusFile.exists()) {
            return "0";
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(statusFile))) {
            String line = reader.readLine();
            return line != null ? line : "0";
        }

    }

    /**
     * Any error ends the dialog: the trace is printed, the window is closed on the FX thread, and
     * the polling thread's interrupt flag is set.
     */
    private void handleException(Exception e) {

        e.printStackTrace();

        Platform.runLater(this::close);

        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

}
