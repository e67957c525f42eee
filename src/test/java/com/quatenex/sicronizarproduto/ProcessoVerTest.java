package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** Job 1: the version check that decides whether the program starts or asks for the update. */
class ProcessoVerTest {

    private List<String> verificar(String versaoSite) throws Exception {
        Path pasta = Apoio.pasta();
        CountDownLatch latch = new CountDownLatch(1);
        new ProcessoVer(pasta.toString(), Apoio.site(versaoSite).endereco, "2.6.0", latch).run();
        assertEquals(0, latch.getCount());
        return Apoio.ler(pasta.resolve("version_status.log"));
    }

    @Test
    void versaoAtualSegueENovaPedeAtualizacao() throws Exception {
        assertEquals(List.of("0"), verificar("2.6.0"));
        // Compared part by part: 2.7 is newer than 2.6.0
        assertEquals(List.of("1"), verificar("2.7"));
        // An answer that is no version fails the check, and the start still goes on
        assertEquals(List.of("1"), verificar(""));
    }
}
