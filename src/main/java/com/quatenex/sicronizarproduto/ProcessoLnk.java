package com.quatenex.sicronizarproduto;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Asks the site for the catalogue link of the account in quatenex.ini and writes it to
 * user_link.log, which stays empty when the site refuses the login or cannot be reached. It counts
 * the latch down when it finishes, as ProcessoEan does.
 */
public class ProcessoLnk extends ProcessoEan {
	private static final String USER_LINK_STATUS_FILE_PATH = File.separator + "user_link.log";

	public ProcessoLnk(String folderPath, String dominioSite, CountDownLatch latch) {
		super(folderPath, dominioSite, latch, "controlers/api_check_login_link.php", USER_LINK_STATUS_FILE_PATH, "");
	}
}
