/*
 * Loads contact photos for phone numbers into ImageViews without blocking the UI thread.
 * DisplayImage records which number and Uri each view wants, serves a cached bitmap at once, and
 * otherwise shows a placeholder and queues a PhotosLoader on one worker thread. The worker
 * resolves number to contact id to photo Uri through the contacts provider and caches the Uri per
 * number. It then decodes and crops the photo, caches it by Uri string and posts it back through
 * handler. Before decoding, after decoding and on the UI thread, the task drops its result if the
 * view's entry in imageViews no longer matches its Uri.
 */
package com.elvitro.heyu.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.views.RoundedImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UriPhotoLoader {

    /**
     * Per-view tag: the Uri last requested for each view, null while still unresolved. Weak keys
     * let views that are no longer referenced be collected.
     */
    private Map<ImageView, Uri> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Uri>());
    /**
     * Number-to-photo-Uri cache shared by the UI thread and the worker. With weak String keys, an
     * entry can vanish once its key string is unreferenced, and the lookup then simply runs again.
     */
    private Map<String, Uri> phonebookUris = Collections.synchronizedMap(new WeakHashMap<String, Uri>());
    /**
     * Holds the phone number each ImageView was last asked to show. Guarded together with
     * imageViews by locking on imageViews.
     */
    private Map<ImageView, String> viewNumbers = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    Handler handler=new Handler();//handler to display images in UI thread
    /**
     * Keyed by Uri.toString(), so DisplayImage and PhotosLoader must build the key the same way.
     */
    MemoryCache memoryCache=new MemoryCache();
    /**
     * One thread, so queued tasks run one at a time in submission order.
     */
    ExecutorService executorService;
    private Context context;

    /**
     * Must run on a thread with a Looper, normally the UI thread, because handler binds to the
     * constructing thread's Looper and results are posted there.
     */
    public UriPhotoLoader(Context myContext){
        context = myContext;
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * The part after '@' is dropped first, so "12345@host" is handled as "12345" for lookup,
     * caching and choosing the placeholder.
     */
    public void DisplayImage(String phnNumb, ImageView imageView)
    {
        if(phnNumb != null && phnNumb.contains("@")) {
            phnNumb = phnNumb.split("@")[0];
        }

        Uri uri = phonebookUris.get(phnNumb);
        // The Uri and the number are written under one lock, so the worker's check-then-write sees
        // both from the same request.
        synchronized (imageViews) {
            imageViews.put(imageView, uri);
            viewNumbers.put(imageView, phnNumb);
        }
        // A known Uri with a cached bitmap is shown synchronously and nothing is queued.
        if(uri != null){// if exists get Uri from memory
            Bitmap bitmap=memoryCache.get(uri.toString());
            if(bitmap!=null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }

        // The placeholder travels with the task so BitmapDisplayer can fall back to it when
        // decoding yields null.
        queuePhoto(uri, phnNumb, imageView, getDefaultBitmap(phnNumb));//add load image runnable to executor service
        imageView.setImageBitmap(getDefaultBitmap(phnNumb));
    }

    private void queuePhoto(Uri uri, String phnNumb, ImageView imageView, Bitmap defaultBitmap) {
        //use only 1 thread to make it in proper queue
        PhotoToLoad p=new PhotoToLoad(uri, phnNumb, imageView, defaultBitmap);
        executorService.submit(new PhotosLoader(p));
    }

    /**
     * Returns null when the Uri has no backing file (silently) or reading fails (logged); called
     * on the worker thread.
     */
    private Bitmap getBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    //Task for the queue
    private class PhotoToLoad
    {
        /**
         * Starts as the Uri DisplayImage found, possibly null, and is filled in by the worker
         * after a contact lookup.
         */
        public Uri uri;
        public ImageView imageView;
        public String phoneNumber;
        public Bitmap defaultBitmap;
        public PhotoToLoad(Uri u, String pN, ImageView i, Bitmap dB){
            uri=u;
            imageView=i;
            phoneNumber = pN;
            defaultBitmap = dB;
        }
    }

    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }

        @Override
        public void run() {
            try{
                // The contacts lookup runs only when no cached Uri came in. The resolved Uri is
                // written to the view's entry only while the view still wants this number.
                if(photoToLoad.uri == null && (!TextUtils.isEmpty(photoToLoad.phoneNumber))){

                    if(photoToLoad.phoneNumber.contains("@")) {
                        photoToLoad.phoneNumber = photoToLoad.phoneNumber.split("@")[0];
                    }

                    // Checked again because an earlier queued task for the same number may have
                    // resolved it while this one waited.
                    Uri tempPhotoUri = phonebookUris.get(photoToLoad.phoneNumber);
                    if(tempPhotoUri != null) {
                        photoToLoad.uri = tempPhotoUri;
                    }
                    else{
                        // getContactId returns null or "" when nothing matches; both skip
                        // parseLong and leave the Uri null, and that null is stored too.
                        String contactId = getContactId(photoToLoad.phoneNumber);
                        if(!TextUtils.isEmpty(contactId)){
                            photoToLoad.uri = getPhotoUri(Long.parseLong(contactId));
                        }
                        phonebookUris.put(photoToLoad.phoneNumber, photoToLoad.uri);
                    }
                    synchronized (imageViews) {
                        // If the view was reassigned to another number meanwhile, its newer entry
                        // is kept.
                        if(TextUtils.equals(viewNumbers.get(photoToLoad.imageView), photoToLoad.phoneNumber))
                            imageViews.put(photoToLoad.imageView, photoToLoad.uri);
                    }
                }

                // A task whose Uri is still null finds the view's tag null here and stops, leaving
                // the placeholder from DisplayImage in place.
                if(imageViewReused(photoToLoad))
                    return;

                Bitmap bmp = getBitmap(photoToLoad.uri);
                if(bmp != null){
                    bmp = RoundedImageView.getCroppedBitmap(bmp, bmp.getWidth());

                    memoryCache.put(photoToLoad.uri.toString(), bmp);//put Bitmap in cache memory if exist
                }
                // Checked again because decoding is slow and the view may have been rebound during
                // it.
                if(imageViewReused(photoToLoad))
                    return;
                BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
                // Runs BitmapDisplayer on the Looper thread the handler was created on.
                handler.post(bd);
            }catch(Throwable th){
                // Any Throwable, OutOfMemoryError included, is logged and the view keeps its
                // placeholder.
                th.printStackTrace();//or handle in any way
            }
        }
    }

    //Display View's image in UI Thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        /**
         * Third check, on the UI thread, because the view may be rebound between post and run.
         */
        public void run()
        {
            if(imageViewReused(photoToLoad)) return;
            if(bitmap!=null) photoToLoad.imageView.setImageBitmap(bitmap);
            else photoToLoad.imageView.setImageBitmap(photoToLoad.defaultBitmap);
            // Views hidden as INVISIBLE are revealed once an image is set; GONE views stay gone.
            if(photoToLoad.imageView.getVisibility()== View.INVISIBLE)
                photoToLoad.imageView.setVisibility(View.VISIBLE);

        }
    }
    /**
     * After this, pending tasks read a null tag from imageViews and drop their results.
     */
    public void flush(){
        Log.d("ImageLoader","Clearing cache");
        synchronized (imageViews) {
            for ( ImageView key : imageViews.keySet() ) {
                key.setImageDrawable(null);
            }
            imageViews.clear();
        }
        phonebookUris.clear();
        memoryCache.clear();
    }

    /**
     * True when the view's tag is null or differs from the task's Uri, so a task whose Uri is null
     * always counts as reused.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        Uri tag = imageViews.get(photoToLoad.imageView);
        if(tag == null || (!(tag.equals(photoToLoad.uri))))
            return true;
        return false;
    }

    /**
     * Picks one of eight drawables from the number's last character. For "5550" the char code 48 %
     * 8 is 0, giving chick_1; null or empty gives chick_8.
     */
    public Bitmap getDefaultBitmap(String phoneNumber) {	
    	if(phoneNumber==null || phoneNumber.length()==0){
			Bitmap failedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chick_8);
	    	failedBitmap = RoundedImageView.getCroppedBitmap(failedBitmap, failedBitmap.getWidth());
	    	return failedBitmap;
		}
		
    	int defaultBitmapResource = 0;
		switch (phoneNumber.charAt(phoneNumber.length()-1)%8) {
		case 0:
			defaultBitmapResource = R.drawable.chick_1;
			break;
			
		case 1:
			defaultBitmapResource = R.drawable.chick_2;
			break;
		
		case 2:
			defaultBitmapResource = R.drawable.chick_3;
			break;
			
		case 3:
			defaultBitmapResource = R.drawable.chick_4;
			break;
			
		case 4:
			defaultBitmapResource = R.drawable.chick_5;
			break;
			
		case 5:
			defaultBitmapResource = R.drawable.chick_6;
			break;
			
		case 6:
			defaultBitmapResource = R.drawable.chick_7;
			break;
			
		default:
			defaultBitmapResource = R.drawable.chick_8;
			break;
		}

    	Bitmap failedBitmap = BitmapFactory.decodeResource(context.getResources(), defaultBitmapResource);
        failedBitmap = RoundedImageView.getCroppedBitmap(failedBitmap, failedBitmap.getWidth());
    	return failedBitmap;
    }

    /**
     * Same character mapping as getDefaultBitmap but returns the resource id; null or empty gives
     * chick_1 here, not chick_8.
     */
    public int getDefaultResource(String phoneNumber) {
        if(phoneNumber==null || phoneNumber.length()==0){
            return R.drawable.chick_1;
        }

        int defaultBitmapResource;
        switch (phoneNumber.charAt(phoneNumber.length()-1)%8) {
            case 0:
                defaultBitmapResource = R.drawable.chick_1;
                break;

            case 1:
                defaultBitmapResource = R.drawable.chick_2;
                break;

            case 2:
                defaultBitmapResource = R.drawable.chick_3;
                break;

            case 3:
                defaultBitmapResource = R.drawable.chick_4;
                break;

            case 4:
                defaultBitmapResource = R.drawable.chick_5;
                break;

            case 5:
                defaultBitmapResource = R.drawable.chick_6;
                break;

            case 6:
                defaultBitmapResource = R.drawable.chick_7;
                break;

            default:
                defaultBitmapResource = R.drawable.chick_8;
                break;
        }

        BitmapFactory.decodeResource(context.getResources(), defaultBitmapResource);
        return defaultBitmapResource;
    }
    
    
    /**
     * Get the photo Uri for the contact
     */
    public Uri getPhotoUri(long contactId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        Uri photoUri = null;

        try {
            // Only checks that the contact has a photo data row; the row's contents are not read.
            cursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID
                            + "=" + contactId + " AND "
                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

            if (cursor == null) {
                return null;
            }
                if (cursor.moveToFirst()) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                // The photo Uri is the contact's Contacts.Photo.CONTENT_DIRECTORY under
                // Contacts.CONTENT_URI, which MediaStore can open as a stream.
                photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    if(cursor!=null){
                        cursor.close();
                    }
            }
            else {
                    cursor.close();
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        // Null when the query returns nothing, finds no photo row, or throws before the Uri is
        // built.
        return photoUri;
    }
    
    /**
     * Returns null when the query yields no cursor, "" when no row matches, otherwise the _ID of
     * the last matching row.
     */
    private String getContactId(String phnNumb) {
    	String contactId = null;
    	// Uri.encode percent-encodes characters such as '+' and '#' so the number stays one path
    	// segment.
    	final Uri CONTENTLOOKUPURI = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phnNumb));
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(CONTENTLOOKUPURI, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID },null, null, null);
    	if(cursor!=null) {
    		contactId = "";
    		if(cursor.moveToFirst()) {
    			do {
    				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
    			}while(cursor.moveToNext());
    		}
    		cursor.close();
    	}
    	return contactId;
    }
}
