package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class DialogoLoadOff extends Stage {

    private static final String STATUS_FILE_PATH = File.separator + "up_sync_off_status.log";
    private String folderPath;
    private String dominioSite;
    private Thread progressThread;  // Variable to hold the reference to the progress thread

    ProgressIndicator progressIndicator;

    public DialogoLoadOff(String folderPath, String dominioSite) {

        this.folderPath = folderPath;
        this.dominioSite = dominioSite;

        setTitle("Aplicando filtro");

        setIconified(false); // Para iniciar a janela não minimizada, se desejar
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        getIcons().add(icon);

        initializeUI();

        progressThread = new Thread(this::updateProgress);
        // Marked daemon so that this thread never keeps the JVM running once the application ends.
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

        Label label = new Label("Estamos aplicando filtro aos seus produtos");

        HBox hbox = new HBox(progressIndicator, label);
        hbox.setSpacing(10);

        gridPane.add(hbox, 0, 0);
        GridPane.setHalignment(hbox, HPos.CENTER);
        GridPane.setValignment(hbox, VPos.CENTER);

        Scene scene = new Scene(gridPane, 400, -1);
        setScene(scene);
    }

    private void updateProgress() {

        while (isShowing()) {

            try {

                String progressString = readProgressFromFile();

                // A line other than 0 must split on the colon into exactly two numbers; any other
                // shape is ignored until the next read.
                if (!"0".equals(progressString.trim())) {

                    String[] parts = progressString.split(":");

                    if (parts.length == 2) {
                        double total = Double.parseDouble(parts[0]);
                        double posicao = Double.parseDouble(parts[1]);

                        double progresso = posicao / total;

                        // Runs on the FX thread, since JavaFX controls may only be changed there.
                        Platform.runLater(() -> {

                            progressIndicator.setProgress(progresso);
                            setTitle("Aplicando filtro em " + (int) posicao + " de " + (int) total);

                        });

                    }
                } else {

                    // Only schedules the close; the while condition stops the loop once the window
                    // has actually closed.
                    Platform.runLater(this::close);
                }

            } catch (IOException | NumberFormatException e) {
                handleException(e);
            }

            try {
                Thread.sleep(1000); // Aguarde um segundo antes de verificar novamente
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
        // An absent file, like an empty one, yields 0, so the dialog closes.
        if (!statusFile.exists()) {
            return "0";
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(statusFile))) {
            String line = reader.readLine();
            return line != null ? line : "0";
        }

    }

    /**
     * Shared by the read, parse and sleep failures, so any of them ends the polling and closes the
     * window.
     */
    private void handleException(Exception e) {
        e.printStackTrace();

        // Feche a caixa de diálogo em caso de erro
        Platform.runLater(this::close);

        // Interrompa a thread de progresso
        if (progressThread != null) {
            progressThread.interrupt();
        }
    }

}
