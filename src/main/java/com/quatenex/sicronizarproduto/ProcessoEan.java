package com.quatenex.sicronizarproduto;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * Checks the credentials from quatenex.ini against the server and stores the returned EAN
 * list in lista_ean_site.db. It counts the latch down once when it finishes. ProcessoInd and
 * ProcessoLnk ask other endpoints of the same shape ("true:value") through the protected
 * constructor.
 */
public class ProcessoEan implements Runnable {
	private String passConfig; // Variável para senha
	private String folderPath; // Variável para a pasta
	private String emailConfig;
	private String dominioSite;
	private String valorRecebido = "";
	// declarar o CountDownLatch como uma variável de instância
	private final CountDownLatch latch;
	private final String apiPath;
	private final String arquivoPath;
	private final String valorRecusado;
	private static final String LISTA_EAN_SITE_FILE_PATH = File.separator + "lista_ean_site.db";
	private static final String CONFIG_FILE_PATH = File.separator + "quatenex.ini";

	// Construtor da classe: recebe a pasta, o domínio do site e o latch
	public ProcessoEan(String folderPath, String dominioSite, CountDownLatch latch) {
		this(folderPath, dominioSite, latch, "controlers/api_check_login_eans.php", LISTA_EAN_SITE_FILE_PATH, "");
	}

	// apiPath é a API consultada, arquivoPath recebe o valor após "true:" e valorRecusado é
	// gravado quando o site recusa o login ou falha
	protected ProcessoEan(String folderPath, String dominioSite, CountDownLatch latch, String apiPath,
			String arquivoPath, String valorRecusado) {
		this.folderPath = folderPath;
		this.dominioSite = dominioSite;
		this.latch = latch;
		this.apiPath = apiPath;
		this.arquivoPath = arquivoPath;
		this.valorRecusado = valorRecusado;
	}

	// O método run da classe ProcessoEan
	@Override
	public void run() {
		// Without a config file nothing is written, and any existing list file is left as it is.
		if (verificarExistenciaArquivo(folderPath + CONFIG_FILE_PATH)) {
			loadConfigurationFromFileMain();
			// Verificar o status do usuário no servidor principal
			if (checkUserIdStatusMainNet()) {
				writeNewValueToFile(arquivoPath, valorRecebido);
			} else {
				// A rejection or any error writes valorRecusado, which empties the list file.
				writeNewValueToFile(arquivoPath, valorRecusado);
			}
		}
		// Fim da lógica condicional

		// No final do método run da classe ProcessoEan
		latch.countDown();
	}

	/**
	 * Returns true only for HTTP 200 with a body like "true:789;123", whose text after the first
	 * colon becomes valorRecebido.
	 */
	private boolean checkUserIdStatusMainNet() {
		if (emailConfig == null || emailConfig.trim().isEmpty())
			return false;
		if (passConfig == null || passConfig.trim().isEmpty())
			return false;
		try {
			String url = dominioSite + apiPath;

			// Encoding keeps an '&' or '=' inside the email or password from splitting the form
			// fields.
			String userParam = "user=" + URLEncoder.encode(emailConfig, StandardCharsets.UTF_8.toString());
			String passParam = "pass=" + URLEncoder.encode(passConfig, StandardCharsets.UTF_8.toString());
			String params = userParam + "&" + passParam;

			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);

			// Configurando a codificação UTF-8
			try (OutputStream os = con.getOutputStream();
					OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
				osw.write(params);
				osw.flush();
			}
			int responseCode = con.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) { // Verifica se a requisição foi bem sucedida
				return false;
			}

			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				String inputLine;
				StringBuilder response = new StringBuilder();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				// readLine drops line breaks, so a multi-line body is joined. Only the text
				// between the first and second ':' is kept.
				String[] parts = response.toString().split(":");
				if (parts.length < 2 || parts[0] == null || parts[1] == null) {
					return false; // Retorna false se a resposta não estiver no formato esperado ou nulos
				}
				// Atualiza o valorRecebido com a segunda parte da resposta
				valorRecebido = parts[1].trim();
				// Retorna true se o status for "true"
				return "true".equals(parts[0].trim());
			}

		} catch (IOException e) {
			// Tratar erros de entrada/saída
			handleIOException(e);
		}
		return false;
	}

	/**
	 * Reads the lines "Endereço de Email:" and "Senha:". A later duplicate overrides an earlier
	 * one. Bytes use the default charset, so the 'ç' prefix must match it. trim removes a trailing
	 * '\r'.
	 */
	private void loadConfigurationFromFileMain() {
		String configFilePath = folderPath + CONFIG_FILE_PATH;
		File configFile = new File(configFilePath);
		if (!configFile.exists()) {
			// Arquivo de configuração não existe, sair sem fazer nada
			return;
		}
		try {
			String content = new String(Files.readAllBytes(Paths.get(configFilePath)));
			String[] lines = content.split("\n");
			for (String line : lines) {
				if (line.startsWith("Endereço de Email:")) {
					emailConfig = line.substring("Endereço de Email:".length()).trim();
				} else if (line.startsWith("Senha:")) {
					passConfig = line.substring("Senha:".length()).trim();
				}
			}
		} catch (IOException e) {
			handleIOException(e); // Utiliza o método de tratamento comum para IOException
		}
	}

	private boolean verificarExistenciaArquivo(String filePath) {
		File arquivo = new File(filePath);
		return arquivo.exists();
	}

	private void writeNewValueToFile(String fileName, String value) {
		// fileName begins with a separator and is joined under folderPath. The file is created or
		// truncated and gets the value with no newline.
		Path filePath = FileSystems.getDefault().getPath(folderPath, fileName);
		try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(filePath))) {
			writer.print(value);
		} catch (IOException e) {
			handleIOException(e); // Utiliza o método de tratamento comum para IOException
		}
	}

	// Método comum para tratamento de IOException
	private void handleIOException(IOException e) {
		// Exibe a exceção no console
		e.printStackTrace();
	}

	// Método comum para tratamento de Exception
	private void handleNumberFormatException(Exception e) {
		// Exibe a exceção no console
		e.printStackTrace();
	}
}
