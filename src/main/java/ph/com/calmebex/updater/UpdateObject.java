/*
 * Holds one update entry, for the main application or a related component, filled from the update
 * XML and shown as a row in the update list.
 */
package ph.com.calmebex.updater;

import java.io.Serializable;

public class UpdateObject implements Serializable {
    /**
     * Element and attribute names of the update XML, which UpdateXMLHandler compares against local
     * names.
     */
    public static final String TAG_VERSION = "versionCode";
    public static final String TAG_WHITELISTED = "whitelisted";
    public static final String TAG_PHOTOURL = "photoURL";
    public static final String TAG_URL = "url";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_UPDATES = "updates";
    public static final String TAG_UPDATE = "update";
    public static final String TAG_NAME = "applicationName";
    public static final String TAG_CHECKSUM = "checksum";
    public static final String TAG_DISABLE = "disable";
    public static final String TAG_TYPE = "type";
    /**
     * Values of the update element's type attribute; the handler treats anything other than "main"
     * as related.
     */
    public static final String TYPE_MAIN = "main";
    public static final String TYPE_RELATED = "related";
    public static final String TAG_FILESIZE = "filesize";
    public static final String TAG_BASELINEVERSION = "baselineVersion";
    public static final String TAG_PACKAGENAME = "packageName";
    
	int baseline_version;
    int versionCode;
    boolean disableCurrentVersion;
    String package_name;
    String url;
    String photoURL;
    String description;
    long filesize;
    String name;
    String type;
    boolean isMandatory;
    /**
     * Fed to the row's ProgressBar; the value 0 is shown as "(waiting)".
     */
    int download_progress = 0;
    String checksum;
    boolean downloaded;
    /**
     * New entries start selected; populateViews sets this to false once the item is downloaded.
     */
    boolean selected = true;
    boolean isWhitelisted;
    boolean downloading = false;
    boolean currentVersionUpdated;
}
