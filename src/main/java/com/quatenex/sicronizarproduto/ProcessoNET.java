/*
 * Pushes a local queue of product changes to a web store over HTTP from a background thread, then
 * syncs offers and removes empty categories. run checks every 50 seconds until the config and
 * queue files exist and the offline, login and file status files show no blocking value. It then
 * sends each queue line as NEW, UPDATE or DELETE, rewriting the queue and a progress file after
 * each one. Every request is a form-encoded POST carrying the credentials read from the config
 * file, and each action is retried every 15 seconds until it succeeds. The shared checklogin flag
 * is cleared whenever the login endpoint stops answering true, and that halts every retry loop and
 * the main loop.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * The fields are plain and unsynchronized, and they are read and written by run and by every
 * method it calls.
 */
public class ProcessoNET implements Runnable {

    /**
     * Built up across run as a timestamp prefix followed by an outcome phrase, then appended to
     * the net status log and reset to empty.
     */
    private String statusMessage;
    /**
     * Set only by loadConfigurationFromFileMain. While this or passConfig is null or blank, every
     * network method returns false without sending anything.
     */
    private String emailConfig;
    private String passConfig;
    private String folderPath;
    private String dominioSite;
    /**
     * Shared stop flag tested by each retry loop and by the main loop. It is cleared when
     * checkLoginStatusMainNet returns false, so one failed login check unwinds all pending work.
     */
    private boolean checklogin = true;

    /**
     * Each path is the platform separator plus a file name, and it is appended directly to
     * folderPath; for folderPath /data this one resolves to /data/up_sync_off_status.log.
     */
    private static final String UP_SYNCOFF_STATUS_FILE_PATH = File.separator + "up_sync_off_status.log";
    /**
     * Progress file written by run: 1 when a pass starts, total:done after each queue line, and 0
     * when the pass ends.
     */
    private static final String UP_SYNCNET_STATUS_FILE_PATH = File.separator + "up_sync_net_status.log";
    private static final String SYNCNET_DETALHES_STATUS_FILE_PATH = File.separator + "sync_detalhes_net_status.log";
    private static final String SYNCNET_STATUS_FILE_PATH = File.separator + "sync_net_status.log";
    /**
     * Queue of pending product actions with one ACTION:data line each; run removes lines from it
     * as they are handled.
     */
    private static final String SYNC_FILE_PATH = File.separator + "sync_produtos.txt";
    private static final String LOGIN_STATUS_FILE_PATH = File.separator + "login_status.log";
    private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    /**
     * Offer lines: the first ;-separated field of each goes into the check request, and each whole
     * line is later sent as one offer.
     */
    private static final String PRODUTO_EM_OFERTA_FILE_PATH = File.separator + "produto_em_oferta.db";

    /**
     * dominioSite is prefixed directly to endpoint paths such as controlers/api_check_login.php,
     * so it must carry its own trailing slash.
     */
    public ProcessoNET(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
    }

    @Override
    public void run() {
        // The prefix ends in 'a VERIFICAÇÃO ' so the outcome phrase appended later completes the
        // sentence.
        statusMessage = getCurrentDateTime() + "a VERIFICAÇÃO ";
        // Reset so that a failed login check from an earlier run on this instance does not stop
        // this run at once.
        checklogin = true;
        boolean check = true;
        // check turns false after one full pass, so the loop performs at most one sync; until the
        // gates open it only sleeps and rechecks login.
        while (check && checklogin) {
            // All five gates must hold: config and queue exist, the offline status reads 0 or is
            // absent or empty, and the login and file status values are 0 or lower. A status file
            // that cannot be read or parsed closes its gate.
            if (verificarExistenciaArquivo(folderPath + CONFIG_FILE_PATH) && verificarExistenciaArquivo(folderPath + SYNC_FILE_PATH) && checkStatusString(UP_SYNCOFF_STATUS_FILE_PATH, "0") && checkStatus(LOGIN_STATUS_FILE_PATH, 0) && checkStatus(FILE_STATUS_FILE_PATH, 0)) {
                // Marks the pass as started before any request is sent; the file is truncated, not
                // appended.
                try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + UP_SYNCNET_STATUS_FILE_PATH))) {
                    syncWriter.write("1");
                    syncWriter.newLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                check = false;
                // Credentials are loaded here, so every request in this pass uses the values
                // present in the config at this moment.
                loadConfigurationFromFileMain();
                String filePath = folderPath + SYNC_FILE_PATH;
                Path file = Paths.get(filePath);
                int totallinhas = 0;
                int totallinhasposi = 0;

                if (Files.exists(file)) {
                    try {
                        Charset charset = StandardCharsets.UTF_8;
                        // The whole queue is held in memory, and this list is the source for each
                        // rewrite of the file below.
                        List<String> lines = Files.readAllLines(file, charset);
                        totallinhas = lines.size();
                        Iterator<String> iterator = lines.iterator();
                        while (iterator.hasNext() && checklogin) {
                            String line = iterator.next();
                            // Each queue line must look like ACTION:data. Only the first colon
                            // splits, so data keeps any colon of its own. A line without a colon
                            // has empty data and ends as an unknown action.
                            String[] parts = line.split(":", 2);
                            String action = parts[0].trim();
                            String data = parts.length > 1 ? parts[1].trim() : "";

                            // Each branch retries its request every 15 seconds until the server
                            // answers true or the login check fails. Only a success is appended to
                            // the detail log, together with the data.
                            switch (action) {
                                case "NEW":
                                    boolean success = false;
                                    while (!success && checklogin) {
                                        success = processarNew(data);
                                        if (success) {
                                            // The detail log is opened in append mode and gets one
                                            // timestamped line per completed action.
                                            try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                                syncWriter.write(getCurrentDateTime() + "CADASTRO(" + data + ").");
                                                syncWriter.newLine();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (!success) {
                                            try {
                                                Thread.sleep(15000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // A failed login check ends this retry loop, and
                                            // through the flag it also ends the queue loop and the
                                            // main loop.
                                            if (!checkLoginStatusMainNet()) {
                                                checklogin = false;
                                            }
                                        }
                                    }
                                    break;
                                case "UPDATE":
                                    boolean successUpdate = false;
                                    while (!successUpdate && checklogin) {
                                        successUpdate = processarUpdate(data);
                                        if (successUpdate) {
                                            try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                                syncWriter.write(getCurrentDateTime() + "ATUALIZAÇÃO(" + data + ").");
                                                syncWriter.newLine();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (!successUpdate) {
                                            try {
                                                Thread.sleep(15000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!checkLoginStatusMainNet()) {
                                                checklogin = false;
                                            }
                                        }
                                    }
                                    break;
                                case "DELETE":
                                    boolean successDelete = false;
                                    while (!successDelete && checklogin) {
                                        successDelete = processarDelete(data);
                                        if (successDelete) {
                                            try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                                syncWriter.write(getCurrentDateTime() + "REMOVIDO(" + data + ").");
                                                syncWriter.newLine();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (!successDelete) {
                                            try {
                                                Thread.sleep(15000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!checkLoginStatusMainNet()) {
                                                checklogin = false;
                                            }
                                        }
                                    }

                                    break;
                                default:
                                    // Unknown actions are only printed, and then they are removed
                                    // from the queue just like sent ones.
                                    System.out.println("Ação desconhecida: " + action);
                                    break;
                            }
                            // A line still unsent when the login check failed stays in the queue
                            // for a later run.
                            if (!checklogin) {
                                break;
                            }
                            // Removal happens only after the action succeeded or was skipped as
                            // unknown, so the rewritten file keeps every unsent line.
                            iterator.remove();
                            // For a queue of 5 lines with 3 left after this removal, the progress
                            // file gets 5:2.
                            totallinhasposi = totallinhas - lines.size();
                            try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + UP_SYNCNET_STATUS_FILE_PATH))) {
                                syncWriter.write(totallinhas + ":" + totallinhasposi);
                                syncWriter.newLine();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Rewrites the queue with only the remaining lines, so a stopped run
                            // restarts from the first unsent line. After the last line an empty
                            // queue file remains.
                            try (BufferedWriter writer = Files.newBufferedWriter(file, charset)) {
                                for (String linhaRestante : lines) {
                                    writer.write(linhaRestante);
                                    writer.newLine();
                                }
                            } catch (IOException e) {
                                handleIOException(e);
                            }
                        }
                        // This is appended only when the whole file was read without an
                        // IOException. If the read fails, statusMessage keeps just its timestamp
                        // prefix.
                        statusMessage += "foi concluída com êxito.";

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    statusMessage += "indicou Arquivo não encontrado.";
                }
                // These also run after a stop on a failed login. Their loops then skip the work
                // because checklogin is false, but the offer check request is still sent.
                lerArquivoEAtualizarOferta();
                removerCategoriaVaziasCheck();
                // Marks the pass as ended however the queue loop stopped.
                try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + UP_SYNCNET_STATUS_FILE_PATH))) {
                    syncWriter.write("0");
                    syncWriter.newLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Wait between gate checks; after a pass it also delays the final log write by the
                // same 50 seconds.
                Thread.sleep(50000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A failed login ends polling even when the gates never opened, and statusMessage then
            // holds only its prefix.
            if (!checkLoginStatusMainNet()) {
                checklogin = false;
            }

        }
        // Appended once per run. The offer and category lines are written whether or not those
        // steps ran.
        try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_STATUS_FILE_PATH, true))) {
            syncWriter.write(statusMessage);
            syncWriter.newLine();
            syncWriter.write(getCurrentDateTime() + "a VERIFICAÇÃO E ATUALIZAÇÃO DE OFERTAS foi realizada.");
            syncWriter.newLine();
            syncWriter.write(getCurrentDateTime() + "a VERIFICAÇÃO E REMOÇÃO DE CATEGORIAS VAZIAS foi executada.");
            syncWriter.newLine();
            statusMessage = "";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole queue data to the add endpoint and returns true only for HTTP 200 with a
     * body whose first colon-separated field is true. The second field drives follow-up work: 1
     * deletes the product and then sends NEW again, 2 sends an update, and any other value does
     * nothing. For example, a body of true:2 runs processarUpdate(data) until it succeeds and then
     * returns true.
     */
    private boolean processarNew(String data) {
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {

                String url = dominioSite + "controlers/api_add_produto.php";
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String produtoParam = "produto=" + URLEncoder.encode(data, StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam + "&" + produtoParam;
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                // setDoOutput allows the body to be written; getResponseCode below completes the
                // request and waits for the status.
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // Body lines are joined with no separator and decoded with the platform default
                // charset.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                try {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    // A body of plain true has no colon and gives one part, so it returns false.
                    String[] parts = response.toString().split(":");
                    if (parts.length >= 2 && parts[0] != null && parts[1] != null) {
                        if ("1".equals(parts[1].trim())) {
                            boolean success = false;
                            while (!success && checklogin) {
                                // processarNew calls itself in the next branch, so each further 1
                                // answer nests one more delete-and-add round.
                                success = processarDelete(data);
                                if (success) {
                                    try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                        syncWriter.write(getCurrentDateTime() + "REMOVIDO(" + data + ").");
                                        syncWriter.newLine();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!success) {
                                    try {
                                        Thread.sleep(15000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!checkLoginStatusMainNet()) {
                                        checklogin = false;
                                    }
                                }
                            }
                        }
                        // Same test as the branch above, so a 1 answer runs the delete loop first
                        // and then this re-add loop.
                        if ("1".equals(parts[1].trim())) {
                            boolean success = false;
                            while (!success && checklogin) {
                                success = processarNew(data);
                                if (success) {
                                    try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                        syncWriter.write(getCurrentDateTime() + "CADASTRO(" + data + ").");
                                        syncWriter.newLine();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!success) {
                                    try {
                                        Thread.sleep(15000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!checkLoginStatusMainNet()) {
                                        checklogin = false;
                                    }
                                }
                            }
                        }
                        if ("2".equals(parts[1].trim())) {
                            boolean success = false;
                            while (!success && checklogin) {
                                success = processarUpdate(data);
                                if (success) {
                                    try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                        syncWriter.write(getCurrentDateTime() + "ATUALIZAÇÃO(" + data + ").");
                                        syncWriter.newLine();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!success) {
                                    try {
                                        Thread.sleep(15000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!checkLoginStatusMainNet()) {
                                        checklogin = false;
                                    }
                                }
                            }
                        }

                        // The result depends only on the first field. If a follow-up loop was
                        // stopped by a failed login, the method still returns true when the add
                        // itself answered true.
                        return "true".equals(parts[0].trim());
                    }
                    return false;
                } finally {
                    in.close();
                }

            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Posts the whole data to the update endpoint. It returns true only for HTTP 200 with a joined
     * body of exactly true, so true followed by spaces counts as a failure.
     */
    private boolean processarUpdate(String data) {
        // Verificar se emailConfig e passConfig estão definidos
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {

                String url = dominioSite + "controlers/api_update_produto.php";
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String produtoParam = "produto=" + URLEncoder.encode(data, StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam + "&" + produtoParam;
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    // Any other body, including an empty one, is a failure, and the caller retries
                    // it.
                    return "true".equals(response.toString());
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Deletion sends only the identifier field, not the whole queue data, and follows the same
     * success rule as the update.
     */
    private boolean processarDelete(String data) {
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {

                String url = dominioSite + "controlers/api_delete_produto.php";
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                // Only the text before the first ; is sent: data A1;B;C sends A1, and data with no
                // ; is sent whole.
                String produtoParam = "ean=" + URLEncoder.encode(data.split(";")[0], StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam + "&" + produtoParam;
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    return "true".equals(response.toString());
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Retries the category cleanup every 15 seconds until it answers true; when checklogin is
     * already false it sends no request.
     */
    private void removerCategoriaVaziasCheck() {
        boolean success = false;
        while (!success && checklogin) {
            success = removerCategoriasVazias();
            if (!success) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!checkLoginStatusMainNet()) {
                    checklogin = false;
                }
            }
        }
    }

    /**
     * POST carrying only the credentials; returns true only when the joined body is exactly true.
     */
    private boolean removerCategoriasVazias() {
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {
                // Construir a URL da API
                String url = dominioSite + "controlers/api_deletar_categorias_vazia.php";
                // Construir os parâmetros da requisição
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam;
                // Criar a conexão HTTP
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                // Escrever os parâmetros na conexão
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                // Obter a resposta da API
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // Ler a resposta
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    // Verificar a resposta
                    return "true".equals(response.toString());
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Sends the offer lines only when the check request answered true. Each line is posted whole
     * and retried every 15 seconds, and a failed login stops both loops. A missing file after a
     * true check is printed and skipped.
     */
    private void lerArquivoEAtualizarOferta() {
        if (lerArquivoEAtualizarOfertaCheck()) {
            try (Scanner scanner = new Scanner(new File(folderPath + PRODUTO_EM_OFERTA_FILE_PATH))) {
                // Scanner decodes the file with the platform default charset, the same as the
                // check pass.
                while (scanner.hasNextLine() && checklogin) {
                    String linha = scanner.nextLine();
                    boolean success = false;
                    while (!success && checklogin) {
                        success = processarOferta(linha);
                        if (success) {
                            try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCNET_DETALHES_STATUS_FILE_PATH, true))) {
                                syncWriter.write(getCurrentDateTime() + "OFERTA(" + linha + ").");
                                syncWriter.newLine();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!success) {
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!checkLoginStatusMainNet()) {
                                checklogin = false;
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean lerArquivoEAtualizarOfertaCheck() {
        StringBuilder eans = new StringBuilder();

        File arquivo = new File(folderPath + PRODUTO_EM_OFERTA_FILE_PATH);

        if (arquivo.exists()) {
            try (Scanner scanner = new Scanner(arquivo)) {
                while (scanner.hasNextLine()) {
                    String linha = scanner.nextLine();
                    String[] partes = linha.split(";");
                    // split always returns at least one element here, so a blank line adds an
                    // empty entry to the list.
                    if (partes.length > 0) {
                        eans.append(partes[0]);
                        // The separator goes only between entries, so the list never ends with ;.
                        if (scanner.hasNextLine()) {
                            eans.append(";");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return processarOfertaCheck(eans.toString());
    }

    /**
     * Posts the ean list to the offer check endpoint; returns true only for HTTP 200 with a body
     * of exactly true.
     */
    private boolean processarOfertaCheck(String data) {
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {

                // An empty or blank list is replaced by the literal true before encoding, so the
                // parameter is never sent empty.
                if (data.trim().isEmpty()) {
                    data = "true";
                }
                String url = dominioSite + "controlers/api_check_oferta_produto.php";
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String produtoParam = "eans=" + URLEncoder.encode(data, StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam + "&" + produtoParam;
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    return "true".equals(response.toString());
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Posts one whole offer line as produto and follows the same exact-true success rule as the
     * other endpoints.
     */
    private boolean processarOferta(String data) {
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {
                String url = dominioSite + "controlers/api_oferta_produto.php";
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String produtoParam = "produto=" + URLEncoder.encode(data, StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam + "&" + produtoParam;
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    return "true".equals(response.toString());
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Login probe called after every failed attempt and after every 50-second wait. It returns
     * true only for HTTP 200 with a body of exactly true, and false when the credentials are unset
     * or the request throws.
     */
    boolean checkLoginStatusMainNet() {
        // Verificar se emailConfig e passConfig estão definidos
        if (emailConfig != null && !emailConfig.trim().isEmpty() && passConfig != null && !passConfig.trim().isEmpty()) {
            try {
                // Construir a URL da API
                String url = dominioSite + "controlers/api_check_login.php";
                // Construir os parâmetros da requisição
                String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
                String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
                String params = userParam + "&" + passParam;
                // Criar a conexão HTTP
                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                // Escrever os parâmetros na conexão
                try (OutputStream os = con.getOutputStream(); OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    osw.write(params);
                    osw.flush();
                }
                // Obter a resposta da API
                int responseCode = con.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Se a resposta não for 200 OK, retornar falso
                    return false;
                }
                // Ler a resposta da API
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    // Verificar a resposta
                    return "true".equals(response.toString());
                }
            } catch (IOException e) {
                handleIOException(e);
            }
        }
        return false;
    }

    /**
     * Reads the config as one string in the platform default charset, splits it on \n and takes
     * the text after each known key; trim removes the trailing \r left by \r\n line endings. A
     * later line with the same key overwrites an earlier one, and a missing key leaves the field
     * unchanged.
     */
    void loadConfigurationFromFileMain() {
        String configFilePath = folderPath + CONFIG_FILE_PATH;
        File configFile = new File(configFilePath);
        if (!configFile.exists()) {
            return;
        }
        try {
            String content = new String(Files.readAllBytes(Paths.get(configFilePath)));
            String[] lines = content.split("\n");
            for (String line : lines) {
                // The key must start the line exactly. Leading spaces, or a file whose encoding
                // renders ç differently from the default charset, prevent a match.
                if (line.startsWith("Endereço de Email:")) {
                    emailConfig = line.substring("Endereço de Email:".length()).trim();
                } else if (line.startsWith("Senha:")) {
                    passConfig = line.substring("Senha:".length()).trim();
                }
            }
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * An absent file or an empty file counts as passing. Otherwise the trimmed first line must
     * equal expectedValue, so ' 0 ' passes for 0. A read error fails the check.
     */
    private boolean checkStatusString(String fileName, String expectedValue) {
        String filePath = folderPath + fileName;
        File configFile = new File(filePath);
        if (!configFile.exists()) {
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line = reader.readLine();
            if (line != null) {
                String trimmedLine = line.trim();
                return trimmedLine.equals(expectedValue);
            }
            // An empty status file counts as no pending status
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first line is parsed without trimming: for maxValue 0, 0 and -1 pass, 1 fails, and ' 0'
     * throws and fails like a read error.
     */
    private boolean checkStatus(String fileName, int maxValue) {
        String filePath = folderPath + fileName;
        File configFile = new File(filePath);
        if (!configFile.exists()) {
            return true;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line = reader.readLine();
            if (line != null) {
                int value = Integer.parseInt(line);
                return value <= maxValue;
            }
            // An empty status file counts as no pending status
            return true;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Produces 'Em dd/MM/yyyy, às HH:mm:ss, ' with a trailing comma and space so log text can
     * follow it directly. The formatter is built on each call.
     */
    private String getCurrentDateTime() {
        LocalDateTime currentDateTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");
        return currentDateTime.format(formatter);
    }

    /**
     * Tests existence only, so a directory with this name also passes.
     */
    private boolean verificarExistenciaArquivo(String filePath) {
        File arquivo = new File(filePath);
        return arquivo.exists();
    }

    /**
     * Only prints the stack trace; the caller then falls through to its false or no-op result.
     */
    private void handleIOException(IOException e) {
        e.printStackTrace();
    }

    private void handleNumberFormatException(Exception e) {
        e.printStackTrace();
    }
}
