package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * What the tests share: the stand-in site of stubs/ on a free localhost port, data folders laid
 * out as the program keeps them, and the FX robot.
 */
final class Apoio {
    static final String EMAIL = "loja@exemplo.com";
    static final String SENHA = "segredo";
    /** Fixed width: 13-character code, 20-character name, 10-digit price. */
    static final String ARROZ_LARGURA_FIXA = "0007891234567Arroz tipo 1        0000001990";
    static final String ARROZ = "7891234567;Arroz tipo 1;1990,";
    static final String FEIJAO = "7890000000011;Feijao preto;8,50";
    static final String CAFE = "7890000000028;Cafe torrado;12,90";
    /** A header of the fixed-width layout: no digits in its code or price, so not a product. */
    static final String CABECALHO = "CODIGO       DESCRICAO           PRECO     ";
    /** A fixed-width line cut short after the name. */
    static final String SAL_CURTO = "0007891234598Sal";
    static final String SAL = "7891234598;Sal";
    /**
     * The program's own data folder. On Linux its Windows path is a plain folder name, so it lies in
     * the working directory of the tests (target/), beside navegador.log and taskkill.log.
     */
    static final Path DADOS = Paths.get("C:\\easymenuonline");
    static final Path NAVEGADOR = Paths.get("navegador.log");
    static final Path TASKKILL = Paths.get("taskkill.log");

    private Apoio() {
    }

    /** The stand-in site, with its catalogue and offers as it keeps them. */
    static final class Site {
        final String endereco;
        final Map<String, String> produtos;
        final Map<String, String> ofertas;

        Site(String endereco, Map<String, String> produtos, Map<String, String> ofertas) {
            this.endereco = endereco;
            this.produtos = produtos;
            this.ofertas = ofertas;
        }
    }

    @SuppressWarnings("unchecked")
    static Site site(String versao) throws Exception {
        int porta;
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        // stubs/ is a test source folder of its own, in the unnamed package
        Class<?> classe = Class.forName("CatalogoSite");
        Object site = classe.getConstructor(String.class, String.class, String.class).newInstance(EMAIL, SENHA, versao);
        classe.getMethod("iniciar", int.class).invoke(site, porta);
        return new Site("http://localhost:" + porta + "/", (Map<String, String>) classe.getField("produtos").get(site),
                (Map<String, String>) classe.getField("ofertas").get(site));
    }

    static Path pasta() throws IOException {
        return Files.createTempDirectory("dados");
    }

    /** Empties the program's data folder and the logs of the rundll32 and taskkill stand-ins. */
    static void limparDados() throws IOException {
        if (Files.exists(DADOS)) {
            try (Stream<Path> caminhos = Files.walk(DADOS)) {
                for (Path caminho : (Iterable<Path>) caminhos.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(caminho);
                }
            }
        }
        Files.createDirectories(DADOS);
        Files.deleteIfExists(NAVEGADOR);
        Files.deleteIfExists(TASKKILL);
    }

    /**
     * Starts the program as Main does, against the given site. start() returns, with its stage, only
     * after the splash, the version check and, when it opens, the settings window.
     */
    static Future<Stage> iniciarPrograma(Site site) {
        System.setProperty("dominioSite", site.endereco);
        ApplicationEasy programa = new ApplicationEasy();
        return WaitForAsyncUtils.asyncFx(() -> {
            Stage palco = new Stage();
            programa.start(palco);
            return palco;
        });
    }

    /** Waits until taskkill was asked to end this very process. */
    static void esperarEncerramento() throws Exception {
        esperar(40, () -> !ler(TASKKILL).isEmpty());
        assertEquals(List.of("/F /PID " + ProcessHandle.current().pid()), ler(TASKKILL));
    }

    static void escrever(Path arquivo, String... linhas) throws IOException {
        Files.write(arquivo, Arrays.asList(linhas));
    }

    static List<String> ler(Path arquivo) throws IOException {
        return Files.exists(arquivo) ? Files.readAllLines(arquivo) : List.of();
    }

    /** quatenex.ini as the settings window writes it. */
    static void configurar(Path pasta, String senha, Path dados) throws IOException {
        escrever(pasta.resolve("quatenex.ini"), "Endereço de Email: " + EMAIL, "Senha: " + senha,
                "Arquivo de Dados: " + dados);
    }

    /** A data folder whose quatenex.ini points at a price file in the three shapes. */
    static Path pastaComPrecos() throws IOException {
        Path pasta = pasta();
        Path precos = pasta.resolve("precos.txt");
        escrever(precos, CABECALHO, FEIJAO, "\"7890000000028\"|\"Cafe torrado\"|\"12,90\"", ARROZ_LARGURA_FIXA, SAL_CURTO);
        configurar(pasta, SENHA, precos);
        return pasta;
    }

    static void esperar(int segundos, Callable<Boolean> condicao) throws TimeoutException {
        WaitForAsyncUtils.waitFor(segundos, TimeUnit.SECONDS, condicao);
    }

    static FxRobot robot() throws TimeoutException {
        FxToolkit.registerPrimaryStage();
        return new FxRobot();
    }

    /** Builds a window on the FX thread and shows it. */
    static <T extends Stage> T abrir(Supplier<T> criar) throws Exception {
        T janela = WaitForAsyncUtils.asyncFx(criar::get).get();
        WaitForAsyncUtils.asyncFx(janela::show).get();
        return janela;
    }

    /** The showing window with that title, or null. */
    static Stage janela(String titulo) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && titulo.equals(((Stage) w).getTitle()))
                .findFirst().orElse(null)).get();
    }

    /**
     * Clicks the controls with these texts one after another, each once it is on screen (a window's
     * buttons appear only with its first layout).
     */
    static void clicar(FxRobot robot, String... textos) throws TimeoutException {
        for (String texto : textos) {
            // Visible as clickOn sees it: laid out inside a showing window
            esperar(10, () -> robot.lookup(texto).match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
            robot.clickOn(texto);
        }
    }

    /** Types a barcode into the window's field and presses Enter. */
    static void digitarCodigo(FxRobot robot, String codigo) {
        TextField campo = robot.lookup(".text-field").queryAs(TextField.class);
        robot.interact(campo::clear);
        // Enter goes through the window's scene, as the typed text does
        robot.clickOn(campo).write(codigo + "\n");
    }

    /** Clicks the button of the list's row with that index, once the row is laid out. */
    static void clicarNaLinha(FxRobot robot, int indice) throws Exception {
        Callable<Optional<ListCell>> linha = () -> robot.lookup(".list-cell").queryAllAs(ListCell.class).stream()
                .filter(celula -> celula.getIndex() == indice && !celula.isEmpty()).findFirst();
        esperar(10, () -> linha.call().isPresent());
        robot.clickOn(robot.from(linha.call().get()).lookup(".button").queryAs(Node.class));
    }

    static boolean temTexto(FxRobot robot, String trecho) {
        return robot.lookup(".label").queryAllAs(Label.class).stream()
                .anyMatch(rotulo -> rotulo.getText() != null && rotulo.getText().contains(trecho));
    }

    /** The text of the alert on screen, its content or else its header. */
    static String alerta(FxRobot robot) throws TimeoutException {
        esperar(10, () -> robot.lookup(".dialog-pane .button").tryQuery().isPresent());
        DialogPane painel = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        String texto = painel.getContentText();
        return texto == null || texto.isEmpty() ? painel.getHeaderText() : texto;
    }

    /**
     * Opens the "de Arquivo" window with its parent's button, hands it the file and confirms.
     */
    static Stage importar(FxRobot robot, String botao, String titulo, Path arquivo) throws Exception {
        clicar(robot, botao);
        Stage janela = janela(titulo);
        escolherArquivo(janela, arquivo);
        clicar(robot, "Sim");
        return janela;
    }

    /** A price file of that many lines, whose import takes 50 ms a line. */
    static Path arquivoLongo(Path pasta, int linhas) throws IOException {
        String[] produtos = new String[linhas];
        for (int i = 0; i < linhas; i++) {
            produtos[i] = (7890000100000L + i) + ";Produto " + i + ";1,00";
        }
        Path arquivo = pasta.resolve("longo.txt");
        escrever(arquivo, produtos);
        return arquivo;
    }

    /**
     * Presses Cancelar on the progress alert of a file import a second after it began, and checks
     * that the file it writes then stays as it is, the window open.
     */
    static void cancelarImportacao(FxRobot robot, Stage janela, Path gravado) throws Exception {
        Thread.sleep(1000);
        clicar(robot, "Cancelar");
        Thread.sleep(500);
        List<String> aoCancelar = ler(gravado);
        Thread.sleep(1500);
        assertEquals(aoCancelar, ler(gravado));
        assertTrue(janela.isShowing());
    }

    /**
     * Monocle has no file chooser (it throws UnsupportedOperationException), so the test hands the
     * window the file that the user would pick there, as its chooser does.
     */
    static void escolherArquivo(Stage janela, Path arquivo) {
        Platform.runLater(() -> {
            try {
                Method escolhido = janela.getClass().getDeclaredMethod("updateSelectedFilePath", String.class);
                escolhido.setAccessible(true);
                escolhido.invoke(janela, arquivo.toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        WaitForAsyncUtils.waitForFxEvents();
    }
}
