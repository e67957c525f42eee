package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls every 15 seconds until three things hold: quatenex.ini exists, file_status allows
 * reading, and the online sync status reads "0". It then runs one offline pass: read the data
 * file, compare it with the backup, append DELETE/NEW/UPDATE entries and rewrite the backup. The
 * outcome is appended to sync_off_status.log and the thread ends.
 */
public class ProcessoOff implements Runnable {
    
    private String statusMessage;
    private String produtosFileConfig;
    private String folderPath;
    private String dominioSite;

    // Defina os caminhos dos arquivos como constantes
    private static final String UP_SYNCOFF_STATUS_FILE_PATH = File.separator + "up_sync_off_status.log";
    private static final String UP_SYNCNET_STATUS_FILE_PATH = File.separator + "up_sync_net_status.log";
    private static final String SYNCOFF_STATUS_FILE_PATH = File.separator + "sync_off_status.log";
    private static final String SYNCOFF_DETALHES_STATUS_FILE_PATH = File.separator + "sync_detalhes_off_status.log";
    private static final String FILE_STATUS_FILE_PATH = File.separator + "file_status.log";
    private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
    private static final String BACKUP_FILE_PATH = File.separator + "backup_produtos.txt";
    private static final String SYNC_FILE_PATH = File.separator + "sync_produtos.txt";
    private static final String PRODUTO_DESATIVADO_FILE_PATH = File.separator + "produto_desativado.db";
    private static final String LISTA_EAN_SITE_FILE_PATH = File.separator + "lista_ean_site.db";

    public ProcessoOff(String folderPath, String dominioSite) {
        this.folderPath = folderPath;
        this.dominioSite = dominioSite;
    }

    @Override
    public void run() {
        statusMessage = getCurrentDateTime() + "a VERIFICAÇÃO ";

        boolean check = true;

        // Aguarda em loop até que o processo possa rodar
        while (check) {
            if (verificarExistenciaArquivo(folderPath + CONFIG_FILE_PATH)) {

                if (checkFileStatusMain()) { // leitura do arquivo existe

                    // verifica se a sincronização online está parada antes de rodar o processo
                    if (checkStatusString(UP_SYNCNET_STATUS_FILE_PATH, "0")) {
                        // Atualizar o status de sincronização offline para 1
                        try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + UP_SYNCOFF_STATUS_FILE_PATH))) {
                            syncWriter.write("1");
                            syncWriter.newLine();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //Para o looping quando der a liberação de prioridade
                        check = false;

                        // Atualiza o status do arquivo conforme o total de linhas lidas
                        try {
                            List<String> priceTabLines = readPriceTabFile();

                            //realiza verificação de algum arquivo cortado e marca para não iniciar a leitura, assim evita ler algum arquivo cortado.
                            if (priceTabLines.size() >= 50000) {
                                updateFileStatus(1);
                            } else {
                                updateFileStatus(0);
                            }

                            if (checkFileStatusMain()) {  // leitura sem finalizar o processo.
                                updateFiles(priceTabLines);
                                statusMessage += "foi concluída com êxito.";
                            }

                        } catch (IOException e) {
                            handleIOException(e);
                        }
                        // Atualizar o status de sincronização offline para 0
                        try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + UP_SYNCOFF_STATUS_FILE_PATH))) {
                            syncWriter.write("0");
                            syncWriter.newLine();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Pausa por 15 segundos
            try {
                // An interrupt is only printed, and polling continues.
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Appended, so one line accumulates per pass.
        try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCOFF_STATUS_FILE_PATH, true))) {
            syncWriter.write(statusMessage);
            syncWriter.newLine();

            statusMessage = "";

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //inicia verificação sequencial

    private boolean checkStatusString(String fileName, String expectedValue) {
        String filePath = folderPath + fileName;
        File configFile = new File(filePath);
        if (configFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                String line = reader.readLine();
                if (line != null) {
                    line = line.trim(); // remove any leading/trailing whitespace
                    return line.equals(expectedValue); // check if the line is equal to the expected value
                }
                // Arquivo vazio é tratado como liberado
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    //fim verificação sequencial

    private boolean checkFileStatusMain() {
        String filePath = folderPath + FILE_STATUS_FILE_PATH;
        File configFile = new File(filePath);
        if (configFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                String line = reader.readLine();
                if (line != null) {
                    int value = Integer.parseInt(line);
                    return value <= 0;
                }
            } catch (IOException | NumberFormatException e) {
                handleNumberFormatException(e);
            }
            return false;
        } else {
            return true;
        }
    }

    private List<String> readPriceTabFile() throws IOException {
        //LEITURA LINHA POR LINHA DO ARQUIVO PELO ini
        String filePath = folderPath + CONFIG_FILE_PATH;
        // The ini is decoded with the platform default charset. Splitting on "\n" leaves '\r' on
        // CRLF lines, which trim removes.
        String content = new String(Files.readAllBytes(Paths.get(filePath)));

        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith("Arquivo de Dados:")) {
                //Faz a leitura da linha e adiciona na variavel para seguir o processo
                produtosFileConfig = line.substring("Arquivo de Dados:".length()).trim();
            }
        }
        if (produtosFileConfig == null) {
            throw new IOException("Configuração 'Arquivo de Dados' não encontrada no arquivo de configuração.");
        }

        List<String> priceTabLines = new ArrayList<>();
        int totallinhas = 0;
        int totallinhasposi = 0;
        // The path comes from the last "Arquivo de Dados:" line in the ini. Backslashes are mapped
        // to the local separator so a Windows-style path still resolves.
        String filePathSelect = produtosFileConfig.replace("\\", File.separator);
        Path file = Paths.get(filePathSelect);
        FileLock lock = null; // Declare fora do bloco try
        if (Files.exists(file)) {
            // Abre o arquivo para leitura; o canal é fechado ao fim do bloco
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {

                // Tenta bloquear o arquivo
                lock = channel.tryLock(0, Long.MAX_VALUE, true);

                // Define a codificação desejada
                Charset charset = StandardCharsets.UTF_8;
                
                if (lock != null) {
                    try (FileReader fileReader = new FileReader(file.toFile(), charset);
                            BufferedReader priceTabReader = new BufferedReader(fileReader);) {//operação de leitura
                        
                        
                        
                        //verificar total de linhas a serem importadas
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePathSelect), "UTF-8"))) {
                            //Conta a quantidade de linhas
                            List<String> linhas = new ArrayList<>();
                            String linha;
                            while ((linha = reader.readLine()) != null) {
                                linhas.add(linha);
                            }
                            totallinhas = linhas.size();// esse valor será usado para exibir o progresso.
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        

                        List<String> noItemLines = readNoItemFile();
                        String priceTabLine;
                        while ((priceTabLine = priceTabReader.readLine()) != null) {
                            try {
                                transformPriceTabLine(priceTabLine);
                            } catch (NumberFormatException e) {
                                // A line with no digits in its code or value, such as a header,
                                // is not a product and is left out.
                                handleNumberFormatException(e);
                                continue;
                            }
                            // verifica se o código do item está na lista de produtos desativados
                            if (noItemLines.contains(extractSemValor(transformPriceTabLine(priceTabLine)))) {
                                // ignora o item da lista de update
                            } else {
                                priceTabLines.add(transformPriceTabLine(priceTabLine));
                                totallinhasposi = priceTabLines.size();// esse valor será usado para exibir o progresso.

                                // Atualizar o status de sincronização offline com o progresso
                                try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + UP_SYNCOFF_STATUS_FILE_PATH))) {
                                    // The file is overwritten for each kept line with
                                    // "total:kept". Skipped items are not counted, so 100 lines
                                    // with 3 deactivated end at "100:97".
                                    syncWriter.write(totallinhas + ":" + totallinhasposi);// Escreve a variável no arquivo
                                    syncWriter.newLine();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                } else {
                    statusMessage += "indicou que o arquivo está sendo acessado por outro processo.";
                    // Unread, the file must not count as empty: that would mark every product for
                    // DELETE and empty the backup.
                    throw new IOException("Arquivo de dados bloqueado por outro processo.");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Certifique-se de liberar o bloqueio, independentemente de ocorrer uma exceção ou não
                if (lock != null && lock.isValid()) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            statusMessage += "indicou Arquivo não encontrado.";
            throw new NoSuchFileException(filePathSelect);
        }
        return priceTabLines;
    }

    /**
     * Lines containing '|' or ';' are only normalised: '|' becomes ';', ",;," collapses to ';' and
     * quotes are dropped. For example 123,|,Arroz becomes 123;Arroz. Other lines are treated as
     * fixed width: a 13-character code, then a description, then a value field.
     */
    private String transformPriceTabLine(String priceTabLine) {
        String transformedLinereplace = priceTabLine.replace("|", ";").replace(",;,", ";").replace("\"", "");
        // Troca os separadores por ';' e remove as aspas duplas da linha

        StringBuilder transformedLine = new StringBuilder(transformedLinereplace);

        if (!priceTabLine.contains("|") && !priceTabLine.contains(";")) {
            if (transformedLine.length() >= 13) {
                // Insere o caractere ';' da posição 13
                transformedLine.insert(13, ';');
            }

            // Position 34 is counted after the first insert, so this marks original column 33.
            // Columns 14 to 33 now hold the description.
            if (transformedLine.length() >= 34) {
                transformedLine.insert(34, ';');
            }

            // The ten characters at 35..44 keep only their digits and are parsed as int. For
            // example "0000001990" becomes "1990," followed by the rest of the line. A field with
            // no digits, or a value over 2147483647, makes parseInt throw NumberFormatException,
            // and readPriceTabFile then leaves the line out.
            if (transformedLine.length() >= 45) {
                // Converte o valor entre as colunas 35 e 45 para inteiro
                int intValue = Integer.parseInt(transformedLine.substring(35, 45).replaceAll("[^0-9]", ""));
                transformedLine = new StringBuilder(transformedLine.substring(0, 35) + intValue + "," + transformedLine.substring(45));
            }

            if (transformedLine.length() >= 13) {
                // Continua o código para remover os espaços em branco
                transformedLine.replace(13, 34, transformedLine.substring(13, Math.min(34, transformedLine.length())).trim());
            }

            if (transformedLine.length() >= 13) {
                // Leading zeros of the code disappear: "0007891234567" becomes 7891234567. A code
                // with no digits throws NumberFormatException.
                long longValue = Long.parseLong(transformedLine.substring(0, 13).replaceAll("[^0-9]", ""));
                transformedLine = new StringBuilder(longValue + transformedLine.substring(13));
            }
        }

        return transformedLine.toString();
    }

    private void updateFileStatus(int value) {
        String filePath = folderPath + FILE_STATUS_FILE_PATH;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // The file is overwritten with the bare number and no newline. checkFileStatusMain
                // parses it with parseInt.
                file.createNewFile();
            }

            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(String.valueOf(value));
            bw.close();
            fw.close();
        } catch (IOException e) {
            handleIOException(e);
        }
    }

    /**
     * Items are keyed by code, the text before the first ';'. Same code with an identical line
     * gives no entry. Same code with the same code;description pair but a different line is an
     * UPDATE. Same code with a new description gives a DELETE and then a NEW, both carrying the
     * new line.
     */
    private void updateFiles(List<String> priceTabLines) {
        try {
            List<String> backupLines = readBackupFile();
            List<String> newLines = new ArrayList<>();
            List<String> delLines = new ArrayList<>();
            List<String> updLines = new ArrayList<>();

            List<String> backupLinesSemValorComDescricao = extractSemValorComDescricao(backupLines); // código e descrição de cada item do backup
            List<String> backupLinesSemValor = extractSemValor(backupLines); // código de cada item do backup_produtos.txt

            List<String> priceTabLinesSemValor = extractSemValor(priceTabLines);

            for (String line : priceTabLines) {
                String modifiedLine = extractSemValor(line);// recebe apenas o código do item
                String modifiedLineComDescricao = extractSemValorComDescricao(line); // recebe o código com a descrição

                if (backupLinesSemValor.contains(modifiedLine)) {
                    // verifica se o item atualizado existe no backup
                    if (!backupLines.contains(line)) {
                        if (!backupLinesSemValorComDescricao.contains(modifiedLineComDescricao)) { // descrição alterada: remove e adiciona o mesmo item
                            delLines.add(line); //marca o LINHA INTEIRA para remover o item 
                            newLines.add(line); //marca o LINHA INTEIRA a ser adicionado o mesmo item
                        } else {
                            updLines.add(line); //marca a LINHA INTEIRA para atualizar o item
                        }
                    }
                } else {
                    newLines.add(line);
                }

            }

            // Verificar itens existentes no backup que estão faltando no priceTabLine
            for (String line : backupLines) {
                String modifiedLine = extractSemValor(line);
                if (!priceTabLinesSemValor.contains(modifiedLine)) {
                    delLines.add(line);
                }
            }

            // Registra os itens a serem deletados
            updateSyncFileWithPrefix(delLines, "DELETE:");

            // Registra os novos itens
            updateSyncFileWithPrefix(newLines, "NEW:");

            // Registra os itens a serem atualizados
            updateSyncFileWithPrefix(updLines, "UPDATE:");

            // atualiza o BACKUP
            updateBackupFile(priceTabLines);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<String> extractSemValor(List<String> lines) {
        List<String> modifiedLines = new ArrayList<>();
        for (String line : lines) {
            modifiedLines.add(extractSemValor(line));
        }
        return modifiedLines;
    }

    private String extractSemValor(String line) {
        // split drops trailing empty fields. "123;Arroz;10,50" gives "123", but "123;" has one
        // part and is returned whole as "123;".
        String[] parts = line.split(";");
        if (parts.length >= 2) {
            return parts[0];
        }
        return line;
    }

    private List<String> extractSemValorComDescricao(List<String> lines) {
        List<String> modifiedLines = new ArrayList<>();
        for (String line : lines) {
            modifiedLines.add(extractSemValorComDescricao(line));
        }
        return modifiedLines;
    }

    private String extractSemValorComDescricao(String line) {
        String[] parts = line.split(";");
        if (parts.length >= 2) {
            // For example "123;Arroz;10,50" gives "123;Arroz".
            return parts[0] + ";" + parts[1];
        }
        return line;
    }

    private List<String> readBackupFile() throws IOException {
        List<String> backupLines = new ArrayList<>();
        File backupFile = new File(folderPath + BACKUP_FILE_PATH);
        if (backupFile.exists()) {
            try (BufferedReader backupReader = new BufferedReader(new FileReader(backupFile))) {
                String backupLine;
                List<String> eansItemLines = readEansItemFile();

                while ((backupLine = backupReader.readLine()) != null) {
                    // A backup line is kept only if its code appears in lista_ean_site.db. Without
                    // that file the backup counts as empty, so every data line becomes NEW.
                    if (eansItemLines.contains(extractSemValor(transformPriceTabLine(backupLine)))) {
                        backupLines.add(backupLine);
                    }
                }
            }
        }
        return backupLines;
    }

    private List<String> readEansItemFile() throws IOException {
        List<String> eansItemLines = new ArrayList<>();
        File eansItemFile = new File(folderPath + LISTA_EAN_SITE_FILE_PATH);

        if (eansItemFile.exists()) {
            try (BufferedReader eansItemReader = new BufferedReader(new FileReader(eansItemFile))) {
                String eansItemLine;
                while ((eansItemLine = eansItemReader.readLine()) != null) {
                    // Values are split on commas without trimming. "1, 2" yields " 2", which never
                    // matches a code.
                    String[] splitLine = eansItemLine.split(",");
                    for (String value : splitLine) {
                        eansItemLines.add(value);
                    }
                }
            }
        }
        return eansItemLines;
    }

    private List<String> readNoItemFile() throws IOException {
        List<String> noItemLines = new ArrayList<>();
        File noItemFile = new File(folderPath + PRODUTO_DESATIVADO_FILE_PATH);

        if (noItemFile.exists()) {
            try (BufferedReader noItemReader = new BufferedReader(new FileReader(noItemFile))) {
                String noItemLine;
                while ((noItemLine = noItemReader.readLine()) != null) {
                    noItemLines.add(noItemLine.split(";")[0]); // Adiciona apenas a parte antes do ponto-e-vírgula
                }
            }
        }
        return noItemLines;
    }

    private List<String> readNoItemFileNormal() throws IOException {
        List<String> noItemLines = new ArrayList<>();
        File noItemFile = new File(folderPath + PRODUTO_DESATIVADO_FILE_PATH);

        if (noItemFile.exists()) {
            try (BufferedReader noItemReader = new BufferedReader(new FileReader(noItemFile))) {
                String noItemLine;
                while ((noItemLine = noItemReader.readLine()) != null) {
                    noItemLines.add(noItemLine);
                }
            }
        }
        return noItemLines;
    }

    private void updateSyncFileWithPrefix(List<String> lines, String prefix) {
        boolean success = false;
        boolean successSync = false;
        // Each attempt sleeps 15 seconds first, even with an empty list, so updateFiles waits at
        // least 45 seconds. The loop stops once both files are written; a retry does not append
        // the queue lines again.
        while (!success) {
            try {
                Thread.sleep(15000);
                if (!successSync) {
                    successSync = updateSyncFile(lines, prefix);
                }
                success = successSync && updateSyncFileDetalhes(lines, prefix);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean updateSyncFile(List<String> lines, String prefix) {
        try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNC_FILE_PATH, true))) {
            for (String line : lines) {
                syncWriter.write(prefix + line);
                syncWriter.newLine();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean updateSyncFileDetalhes(List<String> lines, String prefix) {
        try (BufferedWriter syncWriter = new BufferedWriter(new FileWriter(folderPath + SYNCOFF_DETALHES_STATUS_FILE_PATH, true))) {
            for (String line : lines) {
                String timestamp = getCurrentDateTime();
                String action = prefix
                        .replace("NEW:", "NOVO ITEM")
                        .replace("UPDATE:", "ATUALIZAÇÃO")
                        .replace("DELETE:", "DELETE");
                // Produces lines such as "Em dd/MM/yyyy, às HH:mm:ss, NOVO ITEM(123;Arroz;10,50)."
                // with a fresh timestamp per line.
                String formattedLine = String.format("%s%s(%s).", timestamp, action, line);

                syncWriter.write(formattedLine);
                syncWriter.newLine();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void updateBackupFile(List<String> priceTabLines) {
        // The file is replaced, not appended: the current data lines first, then
        // produto_desativado.db copied verbatim.
        try (BufferedWriter backupWriter = new BufferedWriter(new FileWriter(folderPath + BACKUP_FILE_PATH))) {
            for (String line : priceTabLines) {
                backupWriter.write(line);
                backupWriter.newLine();
            }

            List<String> noItemLinesNormal = readNoItemFileNormal();
            for (String line : noItemLinesNormal) {
                backupWriter.write(line);
                backupWriter.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getCurrentDateTime() {
        LocalDateTime currentDateTime = LocalDateTime.now();
        // The trailing ", " lets callers append text directly.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'Em' dd/MM/yyyy, 'às' HH:mm:ss, ");
        return currentDateTime.format(formatter);
    }

    private boolean verificarExistenciaArquivo(String filePath) {
        File arquivo = new File(filePath);
        return arquivo.exists();
    }

    private void handleIOException(IOException e) {
        e.printStackTrace();
    }

    private void handleNumberFormatException(Exception e) {
        // Handle the NumberFormatException
        e.printStackTrace();
    }
}
