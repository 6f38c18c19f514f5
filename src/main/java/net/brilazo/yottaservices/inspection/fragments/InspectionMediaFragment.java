/*
 * Shows one kind of attachment (images, videos or voice notes, chosen by the mode argument) for
 * the question held in Session, and lets an editable host add new items or delete selected ones.
 * Adding starts a camera, gallery or recorder activity under one of the request codes below.
 * onActivityResult copies or records the result into imagePath, videoPath or voicePath and opens
 * SetMediaNameFragment. The dialog's listener then attaches the file named by that field to the
 * Session question, or deletes it if the user cancels. Those path fields are shared state between
 * launch, result and dialog, so each must be set before its dialog answers.
 */
package net.brilazo.yottaservices.inspection.fragments;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.activities.ImagePreviewActivity;
import net.brilazo.yottaservices.activities.MapsActivity;
import net.brilazo.yottaservices.activities.VideoActivity;
import net.brilazo.yottaservices.activities.VoiceRecorderActivity;
import net.brilazo.yottaservices.enums.QuestionTypes;
import net.brilazo.yottaservices.events.SaveInspectionEvent;
import net.brilazo.yottaservices.fragments.MediaBaseFragment;
import net.brilazo.yottaservices.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Media;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.templatewo.fragments.VoicePlayerFragment;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the grid's tap handler, its multi-select action-mode callback, the add button's click
 * handler and the host's pause/resume hook, all on this one instance.
 */
public class InspectionMediaFragment extends MediaBaseFragment implements AdapterView.OnItemClickListener,
														AbsListView.MultiChoiceModeListener, View.OnClickListener, FragmentLifeCycle{
	
	/**
	 * Request codes double as the media mode passed to the name dialog; picked images and videos
	 * reuse the capture codes there, so both routes end in the same attach step.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	public static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;
	public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 400;
	public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 500;
	/**
	 * This result is only logged; onResume refreshes the grid afterwards.
	 */
	public static final int VIEW_IMAGE_GALLERY_CODE = 600;	
	private static final String TAG = InspectionMediaFragment.class.getSimpleName();	
	/**
	 * 0 shows images, 1 videos, 2 voice notes; any other value falls back to images in getAdapter,
	 * and the add button then does nothing in onClick.
	 */
	private int mode =0;
	
	private GridView mediaGrid;
	/**
	 * Built over the currentQuestion attachment list that matches mode, so the attach methods only
	 * need notifyDataSetChanged to show new items.
	 */
	private InspectionMediaDetailsGridAdapter adater;
	private ArrayList<Media> contentList;
	/**
	 * Each path is set when media is launched or returned and is read later by the name dialog's
	 * callbacks.
	 */
	private String imagePath;
	private String videoPath;
	private String voicePath; 
	/**
	 * Filled asynchronously by getLatestLocation and reset to null after each picture is attached.
	 */
	private Location selectedLocation;
    private FusedLocationProviderClient fusedLocationProviderClient;
	/**
	 * Kept so clearContxtualActionBar can end the selection mode from the pager callbacks.
	 */
	private ActionMode contextActionMode;
	private Question currentQuestion;
	
	/**
	 * Mode goes into the arguments Bundle, not a field, so it survives recreation; onCreateView
	 * reads it back.
	 */
	public static InspectionMediaFragment getInstance(final int mode){
		InspectionMediaFragment inspectionMediaFragment = new InspectionMediaFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("INSPECTION_MEDIA_MODE",mode);
		
		inspectionMediaFragment.setArguments(arguments);
		return inspectionMediaFragment;
	}
	
	public void onAttach(Context context) {

        // The client must exist before getLatestLocation runs, since that method calls it
        // directly.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        getLatestLocation();
		super.onAttach(context);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container,false);		
		
		Bundle arguments = getArguments();
		// Read before getAdapter and before any click, because both the grid contents and onClick
		// branch on it.
		mode= arguments.getInt("INSPECTION_MEDIA_MODE");
		
		setHasOptionsMenu(true);
		// Cached question is read by getAdapter, getMediaIndex and the options menu.
		currentQuestion = Session.getCurrentQuestion().getQuestion();
		
		ImageButton addMedia = (ImageButton) v.findViewById(R.id.add_inspection_media);
		
		mediaGrid = (GridView) v.findViewById(R.id.inspection_media_grid);
		mediaGrid.setOnItemClickListener(this);
		
		// Assumes the host is InspectionMediaActivity; a read-only host gets neither multi-select
		// nor the add button, so items can only be opened.
		boolean isEditable = ((InspectionMediaActivity) getActivity()).isEditable();
		if(isEditable){
			mediaGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			mediaGrid.setMultiChoiceModeListener(this);
			addMedia.setOnClickListener(this);
			addMedia.setVisibility(View.VISIBLE);
		}else{
			addMedia.setVisibility(View.GONE);
		}
		
		adater = getAdapter(mode);
		mediaGrid.setAdapter(adater);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on return from preview or recorder screens so changes to the question's lists
		// show up.
		if(adater!= null){
			adater.notifyDataSetChanged();
		}
	}

	/**
	 * Maps mode 0, 1 and 2 to the images, videos and audios lists; any other mode shows images.
	 */
	private InspectionMediaDetailsGridAdapter getAdapter(int mode) {
			
		if(mode == 0){
			return new InspectionMediaDetailsGridAdapter(getActivity(), currentQuestion.attachments.images);
		}else if(mode == 1){			
			return new InspectionMediaDetailsGridAdapter(getActivity(), currentQuestion.attachments.videos);
		}else if(mode == 2){
			return new InspectionMediaDetailsGridAdapter(getActivity(), currentQuestion.attachments.audios);
		}
		return new InspectionMediaDetailsGridAdapter(getActivity(), currentQuestion.attachments.images);
	}
	
	@SuppressWarnings("unused")
	private <T> void prepareMediaList(List<T> unFilteredList) {
        if (contentList == null)
        	contentList = new ArrayList<>();
		for (Media obj : (List<Media>)unFilteredList) {
			if (!obj.isdeleted)
				contentList.add(obj);
		}
	}

	/**
	 * Branches on the item's type: 1 opens the image preview pager, 3 plays a video, 2 shows the
	 * voice player dialog; other types do nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Media attachment = adater.getItem(position);
		if (attachment.type == 1) {
			Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
			// The grid position becomes the start page, since getQuestionImages lists the
			// question's images in the same order; tapping the third image opens page 2.
			intent.putExtra("PREVIEW_PAGE", position);
			intent.putExtra("MEDIA_MODE", 3);
			intent.putExtra("IMAGE_PREVIEW_LIST", getQuestionImages());
			startActivityForResult(intent, VIEW_IMAGE_GALLERY_CODE);
		} else if (attachment.type == 3) {
			// The local copy is preferred; the awsPath is used only when no local path is set.
			String videoPath = attachment.localPath!=null ? attachment.localPath : attachment.awsPath;
			Intent videoActivity = new Intent(getActivity(), VideoActivity.class);
			videoActivity.putExtra("VIDEO_PATH", videoPath);
			startActivity(videoActivity);
		} else if (attachment.type == 2) {
			String voicePlayerPath = attachment.localPath!=null ? attachment.localPath : attachment.awsPath;
			VoicePlayerFragment.newInstance(voicePlayerPath).show(getActivity().getFragmentManager(), "voicePlay");
		}
	}

	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getActivity().getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Matches each selected entry to the adapter list by localPath ignoring case, removes it and
	 * deletes its file; entries with a null localPath never match. An exception is only logged,
	 * and the steps after the loop still run.
	 */
	private void deleteMedia(HashMap<Integer, Media> selectedItemsMap) {
		
		try{
			for (Map.Entry<Integer, Media> Entry : selectedItemsMap.entrySet()) {
				
				String path = Entry.getValue().localPath;
				for (int i = 0; i <= adater.getList().size()-1; i++) {
					String listPath = ((Media) adater.getList().get(i)).localPath;
					if (listPath !=null && listPath.equalsIgnoreCase(path)) {
						adater.getList().remove(i);						
						File file=new File(listPath);
						if(file.exists()){
							file.delete();
						}
					}
					
				}
			}
		
		
		}catch(Exception e){
			YLog.e(TAG, "deleteMedia() :: "+ e);		
		}
		
		clearSignForInspection();

		// Selection is cleared after removal so the adapter holds no entries for items that are
		// gone.
		adater.clearSelection();
        // Posting the event after the list change lets the question view refresh its media icons;
        // the inspection was already saved by clearSignForInspection.
        SaveInspectionEvent inspectionEvent = new SaveInspectionEvent();
        EventBus.getDefault().post(inspectionEvent);
	}


	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	/**
	 * Delete is the only handled item; finishing the mode then runs onDestroyActionMode, which
	 * clears the selection again.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.item_delete) {
			deleteMedia(adater.getSelection());
			mode.finish();
			
			shortToast(getString(R.string.deleted));
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Stored so the mode can be finished from outside the callback.
		contextActionMode = mode;
		mode.setTitle(getString(R.string.select_items));
		mode.setSubtitle(getString(R.string.item_selected));
		getActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu,
				menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Drops the adapter's selection map whenever the mode ends, whether by delete, back or the
		// pager.
		adater.clearSelection();
		mode.finish();
		contextActionMode = null;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,	long id, boolean checked) {
		// The count comes from the grid's checked state, so it already includes the change being
		// reported.
		int selectionCount = mediaGrid.getCheckedItemCount();
		if (checked) {
			adater.setNewSelection(position, adater.getItem(position));
		} else {
			adater.removeSelection(position);
		}

		// Any count other than one uses the plural form: three checked items give "3 " followed by
		// the items_selected string, and zero gives "0 ...".
		if (selectionCount != 1) {
			mode.setSubtitle(String.format("%s %s", selectionCount,
					getString(R.string.items_selected)));
		} else {
			mode.setSubtitle(getString(R.string.one_item_selected));
		}
	}
	 
	 /**
	  * Builds the preview list from the current question's images, using localPath unless it is
	  * null or empty, then awsPath; with no current question it returns an empty list.
	  */
	 private ArrayList<String> getQuestionImages() {
			ArrayList<String> images = new ArrayList<String>();
			String path=null;
			if (Session.getCurrentQuestion() != null) {
				for (Image item : Session.getCurrentQuestion().getQuestion().attachments.images) {
					path = item.localPath;
					if (TextUtils.isEmpty(item.localPath))
						images.add(item.awsPath);
					else
						images.add(path);
				}	
			}
			return images;
		}

	@Override
	public void onClick(View v) {
		// Only the add button is handled; it starts the add flow that matches mode.
		switch (v.getId()) {
			case R.id.add_inspection_media:
				switch (mode) {
					case 0:
						onAddPicture();
						break;
					case 1:
						onAddVideo();
						break;
					case 2:
						onAddVoice();
						break;
					default:
						break;
				}
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each branch handles OK, cancel and other codes for one request; OK is the only path that
		// reaches the name dialog.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The camera wrote straight into the file whose path captureImage stored in
				// imagePath, so no copy is needed.
				showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			} else if (resultCode == RESULT_CANCELED) {
				// User cancelled the image capture
				YLog.d(TAG, "Photo captured canceled");
			} else {
				// Image capture failed, advise user
				YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		} else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The returned content URI is resolved to a file path; null means the media is not
				// a local file and the user is told so.
				String path = getPath(data.getData());
				if(path!=null){
					processVideoCaptured(path,true);	
					// File.length is 0 for a missing or empty file, so the dialog opens only when
					// the copy produced data.
					if (new File(videoPath).length() > 0) {
						showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
					}
				}else{
					shortToast(getString(R.string.not_local_file));
				}
				
			} else if (resultCode == RESULT_CANCELED) {
				// User cancelled the video capture
				YLog.d(TAG, "Video captured canceled");
			} else {
				// Video capture failed, advise user
				YLog.w(TAG, "Video captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		} else if (requestCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// voicePath must be set before the dialog, because the attach and delete callbacks
				// both read it.
				processRecordedVoice(data);
				showSetNameAlert(RECORD_VOICE_ACTIVITY_REQUEST_CODE);
			} else if (resultCode == RESULT_CANCELED) {
				YLog.d(TAG, "record Voice Cancelled");
			} else if (resultCode == 2000) {
				// Recording was stopped too early
				shortToast(String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)));
			} else {
				YLog.w (TAG, "record voice error (code= " + resultCode + ", data= " + data + ")");
				shortToast( "Cannot record voice, error occurred (code=" + resultCode + "), please try again");
			}
		} else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String path = getPath(data.getData());
				if(path!=null){
					// Copies the picked image into a new app file; the gallery original is left in
					// place.
					processPhotoCaptured(path);	
					if (new File(imagePath).length() > 0) {
						showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
					}
				}else{
					shortToast(getString(R.string.not_local_file));
				}
				
			} else if (resultCode == RESULT_CANCELED) {
				// User cancelled the image selection
				YLog.d(TAG, "Photo captured canceled");
			} else {
				// Image selection failed, advise user
				YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		}else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String path = getPath(data.getData());
				if(path!=null){
					processVideoCaptured(path,false);	
					if (new File(videoPath).length() > 0) {
						showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
					}
				}else{
					shortToast(getString(R.string.not_local_file));
				}
			} else if (resultCode == RESULT_CANCELED) {
				// User cancelled the video selection
				YLog.d(TAG, "Video captured canceled");
			} else {
				// Video selection failed, advise user
				YLog.w(TAG, "Video captured error (code " + resultCode + ")");
				shortToast("Cannot send message, error accured (code=" + resultCode + "), please try again!");
			}
		}else if (requestCode == VIEW_IMAGE_GALLERY_CODE) {
				YLog.w(TAG, "Image Edited (code " + resultCode + ")");
		}
	}	
			
	/*
	 * Called after picking an image from the gallery: copies it into a new local file
	 */	
	private void processPhotoCaptured(String path) {

		// A fresh destination file is created on every call, and imagePath points to it even if
		// the copy fails, which is why the caller checks its length.
		imagePath = MediaUtils.createFile(getActivity(), 1).getAbsolutePath();
		
		if(path!=null){
			File inputImageFile = new File(path);
			File outputImageFile = new File(imagePath);

			if (inputImageFile.exists()){
				try {
					Utils.copyFile(inputImageFile, outputImageFile);
				} catch (IOException e) {
					// The failure text comes from the profile's literals, not from string
					// resources.
					shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
				}
			} else{
				shortToast(getString(R.string.not_local_file));
			}
		}
	}
	
	/*
	 * Called From Voice Recorder
	 */
	private void processRecordedVoice(Intent intent) {
		voicePath = intent.getStringExtra("VOICE_PATH");
	}
	
	private void addVoiceToInspection(String voiceName) {
        // Uses the voicePath stored by processRecordedVoice together with the name typed in the
        // dialog.
        Session.getCurrentQuestion().onVoiceAttached(voicePath, voiceName);
		if (adater != null) {
			adater.notifyDataSetChanged();
		}
	}

	/**
	 * Overload of the path-based method, told apart by its (String, boolean) signature; it runs
	 * once the name dialog answers.
	 */
	private void processPhotoCaptured(String voiceName, boolean isActualImage) {
		// The location request completes asynchronously, so the value attached below is whatever
		// an earlier request stored, possibly null.
		getLatestLocation();
		// The file is rewritten smaller before it is attached, so the question records the reduced
		// image.
		reduceImageSize();
        // isActualImage is false from the dialog's positive button and true from its neutral
        // button.
        Session.getCurrentQuestion().onPictureAttached(imagePath, selectedLocation, voiceName, isActualImage);

		// Cleared so a later picture carries a location only if a new fix arrives.
		selectedLocation = null;
		if (adater != null) {
			adater.notifyDataSetChanged();
		}
	}

    /**
     * reduceImageSize method. To resize image to smaller.
     */
    private void reduceImageSize() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;

            Bitmap bitmap = null;

            if (imagePath != null && imagePath.length() > 0) {
                File file = new File(imagePath);

                // Screen dimensions serve as the decode bounds, for example 1080 by 1920 on such a
                // display.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                bitmap = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
                if (bitmap == null) {
                    return;
                }

                // The original is removed first so the stream below writes a new file at the same
                // path.
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();
                } finally {
                    fos.close();
                }
                // Releases the bitmap's pixel memory once it has been written.
                bitmap.recycle();

            }
        } catch (IOException e) {
            YLog.e("Utils.java", "" + e.getMessage());

        } catch (NullPointerException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        }
    }

	/*
	 * Called from Video capturing or picking; the source is removed when it came from the camera
	 */
	private void processVideoCaptured(String path, boolean isFromCamera) {
		
		if (path != null) {
			videoPath = MediaUtils.createFile(getActivity(), 3).getPath();			
			File inputVideoFile = new File(path);
			File outputVideoFile = new File(videoPath);

			if (inputVideoFile.exists()) {
				try {
					Utils.copyFile(inputVideoFile, outputVideoFile);
					if (isFromCamera) {
						inputVideoFile.delete();
					}
				} catch (IOException e) {
					shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
				}
			} else {
				shortToast(getString(R.string.not_local_file));
			}
		}
	}

    /*
	 * Called from the set-name dialog
	 */

	private void addVideoWithName(String videoName) {
        // Attaches the copied file stored in videoPath under the name typed in the dialog.
        Session.getCurrentQuestion().onVideoAttached(videoPath, videoName);
		if (adater != null) {
			adater.notifyDataSetChanged();
		}
	}

	/**
	 * Questions of the ATTACHMENTS type pick an existing image from the gallery; every other type
	 * opens the camera.
	 */
	public void onAddPicture() {		

		if(Session.getCurrentQuestion().getQuestion().questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()){
			pickImagesFromGallery();
		}else{
			captureImage();
		}
	}

	private void captureImage() {
		Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Nothing happens when no camera app can handle the intent.
		if (captureImageIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			File imageFile = MediaUtils.createFile(getActivity(),1);
			imagePath = imageFile.getAbsolutePath();
			// The camera is given a content URI for the pre-created file, so the photo lands at
			// imagePath.
			captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(getActivity(), imageFile));
			startActivityForResult(captureImageIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
	
	private void pickImagesFromGallery() {
		// This path is replaced when processPhotoCaptured creates the real copy target.
		imagePath = MediaUtils.createFile(getActivity(),1).getAbsolutePath();
		Intent pickImageIntent = new Intent();
		pickImageIntent.setType("image/*");
		pickImageIntent.setAction(Intent.ACTION_PICK);
		startActivityForResult( Intent.createChooser(pickImageIntent, "Select Picture"), PICK_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	public void onAddVoice() {
		Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
		// Launches the recorder, which returns the recorded file in the VOICE_PATH extra.
		intent.putExtra("VOICE_OPERATION_MODE", 500);
		startActivityForResult(intent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
	}

	public void onAddVideo() {
		// Same rule as for pictures: attachment questions pick from the gallery, others record
		// with the camera.
		if(Session.getCurrentQuestion().getQuestion().questionTypeId == QuestionTypes.ATTACHMENTS.getQuestionTypeId()){
			pickVideoFromGallery();
		}else{
			captureVideo();
		}		
	}

	private void captureVideo() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		
		if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Caps recording at 120 seconds and 50 * 1024 * 1024 = 52,428,800 bytes; with no
			// output URI, the camera reports the file through the result's data URI.
			int durationInSeconds = 2 * 60;
			int maxSizeInBytes = 50 * 1024 * 1024;
			takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,	durationInSeconds);
			takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,maxSizeInBytes);
			startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
		}
	}

	
	private void pickVideoFromGallery() {
		Intent pickVideoIntent = new Intent();
		pickVideoIntent.setType("video/*");
		pickVideoIntent.setAction(Intent.ACTION_PICK);	
		// The chooser lets the user pick which gallery app returns the video URI.
		startActivityForResult( Intent.createChooser(pickVideoIntent, "Select Video"), PICK_VIDEO_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * Ends any open selection so it does not carry over when the page leaves the screen.
	 */
	protected void clearContxtualActionBar() {
		if(adater != null) {
			adater.clearSelection();
		}
		if(contextActionMode != null) {
			contextActionMode.finish();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only hiding clears the selection; showing the page leaves it as is.
		if (!isVisibleToUser) {
			clearContxtualActionBar();
		}
	}

	@Override
	public void onPauseFragment() {
		// Called through FragmentLifeCycle when the host pages away; marks the fragment hidden,
		// which already clears the action bar.
		setUserVisibleHint(false);
		clearContxtualActionBar();
	}

	@Override
	public void onResumeFragment() {
		// Clears any selection left over from before, even though the page is becoming visible.
		setUserVisibleHint(true);
		clearContxtualActionBar();
	}

    /**
     * Asks for the last known location only when fine or coarse permission is granted; without
     * permission, or if the task fails, selectedLocation keeps its previous value.
     */
    private void getLatestLocation() {
        // check permission
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful()) selectedLocation = task.getResult();
            });
        }
    }

	/**
	 * The DATA column is queried for video URIs too. Returns null when the resolver returns no
	 * cursor, no data column or no row; otherwise the first row is read.
	 */
	public String getPath(Uri uri){
        return MediaUtils.getRealImagePathFromUri(getActivity().getContentResolver(), uri);
    }

    /*
     * After capturing or selecting image/video/record, It will show Alert Dialog for setting the Name of the Attachment
     */
    private void showSetNameAlert(final int activityResultCode) {

        int index = getMediaIndex(activityResultCode);
        FragmentManager fm = getActivity().getFragmentManager();
        SetMediaNameFragment dialogFragment = new SetMediaNameFragment ();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE", activityResultCode);
        bundle.putInt(SetMediaNameFragment.MEDIA_INDEX, index);
        dialogFragment.setArguments(bundle);
        dialogFragment.setSaveNameListener(saveNameListener);
        dialogFragment.show(fm, "Dialog");
    }

    /**
     * Returns the current count of the matching list plus one, because the new item is not
     * attached yet: two images give 3. A missing list, or a code that is not one of the three,
     * gives 2.
     */
    private int getMediaIndex(int activityResultCode) {
        int index = 1;
        if (activityResultCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (currentQuestion.attachments != null && currentQuestion.attachments.images != null) {
                index = currentQuestion.attachments.images.size();
            }
        } else if (activityResultCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (currentQuestion.attachments != null && currentQuestion.attachments.videos != null) {
                index = currentQuestion.attachments.videos.size();
            }
        } else if (activityResultCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            if (currentQuestion.attachments != null && currentQuestion.attachments.audios != null) {
                index = currentQuestion.attachments.audios.size();
            } 
        }
        index++;
        return index;
    }
    
    /**
     * Routes each dialog answer by media mode to the attach or delete step for the path stored
     * earlier.
     */
    private final SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int MediaMode) {
            if (MediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                InspectionMediaFragment.this.processPhotoCaptured(name, false);
            } else if (MediaMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                InspectionMediaFragment.this.addVideoWithName(name);
            } else if (MediaMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                InspectionMediaFragment.this.addVoiceToInspection(name);
            }
        }

        @Override
        public void onDialogNegativeClick(int MediaMode) {
            // Cancelling removes the file that was already captured, copied or recorded, so
            // unnamed media is not kept.
            if (MediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(imagePath);
            } else if (MediaMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(videoPath);
            } else if (MediaMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(voicePath);
            }

        }

        @Override
        public void onDialogNeutralClick(String name, int MediaMode) {
            // The neutral button exists only for images and attaches them with isActualImage set
            // to true.
            if (MediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                InspectionMediaFragment.this.processPhotoCaptured(name, true);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_geotags_menu, menu);
        // The map entry is shown only in image mode with at least one image; otherwise it stays as
        // the menu resource defines it.
        if (mode == 0 && currentQuestion.attachments.images.size() > 0) {
            menu.findItem(R.id.show_locations).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_locations) {
            // Opens the map screen with selection off; the fragment passes no image data in the
            // intent.
            Intent mapsIntent = new Intent(getActivity(), MapsActivity.class);
            mapsIntent.putExtra("MAP_SELECTION_MODE", false);
            mapsIntent.putExtra("SERVICE_MODE", 1801);
            startActivity(mapsIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
