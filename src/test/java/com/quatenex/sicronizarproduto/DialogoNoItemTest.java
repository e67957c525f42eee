/*
 * Drives the deactivation window with a UI robot against a fresh folder seeded with prices. After
 * each action it checks the two files the window changes: produto_desativado.db gains lines and
 * produto_em_oferta.db loses them. Products are deactivated by typed code, all at once, or from a
 * file. Each test closes its windows through robot.interact, so the close runs on the FX thread.
 * The asserted lists fix the order in which lines are appended.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import javafx.stage.Stage;

/** Job 14: deactivating products, which also takes them out of the offers. */
class DialogoNoItemTest {

    @Test
    void desativarPorCodigoTiraDaOferta() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Path desativados = pasta.resolve("produto_desativado.db");
        Path ofertas = pasta.resolve("produto_em_oferta.db");
        // Bean and coffee both start on offer, so deactivating the bean must ask first and then
        // leave only the coffee in the offers.
        Apoio.escrever(ofertas, Apoio.FEIJAO, Apoio.CAFE);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoNoItem(pasta.toString(), "http://localhost:1/"));

        Apoio.digitarCodigo(robot, "7890000000011");
        assertEquals("Este produto encontra-se atualmente em Oferta. Deseja desativar?", Apoio.alerta(robot));
        Apoio.clicar(robot, "Sim");
        assertEquals(List.of(Apoio.FEIJAO), Apoio.ler(desativados));
        assertEquals(List.of(Apoio.CAFE), Apoio.ler(ofertas));
        // The short code matches the fixed-width rice line. No prompt appears because rice is not
        // on offer, and rice is appended after the bean.
        Apoio.digitarCodigo(robot, "7891234567");
        assertEquals(List.of(Apoio.FEIJAO, Apoio.ARROZ), Apoio.ler(desativados));
        Apoio.digitarCodigo(robot, "7890000000011");
        assertEquals("Este produto já foi desativado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        Apoio.digitarCodigo(robot, "123");
        assertEquals("Produto não encontrado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        robot.interact(janela::close);
    }

    @Test
    void desativarTodosEsvaziaAsOfertas() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Apoio.escrever(pasta.resolve("produto_em_oferta.db"), Apoio.CAFE);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoNoItem(pasta.toString(), "http://localhost:1/"));

        Apoio.clicar(robot, "Desativar Todos", "Sim");
        Path desativados = pasta.resolve("produto_desativado.db");
        // All four priced products end up deactivated in this order, and the coffee is removed
        // from the offers.
        assertEquals(List.of(Apoio.FEIJAO, Apoio.CAFE, Apoio.ARROZ, Apoio.SAL), Apoio.ler(desativados));
        assertEquals(List.of(), Apoio.ler(pasta.resolve("produto_em_oferta.db")));
        // The coffee, once on offer, comes back and goes again: the offers stay empty
        Apoio.clicarNaLinha(robot, 2);
        Apoio.clicar(robot, "Sim");
        Apoio.digitarCodigo(robot, "7890000000028");
        // Row 2 holds the coffee here. Taken out through the list and deactivated again by code,
        // it moves to the end while the other three keep their order.
        assertEquals(List.of(Apoio.FEIJAO, Apoio.ARROZ, Apoio.SAL, Apoio.CAFE), Apoio.ler(desativados));
        assertEquals(List.of(), Apoio.ler(pasta.resolve("produto_em_oferta.db")));
        robot.interact(janela::close);
    }

    @Test
    void desativarDeArquivo() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Path desativados = pasta.resolve("produto_desativado.db");
        Path ofertas = pasta.resolve("produto_em_oferta.db");
        Apoio.escrever(desativados, Apoio.FEIJAO);
        Apoio.escrever(ofertas, Apoio.CAFE, Apoio.ARROZ);
        Path arquivo = pasta.resolve("desativar.txt");
        // The file mixes a header, a pipe-quoted line, a fixed-width line, the already deactivated
        // bean and a line cut short. The bean is not duplicated, and coffee and rice both leave
        // the offers.
        Apoio.escrever(arquivo, Apoio.CABECALHO, "\"7890000000028\"|\"Cafe torrado\"|\"12,90\"", Apoio.ARROZ_LARGURA_FIXA,
                Apoio.FEIJAO, Apoio.SAL_CURTO);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoNoItem(pasta.toString(), "http://localhost:1/"));

        Apoio.importar(robot, "Desativar Produtos de Arquivo", "Desativar Produtos de Arquivo", arquivo);
        // The import window closes itself when it finishes, so its disappearance within the wait
        // limit is the signal that the files are final.
        Apoio.esperar(10, () -> Apoio.janela("Desativar Produtos de Arquivo") == null);

        assertEquals(List.of(Apoio.FEIJAO, Apoio.CAFE, Apoio.ARROZ, Apoio.SAL), Apoio.ler(desativados));
        assertEquals(List.of(), Apoio.ler(ofertas));
        robot.interact(janela::close);
    }

    @Test
    void desativarDeArquivoCanceladoOuSemPasta() throws Exception {
        Path pasta = Apoio.pastaComPrecos();
        Path arquivo = Apoio.arquivoLongo(pasta, 200);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoNoItem(pasta.toString(), "http://localhost:1/"));
        Stage desativar = Apoio.importar(robot, "Desativar Produtos de Arquivo", "Desativar Produtos de Arquivo", arquivo);
        // The cancel, halfway through the 200-line file, is checked against produto_desativado.db,
        // the file this window writes.
        Apoio.cancelarImportacao(robot, desativar, pasta.resolve("produto_desativado.db"));
        robot.interact(desativar::close);
        robot.interact(janela::close);

        // Without the data folder nothing can be saved, and the window says so
        Stage semPasta = Apoio.abrir(() -> new DialogoNoItem(pasta.resolve("sumida").toString(), "http://localhost:1/"));
        desativar = Apoio.importar(robot, "Desativar Produtos de Arquivo", "Desativar Produtos de Arquivo", arquivo);
        assertEquals("Não foi possível desativar os produtos do arquivo.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        // After the failure alert the import window stays open, unlike the successful run, where
        // it closes itself.
        assertTrue(desativar.isShowing());
        robot.interact(desativar::close);
        robot.interact(semPasta::close);
    }
}
