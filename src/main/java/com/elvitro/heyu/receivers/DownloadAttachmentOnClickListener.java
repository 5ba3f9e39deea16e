/*
 * Opens, plays or downloads a chat attachment when its view is tapped, using the AttachmentObject
 * stored as the view's tag. If the local file exists, audio files go to AudioPlayerService and
 * other files are opened through an ACTION_VIEW intent. If it does not exist, a confirm dialog
 * starts FileDownloadService. FileAttachmentManager.DOWNLOADMAP, keyed by remote URL, is the
 * shared state: it is seeded here with 0, updated by the download task and removed when the
 * download finishes.
 */
package com.elvitro.heyu.receivers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.elvitro.heyu.services.AudioPlayerService;
import com.elvitro.heyu.services.FileAttachmentManager;
import com.elvitro.heyu.services.FileDownloadService;

import java.io.File;

public class DownloadAttachmentOnClickListener implements View.OnClickListener{
	/**
	 * Receives the 0 progress call when the user confirms a download, so it must be non-null by
	 * then.
	 */
	private OnAttachmentProgressUpdate progressListener;
	
	public DownloadAttachmentOnClickListener(
			OnAttachmentProgressUpdate progressListener){
		this.progressListener = progressListener;
	}

	@Override
	public void onClick(final View v) {
		// Views whose tag is not an AttachmentObject are ignored.
		if(v.getTag() instanceof AttachmentObject){
			final AttachmentObject attachmentObject = 
					(AttachmentObject) v.getTag();
			
			
			// Whether this path exists decides between using the file now and offering a download.
			File file = new File(attachmentObject.attachmentLocalUrl);
			if(file.exists()){
				// Only the part before the slash is compared, so "audio/mpeg" gives "audio";
				// mimeType must be non-null.
				if("audio".equals(attachmentObject.mimeType.split("/")[0])){
					Intent intent = new Intent(v.getContext(), AudioPlayerService.class);
					intent.putExtra(AudioPlayerService.AUDIO_SOURCE,
							attachmentObject.attachmentLocalUrl);
					intent.putExtra(AudioPlayerService.OWNER_ID, 
							attachmentObject.jid);
					
					
					// AudioPlayerService compares this path with its current source, so tapping
					// the same file again stops or restarts it.
					v.getContext().startService(intent);
				}else{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(file), 
							attachmentObject.mimeType);
					// A context that is not an activity can only start an activity with this flag.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					v.getContext().startActivity(i);
				}
			}else{
				
				// A key in DOWNLOADMAP means a download is already pending or running, so a
				// repeated tap shows no second dialog.
				if(!FileAttachmentManager.DOWNLOADMAP.
						containsKey(attachmentObject.attachmentRemoteUrl)){
					AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
					alert.setTitle("Download File");
					alert.setMessage("Would you like to download this attachment?");

					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						// The listener and the map both get 0 before the service starts, so the UI
						// shows progress at once and further taps are blocked.
						public void onClick(DialogInterface dialog, int whichButton) {
							//File will be downloaded
							Intent intent = new Intent(v.getContext(), FileDownloadService.class);
							intent.putExtra(FileDownloadService.DOWNLOAD_URL, 
									attachmentObject.attachmentRemoteUrl);
							intent.putExtra(FileDownloadService.MIME_TYPE, 
									attachmentObject.mimeType);
							intent.putExtra(FileDownloadService.FILE_EXTENSION, 
									MimeTypeMap.getSingleton().getExtensionFromMimeType(attachmentObject.mimeType));
							intent.putExtra(FileDownloadService.OWNER_ID, 
									attachmentObject.jid);
							intent.putExtra(FileDownloadService.LOCAL_URL, 
									attachmentObject.attachmentLocalUrl);
							
							//init progress
							progressListener.onAttachmentProgressUpdate(
									attachmentObject.attachmentRemoteUrl, 0);
							
							//register progress map
							FileAttachmentManager.DOWNLOADMAP.put(attachmentObject.attachmentRemoteUrl, 0);
							
							//start service
							v.getContext().startService(intent);
						}
					});

					alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//Canceled
						}
					});
					alert.show();
				}
			}
		}
	}

	
	/**
	 * Non-static inner class, so each instance needs an enclosing listener. Its fields are
	 * package-private and are read directly in onClick.
	 */
	public class AttachmentObject{
		String attachmentRemoteUrl;
		String attachmentLocalUrl;
		String mimeType;
		/**
		 * Sent to both services as the owner id; FileDownloadService uses its suffix to choose
		 * which DAO stores the saved path.
		 */
		String jid;
		
		public AttachmentObject(String attachmentRemoteUrl, 
				String attachmentLocalUrl, String mimeType, String jid){
			this.attachmentRemoteUrl = attachmentRemoteUrl;
			this.attachmentLocalUrl = attachmentLocalUrl;
			this.mimeType = mimeType;
			this.jid = jid;
		}
	}

	/**
	 * Called with the attachment's remote URL and a percentage.
	 */
	public interface OnAttachmentProgressUpdate{
		public void onAttachmentProgressUpdate(String remoteUrl, Integer progress);
	}
}
