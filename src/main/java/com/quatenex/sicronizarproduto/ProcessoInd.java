package com.quatenex.sicronizarproduto;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Asks the site for the numeric id of the account in quatenex.ini and writes it to user_id.log,
 * or 0 when the site refuses the login or cannot be reached. It counts the latch down when it
 * finishes, as ProcessoEan does.
 */
public class ProcessoInd extends ProcessoEan {
	private static final String USER_ID_STATUS_FILE_PATH = File.separator + "user_id.log";

	public ProcessoInd(String folderPath, String dominioSite, CountDownLatch latch) {
		super(folderPath, dominioSite, latch, "controlers/api_check_login_id.php", USER_ID_STATUS_FILE_PATH, "0");
	}
}
