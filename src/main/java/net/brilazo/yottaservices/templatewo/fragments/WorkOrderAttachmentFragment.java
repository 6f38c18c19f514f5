/*
 * Shows one kind of media from the application's current work order in a grid and opens the tapped
 * item in the matching viewer. onCreateView reads the tab's mode from the arguments, wires the
 * grid and then calls onResumeFragment, which rebuilds mediaList through loadMedia. onItemClick
 * indexes into that same mediaList, so the list and the grid's adapter are always replaced
 * together. The mode chooses both which lists are read and which viewer opens.
 */
package net.brilazo.yottaservices.templatewo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.ImagePreviewActivity;
import net.brilazo.yottaservices.activities.VideoActivity;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.templatewo.adapters.WorkOrderGridMediaAdapter;
import net.brilazo.yottaservices.templatewo.model.Media;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;

/**
 * One tab of the work order's uploaded media (0 pictures, 1 videos, 2 voice notes), before and
 * after together, to open and view. Nothing is added or removed here.
 */
public class WorkOrderAttachmentFragment extends Fragment implements FragmentLifeCycle, AdapterView.OnItemClickListener {

    private static final String MEDIA_POSITION = "MEDIA_POSITION";
    private static final String IS_EDITABLE = "IS_EDITABLE";
    /**
     * 0 reads images, 1 videos and 2 audios; any other value gives an empty grid with the no-data
     * text shown.
     */
    private int mode;
    private GridView grid;
    private TextView noData;
    /**
     * Grid positions index straight into this list, so it must stay the list handed to the current
     * adapter.
     */
    private List<Media> mediaList = new ArrayList<>();

    public static Fragment newInstance(int position, boolean editable) {
        WorkOrderAttachmentFragment fragment = new WorkOrderAttachmentFragment();
        Bundle args = new Bundle();
        args.putInt(MEDIA_POSITION, position);
        args.putBoolean(IS_EDITABLE, editable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment created without arguments falls back to the pictures tab.
        mode = getArguments() == null ? 0 : getArguments().getInt(MEDIA_POSITION);
        View view = inflater.inflate(R.layout.fragment_wo_attachments, container, false);
        grid = view.findViewById(R.id.wo_attachment_grid);
        noData = view.findViewById(R.id.wo_attachment_nodata);
        grid.setOnItemClickListener(this);
        // grid is already set at this point, so this call does the first load.
        onResumeFragment();
        return view;
    }

    private void loadMedia() {
        // A fresh list on every load keeps repeated resumes from adding the same before and after
        // items twice.
        mediaList = new ArrayList<>();
        WorkOrder workOrder = ((YottaApplication) requireActivity().getApplication()).getCurrentWO();
        if (workOrder != null) {
            if (mode == 0) {
                // Before items come first, so 2 before and 3 after photos give positions 0–1 for
                // before and 2–4 for after.
                mediaList.addAll(workOrder.media.images.before);
                mediaList.addAll(workOrder.media.images.after);
            } else if (mode == 1) {
                mediaList.addAll(workOrder.media.videos.before);
                mediaList.addAll(workOrder.media.videos.after);
            } else if (mode == 2) {
                mediaList.addAll(workOrder.media.audios.before);
                mediaList.addAll(workOrder.media.audios.after);
            }
        }
        // The adapter is replaced even when there is no work order, which clears the grid and
        // shows the no-data text.
        grid.setAdapter(new WorkOrderGridMediaAdapter(requireActivity(), mediaList, mode));
        noData.setVisibility(mediaList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The local file is opened when there is one, otherwise the uploaded attachment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Media media = mediaList.get(position);
        // An item with only an uploaded attachment opens that; an item with neither opens nothing.
        String path = TextUtils.isEmpty(media.localPath) ? media.uploadedAttachment : media.localPath;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (mode == 0) {
            // The preview screen takes a list of paths, so the single path is wrapped in one and
            // shown as page 0.
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            Intent previewIntent = new Intent(requireActivity(), ImagePreviewActivity.class);
            previewIntent.putExtra("PREVIEW_PAGE", 0);
            previewIntent.putExtra("MEDIA_MODE", 1);
            previewIntent.putExtra("IMAGE_PREVIEW_LIST", paths);
            previewIntent.putExtra("SERVICE_MODE", 1002);
            startActivity(previewIntent);
        } else if (mode == 1) {
            Intent intent = new Intent(requireActivity(), VideoActivity.class);
            intent.putExtra("VIDEO_PATH", path);
            startActivity(intent);
        } else if (mode == 2) {
            // Voice notes play in a dialog on the activity's platform fragment manager instead of
            // a separate screen.
            VoicePlayerFragment.newInstance(path).show(requireActivity().getFragmentManager(), "voicePlay");
        }
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onResumeFragment() {
        // Before onCreateView has run, grid is null and a resume call does nothing.
        if (grid != null) {
            loadMedia();
        }
    }
}
