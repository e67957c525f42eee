/*
 * Builds an information window in its constructor: wrapped, styled labels in one grid column, the
 * version passed in, and a button that hands the login page address to the Windows URL handler.
 * The caller only needs to show the stage, since all layout and the icon are set before the
 * constructor returns.
 */
package com.quatenex.sicronizarproduto;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class DialogoSobre extends Stage {
    /**
     * The initial value is never displayed, because the constructor assigns the argument before
     * building the labels; a null argument shows as "Versão: null" through string concatenation.
     */
    private String version = "1.0.0"; // Valor padrão, substituído pelo valor recebido no construtor

  public	DialogoSobre(String version) {

	   this.version = version;

        setTitle("Sobre QuateNex");

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10));

                  Label labeluso = new Label("Para utilizar o programa de sincronização de produtos, é necessário criar o seu cardápio inicialmente no site https://cardapio-digital.example.");
                   // Estilizar o rótulo
				Font font4 = Font.font("Arial", FontWeight.BOLD, 16);
				labeluso.setFont(font4);
				labeluso.setWrapText(true);
				labeluso.setMinHeight(60);

            Button fazercadastro = new Button("Realizar Cadastro");
                // Margens para o botão
                VBox.setMargin(fazercadastro, new Insets(10, 0, 10, 0));

                // Criar um VBox e adicionar o botão a ele
                VBox vboxfazercadastro = new VBox(fazercadastro);
                vboxfazercadastro.setAlignment(Pos.CENTER_LEFT); // Alinhar à esquerda

                fazercadastro.setOnAction(e -> { 

						   String url = "https://cardapio-digital.example/login"; 
                            try {
                                 // exec with a single string splits it on whitespace, so the URL
                                 // stays one argument only while it has no spaces. Where rundll32
                                 // can't be started, exec throws an IOException that is only
                                 // printed, and the click silently does nothing.
                                 Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                            } catch (Exception ex) {
                                 ex.printStackTrace();
                            }
           });

        // Rótulo do título
        Label titleLabel = new Label("QuateNex - Programa de Sincronização de Produtos");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");

        // Rótulo da versão
        Label versionLabel = new Label("Versão: " + version);

        // Rótulo do limite de itens
        Label limitLabel = new Label("Limite de até 50.000 itens");

         Label labelfile = new Label("Nosso programa sincroniza automaticamente a partir do arquivo gerado pelo seu sistema comercial para buscar preços. " +
            "Os formatos aceitos são Valder, Sweda e Gertec. Por favor, selecione o arquivo do terminal para sincronizá-lo em nosso site.");
		   // Estilizar o rótulo
		Font font2 = Font.font("Arial", FontWeight.BOLD, 14);
		Font font3 = Font.font("Arial", FontWeight.BOLD, 16);
		labelfile.setFont(font2);
		labelfile.setWrapText(true);
		labelfile.setMinHeight(60);
		
        Label labelDeus = new Label("Deus seja louvado.");
		labelDeus.setFont(font3);
		labelDeus.setWrapText(true);

           Label labelLicenca = new Label("© 2027 QuateNex, Inc. Todos os direitos reservados.");
		labelLicenca.setFont(font2);
		labelLicenca.setWrapText(true);

        // Mensagem
        String mensagem = "Programa de Sincronização de Produtos. Este programa permite a sincronização de produtos para uma plataforma online de maneira eficiente e fácil. Gerencie até 50.000 itens de forma simples e rápida.";

        // Rótulo da mensagem
        Label messageLabel = new Label(mensagem);
        messageLabel.setWrapText(true);

                 VBox topContainer = new VBox();
                 topContainer.getChildren().addAll(labeluso, vboxfazercadastro, titleLabel);
    
              // Spanning two columns keeps the wide header from being held to the width of column
              // 0.
              gridPane.add(topContainer, 0, 0, 2, 1);  // Coloca o topContainer na primeira linha, ocupando duas colunas
        // Adicionando componentes ao GridPane
        
        gridPane.add(versionLabel, 0, 1);
        gridPane.add(limitLabel, 0, 2);
        gridPane.add(labelfile, 0, 4);
       // Grid rows are set by index, not by call order, so messageLabel appears in row 3, above
       // labelfile in row 4, even though it is added later.
       gridPane.add(messageLabel, 0, 3);
         gridPane.add(labelDeus, 0, 5);
        gridPane.add(labelLicenca, 0, 6);
       
       

        // A negative height makes the Scene take its height from the grid's preferred size, so the
        // window grows to fit however many lines the wrapped labels need at 500 pixels wide.
        Scene scene = new Scene(gridPane, 500, -1); // -1 para altura automática
        setScene(scene);

        // Definir o ícone da janela
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        setIconified(false); // Inicializa a janela como não icone
        getIcons().add(icon); // Define o ícone
    }
}
