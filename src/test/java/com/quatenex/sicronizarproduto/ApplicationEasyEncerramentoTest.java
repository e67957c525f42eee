/*
 * Covers two starts after which the program ends itself, checked through the taskkill log. In one,
 * the site reports version 2.7.0 and the user accepts closing. In the other, a 2.6.0 start reaches
 * the main window and Corrigir Produtos is run. Both tests first empty the shared fixed data
 * folder Apoio.DADOS.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import javafx.stage.Stage;

/** Starts that end with the program closing itself: jobs 1 and 11. */
class ApplicationEasyEncerramentoTest {

    @Test
    void versaoNovaNoSiteOfereceAtualizarESimFecha() throws Exception {
        Apoio.limparDados();
        FxRobot robot = Apoio.robot();
        Apoio.iniciarPrograma(Apoio.site("2.7.0"));
        assertTrue(Apoio.alerta(robot).startsWith("Gostaria de encerrar o aplicativo"));
        Apoio.clicar(robot, "Sim");
        Apoio.esperarEncerramento();
        // Accepting the newer version leaves 1 in version_status.log.
        assertEquals(List.of("1"), Apoio.ler(Apoio.DADOS.resolve("version_status.log")));
        // Neither the backup nor the sync of a start ran
        assertFalse(Files.exists(Apoio.DADOS.resolve("backups")));
    }

    @Test
    void corrigirProdutosEsvaziaOBackupEFecha() throws Exception {
        Apoio.limparDados();
        Path precos = Apoio.DADOS.resolve("precos.txt");
        Apoio.escrever(precos, "7890000000011;Feijao preto;8,50");
        Apoio.configurar(Apoio.DADOS, Apoio.SENHA, precos);
        // Non-empty at the start, so the size of 0 checked at the end shows that Corrigir Produtos
        // emptied it.
        Apoio.escrever(Apoio.DADOS.resolve("backup_produtos.txt"), "7890000000011;Feijao preto;8,50");
        FxRobot robot = Apoio.robot();
        // With 2.6.0 the site asks for no update, so start() goes on and returns the main stage.
        Future<Stage> inicio = Apoio.iniciarPrograma(Apoio.site("2.6.0"));
        Stage principal = inicio.get(30, TimeUnit.SECONDS);

        Apoio.clicar(robot, "Produtos", "Corrigir Produtos", "Sim");
        Apoio.esperarEncerramento();
        assertEquals(0, Files.size(Apoio.DADOS.resolve("backup_produtos.txt")));
        assertFalse(principal.isShowing());
    }
}
