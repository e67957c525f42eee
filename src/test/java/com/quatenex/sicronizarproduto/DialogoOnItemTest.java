/*
 * Drives the activation window with a UI robot. Activating a product removes its line from
 * produto_desativado.db, and each test checks what is left. A helper seeds that file in a fresh
 * folder, and products are activated by typed code, by list row, all at once, or from a file.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

/** Job 13: activating products, that is taking them out of produto_desativado.db. */
class DialogoOnItemTest {
    /**
     * A deactivated line that the import file below names in pipe-quoted form.
     */
    private static final String OLEO = "7890000000042;Oleo de soja;7,20";

    /**
     * Returns a new folder whose produto_desativado.db holds the given lines in order.
     */
    private Path desativados(String... linhas) throws Exception {
        Path pasta = Apoio.pasta();
        Apoio.escrever(pasta.resolve("produto_desativado.db"), linhas);
        return pasta;
    }

    @Test
    void ativarPorCodigoMantemAOrdem() throws Exception {
        Path pasta = desativados(Apoio.FEIJAO, Apoio.CAFE, Apoio.ARROZ);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOnItem(pasta.toString(), "http://localhost:1/"));

        Apoio.digitarCodigo(robot, "7890000000028");
        assertEquals(List.of(Apoio.FEIJAO, Apoio.ARROZ), Apoio.ler(pasta.resolve("produto_desativado.db")));
        ListView<?> lista = robot.lookup(".list-view").queryAs(ListView.class);
        // With the coffee gone, the first row is the rice, the last line still in the file.
        assertEquals(Apoio.ARROZ, ((DomNoItem) lista.getItems().get(0)).getCodigoProduto());
        Apoio.digitarCodigo(robot, "7890000000028");
        // A second activation of the same code finds nothing to remove and warns instead.
        assertEquals("Este produto já está Ativo.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        robot.interact(janela::close);
    }

    @Test
    void ativarPelaListaETodos() throws Exception {
        Path pasta = desativados(Apoio.FEIJAO, Apoio.CAFE, Apoio.ARROZ);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOnItem(pasta.toString(), "http://localhost:1/"));

        // The first row is the newest line
        Apoio.clicarNaLinha(robot, 0);
        Apoio.clicar(robot, "Sim");
        assertEquals(List.of(Apoio.FEIJAO, Apoio.CAFE), Apoio.ler(pasta.resolve("produto_desativado.db")));
        // The caption holds a line break, so the text passed to the robot includes it.
        Apoio.clicar(robot, "Ativar\nTodos", "Sim");
        assertEquals(List.of(), Apoio.ler(pasta.resolve("produto_desativado.db")));
        robot.interact(janela::close);
    }

    @Test
    void ativarDeArquivo() throws Exception {
        Path pasta = desativados(Apoio.FEIJAO, Apoio.ARROZ, Apoio.CAFE, OLEO);
        Path arquivo = pasta.resolve("ativar.txt");
        Apoio.escrever(arquivo, Apoio.CABECALHO, Apoio.ARROZ_LARGURA_FIXA, "\"7890000000042\"|\"Oleo de soja\"|\"7,20\"",
                Apoio.SAL_CURTO);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOnItem(pasta.toString(), "http://localhost:1/"));

        Apoio.importar(robot, "Ativar Produtos de Arquivo", "Ativar Produtos de Arquivo", arquivo);
        Apoio.esperar(10, () -> Apoio.janela("Ativar Produtos de Arquivo") == null);

        // Rice and oil are removed, salt is not in the file and is ignored, and bean and coffee
        // keep their order.
        assertEquals(List.of(Apoio.FEIJAO, Apoio.CAFE), Apoio.ler(pasta.resolve("produto_desativado.db")));
        robot.interact(janela::close);
    }

    @Test
    void cancelarParaAAtivacao() throws Exception {
        Path pasta = Apoio.pasta();
        Path arquivo = Apoio.arquivoLongo(pasta, 200);
        // The same 200-line file serves as both the deactivated list and the import, so every
        // import line has an entry to remove and the cancel must stop partway.
        Files.copy(arquivo, pasta.resolve("produto_desativado.db"));
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOnItem(pasta.toString(), "http://localhost:1/"));

        Stage ativar = Apoio.importar(robot, "Ativar Produtos de Arquivo", "Ativar Produtos de Arquivo", arquivo);
        Apoio.cancelarImportacao(robot, ativar, pasta.resolve("produto_desativado.db"));
        robot.interact(ativar::close);
        robot.interact(janela::close);
    }
}
