/*
 * Runs the account processes directly, without UI, against a local site set up by Apoio.site, and
 * checks the log and db files they leave in the folder. The three start processes share one
 * CountDownLatch and together bring it to zero. ProcessoLog then records the result of the login.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Jobs 4 and 5: the account data that the start asks the site for (ProcessoInd, ProcessoLnk,
 * ProcessoEan) and the login check of every sync round (ProcessoLog).
 */
class ProcessoContaTest {

    private Path conta(String senha) throws Exception {
        Apoio.Site site = Apoio.site("2.6.0");
        site.produtos.put("7890000000011", "7890000000011;Feijao preto;8,50");
        site.produtos.put("7890000000028", "7890000000028;Cafe torrado;12,90");
        Path pasta = Apoio.pasta();
        Apoio.configurar(pasta, senha, pasta.resolve("precos.txt"));
        // The count of 3 matches the three start processes. It reaches 0 even in the
        // wrong-password case.
        CountDownLatch latch = new CountDownLatch(3);
        new ProcessoInd(pasta.toString(), site.endereco, latch).run();
        new ProcessoLnk(pasta.toString(), site.endereco, latch).run();
        new ProcessoEan(pasta.toString(), site.endereco, latch).run();
        assertEquals(0, latch.getCount());
        new ProcessoLog(pasta.toString(), site.endereco).run();
        return pasta;
    }

    @Test
    void loginCertoTrazOsDadosDaConta() throws Exception {
        Path pasta = conta(Apoio.SENHA);
        assertEquals(List.of("1"), Apoio.ler(pasta.resolve("user_id.log")));
        assertEquals(List.of("catalogo/loja"), Apoio.ler(pasta.resolve("user_link.log")));
        // The site's two barcodes are stored on one line, joined by a comma.
        assertEquals(List.of("7890000000011,7890000000028"), Apoio.ler(pasta.resolve("lista_ean_site.db")));
        assertEquals(List.of("0"), Apoio.ler(pasta.resolve("login_status.log")));
        List<String> acessos = Apoio.ler(pasta.resolve("verify_login_status.log"));
        assertEquals(1, acessos.size());
        // The line starts with a dd/MM/yyyy date and an HH:mm:ss time and ends with the success
        // message.
        assertTrue(acessos.get(0).matches("Em \\d\\d/\\d\\d/\\d{4}, às \\d\\d:\\d\\d:\\d\\d, .*êxito\\."), acessos.get(0));
    }

    @Test
    void loginErradoMarcaOAcessoEZeraOsDados() throws Exception {
        Path pasta = conta("errada");
        assertEquals(List.of("0"), Apoio.ler(pasta.resolve("user_id.log")));
        // With a wrong password the id becomes 0, and the link and barcode files are written empty
        // rather than left absent.
        assertEquals("", Files.readString(pasta.resolve("user_link.log")));
        assertEquals("", Files.readString(pasta.resolve("lista_ean_site.db")));
        // login_status.log holds 1 on failure and 0 on success.
        assertEquals(List.of("1"), Apoio.ler(pasta.resolve("login_status.log")));
        assertTrue(Apoio.ler(pasta.resolve("verify_login_status.log")).get(0).contains("falhou"));
    }

    @Test
    void semConfiguracaoNadaEGravado() throws Exception {
        Path pasta = Apoio.pasta();
        String site = Apoio.site("2.6.0").endereco;
        CountDownLatch latch = new CountDownLatch(1);
        // Without quatenex.ini, ProcessoInd still counts its latch down, although it writes
        // nothing.
        new ProcessoInd(pasta.toString(), site, latch).run();
        new ProcessoLog(pasta.toString(), site).run();
        assertEquals(0, latch.getCount());
        assertFalse(Files.exists(pasta.resolve("user_id.log")));
        assertFalse(Files.exists(pasta.resolve("login_status.log")));
    }
}
