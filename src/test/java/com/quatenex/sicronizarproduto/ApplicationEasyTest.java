/*
 * Drives one program start through ordered tests that share its state. @BeforeAll prepares a data
 * folder with twelve old backups, a wrong saved password and login_status 1, then starts the
 * program, which stops at the settings window. Each test relies on what earlier ones left: the
 * password saved in the first, the backup written at start, and log files. The last test closes
 * the program. The PER_CLASS lifecycle lets @BeforeAll be non-static and keep the robot, site and
 * start future in fields.
 */
package com.quatenex.sicronizarproduto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * One run of the program, from a start whose saved login the site refuses to the window's close,
 * through the main window's menus: jobs 2 to 4, 8 to 10 and 15 to 19.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationEasyTest {
    /**
     * The settings window's title, used both to wait for that window and to close it.
     */
    private static final String CONFIGURACOES = "Configurações de Sincronização de Produtos";

    /**
     * Made absolute because quatenex.ini stores the full path, which the first test compares line
     * by line.
     */
    private final Path precos = Path.of("precos.txt").toAbsolutePath();
    private FxRobot robot;
    private Apoio.Site site;
    private Future<Stage> inicio;
    /**
     * The quatenex.ini lines from before the start, wrong password included, which the restored
     * backup must bring back in the reset test.
     */
    private List<String> iniDaPartida;

    @BeforeAll
    void iniciarComLoginRecusado() throws Exception {
        Apoio.limparDados();
        Path backups = Files.createDirectories(Apoio.DADOS.resolve("backups"));
        long agora = System.currentTimeMillis();
        // Backups aged 1 to 12 hours; the start adds one and keeps the ten newest, so numbers 11
        // and 12 must be gone when the backups folder is checked.
        for (int i = 1; i <= 12; i++) {
            Path antigo = Files.createFile(backups.resolve("BACKUP antigo " + i + ".zip"));
            Files.setLastModifiedTime(antigo, FileTime.fromMillis(agora - i * 3_600_000L));
        }
        Apoio.escrever(precos, "7890000000011;Feijao preto;8,50", Apoio.ARROZ_LARGURA_FIXA);
        // The password "errada" makes the site refuse the login, so the start opens the settings
        // window.
        Apoio.configurar(Apoio.DADOS, "errada", precos);
        iniDaPartida = Apoio.ler(Apoio.DADOS.resolve("quatenex.ini"));
        Apoio.escrever(Apoio.DADOS.resolve("login_status.log"), "1");
        // A file that must go into the start's backup and come back after the restore.
        Apoio.escrever(Apoio.DADOS.resolve("produto_desativado.db"), "7890000000011;Feijao preto;8,50");
        site = Apoio.site("2.6.0");
        // The one catalogue product, which the sync after a good login must write to
        // lista_ean_site.db.
        site.produtos.put("7890000000011", "7890000000011;Feijao preto;8,50");
        robot = Apoio.robot();
        inicio = Apoio.iniciarPrograma(site);
        // Waits for the window rather than the future, since start() returns only after the
        // settings window is closed.
        Apoio.esperar(30, () -> Apoio.janela(CONFIGURACOES) != null);
    }

    @Test
    @Order(1)
    void configuracaoPedeNovaSenhaEBuscaOsDadosDaConta() throws Exception {
        assertTrue(Apoio.temTexto(robot, "#Erro: É necessário reconfigurar sua senha e email"));
        PasswordField senha = robot.lookup(".password-field").queryAs(PasswordField.class);
        robot.interact(senha::clear);
        robot.clickOn(senha).write(Apoio.SENHA);
        Apoio.clicar(robot, "Salvar Configurações");
        // Saving the new settings lets start() finish and return the main stage.
        Stage principal = inicio.get(30, TimeUnit.SECONDS);

        assertTrue(principal.isShowing());
        assertEquals(List.of("Endereço de Email: " + Apoio.EMAIL, "Senha: " + Apoio.SENHA, "Arquivo de Dados: " + precos),
                Apoio.ler(Apoio.DADOS.resolve("quatenex.ini")));
        assertSoODonoLe(Apoio.DADOS.resolve("quatenex.ini"));
        assertEquals(List.of("0"), Apoio.ler(Apoio.DADOS.resolve("login_status.log")));
        List<String> acessos = Apoio.ler(Apoio.DADOS.resolve("verify_login_status.log"));
        assertEquals(1, acessos.size());
        // Saving new settings clears the access log, leaving one dated line that says so.
        assertTrue(acessos.get(0).endsWith("Configurações alteradas; registros apagados."), acessos.get(0));
        // The account id 1 and link catalogo/loja are what the site answers for this login.
        assertEquals(List.of("1"), Apoio.ler(Apoio.DADOS.resolve("user_id.log")));
        assertEquals(List.of("catalogo/loja"), Apoio.ler(Apoio.DADOS.resolve("user_link.log")));
        // lista_ean_site.db comes from a later background sync, so it is polled instead of read
        // once.
        Apoio.esperar(10, () -> Apoio.ler(Apoio.DADOS.resolve("lista_ean_site.db")).equals(List.of("7890000000011")));
    }

    /** The file holds the password. */
    private static void assertSoODonoLe(Path arquivo) throws Exception {
        Set<PosixFilePermission> direitos = Files.getPosixFilePermissions(arquivo);
        // getPosixFilePermissions needs a POSIX file system; group or others read fails the test,
        // with the set shown in the message.
        assertFalse(direitos.contains(PosixFilePermission.GROUP_READ) || direitos.contains(PosixFilePermission.OTHERS_READ),
                direitos.toString());
    }

    @Test
    @Order(2)
    void partidaGuardaCopiaDaPastaEAsDezMaisNovas() throws Exception {
        // Sorted so that the comparison does not depend on listing order.
        List<String> nomes = Arrays.stream(Apoio.DADOS.resolve("backups").toFile().list()).sorted()
                .collect(Collectors.toList());
        List<String> esperados = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            esperados.add("BACKUP antigo " + i + ".zip");
        }
        // Only the dated prefix of the new backup's name is known, so it is found by prefix.
        String hoje = "BACKUP Em " + new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        String nova = nomes.stream().filter(nome -> nome.startsWith(hoje)).findFirst().orElseThrow();
        esperados.add(nova);
        Collections.sort(esperados);
        assertEquals(esperados, nomes);
        assertSoODonoLe(Apoio.DADOS.resolve("backups").resolve(nova));
        try (ZipFile zip = new ZipFile(Apoio.DADOS.resolve("backups").resolve(nova).toFile())) {
            List<String> entradas = zip.stream().map(entrada -> entrada.getName()).collect(Collectors.toList());
            // Entry names begin with the data folder's own name, the part the restore strips off.
            assertTrue(entradas.contains(Apoio.DADOS.getFileName() + "/quatenex.ini"), entradas.toString());
            // The backups folder itself is left out of the zip.
            assertTrue(entradas.stream().noneMatch(nome -> nome.contains("/backups/")), entradas.toString());
        }
    }

    @Test
    @Order(3)
    void janelasDeProgressoContamEFechamSozinhas() throws Exception {
        // Both at once: one window at a time, the upload's first
        Path filtro = Apoio.DADOS.resolve("up_sync_off_status.log");
        Path envio = Apoio.DADOS.resolve("up_sync_net_status.log");
        // Written as total:current, so 4:1 shows "Aplicando filtro em 1 de 4" and 5:2 shows
        // "Atualizando 2 de 5".
        Apoio.escrever(filtro, "4:1");
        Apoio.escrever(envio, "5:2");
        Apoio.esperar(15, () -> Apoio.janela("Atualizando 2 de 5") != null);
        // Two seconds with the upload window open show that the filter window waits for it rather
        // than opening beside it.
        Thread.sleep(2000);
        assertNull(Apoio.janela("Aplicando filtro em 1 de 4"));
        // Writing 0 ends the progress, and its window closes by itself.
        Apoio.escrever(envio, "0");
        Apoio.esperar(10, () -> Apoio.janela("Atualizando 2 de 5") == null);

        Apoio.esperar(15, () -> Apoio.janela("Aplicando filtro em 1 de 4") != null);
        Apoio.escrever(filtro, "0");
        Apoio.esperar(10, () -> Apoio.janela("Aplicando filtro em 1 de 4") == null);
    }

    @Test
    @Order(4)
    void registroEscolhidoApareceDoMaisNovoAoMaisAntigo() throws Exception {
        Path acessos = Apoio.DADOS.resolve("verify_login_status.log");
        // Written as first then second; the window must show them reversed, each followed by the
        // system line separator.
        Apoio.escrever(acessos, "primeira", "segunda");
        Apoio.clicar(robot, "Relatórios", "Registro de Acesso ao Site");
        TextArea area = robot.lookup(".text-area").queryAs(TextArea.class);
        String linha = System.lineSeparator();
        Apoio.esperar(5, () -> area.getText().equals("segunda" + linha + "primeira" + linha));
        assertTrue(Apoio.temTexto(robot, "Verificar Status de Login"));
        // refreshed every 5 s
        Apoio.escrever(acessos, "primeira", "segunda", "terceira");
        Apoio.esperar(10, () -> area.getText().startsWith("terceira" + linha));

        // The second report reuses the same text area, now filled from sync_net_status.log.
        Apoio.escrever(Apoio.DADOS.resolve("sync_net_status.log"), "envio");
        Apoio.clicar(robot, "Atualizações", "Registro de Atualização de Produtos");
        Apoio.esperar(5, () -> area.getText().equals("envio" + linha));
        assertTrue(Apoio.temTexto(robot, "Registros de Sincronização de Produtos"));
    }

    @Test
    @Order(5)
    void limparRegistrosDeixaUmaLinhaDatada() throws Exception {
        Apoio.escrever(Apoio.DADOS.resolve("sync_net_status.log"), "envio");
        Apoio.clicar(robot, "Relatórios", "Limpar Registros", "Sim");
        for (String log : List.of("verify_login_status.log", "sync_off_status.log", "sync_detalhes_off_status.log")) {
            List<String> linhas = Apoio.ler(Apoio.DADOS.resolve(log));
            assertEquals(1, linhas.size(), log);
            // Date as dd/MM/yyyy, then "às" and the time, then the message.
            assertTrue(linhas.get(0).matches("Em \\d\\d/\\d\\d/\\d{4}, às .*, Logs foram apagados com êxito\\."), linhas.get(0));
        }
        // Clearing the Relatórios logs leaves the Atualizações sync log untouched.
        assertEquals(List.of("envio"), Apoio.ler(Apoio.DADOS.resolve("sync_net_status.log")));

        Apoio.clicar(robot, "Atualizações", "Limpar Registros", "Sim");
        for (String log : List.of("sync_net_status.log", "sync_detalhes_net_status.log")) {
            List<String> linhas = Apoio.ler(Apoio.DADOS.resolve(log));
            assertEquals(1, linhas.size(), log);
            assertTrue(linhas.get(0).endsWith("Logs foram apagados com êxito."), linhas.get(0));
        }
    }

    /**
     * Each click opens one page and adds one line to navegador.log; waiting for the count keeps
     * the addresses in click order.
     */
    private void abrirPagina(List<String> esperado, String endereco, String... cliques) throws Exception {
        Apoio.clicar(robot, cliques);
        esperado.add(endereco);
        Apoio.esperar(10, () -> Apoio.ler(Apoio.NAVEGADOR).size() == esperado.size());
    }

    @Test
    @Order(6)
    void paginasDoSiteVaoAoNavegador() throws Exception {
        List<String> esperado = new ArrayList<>();
        abrirPagina(esperado, site.endereco + "blog", "Menu", "Blog");
        abrirPagina(esperado, site.endereco + "store", "Menu", "StoreEasy");
        abrirPagina(esperado, site.endereco + "socieasy", "Menu", "RedeSocial");
        abrirPagina(esperado, site.endereco + "login", "Menu", "Acessar Site");
        abrirPagina(esperado, site.endereco + "catalogo/loja", "Meu Catálogo", "Visualizar");
        abrirPagina(esperado, site.endereco + "indoor/1", "Meu Catálogo", "Abrir Tv Indoor");
        abrirPagina(esperado, site.endereco + "contato", "Ajuda", "Suporte");
        abrirPagina(esperado, site.endereco + "#price", "Ajuda", "Valores");
        abrirPagina(esperado, site.endereco + "empresa", "Ajuda", "Empresa");
        // Opens the settings window for its two links; the window is closed at the end of this
        // test.
        Apoio.clicar(robot, "Configurações", "Editar");
        abrirPagina(esperado, site.endereco + "esqueceu-a-senha", "Não lembro minha Senha");
        abrirPagina(esperado, "https://cardapio.example/login", "Realizar Cadastro");
        assertEquals(esperado, Apoio.ler(Apoio.NAVEGADOR));
        robot.interact(Apoio.janela(CONFIGURACOES)::close);
    }

    @Test
    @Order(7)
    void sobreMostraAVersao() throws Exception {
        Apoio.clicar(robot, "Ajuda", "Sobre");
        Stage sobre = Apoio.janela("Sobre QuateNex");
        assertTrue(Apoio.temTexto(robot, "Versão: 2.6.0"));
        // Cleared so that the single page opened next is the only line, matching a one-item list.
        Files.deleteIfExists(Apoio.NAVEGADOR);
        abrirPagina(new ArrayList<>(), "https://cardapio-digital.example/login", "Realizar Cadastro");
        robot.interact(sobre::close);
    }

    @Test
    @Order(8)
    void resetarApagaOsArquivosECopiaOsDevolve() throws Exception {
        Apoio.clicar(robot, "Configurações", "Resetar Configurações", "Sim");
        assertEquals("Por favor, encerre o aplicativo e o abra novamente.", Apoio.alerta(robot));
        Apoio.clicar(robot, "Não");
        // The reset leaves only the backups folder in the data folder.
        try (Stream<Path> restantes = Files.list(Apoio.DADOS)) {
            assertEquals(List.of(Apoio.DADOS.resolve("backups")), restantes.collect(Collectors.toList()));
        }
        // The ten old backups kept plus the one this start wrote.
        assertEquals(11, Apoio.DADOS.resolve("backups").toFile().list().length);

        Apoio.clicar(robot, "Configurações", "Recuperar cópia de segurança");
        Stage janela = Apoio.janela("Recuperar cópia de segurança");
        // The newest first: the one this start wrote
        ListView<?> lista = robot.lookup(".list-view").queryAs(ListView.class);
        assertEquals(11, lista.getItems().size());
        // Row 0 is the newest, the backup this start wrote, whose name begins with "BACKUP Em ".
        assertTrue(((DomBackupItem) lista.getItems().get(0)).getNomeBackup().startsWith("BACKUP Em "));
        Apoio.clicarNaLinha(robot, 0);
        Apoio.clicar(robot, "Sim");
        assertEquals("Por favor, encerre o aplicativo e o abra novamente.", Apoio.alerta(robot));
        Apoio.clicar(robot, "OK");

        // The restore brings back the state from before the start: the wrong password,
        // login_status 1 and produto_desativado.db.
        assertEquals(iniDaPartida, Apoio.ler(Apoio.DADOS.resolve("quatenex.ini")));
        assertEquals(List.of("1"), Apoio.ler(Apoio.DADOS.resolve("login_status.log")));
        assertEquals(List.of("7890000000011;Feijao preto;8,50"), Apoio.ler(Apoio.DADOS.resolve("produto_desativado.db")));
        robot.interact(janela::close);
    }

    @Test
    @Order(9)
    void fecharEncerraOProcesso() throws Exception {
        Stage principal = inicio.get();
        // Fires the close request that the title bar would send, on the FX thread.
        Platform.runLater(() -> principal.fireEvent(new WindowEvent(principal, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals("Certifique-se de que todas as tarefas foram concluídas.", Apoio.alerta(robot));
        Apoio.clicar(robot, "Sim");
        Apoio.esperarEncerramento();
        assertFalse(principal.isShowing());
    }
}
