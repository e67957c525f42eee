/*
 * Builds a window that lists the .zip files in the backups folder under folderPath and restores
 * the chosen one over folderPath. The constructor sets the fields and builds the interface, which
 * fills the list once. Each row has its own Recuperar button. After a Sim/Não confirmation, the
 * button unzips that file into folderPath, overwriting files with the same path, then tells the
 * user to reopen the program. An IOException while unzipping is only printed, and then no success
 * alert appears.
 */
package com.quatenex.sicronizarproduto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

/**
 * Window listing the zip backups that every start writes into backups/ of folderPath, newest
 * first. Recovering one writes its files back into folderPath, replacing the current ones.
 */
public class DialogoBackup extends Stage {

    private String folderPath;
    private String dominioSite;
    private ListView<DomBackupItem> listaBackupsListView;
    /**
     * Starts with a separator, so it is appended straight to folderPath: folderPath "dados" on
     * Linux gives "dados/backups".
     */
    private static final String BACKUP_FOLDER_PATH = File.separator + "backups";

    public DialogoBackup(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        // Must come after the fields are set, because building the interface already reads the
        // backup list from folderPath.
        configurarInterface();
    }

    private void configurarInterface() {
        setTitle("Recuperar cópia de segurança");

        listaBackupsListView = new ListView<>();

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20));

        // Each cell builds its button, spacer and label once and reuses them for whatever item the
        // list later hands it.
        listaBackupsListView.setCellFactory(lista -> new ListCell<DomBackupItem>() {
            private final HBox container = new HBox();
            private final Button recuperarButton = new Button("Recuperar");
            private final Label label = new Label();

            {
                VBox spacer = new VBox();
                spacer.setMinWidth(10);
                container.getChildren().addAll(recuperarButton, spacer, label);
                HBox.setHgrow(label, Priority.ALWAYS);
                container.setPadding(new Insets(5));

                recuperarButton.setOnAction(event -> {
                    if (showConfirmationDialog("Tem certeza de que deseja substituir os dados atuais por esta cópia de segurança?")) {
                        // getItem() is read when the button is clicked, so a reused cell restores
                        // the backup it shows now, not the one it held when it was built.
                        recuperarBackup(getItem());
                    }
                });
            }

            @Override
            protected void updateItem(DomBackupItem backup, boolean empty) {
                super.updateItem(backup, empty);
                // Cells are reused, so an empty one must drop the previous graphic.
                if (empty || backup == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    label.setFont(Font.font("Arial", FontWeight.BOLD, 14));
                    label.setTextFill(Color.RED);
                    label.setPadding(new Insets(5, 5, 5, 5));
                    label.setText(backup.getNomeBackup());
                    setGraphic(container);
                }
            }
        });

        // Keeps the list 40 pixels narrower than the window, matching the grid's 20-pixel padding
        // on each side; in the 600-wide scene it asks for 560.
        listaBackupsListView.prefWidthProperty().bind(widthProperty().subtract(40));

        Label labeltitulo = new Label("Escolha a cópia de segurança que deseja recuperar. As configurações e listas atuais serão substituídas.");
        Font font = Font.font("Arial", FontWeight.BOLD, 18);
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(50);

        gridPane.add(labeltitulo, 0, 0);
        gridPane.add(listaBackupsListView, 0, 1);

        Scene scene = new Scene(gridPane, 600, 400);
        setScene(scene);

        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false);
        getIcons().add(icon);

        // Runs once, so backups written while the window is open do not appear until it is opened
        // again.
        lerArquivoEAtualizarListView();
    }

    private void lerArquivoEAtualizarListView() {
        List<DomBackupItem> backups = new ArrayList<>();
        // The name filter is case-sensitive, so only names ending in lower-case .zip are listed.
        File[] files = new File(folderPath + BACKUP_FOLDER_PATH).listFiles((pasta, nome) -> nome.endsWith(".zip"));
        // A missing folder gives null, and the list stays empty.
        if (files != null) {
            // Newest first by modification time, the order inicializacao uses to keep the last 10
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                backups.add(new DomBackupItem(file.getName()));
            }
        }
        // setAll replaces any earlier items rather than adding to them.
        listaBackupsListView.getItems().setAll(backups);
    }

    private void recuperarBackup(DomBackupItem backup) {
        // The file is resolved against the same backups folder the list was read from, using the
        // name shown in the row.
        String zipFilePath = folderPath + BACKUP_FOLDER_PATH + File.separator + backup.getNomeBackup();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names start with the data folder's own name, as in "quatenex/quatenex.ini",
                // so that first part is taken off.
                String nome = entry.getName().substring(entry.getName().indexOf('/') + 1);
                // Entry "quatenex/quatenex.ini" gives nome "quatenex.ini" and lands at
                // folderPath/quatenex.ini; a name with no '/' gives indexOf -1, so substring(0)
                // keeps it whole.
                Path destino = Paths.get(folderPath, nome);
                // Creates any subfolders a nested entry needs before its file is written.
                Files.createDirectories(destino.getParent());
                // The zip stream ends at the current entry's end, so this copies just that entry,
                // and REPLACE_EXISTING overwrites the current file of that name.
                Files.copy(zis, destino, StandardCopyOption.REPLACE_EXISTING);
                // Only the owner may read what comes back, as the zip itself: quatenex.ini holds
                // the password.
                destino.toFile().setReadable(false, false);
                // The line above removes read for everyone, owner included, so this gives it back
                // to the owner alone; in the opposite order the file would end up unreadable even
                // by its owner.
                destino.toFile().setReadable(true, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Entries written before the failure stay in place, and no alert is shown.
            return;
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Recuperado com êxito.");
        alert.setHeaderText("Por favor, encerre o aplicativo e o abra novamente.");
        // The alert's own stage is reached through its dialog pane so that the logo can be set as
        // its icon.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
        alert.showAndWait();
    }

    /**
     * True only for Sim. Não or closing the window gives false.
     */
    private boolean showConfirmationDialog(String msg) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmação");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));

        ButtonType buttonTypeSim = new ButtonType("Sim");
        ButtonType buttonTypeNao = new ButtonType("Não");
        alert.getButtonTypes().setAll(buttonTypeSim, buttonTypeNao);

        Optional<ButtonType> result = alert.showAndWait();
        // Compares by identity with the ButtonType made just above, so only this dialog's Sim
        // counts.
        return result.isPresent() && result.get() == buttonTypeSim;
    }
}
