/*
 * Shows and edits the before and after media attached to one table row of the current work order,
 * for the single media kind chosen by the mode argument: 0 images, 1 videos, 2 voice recordings.
 * An add button launches the camera or the voice recorder with a request code that encodes kind
 * and stage. onActivityResult finishes the file and opens a naming dialog, whose listener appends
 * a new attachment to the row's list, rebuilds that grid's adapter and saves the work order.
 * Long-press selection in either grid deletes attachments through deleteMedia, which ends in the
 * same rebuild-and-save step. The pending file paths, the row, the last location fix and the open
 * action mode are fields shared by these steps, and setupMediaActions decides from the work order
 * state which buttons and selection modes are live.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.ImageEditActivity;
import net.brilazo.yottaservices.activities.ImagePreviewActivity;
import net.brilazo.yottaservices.activities.MapsActivity;
import net.brilazo.yottaservices.activities.VideoActivity;
import net.brilazo.yottaservices.activities.VoiceRecorderActivity;
import net.brilazo.yottaservices.enums.MediaState;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.templatewo.adapters.WorkOrderGridMediaAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.Audio;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.templatewo.model.Media;
import net.brilazo.yottaservices.templatewo.model.TableViewRows;
import net.brilazo.yottaservices.templatewo.model.Video;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

/**
 * Implements FragmentLifeCycle so a host can call onPauseFragment and onResumeFragment directly.
 * onPause and onResume call them as well, so either path ends any open selection.
 */
public class WorkOrderTableMediaFragment extends Fragment implements FragmentLifeCycle {

    /**
     * Request codes for the six capture launches. The same code travels from
     * startActivityForResult through onActivityResult, showSetNameAlert and the naming dialog's
     * listener, and each of them branches on it to pick kind and stage. Only the two image codes
     * are public.
     */
    public static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    public static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
    private static final int CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1002;
    private static final int CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE = 1003;
    private static final int CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE = 1004;
    private static final int CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE = 1005;
    private static final String MEDIA_EDITABLE = "media_edit";
    /**
     * Stage numbers passed to deleteMedia and getMediaData. The literal 1 and 2 used in the
     * setup*Adapter calls and as preview or playback modes carry the same meaning.
     */
    private static final int MEDIA_BEOFRE = 1;
    private static final int MEDIA_AFTER = 2;

    private static final String CURRENT_MODE = "current_mode";
    private static final String TAG = "WorkOrderTableMediaFragment";

    /**
     * 0 images, 1 videos, 2 voice recordings. Every switch on it ignores other values, so any
     * other mode gives empty grids and add buttons that do nothing.
     */
    private int currentMode;
    private WorkOrder workOrder;

    private ImageButton beforeMediaBtn;
    private ImageButton afterMediaBtn;
    private View afterMediaLayout;
    private GridView beforeMeida;
    private GridView afterMedia;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private Location selectedLocation;

    /**
     * Selection mode currently open in either grid, kept so clearContxtualActionBar can end it. It
     * is null when no mode is open.
     */
    private ActionMode contextActionMode;
    /**
     * Target file of the capture in flight, one field per kind. It is set when the capture is
     * launched (for voice, from the recorder's result) and read when the naming dialog answers,
     * either to build the attachment or to delete the file. A second capture of the same kind
     * replaces the value.
     */
    private String imagePath;
    private String audioPath;
    private String videoPath;
    /**
     * Table row taken from Session. Its attachments lists are what the grids show, and add and
     * delete edit those lists in place.
     */
    private TableViewRows currentRow;
    private WOController controller;

    /**
     * Rebuilt after each add or delete rather than updated, because getMediaData hands every
     * adapter a fresh copy of the list. afterAdapter stays null when the after section is hidden
     * for a NEW work order.
     */
    private WorkOrderGridMediaAdapter beforeAdapter;
    private WorkOrderGridMediaAdapter afterAdapter;
    private boolean isMediaEditable;

    public WorkOrderTableMediaFragment() {
        // Required empty public constructor
    }

    /**
     * mode selects the media kind (see currentMode). isEdit decides in setupMediaActions whether
     * the add buttons and multi-select are offered.
     */
    public static Fragment newInstance(int mode, boolean isEdit) {
        Fragment fragment = new WorkOrderTableMediaFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_MODE, mode);
        args.putBoolean(MEDIA_EDITABLE, isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is read, the options menu is not enabled and workOrder stays
        // null, so onCreateView skips updateUI and the grids stay empty.
        if (getArguments() != null) {
            setHasOptionsMenu(true);
            currentMode = getArguments().getInt(CURRENT_MODE);
            isMediaEditable = getArguments().getBoolean(MEDIA_EDITABLE);
            workOrder = ((YottaApplication) requireActivity().getApplication()).getCurrentWO();
            currentRow = Session.getWoTableRow();
            // With no current work order the host activity is closed. The null check in
            // onCreateView keeps the view from touching the missing work order in the meantime.
            if (workOrder == null) {
                requireActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wo_media, container,
                false);
        // Created here rather than in onCreate, so saveWo can only work once the view exists.
        controller = new WOController(requireActivity());
        new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
                .setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));
        beforeMeida = view.findViewById(R.id.work_order_media_before);

        new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
                .setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));
        afterMedia = view.findViewById(R.id.work_order_media_after);
        beforeMediaBtn = view.findViewById(R.id.add_media_before);
        afterMediaBtn = view.findViewById(R.id.add_media_after);
        afterMediaLayout = view.findViewById(R.id.after_media_holder);
        if (workOrder != null) {
            updateUI();
        }
        return view;
    }


    /**
     * The after section is shown only once the work order has left the NEW state. For NEW,
     * afterAdapter stays null and the after grid gets no adapter or click listener.
     */
    private void updateUI() {
        setupBeforeAdapter();
        if(workOrder.state != WorkOrderState.NEW){
            setupAfterAdapter();
        } else {
            afterMediaLayout.setVisibility(View.GONE);
        }
        setupMediaActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the existing items when returning from another screen, for example the image
        // editor or the preview. The null checks cover the after adapter, which is never built for
        // NEW work orders.
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
        // Also drops any selection left over from before the pause.
        onResumeFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseFragment();
    }


    private void setupMediaActions() {
        // Three groups. While NEW, RETURNED, OPEN or PENDING, only before media may be added or
        // selected. While INPROGRESS, COMPLETED or REVIEWAL, both stages may. In any other state
        // both add buttons are hidden. NEW, RETURNED and INPROGRESS are compared against state,
        // the rest against statusId. When isMediaEditable is false the grids keep their default
        // choice mode, so no selection or delete is possible either.
        if (workOrder.state == WorkOrderState.NEW
                || workOrder.state == WorkOrderState.RETURNED || workOrder.statusId == WorkOrderState.OPEN.getIndex()
                || workOrder.statusId == WorkOrderState.PENDING.getIndex()) {
            if (isMediaEditable) {
                beforeMeida.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
                beforeMediaBtn.setOnClickListener(attachMediaListener);
            } else {
                beforeMediaBtn.setVisibility(View.GONE);
            }
            // In this first group the after button is hidden even when media is editable.
            afterMediaBtn.setVisibility(View.GONE);
        } else if (technicianWorking(workOrder.state) || workOrder.statusId == WorkOrderState.COMPLETED.getIndex() || workOrder.statusId == WorkOrderState.REVIEWAL.getIndex()) {
            if (isMediaEditable) {
                beforeMeida.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
                afterMedia.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                afterMedia.setMultiChoiceModeListener(afterMultiChoiceListener);
                beforeMediaBtn.setOnClickListener(attachMediaListener);
                afterMediaBtn.setOnClickListener(attachMediaListener);
            } else {
                beforeMediaBtn.setVisibility(View.GONE);
                afterMediaBtn.setVisibility(View.GONE);
            }
        } else {
            beforeMediaBtn.setVisibility(View.GONE);
            afterMediaBtn.setVisibility(View.GONE);
        }
    }

    /*
        WorkOrder before Listener
     */
    private final AbsListView.MultiChoiceModeListener beforeMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        // While a before selection is active and the work order is INPROGRESS, the after grid is
        // disabled so only one grid's selection is live. onDestroyActionMode enables it again.
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            if (technicianWorking(workOrder.state)
                    && afterMedia != null && afterMedia.isEnabled()) {
                afterMedia.setEnabled(false);
            }
            /*
             * Action bar text change based on the number of items selected
             */
            final int checkedCount = beforeMeida.getCheckedItemCount();
            // The adapter keeps its own position-to-media map, which deleteMedia reads later.
            // Before items enter it whether or not they have a local file; deleteMedia then flags
            // those without one.
            if (checked) {
                if (beforeAdapter.getCount() > 0) {
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                }
            } else {
                beforeAdapter.removeSelection(position);
            }
            // The subtitle counts the grid's checked items. For example, 3 checked items give "3 "
            // followed by the items_selected string, while exactly 1 uses the one_item_selected
            // string.
            if (checkedCount == 1) {
                mode.setSubtitle(getString(R.string.one_item_selected));
            } else {
                mode.setSubtitle(String.format("%s %s", checkedCount,
                        getString(R.string.items_selected)));
            }

        }

        // Stored so that pause, resume or clearContxtualActionBar can finish this mode.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            requireActivity().getMenuInflater().inflate(
                    R.menu.media_multiselect_menu, menu);
            return true;
        }

        // Nothing in the menu changes while selecting, so no refresh is reported.
        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete runs before finish because finishing triggers onDestroyActionMode, which
            // clears the adapter selection that deleteMedia reads.
            if (item.getItemId() == R.id.item_delete) {
                deleteMedia(beforeAdapter.getSelection(), MEDIA_BEOFRE);
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here covers every way the mode ends, including the back key and
            // clearContxtualActionBar.
            beforeAdapter.clearSelection();
            if(afterMedia != null) {
                afterMedia.setEnabled(true);
            }
            contextActionMode = null;
        }
    };

    /*
        WorkOrder After Listener
     */
    private final AbsListView.MultiChoiceModeListener afterMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            // Any after selection disables the before grid, whatever the work order state.
            if (beforeMeida.isEnabled()) {
                beforeMeida.setEnabled(false);
            }
             /*
             * Action bar text change based on the number of items selected
             */
            final int checkedCount = afterMedia.getCheckedItemCount();
            if (checked) {
                if (afterAdapter.getCount() > 0) {
                    // Only after items with a local file enter the adapter's selection. Remote
                    // after items can be checked in the grid but are never handed to deleteMedia,
                    // unlike remote before items.
                    if(afterAdapter.getItem(position).localPath != null) {
                        afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                    } else {
                        afterAdapter.removeSelection(position);
                    }
                }
            } else {
                afterAdapter.removeSelection(position);
            }
            if (checkedCount == 1) {
                mode.setSubtitle(getString(R.string.one_item_selected));
            } else {
                mode.setSubtitle(String.format("%s %s", checkedCount,
                        getString(R.string.items_selected)));
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            requireActivity().getMenuInflater().inflate(
                    R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.item_delete) {
                deleteMedia(afterAdapter.getSelection(), MEDIA_AFTER);
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            afterAdapter.clearSelection();
            beforeMeida.setEnabled(true);
            contextActionMode = null;
        }
    };

    /**
     * mediaSelection maps grid positions to media, and index is MEDIA_BEOFRE or MEDIA_AFTER. Items
     * with a local file are matched by path against the row list for the current kind and stage,
     * then removed from it and deleted from disk. Items without a local file stay in the list but
     * get isDelete set, and a toast reports that they are not local. Exceptions are only logged.
     */
    private void deleteMedia(HashMap<Integer, Media> mediaSelection, int index) {
        try {
            boolean isRemoteResourceSelected = false;
            for (Map.Entry<Integer, Media> mediaRes : mediaSelection.entrySet()) {
                Media removeAttachment = mediaRes.getValue();
                if(removeAttachment != null){
                    String attachmentFilePath = removeAttachment.localPath != null ? removeAttachment.localPath : null;
                    if(attachmentFilePath != null){
                        switch (currentMode) {
                            case 0:
                                if (index == MEDIA_BEOFRE) {
                                    for (int idx = 0; idx <= currentRow.attachments.images.before.size() - 1; idx++) {
                                        String imagePath = currentRow.attachments.images.before.get(idx).localPath;
                                        // Compared by path with equalsIgnoreCase rather than by
                                        // object identity, so the selected object need not be the
                                        // same instance as the list entry.
                                        if (imagePath != null && imagePath.equalsIgnoreCase(attachmentFilePath)) {
                                            currentRow.attachments.images.before.remove(idx);
                                            Utils.deleteFile(imagePath);
                                        }
                                    }
                                } else if (index == MEDIA_AFTER) {
                                    for (int idx = 0; idx <= currentRow.attachments.images.after.size() - 1; idx++) {
                                        String imagePath = currentRow.attachments.images.after.get(idx).localPath;
                                        if (imagePath != null && imagePath.equalsIgnoreCase(attachmentFilePath)) {
                                            currentRow.attachments.images.after.remove(idx);
                                            Utils.deleteFile(imagePath);
                                        }
                                    }
                                }
                                break;

                            case 1:
                                if (index == MEDIA_BEOFRE) {
                                    for (int idx = 0; idx <= currentRow.attachments.videos.before.size() - 1; idx++) {
                                        String videoPath = currentRow.attachments.videos.before.get(idx).localPath;
                                        if (videoPath != null && videoPath.equalsIgnoreCase(attachmentFilePath)) {
                                            currentRow.attachments.videos.before.remove(idx);
                                            Utils.deleteFile(videoPath);
                                        }
                                    }
                                } else if (index == MEDIA_AFTER) {
                                    for (int idx = 0; idx <= currentRow.attachments.videos.after.size() - 1; idx++) {
                                        String videoPath = currentRow.attachments.videos.after.get(idx).localPath;
                                        if (videoPath != null && videoPath.equalsIgnoreCase(attachmentFilePath)) {
                                            currentRow.attachments.videos.after.remove(idx);
                                            Utils.deleteFile(videoPath);
                                        }
                                    }
                                }
                                break;

                            case 2:
                                if (index == MEDIA_BEOFRE) {
                                    for (int idx = 0; idx <= currentRow.attachments.audios.before.size() - 1; idx++) {
                                        String voicePath = currentRow.attachments.audios.before.get(idx).localPath;
                                        if (voicePath != null && voicePath.equalsIgnoreCase(attachmentFilePath)) {
                                            currentRow.attachments.audios.before.remove(idx);
                                            Utils.deleteFile(voicePath);
                                        }
                                    }
                                } else if (index == MEDIA_AFTER) {
                                    for (int idx = 0; idx <= currentRow.attachments.audios.after.size() - 1; idx++) {
                                        String voicePath = currentRow.attachments.audios.after.get(idx).localPath;
                                        if (voicePath != null && voicePath.equalsIgnoreCase(attachmentFilePath)) {
                                            currentRow.attachments.audios.after.remove(idx);
                                            Utils.deleteFile(voicePath);
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // Remote-only attachments are only flagged here; this method does not
                        // remove them from the list.
                        removeAttachment.isDelete = true;
                        isRemoteResourceSelected = true;
                    }
                }
            }
            if (isRemoteResourceSelected) {
                Toast.makeText(requireActivity(), getString(R.string.content_not_local), Toast.LENGTH_LONG).show();
            }
        } catch (Exception error) {
            YLog.e(TAG, "deleteMedia() :: " + error);
        }
        // Runs even after an exception, so any removals already made are saved.
        saveWo();
        // Any index other than MEDIA_BEOFRE rebuilds the after grid.
        if (index == MEDIA_BEOFRE) {
            setupBeforeAdapter();
        } else {
            setupAfterAdapter();
        }
    }


    /**
     * Builds a fresh adapter over a copy of the before list. Clicks then open preview or playback
     * by grid position, which matches the row list because the copy keeps its order.
     */
    private void setupBeforeAdapter() {
        beforeAdapter = new WorkOrderGridMediaAdapter(requireActivity(),
                getMediaData(1), currentMode);
        beforeMeida.setAdapter(beforeAdapter);
        beforeMeida.setOnItemClickListener(beforeListener);
    }

    private void setupAfterAdapter() {
        afterAdapter = new WorkOrderGridMediaAdapter(requireActivity(),
                getMediaData(2), currentMode);
        afterMedia.setAdapter(afterAdapter);
        afterMedia.setOnItemClickListener(afterListener);
    }

    /**
     * These six wrappers pair a launch method with the request code that later tells
     * onActivityResult and the naming dialog which kind and stage the result belongs to.
     */
    private void attachBeforePictures() {
        takePicture(CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    private void attachAfterPictures() {
        takePicture(CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void attachBeforeVideo() {
        takeVideo(CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE);
    }
    private void attachAfterVideo() {
        takeVideo(CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    private void attachBeforeVoice() {
        recordVoice(CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE);
    }

    private void attachAfterVoice() {
        recordVoice(CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE);
    }


    /**
     * targetIndex is the grid position and is used directly as an index into the row list.
     * mediaMode 1 is before, 2 is after, and any other value does nothing.
     */
    private void startAudioPlayBack(int mediaMode, int targetIndex) {
        if (mediaMode == 1) {
            playAudio(currentRow.attachments.audios.before.get(targetIndex));
        } else if (mediaMode == 2) {
            playAudio(currentRow.attachments.audios.after.get(targetIndex));
        }
    }

    private void startVideoPreview(int mediaMode, int targetIndex) {
        if (mediaMode == 1) {
            playVideo(currentRow.attachments.videos.before.get(targetIndex));
        } else if (mediaMode == 2) {
            playVideo(currentRow.attachments.videos.after.get(targetIndex));
        }
    }

    private void playAudio(Audio audio) {
        // Prefers the local file and falls back to the uploaded attachment value when localPath is
        // null or empty. The player dialog is shown through the activity's framework fragment
        // manager.
        String VoicePath = (TextUtils.isEmpty(audio.localPath)) ? audio.uploadedAttachment : audio.localPath;
        YLog.i(TAG, "voice Path " + VoicePath);
        VoicePlayerFragment audioPlayerDialog = VoicePlayerFragment
                .newInstance(VoicePath);
        audioPlayerDialog.show(requireActivity().getFragmentManager(),
                "voicePlay");
    }

    /**
     * Uses the same local-then-uploaded fallback as audio playback.
     */
    private void playVideo(Video video) {
        if (TextUtils.isEmpty(video.localPath)) {
            startVideoPlayerActivity(video.uploadedAttachment);
        } else {
            startVideoPlayerActivity(video.localPath);
        }
    }

    /**
     * An empty or null path opens nothing.
     */
    private void startVideoPlayerActivity(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            Intent videoIntent = new Intent(requireActivity(),
                    VideoActivity.class);
            videoIntent.putExtra("VIDEO_PATH", videoPath);
            startActivity(videoIntent);
        }
    }

    /**
     * The whole stage list is passed with targetIndex as the start page, so the viewer can page
     * through every image of that stage. Each entry is the local path or, when that is empty, the
     * uploaded attachment. Any mediaMode other than 2 uses the before list.
     */
    private void startImagePreview(int mediaMode, int targetIndex) {
        ArrayList<String> imageList = (mediaMode == 2) ? getImagePathListForAfter() : getImagePathListForBefore();

        Intent imagePreviewIntent = new Intent(requireActivity(), ImagePreviewActivity.class);
        imagePreviewIntent.putExtra("PREVIEW_PAGE", targetIndex);
        imagePreviewIntent.putExtra("MEDIA_MODE", mediaMode);
        imagePreviewIntent.putExtra("IMAGE_PREVIEW_LIST", imageList);
        imagePreviewIntent.putExtra("SERVICE_MODE", 1003);
        startActivity(imagePreviewIntent);
    }


    /**
     * Copies the row list for the current kind and stage into a new list. It returns an empty list
     * when there is no work order, the mode is not 0 to 2, or the stage is not 1 or 2. Because the
     * result is a copy, later changes to the row lists show only after the adapter is rebuilt.
     */
    private List<Media> getMediaData(int stage) {
        ArrayList<Media> mediaData = new ArrayList<>();
        if (workOrder != null) {
            switch (currentMode) {
                case 0:
                    if (stage == MEDIA_BEOFRE) {
                        mediaData.addAll(currentRow.attachments.images.before);
                    } else if (stage == MEDIA_AFTER) {
                        mediaData.addAll(currentRow.attachments.images.after);
                    }
                    break;
                case 1:
                    if (stage == MEDIA_BEOFRE) {
                        mediaData.addAll(currentRow.attachments.videos.before);
                    } else if (stage == MEDIA_AFTER) {
                        mediaData.addAll(currentRow.attachments.videos.after);
                    }
                    break;
                case 2:
                    if (stage == MEDIA_BEOFRE) {
                        mediaData.addAll(currentRow.attachments.audios.before);
                    } else if (stage == MEDIA_AFTER) {
                        mediaData.addAll(currentRow.attachments.audios.after);
                    }
                    break;
            }
        }
        return mediaData;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The location client is created on attach and a first fix is requested right away, so one
        // may already be stored by the time the first image is named.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        getLatestLocation();
    }

    /**
     * Both hooks end any open selection, so a selection never survives leaving or returning to the
     * page.
     */
    @Override
    public void onPauseFragment() {
        setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * The adapters are cleared directly too, because finishing the mode, which also clears them,
     * only happens when a mode is open.
     */
    protected void clearContxtualActionBar() {
        if (beforeAdapter != null) {
            beforeAdapter.clearSelection();
        }
        if (afterAdapter != null) {
            afterAdapter.clearSelection();
        }
        if (contextActionMode != null) {
            contextActionMode.finish();
        }
    }

    /**
     * Each entry is the local path or else the uploaded attachment, in list order, so that preview
     * positions match grid positions.
     */
    private ArrayList<String> getImagePathListForBefore() {
        ArrayList<String> imagesPath = new ArrayList<>();
        for (Image bImgFile : currentRow.attachments.images.before ) {
            String imagePath = TextUtils.isEmpty(bImgFile.localPath) ? bImgFile.uploadedAttachment : bImgFile.localPath;
            imagesPath.add(imagePath);
        }
        return imagesPath;
    }

    private ArrayList<String> getImagePathListForAfter() {
        ArrayList<String> imagesPath = new ArrayList<>();
        for (Image aImgFile :  currentRow.attachments.images.after) {
            String imagePath = TextUtils.isEmpty(aImgFile.localPath) ? aImgFile.uploadedAttachment : aImgFile.localPath;
            imagesPath.add(imagePath);
        }
        return imagesPath;
    }
    /**
     * Runs only when some app handles the capture intent; otherwise nothing happens and imagePath
     * keeps its old value. The camera writes straight into the created file through a content Uri,
     * so an image result needs no copying.
     */
    private void takePicture(int PICTURE_MODE) {
        Intent capturePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capturePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File imageFile = MediaUtils.createFile(requireActivity(), 1);
            imagePath = imageFile.getAbsolutePath();
            capturePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getContentUriFromFilePath(requireActivity(), imageFile));
            startActivityForResult(capturePictureIntent, PICTURE_MODE);
        }
    }

    /**
     * The video file is created here but not passed to the camera. processVideoCaptured later
     * copies the returned recording into it.
     */
    private void takeVideo(int VIDEO_MODE) {
        Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (recordVideo.resolveActivity(requireActivity().getPackageManager()) != null) {
            File videoFile = MediaUtils.createFile(requireActivity(), 3);
            videoPath = videoFile.getAbsolutePath();
            // Limits are 120 seconds and 50 * 1024 * 1024 = 52,428,800 bytes.
            recordVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
            recordVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50 * 1024 * 1024);
            startActivityForResult(recordVideo, VIDEO_MODE);

        }
    }

    /**
     * The recorder chooses the file itself. Its path comes back in the VOICE_PATH extra, and
     * onActivityResult stores it in audioPath.
     */
    private void recordVoice(int VOICE_MODE) {
        Intent voiceRecorderIntent = new Intent(requireActivity(), VoiceRecorderActivity.class);
        voiceRecorderIntent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(voiceRecorderIntent, VOICE_MODE);
    }


    /**
     * Resolves the returned content Uri to a file path through getPath, copies that file into
     * videoPath and then deletes the source. If the Uri is null, no path resolves or the file is
     * missing, nothing is copied, yet the naming dialog still opens. A failed copy is printed and
     * the source is kept.
     */
    private void processVideoCaptured(Uri captureResultUri) {
        if (captureResultUri != null) {
            File videoFile = new File(videoPath);
            String filePath = getPath(captureResultUri);
            File srcVideo = filePath != null ? new File(filePath) : null;
            if (srcVideo != null && srcVideo.exists()) {
                try {
                    Utils.copyFile(srcVideo, videoFile);
                    srcVideo.delete();
                } catch (IOException errorCopyingFile) {
                    errorCopyingFile.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a before voice attachment from audioPath and the chosen name, appends it to the row,
     * rebuilds the before grid and saves. Type id is 2 for voice. Status id is 1 here and 2 in the
     * after variant, as with images and videos.
     */
    private void onBeforeVoiceAttached(String voiceName) {
        Audio audio = new Audio(MediaState.BEFORE);
        audio.localPath = audioPath;
        audio.attachmentName = voiceName;
        audio.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 2);
        audio.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        currentRow.attachments.audios.before.add(audio);
        setupBeforeAdapter();
        saveWo();
    }

    private void onAfterVoiceAttached(String voiceName) {
        Audio audio = new Audio(MediaState.AFTER);
        audio.localPath = audioPath;
        audio.attachmentName = voiceName;
        audio.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 2);
        audio.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        currentRow.attachments.audios.after.add(audio);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Every OK result opens the naming dialog. The switch only readies the file first: images are
     * already written by the camera, voice needs its path from the extras, and video needs
     * copying.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE:
                    break;
                case CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE:
                    break;
                case CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE:
                case CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE:
                    audioPath = intentData.getStringExtra("VOICE_PATH");
                    break;
                case CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE:
                case CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE:
                    processVideoCaptured(intentData.getData());
                    break;
            }
            showSetNameAlert(requestCode);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        } else if (resultCode == 2000) {
            Toast.makeText(requireActivity(), String.format("Cannot record voice, %s, please try again",
                    getString(R.string.recording_stopped_early)), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Type id 3 for video, status 1 for before. The file at videoPath must already hold the copied
     * recording.
     */
    private void onBeforeVideoAttached(String videoName) {
        Video video = new Video(MediaState.BEFORE);
        video.localPath = videoPath;
        video.attachmentName = videoName;
        video.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 3);
        video.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        currentRow.attachments.videos.before.add(video);
        setupBeforeAdapter();
        saveWo();
    }

    private void onAfterVideoAttached(String videoName) {
        Video video = new Video(MediaState.AFTER);
        video.localPath = videoPath;
        video.attachmentName = videoName;
        video.attachmentTypeId = String.format(Locale.ENGLISH, "%d",3);
        video.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        currentRow.attachments.videos.after.add(video);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Used when naming is declined: removes the capture's file, then saves the work order.
     */
    private void deleteFile(String filePath) {
        Utils.deleteFile(filePath);
        saveWo();
    }

    /**
     * Shrinks the captured file, builds a before Image with type id 1, adds the stored location
     * fix if there is one, appends the image to the row and rebuilds the grid. With freemark the
     * image editor opens on the file; otherwise saveFreeMarkedImage writes the marked version in
     * place. The work order is saved last either way.
     */
    private void onBeforeImageAttached(String imageName, boolean freemark) {
        reduceImageSize();
        Image image = new Image(MediaState.BEFORE);
        image.localPath = imagePath;
        image.attachmentName = imageName;
        image.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 1);
        image.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 1);
        // The listener registered by getLatestLocation completes later, so the fix copied below
        // may come from an earlier request, such as the one in onAttach. It is cleared afterwards
        // so the next image does not reuse it unless a new fix arrives.
        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;
        currentRow.attachments.images.before.add(image);

        setupBeforeAdapter();
        if (freemark) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    private void onAfterImageAttached(String imageName, boolean freemark) {
        reduceImageSize();
        Image image = new Image(MediaState.AFTER);
        image.localPath = imagePath;
        image.attachmentName = imageName;
        image.attachmentTypeId = String.format(Locale.ENGLISH, "%d", 1);
        image.attachmentStatusId = String.format(Locale.ENGLISH, "%d", 2);
        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;
        currentRow.attachments.images.after.add(image);
        setupAfterAdapter();
        if (freemark) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    /**
     * Hands the editor the file path plus the work order summary and account template, in that
     * order, as a string array.
     */
    private void editImage(String imagePath) {
        Intent editImageIntent = new Intent(requireActivity(), ImageEditActivity.class);
        String[] woDetails = new String[]{workOrder.workOrderSummary, workOrder.accountTemplate};
        editImageIntent.putExtra("IMAGE_PATH", imagePath);
        editImageIntent.putExtra("IMAGE_WARTER_MARK_DETAILS", woDetails);
        startActivity(editImageIntent);
    }

    /**
     * The dialog receives the request code as MEDIA_MODE and a proposed 1-based index from
     * getMediaIndex. Its answer comes back through saveNameListener along with a request code.
     */
    private void showSetNameAlert(int REQUEST_CODE) {
        SetNameAlertFragment voiceNameAlert = new SetNameAlertFragment();
        Bundle mediaInfo = new Bundle();
        mediaInfo.putInt("MEDIA_MODE", REQUEST_CODE);
        int mediaIndx = getMediaIndex(REQUEST_CODE);
        mediaInfo.putInt(SetNameAlertFragment.MEDIA_INDEX, mediaIndx);
        voiceNameAlert.setArguments(mediaInfo);
        voiceNameAlert.setSaveNameListener(saveNameListener);
        voiceNameAlert.show(requireActivity().getFragmentManager(),
                "Dialog");
    }

    /**
     * Positive adds the capture with the entered name, and for images skips the editor. Neutral
     * adds an image and opens the editor. Negative deletes the captured file. Neutral has no
     * branch for video or voice codes, so for those it does nothing.
     */
    private final SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {

        @Override
        public void onDialogPositiveClick(String colName, int REQUEST_CODE) {
            if (REQUEST_CODE == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(colName, false);
            } else if (REQUEST_CODE == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(colName, false);
            } else if (REQUEST_CODE == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                onBeforeVideoAttached(colName);
            } else if (REQUEST_CODE == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                onAfterVideoAttached(colName);
            } else if (REQUEST_CODE == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
                onBeforeVoiceAttached(colName);
            } else if (REQUEST_CODE == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                onAfterVoiceAttached(colName);
            }
        }

        @Override
        public void onDialogNegativeClick(int REQUEST_CODE) {
            if (REQUEST_CODE == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE || REQUEST_CODE == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                deleteFile(imagePath);
            } else if (REQUEST_CODE == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE || REQUEST_CODE == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                deleteFile(videoPath);
            } else if (REQUEST_CODE == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE || REQUEST_CODE == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                deleteFile(audioPath);
            }
        }

        @Override
        public void onDialogNeutralClick(String colName, int REQUEST_CODE) {
            if (REQUEST_CODE == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(colName, true);
            } else if (REQUEST_CODE == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(colName, true);
            }
        }
    };

    /**
     * One listener serves both add buttons: the view id picks the stage and currentMode picks the
     * kind.
     */
    private final View.OnClickListener attachMediaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (currentMode) {
                case 0:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforePictures();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterPictures();
                    }
                    break;
                case 1:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVideo();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVideo();
                    }
                    break;
                case 2:
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVoice();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVoice();
                    }
                    break;
            }
        }
    };

    /**
     * The grid position is passed as the list index, with 1 meaning before; the after listener
     * below passes 2.
     */
    private final AdapterView.OnItemClickListener beforeListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int index, long id) {
            switch (currentMode) {
                case 0:
                    startImagePreview(1, index);
                    break;
                case 1:
                    startVideoPreview(1, index);
                    break;
                case 2:
                    startAudioPlayBack(1, index);
                    break;
            }
        }
    };

    private final AdapterView.OnItemClickListener afterListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int index, long id) {
            switch (currentMode) {
                case 0:
                    startImagePreview(2, index);
                    break;
                case 1:
                    startVideoPreview(2, index);
                    break;
                case 2:
                    startAudioPlayBack(2, index);
                    break;
            }
        }
    };

    /**
     * Decodes the file through Utils.decodeScaledDownBitmap with the screen's pixel size and
     * passes it, with the work order summary and account template, to Utils.saveMarkedImage under
     * the same path. The bitmap is recycled afterwards. A missing file is skipped.
     */
    private void saveFreeMarkedImage(String localImagePath) {
        File imageFile = new File(localImagePath);
        if (imageFile.exists()) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            Bitmap freeMarkedBitmap = Utils.decodeScaledDownBitmap(
                    imageFile.getAbsolutePath(), width, height);
            String[] woDetails = new String[]{workOrder.workOrderSummary, workOrder.accountTemplate};
            Utils.saveMarkedImage(localImagePath, freeMarkedBitmap, false, woDetails);
            freeMarkedBitmap.recycle();
        }
    }

    /**
     * Returns without asking for permission when neither fine nor coarse location is granted,
     * which leaves selectedLocation unchanged.
     */
    private void getLatestLocation() {
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
            // Stored only on success. The last known location can itself be null when the provider
            // has none.
            if (task.isSuccessful()) selectedLocation = task.getResult();
        });
    }


    public interface OnWoMediaFragmentListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Replaces the captured file with a JPEG at quality 90, decoded through
     * Utils.decodeScaledDownBitmap with the screen's pixel width and height, for example 1080 and
     * 2340 on such a screen. An empty or null imagePath is skipped. Errors are printed and leave
     * whatever had already been written.
     */
    private void reduceImageSize() {
        try {
            if ((imagePath != null) && (imagePath.length() > 0)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true; // inPurgeable is used to free up memory while Bitmap is initialized
                File imageFile = new File(imagePath);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                YLog.d(" Width : " + width, "Height : " + height);

                Bitmap scaleDownImage = Utils.decodeScaledDownBitmap(
                        imageFile.getAbsolutePath(), width, height);
                // Checked before the delete, so a failed decode never loses the original file.
                if (scaleDownImage == null) return;
                if (imageFile.exists()) {
                    imageFile.delete();
                }

                FileOutputStream filOut = new FileOutputStream(imageFile);
                BufferedOutputStream bos = new BufferedOutputStream(filOut);
                scaleDownImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bos.flush();
                bos.close();
                filOut.flush();
                filOut.close();
                scaleDownImage.recycle();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }


    /**
     * Reads the DATA column of the first row for the Uri. Returns null when the provider gives no
     * cursor, no data column or no row.
     */
    public String getPath(Uri uri) {
        return MediaUtils.getRealImagePathFromUri(requireActivity().getContentResolver(), uri);
    }

    /**
     * Returns the size of the target list plus one. For example, with two before images already
     * attached, the dialog for a new before image gets 3. A missing attachments object or list
     * counts as empty and gives 1, and so does an unknown request code.
     */
    private int getMediaIndex(int REQUEST_MODE) {
        int mediaIndex = 0;
        if (REQUEST_MODE == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.images != null && currentRow.attachments.images.before != null) ? currentRow.attachments.images.before.size() : 0;
        } else if (REQUEST_MODE == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.images != null && currentRow.attachments.images.after != null) ? currentRow.attachments.images.after.size(): 0 ;
        } else if (REQUEST_MODE == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.videos != null && currentRow.attachments.videos.before != null) ?  currentRow.attachments.videos.before.size() : 0;
        }else if (REQUEST_MODE == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.videos != null && currentRow.attachments.videos.after != null) ? currentRow.attachments.videos.after.size(): 0;
        }else if (REQUEST_MODE == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
            mediaIndex = (currentRow.attachments != null && currentRow.attachments.audios != null && currentRow.attachments.audios.before != null) ? currentRow.attachments.audios.before.size() : 0 ;
        }else if (REQUEST_MODE == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
            mediaIndex =  (currentRow.attachments != null && currentRow.attachments.audios != null && currentRow.attachments.audios.after != null) ? currentRow.attachments.audios.after.size() : 0;
        }
        return mediaIndex + 1;
    }

    /**
     * Only INPROGRESS counts. It opens both stages in setupMediaActions and makes a before
     * selection disable the after grid.
     */
    protected boolean technicianWorking(WorkOrderState status) {
        return (status == WorkOrderState.INPROGRESS);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The check keeps repeated prepare calls from inflating the geotag menu twice.
        if (menu.findItem(R.id.show_locations) == null) {
            requireActivity().getMenuInflater().inflate(R.menu.media_geotags_menu, menu);
        }
        // In image mode the show_locations item is made visible when the row has any before or
        // after image. This method never hides the item.
        if(currentMode == 0 && currentRow != null){
            if(currentRow.attachments.images.before.size() > 0 || currentRow.attachments.images.after.size() > 0){
                MenuItem availableItem = menu.findItem(R.id.show_locations);
                availableItem.setVisible(true);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Opens the map screen with MAP_SELECTION_MODE false and SERVICE_MODE 1805. No row or image
      // data is passed, and the super result is still returned.
      if(item.getItemId() == R.id.show_locations) {
          Intent targetIntent = new Intent(requireActivity(), MapsActivity.class);
          targetIntent.putExtra("MAP_SELECTION_MODE", false);
          targetIntent.putExtra("SERVICE_MODE", 1805);
          startActivity(targetIntent);

      }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Persists the whole current work order through the controller. It is called after every
     * attachment add or removal and after a declined capture's file is deleted.
     */
    private void saveWo() {
        controller.saveWorkOrder(workOrder);
    }

}
