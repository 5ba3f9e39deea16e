package ph.com.calmebex.updater;

public class Constants {

	/**
	 * THESE ARE CONSTANTS needed by the package to function properly
	 * LEAVE THIS ALONE
	 */
	
	/**
	 * The URL of the webservice
	 */
	public static String UPDATER_URL = "http://updates.example";
	
	public static String UPDATER_TEMP_URL = "http://203.0.113.10:8080";
	
	/**
	 * The API Key that will be used to access the Update Server API.
	 */
	public static final String UPDATER_API_KEY = "YOUR_UPDATER_API_KEY";
	

}
