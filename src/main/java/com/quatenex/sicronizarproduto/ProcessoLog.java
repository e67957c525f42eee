package com.quatenex.sicronizarproduto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * First task of every sync round. It checks the login of quatenex.ini on the site, as ProcessoNET
 * does, and writes 0 to login_status.log when it works and 1 otherwise. ProcessoNET and the
 * settings window read that file. Each check adds one dated line to verify_login_status.log.
 */
public class ProcessoLog implements Runnable {
	private String folderPath;
	private String dominioSite;

	private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";
	private static final String LOGIN_STATUS_FILE_PATH = File.separator + "login_status.log";
	private static final String VERIFY_LOGIN_STATUS_FILE_PATH = File.separator + "verify_login_status.log";

	public ProcessoLog(String folderPath, String dominioSite) {
		this.folderPath = folderPath;
		this.dominioSite = dominioSite;
	}

	@Override
	public void run() {
		// Sem o arquivo de configuração não há login a verificar
		if (verificarExistenciaArquivo(folderPath + CONFIG_FILE_PATH)) {
			ProcessoNET processoNET = new ProcessoNET(folderPath, dominioSite);
			processoNET.loadConfigurationFromFileMain();
			if (processoNET.checkLoginStatusMainNet()) {
				writeNewValueToFile(LOGIN_STATUS_FILE_PATH, 0);
				appendLineToFile(VERIFY_LOGIN_STATUS_FILE_PATH,
						getCurrentDateTime() + "o ACESSO AO SITE foi realizado com êxito.");
			} else {
				writeNewValueToFile(LOGIN_STATUS_FILE_PATH, 1);
				appendLineToFile(VERIFY_LOGIN_STATUS_FILE_PATH, getCurrentDateTime()
						+ "o ACESSO AO SITE falhou; confira o email e a senha em Configurações.");
			}
		}
	}

	private void writeNewValueToFile(String fileName, int value) {
		Path filePath = FileSystems.getDefault().getPath(folderPath, fileName);
		try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
			writer.println(value);
		} catch (IOException e) {
			handleIOException(e);
		}
	}

	private void appendLineToFile(String fileName, String line) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(folderPath + fileName, true))) {
			writer.write(line);
			writer.newLine();
		} catch (IOException e) {
			handleIOException(e);
		}
	}

	private String getCurrentDateTime() {
		LocalDateTime currentDateTime = LocalDateTime.now();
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
}
