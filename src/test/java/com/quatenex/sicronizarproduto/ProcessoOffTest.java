/*
 * Runs ProcessoOff, the filter, on a background thread and checks the queue, backup and log files
 * it writes from a price file in several formats. The filter compares each kept price line with
 * backup_produtos.txt and lista_ean_site.db, writes NEW, UPDATE and DELETE lines to
 * sync_produtos.txt, and rewrites the backup. It waits while up_sync_net_status.log holds 1, and
 * reports progress in up_sync_off_status.log, ending at 0.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/** Job 6: the file filter, which turns the price file into the queue for the site. */
@Execution(ExecutionMode.CONCURRENT)
class ProcessoOffTest {

    @Test
    void filtroGeraAFilaContraOBackup() throws Exception {
        Path pasta = Apoio.pasta();
        Path precos = pasta.resolve("precos.txt");
        // The price file mixes semicolon, pipe-quoted, comma-and-pipe and fixed-width lines, plus
        // a header and a short line. The queue and backup show them all in one semicolon form.
        Apoio.escrever(precos,
                Apoio.CABECALHO,
                "7890000000011;Feijao preto;8,50",
                "7890000000028;Cafe torrado;13,90",
                "\"7890000000035\"|\"Acucar refinado\"|\"4,99\"",
                Apoio.ARROZ_LARGURA_FIXA,
                "7890000000042;Oleo de soja;7,20",
                "7890000000059;Sal;2,00",
                "\"7890000000066\",|,\"Macarrao\",|,\"3,10\"",
                Apoio.SAL_CURTO);
        Apoio.configurar(pasta, Apoio.SENHA, precos);
        Apoio.escrever(pasta.resolve("backup_produtos.txt"),
                "7890000000011;Feijao preto;8,50",
                "7890000000028;Cafe torrado;12,90",
                "7890000000035;Acucar cristal;4,99",
                "7890000000059;Sal;2,00",
                "7890000000073;Vinagre;2,50");
        // 7890000000059 is in the backup but not on the site, so it is sent again
        Apoio.escrever(pasta.resolve("lista_ean_site.db"), "7890000000011,7890000000028,7890000000035,7890000000073");
        // The oil is deactivated, so its price line is skipped, yet it is kept at the end of the
        // new backup.
        Apoio.escrever(pasta.resolve("produto_desativado.db"), "7890000000042;Oleo de soja;7,20");
        Path statusNet = pasta.resolve("up_sync_net_status.log");
        Apoio.escrever(statusNet, "1");

        // The filter runs on a pool thread and blocks there, while the test keeps control and
        // later sets the upload status to 0.
        CompletableFuture<Void> filtro = CompletableFuture.runAsync(new ProcessoOff(pasta.toString(), "http://localhost:1/"));
        // While an upload runs the filter waits
        Thread.sleep(3000);
        // No progress file exists yet, showing the filter has not begun reading while the upload
        // status is 1.
        assertFalse(Files.exists(pasta.resolve("up_sync_off_status.log")));
        Apoio.escrever(statusNet, "0");
        // Progress: 9 lines read, 7 kept (the header and the deactivated one are skipped)
        Apoio.esperar(30, () -> Apoio.ler(pasta.resolve("up_sync_off_status.log")).equals(List.of("9:7")));
        filtro.get(2, TimeUnit.MINUTES);

        // The sugar changed name, so it is deleted and sent as new. The vinegar is gone from the
        // prices and is deleted. The salt is sent again because the site lacks it. The coffee
        // changed price and becomes an update, and the unchanged bean is absent.
        assertEquals(List.of(
                "DELETE:7890000000035;Acucar refinado;4,99",
                "DELETE:7890000000073;Vinagre;2,50",
                "NEW:7890000000035;Acucar refinado;4,99",
                "NEW:" + Apoio.ARROZ,
                "NEW:7890000000059;Sal;2,00",
                "NEW:7890000000066;Macarrao;3,10",
                "NEW:" + Apoio.SAL,
                "UPDATE:7890000000028;Cafe torrado;13,90"), Apoio.ler(pasta.resolve("sync_produtos.txt")));
        // The backup becomes the kept lines in price file order, with the deactivated oil
        // appended.
        assertEquals(List.of(
                "7890000000011;Feijao preto;8,50",
                "7890000000028;Cafe torrado;13,90",
                "7890000000035;Acucar refinado;4,99",
                Apoio.ARROZ,
                "7890000000059;Sal;2,00",
                "7890000000066;Macarrao;3,10",
                Apoio.SAL,
                "7890000000042;Oleo de soja;7,20"), Apoio.ler(pasta.resolve("backup_produtos.txt")));
        assertEquals(List.of("0"), Apoio.ler(pasta.resolve("up_sync_off_status.log")));
        List<String> detalhes = Apoio.ler(pasta.resolve("sync_detalhes_off_status.log"));
        // There are as many detail lines as queue lines, the third being the sugar's new item.
        assertEquals(8, detalhes.size());
        assertTrue(detalhes.get(2).endsWith("NOVO ITEM(7890000000035;Acucar refinado;4,99)."), detalhes.get(2));
        assertTrue(Apoio.ler(pasta.resolve("sync_off_status.log")).get(0).endsWith("a VERIFICAÇÃO foi concluída com êxito."));
    }

    @Test
    void semArquivoDeDadosNadaEApagado() throws Exception {
        Path ausente = Apoio.pasta();
        Apoio.configurar(ausente, Apoio.SENHA, ausente.resolve("precos.txt"));
        Apoio.escrever(ausente.resolve("backup_produtos.txt"), Apoio.FEIJAO);
        Apoio.escrever(ausente.resolve("lista_ean_site.db"), "7890000000011");
        // quatenex.ini without the line of the data file
        Path semLinha = Apoio.pasta();
        // This folder's settings name an email and a password but no data file.
        Apoio.escrever(semLinha.resolve("quatenex.ini"), "Endereço de Email: " + Apoio.EMAIL, "Senha: " + Apoio.SENHA);

        // Both folders run at once, and each filter must end within a minute.
        CompletableFuture.allOf(CompletableFuture.runAsync(new ProcessoOff(ausente.toString(), "http://localhost:1/")),
                CompletableFuture.runAsync(new ProcessoOff(semLinha.toString(), "http://localhost:1/"))).get(1, TimeUnit.MINUTES);

        // A missing price file leaves the backup as it was and creates no queue.
        assertEquals(List.of(Apoio.FEIJAO), Apoio.ler(ausente.resolve("backup_produtos.txt")));
        assertFalse(Files.exists(ausente.resolve("sync_produtos.txt")));
        assertTrue(Apoio.ler(ausente.resolve("sync_off_status.log")).get(0).endsWith("a VERIFICAÇÃO indicou Arquivo não encontrado."));
        // Both cases still end with the progress status at 0.
        for (Path pasta : List.of(ausente, semLinha)) {
            assertEquals(List.of("0"), Apoio.ler(pasta.resolve("up_sync_off_status.log")));
        }
    }
}
