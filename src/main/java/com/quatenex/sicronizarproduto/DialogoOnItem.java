/*
 * Lets the user reactivate products by removing their codes from the produto_desativado.db file in
 * folderPath, which holds one code per line. The file is loaded into produtos, which is then
 * reversed so the newest line shows first, and mirrored into the ListView. Every change edits
 * produtos, rewrites the whole file from it, then reloads, so the file stays the source of truth
 * and the in-memory order flips back to reversed. Codes can be removed by typing one and pressing
 * Ativar or Enter, by a row's own button, all at once, or through a separate file dialog, after
 * which the list is reloaded.
 */
package com.quatenex.sicronizarproduto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class DialogoOnItem extends Stage {
    
    /**
     * Holds only the most recently opened file dialog; a new one is created each time.
     */
    private DialogoOnItemFile dialogoOnItemFile;
    private String folderPath;
    /**
     * Not used here except to pass on to the file dialog.
     */
    private String dominioSite;
    /**
     * Mirror of the file's lines, kept in reversed file order between loads; the ListView gets its
     * own list of the same references through setAll.
     */
    private List<DomNoItem> produtos;
    private ListView<DomNoItem> listaProdutosListView;
    private TextField nomeProdutoCode;
    /**
     * DialogoOfertaFile uses this same file name and removes codes from it when they are imported
     * as offers.
     */
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";
    
    
    public DialogoOnItem(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        configurarInterface();
    }
    
    private void configurarInterface() {
        setTitle("Ativar Produtos");
        
        // Inicializar a ListView
        listaProdutosListView = new ListView<>();
        produtos = new ArrayList<>();
        
        // Layout
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 20, 20, 20));
        
        // Button
        Button adicionarButton = new Button("Ativar");
        adicionarButton.setPrefWidth(100);
        Button limparListaButton = new Button("Ativar\nTodos");
        limparListaButton.setPrefWidth(100);
        Button ativarprodutosarquivo = new Button("Ativar Produtos de Arquivo");
        
        
        // TextField
        nomeProdutoCode = new TextField();
        nomeProdutoCode.requestFocus();
        ativarprodutosarquivo.setOnAction(e -> showOnItemFileDialog());
        limparListaButton.setOnAction(e -> {
            if (showConfirmationDialog("Gostaria de reativar todos os produtos?")) {
                // Clearing and then writing truncates the file to empty, so the reload finds an
                // empty file and shows an empty list.
                produtos.clear();
                atualizarArquivoEListView();
                nomeProdutoCode.requestFocus();
            }});
        adicionarButton.setOnAction(e -> {
            // The trimmed text is used for both the emptiness check and the lookup, so surrounding
            // spaces never matter. An empty field goes to the last else, and a code not in the
            // list goes to the "already active" warning.
            String linha = nomeProdutoCode.getText().trim();
            if (!linha.isEmpty()) {
                if (produtoExiste(nomeProdutoCode.getText().trim())) {
                    // produtos is held reversed after each load; restoring file order first keeps
                    // the rewrite from inverting the file.
                    Collections.reverse(produtos);
                    // Only the first matching entry is removed; the break right after remove also
                    // stops the for-each iterator from throwing ConcurrentModificationException on
                    // its next step.
                    for (DomNoItem produto : produtos) {
                        // Matching is on the part before the first ";", so a stored line
                        // "7891000;ABC" matches the typed "7891000".
                        if (extractSemValor(produto.getCodigoProduto()).equals(nomeProdutoCode.getText().trim())) {
                            produtos.remove(produto); // Remove the found produto from the list
                            break; // Exit the loop once the produto is found and removed
                        }}
                    atualizarArquivoEListView(); // Atualiza o arquivo e ListView após remoção.
                    nomeProdutoCode.clear();
                    nomeProdutoCode.requestFocus();
                } else {
                    showAlert("Este produto já está Ativo.");
                }
            }else {
                showAlert("Produto não encontrado.");
            }});
        
        // ListView
        listaProdutosListView.setCellFactory(param -> new ListCell<DomNoItem>() {
            private final HBox container = new HBox();
            private final Button excluirButton = new Button("Ativar");
            private final Label label = new Label();
            
            {
                VBox spacer = new VBox();
                spacer.setMinWidth(10); // Define a largura do espaçador
                container.getChildren().addAll(excluirButton, spacer, label);
                HBox.setHgrow(label, Priority.ALWAYS); // Faz com que a Label ocupe o espaço restante
                container.setPadding(new Insets(5)); // Espaço interno em torno do HBox
                
                excluirButton.setOnAction(event -> {
                    if (showConfirmationDialog("Tem certeza de que deseja reativar este produto?")) {
                        DomNoItem produto = getItem();
                        // This is the same reversal as in the Ativar handler, so the rewrite keeps
                        // file order; List.remove drops the first element equal to this row's
                        // item.
                        Collections.reverse(produtos);
                        produtos.remove(produto);
                        atualizarArquivoEListView(); // Certifique-se de atualizar a ListView após remover
                        nomeProdutoCode.requestFocus();
                    }
                });
            }
            
            
            @Override
            protected void updateItem(DomNoItem produto, boolean empty) {
                super.updateItem(produto, empty);
                
                // Cells are reused while scrolling, so an empty cell must clear its graphic or it
                // would keep showing an earlier row's button and code.
                if (empty || produto == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    
                    Font font2 = Font.font("Arial", FontWeight.BOLD, 14); // Estilo em negrito, tamanho 14
                    label.setFont(font2);
                    label.setWrapText(true); // Ativa a quebra de texto
                    label.setTextFill(Color.RED); // Define a cor da fonte como vermelha
                    label.setPadding(new Insets(5, 5, 5, 5)); // Aplica padding de 5 pixels por todos os lados
                    label.setText(produto.getCodigoProduto());
                    setGraphic(container);
                }
            }});
        
        // The list follows the window width and leaves 120 pixels for the button column beside it.
        listaProdutosListView.prefWidthProperty().bind(this.widthProperty().subtract(120));
        
        Label labeltitulo = new Label("Por favor, indique os produtos que você deseja ativar, informando o código de barras.");
        Font font = Font.font("Arial", FontWeight.BOLD, 18); // Estilo em negrito, tamanho 18
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(50);
        VBox topContainer = new VBox();
        topContainer.getChildren().addAll(labeltitulo, ativarprodutosarquivo);
        
        gridPane.add(topContainer, 0, 0, 2, 1); // Coluna 0, Linha 0, ocupando 2 colunas
        gridPane.add(nomeProdutoCode, 0, 1);
        gridPane.add(adicionarButton, 1, 1);
        gridPane.add(listaProdutosListView, 0, 2);
        gridPane.add(limparListaButton, 1, 2);
        
        Scene scene = new Scene(gridPane, 600, 400);
        // A filter on the scene sees Enter before any focused control, so Enter always acts as
        // Ativar even while another button has focus; consuming the event keeps that button from
        // handling it too.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                adicionarButton.fire();
                event.consume(); // Consome o evento para que ele não seja processado por mais nada.
            }});
        setScene(scene);
        // Adiciona um ícone à Stage
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false);
        getIcons().add(icon);
        
        lerArquivoEAtualizarListView(); // Initial load of data from the file
    }
    
    private void lerArquivoEAtualizarListView() {
        File arquivo = new File(folderPath + PRODUTO_DESATIVADO_FILE_PATH);
        // A missing file leaves produtos as it was, which is empty on the first load, and no file
        // is created here.
        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
                produtos.clear();
                while (scanner.hasNextLine()) {
                    String linha = scanner.nextLine();
                    DomNoItem produto = new DomNoItem(linha);
                    produtos.add(produto);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        // Reversing reverses produtos itself, so the last line in the file shows first and
        // produtos stays reversed until the next write.
        Collections.reverse(produtos);
        listaProdutosListView.getItems().setAll(produtos);
        nomeProdutoCode.requestFocus();
    }
    
    private void atualizarArquivoEListView() {
        // PrintWriter creates or truncates the file, so each write must include every remaining
        // entry. The single-entry removals reverse produtos back to file order first, so the lines
        // keep their original order.
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH)) {
            for (DomNoItem produto : produtos) {
                writer.println(produto.getCodigoProduto()); // Escreve apenas o codigoProduto
            }} catch (FileNotFoundException e) {
                // A failed write is only logged, and the reload below still runs.
                e.printStackTrace();
            }
        // Reloading reverses produtos again, which restores the state that the handlers expect
        // before their next Collections.reverse call.
        lerArquivoEAtualizarListView(); // Atualiza o ListView após salvar no arquivo
        nomeProdutoCode.requestFocus();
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
        
        // Closing the dialog without choosing gives an empty result, which counts the same as Não.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == buttonTypeSim) {
            return true;
        }
        return false;
    } private String extractSemValor(String line) {
        // For example, "7891000;12,50" gives "7891000". String.split drops trailing empty parts,
        // so "7891000;" yields one part and the whole line, semicolon included, is returned.
        String[] parts = line.split(";");
        if (parts.length >= 2) {
            return parts[0];
        }
        return line; // Retorna a linha original se não houver delimitador ";"
    }
    /**
     * A linear scan that returns true on the first entry whose code part equals the given text
     * exactly, case and spacing included.
     */
    public boolean produtoExiste(String nomeProduto) {
        for (DomNoItem produto : produtos) {
            if (extractSemValor(produto.getCodigoProduto()).equals(nomeProduto)) {
                return true; // Found an existing produto with the same codigo
            }
        }
        return false; // No produto with the same codigo was found
    }
    private void showOnItemFileDialog() {
        dialogoOnItemFile = new DialogoOnItemFile(folderPath, dominioSite);
        dialogoOnItemFile.initOwner(listaProdutosListView.getScene().getWindow());
        // showAndWait blocks until the file dialog closes, and the reload afterwards shows
        // whatever the file holds at that point.
        dialogoOnItemFile.showAndWait();
        lerArquivoEAtualizarListView();
    }
}
