/*
 * Runs a JavaFX window for keeping the list of products shown as offers, each found by its code in
 * a price table file named in quatenex.ini. Entering a code rereads and normalizes the whole price
 * table, looks the code up, and appends the matching line to produto_em_oferta.db. Removing one
 * offer or clearing the list also rewrites that file, and every change is read back from disk into
 * the list view. A second file, produto_desativado.db, holds disabled products; adding one of
 * those offers to reactivate it by dropping it from that file. The in-memory list is kept in
 * reverse file order, so the newest offer shows first, and each change reverses it back to file
 * order before writing.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * A window that owns all its state: the offers and disabled lists and the price-table path are
 * loaded in the constructor and changed only by its own handlers.
 */
public class DialogoOferta extends Stage {
    /**
     * Holds the import dialog most recently opened; a new one is created each time.
     */
    private DialogoOfertaFile dialogoOfertaFile;

    
    /**
     * Base directory for the configuration and both .db files; each file constant already begins
     * with the separator.
     */
    private String folderPath;
    /**
     * Used here only to pass on to the import dialog.
     */
    private String dominioSite;
    /**
     * Offers in reverse file order (newest first); mutating handlers reverse it to file order
     * before changing and saving it.
     */
    private List<DomOfertaItem> produtos;
    /**
     * Price table path taken from the "Arquivo de Dados:" line; stays null if quatenex.ini is
     * missing or lacks that line, and then every search finds nothing.
     */
    private String produtosFileConfig;
    
    /**
     * Disabled products read from produto_desativado.db.
     */
    private List<DomNoItem> produtosnoitem;
    
    private ListView<DomOfertaItem> listaProdutosListView;
    private TextField nomeProdutoCode;


    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    private static final String PRODUTO_EM_OFERTA_FILE_PATH = File.separator + "produto_em_oferta.db";
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";
   
 
    /**
     * Construction builds the whole window and reads the configuration and both .db files right
     * away.
     */
    public DialogoOferta(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        configurarInterface();
    }

    private void configurarInterface() {
        setTitle("Produtos em Oferta");
        listaProdutosListView = new ListView<>();
        produtos = new ArrayList<>();
        produtosnoitem = new ArrayList<>();

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20));

        Button adicionarButton = new Button("Adicionar");
        adicionarButton.setPrefWidth(100);

        Button limparListaButton = new Button("Limpar");
        limparListaButton.setPrefWidth(100);

        Button importarprodutosarquivo = new Button("Importar Proutos de Arquivo");        
        
        nomeProdutoCode = new TextField();
        nomeProdutoCode.requestFocus();
        
        // The import dialog is modal; the offers are reread from disk once it closes.
        importarprodutosarquivo.setOnAction(evento -> {
            showOfertaFileDialog();
        });
        

        limparListaButton.setOnAction(evento -> {
            if (showConfirmationDialog("Deseja mesmo remover todos os produtos?")) {
                produtos.clear();
                atualizarArquivoEListView();
                nomeProdutoCode.requestFocus();
            }
        }); 

        // Each click rereads the full price table, so edits to that file are seen without
        // reopening the window.
        adicionarButton.setOnAction(evento -> {  
        	String linha = searchProduto(nomeProdutoCode.getText().trim());
        	if (!linha.isEmpty()) {
        		
        			if (!produtoExiste(nomeProdutoCode.getText().trim())) {
        						
        		// A disabled product is offered for reactivation. The offer is added after this
        		// block whether or not the user accepts.
        		if (produtoExisteNoItem(nomeProdutoCode.getText().trim())) {
        			 	
        	                if (showConfirmationDialog("Este produto encontra-se atualmente desativado. Deseja ativá-lo?")) {
        	                	 
        	                    for (DomNoItem produto : produtosnoitem) {
        	                        // Remover o produto da lista de produtosnoitem
        	                        if (extractSemValor(produto.getCodigoProduto()).equals(nomeProdutoCode.getText().trim())) {
        	                        	// Removing during the for-each is safe only because the
        	                        	// loop breaks right after; continuing would throw
        	                        	// ConcurrentModificationException.
        	                        	produtosnoitem.remove(produto);
        	                            atualizarArquivoEListViewNoItem();
        	                            break;
        	                        }
        	                    }      

        	                }
        	}
        		
        	DomOfertaItem produto = new DomOfertaItem(linha);
            // Puts the list back in file order so the new item lands at the end of the file. With
            // the file holding A,B,C, the list is [C,B,A]; reversing gives [A,B,C], adding gives
            // [A,B,C,D], and the reload shows [D,C,B,A].
            Collections.reverse(produtos);
            produtos.add(produto);
            atualizarArquivoEListView();
            nomeProdutoCode.clear();
            nomeProdutoCode.requestFocus();
        			} else {
        				showAlert("Este produto já foi adicionado.");
        			}
        	} else {
           		showAlert("Produto não encontrado.");

        	}
            
        });
               
     

        // Each cell keeps one HBox with its own Remove button and label and reuses them for
        // whatever item it shows; only the label text changes in updateItem.
        listaProdutosListView.setCellFactory(lista -> new ListCell<DomOfertaItem>() {
            private final HBox container = new HBox();
            private final Button excluirButton = new Button("Remover");
            private final Label label = new Label();

            {
            VBox spacer = new VBox();
            spacer.setMinWidth(10); // Define a largura mínima para o espaço	
                container.getChildren().addAll(excluirButton, spacer, label);
                HBox.setHgrow(label, Priority.ALWAYS);
                container.setPadding(new Insets(5));

                excluirButton.setOnAction(event -> {
                    if (showConfirmationDialog("Tem certeza de que deseja remover este produto?")) {
                        // The cell's item is one of the objects in produtos, because the list view
                        // is filled with setAll(produtos).
                        DomOfertaItem produto = getItem();
                        // Reverses to file order before removing, so the rewritten file keeps its
                        // order.
                        Collections.reverse(produtos);
                        produtos.remove(produto);
                        atualizarArquivoEListView();
                        nomeProdutoCode.requestFocus();
                    }
                });
            }

            @Override
            protected void updateItem(DomOfertaItem produto, boolean empty) {
                super.updateItem(produto, empty);
                // Recycled empty cells must drop their graphic or they would still show a stale
                // Remove button.
                if (empty || produto == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                	Font fonteItem = Font.font("Arial", FontWeight.BOLD, 14);  
                    label.setFont(fonteItem);
                    label.setWrapText(true);  // Permite que o texto quebre em várias linhas
                 // Define a cor da fonte como vermelho
                    label.setTextFill(Color.RED);
                    label.setPadding(new Insets(5, 5, 5, 5));  // Margens internas de 5 pixels em todos os lados
                 label.setText(produto.getNomeProduto());
                    setGraphic(container);}
            }
        });

        // Leaves about 120 pixels of window width for the button column beside the list.
        listaProdutosListView.prefWidthProperty().bind(this.widthProperty().subtract(120));

        Label labeltitulo = new Label("Informe os produtos que você deseja que sejam exibidos como ofertas, buscando pelo código de barra.");
        Font font = Font.font("Arial", FontWeight.BOLD, 18);  
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(50);
        
        VBox topContainer = new VBox();
        topContainer.getChildren().addAll(labeltitulo, importarprodutosarquivo);
        gridPane.add(topContainer, 0, 0, 2, 1);

        gridPane.add(nomeProdutoCode, 0, 1);
        gridPane.add(adicionarButton, 1, 1);
        gridPane.add(listaProdutosListView, 0, 2);
        gridPane.add(limparListaButton, 1, 2);

        Scene scene = new Scene(gridPane, 600, 400);
        // A filter runs before the focused control handles the key, so Enter anywhere in the
        // window adds the typed code, and consuming it stops any other control from acting on the
        // same key press.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
            	adicionarButton.fire();
                event.consume();
            }
        });
        
        
setScene(scene);
      
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false);
        getIcons().add(icon);

        try {
            // If this fails, produtosFileConfig stays null, and searches then return "" and show
            // "Produto não encontrado."
            produtosFileConfig = findProdutosFileConfig(folderPath + CONFIG_FILE_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Must run after the list view and text field are created, since it fills the one and
        // focuses the other.
        lerArquivoEAtualizarListView();
        lerArquivoEAtualizarListViewNoItem();
      
    }

    /**
     * Maps each normalized line by its first field. If two lines share a code, the later one wins.
     */
    private Map<String, String> readPriceTabData() throws IOException {
        Map<String, String> priceTabData = new HashMap<>();
        List<String> priceTabLines = readPriceTabLines();

        for (String line : priceTabLines) {
        	 String code = extractSemValor(line);
            priceTabData.put(code, line);
        }

        return priceTabData;
    }

    private List<String> readPriceTabLines() throws IOException {
        List<String> priceTabLines = new ArrayList<>();
        if (produtosFileConfig == null) {
            throw new IOException("Configuração 'Arquivo de Dados' não encontrada no arquivo de configuração.");
        }
        // Backslashes become the platform separator, so a Windows-style path still resolves on
        // other systems.
        String filePathSelect = produtosFileConfig.replace("\\", File.separator);
        Path file = Paths.get(filePathSelect);

        // A missing price table gives an empty list, not an error, so every code is then reported
        // as not found.
        if (Files.exists(file)) {
            try (BufferedReader priceTabReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filePathSelect), "UTF-8"))) {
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
     * Reads the file with the default charset and splits on "\n"; trim() also drops a trailing
     * "\r". The first matching line wins.
     */
    private String findProdutosFileConfig(String filePath) throws IOException {
        String content = new String(Files.readAllBytes(Paths.get(filePath)));
        String[] lines = content.split("\n");

        for (String line : lines) {
            if (line.startsWith("Arquivo de Dados:")) {
                return line.substring("Arquivo de Dados:".length()).trim();
            }
        }

        throw new IOException("Configuração 'Arquivo de Dados' não encontrada no arquivo de configuração.");
    }

  
    /**
     * Returns the normalized price table line for the code, or "" when the code is absent or the
     * table can't be read; callers test only for emptiness.
     */
    private String searchProduto(String code) {
        try {
            Map<String, String> priceTabData = readPriceTabData();

            if (!priceTabData.containsKey(code)) {
                return "";
            }
            
            
            return priceTabData.get(code);

        } catch (IOException e) {
            e.printStackTrace();
        }
           return "";
    }




    /**
     * Delimited lines keep their fields as written. Fixed-width lines have 13 code characters, 20
     * name characters and 10 price characters, and become code;name;price,.
     */
    private String transformPriceTabLine(String priceTabLine) {
    	// Order matters: "|" becomes ";" first, so a "a,|,b" separator turns into "a,;,b" and then
    	// "a;b"; quotes are then dropped.
    	String transformedLinereplace = priceTabLine.replace("|", ";").replace(",;,", ";").replace("\"", "");
        StringBuilder transformedLine = new StringBuilder(transformedLinereplace);
        
        // Linhas sem separador estão em formato de largura fixa
        if (!priceTabLine.contains("|") && !priceTabLine.contains(";")) {
        	
        // After this insert, the name occupies positions 14–33, so the next separator goes at 34
        // and the price starts at 35.
        if (transformedLine.length() >= 13) {
            transformedLine.insert(13, ';');
        }       	
           
        if (transformedLine.length() >= 34) {
            transformedLine.insert(34, ';');
        }
        // Only the digits of the price survive, followed by a comma. For example, "0000000599"
        // becomes "599,". A price with no digits, or one above Integer.MAX_VALUE, throws
        // NumberFormatException, and readPriceTabLines leaves the line out.
        if (transformedLine.length() >= 45) {
            int intValue = Integer.parseInt(transformedLine.substring(35, 45).replaceAll("[^0-9]", ""));
            transformedLine = new StringBuilder(transformedLine.substring(0, 35) + intValue + "," + transformedLine.substring(45));
        }
            
        if (transformedLine.length()>= 13) {
            // The range starts at the ';' at 13, which trim() keeps, so only the name's trailing
            // spaces are removed, as in ";ARROZ 5KG      " becoming ";ARROZ 5KG".
            transformedLine.replace(13, 34, transformedLine.substring(13, Math.min(34, transformedLine.length())).trim());
        }
        
        if (transformedLine.length()>= 13) {
            // Parsing drops leading zeros. For example, "0007891000100;ARROZ 5KG;2599," becomes
            // "7891000100;ARROZ 5KG;2599,", so that product must be searched as 7891000100.
            long longValue = Long.parseLong(transformedLine.substring(0, 13).replaceAll("[^0-9]", ""));
            transformedLine = new StringBuilder(longValue + transformedLine.substring(13));
        }
        
    	}

        
        return transformedLine.toString();
    }
    
  
    /**
     * Reads produto_em_oferta.db with the default charset, one item per line.
     */
    private void lerArquivoEAtualizarListView() {
        File arquivo = new File(folderPath + PRODUTO_EM_OFERTA_FILE_PATH);
        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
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
        // This reverses produtos in place. If the file is missing, produtos is not cleared and is
        // reversed again.
        Collections.reverse(produtos);
        listaProdutosListView.getItems().setAll(produtos);
        nomeProdutoCode.requestFocus();
    }
    
    
    private void atualizarArquivoEListView() {
        // Overwrites the whole file with one stored line per offer, using the default charset,
        // then reloads. The in-memory items are therefore rebuilt from disk after every change,
        // and a change that could not be saved is undone on screen after a warning.
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_EM_OFERTA_FILE_PATH)) {
            for (DomOfertaItem produto : produtos) {
                writer.println(produto.getNomeProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showAlert("Não foi possível salvar a lista de ofertas.");
        }
        lerArquivoEAtualizarListView();
        nomeProdutoCode.requestFocus();
    }

    /**
     * Modal: blocks the calling handler until the user closes it.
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
     * Replaces OK/Cancel with Sim/Não; only Sim yields true, and any other result, including none,
     * yields false.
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
        return result.isPresent() && result.get() == buttonTypeSim;
    }

    /**
     * Splitting drops trailing empty fields, so "123;" gives one part and comes back unchanged as
     * "123;", while "123;x" gives "123".
     */
    private String extractSemValor(String line) {
        String[] parts = line.split(";");
        if (parts.length >= 2) {
            return parts[0]; // Retorna apenas a parte antes do primeiro ';' (código do produto)
        }
        return line; // Retorna a linha original se ela não tiver ao menos dois campos
    }
    
    
    
    /**
     * Linear scan comparing the code field of each stored offer with an already trimmed code.
     */
    public boolean produtoExiste(String nomeProduto) {
    	
        for (DomOfertaItem produto : produtos) {	
          

            // Remover todo o conteúdo após o primeiro ';'
            String nomeProdutoSemVirgula = extractSemValor(produto.getNomeProduto());

            // Compara o código do produto com o que está sendo buscado
            if (nomeProdutoSemVirgula.equals(nomeProduto)) {
                return true;
            }
        }
        return false;
    }
    
    
    
    /**
     * Rewrites the disabled file from produtosnoitem. A failed write is only printed, with no
     * warning shown, and the in-memory list keeps the change.
     */
    private void atualizarArquivoEListViewNoItem() {
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH)) {
            for (DomNoItem produto : produtosnoitem) {
                writer.println(produto.getCodigoProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only fills produtosnoitem; nothing on screen shows this list.
     */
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
    
    /**
     * Same code comparison as produtoExiste, applied to the disabled products.
     */
    public boolean produtoExisteNoItem(String nomeProduto) {     	
        for (DomNoItem produto : produtosnoitem) {	
          

            // Remover todo o conteúdo após o primeiro ';'
            String nomeProdutoSemVirgula = extractSemValor(produto.getCodigoProduto());

            // Compara o código do produto com o que está sendo buscado
            if (nomeProdutoSemVirgula.equals(nomeProduto)) {
                return true;
            }
        }
        return false;
    }

    private void showOfertaFileDialog() {
        dialogoOfertaFile = new DialogoOfertaFile(folderPath, dominioSite);       

        // Owning the child window keeps it above this one; showAndWait blocks until it closes.
        dialogoOfertaFile.initOwner(listaProdutosListView.getScene().getWindow());
        dialogoOfertaFile.showAndWait(); 
        // Rereads the offers file so the list matches what the file holds after the import dialog
        // closes.
        lerArquivoEAtualizarListView();
    }
}
