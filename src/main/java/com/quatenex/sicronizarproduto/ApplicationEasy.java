/*
 * Runs a JavaFX desktop window that checks the app version, backs up and loads local settings from
 * a fixed folder, and then keeps background jobs going while it shows their log files. start
 * builds the window and splash screen, waits on a ProcessoVer thread, and then either runs
 * inicializacao and segundoplano or offers to close an obsolete version. Most state passes through
 * small text files under folderPath, whose first line acts as a flag or value read by
 * checkStatusMain, checkStatusString and the readCurrentValue helpers. Three background paths run
 * side by side: a 5-second timer that reloads the log named by syncStatusFilePath, a 5-second loop
 * that opens a progress dialog when a status file's first line is not "0", and a scheduler that
 * runs ProcessoLog, ProcessoOff and ProcessoNET in turn, then waits 30 minutes before the next
 * round. closeApplication stops these and then ends the process.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Application entry point and owner of all shared state; its UI fields are touched from the FX
 * thread and, through Platform.runLater, from the timer and loop threads.
 */
public class ApplicationEasy extends Application {
	/**
	 * Log viewer; every write goes through the FX thread, either directly from a menu handler or
	 * via Platform.runLater from background threads.
	 */
	private TextArea textArea;
	private Label labeltitulo;
	/**
	 * Polling loop started by startExecutionThread; interrupted in closeApplication after
	 * shouldExecuteacao is cleared.
	 */
	private Thread executionThread;
	private Timer statusUpdateTimer;

	private Runnable syncOffTask = null;

	private ScheduledFuture<?> syncOffTaskFuture;

	/**
	 * False while a progress dialog is being shown, so the polling loop and queued checks do not
	 * open a second one; written on the FX thread and read on the loop thread, hence volatile.
	 */
	private volatile boolean shouldExecute = true;
	/**
	 * Keeps the polling loop alive; cleared only by closeApplication.
	 */
	private volatile boolean shouldExecuteacao = true;

	/**
	 * Every dialog opened from this class is appended after it closes, so the list grows by one
	 * per opening; closeApplication closes each entry.
	 */
	private List<Stage> openStages = new ArrayList<>();

	/**
	 * The dialog fields keep the most recent instance so checkAndRunProcess can test whether one
	 * is still showing; they stay null until first opened.
	 */
	private DialogoOferta dialogoOferta;
	private DialogoNoItem dialogoNoItem;
	private DialogoOnItem dialogoOnItem;
	private DialogoBackup dialogoBackup;
	private DialogoSobre dialogoSobre;
	private DialogoLoadNet dialogoLoadNet;
	private DialogoLoadOff dialogoLoadOff;
	private DialogoConfiguracao dialogoConfiguracao;
	private Stage primaryStage;

	/**
	 * Base folder for every file this class reads or writes; all path constants below are appended
	 * to it as-is.
	 */
	private String folderPath = "C:\\easymenuonline";

	// The system property dominioSite (for example -DdominioSite=http://localhost:8080/) points the
	// program at another copy of the site; it must end with "/".
	private String dominioSite = System.getProperty("dominioSite", "https://catalogo-sync.example/");
	/**
	 * Sent to ProcessoVer for the version check and shown on the splash screen and in
	 * DialogoSobre.
	 */
	private String version = "2.6.0";
	/**
	 * Filled by loadConfigurationFromFileMain from user_id.log; stays "0" if that file is missing
	 * or not a number, and is used to build the TV indoor URL.
	 */
	private String user_id = "0";
	/**
	 * First line of user_link.log, appended to dominioSite to open the user's catalogue page;
	 * empty when the file is missing.
	 */
	private String user_link = "";
	/**
	 * Log currently shown in the text area, written by the menu handlers and progress dialogs and
	 * read every 5 seconds by the status timer; it holds a leading separator, so folderPath +
	 * value gives the full path.
	 */
	private String syncStatusFilePath = File.separator + "sync_off_status.log";

	/**
	 * Path constants start with File.separator so they can be appended to folderPath, giving
	 * "C:\easymenuonline\quatenex.ini".
	 */
	private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
	/**
	 * Status files read by checkStatusMain: the setup counts as valid when each is missing,
	 * unreadable or holds a number not above 0.
	 */
	private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
	private static final String LOGIN_STATUS_FILE_PATH = File.separator + "login_status.log";

	/**
	 * Trigger files for the polling loop; inicializacao writes "0" to both so no progress dialog
	 * opens at start-up until their first line changes.
	 */
	private static final String UP_SYNCOFF_STATUS_FILE_PATH = File.separator + "up_sync_off_status.log";
	private static final String UP_SYNCNET_STATUS_FILE_PATH = File.separator + "up_sync_net_status.log";
	private static final String VERSION_STATUS_FILE_PATH = File.separator + "version_status.log";
	private static final String USER_ID_STATUS_FILE_PATH = File.separator + "user_id.log";
	private static final String USER_LINK_STATUS_FILE_PATH = File.separator + "user_link.log";

	/**
	 * Hands control to the JavaFX runtime, which creates an instance and calls start on the FX
	 * thread.
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Runs in a fixed order on the FX thread: the splash screen blocks for about 7 seconds inside
	 * interfacegrafica, then the FX thread blocks on the latch until ProcessoVer counts it down.
	 * checkStatusMain treats a missing version file, an empty first line or a value of 0 or less
	 * as up to date, so the app continues; a first line of "1" leads to the obsolete-version
	 * prompt instead, and no background work is started.
	 */
	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		interfacegrafica(primaryStage);
		CountDownLatch latch = new CountDownLatch(1);
		ProcessoVer processoVer = new ProcessoVer(folderPath, dominioSite, version, latch);
		Thread thread = new Thread(processoVer);
		thread.start();
		try {
			// If the wait is interrupted, the stack trace is printed and the version check still
			// runs against whatever the file holds.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (checkStatusMain(VERSION_STATUS_FILE_PATH, 0)) {
			inicializacao();
			segundoplano();
		} else {
			setupCloseRequestObsoletoAPP(primaryStage);
		}
	}

	/**
	 * Asks whether to quit an outdated build. "Sim" closes the app; "Não" leaves the main window
	 * open with no initialisation, timer or background jobs.
	 */
	private void setupCloseRequestObsoletoAPP(Stage stage) {

		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("A versão do aplicativo está desatualizada.");
		alert.setContentText("Gostaria de encerrar o aplicativo e prosseguir com a atualização?");
		alert.setHeaderText(
				"Você pode baixar a nova versão em https://catalogo-sync.example/softwares/sicronizaprodutos");
		// The alert's window is reached through its dialog pane so the app logo can be set as its
		// icon.
		Stage stagealert = (Stage) alert.getDialogPane().getScene().getWindow();
		stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
		ButtonType simButton = new ButtonType("Sim", ButtonBar.ButtonData.YES);
		ButtonType naoButton = new ButtonType("Não", ButtonBar.ButtonData.NO);
		alert.getButtonTypes().setAll(simButton, naoButton);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == simButton) {
			closeApplication(stage);
		}
	}

	/**
	 * Builds the main scene, installs the close confirmation and shows the splash before the main
	 * stage; the stage appears only after the splash's showAndWait returns.
	 */
	private void interfacegrafica(Stage primaryStage) {
		primaryStage.setTitle("CatalogoSync - Produtos Sincronizados");
		Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
		primaryStage.getIcons().add(icon);
		BorderPane borderPane = createBorderPane();
		Scene scene = new Scene(borderPane, 800, 600);
		primaryStage.setScene(scene);
		setupCloseRequest(primaryStage);
		showSplashScreen(primaryStage);
		primaryStage.show();
	}

	/**
	 * The top area stacks the menu bar, the log title label and a fixed red warning; the read-only
	 * text area fills the centre and is refilled by updateStatusTextArea.
	 */
	private BorderPane createBorderPane() {
		BorderPane borderPane = new BorderPane();

		textArea = new TextArea();
		textArea.setEditable(false);
		borderPane.setCenter(textArea);

		MenuBar menuBar = createMenuBar();

		// Shows "Aguarde..." until updateStatusTextArea replaces it with the label of the current
		// log file.
		labeltitulo = new Label("Aguarde...");

		Font font = Font.font("Arial", FontWeight.BOLD, 24);
		labeltitulo.setFont(font);

		StackPane stackPane = new StackPane(labeltitulo);
		Insets padding = new Insets(20);
		StackPane.setMargin(labeltitulo, padding);
		StackPane.setAlignment(labeltitulo, Pos.CENTER);
		VBox topContainer = new VBox();
		Label messageLabel = new Label(
				"A cada 30 minutos, o programa realizará novas verificações. Ele tem a capacidade de remover categorias vazias e produtos em oferta do catálogo. Certifique-se de fechá-lo ao efetuar alterações manuais no site para evitar possíveis conflitos.");

		Font font2 = Font.font("Arial", FontWeight.BOLD, 14);
		messageLabel.setFont(font2);

		messageLabel.setTextFill(Color.RED);
		messageLabel.setWrapText(true);
		VBox.setMargin(messageLabel, new Insets(0, 10, 10, 10));
		VBox vboxmessageLabel = new VBox(messageLabel);

		topContainer.getChildren().addAll(menuBar, stackPane, vboxmessageLabel);

		borderPane.setTop(topContainer);

		return borderPane;
	}

	/**
	 * The two "Limpar Registros" items share their text but clear different sets of logs: the one
	 * under Relatórios clears the login and filter logs, the one under Atualizações the sync logs.
	 */
	private MenuBar createMenuBar() {
		MenuBar menuBar = new MenuBar();

		String menuMenuText = "Menu";
		String configMenuText = "Configurações";
		String relatoriosMenuText = "Relatórios";
		String atualizacoesMenuText = "Atualizações";
		String meucardapioMenuText = "Meu Catálogo";
		String ajudaMenuText = "Ajuda";
		String produtosMenuText = "Produtos";
		String ofertaIndoorMenuText = "Abrir Tv Indoor";
		String visualizarMenuText = "Visualizar";
		String editarBaseProdutosText = "Corrigir Produtos";
		String editarOfertaText = "Oferta Editar";
		String editarOnItemText = "Ativar Produtos";
		String editarNoItemText = "Desativar Produtos";
		String editarConfigText = "Editar";
		String editarConfigTextReset = "Resetar Configurações";
		String editarConfigTextBackup = "Recuperar cópia de segurança";
		String limparLogText = "Limpar Registros";
		String sobreText = "Sobre";
		String logAcessoSiteText = "Registro de Acesso ao Site";
		String logFiltroArquivoText = "Registro de Filtragem de Arquivos";
		String logFiltroProcessText = "Registro de Processo de Filtragem";
		String logAtualizarProdutosText = "Registro de Atualização de Produtos";
		String logAtualizarProcessText = "Registro de Processos de Atualização";

		MenuItem editOfertaIndoorItem = createMenuItem(ofertaIndoorMenuText, e -> showTvIndoor());
		MenuItem editmeucardapioItem = createMenuItem(visualizarMenuText, e -> showMeuCardapio());
		MenuItem editOfertaItem = createMenuItem(editarOfertaText, e -> showOfertaDialog());
		MenuItem editNoItem = createMenuItem(editarNoItemText, e -> showNoItemDialog());
		MenuItem editOnItem = createMenuItem(editarOnItemText, e -> showOnItemDialog());
		MenuItem editConfigItemBackup = createMenuItem(editarConfigTextBackup, e -> showBackupDialog());
		MenuItem editConfigItemReset = createMenuItem(editarConfigTextReset, e -> resetapp());
		MenuItem editConfigItem = createMenuItem(editarConfigText, e -> showConfigurationDialog());
		MenuItem limparlogrelatorioItem = createMenuItem(limparLogText, e -> limparlogrelatorio());
		MenuItem corrigirprodutosItem = createMenuItem(editarBaseProdutosText, e -> corrigirprodutos());
		MenuItem limparlogatualizacaoItem = createMenuItem(limparLogText, e -> limparlogatualizacao());
		// Each log item only switches syncStatusFilePath and reloads; the 5-second timer then
		// keeps showing that same file until something else changes the path.
		MenuItem logAcessoSiteItem = createLogMenuItem(logAcessoSiteText, "verify_login_status.log");
		MenuItem logFiltroArquivoItem = createLogMenuItem(logFiltroArquivoText, "sync_off_status.log");
		MenuItem logFiltroProcessItem = createLogMenuItem(logFiltroProcessText, "sync_detalhes_off_status.log");
		MenuItem logAtualizarProdutosItem = createLogMenuItem(logAtualizarProdutosText, "sync_net_status.log");
		MenuItem logAtualizarProcessItem = createLogMenuItem(logAtualizarProcessText, "sync_detalhes_net_status.log");
		MenuItem sobreItem = createMenuItem(sobreText, e -> showSobreDialog());
		MenuItem editBlogItem = createMenuItem("Blog", e -> showBlog());
		MenuItem editStoreItem = createMenuItem("StoreEasy", e -> showStore());
		MenuItem editSociItem = createMenuItem("RedeSocial", e -> showSoci());
		MenuItem editLoginItem = createMenuItem("Acessar Site", e -> showLogin());
		MenuItem suporteItem = createMenuItem("Suporte", e -> showSuporte());
		MenuItem empresaItem = createMenuItem("Empresa", e -> showEmpresa());
		MenuItem precoItem = createMenuItem("Valores", e -> showValor());

		Menu menuMenu = createMenu(menuMenuText, editBlogItem, editStoreItem, editSociItem, editLoginItem);
		Menu configMenu = createMenu(configMenuText, editConfigItem, editConfigItemReset, editConfigItemBackup);
		Menu produtosMenu = createMenu(produtosMenuText, corrigirprodutosItem, editOfertaItem, editOnItem, editNoItem);
		Menu relatoriosMenu = createMenu(relatoriosMenuText, logAcessoSiteItem, logFiltroArquivoItem,
				logFiltroProcessItem, limparlogrelatorioItem);
		Menu atualizacoesMenu = createMenu(atualizacoesMenuText, logAtualizarProdutosItem, logAtualizarProcessItem,
				limparlogatualizacaoItem);
		Menu meucardapioMenu = createMenu(meucardapioMenuText, editmeucardapioItem, editOfertaIndoorItem);
		Menu ajudaMenu = createMenu(ajudaMenuText, suporteItem, sobreItem, precoItem, empresaItem);

		menuBar.getMenus().addAll(menuMenu, configMenu, relatoriosMenu, atualizacoesMenu, produtosMenu, meucardapioMenu,
				ajudaMenu);

		return menuBar;
	}

	/**
	 * Creates a menu item bound to one click handler.
	 */
	private MenuItem createMenuItem(String text, EventHandler<ActionEvent> action) {
		MenuItem item = new MenuItem(text);
		item.setOnAction(action);
		return item;
	}

	/**
	 * Creates a menu holding the given items in argument order.
	 */
	private Menu createMenu(String text, MenuItem... items) {
		Menu menu = new Menu(text);
		menu.getItems().addAll(items);
		return menu;
	}
	
	/**
	 * Clears the view and shows "Carregando..." before the file is read, then points the shared
	 * path at the chosen log so later timer refreshes keep showing it.
	 */
	private MenuItem createLogMenuItem(String text, String logFileName) {
	    return createMenuItem(text, e -> {
	        textArea.clear();
	        textArea.setText("Carregando...");
	        syncStatusFilePath = File.separator + logFileName;
	        updateStatusTextArea();
	    });
	}

	/**
	 * Each of these link methods opens a page under dominioSite in the default browser through the
	 * Windows url.dll protocol handler; any failure is only printed.
	 */
	private void showSuporte() {
		String url = dominioSite + "contato";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void showEmpresa() {
		String url = dominioSite + "empresa";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void showValor() {
		String url = dominioSite + "#price";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void showLogin() {
		String url = dominioSite + "login";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void showBlog() {
		String url = dominioSite + "blog";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void showStore() {
		String url = dominioSite + "store";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void showSoci() {
		String url = dominioSite + "socieasy";
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * With user_id still "0" (no configuration loaded yet), the URL ends in "indoor/0".
	 */
	private void showTvIndoor() {
		String url = dominioSite + "indoor/" + user_id;
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * With an empty user_link, the URL is dominioSite itself.
	 */
	private void showMeuCardapio() {
		String url = dominioSite + user_link;
		try {
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * After confirmation, empties backup_produtos.txt and shuts the app down; declining changes
	 * nothing.
	 */
	private void corrigirprodutos() {
		if (showConfirmationDialog(
				"A correção irá examinar todos os produtos da plataforma e seu sistema para garantir que as informações estejam corretas. Se alguma imprecisão for encontrada, a correção será aplicada automaticamente, e o programa será fechado, abra novamente para atualizar as modificações.")) {
			// Truncates the file to zero bytes rather than deleting it, so the file still exists
			// afterwards.
			zeroStatusMainTextEmpty(File.separator + "backup_produtos.txt");
			closeApplication(primaryStage);
		}
	}

	/**
	 * Each cleared log is left with a single timestamped line rather than removed, so
	 * updateStatusTextArea still finds the file.
	 */
	private void limparlogrelatorio() {
		if (showConfirmationDialog("Você tem certeza de que deseja excluir todos os registros de Relatórios?")) {
			zeroStatusMainText(File.separator + "verify_login_status.log");
			zeroStatusMainText(File.separator + "sync_off_status.log");
			zeroStatusMainText(File.separator + "sync_detalhes_off_status.log");
			updateStatusTextArea();
		}
	}

	private void limparlogatualizacao() {
		if (showConfirmationDialog("Você tem certeza de que deseja apagar todos os registros de atualização?")) {
			zeroStatusMainText(File.separator + "sync_net_status.log");
			zeroStatusMainText(File.separator + "sync_detalhes_net_status.log");
			updateStatusTextArea();
		}
	}

	/**
	 * Deletes only the regular files directly inside folderPath; on an IOException the rest of the
	 * loop and the success alert are skipped and the trace is printed.
	 */
	private void resetapp() {
		if (showConfirmationDialog(
				"Deseja restaurar o aplicativo, excluindo todos os arquivos, com exceção da pasta de backup, para que você possa recuperar os dados?")) {
			try {
				Path dirPath = Paths.get(folderPath);
				if (Files.exists(dirPath) && Files.isDirectory(dirPath)) {
					// Only regular files are deleted; subfolders such as the backups stay
					try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dirPath)) {
						for (Path path : directoryStream) {
							// Directories, including the backups folder, are kept.
							if (Files.isRegularFile(path)) {
								Files.delete(path);
							}
						}
					}
				}
				// The success alert offers to close; "Não" leaves the app running without the
				// files that were just deleted.
				Alert alert = new Alert(AlertType.CONFIRMATION);
				alert.setTitle("Resetado  com êxito.");
				alert.setHeaderText("Por favor, encerre o aplicativo e o abra novamente.");
				Stage stagealert = (Stage) alert.getDialogPane().getScene().getWindow();
				stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
				ButtonType simButton = new ButtonType("Fechar", ButtonBar.ButtonData.YES);
				ButtonType naoButton = new ButtonType("Não", ButtonBar.ButtonData.NO);
				alert.getButtonTypes().setAll(simButton, naoButton);
				Optional<ButtonType> result = alert.showAndWait();
				if (result.isPresent() && result.get() == simButton) {
					closeApplication(primaryStage);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each editing dialog is created anew on every click and shown modally; the main window must
	 * be showing, and the call returns only after the dialog is closed.
	 */
	private void showOnItemDialog() {
		if (textArea.getScene().getWindow().isShowing()) {
			dialogoOnItem = new DialogoOnItem(folderPath, dominioSite);
			dialogoOnItem.initOwner(textArea.getScene().getWindow());
			dialogoOnItem.showAndWait();
			// The dialog is added after it has closed, since showAndWait blocks until then.
			openStages.add(dialogoOnItem);
		}
	}

	private void showNoItemDialog() {
		if (textArea.getScene().getWindow().isShowing()) {
			dialogoNoItem = new DialogoNoItem(folderPath, dominioSite);
			dialogoNoItem.initOwner(textArea.getScene().getWindow());
			dialogoNoItem.showAndWait();
			openStages.add(dialogoNoItem);
		}
	}

	private void showOfertaDialog() {
		if (textArea.getScene().getWindow().isShowing()) {
			dialogoOferta = new DialogoOferta(folderPath, dominioSite);
			dialogoOferta.initOwner(textArea.getScene().getWindow());
			dialogoOferta.showAndWait();
			openStages.add(dialogoOferta);
		}
	}

	private void showBackupDialog() {
		if (textArea.getScene().getWindow().isShowing()) {
			dialogoBackup = new DialogoBackup(folderPath, dominioSite);
			dialogoBackup.initOwner(textArea.getScene().getWindow());
			dialogoBackup.showAndWait();
			openStages.add(dialogoBackup);
		}
	}

	/**
	 * After the dialog closes, the configuration is reloaded; if it is still incomplete,
	 * loadConfigurationFromFileMain calls this method again, so the dialog reopens until the
	 * config file exists and both status files pass.
	 */
	private void showConfigurationDialog() {
		if (textArea.getScene().getWindow().isShowing()) {
			dialogoConfiguracao = new DialogoConfiguracao(folderPath, dominioSite);
			dialogoConfiguracao.initOwner(textArea.getScene().getWindow());
			dialogoConfiguracao.showAndWait();
			openStages.add(dialogoConfiguracao);
			loadConfigurationFromFileMain();
			updateStatusTextArea();
		}
	}

	private void showSobreDialog() {
		if (textArea.getScene().getWindow().isShowing()) {
			dialogoSobre = new DialogoSobre(version);
			dialogoSobre.initOwner(textArea.getScene().getWindow());
			dialogoSobre.showAndWait();
			openStages.add(dialogoSobre);
		}
	}

	/**
	 * The window's close button never closes it directly: the event is consumed and only "Sim"
	 * leads to closeApplication.
	 */
	private void setupCloseRequest(Stage stage) {
		stage.setOnCloseRequest(e -> {
			e.consume();
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle("Confirmação");
			alert.setHeaderText("Deseja realmente fechar a aplicação?");
			alert.setContentText("Certifique-se de que todas as tarefas foram concluídas.");
			Stage stagealert = (Stage) alert.getDialogPane().getScene().getWindow();
			stagealert.getIcons().add(new Image(getClass().getResourceAsStream("/img/logo.jpg")));
			ButtonType simButton = new ButtonType("Sim", ButtonBar.ButtonData.YES);
			ButtonType naoButton = new ButtonType("Não", ButtonBar.ButtonData.NO);
			alert.getButtonTypes().setAll(simButton, naoButton);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent() && result.get() == simButton) {
				closeApplication(stage);
			}
		});
	}

	/**
	 * Shuts everything down in order: stop the polling loop, wait, cancel the scheduled first
	 * round, cancel the status timer, interrupt the loop thread, close the dialogs and the main
	 * stage, then kill the JVM process.
	 */
	private void closeApplication(Stage stage) {
		shouldExecuteacao = false;
		try {
			// The polling loop checks shouldExecuteacao once per 5-second pass, so a 10-second
			// pause gives it time to see the cleared flag; the FX thread is blocked during this
			// wait.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			if (syncOffTaskFuture != null) {
				// syncOffTaskFuture only refers to the first scheduled round, so cancelling it
				// stops the first round if it is still pending.
				syncOffTaskFuture.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (statusUpdateTimer != null) {
				statusUpdateTimer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (executionThread != null) {
				executionThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Includes dialogs that were already closed; closing them again has no effect.
		for (Stage openStage : openStages) {
			openStage.close();
		}
		stage.close();

		// Force-kill the own process so no background task keeps the JVM alive
		try {
			// The runtime MXBean name has the form "pid@host", so the part before "@" is the
			// process id passed to the Windows taskkill command.
			String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
			String comando = "taskkill /F /PID " + pid;
			Process processo = Runtime.getRuntime().exec(comando);
			processo.waitFor();
			System.out.println("Aplicação encerrada com sucesso.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an undecorated splash made of the splash image and a version caption over a blue
	 * rounded rectangle; showAndWait blocks the caller until the 7-second PauseTransition hides
	 * the stage.
	 */
	private void showSplashScreen(Stage primaryStage) {
		Stage splashStage = new Stage();
		splashStage.initStyle(StageStyle.UNDECORATED);

		String splashImagePath = "/img/splash.jpg";

		Image splashImage = new Image(getClass().getResourceAsStream(splashImagePath));
		ImageView imageView = new ImageView(splashImage);

		Text splashText = new Text("catalogosync - Produtos Sincronizados " + version);
		splashText.setStyle("-fx-font-size: 24px; -fx-fill: #ffffff; -fx-font-weight: bold;");

		StackPane stackPane = new StackPane(splashText);
		stackPane.setPadding(new Insets(10, 10, 10, 10));

		double splashWidth = splashImage.getWidth();
		// The height adds the caption's height and 30 more pixels, covering the 10-pixel top and
		// bottom padding of the caption pane plus some spare room.
		double splashHeight = splashImage.getHeight() + splashText.getBoundsInLocal().getHeight() + 30;

		Rectangle backgroundRect = new Rectangle(splashWidth, splashHeight);
		backgroundRect.setFill(Color.rgb(52, 113, 189));
		backgroundRect.setArcWidth(20);
		backgroundRect.setArcHeight(20);
		VBox vbox = new VBox(imageView, new VBox(stackPane));
		vbox.setAlignment(Pos.CENTER);
		StackPane splashLayout = new StackPane(backgroundRect, vbox);

		// The layout is clipped with the same 20-pixel corner arcs so the image corners are
		// rounded as well.
		Rectangle clipRect = new Rectangle(splashWidth, splashHeight);
		clipRect.setArcWidth(20);
		clipRect.setArcHeight(20);
		splashLayout.setClip(clipRect);

		Scene splashScene = new Scene(splashLayout, splashWidth, splashHeight);
		splashScene.setFill(Color.TRANSPARENT);

		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

		// Centres the splash on the primary screen's visible area; for a 1920-pixel-wide area
		// starting at 0 and a 600-pixel splash, X = 0 + (1920 - 600) / 2 = 660.
		splashStage.setX(primaryScreenBounds.getMinX() + (primaryScreenBounds.getWidth() - splashWidth) / 2);
		splashStage.setY(primaryScreenBounds.getMinY() + (primaryScreenBounds.getHeight() - splashHeight) / 2);

		splashStage.setScene(splashScene);

		Duration splashDuration = Duration.seconds(7);
		PauseTransition splashPause = new PauseTransition(splashDuration);
		splashPause.setOnFinished(event -> splashStage.hide());
		splashPause.play();
		splashStage.showAndWait();

	}

	/**
	 * Prepares the data folder, resets the trigger files, rotates backups, writes a new zip backup
	 * and then loads the configuration, which may open the configuration dialog.
	 */
	private void inicializacao() {
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdir();
		}
		// Writing "0" means checkAndRunProcess finds a first line equal to "0" and opens no
		// progress dialog for these files.
		zeroStatusMain(UP_SYNCNET_STATUS_FILE_PATH);
		zeroStatusMain(UP_SYNCOFF_STATUS_FILE_PATH);
		// Hyphens replace the slashes and colons of a normal date format because those characters
		// are not allowed in Windows file names.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy 'às' HH-mm-ss");
		String backupFolder = "backups";
		String zipFileName = folderPath + File.separator + backupFolder + File.separator + "BACKUP Em "
				+ dateFormat.format(new Date()) + ".zip";
		File backupDir = new File(folderPath + File.separator + backupFolder);
		if (!backupDir.exists()) {
			backupDir.mkdir();
		}
		// Keep only the 10 most recent backups
		if (backupDir.exists() && backupDir.isDirectory()) {
			File[] files = backupDir.listFiles();
			// Sorts newest first by modification time, so index 10 onward are the oldest; with 13
			// files, the last 3 are deleted. This runs before the new zip is written.
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
			for (int i = 10; i < files.length; i++) {
				files[i].delete();
			}
		}
		// The backups folder is passed as the excluded folder so earlier zips, and the zip being
		// written, are not packed into the new backup.
		createZipBackup(folderPath, zipFileName, backupFolder);
		loadConfigurationFromFileMain();
	}

	/**
	 * PrintWriter creates or truncates the file, so the result is always an empty file; errors are
	 * only printed.
	 */
	private void zeroStatusMainTextEmpty(String fileName) {
		String filePath = folderPath + fileName;
		try (PrintWriter writer = new PrintWriter(filePath)) {
			writer.print("");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole file with "0" followed by a line separator; checkStatusString trims the
	 * line, so it still compares equal to "0".
	 */
	private void zeroStatusMain(String fileName) {
		String filePath = folderPath + fileName;
		try (PrintWriter writer = new PrintWriter(filePath)) {
			writer.println(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the log with one line such as "Em dd/MM/yyyy, às HH:mm:ss, Logs foram apagados com
	 * êxito." with the current date and time filled in.
	 */
	private void zeroStatusMainText(String fileName) {
		String filePath = folderPath + fileName;
		try (PrintWriter writer = new PrintWriter(filePath)) {
			writer.println(getCurrentDateTime() + "Logs foram apagados com êxito.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getCurrentDateTime() {
		LocalDateTime currentDateTime = LocalDateTime.now();
		// Quoted parts are literal text; the trailing ", " lets callers append a message straight
		// after the timestamp.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");
		return currentDateTime.format(formatter);
	}

	/**
	 * The configuration counts as ready when quatenex.ini exists and both the login and file
	 * status files pass checkStatusMain (missing, unreadable or not above 0). Otherwise the
	 * configuration dialog opens, and it calls back here when closed.
	 */
	private void loadConfigurationFromFileMain() {
		String configFilePath = folderPath + CONFIG_FILE_PATH;
		Path configFile = Paths.get(configFilePath);
		// When ready, three helper threads start; ProcessoInd and ProcessoLnk are expected to
		// write the id and link files read below, and the calling thread blocks until both count
		// down.
		if (Files.exists(configFile) && checkStatusMain(LOGIN_STATUS_FILE_PATH, 0)
				&& checkStatusMain(FILE_STATUS_FILE_PATH, 0)) {
			CountDownLatch latch = new CountDownLatch(1);
			ProcessoInd processoInd = new ProcessoInd(folderPath, dominioSite, latch);
			Thread thread = new Thread(processoInd);
			thread.start();
			CountDownLatch latchlink = new CountDownLatch(1);
			ProcessoLnk processoLnk = new ProcessoLnk(folderPath, dominioSite, latchlink);
			Thread threadlnk = new Thread(processoLnk);
			threadlnk.start();
			CountDownLatch latchean = new CountDownLatch(1);
			ProcessoEan processoEan = new ProcessoEan(folderPath, dominioSite, latchean);
			Thread threadean = new Thread(processoEan);
			threadean.start();
			try {
				// The id and link latches are awaited, since both files are read below. The EAN
				// thread keeps running, and this method does not wait for it.
				latch.await();
				latchlink.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A non-numeric or empty id file gives 0, stored as the string "0".
			user_id = String.valueOf(readCurrentValueFromFile(USER_ID_STATUS_FILE_PATH));
			user_link = readCurrentValueFromFileString(USER_LINK_STATUS_FILE_PATH);
			return;
		}
		showConfigurationDialog();
	}

	/**
	 * Starts the three background paths only after inicializacao, because they rely on the folder
	 * and the reset trigger files.
	 */
	private void segundoplano() {
		startStatusUpdateTimer();
		startExecutionThread();
		startScheduledSyncOffTasks();
	}

	private void startStatusUpdateTimer() {
		// A daemon timer does not keep the JVM alive by itself; the first refresh runs at once and
		// then one runs every 5 seconds at a fixed rate.
		statusUpdateTimer = new Timer(true);
		statusUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateStatusTextArea();
			}
		}, 0, 5000);
	}

	/**
	 * Maps each log file name to the title shown above the text area.
	 */
	enum LogFileType {
		VERIFY_LOGIN("verify_login_status.log", "Verificar Status de Login"),
		SYNC_OFF("sync_off_status.log", "Registros de Filtragem de Arquivos"),
		SYNC_DETALHES_OFF("sync_detalhes_off_status.log", "Registros de Detalhes de Filtragem de Arquivos"),
		SYNC_NET("sync_net_status.log", "Registros de Sincronização de Produtos"),
		SYNC_DETALHES_NET("sync_detalhes_net_status.log", "Registros de Detalhes de Sincronização de Produtos");

		private final String fileName;
		private final String label;

		LogFileType(String fileName, String label) {
			this.fileName = fileName;
			this.label = label;
		}

		/**
		 * Matches the bare file name, without a separator; an unknown name gives "Aguarde...".
		 */
		public static String getLabelFromFileName(String fileName) {
			for (LogFileType type : values()) {
				if (type.fileName.equals(fileName)) {
					return type.label;
				}
			}
			return "Aguarde...";
		}
	}

	/**
	 * Reads the file on the calling thread (the timer thread or the FX thread) and only updates
	 * the label and text area through Platform.runLater.
	 */
	private void updateStatusTextArea() {
		// The field is copied once so the label and the file read in this call refer to the same
		// log even if another thread changes it meanwhile.
		String logFileName = syncStatusFilePath;
		// Strips the separator, so "\sync_net_status.log" becomes "sync_net_status.log" and maps
		// to "Registros de Sincronização de Produtos".
		String labelText = LogFileType.getLabelFromFileName(logFileName.replace(File.separator, ""));
		Platform.runLater(() -> labeltitulo.setText(labelText));

		String filePath = folderPath + logFileName;
		File logFile = new File(filePath);

		// A missing log shows a waiting message instead of an error and leaves the label already
		// set.
		if (!logFile.exists()) {
			Platform.runLater(() -> {
				textArea.clear();
				textArea.setText("Iniciando processo de registro, aguarde um instante...");
			});
			return;
		}

		// Shows the log with the newest lines first
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			Deque<String> linesDeque = new ArrayDeque<>();
			String line;
			while ((line = reader.readLine()) != null) {
				linesDeque.addLast(line);
			}
			StringBuilder logText = new StringBuilder();
			while (!linesDeque.isEmpty()) {
				logText.append(linesDeque.removeLast()).append(System.lineSeparator());
			}
			// The text is built in reverse line order off the FX thread, so only the final string
			// is handed over.
			Platform.runLater(() -> {
				textArea.clear();
				textArea.setText(logText.toString());
			});
		} catch (IOException e) {
			e.printStackTrace();
			Platform.runLater(() -> {
				textArea.clear();
				textArea.setText("Erro ao ler o arquivo de registro.");
			});
		}
	}

	/**
	 * Polls every 5 seconds while shouldExecuteacao holds; each pass only queues checks on the FX
	 * thread, which open the dialogs themselves.
	 */
	private void startExecutionThread() {
		executionThread = new Thread(() -> {
			while (shouldExecuteacao) {
				try {
					if (shouldExecute) {

						// The net check is queued before the off check, so when both trigger files
						// are set the net progress dialog opens first.
						checkAndRunProcess(UP_SYNCNET_STATUS_FILE_PATH, "0", () -> {
							dialogoProgressNet();
							// Runs after the progress dialog has closed and switches the view back
							// to the filter log.
							syncStatusFilePath = File.separator + "sync_off_status.log";
						});

						checkAndRunProcess(UP_SYNCOFF_STATUS_FILE_PATH, "0", () -> {
							dialogoProgressOff();
							syncStatusFilePath = File.separator + "sync_off_status.log";
						});
					}

					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		// Daemon, so this loop alone does not keep the JVM running.
		executionThread.setDaemon(true);
		executionThread.start();
	}

	/**
	 * With statusValue "0", the runnable runs only when the trigger file's trimmed first line is
	 * something else, such as "1"; a missing, empty or unreadable file counts as "0".
	 */
	private void checkAndRunProcess(String statusFilePath, String statusValue, Runnable processRunnable) {
		Platform.runLater(() -> {
			// Runs on the FX thread because it reads window state. A process starts only when its
			// status file exists with a first line other than "0", the main window is showing, no
			// progress dialog is open (shouldExecute is false while one waits in showAndWait, and
			// the check queued beside it runs inside that wait) and none of the six editing
			// dialogs is open.
			if (shouldExecute && !checkStatusString(statusFilePath, statusValue) && textArea.getScene().getWindow().isShowing()
					&& (dialogoOferta == null || !dialogoOferta.getScene().getWindow().isShowing())
					&& (dialogoNoItem == null || !dialogoNoItem.getScene().getWindow().isShowing())
					&& (dialogoOnItem == null || !dialogoOnItem.getScene().getWindow().isShowing())
					&& (dialogoBackup == null || !dialogoBackup.getScene().getWindow().isShowing())
					&& (dialogoConfiguracao == null || !dialogoConfiguracao.getScene().getWindow().isShowing())
					&& (dialogoSobre == null || !dialogoSobre.getScene().getWindow().isShowing())) {
				// Cleared before and restored after the runnable, which blocks in showAndWait, so
				// checks queued meanwhile see false and do nothing.
				shouldExecute = false;
				processRunnable.run();
				shouldExecute = true;
			}
		});

	}

	/**
	 * Opens the net progress dialog only if none is showing, and first points the view at the net
	 * detail log so the timer shows its progress while it runs.
	 */
	private void dialogoProgressNet() {
		if (dialogoLoadNet == null || !dialogoLoadNet.getScene().getWindow().isShowing()) {
			syncStatusFilePath = File.separator + "sync_detalhes_net_status.log";
			dialogoLoadNet = new DialogoLoadNet(folderPath, dominioSite);
			dialogoLoadNet.initOwner(textArea.getScene().getWindow());
			// Blocks inside a nested event loop until the dialog closes; timer updates and queued
			// checks keep running during the wait.
			dialogoLoadNet.showAndWait();
			openStages.add(dialogoLoadNet);
		}
	}

	/**
	 * Same as dialogoProgressNet, but for the offline filter and its detail log.
	 */
	private void dialogoProgressOff() {
		if (dialogoLoadOff == null || !dialogoLoadOff.getScene().getWindow().isShowing()) {
			syncStatusFilePath = File.separator + "sync_detalhes_off_status.log";
			dialogoLoadOff = new DialogoLoadOff(folderPath, dominioSite);
			dialogoLoadOff.initOwner(textArea.getScene().getWindow());
			dialogoLoadOff.showAndWait();
			openStages.add(dialogoLoadOff);
		}
	}

	/**
	 * Each round runs ProcessoLog, ProcessoOff and ProcessoNET one after another, each followed by
	 * a 30-second pause, on the common fork-join pool; the single scheduler thread only starts
	 * rounds.
	 */
	private void startScheduledSyncOffTasks() {
		ScheduledExecutorService schedulerSyncOff = Executors.newScheduledThreadPool(1);
		List<Runnable> tasks = Arrays.asList(
				() -> runTaskWithExceptionHandling(() -> new ProcessoLog(folderPath, dominioSite).run()),
				() -> runTaskWithExceptionHandling(() -> new ProcessoOff(folderPath, dominioSite).run()),
				() -> runTaskWithExceptionHandling(() -> new ProcessoNET(folderPath, dominioSite).run()));
		// Runs the tasks one after another, then schedules the next round
		syncOffTask = () -> {
			CompletableFuture<Void> allOf = CompletableFuture.completedFuture(null);
			for (Runnable task : tasks) {
				// thenComposeAsync starts the next task only after the previous future completes,
				// so the three never overlap.
				allOf = allOf.thenComposeAsync(result -> CompletableFuture.runAsync(task));
			}
			// The next round is scheduled 30 minutes after this round finishes, so rounds are
			// spaced by 30 minutes plus the running time of all three tasks.
			allOf.thenRun(() -> schedulerSyncOff.schedule(syncOffTask, 30, TimeUnit.MINUTES));
		};
		// The first round starts one minute after launch, giving the startup steps time to finish.
		syncOffTaskFuture = schedulerSyncOff.schedule(syncOffTask, 1, TimeUnit.MINUTES);
	}

	/**
	 * An exception from the task is printed and swallowed, and the 30-second pause is then
	 * skipped, so the chain goes on to the next task.
	 */
	private void runTaskWithExceptionHandling(Runnable task) {
		try {
			task.run();
			Thread.sleep(30 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first line as-is, untrimmed, or "" when the file is missing, empty or
	 * unreadable.
	 */
	private String readCurrentValueFromFileString(String fileName) {
		String filePath = folderPath + fileName;
		File configFile = new File(filePath);
		if (configFile.exists() && configFile.isFile()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
				String line = reader.readLine();
				if (line != null) {
					return line;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * Returns the first line as an int, and 0 when the file is missing, empty, unreadable or not a
	 * plain integer; "12" gives 12, " 12" or "abc" gives 0.
	 */
	private int readCurrentValueFromFile(String fileName) {
		String filePath = folderPath + fileName;
		File configFile = new File(filePath);
		if (configFile.exists() && configFile.isFile()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
				String line = reader.readLine();
				if (line != null) {
					try {
						return Integer.parseInt(line);
					} catch (NumberFormatException e) {
					}
				}
			} catch (IOException e) {
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Returns true when the file is missing, empty, unreadable or when its trimmed first line
	 * equals expectedValue; only an existing file with a different first line gives false.
	 */
	private boolean checkStatusString(String fileName, String expectedValue) {
		String filePath = folderPath + fileName;
		File configFile = new File(filePath);
		if (!configFile.exists()) {
			return true;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
			String line = reader.readLine();
			if (line != null) {
				String trimmedLine = line.trim();
				return trimmedLine.equals(expectedValue);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns true when the file is missing, empty, unreadable, not a number, or holds a value not
	 * above maxValue. With maxValue 0, "0" or "-1" gives true and "1" gives false.
	 */
	private boolean checkStatusMain(String fileName, int maxValue) {
		String filePath = folderPath + fileName;
		File configFile = new File(filePath);
		if (!configFile.exists()) {
			return true;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
			String line = reader.readLine();
			if (line != null) {
				// Parses the line without trimming, so a value with surrounding spaces throws and
				// falls through to true.
				int value = Integer.parseInt(line);
				return value <= maxValue;
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Writes every file under sourceDirectory into one zip, skipping any folder named
	 * excludedFolder; an IOException leaves a partial zip and only prints the trace.
	 */
	private static void createZipBackup(String sourceDirectory, String zipFileName, String excludedFolder) {
		try (FileOutputStream fos = new FileOutputStream(zipFileName);
				ZipOutputStream zos = new ZipOutputStream(fos)) {
			// The zip holds quatenex.ini and its password, so only its owner may read it.
			File zipFile = new File(zipFileName);
			zipFile.setReadable(false, false);
			zipFile.setReadable(true, true);
			File sourceFolder = new File(sourceDirectory);
			// Entry names start with the source folder's own name, e.g.
			// "quatenex/quatenex.ini".
			addFolderToZip(sourceFolder, sourceFolder.getName(), zos, excludedFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the file into one zip entry in 1024-byte chunks; read returns -1 at end of file,
	 * which ends the loop.
	 */
	private static void addFileToZip(File file, String entryName, ZipOutputStream zos) throws IOException {
		try (FileInputStream fis = new FileInputStream(file)) {
			ZipEntry zipEntry = new ZipEntry(entryName);
			zos.putNextEntry(zipEntry);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				zos.write(buffer, 0, length);
			}
		}
		// The entry is closed after the input file, so the next putNextEntry starts a fresh entry.
		zos.closeEntry();
	}

	/**
	 * Returns true only when "Sim" is pressed; "Não" or closing the alert gives false.
	 */
	private boolean showConfirmationDialog(String msg) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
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

		} else {
			return false;
		}
	}

	/**
	 * Recurses into subfolders, building entry names with "/" as the separator as zip entries
	 * require.
	 */
	private static void addFolderToZip(File folder, String parentFolder, ZipOutputStream zos, String excludedFolder)
			throws IOException {
		for (File file : folder.listFiles()) {
			// The exclusion is by name at any depth, so a nested folder named like excludedFolder
			// is skipped too.
			if (file.isDirectory() && file.getName().equals(excludedFolder)) {
				continue;
			}
			if (file.isDirectory()) {
				addFolderToZip(file, parentFolder + "/" + file.getName(), zos, excludedFolder);
			} else {
				addFileToZip(file, parentFolder + "/" + file.getName(), zos);
			}
		}
	}
}
