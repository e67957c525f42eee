/*
 * Shows a JavaFX window where the user enters an email, a password and the data file to sync,
 * prefilled from quatenex.ini in folderPath when that file exists. The constructor builds the
 * controls first and then loads the saved values into them. The red warnings at the top come from
 * two status logs that are read once, when the window is built. Saving writes the three values
 * back to quatenex.ini, closes the window and rewrites the status and sync logs, so the warnings
 * clear and each sync log restarts with a timestamped note. The two buttons at the top open web
 * pages, one of them built from dominioSite.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class DialogoConfiguracao extends Stage {

    private TextField emailField;
    private Button selectFileButton;
    private Label selectedFileLabel;
    private PasswordField passwordField;
    /**
     * Base directory for every file this window reads or writes; names are appended by plain
     * concatenation, which is why each constant below starts with File.separator.
     */
    private String folderPath;
    private String dominioSite;
    /**
     * Stays null until the user picks a file or the saved config supplies one; saving is refused
     * while it is null.
     */
    private String selectedFilePath;
    private static final String LOGIN_STATUS_FILE_PATH = File.separator + "login_status.log";
    private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    private static final String USER_ID_STATUS_FILE_PATH = File.separator + "user_id.log";

    public DialogoConfiguracao(String folderPath, String dominioSite) {

        this.folderPath = folderPath;
        this.dominioSite = dominioSite;

        // Must run before loading the config, because the loader writes into emailField,
        // passwordField and selectedFileLabel, which exist only after this call.
        initializeUI();

        loadConfigurationFromFile();

    }

    private void initializeUI() {

        setTitle("Configurações de Sincronização de Produtos");

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10));

        Label emailLabel = new Label("Endereço de Email:");
        emailLabel.setMinWidth(170);
        emailField = new TextField();

        Label passwordLabel = new Label("Senha:");
        passwordLabel.setMinWidth(170);
        passwordField = new PasswordField();

        selectFileButton = new Button("Selecionar Arquivo de Dados");
        selectFileButton.setOnAction(e -> selectFile());

        selectedFileLabel = new Label("Arquivo Selecionado:");
        selectedFileLabel.setWrapText(true);

        Button saveButton = new Button("Salvar Configurações");
        saveButton.setOnAction(e -> saveConfiguration());

        Label labeltitulo = new Label("Por favor, configure sua senha, endereço de email e selecione o arquivo a ser sincronizado.");
        Font font = Font.font("Arial", FontWeight.BOLD, 14);
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(40);

        Button esquecisenha = new Button("Não lembro minha Senha");

        VBox.setMargin(esquecisenha, new Insets(10, 0, 10, 0));
        VBox vboxesquecisenha = new VBox(esquecisenha);
        vboxesquecisenha.setAlignment(Pos.CENTER_RIGHT);

        Label labelfile = new Label("Nosso programa sincroniza automaticamente a partir do arquivo gerado pelo seu sistema comercial para buscar preços. Os formatos aceitos são Valder, Sweda e Gertec. Por favor, selecione o arquivo do terminal para sincronizá-lo em nosso site.");
        Font font2 = Font.font("Arial", FontWeight.BOLD, 14);
        labelfile.setFont(font2);
        labelfile.setWrapText(true);
        labelfile.setMinHeight(60);

        VBox.setMargin(labelfile, new Insets(10, 0, 10, 0));
        VBox vboxlabelfile = new VBox(vboxesquecisenha, labelfile);

        Label labeluso = new Label("Para utilizar o programa de sincronização de produtos, é necessário criar o seu catálogo inicialmente no site https://cardapio.example.");
        Font font3 = Font.font("Arial", FontWeight.BOLD, 16);
        labeluso.setFont(font3);
        labeluso.setWrapText(true);
        labeluso.setMinHeight(60);

        Button fazercadastro = new Button("Realizar Cadastro");

        VBox.setMargin(fazercadastro, new Insets(10, 0, 10, 0));
        VBox vboxfazercadastro = new VBox(fazercadastro);
        vboxfazercadastro.setAlignment(Pos.CENTER_RIGHT);

        // Passes the URL to rundll32's url.dll FileProtocolHandler, which opens it with the
        // system's default handler; a failure to launch is only printed.
        fazercadastro.setOnAction(e -> {
            String url = "https://cardapio.example/login";

            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        
        esquecisenha.setOnAction(e -> {
            // dominioSite is joined directly to the path segment, so it must already end with a
            // slash for the URL to be well formed.
            String url = dominioSite + "esqueceu-a-senha";
    
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Row 0 gets the top container below; rows 1 and 2 pair labels with inputs, row 3 spans
        // both columns with the help text, row 4 pairs the file button with its label, and row 5
        // holds the save button.
        gridPane.add(emailLabel, 0, 1);
        gridPane.add(emailField, 1, 1);
        gridPane.add(passwordLabel, 0, 2);
        gridPane.add(passwordField, 1, 2);
        gridPane.add(vboxlabelfile, 0, 3, 2, 1);
        gridPane.add(selectFileButton, 0, 4);
        gridPane.add(selectedFileLabel, 1, 4);
        gridPane.add(saveButton, 0, 5, 2, 1);

        VBox topContainer = new VBox();
        // setMessage reads the status logs at this point, so its warnings reflect them as of
        // construction and are not refreshed while the window is open.
        topContainer.getChildren().addAll(labeluso, vboxfazercadastro, labeltitulo, setMessage());

        gridPane.add(topContainer, 0, 0, 2, 1);

        // A height of -1 lets the scene take the grid's preferred height while the width is fixed
        // at 500.
        Scene scene = new Scene(gridPane, 500, -1);
        setScene(scene);

        Image icon = new Image(getClass().getResourceAsStream("/img/config.jpg"));
        setIconified(false); // Para iniciar a janela não minimizada, se desejar
        getIcons().add(icon);

    }

    /**
     * Each status log that checkStatus rejects adds its own error line. With both logs at 0 or
     * absent, the label is empty; with only the file log holding 2, it shows just the
     * product-limit line.
     */
    private Label setMessage() {

        String mensagem = "";

        if (!checkStatus(LOGIN_STATUS_FILE_PATH, 0)) {
            mensagem += "#Erro: É necessário reconfigurar sua senha e email devido a problemas de acesso ao catálogo.\n";
        }

        if (!checkStatus(FILE_STATUS_FILE_PATH, 0)) {
            mensagem += "#Erro: Certifique-se de escolher um arquivo menor. O limite é de 50.000 produtos.\n";
        }

        Label messageLabel = new Label(mensagem);

        Font font = Font.font("Arial", FontWeight.BOLD, 14);

        messageLabel.setFont(font);

        messageLabel.setTextFill(Color.RED);

        messageLabel.setWrapText(true);

        return messageLabel;
    }

    private void selectFile() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecionar Arquivo de Dados");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Arquivos de Texto", "*.txt"),
                new FileChooser.ExtensionFilter("Todos os Arquivos", "*.*")
        );

        File selectedFile = fileChooser.showOpenDialog(this);
        // A cancelled dialog returns null, which keeps any earlier choice.
        if (selectedFile != null) {
            updateSelectedFilePath(selectedFile.getAbsolutePath());
        }
    }

    private void updateSelectedFilePath(String filePath) {
        selectedFilePath = filePath;
        selectedFileLabel.setText("Arquivo selecionado: " + selectedFilePath);
    }

    /**
     * Only the data file is required; email and password are written as typed, even when empty.
     */
    private void saveConfiguration() {

        String email = emailField.getText();
        String password = passwordField.getText();

        if (selectedFilePath != null) {

            String configFilePath = folderPath + CONFIG_FILE_PATH;

            try (PrintWriter writer = new PrintWriter(configFilePath)) {
                // The file holds the password, so only its owner may read it. The rights are set
                // while it is still empty, before the password is written.
                File configFile = new File(configFilePath);
                configFile.setReadable(false, false);
                configFile.setReadable(true, true);
                // These prefixes must match the ones loadConfigurationFromFile looks for, or the
                // values will not reload.
                writer.println("Endereço de Email: " + email);
                writer.println("Senha: " + password);
                writer.println("Arquivo de Dados: " + selectedFilePath);
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing was saved: the window stays open and the status files keep their values.
                return;
            }

            // Reached only when the config was written without an exception; the window closes
            // before the status files are rewritten.
            close();

            // A 0 in these logs passes checkStatus with maxValue 0, so the warnings disappear the
            // next time the window is built.
            zeroStatus(USER_ID_STATUS_FILE_PATH);
            zeroStatus(LOGIN_STATUS_FILE_PATH);
            zeroStatus(FILE_STATUS_FILE_PATH);
            // Each sync log is overwritten with one timestamped line, and its earlier content is
            // discarded.
            zeroStatusMainText(File.separator + "verify_login_status.log");
            zeroStatusMainText(File.separator + "sync_off_status.log");
            zeroStatusMainText(File.separator + "sync_detalhes_off_status.log");
            zeroStatusMainText(File.separator + "sync_net_status.log");
            zeroStatusMainText(File.separator + "sync_detalhes_net_status.log");

        } else {
            showFileSelectionAlert();
        }

    }

    private void showFileSelectionAlert() {

        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Aviso");
        alert.setHeaderText(null);
        alert.setContentText("Por favor, selecione um arquivo de dados antes de prosseguir.");

        // The alert's own window is reached through its dialog pane so that it can carry the same
        // icon as this window.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/config.jpg")));

        alert.showAndWait();
    }

    private void zeroStatus(String fileName) {

        String filePath = folderPath + fileName;

        try (PrintWriter writer = new PrintWriter(filePath)) {
            writer.println(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean checkStatus(String fileName, int maxValue) {

        String filePath = folderPath + fileName;

        File configFile = new File(filePath);
        if (!configFile.exists()) {

            return true;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line = reader.readLine();
            if (line != null) {
                int value = Integer.parseInt(line);
                return value <= maxValue;
            }
            return true;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so any read or parse error counts as a failed status.
        return false;
    }

    // Method to load configuration from the file
    private void loadConfigurationFromFile() {

        // Every line is read before any is applied, so a read error leaves the fields untouched.
        // Lines with other prefixes are ignored, and when a prefix repeats, its last line wins.
        String configFilePath = folderPath + CONFIG_FILE_PATH;
        File configFile = new File(configFilePath);

        if (configFile.exists()) {

            try {
                List<String> lines = Files.readAllLines(Paths.get(configFilePath));

                for (String line : lines) {

                    if (line.startsWith("Endereço de Email:")) {
                        setEmailField(line);
                    } else if (line.startsWith("Senha:")) {
                        setPasswordField(line);
                    } else if (line.startsWith("Arquivo de Dados:")) {
                        setFilePath(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void setEmailField(String line) {
        // Keeps what follows the prefix and trims surrounding whitespace, which drops the space
        // saveConfiguration writes after the colon; the other two setters do the same.
        String email = line.substring("Endereço de Email:".length()).trim();
        emailField.setText(email);
    }

    private void setPasswordField(String line) {
        String password = line.substring("Senha:".length()).trim();
        passwordField.setText(password);
    }

    private void setFilePath(String line) {
        String filePath = line.substring("Arquivo de Dados:".length()).trim();
        // Only the path text is stored, without checking that the file still exists, and that is
        // enough for saving to be allowed again.
        selectedFilePath = filePath;
        selectedFileLabel.setText("Arquivo selecionado: " + selectedFilePath);
    }

    private void zeroStatusMainText(String fileName) {

        String filePath = folderPath + fileName;

        try (PrintWriter writer = new PrintWriter(filePath)) {
            // The timestamp ends with a comma and a space, so the message follows straight on from
            // it.
            writer.println(getCurrentDateTime() + "Configurações alteradas; registros apagados.");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private String getCurrentDateTime() {

        LocalDateTime currentDateTime = LocalDateTime.now();

        // The quoted words are literal text. The result gives day, month and four-digit year, then
        // the 24-hour time to the second, and ends with a comma and a space.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");

        return currentDateTime.format(formatter);
    }

}
