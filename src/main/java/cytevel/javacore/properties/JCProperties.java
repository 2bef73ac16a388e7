package cytevel.javacore.properties;

import cytevel.javacore.JavaCoreRuntimeException;
import cytevel.javacore.logger.ILogger;
import cytevel.javacore.logger.Log;

import java.util.Properties;

/**
 * JCProperties is a class for access to the configuration properties
 * The class is not allow to create instance and all elements are being accessed via static fields
 * 
 */
public final class JCProperties {

	/** path of mood map file */
	public static String MOODMAP_FILE = "/cytevel/moods/moodmap3.dat";
	
	/** path of search index file */
	public static String SEARCH_FILE = "/cytevel/search/search.dat";

	/** path of catalog file */
	public static String CATALOG_FILE = "/cytevel/catalog.json";
	
	/** id of client  */
	public static String CLIENT_NAME;	

	/** debug flag  */
	public static boolean DEBUG;

	public static String ARTWORK_SAVE_DIR = "/cytevel/artwork/";

	public static String RECOGNIZED_SAVE_DIR = "/cytevel/recognized/";

	/** time out for upload preview*/
	public static int PREVIEW_TIMEOUT;

	/** time out for download artwork*/
	public static int ARTWORK_TIMEOUT;

	/** batch size for song import */
	public static int SONG_IMPORT_BATCH_SIZE;

	/** Error URL*/
	private static String ERROR_URLS;

	/** id of client key */
	private static final String CLIENT_NAME_KEY = "client_name";

	/**  Share URL*/
	private static String SHARE_URL;

	private static final String SHARE_URL_KEY = "share_urls";
	/** debug flag key */
	private static final String DEBUG_KEY = "debug";

	private static final String PREVIEW_UPLOAD_TIMEOUT_KEY = "upload_time_out";
	
	private static final String  ARTWORK_TIMEOUT_KEY ="download_artwork_timeout";

	/** Error URL key*/
	private static final String ERROR_URLS_KEY = "error_urls";

	/** P2P URL */
	private static String P2P_URL;

	private static final String P2P_URL_KEY = "p2p_url";

	/** Service URL */
	private static String SERVICE_URLS;

	/** Service URL key*/
	private static final String SERVICE_URLS_KEY = "service_urls";

	/** Upload URL */
	private static String UPLOAD_URLS;

	/** Upload URL key*/
	private static final String UPLOAD_URLS_KEY = "upload_urls";

	/** import songs batch size key */
	private static final String SONG_IMPORT_BATCH_SIZE_KEY = "import_songs_batch_size";

	/** logger class name key */
	private static final String LOGGER_KEY  = "logger";
	
	private JCProperties() {
	}

	/**
	 * Load properties and initialize fields
	 * 
	 * @param properties
	 */
	public static void initialize(final Properties properties) {
		CLIENT_NAME = properties.getProperty(CLIENT_NAME_KEY);
		DEBUG = Boolean.valueOf(properties.getProperty(DEBUG_KEY, "false"));
		PREVIEW_TIMEOUT = Integer.parseInt(properties.getProperty(PREVIEW_UPLOAD_TIMEOUT_KEY, "10"));
		ARTWORK_TIMEOUT = Integer.parseInt(properties.getProperty(ARTWORK_TIMEOUT_KEY, "1"));
		SERVICE_URLS = properties.getProperty(SERVICE_URLS_KEY);
		ERROR_URLS = properties.getProperty(ERROR_URLS_KEY);
		UPLOAD_URLS = properties.getProperty(UPLOAD_URLS_KEY);
		SHARE_URL = properties.getProperty(SHARE_URL_KEY);
		P2P_URL = properties.getProperty(P2P_URL_KEY);
		SONG_IMPORT_BATCH_SIZE = Integer.parseInt(properties.getProperty(SONG_IMPORT_BATCH_SIZE_KEY, "256"));
		
		String logger = properties.getProperty(LOGGER_KEY);
		if(logger != null){
			try {
				@SuppressWarnings("unchecked")
				Class<ILogger> loggerClass = (Class<ILogger>) Class.forName(logger);
				Log.setLogger(loggerClass.newInstance());
			} catch (ClassNotFoundException e) {
				throw new JavaCoreRuntimeException("unable to load logger class " + e.getMessage());
			} catch (InstantiationException e) {
				throw new JavaCoreRuntimeException("unable to load logger class " + e.getMessage());
			} catch (IllegalAccessException e) {
				throw new JavaCoreRuntimeException("unable to load logger class " + e.getMessage());
			}
		}
	}

	/**
	 * Get service url
	 * 
	 * @return the service urls
	 */
	public static String getServiceUrl() {
		return SERVICE_URLS;
	}

	/**
	 * Get upload url
	 * 
	 * @return the upload urls
	 */
	public static String getUploadUrl() {
		return UPLOAD_URLS;
	}	
	
	
	
	/**
	 * Get error service url
	 * 
	 * @return the error urls
	 */
	public static String getErrorUrl() {
		return ERROR_URLS;
	}

	/**
	 * Get share service url
	 * 
	 * @return the share urls
	 */
	public static String getShareUrl() {
		return SHARE_URL;
	}


	/**
	 * Get p2p url
	 * 
	 * @return the p2p url
	 */
	public static String getP2PUrl() {
		return P2P_URL;
	}
}
