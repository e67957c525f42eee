/*
 * Drives the settings window through a UI robot. A password is typed but no data file is chosen,
 * so the save click must end in a warning alert.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

import javafx.stage.Stage;

/** Job 3: the settings window will not save without a data file. */
class DialogoConfiguracaoTest {

    @Test
    void salvarSemArquivoAvisa() throws Exception {
        Path pasta = Apoio.pasta();
        FxRobot robot = Apoio.robot();
        Stage janela = Apoio.abrir(() -> new DialogoConfiguracao(pasta.toString(), "http://localhost:1/"));

        robot.clickOn(".password-field").write(Apoio.SENHA);
        Apoio.clicar(robot, "Salvar Configurações");
        assertEquals("Por favor, selecione um arquivo de dados antes de prosseguir.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");
        // The refusal is checked on disk as well as on screen: no quatenex.ini is written in the
        // folder, and the window stays open until the test closes it.
        assertFalse(Files.exists(pasta.resolve("quatenex.ini")));
        assertTrue(janela.isShowing());
        robot.interact(janela::close);
    }
}
