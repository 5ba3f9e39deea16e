/*
 * Shows one main update and a list of related app updates, lets the user choose which to fetch,
 * downloads them, and opens the system installer for each finished package. initialize loads the
 * updates from UpdaterService, checks storage for files already downloaded (by checksum), and
 * fills both the header views and the list adapter. The Update button builds mDownloadList, may
 * first warn about mobile-data charges, and then queues DownloadWorkerThread tasks that report
 * back through mHandler. The handler updates rows and starts installation when a download
 * completes. A receiver for package added/changed broadcasts is registered in onCreate and
 * unregistered in onDestroy, and static flags keep the screen from finishing while downloads or
 * installs are running.
 */
package ph.com.calmebex.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdaterListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	private static final String TAG = "UpdaterListActivity";
	
	private ListView mRelatedListView;
	private ArrayList<UpdateObject> mRelatedUpdates;
	private UpdateObjectAdapter mUpdateAdapter;
	private LinearLayout mUpdateButtonLayout;
	private Button mButtonUpdate;
	private Button mButtonSelectAll;
	private boolean bSelectAll = true;
	private UpdateObject mMainUpdate;
	private RelativeLayout mMainUpdateParent;
	private UpdateObjectAdapter.ViewHolder mMainUpdateHolder;
	private RelativeLayout mRelatedListHeader;
	private LinearLayout mRelatedListLayout;
	private ArrayList<UpdateObject> mDownloadList;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once this screen has
	 * been destroyed.
	 */
	private static UpdaterListActivity mUpdaterListActivity;
	private ImageManager imageManager;
	/**
	 * Static, so the value survives across instances. Set when downloads are queued and cleared
	 * when the last item in mDownloadList completes or fails; onKeyDown and onStop both read it.
	 */
	private static boolean mIsDownloading;
	/**
	 * True from the moment the package installer is launched until onActivityResult returns; it
	 * keeps onStop from finishing the activity while the installer is in front.
	 */
	private static boolean mIsInstalling;
	
	/**
	 * Receives package added/changed broadcasts through the filter set up in
	 * registerIntentReceiver.
	 */
	InstallReceiver ir = new InstallReceiver();
	
	private static final int DIALOG_MEMORY_LOW = 1; 			// for low memory
	private static final int DIALOG_UNWHITELISTED = 2; 			// for unwhitelisted apps on mobile data
	
	protected static UpdaterListActivity getInstance(){
		return mUpdaterListActivity;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        // The static reference must be set before the receiver is registered, so that anything
        // reaching the activity through getInstance finds it.
        mUpdaterListActivity = this;
        registerIntentReceiver();
        
    	initViews();
        initialize();
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Starts an analytics session for this activity; onStop ends it, so the two calls stay
		// paired across start/stop cycles.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    
    private void initViews(){
        setContentView(R.layout.download_list);
        mRelatedListView = (ListView) findViewById(R.id.componentsLV);
        mRelatedListView.setOnItemClickListener(this);
        mUpdateButtonLayout = (LinearLayout) findViewById(R.id.updatebuttonLL);
        mButtonUpdate = (Button) findViewById(R.id.updateBtn);
        mButtonUpdate.setOnClickListener(this);
        mButtonSelectAll = (Button) findViewById(R.id.selectall_button);
        mButtonSelectAll.setOnClickListener(this);
        
        mMainUpdateParent = (RelativeLayout) findViewById(R.id.mainupdateRL);
        mMainUpdateParent.setOnClickListener(this);
        
        mRelatedListHeader = (RelativeLayout) findViewById(R.id.componentsheaderLL);
        mRelatedListLayout = (LinearLayout) findViewById(R.id.componentupdatesLL);
    }
    
    private void initialize(){
    	imageManager = new ImageManager(getApplicationContext());

    	// The main update is assumed non-null from here on: populateList, getDownloadList and the
    	// click handlers dereference it without checks.
    	mMainUpdate = UpdaterService.getMainUpdate(this);
        mRelatedUpdates = UpdaterService.getRelativeAppUpdates(this);
        mDownloadList = new ArrayList<UpdateObject>();
   
        showListinLogs();
        
        // Fills in mMainUpdate.downloaded before the header is populated, so the header shows the
        // stored-file state.
        checkAndDisplayUpdateComponent(mMainUpdate);
        mMainUpdateHolder = new UpdateObjectAdapter.ViewHolder();
        UpdateObjectAdapter.identifyViews(mMainUpdateHolder, mMainUpdateParent);
        UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
        populateList();
    }
    
    private void showListinLogs(){
    	if(mRelatedUpdates!=null){
    		String TAG = "UpdateList"; 
    		for (UpdateObject object : mRelatedUpdates) {
    			Log.d(TAG, "*****************************");
    			Log.d(TAG, "name:"+object.name);
    			Log.d(TAG, "apk url:"+object.url);
    			Log.d(TAG, "package name: "+object.package_name);
    		}
    	}
    }
    
    private void populateList(){    	
    	
    	// Becomes true when either the main update or any remaining related update has neither
    	// been installed at its current version nor downloaded. If it stays false, the Update
    	// button area is hidden.
    	boolean download_needed = false;
    	
    	// check if update summary/main needs to be downloaded
    	if(!mMainUpdate.currentVersionUpdated && !mMainUpdate.downloaded)
    		download_needed = true;
    	
        if(mRelatedUpdates.size()>0){ // make sure relative updates are greater than zero
        	
        	// add related updates list to the view
        	if(addRelatedUpdatesToView())
        		download_needed = true;
        	else
        		mButtonSelectAll.setVisibility(View.GONE);
        		
        }else{
    		mRelatedListHeader.setVisibility(View.GONE);
        	mRelatedListLayout.setVisibility(View.GONE);
        }
        
    	if(!download_needed){
    		mUpdateButtonLayout.setVisibility(View.GONE);
        	mButtonUpdate.setVisibility(View.GONE);
    	}
    	
    	
        // After a configuration change the adapter is kept from the previous instance. It is
        // reused here, but refilled with this instance's freshly loaded list.
        mUpdateAdapter = (UpdateObjectAdapter) getLastNonConfigurationInstance();
        if(mUpdateAdapter==null){
        	mUpdateAdapter = new UpdateObjectAdapter(this, 0, mRelatedUpdates, imageManager);
        }else{
        	// The items are copied first so the list being re-added does not depend on the
        	// adapter's own contents, which clear() empties.
        	ArrayList<UpdateObject> current = new ArrayList<UpdateObject>(mRelatedUpdates);
        	mUpdateAdapter.clear();
        	for(UpdateObject uo : current) mUpdateAdapter.add(uo);
        	mUpdateAdapter.notifyDataSetChanged();
        }
        mRelatedListView.setAdapter(mUpdateAdapter);
    }
    
    private boolean addRelatedUpdatesToView(){
    	boolean download_needed = false;
    	
    	// remove items whose current version is already installed,
        // check the downloaded state of the rest
        int size = mRelatedUpdates.size();
        for(int i=0; i<size;i++){
        	UpdateObject uo = mRelatedUpdates.get(i);
        	// Removal shifts later items left. Decrementing i and re-reading size makes the next
        	// pass look at the item that moved into slot i. Example: if items 0 and 1 are both
        	// installed, item 1 becomes item 0 and is checked on the next pass.
        	if(uo.currentVersionUpdated) {
        		mRelatedUpdates.remove(uo);
        		size = mRelatedUpdates.size();
        		--i;
        	}
        	else{
        		checkAndDisplayUpdateComponent(uo);
        		if(!uo.currentVersionUpdated && !uo.downloaded)
        			download_needed = true;
        	}
        }
    	
    	return download_needed;
    }
    
    /**
     * Looks for the file named by the last URL path segment, first under Updates/ on external
     * storage and then in the app's internal files directory. For a URL ending in /foo.apk this
     * checks <external>/Updates/foo.apk and then <files>/foo.apk. An item counts as downloaded
     * only if a file is found and its checksum matches uo.checksum.
     */
    private void checkAndDisplayUpdateComponent(UpdateObject uo){
    	Uri uri = Uri.parse(uo.url);
        String filename = uri.getLastPathSegment();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Updates/";
        path += filename;
        if(Utilities.checkFileExists(path)){
        	uo.downloaded = Utilities.isCheckSumEqual(path, uo.checksum);
        }else{
        	// if not existing in sdcard, then check internal filepath
        	String internalPath = getFilesDir().getAbsolutePath();
        	path = internalPath + "/" + filename;
        	if(Utilities.checkFileExists(path))
        		uo.downloaded = Utilities.isCheckSumEqual(path, uo.checksum);
        	else
        		uo.downloaded = false;
        }
    }
    
    /**
     * Collects selected related items first and puts the main update last; the resulting order is
     * the order in which startDownloads queues the tasks.
     */
    private ArrayList<UpdateObject> getDownloadList(){
    	ArrayList<UpdateObject> downloadObjects = new ArrayList<UpdateObject>();
    	for(UpdateObject update:mRelatedUpdates){
    		if(update.selected) downloadObjects.add(update);
    	}
    	if(mMainUpdate.selected) downloadObjects.add(mMainUpdate);
    	
    	return downloadObjects;
    }
    
    /**
     * isInternal selects the destination. When it is false, the file goes to the Updates/ folder
     * on external storage. When it is true, only the bare filename is passed, with the flag, to
     * DownloadWorkerThread.
     */
    private void startDownloads(ArrayList<UpdateObject> list, boolean isInternal){
    	mIsDownloading = true; // set flag that download process is going on
    	
    	// Disables both buttons and marks every item as downloading at 0% before any task is
    	// queued, so progress messages always land on rows that are already in progress.
    	showProgressLayouts(list);
    	
	      for(UpdateObject downloadObject:list){
	    	  try{
		  			// create filepath
		  			Uri uri = Uri.parse(downloadObject.url);
		  	        String filename = uri.getLastPathSegment();
		  	        
		  	        String parent_path;
		  	        
		  	        if(isInternal){
		  	        	parent_path = "";
		  	        }
		  	        else{
		  	        	parent_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Updates/";
		  	        }
		  	        
		  	       	String filepath = parent_path + filename;
		  	        LogDownloadList(downloadObject.url, filepath);
		  	      	
		  			DownloadWorkerThread downloadTask = new DownloadWorkerThread(this, mHandler, filepath, downloadObject, isInternal);
					DownloadWorkerThreadQueue.getInstance().enqueue(downloadTask);
					Log.d(TAG, "startDownloads(): downloading = " + downloadObject.name);
		  			
	    	  }catch(Exception e){
	    		  Log.d(TAG, "error starting download");
	    		  e.printStackTrace();
	    	  }
	      }
    }
    
    private void LogDownloadList(String url, String path){
    	String TAG = "DownloadList";
    	Log.d(TAG, "*************");
    	Log.d(TAG, "url: " + url);
    	Log.d(TAG, "path: " + path);
    }
    
    private void editUpdatesSelected(boolean select){
    	// Works on a shallow copy so that adding the main update does not put it into
    	// mRelatedUpdates. The items themselves are shared, so the selection changes reach both
    	// the list and the header.
    	ArrayList<UpdateObject> list = (ArrayList<UpdateObject>) mRelatedUpdates.clone();
    	// A mandatory main update is left out, so select-all and deselect-all never change its
    	// selection.
    	if(!mMainUpdate.isMandatory) list.add(mMainUpdate);
    	
    	for(UpdateObject updateObject : list){
    		// Items already downloaded or already installed keep their current selection.
    		if(!updateObject.downloaded && !updateObject.currentVersionUpdated) updateObject.selected = select;
    	}
    }
    
    /**
     * For an item that is already downloaded, a tap opens the installer on its file. Otherwise the
     * tap toggles the item's selection. Items whose current version is installed are ignored.
     */
    private void doItemAction(UpdateObject uo){
    	if(!uo.currentVersionUpdated){ // ignore previously installed updates
    		if(uo.downloaded){
				Uri uri = Uri.parse(uo.url);
			    String filename = uri.getLastPathSegment();
			    String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Updates/" + filename;
			    File f = new File(filepath);
			    // Uses the external Updates/ copy when it exists and falls back to the internal
			    // files directory, the same order checkAndDisplayUpdateComponent uses.
			    if(!f.exists())
		  	    	filepath = getFilesDir() + "/" + filename;
			    Log.d(TAG, "filepath: " + filepath);
			
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
                // Set before the installer starts, so the onStop triggered by the installer coming
                // to the front does not finish this activity.
                mIsInstalling = true;
				startActivityForResult(intent,0);
			}else{
				if(uo.selected){
					uo.selected = false;
					// Deselecting any item clears bSelectAll, so the next press of the select-all
					// button takes the select-all branch.
					bSelectAll = false;
				}else{
					uo.selected = true;
				}
				Log.d(TAG, uo.name + " = " + uo.selected);
			}
    	}
    }
    
    private void showProgressLayouts(ArrayList<UpdateObject> list){
    	mButtonSelectAll.setEnabled(false);
    	mButtonUpdate.setEnabled(false);
    	for(UpdateObject updateObject: list){
		    	// Items of type "main" are shown in the separate header views instead of the list,
		    	// so they are updated there. Every other item is found through the adapter.
		    	if("main".equals(updateObject.type)){
		    		mMainUpdate.downloading = true;
		    		mMainUpdate.download_progress = 0;
		    		UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
		    	} else {
		    		int position = mUpdateAdapter.getPosition(updateObject);
		    		UpdateObject item = mUpdateAdapter.getItem(position);
		    		item.downloading = true;
		    		item.download_progress = 0;
		    	}
    	}
    	mUpdateAdapter.notifyDataSetChanged();
    }
    
    /**
     * position is the item's index in the adapter. -1 means the item is not in the adapter, which
     * is the case for the main update shown in the header.
     */
    private void showDownloadComplete(int position){
    	if(position == -1){
			mMainUpdate.selected = false;
			mMainUpdate.downloaded = true;
			mMainUpdate.downloading = false;
			mMainUpdate.download_progress = 0;
			UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
			// downloaded is set to true just above, so this call goes straight to the installer
			// for the finished file.
			doItemAction(mMainUpdate);
			mDownloadList.remove(mMainUpdate);
			FlurryAgent.logEvent("UpdSmartNetUpdate");
		}else{
			UpdateObject item = mUpdateAdapter.getItem(position);
			Log.d(TAG, "name = " + item.name);
			item.selected = false;
			item.downloaded = true;
			item.downloading = false;
			item.download_progress = 0;
			mUpdateAdapter.notifyDataSetChanged();
			doItemAction(item);
			mDownloadList.remove(item);
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("AppId", item.name);
			FlurryAgent.logEvent("UpdTPDownload", params);
		}
    	// Once every queued item has either completed or failed, the download flag is cleared and
    	// the buttons disabled by showProgressLayouts are enabled again.
    	if(mDownloadList.size()<=0){
        	mIsDownloading = false;
        	mButtonSelectAll.setEnabled(true);
        	mButtonUpdate.setEnabled(true);
        }
    }
    
    /**
     * Resets the failed item to not-downloaded at 0%, removes it from the pending list, records a
     * failure event and shows a toast with the item's name. Uses the same -1 convention as
     * showDownloadComplete.
     */
    private void downloadErrorAction(int position){
    	String name;
    	HashMap<String,String> params = new HashMap<String, String>();
    	
    	if(position == -1){
			mMainUpdate.downloaded = false;
			mMainUpdate.downloading = false;
			mMainUpdate.download_progress = 0;
			UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
			name = mMainUpdate.name;
			mDownloadList.remove(mMainUpdate);
			
			params.put("AppId", mMainUpdate.name);
		}else{
			UpdateObject item = mUpdateAdapter.getItem(position);
			item.downloaded = false;
			item.downloading = false;
			item.download_progress = 0;
			mUpdateAdapter.notifyDataSetChanged();
			name = item.name;
			mDownloadList.remove(item);
			
			params.put("AppId", item.name);
		}
    	
    	FlurryAgent.logEvent("UpdFailedUpdate", params);
    	Toast.makeText(this, getString(R.string.download_failed, name), Toast.LENGTH_SHORT).show();
    	if(mDownloadList.size()<=0){
        	mIsDownloading = false;
        	mButtonSelectAll.setEnabled(true);
        	mButtonUpdate.setEnabled(true);
        }
    }
    
    /**
     * Progress only moves forward: if a row is at 40 and a message reports 35, the message is
     * ignored. A repaint happens only when the value actually increases.
     */
    private void updateDownloadProgress(int position, int progress){
    	if(position == -1){
    		if(mMainUpdate.download_progress<progress){
    			mMainUpdate.download_progress = progress;
    			UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
    		}
		}else{
			UpdateObject item = mUpdateAdapter.getItem(position);
			Log.d(TAG, "item.download_progress: " + item.download_progress + "progress: " + progress);
			if(item.download_progress<progress){
				item.download_progress = progress;
				mUpdateAdapter.notifyDataSetChanged();
			}
		}
    }
    
    // message codes: 0 = error, 1 = complete, 2 = progress, 3 = start
    private Handler mHandler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg){
    		// Messages come from DownloadWorkerThread tasks with the UpdateObject in obj. The
    		// adapter position of that object chooses between the header (-1) and a list row.
    		switch(msg.what){
    		case 1:{
    			Log.d(TAG, "Message DOWNLOAD_COMPLETE received!");
    			UpdateObject item = (UpdateObject)msg.obj;
    			int position = mUpdateAdapter.getPosition(item);
    			showDownloadComplete(position);
    			break;
    		}
    		
    		case 0:{
    			Log.d(TAG, "Message DOWNLOAD_ERROR received!");
    			UpdateObject item = (UpdateObject)msg.obj;
    			int position = mUpdateAdapter.getPosition(item); 
    			downloadErrorAction(position);
    			break;
    		}
		
    		case 3:{
    			Log.d(TAG, "Message DOWNLOAD_START received!");
    			UpdateObject item = (UpdateObject)msg.obj;
    			mUpdateAdapter.getPosition(item);
    			break;
    		}
		
    		case 2:{
    			Log.d(TAG, "Message DOWNLOAD_PROGRESS received!");
    			int progress = msg.arg1;
    			UpdateObject item = (UpdateObject)msg.obj;
    			int position = mUpdateAdapter.getPosition(item);
    			updateDownloadProgress(position, progress);
    			break;
    		}
    		default:
			break;
    		}
    	}
    };
    
    /**
     * Tries to delete the package file from both storage locations, each in its own try block, so
     * a failure in one place does not stop the other attempt.
     */
    public void deleteInstallFile(UpdateObject updateObject){
    	Log.d(TAG, "deleting apk file for package name: " + updateObject.package_name);
    	Uri uri = Uri.parse(updateObject.url);
        String filename = uri.getLastPathSegment();
		try{
			String parent_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Updates/";
    		File file = new File(parent_path + filename);
    		file.delete();
		}catch(Exception e){
			e.printStackTrace();
		}
		
    	try{
        	File dir = getFilesDir();
        	File file = new File(dir, filename);
        	file.delete();
        }catch(Exception e){
        	e.printStackTrace();
        }    	
    }
    
    /**
     * package_name is compared against "package:" plus each item's package name, so it is expected
     * in that prefixed form.
     */
    public void updateNewInstalledInList(String package_name)
    {
    	Log.d(TAG, "removing "+package_name+"from list");
    	for(UpdateObject updateObject:mRelatedUpdates){
    		if(package_name.equals("package:"+updateObject.package_name)){
    			try{
    				Log.d(TAG, "Check if updated");
    				if(UpdaterService.isUpdated(updateObject, getPackageManager())){
    					Log.d(TAG, "updated");
    				}else {
    					// If the installed version does not count as updated, the item is kept and
    					// the search stops.
    					break;
    				}
    			}catch(NullPointerException npe){
    				npe.printStackTrace();
    			}
    			Log.d(TAG, "removing "+package_name);
    			updateObject.currentVersionUpdated = true;
    			deleteInstallFile(updateObject);
    			mRelatedUpdates.remove(updateObject);
    			mUpdateAdapter.remove(updateObject);
    			mUpdateAdapter.notifyDataSetChanged();
    			// The loop stops right after removing from the list it is iterating over;
    			// continuing would make the for-each iterator fail.
    			break;
    		}else{
    			Log.d(TAG, "remove: "+package_name);
    			Log.d(TAG, "list: "+updateObject.package_name);
    		}
    	}
    	// This check runs even when no item matched. Once the main update is installed and no
    	// related update is pending, control passes to UpdaterActivity with the SHOW UPDATED
    	// extra.
    	boolean allRelatedUpdated = checkRelatedUpdates();
    	if(mMainUpdate.currentVersionUpdated && allRelatedUpdated){
    		Intent intent = new Intent(this, UpdaterActivity.class);
    		intent.putExtra("SHOW UPDATED", true);
    		startActivity(intent);
    		finish();
    	}
    }
    
    /**
     * Returns true for an empty list, and otherwise only when every related item is marked as
     * installed at its current version.
     */
    private boolean checkRelatedUpdates(){
    	boolean allUpdated = true;
    	if(mRelatedUpdates.size()>0){
    		for(UpdateObject updateObject: mRelatedUpdates){
    			if(!updateObject.currentVersionUpdated){
    				allUpdated = false;
    				break;
    			}
    		}
    	}
    	return allUpdated;
    }
    
    private void registerIntentReceiver(){
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        mIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // The package data scheme is required, because package broadcasts carry a package: URI and
        // a filter without that scheme would not match them.
        mIntentFilter.addDataScheme("package");
        registerReceiver(ir, mIntentFilter);
    }
    
    /**
     * Prefers external storage when it is present and has room for the whole list. Otherwise it
     * tries internal memory, and if that is also too small it shows the low-memory dialog.
     */
    private void startDownloadAttempt(){
		if(Utilities.isSdPresent() && Utilities.isSDCardMemoryAvailable(mDownloadList)){
    		startDownloads(mDownloadList, false);
    	}else{      
    		Log.d(TAG, "SDCard not present");
    		if(Utilities.isPhoneMemoryAvailable(mDownloadList)) {
    			startDownloads(mDownloadList, true);
    		}
    	    else{
    			showDialog(DIALOG_MEMORY_LOW);
    		}
    	}
    }

    /**
     * Counts the items that are not whitelisted; any non-zero count makes onClick show the
     * data-charge warning before downloading.
     */
    private int getAppsWithDataChargesCount(ArrayList<UpdateObject> list) {
    	int count = 0;
    	for (UpdateObject updateObject : list) {
			Log.d(TAG, updateObject.name + " : " + updateObject.selected);
			if(!updateObject.isWhitelisted) count++;
		}
    	return count;
    }
    
    /**
     * With count 1, this returns just the name, for example "A". With count 2, it returns "- A\n -
     * B\n", so the multi-item dialog text gets a bulleted list ending in a line break.
     */
    private String getAppsWithDataChargesAsString(ArrayList<UpdateObject> list, int count) {
    	StringBuilder sb = new StringBuilder();
    	for (UpdateObject updateObject : list) {
    		if(!updateObject.isWhitelisted){
    			if(sb.length()==0){
    				sb.append((count>1?"- ":"") + updateObject.name + "");
    			}else{
    				sb.append("\n - " + updateObject.name);
    			}
    		}
		}
    	if(count>1) 
			sb.append("\n");
    	return sb.toString();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UpdateObject uo = mUpdateAdapter.getItem(position);
		doItemAction(uo);
		mUpdateAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.updateBtn) {
			// mDownloadList is rebuilt on every Update press, so earlier selections that have
			// since been cleared are not carried over.
			mDownloadList  = getDownloadList();
			Log.d(TAG,"download count = "+mDownloadList.size());
			
			if(mDownloadList.size()<=0) Toast.makeText(this, "No items selected", Toast.LENGTH_SHORT).show();
			else{
				int appsWithDataChargeCount = getAppsWithDataChargesCount(mDownloadList);
				
				if(appsWithDataChargeCount <= 0) {
					startDownloadAttempt();
				} else {
					showDialog(DIALOG_UNWHITELISTED);
				}
			}
		} else if (id == R.id.mainupdateRL) {
			doItemAction(mMainUpdate);
			UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
		} else if (id == R.id.selectall_button) {
			// The flag is inverted before editUpdatesSelected is called. The button text always
			// offers the opposite action of the state that was just applied.
			if(bSelectAll){
				mButtonSelectAll.setText(R.string.select_all);
				bSelectAll = false;
			}else{
				mButtonSelectAll.setText(R.string.deselect_all);
				bSelectAll = true;
			}
			editUpdatesSelected(bSelectAll);
			UpdateObjectAdapter.populateViews(mMainUpdateHolder, mMainUpdate, mMainUpdateParent, imageManager, this);
			mUpdateAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    // Dialogs created here are cached by showDialog. DIALOG_UNWHITELISTED calls removeDialog
	    // in both of its buttons, so its message is rebuilt from the current mDownloadList each
	    // time it is shown.
	    switch(id) {
	    
	    case DIALOG_MEMORY_LOW:
	    	dialog = new AlertDialog.Builder(UpdaterListActivity.this)
	            .setCancelable(false)
	            .setTitle(getString(R.string.title_error))
	            .setMessage(getString(R.string.description_memory_low_error))
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    // Confirming the low-memory error closes this screen, since nothing can be
	                    // downloaded.
	                    UpdaterListActivity.this.finish();
	                }
	            })
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .create();
	    	break;
	    	
	    case DIALOG_UNWHITELISTED:
	    	int appsWithDataChargeCount = getAppsWithDataChargesCount(mDownloadList);
			String appsWithDataChargeList =  getAppsWithDataChargesAsString(mDownloadList, appsWithDataChargeCount);
			String dialogMessage = "";
			
			if(appsWithDataChargeCount>1){
				dialogMessage = "These applications are FREE for download: \n\n "
	    			+ appsWithDataChargeList 
					+ " \nHowever, these applications may incur network data charges when used.";
			}else{
				dialogMessage = "Download of " + appsWithDataChargeList + " is FREE. However, use of this application on mobile data  network may incur data charges.";
			}
			
	    	dialog = new AlertDialog.Builder(UpdaterListActivity.this)
	    		.setMessage(dialogMessage)
	    		.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
		         	public void onClick(DialogInterface dialog, int whichButton) {
		         		// The download starts only after the user agrees to possible data charges;
		         		// Cancel just discards the dialog.
		         		startDownloadAttempt();
		         		removeDialog(DIALOG_UNWHITELISTED);
		         	}
		        })
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   removeDialog(DIALOG_UNWHITELISTED);
		           }
		        })
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .create();
			break;
	    }
	    return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// While downloads are running, Back sends the task to the background instead of
	    	// destroying the activity, so the queued downloads and their handler updates continue.
	    	if(mIsDownloading) {
	    		Log.d(TAG, "isDownloading");
	    		this.moveTaskToBack(true);
				return handled;
	    	}else
	    		Log.d(TAG, "isNOTDownloading");	
	    }
	    handled = super.onKeyDown(keyCode, event);
	    return handled;
	}
	
	
    @Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// When the screen is no longer visible it is finished, unless a download or an install is
		// in progress.
		if(!mIsDownloading && !mIsInstalling)
			finish();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUpdaterListActivity = null;
		// Pairs with the registration in onCreate; afterwards the field is set to null.
		unregisterReceiver(ir);
		ir = null;
	}

	@Override
    public Object onRetainNonConfigurationInstance() {
		// Hands the list adapter over to the next instance after a configuration change, where
		// populateList picks it up.
		return mUpdateAdapter;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the installer, whatever the result, clears the installing flag so that
		// the next onStop may finish the activity.
		mIsInstalling = false;
	}
	
}
