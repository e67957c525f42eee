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

/**
 * Window that imports product lines from a chosen text file into produto_em_oferta.db and takes
 * each imported code out of produto_desativado.db. Both files hold one entry per line.
 */
public class DialogoOfertaFile extends Stage {
    
    private String folderPath;
    private String dominioSite;
    private String selectedFilePath;
    private Label selectedFileLabel;
    private Button selectFileButton;
    private List<DomNoItem> produtosnoitem;
    private List<DomOfertaItem> produtos;
    /**
     * Starts with the separator so it can be appended directly to folderPath.
     */
    private static final String PRODUTO_EM_OFERTA_FILE_PATH = File.separator + "produto_em_oferta.db";
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";
    
    
    public DialogoOfertaFile(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        configurarInterface();
    }
    
    private void configurarInterface() {
        setTitle("Importar Produtos de Arquivo");
        produtos = new ArrayList<>();
        produtosnoitem = new ArrayList<>();
        // Layout
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 20, 20, 20));
        
        Label labeltitulo = new Label("Por favor, selecione um arquivo no formato Valder, Gertech ou Sweda contendo os produtos que você deseja importar.");
        Font font = Font.font("Arial", FontWeight.BOLD, 18); // Estilo em negrito, tamanho 18
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(70);
        
        // Botão para selecionar arquivo
        selectFileButton = new Button("Selecionar Arquivo de Dados");
        selectFileButton.setOnAction(e -> selectFile());
        
        // Etiqueta para mostrar o arquivo selecionado
        selectedFileLabel = new Label("Arquivo Selecionado:");
        selectedFileLabel.setWrapText(true);
        
        gridPane.add(labeltitulo, 0, 0, 2, 1); // Coluna 0, Linha 0, ocupando 2 colunas
        gridPane.add(selectFileButton, 0, 1); // Coluna 0, Linha 1
        gridPane.add(selectedFileLabel, 1, 1); // Coluna 1, Linha 1
        
        Scene scene = new Scene(gridPane, 500, 160);
        setScene(scene);
        // Adiciona um ícone à Stage
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false);
        getIcons().add(icon);
        
        
        // Both lists are created above, so a missing file just leaves them empty.
        lerArquivoEAtualizarListView(); // Initial load of data from the file
        lerArquivoEAtualizarListViewNoItem();
    }
    
    private void atualizarArquivoEListView() {
        // Rewrites the whole file from the list each time, so the list must hold every entry, not
        // just new ones. If the file can't be opened, the import fails and says so.
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_EM_OFERTA_FILE_PATH)) {
            for (DomOfertaItem produto : produtos) {
                writer.println(produto.getNomeProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }
    private void lerArquivoEAtualizarListView() {
        File arquivo = new File(folderPath + PRODUTO_EM_OFERTA_FILE_PATH);
        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
                // Cleared only once the file has opened, so a missing file keeps the current
                // contents.
                produtos.clear();
                while (scanner.hasNextLine()) {
                    String linha = scanner.nextLine();
                    DomOfertaItem produto = new DomOfertaItem(linha);
                    produtos.add(produto);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void atualizarArquivoEListViewNoItem() {
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH)) {
            for (DomNoItem produto : produtosnoitem) {
                writer.println(produto.getCodigoProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }
    private void lerArquivoEAtualizarListViewNoItem() {
        File arquivo = new File(folderPath + PRODUTO_DESATIVADO_FILE_PATH);
        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
                produtosnoitem.clear();
                while (scanner.hasNextLine()) {
                    String linha = scanner.nextLine();
                    DomNoItem produto = new DomNoItem(linha);
                    produtosnoitem.add(produto);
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
            new FileChooser.ExtensionFilter("Todos os Arquivos", "*.*")
        );
        
        // Null when the chooser is cancelled, and then nothing changes.
        File selectedFile = fileChooser.showOpenDialog(this);
        if (selectedFile != null) {
            updateSelectedFilePath(selectedFile.getAbsolutePath());
        }
    }
    
    private void updateSelectedFilePath(String filePath) {
        selectedFilePath = filePath;
        selectedFileLabel.setText("Arquivo selecionado: " + selectedFilePath);
        
        try {
            if(showConfirmationDialog("Tem certeza de que deseja importar os produtos do arquivo?")) {
                
                ButtonType cancelButton = new ButtonType("Cancelar");
                Alert alert = new Alert(Alert.AlertType.NONE, "Processando...", cancelButton);
                
                ProgressBar progressBar = new ProgressBar();
                alert.getDialogPane().setContent(progressBar);
                
                alert.initModality(Modality.APPLICATION_MODAL);
                
                // Runs off the FX thread. Progress reaches the bar through the binding below.
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        List<String> priceTabLines = readPriceTabLines();
                        int quantidade = priceTabLines.size();
                        int quantidadecont = 0;
                        for (String line : priceTabLines) {
                            quantidadecont++;
                            // Progress is count over total, so the 3rd of 4 lines reports 0.75.
                            updateProgress(quantidadecont, quantidade);
                            String code = extractSemValor(line);
                            
                            // Blank lines give an empty code and are skipped. A code repeated
                            // later in the same file is skipped too, because its first copy is
                            // already in produtos.
                            if (!code.isEmpty() && !produtoExiste(code)){          // Checks if the code is not empty and not yet in the list
                                if (produtoExisteNoItem(code)) {
                                    // Loop through produtosnoitem to find the one to remove
                                    for (DomNoItem produto : produtosnoitem) {
                                        if (extractSemValor(produto.getCodigoProduto()).equals(code)) { // Check if its code is the same as the imported code
                                            // Removing inside the for-each only works because the
                                            // loop breaks right after. Going on would throw
                                            // ConcurrentModificationException.
                                            produtosnoitem.remove(produto); // Remove the found produto from the list
                                            
                                            atualizarArquivoEListViewNoItem(); // Atualiza o arquivo após remoção
                                            break; // Exit the loop once the produto is found and removed
                                        }
                                    }
                                }
                                DomOfertaItem produto = new DomOfertaItem(line);
                                produtos.add(produto);
                                // The file is rewritten after every accepted line, so lines
                                // imported before a failure are already on disk.
                                atualizarArquivoEListView(); // Atualiza o arquivo após adicionar nova entrada.
                            }
                            // Pausa breve entre as linhas
                            Thread.sleep(50);
                        }
                        
                        
                        // Retorne null para indicar que este Task não retorna nenhum valor
                        return null;
                    }
                };
                
                progressBar.progressProperty().bind(task.progressProperty());
                
                // Runs on the FX thread. Setting a result before close() lets the alert close even
                // though its only button, Cancelar, is not a cancel-type button.
                task.setOnSucceeded(e -> {
                    // Quando o Task terminar, simular a pressionamento do botão OK
                    alert.setResult(ButtonType.OK);
                    alert.close();
                    close();
                });
                // A failed import closes the progress alert and says so; this window stays open.
                task.setOnFailed(e -> {
                    alert.setResult(ButtonType.OK);
                    alert.close();
                    showAlert("Não foi possível importar os produtos do arquivo.");
                });
                Thread thread = new Thread(task);
                // Daemon, so an unfinished import won't keep the JVM alive after the windows
                // close.
                thread.setDaemon(true);
                // Started before showAndWait, which blocks here until the alert is closed.
                thread.start();
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.setTitle("Processando...");
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
                alert.showAndWait();
                // Cancelar stops the import; after its end this does nothing.
                task.cancel();
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private List<String> readPriceTabLines() throws IOException {
        List<String> priceTabLines = new ArrayList<>();
        Path file = Paths.get(selectedFilePath);
        // A file that is gone after selection gives an empty list, so the task ends at once and
        // both windows close.
        if (Files.exists(file)) {
            // Read as UTF-8 whatever the platform default is.
            try (BufferedReader priceTabReader = new BufferedReader(new InputStreamReader(new FileInputStream(selectedFilePath), "UTF-8"))) {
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
    /**
     * Turns one input line into "code;name;price..." form. Delimited lines only get their
     * separators normalised. Lines with neither "|" nor ";" are taken as fixed-width: code in
     * columns 0-12, name in 13-32, price digits in 33-42. Example: "0007891234567", then "COCA
     * COLA 2L" padded to 20, then "0000000899" becomes "7891234567;COCA COLA 2L;899,".
     */
    private String transformPriceTabLine(String priceTabLine) {
        // Replace "|" with ";", ",;," with ";" and remove quotes
        String transformedLinereplace = priceTabLine.replace("|", ";").replace(",;,", ";").replace("\"", "");
        
        // Convert String to StringBuilder for modification
        StringBuilder transformedLine = new StringBuilder(transformedLinereplace);
        
        // Tests the raw line. Each fixed-width step below is skipped when the line is too short
        // for it.
        if (!priceTabLine.contains("|") && !priceTabLine.contains(";")) {
            
            // Insert ";" at position 13 if the StringBuilder is long enough
            if (transformedLine.length() >= 13) {
                
                transformedLine.insert(13, ';');
            }
            
            // Insert ";" at position 34
            if (transformedLine.length() >= 34) {
                
                transformedLine.insert(34, ';');
            }
            if (transformedLine.length() >= 45) {
                // Keeps only the digits, so leading zeros drop ("0000000899" gives "899,"). A
                // price field with no digits, or a value above 2147483647, throws
                // NumberFormatException, and readPriceTabLines leaves the line out.
                int intValue = Integer.parseInt(transformedLine.substring(35, 45).replaceAll("[^0-9]", ""));
                transformedLine = new StringBuilder(transformedLine.substring(0, 35) + intValue+ "," + transformedLine.substring(45));
                
            }
            if (transformedLine.length() >= 13) {
                
                // Trims the name's padding. This runs after the price step because trimming
                // shortens the line and would move the price off columns 35-44.
                transformedLine.replace(13, 34, transformedLine.substring(13, Math.min(34, transformedLine.length())).trim());
            }
            if (transformedLine.length() >= 13) {
                // Long because 13 digits overflow int. Done last because dropping leading zeros
                // shifts every later column. A code with no digits throws.
                long longValue = Long.parseLong(transformedLine.substring(0, 13).replaceAll("[^0-9]", ""));
                transformedLine = new StringBuilder(longValue + transformedLine.substring(13));
            }
        }
        // Convert back to String
        return transformedLine.toString();
    }
    /**
     * Returns the first ";" field, the product code. split drops trailing empty fields, so "123;"
     * yields one part and comes back whole as "123;". An empty line gives "".
     */
    private String extractSemValor(String line) {
        String[] parts = line.split(";");
        if (parts.length >= 2) {
            return parts[0];
        }
        return line; // Retorna a linha original se não houver delimitador ";"
    }
    /**
     * Compares a bare code with the first field of each stored entry.
     */
    public boolean produtoExiste(String nomeProduto) {
        for (DomOfertaItem produto : produtos) {
            if (extractSemValor(produto.getNomeProduto()).equals(nomeProduto)) {
                return true; // Found an existing produto with the same codigo
            }
        }
        return false; // No produto with the same codigo was found
    }
    
    public boolean produtoExisteNoItem(String nomeProduto) {
        for (DomNoItem produto : produtosnoitem) {
            if (extractSemValor(produto.getCodigoProduto()).equals(nomeProduto)) {
                return true; // Found an existing produto with the same codigo
            }
        }
        return false; // No produto with the same codigo was found
    }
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
     * True only for Sim. Não or closing the window gives false.
     */
    private boolean showConfirmationDialog(String msg) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmação");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
        // Definindo os botões personalizados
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
