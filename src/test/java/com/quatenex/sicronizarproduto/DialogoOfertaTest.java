package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        Apoio.escrever(desativados, Apoio.CAFE);
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOferta(pasta.toString(), "http://localhost:1/"));

        // The fixed-width code without its leading zeros
        Apoio.digitarCodigo(robot, "7891234567");
        assertEquals(List.of(Apoio.ARROZ), Apoio.ler(ofertas));
        Apoio.digitarCodigo(robot, "7890000000028");
        assertEquals("Este produto encontra-se atualmente desativado. Deseja ativá-lo?", Apoio.alerta(robot));
        Apoio.clicar(robot, "Sim");
        assertEquals(List.of(Apoio.ARROZ, Apoio.CAFE), Apoio.ler(ofertas));
        assertEquals(List.of(), Apoio.ler(desativados));
        Apoio.digitarCodigo(robot, "7891234567");
        assertEquals("Este produto já foi adicionado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        Apoio.digitarCodigo(robot, "123");
        assertEquals("Produto não encontrado.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");

        // Newest first: the first row is the coffee
        ListView<?> lista = robot.lookup(".list-view").queryAs(ListView.class);
        assertEquals(Apoio.CAFE, ((DomOfertaItem) lista.getItems().get(0)).getNomeProduto());
        Apoio.clicarNaLinha(robot, 0);
        Apoio.clicar(robot, "Sim");
        assertEquals(List.of(Apoio.ARROZ), Apoio.ler(ofertas));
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
        Apoio.escrever(desativados, Apoio.CAFE, "7890000000042;Oleo de soja;7,20");
        Path arquivo = pasta.resolve("importar.txt");
        // Already on offer, blank: both skipped
        Apoio.escrever(arquivo, "\"7890000000028\"|\"Cafe torrado\"|\"12,90\"", Apoio.ARROZ_LARGURA_FIXA, Apoio.FEIJAO, "");
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoOferta(pasta.toString(), "http://localhost:1/"));

        Apoio.clicar(robot, "Importar Proutos de Arquivo");
        Apoio.escolherArquivo(Apoio.janela("Importar Produtos de Arquivo"), arquivo);
        Apoio.clicar(robot, "Sim");
        Apoio.esperar(10, () -> Apoio.janela("Importar Produtos de Arquivo") == null);

        assertEquals(List.of(Apoio.FEIJAO, Apoio.CAFE, Apoio.ARROZ), Apoio.ler(ofertas));
        assertEquals(List.of("7890000000042;Oleo de soja;7,20"), Apoio.ler(desativados));
        ListView<?> lista = robot.lookup(".list-view").queryAs(ListView.class);
        assertEquals(3, lista.getItems().size());
        robot.interact(janela::close);
    }
}
