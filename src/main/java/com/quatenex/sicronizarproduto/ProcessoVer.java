/*
 * Asks the server for its current version with a POST, compares it with the local version, and
 * writes 0 to version_status.log when the local one is equal or newer, or 1 otherwise. A non-200
 * reply, an I/O error or an answer that is not dotted numbers also gives 1. The latch given by the
 * caller is counted down once the file is written, so a thread waiting on it resumes after the
 * status is stored.
 */
package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

public class ProcessoVer implements Runnable {
    private final String folderPath;
    private final String domainSite;
    private final String version;
    /**
     * Shared with the thread that waits on this check; each run counts it down by one.
     */
    private final CountDownLatch latch;

    // Defina os caminhos dos arquivos como constantes
    private static final String VERSION_STATUS_FILE_PATH = File.separator + "version_status.log";

    public ProcessoVer(String folderPath, String domainSite, String version, CountDownLatch latch) {
        this.folderPath = folderPath;
        this.domainSite = domainSite;
        this.version = version;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Atualiza o status da versão no arquivo version_status.log
        if (!checkVersionStatusMainNet()) {
            writeNewValueToFile(VERSION_STATUS_FILE_PATH, 1);
        } else {
            writeNewValueToFile(VERSION_STATUS_FILE_PATH, 0);
        }

        latch.countDown();
    }

    private boolean checkVersionStatusMainNet() {

        try {
            // The path is appended directly, so domainSite must end with a slash for the URL to be
            // well formed.
            String url = domainSite + "controlers/api_version_sicronizar_produto.php";
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");

            // Opens the connection; any reply other than 200 skips the body and ends in false.
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    // The parts between the dots are compared as integers, one by one, so "1.2.10"
                    // is older than "1.3.0". A missing part counts as 0.
                    String[] versionsite = response.toString().trim().split("\\.");
                    String[] responseVersion = version.split("\\.");
                    for (int i = 0; i < Math.max(versionsite.length, responseVersion.length); i++) {
                        int parteSite = i < versionsite.length ? Integer.parseInt(versionsite[i]) : 0;
                        int parteLocal = i < responseVersion.length ? Integer.parseInt(responseVersion[i]) : 0;
                        if (parteLocal != parteSite) {
                            return parteLocal > parteSite;
                        }
                    }
                    // All parts match, so equal versions count as up to date and 0 is written.
                    return true;
                }
            }
        } catch (IOException e) {
            handleIOException(e);
        } catch (NumberFormatException e) {
            // An answer that is no version fails the check like a network error, and the latch
            // is still counted down.
            e.printStackTrace();
        }
        // Reached on a non-200 reply or a caught exception, which makes run write 1.
        return false;
    }

    private void writeNewValueToFile(String fileName, int value) {
        // fileName starts with the separator, and getPath still joins it under folderPath.
        Path filePath = FileSystems.getDefault().getPath(folderPath, fileName);

        // The writer creates the file or truncates it, so the file holds only the latest value.
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
            writer.println(value);
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    private void handleIOException(IOException e) {
        e.printStackTrace();
    }
}
