/*
 * Shows, adds and deletes the before and after media of the current work order for one media kind
 * fixed at creation: images, videos or voice. Two grids display copies of the before and after
 * lists, and the work order state decides which grids allow multi-select deletion and which add
 * buttons stay visible. An add button starts a capture activity under a request code.
 * onActivityResult completes the capture and opens a name dialog whose callback appends the item,
 * rebuilds the grid and saves through the controller. Deletion runs through a contextual action
 * mode and ends with a save and a rebuild.
 */
package net.brilazo.yottaservices.templatewo.fragments;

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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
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
import net.brilazo.yottaservices.templatewo.model.Video;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.Utils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

@SuppressWarnings("ALL")
public class WorkOrderMediaFragment extends Fragment implements FragmentLifeCycle {

    private static final String TAG = "WorkOrderMediaFragment";

    /**
     * Argument key under which newInstance stores the media kind that onCreate reads back into
     * currentMode.
     */
    private static final String CURRENT_MODE = "current_mode";

    /**
     * Request codes for startActivityForResult. The same code travels into the name dialog as
     * MEDIA_MODE and comes back in its callbacks, so it tells onActivityResult, getMediaIndex and
     * saveNameListener both the media kind and whether the capture belongs to the before or the
     * after list.
     */
    public static final int CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
    public static final int CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE = 1001;

    private static final int CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE = 1002;
    private static final int CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE = 1003;
    private static final int CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE = 1004;
    private static final int CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE = 1005;

    /**
     * Grid showing the before list. It is disabled while the after grid is in selection mode, so
     * only one action mode works at a time.
     */
    private GridView beforeMeida;
    private GridView afterMedia;
    private ImageButton beforeMediaBtn;
    private ImageButton afterMediaBtn;

    /**
     * Media kind from the arguments: 0 images, 1 videos, 2 voice, matching the switch cases used
     * throughout. Any other value leaves the grids empty and the add buttons inert.
     */
    private int currentMode;
    /**
     * Created in onCreateView, so saveWo depends on the view having been created first.
     */
    private WOController controller;
    private WorkOrder workOrder;

    /**
     * Absolute path of the capture in progress. It is set when the capture starts (or, for voice,
     * from the recorder's result) and read again when the name dialog answers. A new capture of
     * the same kind replaces it.
     */
    private String imagePath;
    private String videoPath;
    private String audioPath;
    /**
     * Action mode of whichever grid is currently selecting. It is set in onCreateActionMode and
     * nulled in onDestroyActionMode, so clearContxtualActionBar can end it from outside.
     */
    private ActionMode contextActionMode;
    /**
     * Replaced, not updated, whenever the list changes: the setup methods build a new adapter over
     * a fresh copy of the list.
     */
    private WorkOrderGridMediaAdapter beforeAdapter;
    private WorkOrderGridMediaAdapter afterAdapter;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Last location delivered by getLatestLocation's completion listener. An image attach reads it
     * and then resets it to null.
     */
    private Location selectedLocation;
    private View afterMediaLayout;

    /**
     * Selects the before or after list and grid, and is also passed to the image preview as
     * MEDIA_MODE.
     */
    private static final int MEDIA_BEOFRE = 1;
    private static final int MEDIA_AFTER = 2;


    public interface OnWoMediaFragmentListener {
        void onFragmentInteraction(Uri uri);
    }

    public WorkOrderMediaFragment() {
    }

    /**
     * Mode 0, 1 or 2 selects images, videos or voice for the whole life of the fragment, since
     * currentMode is only read from these arguments.
     */
    public static Fragment newInstance(int mode) {
        WorkOrderMediaFragment fragment = new WorkOrderMediaFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is read, so currentMode stays 0, workOrder stays null and
        // onCreateView skips building the UI.
        if (getArguments() != null) {
            setHasOptionsMenu(true);
            currentMode = getArguments().getInt(CURRENT_MODE);
            workOrder = ((YottaApplication) requireActivity().getApplication()).getCurrentWO();
            // With no current work order the hosting activity is finished. onCreateView still
            // inflates the layout but leaves the grids and buttons unconfigured.
            if (workOrder == null) {
                requireActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wo_media, container, false);
        controller = new WOController(requireActivity());
        StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        gaggeredGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));
        beforeMeida = view.findViewById(R.id.work_order_media_before);

        gaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        gaggeredGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.grid_coloumns_for_media_gallery));
        afterMedia = view.findViewById(R.id.work_order_media_after);

        beforeMediaBtn = view.findViewById(R.id.add_media_before);
        afterMediaBtn = view.findViewById(R.id.add_media_after);
        afterMediaLayout = view.findViewById(R.id.after_media_holder);

        // updateUI dereferences workOrder.state and the views found above, so it only runs once
        // both are present.
        if (workOrder != null) {
            updateUI();
        }
        return view;
    }

    /**
     * Builds the before grid always and the after grid only once the work order has left NEW. It
     * then wires both add buttons and lets setupMediaActions hide buttons and enable selection
     * according to the state. For NEW the whole after holder is hidden, so afterAdapter stays null
     * and onResume and clearContxtualActionBar skip it.
     */
    private void updateUI() {
        setupBeforeAdapter();
        if (workOrder.state != WorkOrderState.NEW) {
            setupAfterAdapter();
        } else {
            afterMediaLayout.setVisibility(View.GONE);
        }
        beforeMediaBtn.setOnClickListener(attachMediaListener);
        afterMediaBtn.setOnClickListener(attachMediaListener);
        setupMediaActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyDataSetChanged redraws from each adapter's existing list copy. Changes to the work
        // order lists only reach the grids through setupBeforeAdapter or setupAfterAdapter.
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
        // Ends any selection left open, as onPause does too.
        onResumeFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseFragment();
    }

    /**
     * NEW and RETURNED allow selection only in the before grid and hide the add-after button.
     * INPROGRESS allows selecting and adding in both grids. Every other state hides both add
     * buttons and sets no choice mode, which leaves no way to delete. With RETURNED the after grid
     * is still built by updateUI but stays read-only.
     */
    private void setupMediaActions() {
        if (workOrder.state == WorkOrderState.NEW || workOrder.state == WorkOrderState.RETURNED) {
            beforeMeida.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
            afterMediaBtn.setVisibility(View.GONE);
        } else if (technicianWorking(workOrder.state)) {
            beforeMeida.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            beforeMeida.setMultiChoiceModeListener(beforeMultiChoiceListener);
            afterMedia.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            afterMedia.setMultiChoiceModeListener(afterMultiChoiceListener);
        } else {
            beforeMediaBtn.setVisibility(View.GONE);
            afterMediaBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the selected items of one list, chosen by currentMode and mode, from the work order
     * and deletes their local files. Each selected item is matched to a list entry by
     * case-insensitive comparison of local paths. Items with no local path are not removed; they
     * are flagged with isDelete and trigger a single toast after the loop.
     */
    private void deleteMedia(HashMap<Integer, Media> mediaSelection, int mode) {
        try {
            Media media;
            String filePath;
            boolean isInternetRequired = false;
            // Keys are the grid positions the adapter recorded at selection time; only the Media
            // values are used here.
            for (Map.Entry<Integer, Media> selectedMedia : mediaSelection.entrySet()) {
                media = selectedMedia.getValue();
                if (media != null) {
                    filePath = media.localPath != null ? media.localPath : null;
                    if (filePath != null) {
                        switch (currentMode) {
                            case 0: // images
                                if (mode == MEDIA_BEOFRE) {
                                    for (int index = 0; index <= workOrder.media.images.before.size() - 1; index++) {
                                        String imagePath = workOrder.media.images.before.get(index).localPath;
                                        if (imagePath != null && imagePath.equalsIgnoreCase(filePath)) {
                                            workOrder.media.images.before.remove(index);
                                            File mediaFile = new File(imagePath);
                                            if (mediaFile.exists()) {
                                                mediaFile.delete();
                                            }
                                        }
                                    }
                                } else if (mode == MEDIA_AFTER) {
                                    for (int index = 0; index <= workOrder.media.images.after.size() - 1; index++) {
                                        String imagePath = workOrder.media.images.after.get(index).localPath;
                                        if (imagePath != null && imagePath.equalsIgnoreCase(filePath)) {
                                            workOrder.media.images.after.remove(index);
                                            File mediaFile = new File(imagePath);
                                            if (mediaFile.exists()) {
                                                mediaFile.delete();
                                            }
                                        }
                                    }
                                }
                                break;
                            case 1: // videos
                                if (mode == MEDIA_BEOFRE) {
                                    for (int index = 0; index <= workOrder.media.videos.before.size() - 1; index++) {
                                        String vedioPath = workOrder.media.videos.before.get(index).localPath;
                                        if (vedioPath != null && vedioPath.equalsIgnoreCase(filePath)) {
                                            workOrder.media.videos.before.remove(index);
                                            File mediaFile = new File(vedioPath);
                                            if (mediaFile.exists()) {
                                                mediaFile.delete();
                                            }
                                        }
                                    }
                                } else if (mode == MEDIA_AFTER) {
                                    for (int index = 0; index <= workOrder.media.videos.after.size() - 1; index++) {
                                        String vedioPath = workOrder.media.videos.after.get(index).localPath;
                                        if (vedioPath != null && vedioPath.equalsIgnoreCase(filePath)) {
                                            workOrder.media.videos.after.remove(index);
                                            File mediaFile = new File(vedioPath);
                                            if (mediaFile.exists()) {
                                                mediaFile.delete();
                                            }
                                        }
                                    }
                                }
                                break;
                            case 2: // voice
                                if (mode == MEDIA_BEOFRE) {
                                    for (int index = 0; index <= workOrder.media.audios.before.size() - 1; index++) {
                                        String voicePath = workOrder.media.audios.before.get(index).localPath;
                                        if (voicePath != null && voicePath.equalsIgnoreCase(filePath)) {
                                            workOrder.media.audios.before.remove(index);
                                            File mediaFile = new File(voicePath);
                                            if (mediaFile.exists()) {
                                                mediaFile.delete();
                                            }
                                        }
                                    }
                                } else if (mode == MEDIA_AFTER) {
                                    for (int index = 0; index <= workOrder.media.audios.after.size() - 1; index++) {
                                        String voicePath = workOrder.media.audios.after.get(index).localPath;
                                        if (voicePath != null && voicePath.equalsIgnoreCase(filePath)) {
                                            workOrder.media.audios.after.remove(index);
                                            File mediaFile = new File(voicePath);
                                            if (mediaFile.exists()) {
                                                mediaFile.delete();
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    } else {
                        // Only a remote copy exists, so the entry stays in the list and carries
                        // the isDelete flag into the saved work order instead.
                        isInternetRequired = true;
                        media.isDelete = true;
                    }
                }
            }

            if (isInternetRequired) {
                Toast.makeText(requireActivity(), getString(R.string.content_not_local), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            YLog.e(TAG, "deleteMedia() :: " + e);
        }
        // Saving and rebuilding run outside the try, so an exception is only logged and the stored
        // work order and the grid still reflect every removal that finished before it.
        saveWo();
        if (mode == MEDIA_BEOFRE) {
            setupBeforeAdapter();
        } else {
            setupAfterAdapter();
        }
    }

    private void executeDeleteMedia(Media deleteMedia, List<Media> mediaList) {
        String mediaPath;
        String deleteMediaPath;
        for (int index = 0; index <= mediaList.size() - 1; index++) {
            mediaPath = mediaList.get(index).localPath;
            deleteMediaPath = deleteMedia != null ? deleteMedia.localPath : null;
            if (deleteMediaPath != null && mediaPath != null && mediaPath.equalsIgnoreCase(deleteMediaPath)) {
                mediaList.remove(index);
                File mediaFile = new File(mediaPath);
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
            } else {
                deleteMedia.isDelete = true;
            }
        }
    }

    /**
     * The adapter receives a new copy from getMediaData, so this is the step that makes list
     * changes visible. The item click listener is set again along with it.
     */
    private void setupBeforeAdapter() {
        beforeAdapter = new WorkOrderGridMediaAdapter(requireActivity(), getMediaData(MEDIA_BEOFRE), currentMode);
        beforeMeida.setAdapter(beforeAdapter);
        beforeMeida.setOnItemClickListener(beforeListener);
    }

    /**
     * Called from updateUI when the state is past NEW, and after each after-list attach or delete.
     * The after button and after selection are only reachable in states where this grid was built.
     */
    private void setupAfterAdapter() {
        afterAdapter = new WorkOrderGridMediaAdapter(requireActivity(), getMediaData(MEDIA_AFTER), currentMode);
        afterMedia.setAdapter(afterAdapter);
        afterMedia.setOnItemClickListener(afterListener);
    }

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
     * position comes from the grid and indexes the work order list directly. This works because
     * the adapter shows a same-order copy of that list made by getMediaData; the same holds for
     * videos and for the image preview.
     */
    private void startAudioPlayBack(int mode, int position) {
        if (mode == MEDIA_BEOFRE) {
            playAudio(workOrder.media.audios.before.get(position));
        } else if (mode == MEDIA_AFTER) {
            playAudio(workOrder.media.audios.after.get(position));
        }
    }

    private void startVideoPreview(int mode, int position) {
        if (mode == MEDIA_BEOFRE) {
            playVideo(workOrder.media.videos.before.get(position));
        } else if (mode == MEDIA_AFTER) {
            playVideo(workOrder.media.videos.after.get(position));
        }
    }

    /**
     * Uses localPath when it is non-empty, otherwise the uploadedAttachment value, and shows the
     * player dialog through the activity's platform fragment manager.
     */
    private void playAudio(Audio audio) {
        String path;
        path = (TextUtils.isEmpty(audio.localPath)) ? audio.uploadedAttachment : audio.localPath;
        YLog.i(TAG, "voice Path " + path);
        VoicePlayerFragment voicePlayerFragment = VoicePlayerFragment.newInstance(path);
        voicePlayerFragment.show(requireActivity().getFragmentManager(), "voicePlay");
    }

    /**
     * Same fallback as playAudio. A video with neither path set opens nothing, because
     * startVideoPlayerActivity ignores empty paths.
     */
    private void playVideo(Video video) {
        if (TextUtils.isEmpty(video.localPath)) {
            startVideoPlayerActivity(video.uploadedAttachment);
        } else {
            startVideoPlayerActivity(video.localPath);
        }
    }

    private void startVideoPlayerActivity(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            Intent intent = new Intent(requireActivity(), VideoActivity.class);
            intent.putExtra("VIDEO_PATH", videoPath);
            startActivity(intent);
        }
    }

    private boolean isIntentAvailable(Intent intent) {
        PackageManager packageManager = requireActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Sends the whole path list so the preview can page through every image, starting at the
     * tapped position. MEDIA_MODE tells the preview which list the paths came from.
     */
    private void startImagePreview(int mode, int position) {
        ArrayList<String> imageList = mode == MEDIA_AFTER ? getImagePathListForAfter() : getImagePathListForBefore();
        Intent previewIntent = new Intent(requireActivity(), ImagePreviewActivity.class);
        previewIntent.putExtra("PREVIEW_PAGE", position);
        previewIntent.putExtra("MEDIA_MODE", mode);
        previewIntent.putExtra("IMAGE_PREVIEW_LIST", imageList);
        previewIntent.putExtra("SERVICE_MODE", 1002);
        startActivity(previewIntent);
    }

    /**
     * Returns a new list holding the work order's entries for currentMode and mode. The entries
     * themselves are shared; only the list is new. With no work order, an unknown mode or an
     * unknown currentMode the list is empty.
     */
    private List<Media> getMediaData(int mode) {
        ArrayList<Media> mediaList = new ArrayList<>();
        if (workOrder != null) {
            switch (currentMode) {
                case 0: // images
                    if (mode == MEDIA_BEOFRE) {
                        mediaList.addAll(workOrder.media.images.before);
                    } else if (mode == MEDIA_AFTER) {
                        mediaList.addAll(workOrder.media.images.after);
                    }
                    break;
                case 1: // videos
                    if (mode == MEDIA_BEOFRE) {
                        mediaList.addAll(workOrder.media.videos.before);
                    } else if (mode == MEDIA_AFTER) {
                        mediaList.addAll(workOrder.media.videos.after);
                    }
                    break;
                case 2: // voice
                    if (mode == MEDIA_BEOFRE) {
                        mediaList.addAll(workOrder.media.audios.before);
                    } else if (mode == MEDIA_AFTER) {
                        mediaList.addAll(workOrder.media.audios.after);
                    }
                    break;
            }
        }
        return mediaList;
    }


    /**
     * Creates the location client here so it exists before any image attach, and starts a first
     * lookup whose result a later image attach can use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
            getLatestLocation();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Called by this fragment's own onPause and also exposed to a host through FragmentLifeCycle.
     * Both paths end any open selection.
     */
    @Override
    public void onPauseFragment() {
        this.setUserVisibleHint(false);
        clearContxtualActionBar();
    }

    @Override
    public void onResumeFragment() {
        this.setUserVisibleHint(true);
        clearContxtualActionBar();
    }

    /**
     * Clears both adapters' selection maps, then finishes the action mode. Finishing runs the
     * listener's onDestroyActionMode, which re-enables the other grid and nulls contextActionMode.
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
     * Drives selection in the before grid. The adapter's selection map is what deleteMedia
     * receives, while the grid's checked count only feeds the subtitle.
     */
    private final AbsListView.MultiChoiceModeListener beforeMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // While the order is in progress both grids are selectable, so the after grid is
            // disabled during a before selection and re-enabled in onDestroyActionMode.
            if (technicianWorking(workOrder.state)) {
                if (afterMedia != null && afterMedia.isEnabled()) {
                    afterMedia.setEnabled(false);
                }
            }
            String stringTitle;
            // The count is read from the grid and already includes this change. With 3 items
            // checked the subtitle becomes "3" followed by the items_selected text; with exactly 1
            // it is the one_item_selected text.
            int checkedCount = beforeMeida.getCheckedItemCount();
            if (checked) {
                if (beforeAdapter.getCount() > 0) {
                    beforeAdapter.setNewSelection(position, beforeAdapter.getItem(position));
                }
            } else {
                beforeAdapter.removeSelection(position);
            }
            if (checkedCount == 1) {
                stringTitle = getString(R.string.one_item_selected);
            } else {
                stringTitle = String.format("%s %s", checkedCount, getString(R.string.items_selected));
            }
            mode.setSubtitle(stringTitle);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            // Action mode menu holding the delete item handled in onActionItemClicked.
            requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, which returning false reports to the
            // framework.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete takes the adapter's selection map. Finishing the mode afterwards clears the
            // selection and re-enables the other grid. Every item, delete or not, is reported as
            // handled.
            if (item.getItemId() == R.id.item_delete) {
                deleteMedia(beforeAdapter.getSelection(), MEDIA_BEOFRE);
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            beforeAdapter.clearSelection();
            if (afterMedia != null) {
                afterMedia.setEnabled(true);
            }
            contextActionMode = null;
        }
    };


    /**
     * Mirrors the before listener for the after grid, with two differences. It disables the before
     * grid unconditionally, because this listener is only installed in the in-progress state. It
     * also only adds items that have a local path to the selection map.
     */
    private final AbsListView.MultiChoiceModeListener afterMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (beforeMeida.isEnabled()) {
                beforeMeida.setEnabled(false);
            }
            String stringTitle;
            int checkedCount = afterMedia.getCheckedItemCount();
            if (checked) {
                if (afterAdapter.getCount() > 0) {
                    // An item with no local path is dropped from the selection map even though the
                    // grid shows it checked, so deleting from the after grid only touches entries
                    // with local files.
                    if (afterAdapter.getItem(position).localPath != null) {
                        afterAdapter.setNewSelection(position, afterAdapter.getItem(position));
                    } else {
                        afterAdapter.removeSelection(position);
                    }
                }
            } else {
                afterAdapter.removeSelection(position);
            }

            if (checkedCount == 1) {
                stringTitle = getString(R.string.one_item_selected);
            } else {
                stringTitle = String.format("%s %s", checkedCount, getString(R.string.items_selected));
            }

            mode.setSubtitle(stringTitle);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            contextActionMode = mode;
            mode.setTitle(getString(R.string.select_items));
            mode.setSubtitle(getString(R.string.item_selected));
            requireActivity().getMenuInflater().inflate(R.menu.media_multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.item_delete) {
                deleteMedia(afterAdapter.getSelection(),MEDIA_AFTER);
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
     * Routes a tap on either add button to the starter for currentMode and the button's list; ids
     * other than the two add buttons do nothing.
     */
    private final View.OnClickListener attachMediaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (currentMode) {
                case 0: // images
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforePictures();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterPictures();
                    }
                    break;
                case 1: // videos
                    if (v.getId() == R.id.add_media_before) {
                        attachBeforeVideo();
                    } else if (v.getId() == R.id.add_media_after) {
                        attachAfterVideo();
                    }
                    break;
                case 2: // voice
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
     * Opens the viewer matching currentMode for the tapped before item; the after listener below
     * does the same for the after list.
     */
    private final GridView.OnItemClickListener beforeListener = new GridView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (currentMode) {
                case 0: // images
                    startImagePreview(MEDIA_BEOFRE, position);
                    break;
                case 1: // videos
                    startVideoPreview(MEDIA_BEOFRE, position);
                    break;
                case 2: // voice
                    startAudioPlayBack(MEDIA_BEOFRE, position);
                    break;
            }
        }
    };

    private final GridView.OnItemClickListener afterListener = new GridView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (currentMode) {
                case 0: // images
                    startImagePreview(MEDIA_AFTER, position);
                    break;
                case 1: // videos
                    startVideoPreview(MEDIA_AFTER, position);
                    break;
                case 2: // voice
                    startAudioPlayBack(MEDIA_AFTER, position);
                    break;
            }
        }
    };

    /**
     * Both path-list builders keep list order and add one entry per image, so preview pages match
     * grid positions. An image with an empty localPath contributes its uploadedAttachment as it
     * is.
     */
    private ArrayList<String> getImagePathListForBefore() {
        ArrayList<String> list = new ArrayList<>();
        for (Image image : workOrder.media.images.before) {
            if (TextUtils.isEmpty(image.localPath)) {
                list.add(image.uploadedAttachment);
            } else {
                list.add(image.localPath);
            }
        }
        return list;
    }

    private ArrayList<String> getImagePathListForAfter() {
        ArrayList<String> list = new ArrayList<>();
        for (Image image : workOrder.media.images.after) {
            if (TextUtils.isEmpty(image.localPath)) {
                list.add(image.uploadedAttachment);
            } else {
                list.add(image.localPath);
            }
        }
        return list;
    }

    /**
     * Starts the camera only if some activity handles the capture intent; otherwise the tap does
     * nothing. The file is created first and its content URI is passed as EXTRA_OUTPUT, so the
     * camera writes straight to imagePath and onActivityResult has no image data to process.
     */
    private void takePicture(int captureMode) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File imageFile = MediaUtils.createFile(requireActivity(), 1);
            imagePath = imageFile.getAbsolutePath();
            Uri imageUri = Utils.getContentUriFromFilePath(requireActivity(), imageFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(captureIntent, captureMode);
        }
    }

    /**
     * Reserves the target file and remembers its path, but passes no output URI. The camera picks
     * where to store the video, and processVideoCaptured later copies it into the reserved file.
     * Limits are 120 seconds and 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private void takeVideo(int capturemode) {
        Intent vedioCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (vedioCaptureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            File imageFile = MediaUtils.createFile(requireActivity(), 3);
            videoPath = imageFile.getAbsolutePath();
            vedioCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
            vedioCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50 * 1024 * 1024);
            startActivityForResult(vedioCaptureIntent, capturemode);
        }
    }

    /**
     * The recorder chooses the file itself and reports it in the VOICE_PATH extra, which
     * onActivityResult stores in audioPath.
     */
    private void recordVoice(int captureMode) {
        Intent recordIntent = new Intent(requireActivity(), VoiceRecorderActivity.class);
        recordIntent.putExtra("VOICE_OPERATION_MODE", 500);
        startActivityForResult(recordIntent, captureMode);
    }

    /**
     * Resolves the returned URI to a file path and copies that file over the reserved videoPath
     * file. The source is deleted only after the copy returns without an IOException. When the URI
     * is null or does not resolve to an existing file, videoPath is left as MediaUtils.createFile
     * produced it.
     */
    private void processVideoCaptured(Uri videoUri) {
        if (videoUri != null) {
            File targetFile = new File(videoPath);
            String srcPath = getPath(videoUri);
            File srcFile = srcPath != null ? new File(srcPath) : null;
            if (srcFile != null && srcFile.exists()) {
                try {
                    Utils.copyFile(srcFile, targetFile);
                    srcFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every successful capture opens the name dialog, which then decides whether the item is
        // added or its file deleted. Cancellations are only logged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                // Must be set before the dialog opens, because the dialog's callbacks attach or
                // delete whatever audioPath holds when they run.
                audioPath = data.getStringExtra("VOICE_PATH");
            } else if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                // The video has to be in the reserved file before the name dialog can attach it.
                processVideoCaptured(data.getData());
            }
            showSetNameAlert(requestCode);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            YLog.w(TAG, "Request Cancelled" + requestCode);
        } else if (resultCode == 2000) {
            // voice recording stopped early
            Toast.makeText(requireActivity(), String.format("Cannot record voice, %s, please try again", getString(R.string.recording_stopped_early)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends a new entry pointing at audioPath, rebuilds the grid from the updated list and saves
     * the work order. The video attach methods below follow the same three steps with videoPath.
     */
    private void onBeforeVoiceAttached(String attachmentName) {
        Audio audio = new Audio(MediaState.BEFORE);
        audio.localPath = audioPath;
        audio.attachmentName = attachmentName;
        workOrder.media.audios.before.add(audio);
        setupBeforeAdapter();
        saveWo();
    }

    private void onAfterVoiceAttached(String attachmentName) {
        Audio audio = new Audio(MediaState.AFTER);
        audio.localPath = audioPath;
        audio.attachmentName = attachmentName;
        workOrder.media.audios.after.add(audio);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Discards a capture declined in the name dialog. The work order lists are untouched; only the
     * file is removed before the save.
     */
    private void deleteFile(String filePath) {
        File galleryFile;
        galleryFile = new File(filePath);
        if (galleryFile.exists()) {
            galleryFile.delete();
        }
        saveWo();
    }

    private void onBeforeVideoAttached(String attachmentName) {
        Video video = new Video(MediaState.BEFORE);
        video.localPath = videoPath;
        video.attachmentName = attachmentName;
        workOrder.media.videos.before.add(video);
        setupBeforeAdapter();
        saveWo();
    }

    private void onAfterVideoAttached(String attachmentName) {
        Video video = new Video(MediaState.AFTER);
        video.localPath = videoPath;
        video.attachmentName = attachmentName;
        workOrder.media.videos.after.add(video);
        setupAfterAdapter();
        saveWo();
    }

    /**
     * Order matters. The file is shrunk first, so the stored entry, the editor and the watermark
     * all work on the reduced image. saveWo comes last, so the saved work order contains the new
     * entry.
     */
    private void onBeforeImageAttached(String attachmentName, boolean isSelected) {
        reduceImageSize();
        Image image = new Image(MediaState.BEFORE);
        image.localPath = imagePath;
        image.attachmentName = attachmentName;

        // The lookup started here completes through a listener on the main thread after this
        // method returns, so the coordinates used now come from a lookup that finished earlier,
        // such as the one from onAttach. Resetting the field afterwards keeps those coordinates
        // from being reused for the next image.
        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;

        workOrder.media.images.before.add(image);
        setupBeforeAdapter();
        // isSelected comes from the dialog's neutral button, which opens the editor with the path.
        // Otherwise the watermark is drawn in right away by saveFreeMarkedImage.
        if (isSelected) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    /**
     * Same steps as the before version, applied to the after list and grid.
     */
    private void onAfterImageAttached(String attachmentName, boolean isSelected) {
        reduceImageSize();
        Image image = new Image(MediaState.AFTER);
        image.localPath = imagePath;
        image.attachmentName = attachmentName;

        getLatestLocation();
        if (selectedLocation != null) {
            image.latitude = selectedLocation.getLatitude();
            image.longitude = selectedLocation.getLongitude();
        }
        selectedLocation = null;

        workOrder.media.images.after.add(image);
        setupAfterAdapter();
        if (isSelected) {
            editImage(imagePath);
        } else {
            saveFreeMarkedImage(imagePath);
        }
        saveWo();
    }

    /**
     * Passes the path and the two watermark strings, summary then account template, in the same
     * order saveFreeMarkedImage uses. The editor is started without a result callback.
     */
    private void editImage(String imagePath) {
        Intent intent = new Intent(requireActivity(), ImageEditActivity.class);
        String[] warterMarkDetails = new String[]{workOrder.workOrderSummary, workOrder.accountTemplate};
        intent.putExtra("IMAGE_PATH", imagePath);
        intent.putExtra("IMAGE_WARTER_MARK_DETAILS", warterMarkDetails);
        startActivity(intent);
    }

    /**
     * The dialog gets the request code as MEDIA_MODE and the one-based position the new item will
     * take. It reports back through saveNameListener with that same request code.
     */
    private void showSetNameAlert(int requestCode) {
        Bundle args = new Bundle();
        SetNameAlertFragment nameAlertFragment = new SetNameAlertFragment();
        args.putInt("MEDIA_MODE", requestCode);
        int mediaIndex = getMediaIndex(requestCode);
        args.putInt(SetNameAlertFragment.MEDIA_INDEX, mediaIndex);
        nameAlertFragment.setArguments(args);
        nameAlertFragment.setSaveNameListener(saveNameListener);
        nameAlertFragment.show(requireActivity().getFragmentManager(), "Dialog");
    }

    /**
     * Only INPROGRESS counts as working; it decides whether both grids allow selection.
     */
    protected boolean technicianWorking(WorkOrderState state) {
        return state == WorkOrderState.INPROGRESS;
    }

    private void saveWo() {
        controller.saveWorkOrder(workOrder);
    }

    /**
     * Positive attaches the capture. Neutral attaches an image and opens the editor, and is
     * ignored for videos and voice. Negative deletes the captured file.
     */
    private final SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {

        @Override
        public void onDialogPositiveClick(String attachmentName, int requestCode) {
            if (requestCode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(attachmentName, false);
            } else if (requestCode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(attachmentName, false);
            } else if (requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                onBeforeVideoAttached(attachmentName);
            } else if (requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
                onAfterVideoAttached(attachmentName);
            } else if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
                onBeforeVoiceAttached(attachmentName);
            } else if (requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                onAfterVoiceAttached(attachmentName);
            }
        }

        @Override
        public void onDialogNegativeClick(int requestCode) {
            if (requestCode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                deleteFile(imagePath);
            } else if (requestCode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
                deleteFile(videoPath);
            } else if (requestCode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE
                    || requestCode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
                deleteFile(audioPath);
            }
        }

        @Override
        public void onDialogNeutralClick(String attachmentName, int requestCode) {
            if (requestCode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
                onBeforeImageAttached(attachmentName, true);
            } else if (requestCode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
                onAfterImageAttached(attachmentName, true);
            }
        }
    };

    /**
     * Decodes the file scaled down to the screen size and hands the bitmap to
     * Utils.saveMarkedImage with the work order summary and account template. A file that does not
     * exist leaves everything unchanged.
     */
    private void saveFreeMarkedImage(String imagePath) {
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int displayWidth = dm.widthPixels;
            int displayHeight = dm.heightPixels;
            Bitmap bitmap = Utils.decodeScaledDownBitmap(imageFile.getAbsolutePath(), displayWidth, displayHeight);
            Utils.saveMarkedImage(imagePath, bitmap, false, new String[]{workOrder.workOrderSummary, workOrder.accountTemplate});
            bitmap.recycle();
        }
    }

    /**
     * Returns without a lookup only when both fine and coarse location permission are denied;
     * either one is enough. The listener stores the last known location, which can be null even on
     * success, so selectedLocation may stay null.
     */
    private void getLatestLocation() {
        if (ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Task<Location> task = fusedLocationProviderClient.getLastLocation();
        task.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                selectedLocation = task1.getResult();
            }
        });
    }

    /**
     * Rewrites the captured image in place as a JPEG at quality 90, decoded through
     * Utils.decodeScaledDownBitmap with the display size as bounds. On a 1080 by 2340 pixel
     * display those two numbers are the bounds passed. Errors are caught and logged.
     */
    private void reduceImageSize() {
        try {
            if (imagePath != null && imagePath.length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                File imgFile = new File(imagePath);

                DisplayMetrics dm = getResources().getDisplayMetrics();
                int displayWidth = dm.widthPixels;
                int displayHeight = dm.heightPixels;
                YLog.d(" Width : " + displayWidth, "Height : " + displayHeight);
                Bitmap bitmap = Utils.decodeScaledDownBitmap(imgFile.getAbsolutePath(), displayWidth, displayHeight);
                // A null bitmap returns before the delete below, so a failed decode leaves the
                // original file in place.
                if (bitmap == null) {
                    return;
                }

                if (imgFile.exists()) {
                    imgFile.delete();
                }
                FileOutputStream out = new FileOutputStream(imgFile);
                BufferedOutputStream outputStream = new BufferedOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
                outputStream.close();
                out.flush();
                out.close();
                bitmap.recycle();
            }
        } catch (Exception e) {
            YLog.e("Utils.java", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. Returns null when
     * the resolver gives no cursor, no data column or no row.
     */
    public String getPath(Uri uri) {
        return MediaUtils.getRealImagePathFromUri(requireActivity().getContentResolver(), uri);
    }

    /**
     * Returns the size of the target list plus one, the position the new item will take once
     * appended. For example, 3 existing before images give 4. Missing media parts or an unknown
     * code count as an empty list and give 1.
     */
    private int getMediaIndex(int mode) {
        int mediaIndex = 0;
        if (mode == CAPTURE_BEFORE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (workOrder.media != null && workOrder.media.images != null && workOrder.media.images.before != null) {
                mediaIndex = workOrder.media.images.before.size();
            }
        } else if (mode == CAPTURE_AFTER_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (workOrder.media != null && workOrder.media.images != null && workOrder.media.images.after != null) {
                mediaIndex = workOrder.media.images.after.size();
            }
        } else if (mode == CAPTURE_BEFORE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (workOrder.media != null && workOrder.media.videos != null && workOrder.media.videos.before != null) {
                mediaIndex = workOrder.media.videos.before.size();
            }
        } else if (mode == CAPTURE_AFTER_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (workOrder.media != null && workOrder.media.videos != null && workOrder.media.videos.after != null) {
                mediaIndex = workOrder.media.videos.after.size();
            }
        } else if (mode == CAPTURE_BEFORE_VOICE_ACTIVITY_REQUEST_CODE) {
            if (workOrder.media != null && workOrder.media.audios != null && workOrder.media.audios.before != null) {
                mediaIndex = workOrder.media.audios.before.size();
            }
        } else if (mode == CAPTURE_AFTER_VOICE_ACTIVITY_REQUEST_CODE) {
            if (workOrder.media != null && workOrder.media.audios != null && workOrder.media.audios.after != null) {
                mediaIndex = workOrder.media.audios.after.size();
            }
        }
        return mediaIndex + 1;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_geotags_menu, menu);

        // The locations item is made visible only in image mode when at least one before or after
        // image exists; otherwise it keeps the visibility set in the menu resource.
        if (currentMode == 0 && workOrder != null) {
            if (workOrder.media.images.before.size() > 0 || workOrder.media.images.after.size() > 0) {
                menu.findItem(R.id.show_locations).setVisible(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handle geo-location menu operation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the map with MAP_SELECTION_MODE false. The result of super is returned for every
        // item, including this one.
        if (item.getItemId() == R.id.show_locations) {
            Intent mapIntent = new Intent(requireActivity(), MapsActivity.class);
            mapIntent.putExtra("MAP_SELECTION_MODE", false);
            mapIntent.putExtra("SERVICE_MODE", 1802);
            startActivity(mapIntent);
        }
        return super.onOptionsItemSelected(item);
    }
}
