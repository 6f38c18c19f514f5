/*
 * Abstract base for media fragments with shared helpers: toasts and application access through the
 * host activity, copying a user-picked file into app storage, deleting selected grid items along
 * with their files, and clearing an inspection's stored site-in-charge file, name and notes.
 * deleteMedia and clearSignForInspection both end by saving through a controller built from the
 * activity, so they need an attached fragment. Subclasses must also implement the
 * FragmentLifeCycle callbacks.
 */
package net.brilazo.yottaservices.fragments;

import android.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.events.SaveInspectionEvent;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.listeners.FragmentLifeCycle;
import net.brilazo.yottaservices.model.Media;
import net.brilazo.yottaservices.utils.MediaUtils;
import net.brilazo.yottaservices.utils.YLog;
import net.brilazo.yottaservices.templatewo.adapters.WorkOrderGridMediaAdapter;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.greenrobot.eventbus.EventBus;

public abstract class MediaBaseFragment extends Fragment implements FragmentLifeCycle {
    private static final String TAG = MediaBaseFragment.class.getSimpleName();

    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    protected YottaApplication getApplication() {
        return ((YottaApplication) getActivity().getApplication());
    }

    /**
     * Unlike BaseFragment's toasts, these do not check for a host activity, so they must only run
     * while the fragment is attached.
     */
    protected void shortToast(int resId) {
        Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int resId) {
        Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_LONG).show();
    }

    protected void shortToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Copys file to our application after browsed file from app.
     */
    protected String copyBrowsedFile(String path, int mediaType) {
        net.brilazo.yottaservices.utils.YLog.i(TAG, "SOURCE PATH :: " + path);
        File destinationPath;
        if (!TextUtils.isEmpty(path)) {
            destinationPath = MediaUtils.createFile(getActivity(), mediaType);
            File source = new File(path);
            YLog.i(TAG, "PATh " + path + ".. Dest  " + destinationPath.getAbsolutePath());
            if (source.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(source);
                     FileOutputStream fileOutputStream = new FileOutputStream(destinationPath)) {
                    FileChannel fileChannel = fileInputStream.getChannel();
                    FileChannel outputChannel = fileOutputStream.getChannel();
                    // A single transferTo from offset 0 over the source's full size copies channel
                    // to channel without a manual buffer loop.
                    fileChannel.transferTo(0, fileChannel.size(), outputChannel);
                    fileInputStream.close();
                    fileOutputStream.close();
                    return destinationPath.getAbsolutePath();
                } catch (FileNotFoundException e) {
                    YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());

                } catch (IOException e) {
                    e.printStackTrace();
                    YLog.e(TAG, "copyBrowedImage():: " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * True only for INPROGRESS; every other state, and null, gives false.
     */
    protected boolean technicianWorking(WorkOrderState currentState) {
        return currentState == WorkOrderState.INPROGRESS;
    }

    /**
     * For each selected entry, removes the adapter items whose localPath equals the selected path
     * ignoring case, and deletes that file from disk. Entries whose media or localPath is null
     * match nothing. Afterwards the current work order is saved, the selection is cleared and a
     * SaveInspectionEvent is posted, even if the loop threw.
     */
    protected void deleteMedia(HashMap<Integer, Media> selectedImages, WorkOrderGridMediaAdapter mediaGridAdapter) {
        try {
            for (Map.Entry<Integer, Media> entry : selectedImages.entrySet()) {
                Media media = entry.getValue();
                String path = null;
                if (media != null) {
                    path = media.localPath;

                }
                // getList() is read again on each pass, so the bound shrinks as items are removed.
                for (int i = 0; i <= mediaGridAdapter.getList().size() - 1; i++) {
                    String path1 = mediaGridAdapter.getList().get(i).localPath;
                    if (path != null && path1 != null && path1.equalsIgnoreCase(path)) {
                        mediaGridAdapter.getList().remove(i);
                        File file = new File(path1);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            YLog.e(TAG, "deleteMedia() :: " + e.toString());
        }
        YottaApplication yottaApplication = getApplication();
        WOController controller = new WOController(getActivity());
        controller.saveWorkOrder(yottaApplication.getCurrentWO());
        mediaGridAdapter.clearSelection();
        EventBus.getDefault().post(new SaveInspectionEvent());
    }

    /**
     * Clears nothing when keepSignAfterModification is set. Otherwise it clears only if a local
     * path is stored and flag is 0 or 5: it deletes the file and nulls the path, name and notes.
     * The inspection is saved in every case, so flag 2 just saves it again unchanged.
     */
    protected void clearSignForInspection() {
        YottaApplication application = getApplication();
        InspectionController inspectionController = new InspectionController(getActivity());
        Inspection currentInspection = application.getCurrentInspection();
        if(!currentInspection.keepSignAfterModification) {
            if (currentInspection.siteInchargeLocalUrl != null && (currentInspection.flag == 0 || currentInspection.flag == 5)) {
                File file = new File(currentInspection.siteInchargeLocalUrl);
                if (file.exists())
                    file.delete();

                currentInspection.siteInchargeLocalUrl = null;
                currentInspection.siteInchargeName = null;
                currentInspection.notes = null;
            }
        }
        inspectionController.saveInspection(currentInspection);
    }

}
