/*
 * A JavaFX window that keeps a list of disabled products in produto_desativado.db under
 * folderPath. It checks each typed barcode against a price table whose path comes from the
 * "Arquivo de Dados:" line of quatenex.ini. A found code has its normalised price-table line added
 * to the list, and if the user agrees, its entry in produto_em_oferta.db is removed. Every change
 * writes the list to disk and reloads it, so the file keeps insertion order while produtos holds
 * the same lines reversed, newest first. Bulk buttons disable every price-table line, clear the
 * list, or open the file-based dialog and reload when it closes.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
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
import javafx.scene.Node;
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

public class DialogoNoItem extends Stage {
    private DialogoNoItemFile dialogoNoItemFile; 

    private String folderPath;
    private String dominioSite;
    /**
     * Mirror of the disabled-products file in reverse order, newest first. It is rebuilt from disk
     * after every write, so a change made only in memory is lost at the next reload.
     */
    private List<DomNoItem> produtos;
    /**
     * Path of the price table taken from quatenex.ini. It stays null when that file cannot be read
     * or lacks the setting, and then every lookup reports the product as not found.
     */
    private String produtosFileConfig;
    private ListView<DomNoItem> listaProdutosListView;
    private TextField nomeProdutoCode;
    /**
     * Offer lines read from produto_em_oferta.db. They are used to warn before disabling a product
     * that is on offer, and they are written back when one is removed.
     */
    private List<DomOfertaItem> produtosofertaitem;
    /**
     * Each path starts with the separator so it can be appended directly to folderPath.
     */
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    private static final String PRODUTO_EM_OFERTA_FILE_PATH = File.separator + "produto_em_oferta.db";
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";

    /**
     * Builds the window and loads both lists from folderPath at once; dominioSite is only passed
     * on to the file dialog.
     */
    public DialogoNoItem(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        configurarInterface();
    }

    /**
     * Creates the lists before any handler can run and lays out the controls. It then resolves the
     * price-table path and loads the disabled and offer lists last, since loading fills controls
     * created above.
     */
    private void configurarInterface() {
        setTitle("Desativar Produtos");

        listaProdutosListView = new ListView<>();
        produtos = new ArrayList<>();
        produtosofertaitem = new ArrayList<>();

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20));

        Button adicionarButton = new Button("Desativar");
        adicionarButton.setPrefWidth(100);

        
        Button adicionarTodosButton = new Button("Desativar Todos");

        Button limparListaButton = new Button("Ativar\nTodos");
        limparListaButton.setPrefWidth(100);

        Button desativarprodutosarquivo = new Button("Desativar Produtos de Arquivo");

        nomeProdutoCode = new TextField();
        nomeProdutoCode.requestFocus();


        desativarprodutosarquivo.setOnAction(evento -> {
        	showNoItemFileDialog();             
        });
        
        limparListaButton.setOnAction(evento -> {
            // Writing an empty produtos leaves an empty disabled file, which enables every
            // product; the offer file is not touched.
            if (showConfirmationDialog("Gostaria de ativar todos os produtos?")) {
                produtos.clear();
                atualizarArquivoEListView();
                nomeProdutoCode.requestFocus();
            }
        });
        
        adicionarTodosButton.setOnAction(evento -> {
            if (showConfirmationDialog("Tem certeza de que deseja desetaviar todos produtos?")) {
            	try {
            		// Overwrites the disabled file with every normalised price-table line. If the
            		// table file does not exist, the list is empty and the disabled file ends up
            		// empty.
            		desativartodos(readPriceTabLines());
            	} catch (IOException ee) {
            		ee.printStackTrace();
            		// No product was disabled, so the offers stay as they are.
            		return;
            	}
            	lerArquivoEAtualizarListView();
                writeNewValueToFile(PRODUTO_EM_OFERTA_FILE_PATH,"");
                // The offers in memory follow the emptied file, or a later removal would write
                // them back.
                lerArquivoEAtualizarListViewOfertaItem();
                nomeProdutoCode.clear();
                nomeProdutoCode.requestFocus(); 
            }
        });

        adicionarButton.setOnAction(evento -> {
            // The trimmed input must equal the first field of a normalised line exactly. A
            // fixed-width code is stored without leading zeros, so 0000000001234 only matches when
            // typed as 1234.
            String linha = searchProduto(nomeProdutoCode.getText().trim());

            if (!linha.isEmpty()) {
               
            	if (!produtoExiste(nomeProdutoCode.getText().trim())) {
            	
	            	// Declining here only keeps the offer; the product is still disabled below.
	            	if (produtoExisteOfertaItem(nomeProdutoCode.getText().trim())
	            			&& showConfirmationDialog("Este produto encontra-se atualmente em Oferta. Deseja desativar?")) {
	            		// Breaking right after remove avoids a ConcurrentModificationException
	            		// from the for-each iterator, and only the first matching offer is
	            		// dropped.
	            		for (DomOfertaItem produto : produtosofertaitem) {
	            			if (extractSemValor(produto.getNomeProduto()).equals(nomeProdutoCode.getText().trim())) {
	            				produtosofertaitem.remove(produto);
	            				atualizarArquivoEListViewOfertaItem();
	            				break;
	            			}
	            		}
	            	}
	                DomNoItem produto = new DomNoItem(linha);
					// produtos is held newest first, so it is reversed back to file order before
					// appending; the write and reload that follow restore newest first. Example: a
					// file A,B shows as B,A; reversing gives A,B, and adding C writes A,B,C and
					// shows C,B,A.
					Collections.reverse(produtos);
	                produtos.add(produto);
	                atualizarArquivoEListView();
	                nomeProdutoCode.clear();
	                nomeProdutoCode.requestFocus(); 
            	} else {
            		showAlert("Este produto já foi desativado.");
            	}
            } else {
                showAlert("Produto não encontrado.");          
            }
        });

        // Each cell pairs an Ativar button with the product code. The ListView reuses cells, so
        // the button acts on whatever item its cell shows when clicked.
        listaProdutosListView.setCellFactory(lista -> new ListCell<DomNoItem>() {
            private final HBox container = new HBox();
            private final Button excluirButton = new Button("Ativar");
            private final Label label = new Label();

            {
                VBox spacer = new VBox();
                spacer.setMinWidth(10);

                container.getChildren().addAll(excluirButton, spacer, label);
                HBox.setHgrow(label, Priority.ALWAYS);
                container.setPadding(new Insets(5));
 

                excluirButton.setOnAction(event -> {
                    if (showConfirmationDialog("Tem certeza de que deseja ativar este produto?")) {
                        DomNoItem produto = getItem();
						// Same reversal as when adding, so removing one item keeps the order of
						// the remaining lines in the file.
						Collections.reverse(produtos);
                        produtos.remove(produto);
                        atualizarArquivoEListView();
                        nomeProdutoCode.requestFocus(); 
                    }
                });
            }

            @Override
            protected void updateItem(DomNoItem produto, boolean empty) {
                super.updateItem(produto, empty);

                // Clearing the graphic keeps a reused empty cell from still showing an earlier
                // product.
                if (empty || produto == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                	
                    Font font2 = Font.font("Arial", FontWeight.BOLD, 14);  
                    label.setFont(font2);
                    label.setWrapText(true);
                    label.setTextFill(Color.RED);
                    label.setPadding(new Insets(5,5,5,5));
                    label.setText(produto.getCodigoProduto());
                    setGraphic(container);
                }
            }
        });
        
        // The list width follows the window width less 130, so it resizes with the window.
        listaProdutosListView.prefWidthProperty().bind(widthProperty().subtract(130));
        
        
        Label labeltitulo = new Label("Por favor, indique os produtos que você deseja desativar, informando o código de barras.");	
        Font font = Font.font("Arial", FontWeight.BOLD, 18);
        labeltitulo.setFont(font);
        labeltitulo.setWrapText(true);
        labeltitulo.setMinHeight(50);
        
        VBox topContainer = new VBox();
        HBox topContainerBtn = new HBox(10);
        topContainerBtn.getChildren().addAll(adicionarTodosButton,desativarprodutosarquivo);
        topContainer.getChildren().addAll(labeltitulo,topContainerBtn);
        
        gridPane.add(topContainer, 0, 0, 2, 1);
        gridPane.add(nomeProdutoCode, 0, 1);
        gridPane.add(adicionarButton, 1, 1);
        gridPane.add(listaProdutosListView, 0, 2);
        gridPane.add(limparListaButton, 1, 2);
        
     
        Scene scene = new Scene(gridPane, 600, 400);
        
        // A filter sees the key before the focused control does, so Enter anywhere in the window
        // tries to disable the typed code. Consuming it stops the key from going further.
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
        
        // On failure produtosFileConfig stays null, and readPriceTabLines then throws an
        // IOException on every lookup.
        try {
            produtosFileConfig = findProdutosFileConfig(folderPath + CONFIG_FILE_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        lerArquivoEAtualizarListView();
        lerArquivoEAtualizarListViewOfertaItem();
    }

    /**
     * Keys are the first ;-separated field of each normalised line. When two lines share a code,
     * the later line wins.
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
    
    
    /**
     * Backslashes in the configured path become the platform separator, so a Windows-style path
     * also opens elsewhere. A missing file yields an empty list rather than an error.
     */
    private List<String> readPriceTabLines() throws IOException {
        List<String> priceTabLines = new ArrayList<>();
        if (produtosFileConfig == null) {
            throw new IOException("Configuração 'Arquivo de Dados' não encontrada no arquivo de configuração.");
        }
        String filePathSelect = produtosFileConfig.replace("\\", File.separator);

        Path file = Paths.get(filePathSelect);
        if (Files.exists(file)) {
            try (BufferedReader priceTabReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePathSelect), "UTF-8"))) {

                String priceTabLine;
                
                while ((priceTabLine = priceTabReader.readLine()) != null) {
                    try {
                        priceTabLines.add(transformPriceTabLine(priceTabLine));
                    } catch (NumberFormatException e) {
                        // A line with no digits in its code or value, such as a header, is not a
                        // product and is left out.
                        e.printStackTrace();
                    }
                }
            }
        }
        return priceTabLines;
    }



    /**
     * Reads with the platform charset and splits on newline; trim also strips a carriage return
     * left by CRLF endings. The key must start the line with no leading spaces, and the first
     * matching line wins.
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
     * Re-reads and normalises the whole price table on every call. It returns the line for code,
     * or an empty string when the code is absent or the table cannot be read, and both cases reach
     * the user as Produto não encontrado.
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
     * Delimited lines have each | turned into ;, ",;," collapsed to ;, and quotes removed, so
     * "123"|"Arroz"|12,50 becomes 123;Arroz;12,50. The fixed-width branch is chosen from the
     * original line, so only lines with neither | nor ; take it.
     */
    private String transformPriceTabLine(String priceTabLine) {

		String transformedLinereplace = priceTabLine.replace("|", ";");
		            transformedLinereplace = transformedLinereplace.replace(",;,", ";");
		            transformedLinereplace = transformedLinereplace.replace("\"", "");
		            
	    StringBuilder transformedLine = new StringBuilder(transformedLinereplace);

	    // Linha de largura fixa: separa código, nome e valor por posição
	    if (!priceTabLine.contains("|") && !priceTabLine.contains(";")) {

	        // Fields by position: the code is characters 0-12, the name the next 20, the value the
	        // next 10. The first insert puts ; at 13 and the second at 34 after the name, so the
	        // value then sits at 35-44.
	        if (transformedLine.length() >= 13) {
	            transformedLine.insert(13, ';');
	        }

	        if (transformedLine.length() >= 34) {
	            transformedLine.insert(34, ';');
	        }
	        
	        if (transformedLine.length() >= 45) {
	        	// Ten characters hold the value, and only its digits are kept. Example:
	        	// "0000001250" becomes 1250, written as "1250,". There must be at least one digit
	        	// and the result must fit in an int, or parseInt throws and the line is left out.
	        	String valor = transformedLine.substring(35, 45);
	        	int valorLimpo = Integer.parseInt(valor.replaceAll("[^0-9]", ""));
	        	transformedLine = new StringBuilder(transformedLine.substring(0, 35) + valorLimpo + "," + transformedLine.substring(45));
	        }

		    if (transformedLine.length() >= 13) {
		    	
		    	// The range 13-34 starts with the first ;, so trim only drops the name's trailing
		    	// spaces. Example: ;ARROZ followed by 15 spaces becomes ;ARROZ, and the ; at 34 is
		    	// kept.
		    	transformedLine.replace(13, 34, transformedLine.substring(13, Math.min(34, transformedLine.length())).trim());
		    } 

	        // Keeps only the code's digits and parses them as a long, which drops leading zeros:
	        // 0000000001234 becomes 1234. A code with no digits throws, and the line is left out.
	        if (transformedLine.length() >= 13) {
		    	String nobarra = transformedLine.substring(0, 13);
		    	nobarra = nobarra.replaceAll("[^0-9]", "");
		    	long onlyDigits = Long.parseLong(nobarra);
		    	transformedLine = new StringBuilder(onlyDigits + transformedLine.substring(13));
	        } 
	    }
	    return transformedLine.toString();
	}

    /**
     * Replaces produtos with the file's lines and shows them reversed. When the file is absent,
     * produtos is not cleared.
     */
    private void lerArquivoEAtualizarListView() {
        File arquivo = new File(folderPath + PRODUTO_DESATIVADO_FILE_PATH);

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
        // produtos itself is reversed, so it stays in newest-first order.
		Collections.reverse(produtos);
        listaProdutosListView.getItems().setAll(produtos);
        nomeProdutoCode.requestFocus();
    }


    /**
     * Callers must first put produtos back into file order, since it is written as is and then
     * reloaded and reversed.
     */
    private void atualizarArquivoEListView() {
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH)) {
            for (DomNoItem produto : produtos) {
                writer.println(produto.getCodigoProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        lerArquivoEAtualizarListView();
        nomeProdutoCode.requestFocus(); 
    }

    /**
     * Writes the offer list back without reloading it, so produtosofertaitem stays as edited in
     * memory.
     */
    private void atualizarArquivoEListViewOfertaItem() {
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_EM_OFERTA_FILE_PATH)) {
            for (DomOfertaItem produto : produtosofertaitem) {
                writer.println(produto.getNomeProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the disabled list, offers keep file order and are not shown in this window.
     */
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
    
    /**
     * Matches on the first ;-separated field of each offer line.
     */
    public boolean produtoExisteOfertaItem(String nomeProduto) {
        for (DomOfertaItem produto : produtosofertaitem) {
        	if (extractSemValor(produto.getNomeProduto()).equals(nomeProduto)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Creates or truncates the file under folderPath; an empty value leaves an empty file.
     */
    private void writeNewValueToFile(String fileName, String value) {
        Path filePath = FileSystems.getDefault().getPath(folderPath, fileName);
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
            writer.print(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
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
     * Only a Sim answer returns true; any other result, including no result, returns false.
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

    private String extractSemValor(String line) {
        String[] parts = line.split(";");

        if (parts.length >= 2) {
            return parts[0]; // Retorna o primeiro item
        } else {
            return line; // Retorna a linha original se não houver ponto e vírgula
        }
    }
    
    /**
     * Compares against the first field of each stored line, so an already disabled code is found
     * whatever the rest of its line holds.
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
     * Writes the lines as given and does not touch produtos; the caller reloads the list
     * afterwards.
     */
    private void desativartodos(List<String> priceTabLines) {
    	try (BufferedWriter backupWriter = new BufferedWriter(new FileWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH))) {
            
            for (String line : priceTabLines) {
                backupWriter.write(line);
                backupWriter.newLine();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    	
    }
    
    /**
     * showAndWait blocks until the file dialog closes, and the reload that follows picks up
     * whatever it left in the disabled file.
     */
    private void showNoItemFileDialog() {
    	dialogoNoItemFile = new DialogoNoItemFile(folderPath, dominioSite);
        dialogoNoItemFile.initOwner(listaProdutosListView.getScene().getWindow()); 
        dialogoNoItemFile.showAndWait();
        lerArquivoEAtualizarListView();
    }
    
}
