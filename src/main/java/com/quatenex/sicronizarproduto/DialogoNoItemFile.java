/*
 * Lets the user pick a product file and, for each line whose code is new, adds an entry to the
 * list kept in produto_desativado.db inside folderPath, removing a matching entry from the list in
 * produto_em_oferta.db. Both .db files are read into memory when the window is built, and each
 * file is rewritten in full whenever its list changes. The picked file is read as UTF-8: lines
 * split by '|' or ';' have their quotes dropped, lines with neither are cut as fixed-width fields,
 * and the first field becomes the code. The work runs in a background Task behind a modal progress
 * alert, and the window closes when it succeeds.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DialogoNoItemFile extends Stage {
    private String folderPath;
    private String dominioSite;
    private String selectedFilePath;
    private Label selectedFileLabel;

    private Button selectFileButton;
    /**
     * In-memory copy of produto_desativado.db, one DomNoItem per line; the task appends to it and
     * rewrites the file after each append.
     */
    private List<DomNoItem> produtos;
    /**
     * In-memory copy of produto_em_oferta.db; an entry whose first field matches a new code is
     * removed and the file is rewritten.
     */
    private List<DomOfertaItem> produtosofertaitem;
    /**
     * Both names begin with the platform separator and are joined to folderPath by plain
     * concatenation.
     */
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";
    private static final String PRODUTO_EM_OFERTA_FILE_PATH = File.separator + "produto_em_oferta.db";

    public DialogoNoItemFile(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        configurarInterface();
    }

    private void configurarInterface() {
        setTitle("Desativar Produtos de Arquivo");
        produtos = new ArrayList<>();
        produtosofertaitem = new ArrayList<>();
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20));
        
        Label labeltitulo = new Label("Por favor, selecione um arquivo no formato Valder, Gertech ou Sweda contendo os produtos que você deseja desativar.");
        // Definir a fonte para negrito
        Font font = Font.font("Arial", FontWeight.BOLD, 18);
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true); // Quebra de linha automática
        labeltitulo.setMinHeight(70);
        
        selectFileButton = new Button("Selecionar Arquivo de Dados");
        selectFileButton.setOnAction(e -> selectFile());
        selectedFileLabel = new Label("Arquivo Selecionado:");
        selectedFileLabel.setWrapText(true);

        
        gridPane.add(labeltitulo, 0, 0, 2, 1);
        gridPane.add(selectFileButton, 0, 1);
        gridPane.add(selectedFileLabel, 1, 1);

        Scene scene = new Scene(gridPane, 500, 160);
        setScene(scene);
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false);
        getIcons().add(icon);
        // Loading both lists here lets produtoExiste and produtoExisteOfertaItem see what earlier
        // runs saved; a missing file leaves its list empty.
        lerArquivoEAtualizarListView();
        lerArquivoEAtualizarListViewOfertaItem();
        
    }
    
    private void atualizarArquivoEListView() {
        // PrintWriter truncates the file, which is then rewritten as one entry per line. If the
        // folder does not exist, nothing is saved and the task fails and says so.
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH)) {
            for (DomNoItem produto : produtos) {
                writer.println(produto.getCodigoProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }
    private void lerArquivoEAtualizarListView() {
        File arquivo = new File(folderPath + PRODUTO_DESATIVADO_FILE_PATH);
        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
                // Cleared only once the file has opened, so a successful read replaces the list
                // instead of adding to it.
                produtos.clear();

                while (scanner.hasNextLine()) {
                    String linha = scanner.nextLine();
                    // Each line becomes one entry as read, blank lines included; Scanner uses the
                    // platform default charset here, while the picked file is read as UTF-8.
                    DomNoItem produto = new DomNoItem(linha);
                    produtos.add(produto);
                    
                    
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } 
    }
    
    private void atualizarArquivoEListViewOfertaItem() {
        // Writes getNomeProduto of each remaining entry, one per line, so the removed entry is
        // simply absent from the new file.
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_EM_OFERTA_FILE_PATH)) {
            for (DomOfertaItem produto : produtosofertaitem) {
                writer.println(produto.getNomeProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }
    private void lerArquivoEAtualizarListViewOfertaItem() {
        File arquivo = new File(folderPath + PRODUTO_EM_OFERTA_FILE_PATH);
        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
                produtosofertaitem.clear();

                while (scanner.hasNextLine()) {
                    String linha = scanner.nextLine();
                    DomOfertaItem produto = new DomOfertaItem(linha);
                    produtosofertaitem.add(produto);
                    
                    
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } 
    }


    private void selectFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecionar Arquivo de Dados");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Arquivos de Texto", "*.txt"),
                new FileChooser.ExtensionFilter("Todos os Arquivos", "*.*"));
        // showOpenDialog blocks until the chooser closes and returns null on cancel, in which case
        // nothing changes.
        File selectedFile = fileChooser.showOpenDialog(this);

        if (selectedFile != null) {
            updateSelectedFilePath(selectedFile.getAbsolutePath());
        }
    }

    private void updateSelectedFilePath(String filePath) {
        selectedFilePath = filePath;
        selectedFileLabel.setText("Arquivo selecionado: " + selectedFilePath);

        try {

            // Only a Sim answer starts the work; Não or closing the confirmation leaves the label
            // showing the file but changes no list.
            if (showConfirmationDialog("Tem certeza de que deseja desativar os produtos do arquivo?")) {

                ButtonType cancelButton = new ButtonType("Cancelar");
                // Cancelar is the alert's only button, so pressing it ends showAndWait below and
                // reaches task.cancel().
                Alert alert = new Alert(Alert.AlertType.NONE, "Processando...", cancelButton);
                ProgressBar progressBar = new ProgressBar();
                alert.getDialogPane().setContent(progressBar);
                alert.initModality(Modality.APPLICATION_MODAL);

                // Processa as linhas do arquivo em segundo plano, atualizando o progresso
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // Read inside call(), so an IOException makes the task fail and runs
                        // setOnFailed; a missing file gives an empty list and the task succeeds
                        // with no change.
                        List<String> priceTabLines = readPriceTabLines();
                        int quantidade = priceTabLines.size();
                        int quantidadecont = 0;
                        for (String line : priceTabLines) {
                            quantidadecont++;
                            // Progress counts lines, not added codes: with 200 lines the bar is at
                            // 0.5 after the 100th line, whether or not that line was skipped.
                            updateProgress(quantidadecont, quantidade);
                            // Atualize o status com base no andamento

                            String code = extractSemValor(line);
                            // extractSemValor gives an empty code for a blank line or one starting
                            // with ';', and such lines are skipped.
                            if (!code.isEmpty()) {
                                if (!produtoExiste(code)) {

                                    if (produtoExisteOfertaItem(code)) {

                                        // Only the first matching entry is removed; the break
                                        // right after remove keeps the iterator from advancing
                                        // over a list that has just changed.
                                        Iterator<DomOfertaItem> iterator = produtosofertaitem.iterator();
                                        while (iterator.hasNext()) {
                                            DomOfertaItem produto = iterator.next();
                                            if (extractSemValor(produto.getNomeProduto()).equals(code)) {
                                                produtosofertaitem.remove(produto);
                                                atualizarArquivoEListViewOfertaItem();
                                                break;
                                            }
                                        }
                                    }

                                    // The whole transformed line, not just the code, is stored,
                                    // and the file is rewritten at once, so codes handled before
                                    // Cancelar or a failure stay saved.
                                    DomNoItem produto = new DomNoItem(line);
                                    produtos.add(produto);
                                    atualizarArquivoEListView();

                                }

                            }

                            // Pequena pausa entre as linhas
                            Thread.sleep(50);

                        }
                        return null;
                    }
                };

                // Atualizar o ProgressBar no thread da interface do usuário
                progressBar.progressProperty().bind(task.progressProperty());
                // Configurar o que acontece quando o Task é concluído
                task.setOnSucceeded(e -> {
                    // The alert's only button is not a cancel-type button, so a result is set
                    // first, which lets close() end the dialog.
                    alert.setResult(ButtonType.OK);
                    alert.close();
                    this.close();
                });
                // A failed task closes the progress alert and says so; this window stays open.
                task.setOnFailed(e -> {
                    alert.setResult(ButtonType.OK);
                    alert.close();
                    showAlert("Não foi possível desativar os produtos do arquivo.");
                });

                // Iniciar o Task em um novo thread
                Thread thread = new Thread(task);
                // A daemon thread does not keep the JVM alive if the application exits mid-run.
                thread.setDaemon(true);
                thread.start();

                // Exibir o alerta
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.setTitle("Processando...");
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
                // showAndWait keeps the FX event loop running, so progress updates and the
                // succeeded or failed handlers run while it waits.
                alert.showAndWait();
                // Cancelar stops the task; after its end this does nothing.
                task.cancel();

            }
        } catch (Exception e) {
            // Only errors raised on the FX thread while setting up dialogs or starting the task
            // land here; errors inside the task go to setOnFailed instead.
            e.printStackTrace();
        }
    }

    /**
     * Returns the picked file's lines in order, each passed through transformPriceTabLine; lines
     * throwing NumberFormatException are dropped, while an IOException reaches the task.
     */
    private List<String> readPriceTabLines() throws IOException {
        List<String> priceTabLines = new ArrayList<>();
        Path file = Paths.get(selectedFilePath);

        if (Files.exists(file)) {
            try (BufferedReader priceTabReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(selectedFilePath), "UTF-8"))) {

                String priceTabLine;
                while ((priceTabLine = priceTabReader.readLine()) != null) {
                    try {
                        priceTabLines.add(transformPriceTabLine(priceTabLine));
                    } catch (NumberFormatException e) {
                        // A line with no digits in its code or price, such as a header, is not a
                        // product and is left out.
                        e.printStackTrace();
                    }
                }
            }
        }
        return priceTabLines;
    }

    private String transformPriceTabLine(String priceTabLine) {

        // Delimited lines: '|' becomes ';', then ',;,' collapses to ';', then all quotes go, so
        // "123",|,"ARROZ" becomes 123;ARROZ.
        String transformedLinereplace = priceTabLine.replace("|", ";");
        transformedLinereplace = transformedLinereplace.replace(",;,", ";");
        transformedLinereplace = transformedLinereplace.replace("\"", "");

        StringBuilder transformedLine = new StringBuilder(transformedLinereplace);

        // Linhas sem separador estão em formato de largura fixa
        if (!priceTabLine.contains("|") && !priceTabLine.contains(";")) {
            // The expected layout is a 13-character code, a 20-character description and a
            // 10-character value; the second ';' goes at 34 because the first insert shifted
            // everything after it by one.
            if (transformedLine.length() >= 13) {
                transformedLine.insert(13, ';');
            }

            if (transformedLine.length() >= 34) {
                transformedLine.insert(34, ';');
            }

            if (transformedLine.length() >= 45) {
                // Only the digits of the 10-character value field are kept, so leading zeros drop
                // and a ',' is appended. Integer.parseInt throws on a field with no digits or one
                // over 2147483647, and readPriceTabLines then leaves the line out.
                int intValue = Integer.parseInt(transformedLine.substring(35, 45).replaceAll("[^0-9]", ""));
                transformedLine = new StringBuilder(transformedLine.substring(0, 35) +
                        intValue + "," +
                        transformedLine.substring(45));
            }

            if (transformedLine.length() >= 13) {
                // Trims the description's trailing spaces; the range starts at the ';' at 13, so
                // only its end can shrink, and the ';' that was at 34 now follows the trimmed
                // text.
                transformedLine.replace(13, 34, transformedLine.substring(13, Math.min(34, transformedLine.length())).trim());
            }

            if (transformedLine.length() >= 13) {
                // Worked through: 0000000001234, ARROZ padded to 20, then 0000001599 becomes
                // 0000000001234;ARROZ...;1599, then 0000000001234;ARROZ;1599, and here
                // 1234;ARROZ;1599, as the code loses its leading zeros; a code with no digits
                // throws NumberFormatException.
                long longValue = Long.parseLong(transformedLine.substring(0, 13).replaceAll("[^0-9]", ""));
                transformedLine = new StringBuilder(longValue + transformedLine.substring(13));
            }

        }
        return transformedLine.toString();
    }

    private String extractSemValor(String line) {
        // Separa a linha em partes
        
        String[] parts = line.split(";");

        // Verifica se há pelo menos 2 partes
        if (parts.length >= 2) {
            // For example 1234;ARROZ;1599, gives 1234; because split drops trailing empty parts,
            // 1234; has one part and comes back whole, ';' included.
            return parts[0];
        } else {
            return line;
        }
    }

    /**
     * Linear search comparing the code to the first field of each getCodigoProduto value; the task
     * runs it once per input line.
     */
    public boolean produtoExiste(String nomeProduto) {

        for (DomNoItem produto : produtos) {
            if (extractSemValor(produto.getCodigoProduto()).equals(nomeProduto)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Uses the same first-field test as the task's removal loop, so an entry reported here is the
     * one that loop finds and removes.
     */
    public boolean produtoExisteOfertaItem(String nomeProduto) {

        for (DomOfertaItem produto : produtosofertaitem) {
            if (extractSemValor(produto.getNomeProduto()).equals(nomeProduto)){
                return true;
            } 
        }
        return false;
    }

    /**
     * Blocks until dismissed; the task's setOnFailed handler calls it on the FX thread.
     */
    private void showAlert(String msg) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Aviso");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
        alert.showAndWait();
    }

    /**
     * Sim and Não replace the default buttons, and only Sim returns true, so closing the dialog
     * counts as a no.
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
        if (result.isPresent() && result.get() == buttonTypeSim) {
            return true;
        }
        return false;
    }

}
