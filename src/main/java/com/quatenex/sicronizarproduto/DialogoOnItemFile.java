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
 * Window that reads a chosen data file and removes from the deactivated-products list
 * (produto_desativado.db in folderPath) every product whose code appears in that file, then
 * rewrites the list file.
 */
public class DialogoOnItemFile extends Stage {
    private String folderPath;
    private String dominioSite;
    private String selectedFilePath;
    private Label selectedFileLabel;
    private Button selectFileButton;
    private List<DomNoItem> produtos;
    /**
     * Starts with a separator so it can be appended to folderPath directly.
     */
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";

    public DialogoOnItemFile(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
        configurarInterface();
    }

    private void configurarInterface() {
        setTitle("Ativar Produtos de Arquivo");
         produtos = new ArrayList<>();

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20));
        
        Label labeltitulo = new Label("Por favor, selecione um arquivo no formato Valder, Gertech ou Sweda contendo os produtos que você deseja ativar.");
         // Estilizar o rótulo
		Font font = Font.font("Arial", FontWeight.BOLD, 18);
		labeltitulo.setFont(font);
		labeltitulo.setWrapText(true);
		 labeltitulo.setMinHeight(70);
		
        selectFileButton = new Button("Selecionar Arquivo de Dados");
        selectFileButton.setOnAction(e -> selectFile());

        selectedFileLabel = new Label("Arquivo Selecionado:");
         selectedFileLabel.setWrapText(true);
        gridPane.add(labeltitulo, 0, 0 , 2, 1);
           gridPane.add(selectFileButton, 0, 1);
        gridPane.add(selectedFileLabel, 1, 1);

        Scene scene = new Scene(gridPane, 500, 160);
        setScene(scene);

        // Definir o ícone da janela
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false); // Inicializa a janela como não icone
        getIcons().add(icon); // Define o ícone
        
        // The list is loaded once, here. After that the removals live in produtos and are written
        // back by atualizarArquivoEListView.
        lerArquivoEAtualizarListView();
    }
     
      /**
       * Overwrites the whole file with one line per product, in list order. An empty list leaves
       * an empty file. If the file can't be opened, the task fails and says so.
       */
      private void atualizarArquivoEListView() {
        try (PrintWriter writer = new PrintWriter(folderPath + PRODUTO_DESATIVADO_FILE_PATH)) {
            for (DomNoItem produto : produtos) {
                writer.println(produto.getCodigoProduto());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }
      
        /**
         * Each line, blank ones included, becomes one DomNoItem. If the file is missing, produtos
         * stays empty.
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
    }

    private void selectFile() {
         FileChooser fileChooser = new FileChooser();
          fileChooser.setTitle("Selecionar Arquivo de Dados");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Arquivos de Texto", "*.txt"),
                new FileChooser.ExtensionFilter("Todos os Arquivos", "*.*")
        );
        // Passing this window as owner keeps the chooser modal to it. Cancelling returns null and
        // nothing else happens.
        File selectedFile = fileChooser.showOpenDialog(this);
        if (selectedFile != null) {
             updateSelectedFilePath(selectedFile.getAbsolutePath());
        }
    }


     /**
      * Asks for confirmation, then runs the removal on a background thread while a modal progress
      * alert blocks. Closing the alert with Cancelar stops the task. Only success closes this
      * window; a failure closes the alert and says so.
      */
     private void updateSelectedFilePath(String filePath) {
        selectedFilePath = filePath;
        selectedFileLabel.setText("Arquivo selecionado: " + selectedFilePath);
        
         try { 
                       if (showConfirmationDialog("Tem certeza de que deseja ativar os produtos do arquivo?")) {
						 
						  // Exibir um alerta com um ProgressBar
							 ButtonType cancelButton = new ButtonType("Cancelar");
							 Alert alert = new Alert(Alert.AlertType.NONE, "Processando...", cancelButton);
							 ProgressBar progressBar = new ProgressBar();
							 alert.getDialogPane().setContent(progressBar);
							 alert.initModality(Modality.APPLICATION_MODAL);
           
								    Task<Void> task = new Task<Void>() {
									 @Override
									 protected Void call() throws Exception {
									 // The whole file is read before progress starts, so progress
									 // counts lines. For example, line 3 of 200 shows 0.015.
									 List<String> priceTabLines = readPriceTabLines();
									  int quantidade = priceTabLines.size();
									   int quantidadecont = 0;
									 for (String line : priceTabLines) {
										 
										   quantidadecont++;

							  updateProgress(quantidadecont, quantidade);
										 
										   // The key is the text before the first ';', the same
										   // key produtoExiste compares against.
										   String code = extractSemValor(line);
										   // Remove o produto da lista de desativados e regrava o arquivo
										   if (!code.isEmpty() && produtoExiste(code)) {
											
													   for (DomNoItem produto : produtos) {
													  String itemsemvalor = extractSemValor(produto.getCodigoProduto());
													   if (itemsemvalor.equals(code)) {
													  // The break right after remove is required, because
													  // advancing a for-each over a list it just modified
													  // throws ConcurrentModificationException. Only one
													  // matching entry is removed per input line.
													  produtos.remove(produto);
												   // The file is rewritten after every removal, so work
												   // already done is kept if the run stops midway.
												   atualizarArquivoEListView();
											  break;
											   } }
										   
										   }
										   
							// 50 ms per line means a 50.000-line file takes at least about 42
							// minutes.
							Thread.sleep(50); // Esperar 50 ms entre as iterações
   
									 }
									 return null;
									 
									 }
								 };
								  
								 // Vincular a propriedade de progresso do Task ao ProgressBar
								 progressBar.progressProperty().bind(task.progressProperty());
   
							   // Ouvinte para detectar a conclusão da Task
								 task.setOnSucceeded(e -> {
									 // Task concluída, fechar o alerta
									
									  alert.setResult(ButtonType.OK);
									 alert.close();
									 
									  close();
								 });
								 task.setOnFailed(e -> {
									 alert.setResult(ButtonType.OK);
									 alert.close();
									 showAlert("Não foi possível ativar os produtos do arquivo.");
								 });
   
							  // Inicia a Task em uma thread separada
								 Thread thread = new Thread(task);
								 // Daemon, so an unfinished task does not keep the JVM running
								 // after the application exits.
								 thread.setDaemon(true);
							  thread.start();
							   // Configurar título e ícone usando JavaFX
							   Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
							   stage.setTitle("Processando...");
							   stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
   
							  // Exibir o alerta com a barra de progresso
							 alert.showAndWait();
							 // Cancelar stops the task; after its end this does nothing.
							 task.cancel();
   
					 }
					  } catch (Exception e) {
								e.printStackTrace();
						   }
       
    }
    
    /**
     * Returns every line, decoded as UTF-8 and normalized by transformPriceTabLine. If the
     * selected file does not exist, the list is empty.
     */
    private List<String> readPriceTabLines() throws IOException {
    List<String> priceTabLines = new ArrayList<>();
    			
            // Verificar se o arquivo existe
            Path file = Paths.get(selectedFilePath);
            if (Files.exists(file)) {
                // Abrir o arquivo de preços
                try (BufferedReader priceTabReader = new BufferedReader(new InputStreamReader(new FileInputStream(selectedFilePath),
						"UTF-8"))) {
                    String priceTabLine;
                    while ((priceTabLine = priceTabReader.readLine()) != null) {
                        // Transformar a linha antes de adicioná-la à lista
                        try {
                            priceTabLines.add(transformPriceTabLine(priceTabLine));
                        } catch (NumberFormatException e) {
                            // A line with no digits in its code or price, such as a header, is not
                            // a product and is left out.
                            e.printStackTrace();
                        }
                    }
                }
                
            }
    
    return priceTabLines;
}

/**
 * Normalizes a line to ';'-separated fields. Delimited example: "123",|,"Cafe" becomes 123;Cafe,
 * because '|' turns into ';', then ",;," collapses to ';', then quotes are dropped.
 */
private String transformPriceTabLine(String priceTabLine) {
    String transformedLinereplace = priceTabLine.replace("|", ";").replace(",;,", ";").replace("\"", "");         
    StringBuilder transformedLine = new StringBuilder(transformedLinereplace);

    // Linhas de largura fixa: separa código, descrição e valor com ';'
    if (!priceTabLine.contains("|") && !priceTabLine.contains(";")) {
        if (transformedLine.length() >= 13) {
             transformedLine.insert(13, ';');
        }
        if (transformedLine.length() >= 34) {
            transformedLine.insert(34, ';');
        }
        if (transformedLine.length() >= 45) {
			 // Keeps only the digits of the 10-character price field. It throws
			 // NumberFormatException if there are none or if the value exceeds int range, and
			 // readPriceTabLines then leaves the line out.
			 int intValue = Integer.parseInt(transformedLine.substring(35, 45).replaceAll("[^0-9]", ""));
             transformedLine = new StringBuilder(transformedLine.substring(0, 35) + intValue + "," + transformedLine.substring(45));
        }
        if (transformedLine.length() >= 13) {
             // Trims trailing padding from the description. The leading ';' keeps its left side
             // untouched.
             transformedLine.replace(13, 34, transformedLine.substring(13, Math.min(34, transformedLine.length())).trim());
        }
        if (transformedLine.length() >= 13) {
            	 // Strips leading zeros from the 13-character code. For example, 0000000078912,
            	 // ARROZ padded to 20, and 0000001299 give 78912;ARROZ;1299,
            	 long longValue = Long.parseLong(transformedLine.substring(0, 13).replaceAll("[^0-9]", ""));
             transformedLine = new StringBuilder(longValue + transformedLine.substring(13));
        }
    }

    return transformedLine.toString();
}

/**
 * Returns the text before the first ';' when there are at least two fields, otherwise the whole
 * line. split drops trailing empty fields, so "123;" comes back unchanged.
 */
private String extractSemValor(String line) {
        String[] parts = line.split(";");
        if (parts.length >= 2) {
            return parts[0];
        } else {
            return line;
        }
    }
    
        public boolean produtoExiste(String nomeProduto) {
        for (DomNoItem produto : produtos) {
            if (extractSemValor(produto.getCodigoProduto()).equals(nomeProduto)) {
                return true;
            }
        }
           return false;
        }
   
  

  private void showAlert(String msg) {
    Alert alert = new Alert(Alert.AlertType.WARNING);
    alert.setTitle("Aviso");
    alert.setHeaderText(null);
    alert.setContentText(msg);
     Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
   	stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
    // Exibe o alerta
    alert.showAndWait();
}


/**
 * Returns true only for Sim. Não or closing the window returns false.
 */
private boolean showConfirmationDialog(String msg) {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("Confirmação");
    alert.setHeaderText(null);
    alert.setContentText(msg);
     Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
   	stage.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
    // Adiciona botões personalizados
    ButtonType buttonTypeSim = new ButtonType("Sim");
    ButtonType buttonTypeNao = new ButtonType("Não"); 
    alert.getButtonTypes().setAll(buttonTypeSim, buttonTypeNao);

    // Exibe o diálogo e aguarda a resposta
    Optional<ButtonType> result = alert.showAndWait();

    // Verifica a resposta do usuário
    if (result.isPresent() && result.get() == buttonTypeSim) {
        // O usuário clicou em "Sim"
        return true;
    } else { 
        // O usuário clicou em "Não" ou fechou a janela
        return false;
    }
}
    
}
