/*
 * Shows, in a grid, one kind of media (pictures, videos or voice recordings) attached to the
 * inspection table row held by Session, and lets the user add or delete them. The mode argument
 * picks which attachment list the adapter shows and which capture flow the add button starts. The
 * add button and multi-select deletion exist only when the hosting InspectionMediaActivity reports
 * it is editable. A capture stores its target path in a field and launches another activity for a
 * result. On success it opens a naming dialog, whose listener hands the path, the title and, for
 * pictures, a last known location to the current question. Deletion removes entries from the
 * adapter's list, deletes their local files and posts a SaveInspectionEvent.
 */
package net.brilazo.yottaservices.inspection.fragments;

import android.Manifest;
import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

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
import net.brilazo.yottaservices.events.SaveInspectionEvent;
import net.brilazo.yottaservices.fragments.MediaBaseFragment;
import net.brilazo.yottaservices.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaservices.inspection.adapters.InspectionMediaDetailsGridAdapter;
import net.brilazo.yottaservices.inspection.model.TableViewRows;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Media;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.templatewo.fragments.VoicePlayerFragment;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("Convert2Lambda")
public class InspectionTableMediaFragment extends MediaBaseFragment implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, View.OnClickListener, FragmentLifeCycle {

    /**
     * Media kind: 0 for images, 1 for videos, 2 for audio. It is read from the arguments in
     * onCreateView, so it stays 0 until then.
     */
    private int mode = 0;
    private GridView mediaGrid;
    /**
     * Path of the file the camera is asked to write; it is set before the capture starts and read
     * when the result and the naming dialog come back.
     */
    private String imagePath;
    /**
     * Target file for a captured video; the camera's own file is copied here after the result
     * arrives.
     */
    private String videoPath;
    /**
     * File path taken from the recorder's result extra, kept until the naming dialog answers.
     */
    private String voicePath;
    private static final String TAG = InspectionTableMediaFragment.class.getSimpleName();
    /**
     * Location stored by the asynchronous fetch in getLatestLocation; it may be null when
     * permission is missing, when there is no fix, or after a picture has consumed it.
     */
    private Location selectedLocation;
    private InspectionMediaDetailsGridAdapter adater;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so clearContxtualActionBar
     * can end a running selection.
     */
    private ActionMode contextActionMode;
    private TableViewRows currentRow;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * The three request codes also serve as the naming dialog's media mode, which is how
     * saveNameListener tells the media kinds apart.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int RECORD_VOICE_ACTIVITY_REQUEST_CODE = 300;

    /**
     * Receives the naming dialog's outcome; the request mode routes it to the matching attach or
     * clean-up step, and any other mode is ignored.
     */
    private SetMediaNameFragment.SaveNameListener saveNameListener = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int requestMode) {
            if (requestMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, false);
            } else if (requestMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                addVideoWithName(name);
            }else if (requestMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                addVoiceToInspection(name);
            }
        }

        @Override
        public void onDialogNegativeClick(int requestMode) {
            // Cancelling the name deletes the file that was just captured, so no unnamed file
            // stays on disk.
            if (requestMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(imagePath);
            } else if (requestMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(videoPath);
            } else if (requestMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
                Utils.deleteFile(voicePath);
            }
        }

        @Override
        public void onDialogNeutralClick(String name, int requestCode) {
            // Only pictures react to the neutral button; they are attached as on a positive click,
            // but with the include flag set to true.
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processPhotoCaptured(name, true);
            }
        }
    };

    /**
     * The mode travels in the arguments Bundle, so it comes back when the system recreates the
     * fragment.
     */
    public static InspectionTableMediaFragment getInstance(int mode) {
        InspectionTableMediaFragment fragment = new InspectionTableMediaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("INSPECTION_MEDIA_MODE", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The client is created and a first location fetch is started here, so a fix may already
        // be stored by the time a picture is saved.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        getLatestLocation();
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_media_grid_layout, container, false);
        mode = getArguments().getInt("INSPECTION_MEDIA_MODE");
        setHasOptionsMenu(true);
        // The row is read from Session once per view creation; getAdapter, getMediaIndex and the
        // options menu all read this row.
        currentRow = Session.getInspectionTableRow();
        mediaGrid = view.findViewById(R.id.inspection_media_grid);
        final ImageButton addMedia = view.findViewById(R.id.add_inspection_media);
        mediaGrid.setOnItemClickListener(this);
        // Read-only hosts get a plain grid with no multi-select listener and no add button, so
        // neither deletion nor capture can start.
        if (((InspectionMediaActivity) requireActivity()).isEditable()) {
            mediaGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mediaGrid.setMultiChoiceModeListener(this);
            addMedia.setOnClickListener(this);
            addMedia.setVisibility(View.VISIBLE);
        } else {
            addMedia.setVisibility(View.GONE);
        }
        adater = getAdapter(mode);
        mediaGrid.setAdapter(adater);
        return view;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onResume() {
        super.onResume();
        // Refreshes the grid after returning from capture or preview activities, since attachments
        // may have changed while the fragment was hidden.
        if (adater != null)
            adater.notifyDataSetChanged();
    }

    /**
     * Any mode other than 1 or 2 falls back to the image list; for example, mode 5 shows images.
     */
    private InspectionMediaDetailsGridAdapter getAdapter(int mode) {
        if (mode == 0) {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.images);
        } else if (mode == 1) {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.videos);
        } else if (mode == 2) {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.audios);
        } else {
            return new InspectionMediaDetailsGridAdapter(requireActivity(), currentRow.attachments.images);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Media type 1 is a picture, 3 a video and 2 a voice recording; any other type does
        // nothing on tap.
        Media media = adater.getItem(position);
        if (media.type == 1) {
            Intent intent = new Intent(requireActivity(), ImagePreviewActivity.class);
            // The preview receives every image of the Session row and opens at the tapped grid
            // position.
            intent.putExtra("PREVIEW_PAGE", position);
            intent.putExtra("MEDIA_MODE", 4);
            intent.putExtra("IMAGE_PREVIEW_LIST", getRowImages());
            startActivity(intent);
        }else if (media.type == 3) {
            String videoPath = media.localPath;
            // The local file is preferred; a null local path falls back to awsPath.
            if (videoPath == null) videoPath = media.awsPath;
            Intent intent = new Intent(requireActivity(), VideoActivity.class);
            intent.putExtra("VIDEO_PATH", videoPath);
            startActivity(intent);
        } else if (media.type == 2) {
            String voicePath = media.localPath;
            // Same fallback as for video: the local path first, awsPath when it is null.
            if (voicePath == null) voicePath = media.awsPath;
            VoicePlayerFragment
                    .newInstance(voicePath)
                    .show(requireActivity().getFragmentManager(), "voicePlay");
        }
    }


    /**
     * True when at least one activity can handle the intent under the default category.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = requireActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * An entry without a local path is removed by object. Otherwise, list items whose local path
     * matches it (ignoring case) are removed, and each matching file is deleted if it exists.
     */
    private void deleteMedia(HashMap<Integer, Media> mediaToDelete) {
        try {
            for (Map.Entry<Integer, Media> entry : mediaToDelete.entrySet()) {
                String mediaPath = entry.getValue().localPath;
                if (mediaPath == null) {
                    adater.getList().remove(entry.getValue());
                    continue;
                }
                for (int index = 0; index <= adater.getList().size() - 1; index++) {
                    Media media = (Media) adater.getList().get(index);
                    String listItemPath = media.localPath;
                    if (listItemPath != null && listItemPath.equalsIgnoreCase(mediaPath)) {
                        adater.getList().remove(index);
                        File file = new File(listItemPath);
                        if (file.exists())
                            file.delete();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop early, but the clean-up below still runs.
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }
        clearSignForInspection();
        // Empties the adapter's selection map so deleted items are not left recorded as selected.
        adater.clearSelection();
        // Posting this event lets the question view refresh its media icons; the inspection was
        // already saved by clearSignForInspection.
        EventBus.getDefault().post(new SaveInspectionEvent());
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept so the bar can be closed from outside through clearContxtualActionBar.
        contextActionMode = mode;
        mode.setTitle(getString(R.string.select_items));
        mode.setSubtitle(getString(R.string.item_selected));
        MenuInflater menuInflater = requireActivity().getMenuInflater();
        menuInflater.inflate(R.menu.media_multiselect_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // However the bar closes (back key, deletion or page change), the adapter's selection and
        // the stored mode are dropped.
        adater.clearSelection();
        mode.finish();
        contextActionMode = null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.item_delete) {
            // Deletes what the adapter tracked as selected, then finishes the mode, which leads to
            // onDestroyActionMode.
            deleteMedia(adater.getSelection());
            mode.finish();
            shortToast(getString(R.string.deleted));
        }
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The grid's own count drives the subtitle, while the adapter keeps a position-to-media
        // map that deletion uses. For example, 3 checked items give 3 followed by the
        // items_selected text, and exactly 1 uses the singular string.
        int checkedCount = mediaGrid.getCheckedItemCount();
        if(checked)
            adater.setNewSelection(position, adater.getItem(position));
        else
            adater.removeSelection(position);
        if(checkedCount != 1)
            mode.setSubtitle(String.format("%s %s", checkedCount, getString(R.string.items_selected)));
        else
            mode.setSubtitle(getString(R.string.one_item_selected));
    }

    @SuppressWarnings("ConstantConditions")
    private ArrayList<String> getRowImages() {
        // Builds preview paths for all images of the Session row. The local path is used first,
        // and awsPath when the local one is null or empty; with no row, the list is empty.
        ArrayList<String> imageList = new ArrayList<>();
        if (Session.getInspectionTableRow() != null) {
            List<Image> images = Session.getInspectionTableRow().attachments.images;
            for (Image image : images) {
                if (TextUtils.isEmpty(image.localPath)) {
                    imageList.add(image.awsPath);
                } else {
                    imageList.add(image.localPath);
                }
            }
        }
        return imageList;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_inspection_media) {
            // The add button starts the capture flow that matches the mode; any other mode does
            // nothing.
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
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code follows the same pattern: OK continues to the naming dialog, cancel is
        // only logged, and any other code is logged and shown as a toast.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showSetNameAlert(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "Photo captured canceled");
            } else {
                YLog.w(TAG, "Photo captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode +
                        "), please try again!");
            }
        } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera's file is copied into videoPath first. The naming dialog opens only
                // if that produced a non-empty file; otherwise the capture is dropped without a
                // message.
                processVideoCaptured(data.getData());
                if (new File(videoPath).length() > 0) {
                    showSetNameAlert(CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "Video captured canceled");
            } else {
                YLog.w(TAG, "Video captured error (code " + resultCode + ")");
                shortToast("Cannot send message, error accured (code=" + resultCode +
                        "), please try again!");
            }
        } else if(requestCode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The recorder returns the file path in the VOICE_PATH extra, read before the
                // dialog opens so the listener can attach it.
                processRecordedVoice(data);
                showSetNameAlert(RECORD_VOICE_ACTIVITY_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                YLog.d(TAG, "record Voice Cancelled");
            } else if (resultCode == 2000) {
                shortToast(String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)));
            } else {
                YLog.w(TAG, "record voice error (code= " + resultCode + ", data= " + data + ")");
                shortToast("Cannot record voice, error occurred (code=" + resultCode + "), please try again");
            }
        }
    }

    private void processRecordedVoice(Intent data) {
        voicePath = data.getStringExtra("VOICE_PATH");
    }

    private void addVoiceToInspection(String voiceTitle) {
        // The title comes from the naming dialog; the adapter is refreshed so the new entry shows.
        Session.getCurrentQuestion().onVoiceAttachedToTable(voicePath, voiceTitle);
        if (adater != null)
            adater.notifyDataSetChanged();
    }

    private void processPhotoCaptured(String imageTitle, boolean include) {
        // The fetch started here completes later on its listener, so this call passes the location
        // stored by an earlier fetch, which may be null.
        getLatestLocation();
        // Shrinks the file before it is attached, so the reduced image is the one recorded.
        reduceImageSize();
        Session.getCurrentQuestion().onPictureAttachedToTable(imagePath, selectedLocation, imageTitle, include);
        // Clearing the location keeps one fix from being reused for the next picture unless a
        // completed fetch stores another.
        selectedLocation = null;
        if (adater != null)
            adater.notifyDataSetChanged();
    }

    /**
     * Replaces the captured picture with a copy decoded toward the screen's pixel size and
     * re-encoded as JPEG at quality 50. A null decode returns before the delete, so the original
     * file is kept.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void reduceImageSize() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            if (imagePath != null && imagePath.length() > 0) {
                File file = new File(imagePath);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                Bitmap b = Utils.decodeScaledDownBitmap(file.getAbsolutePath(), width, height);
                if (b == null) return;
                // The old file is removed and the same path is rewritten, so imagePath stays valid
                // for the attach call.
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                b.compress(Bitmap.CompressFormat.JPEG, 50, bos);

                bos.flush();
                bos.close();

                fOut.flush();
                fOut.close();
                // Frees the bitmap's pixel memory once it has been written.
                b.recycle();

            }
        } catch (IOException e) {
            // Errors are only logged; the attach step still runs with whatever file is at
            // imagePath.
            YLog.e("Utils.java", "" + e.getMessage());
        } catch (NullPointerException e) {
            YLog.e("Utils.java", "" + e.getMessage());
        }
    }


    /**
     * Moves the video the camera saved into videoPath by copying it and deleting the source. A
     * null URI, or one that maps to no existing file, leaves videoPath as created.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void processVideoCaptured(Uri videouri) {
        if (videouri != null) {
            File targetVideoFile = new File(videoPath);
            // A null path means the URI has no local file behind it; nothing is copied then.
            String devicePath = getPath(videouri);
            File deviceVideoFile = devicePath != null ? new File(devicePath) : null;
            if (deviceVideoFile != null && deviceVideoFile.exists()) {
                try {
                    Utils.copyFile(deviceVideoFile, targetVideoFile);
                    // The source is deleted only after a successful copy; a failed copy keeps it
                    // and shows the profile's failure text.
                    deviceVideoFile.delete();
                } catch (IOException e) {
                    shortToast(getApplication().getProfile().literals.lbl_submit_inspection_failed);
                }
            }
        }
    }

    private void addVideoWithName(String videoTitle) {
        Session.getCurrentQuestion().onVideoAttachedToTable(videoPath, videoTitle);
        if (adater != null)
            adater.notifyDataSetChanged();
    }

    /**
     * Starts the camera only if some app handles image capture; otherwise the tap does nothing. A
     * new file is created first and passed as a content URI in EXTRA_OUTPUT, so the camera writes
     * the full picture to imagePath.
     */
    @SuppressWarnings("ConstantConditions")
    public void onAddPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File imageFile = MediaUtils.createFile(getActivity(), 1);
            imagePath = imageFile.getAbsolutePath();
            YLog.d("Local path created", imagePath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(getActivity(), imageFile));
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Starts the in-app recorder; its result carries the file path, so no file is prepared here.
     */
    public void onAddVoice() {
        Intent intent = new Intent(getActivity(), VoiceRecorderActivity.class);
        intent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(intent, RECORD_VOICE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Unlike pictures, no output URI is passed; the camera picks its own file, and
     * processVideoCaptured later copies it into the videoPath created here.
     */
    public void onAddVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File videoFile = MediaUtils.createFile(getActivity(), 3);
            videoPath = videoFile.getPath();
            // Capture is limited to 120 seconds and 52428800 bytes, which is 50 × 1024 × 1024, or
            // 50 MiB.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 52428800);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Ends any running selection; finishing the mode also calls onDestroyActionMode, which clears
     * the selection again.
     */
    protected void clearContxtualActionBar() {
        if (adater != null)
            adater.clearSelection();
        if (contextActionMode != null)
            contextActionMode.finish();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page clears the selection so the bar does not stay over another page.
        if (!isVisibleToUser) {
            clearContxtualActionBar();
        }
    }

    @Override
    public void onPauseFragment() {
        // Pager callbacks: in both directions, any selection is dropped and the visible hint
        // follows the page state.
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }


    // Fetches the last known location asynchronously into selectedLocation
    private void getLatestLocation() {
        // Without fine or coarse location permission, no fetch happens and selectedLocation keeps
        // its value.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // A successful task can still yield null when the device has no last location; a
                // failed task leaves the field unchanged.
                if (task.isSuccessful()) selectedLocation = task.getResult();
            }
        });
    }

    /**
     * Turns a content Uri into a file path through the DATA column of the first row. It returns
     * null when the query gives no cursor, no data column or no row.
     */
    public String getPath(Uri uri) {
        return MediaUtils.getRealImagePathFromUri(getActivity().getContentResolver(), uri);
    }

    private void showSetNameAlert(int mediaMode) {
        // The dialog gets the media mode, which it echoes back to saveNameListener, and the next
        // ordinal from getMediaIndex.
        int mediaIndex = getMediaIndex(mediaMode);
        SetMediaNameFragment nameDialog = new SetMediaNameFragment();
        Bundle args = new Bundle();
        args.putInt("MEDIA_MODE", mediaMode);
        args.putInt(SetMediaNameFragment.MEDIA_INDEX, mediaIndex);
        nameDialog.setArguments(args);
        nameDialog.setSaveNameListener(saveNameListener);
        nameDialog.show(getActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Gives the ordinal a new item would get: list size plus one, so 3 images give 4. A missing
     * attachments object or list keeps the start value 1, so the result is 2 rather than 1.
     */
    private int getMediaIndex(int mediaMode) {
        int mediaIndex = 1;
        if (mediaMode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (currentRow.attachments != null && currentRow.attachments.images != null) {
                mediaIndex = currentRow.attachments.images.size();
            }
        } else if (mediaMode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (currentRow.attachments != null && currentRow.attachments.videos != null) {
                mediaIndex = currentRow.attachments.videos.size();
            }
        } else if (mediaMode == RECORD_VOICE_ACTIVITY_REQUEST_CODE) {
            if (currentRow.attachments != null && currentRow.attachments.audios != null) {
                mediaIndex = currentRow.attachments.audios.size();
            }
        }
        return mediaIndex + 1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is inflated once; later prepares only update it. The map action is shown only
        // in image mode when the row has at least one image.
        if (menu.findItem(R.id.show_locations) == null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.media_geotags_menu, menu);
        }
        if (mode == 0 && currentRow.attachments.images.size() > 0) {
            MenuItem item = menu.findItem(R.id.show_locations);
            item.setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the map for display rather than selection, with service mode 1804; the click still
        // goes on to the superclass.
        if (item.getItemId() == R.id.show_locations) {
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            intent.putExtra("MAP_SELECTION_MODE", false);
            intent.putExtra("SERVICE_MODE", 1804);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
