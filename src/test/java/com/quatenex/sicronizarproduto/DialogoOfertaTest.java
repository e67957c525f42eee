/*
 * Drives the offers window with a UI robot and checks produto_em_oferta.db and
 * produto_desativado.db after each action. Products are added by barcode, with prompts for
 * duplicates, unknown codes and deactivated products. They are removed by list row or all at once,
 * and imported from a file in a window that closes itself when done. The last test points the
 * window at a folder that does not exist, where lookups find nothing and the import reports
 * failure.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

/** Job 12: the offers, by barcode and from a file (produto_em_oferta.db, produto_desativado.db). */
class DialogoOfertaTest {

    @Test
    void adicionarPorCodigoRemoverELimpar() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Path ofertas = pasta.resolve("produto_em_oferta.db");
        Path desativados = pasta.resolve("produto_desativado.db");
        // Coffee starts deactivated, so adding it must offer to reactivate it.
        Apoio.escrever(desativados, Apoio.CAFE);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOferta(pasta.toString(), "http://localhost:1/"));

        // The fixed-width code without its leading zeros
        Apoio.digitarCodigo(robot, "7891234567");
        assertEquals(List.of(Apoio.ARROZ), Apoio.ler(ofertas));
        // A line cut short after the name is still a product
        Apoio.digitarCodigo(robot, "7891234598");
        assertEquals(List.of(Apoio.ARROZ, Apoio.SAL), Apoio.ler(ofertas));
        Apoio.digitarCodigo(robot, "7890000000028");
        assertEquals("Este produto encontra-se atualmente desativado. Deseja ativá-lo?", Apoio.alerta(robot));
        Apoio.clicar(robot, "Sim");
        // Accepting the prompt both appends the coffee to the offers and removes it from
        // produto_desativado.db, which ends empty.
        assertEquals(List.of(Apoio.ARROZ, Apoio.SAL, Apoio.CAFE), Apoio.ler(ofertas));
        assertEquals(List.of(), Apoio.ler(desativados));
        // Typing the rice code again is refused because rice is already in the offers file.
        Apoio.digitarCodigo(robot, "7891234567");
        assertEquals("Este produto já foi adicionado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        Apoio.digitarCodigo(robot, "123");
        assertEquals("Produto não encontrado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");

        // Newest first: the first row is the coffee
        ListView<?> lista = robot.lookup(".list-view").queryAs(ListView.class);
        assertEquals(Apoio.CAFE, ((DomOfertaItem) lista.getItems().get(0)).getNomeProduto());
        // Since row 0 is the coffee, added last, clicking it and confirming removes the coffee and
        // leaves rice and salt.
        Apoio.clicarNaLinha(robot, 0);
        Apoio.clicar(robot, "Sim");
        assertEquals(List.of(Apoio.ARROZ, Apoio.SAL), Apoio.ler(ofertas));
        // The button caption and the confirmation are clicked in one call, and clearing leaves the
        // offers file empty.
        Apoio.clicar(robot, "Limpar", "Sim");
        assertEquals(List.of(), Apoio.ler(ofertas));
        robot.interact(janela::close);
    }

    @Test
    void importarDeArquivoTiraDosDesativados() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Path ofertas = pasta.resolve("produto_em_oferta.db");
        Path desativados = pasta.resolve("produto_desativado.db");
        Apoio.escrever(ofertas, Apoio.FEIJAO);
        // The coffee is among the file's lines but the oil is not, so the oil must stay
        // deactivated after the import.
        Apoio.escrever(desativados, Apoio.CAFE, "7890000000042;Oleo de soja;7,20");
        Path arquivo = pasta.resolve("importar.txt");
        // Header, already on offer, blank: all skipped
        Apoio.escrever(arquivo, Apoio.CABECALHO, "\"7890000000028\"|\"Cafe torrado\"|\"12,90\"", Apoio.ARROZ_LARGURA_FIXA,
                Apoio.FEIJAO, "", Apoio.SAL_CURTO);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOferta(pasta.toString(), "http://localhost:1/"));

        // The first text is the button caption and the second the title of the window it opens,
        // each as shown on screen.
        Apoio.importar(robot, "Importar Proutos de Arquivo", "Importar Produtos de Arquivo", arquivo);
        Apoio.esperar(10, () -> Apoio.janela("Importar Produtos de Arquivo") == null);

        // The bean stays first without a duplicate, and coffee, rice and salt follow in file
        // order.
        assertEquals(List.of(Apoio.FEIJAO, Apoio.CAFE, Apoio.ARROZ, Apoio.SAL), Apoio.ler(ofertas));
        assertEquals(List.of("7890000000042;Oleo de soja;7,20"), Apoio.ler(desativados));
        ListView<?> lista = robot.lookup(".list-view").queryAs(ListView.class);
        // read again once the wait for the import window has unwound
        Apoio.esperar(5, () -> lista.getItems().size() == 4);
        robot.interact(janela::close);
    }

    @Test
    void cancelarParaAImportacao() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Path arquivo = Apoio.arquivoLongo(pasta, 200);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOferta(pasta.toString(), "http://localhost:1/"));

        Stage importar = Apoio.importar(robot, "Importar Proutos de Arquivo", "Importar Produtos de Arquivo", arquivo);
        // The cancel is checked against produto_em_oferta.db, the file this window writes.
        Apoio.cancelarImportacao(robot, importar, pasta.resolve("produto_em_oferta.db"));
        robot.interact(importar::close);
        robot.interact(janela::close);
    }

    @Test
    void semPastaDeDadosNaoEncontraNemGrava() throws Exception {
        Path pasta = Apoio.pasta();
        Path arquivo = pasta.resolve("importar.txt");
        Apoio.escrever(arquivo, Apoio.FEIJAO);
        Path sumida = pasta.resolve("sumida");
        FxRobot robot = Apoio.robot();
        // The folder passed is a subfolder that was never created.
        Stage janela = Apoio.abrir(() -> new DialogoOferta(sumida.toString(), "http://localhost:1/"));

        Apoio.digitarCodigo(robot, "7890000000011");
        // Without the folder, even the bean code that the other tests find is reported as not
        // found.
        assertEquals("Produto não encontrado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        Stage importar = Apoio.importar(robot, "Importar Proutos de Arquivo", "Importar Produtos de Arquivo", arquivo);
        assertEquals("Não foi possível importar os produtos do arquivo.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        // On failure the import window is left open after the alert.
        assertTrue(importar.isShowing());
        robot.interact(importar::close);
        robot.interact(janela::close);
    }
}
