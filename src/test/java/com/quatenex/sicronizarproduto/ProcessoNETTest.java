/*
 * Runs ProcessoNET once against a local site and checks the site's product and offer maps and the
 * files left in the folder. Each test builds its own folder and site, which lets the class run its
 * tests concurrently. The queue sync_produtos.txt holds lines prefixed NEW, UPDATE or DELETE. The
 * upload empties it after a successful round, keeps it after a failed login, and does nothing
 * while the filter's progress file shows a value other than 0.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/** Job 7: the upload of the queue, the offers and the empty categories to the site. */
@Execution(ExecutionMode.CONCURRENT)
class ProcessoNETTest {

    /**
     * Returns a configured folder whose queue file holds the given lines. The price file path is
     * set but not written here.
     */
    private Path pastaComFila(String senha, String... fila) throws Exception {
        Path pasta = Apoio.pasta();
        Apoio.configurar(pasta, senha, pasta.resolve("precos.txt"));
        Apoio.escrever(pasta.resolve("sync_produtos.txt"), fila);
        return pasta;
    }

    @Test
    void filaOfertasECategoriasVaoAoSite() throws Exception {
        Apoio.Site site = Apoio.site("2.6.0");
        site.produtos.put("7890000000011", "7890000000011;Feijao preto;8,50");
        site.produtos.put("7890000000028", "7890000000028;Cafe torrado;12,90");
        site.produtos.put("7890000000035", "7890000000035;Acucar cristal;4,99");
        site.produtos.put("7890000000073", "7890000000073;Vinagre;2,50");
        // The folder does not list this offer, and it is gone after the run, so the site's offers
        // end up matching produto_em_oferta.db.
        site.ofertas.put("7890000000099", "7890000000099;Fora da lista;1,00");
        Path pasta = pastaComFila(Apoio.SENHA,
                "DELETE:7890000000073;Vinagre;2,50",
                // the site answers "true:1" (another name): deleted and sent again
                "NEW:7890000000035;Acucar refinado;4,99",
                // "true:2" (same name): sent as an update
                "NEW:7890000000011;Feijao preto;9,00",
                // "true:0": a new product
                "NEW:" + Apoio.ARROZ,
                "UPDATE:7890000000028;Cafe torrado;13,90",
                // a blank line is an unknown action and is dropped
                "");
        Apoio.escrever(pasta.resolve("produto_em_oferta.db"), "7890000000011;Feijao preto;7,99");

        new ProcessoNET(pasta.toString(), site.endereco).run();

        // The vinegar is deleted, the sugar carries its new name, bean and coffee get their new
        // prices and the rice is added. The keys are the barcodes.
        assertEquals(Map.of(
                "7890000000011", "7890000000011;Feijao preto;9,00",
                "7890000000028", "7890000000028;Cafe torrado;13,90",
                "7890000000035", "7890000000035;Acucar refinado;4,99",
                "7891234567", Apoio.ARROZ), site.produtos);
        assertEquals(Map.of("7890000000011", "7890000000011;Feijao preto;7,99"), site.ofertas);
        // Every queue line, including the dropped blank one, is gone once the round succeeds.
        assertEquals(List.of(), Apoio.ler(pasta.resolve("sync_produtos.txt")));
        assertEquals(List.of("0"), Apoio.ler(pasta.resolve("up_sync_net_status.log")));
        String detalhes = String.join("\n", Apoio.ler(pasta.resolve("sync_detalhes_net_status.log")));
        assertTrue(detalhes.contains("REMOVIDO(7890000000073;Vinagre;2,50)."), detalhes);
        assertTrue(detalhes.contains("REMOVIDO(7890000000035;Acucar refinado;4,99)."), detalhes);
        assertTrue(detalhes.contains("ATUALIZAÇÃO(7890000000011;Feijao preto;9,00)."), detalhes);
        assertTrue(detalhes.contains("CADASTRO(" + Apoio.ARROZ + ")."), detalhes);
        assertTrue(detalhes.contains("OFERTA(7890000000011;Feijao preto;7,99)."), detalhes);
        List<String> registro = Apoio.ler(pasta.resolve("sync_net_status.log"));
        // The round log has three lines, the first of them the success message of the check.
        assertEquals(3, registro.size());
        assertTrue(registro.get(0).endsWith("a VERIFICAÇÃO foi concluída com êxito."), registro.get(0));
    }

    @Test
    void loginErradoNaoEnviaNada() throws Exception {
        Apoio.Site site = Apoio.site("2.6.0");
        Path pasta = pastaComFila("errada", "NEW:7890000000042;Oleo de soja;7,20");
        Apoio.escrever(pasta.resolve("produto_em_oferta.db"), "7890000000042;Oleo de soja;6,99");

        new ProcessoNET(pasta.toString(), site.endereco).run();

        // With the wrong password, neither the queued product nor the offer in
        // produto_em_oferta.db reaches the site.
        assertTrue(site.produtos.isEmpty());
        assertTrue(site.ofertas.isEmpty());
        // The unsent line waits in the queue for a later round
        assertEquals(List.of("NEW:7890000000042;Oleo de soja;7,20"), Apoio.ler(pasta.resolve("sync_produtos.txt")));
        // The status ends at 0 even though nothing was sent.
        assertEquals(List.of("0"), Apoio.ler(pasta.resolve("up_sync_net_status.log")));
    }

    @Test
    void esperaOFiltroTerminar() throws Exception {
        Apoio.Site site = Apoio.site("2.6.0");
        Path pasta = pastaComFila(Apoio.SENHA, "NEW:" + Apoio.ARROZ);
        // A filter progress value other than 0 in up_sync_off_status.log keeps the upload from
        // starting.
        Apoio.escrever(pasta.resolve("up_sync_off_status.log"), "7:3");

        new ProcessoNET(pasta.toString(), site.endereco).run();

        assertTrue(site.produtos.isEmpty());
        assertEquals(List.of("NEW:" + Apoio.ARROZ), Apoio.ler(pasta.resolve("sync_produtos.txt")));
        // The upload's own status file is never created, showing the round did not begin its
        // upload.
        assertFalse(Files.exists(pasta.resolve("up_sync_net_status.log")));
    }
}
