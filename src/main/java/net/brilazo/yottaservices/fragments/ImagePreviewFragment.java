/*
 * Shows one image full-size and, for local files, offers edit, rename and delete actions through
 * the options menu. The create factory stores the image path, media mode, list position and
 * service mode as arguments, and onCreate reads them back and classes the path as local or remote.
 * Each onResume reloads the picture, either from disk or through a presigned storage URL. Renaming
 * finds the image object in YottaApplication or Session state by service mode, media mode and
 * position, opens a name dialog, and writes the chosen name back into that same object.
 */
package net.brilazo.yottaservices.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.Session;
import net.brilazo.yottaservices.YottaApplication;
import net.brilazo.yottaservices.activities.ImageEditActivity;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaservices.templatewo.fragments.SetNameAlertFragment;
import net.brilazo.yottaservices.templatewo.model.Image;
import net.brilazo.yottaservices.utils.YLog;

public class ImagePreviewFragment extends Fragment {
    /**
     * Argument key under which create stores the image path.
     */
    public static final String ARG_PAGE = "page";
    private static final String TAG = ImagePreviewFragment.class.getSimpleName();
    private String mImagePath;
    /**
     * Service modes matched against serviceMode; the menu and rename logic react only to these
     * exact values.
     */
    public static final int WORK_ORDER_MODE = 1001;
    public static final int TEMPLATE_WORK_ORDER_MODE = 1002;
    public static final int MEDIA_WORK_ORDER_MODE = 1003;
    public static final int MEDIA_WORK_ORDER_MODE_ATTACHMENTS = 1004;
    public static final int INSPECTION_MODE = 1000;
    private ImageView rootView;
    private boolean isLocal;
    private int mediaMode;
    private int position;
    private int serviceMode;
    private static final String POSITION="position";
    /**
     * Media modes matched against mediaMode: before and after pick work-order image lists, and the
     * last two pick the current inspection question's images or the inspection table row's images.
     */
    public static final int MEDIA_BEOFRE = 1;
    public static final int MEDIA_AFTER = 2;
    public static final int MEDIA_INSPECTION = 3;
    public static final int TABLE_MEDIA_INSPECTION = 4;

    /**
     * position indexes whichever list editImageName later selects, so it must stay valid for that
     * list while the preview is open.
     */
    public static ImagePreviewFragment create(String imagePath, int mediaMode, int position, int serviceInUse) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE, imagePath);
        args.putInt("MEDIA_MODE", mediaMode);
        args.putInt(POSITION, position);
        args.putInt("SERVICE_MODE", serviceInUse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() is non-null only when the fragment was built through create.
        mImagePath = getArguments().getString(ARG_PAGE);
        mediaMode = getArguments().getInt("MEDIA_MODE");
        position = getArguments().getInt(POSITION);
        serviceMode = getArguments().getInt("SERVICE_MODE");

        if (mImagePath != null) {
            isLocal = !mImagePath.startsWith("http");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView refreshes the picture each time the fragment
        // resumes, e.g. after returning from ImageEditActivity.
        setImage();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be an ImageView, because it is cast and used directly as
        // Picasso's target.
        rootView = (ImageView) inflater.inflate(R.layout.image_preview_item, container, false);

        setHasOptionsMenu(true);
        return rootView;
    }
    private void setImage(){
        YLog.i(TAG,"Imagepath :: "+mImagePath);
        if (isLocal) {
            // A missing local file loads nothing and leaves the view as it was. NO_CACHE makes
            // Picasso neither read nor fill its memory cache, so a file rewritten in place is
            // decoded again.
            File file = new File(mImagePath);
            if (file.exists())
                Picasso.get().load(file).fit().memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_loading).centerInside().into(rootView);
        } else {
            // Remote paths are exchanged for a presigned URL from YottaStorageService before
            // loading, and Picasso's normal caching applies to them.
            YottaStorageService storageService = new YottaStorageService(getActivity());
            URL url = storageService.getPreSignedUrl(mImagePath);
            Uri uri = Uri.parse(url.toString());
            Picasso.get().load(uri.toString()).fit().placeholder(R.drawable.ic_loading).centerInside().into(rootView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only local images get a menu. The work-order service modes use the work-order menu and
        // INSPECTION_MODE uses the inspection menu. As a fallback, the two inspection media modes
        // also get the inspection menu whatever the service mode is. Remote images show no
        // actions.
        if ((serviceMode == TEMPLATE_WORK_ORDER_MODE || serviceMode == MEDIA_WORK_ORDER_MODE  || serviceMode == MEDIA_WORK_ORDER_MODE_ATTACHMENTS) && isLocal) {
            inflater.inflate(R.menu.wo_image_preview_options_menu, menu);
        } else if(serviceMode == INSPECTION_MODE && isLocal){
            inflater.inflate(R.menu.image_preview_options_menu, menu);
        }else if((mediaMode == MEDIA_INSPECTION || mediaMode == TABLE_MEDIA_INSPECTION) && isLocal){
            inflater.inflate(R.menu.image_preview_options_menu, menu);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void editImage() {
        // The image path is handed over under the "IMAGE_PATH" extra.
        Intent editIntent = new Intent(getActivity(), ImageEditActivity.class);
        editIntent.putExtra("IMAGE_PATH",mImagePath);
        startActivity(editIntent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_preview_image:
                editImage();
                return true;
            // Delete closes the host activity right after deleteImage returns, as Home does.
            case R.id.delete_preview_image:
                deleteImage();
                getActivity().finish();
                return true;
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.rename_image:
                editImageName();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Branches are tested in order, so a service mode wins over the inspection media modes, and
     * MEDIA_WORK_ORDER_MODE_ATTACHMENTS is reached only when mediaMode is not an inspection mode.
     * For example, serviceMode 1003 with mediaMode 2 and position 0 renames
     * Session.getWoTableRow().attachments.images.after.get(0).
     */
    private void editImageName() {
            YottaApplication yottaApplication = (YottaApplication) getActivity().getApplication();
        if(serviceMode == TEMPLATE_WORK_ORDER_MODE){
            if(mediaMode == MEDIA_AFTER){
                showRenameAlertDialog(yottaApplication.getCurrentWO().media.images.after.get(position));
            } else if(mediaMode == MEDIA_BEOFRE){
                showRenameAlertDialog(yottaApplication.getCurrentWO().media.images.before.get(position));
            }
        }else if(serviceMode == MEDIA_WORK_ORDER_MODE){
            if(mediaMode == MEDIA_AFTER){
                showRenameAlertDialog(Session.getWoTableRow().attachments.images.after.get(position));
            } else if(mediaMode == MEDIA_BEOFRE){
                showRenameAlertDialog(Session.getWoTableRow().attachments.images.before.get(position));
            }
        }else if(mediaMode == MEDIA_INSPECTION){
            // Inspection images sit in one flat list with no before/after split, and they use the
            // other Image type.
            showInspMediaRename(Session.getCurrentQuestion().getQuestion().attachments.images.get(position));
        }else if(mediaMode == TABLE_MEDIA_INSPECTION){
            showInspMediaRename(Session.getInspectionTableRow().attachments.images.get(position));
        }else if(serviceMode == MEDIA_WORK_ORDER_MODE_ATTACHMENTS){
            Image image = null;
            if(mediaMode==MEDIA_BEOFRE)
                image = Session.getCurrentWoQuestion().getQuestion().questionAttachments.images.before.get(position);
            else if(mediaMode==MEDIA_AFTER)
                image = Session.getCurrentWoQuestion().getQuestion().questionAttachments.images.after.get(position);
            showRenameAlertDialog(image);
        }
    }

    /**
     * The dialog receives the current mediaMode and name. The result comes back through
     * saveNameListener, which picks its target by the mode the dialog reports back.
     */
    private void showRenameAlertDialog(Image image) {
        SetNameAlertFragment setNameAlertFragment = new SetNameAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE",mediaMode);
        bundle.putString("MEDIA_NAME",image.attachmentName);
        setNameAlertFragment.setArguments(bundle);
        setNameAlertFragment.setSaveNameListener(saveNameListener);

        setNameAlertFragment.show(getActivity().getFragmentManager(), "Dialog");
    }
    /**
     * Same flow for the inspection Image type, with saveMediaName as the callback.
     */
    private void showInspMediaRename(net.brilazo.yottaservices.model.Image image) {
        SetMediaNameFragment setMediaNameFragment = new SetMediaNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MEDIA_MODE",mediaMode);
        bundle.putString("MEDIA_NAME",image.attachmentName);
        setMediaNameFragment.setArguments(bundle);
        setMediaNameFragment.setSaveNameListener(saveMediaName);
        setMediaNameFragment.show(getActivity().getFragmentManager(),"Dialog");
    }
    /**
     * Writes the new name into the in-memory object at the same position; nothing in this callback
     * saves the work order or row.
     */
    private SetNameAlertFragment.SaveNameListener saveNameListener = new SetNameAlertFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int media_mode) {
            YottaApplication yottaApplication = (YottaApplication) getActivity().getApplication();
            if (serviceMode == TEMPLATE_WORK_ORDER_MODE) {
                if (media_mode == MEDIA_AFTER) {
                    yottaApplication.getCurrentWO().media.images.after.get(position).attachmentName = name;
                } else if (media_mode == MEDIA_BEOFRE) {
                    yottaApplication.getCurrentWO().media.images.before.get(position).attachmentName = name;
                }
            }else if(serviceMode == MEDIA_WORK_ORDER_MODE){
                if(media_mode==MEDIA_AFTER){
                    Session.getWoTableRow().attachments.images.after.get(position).attachmentName=name;
                }else if(media_mode==MEDIA_BEOFRE){
                    Session.getWoTableRow().attachments.images.before.get(position).attachmentName=name;
                }
            }else if(serviceMode == MEDIA_WORK_ORDER_MODE_ATTACHMENTS){
                if(media_mode==MEDIA_AFTER){
                    Session.getCurrentWoQuestion().getQuestion().questionAttachments.images.after.get(position).attachmentName=name;
                }else if(media_mode == MEDIA_BEOFRE){
                    Session.getCurrentWoQuestion().getQuestion().questionAttachments.images.before.get(position).attachmentName=name;
                }
            }
        }

        // The cancel and neutral buttons leave the name unchanged.
        @Override
        public void onDialogNegativeClick(int media_mode) {

        }

        @Override
        public void onDialogNeutralClick(String Note,int media_mode) {

        }
    };
    /**
     * Unlike saveNameListener, this picks its list by the fragment's own mediaMode and ignores the
     * mode the dialog passes back.
     */
    private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String name, int media_mode) {
            if(mediaMode == MEDIA_INSPECTION){
                Session.getCurrentQuestion().getQuestion().attachments.images.get(position).attachmentName=name;
            }else if(mediaMode == TABLE_MEDIA_INSPECTION){
                Session.getInspectionTableRow().attachments.images.get(position).attachmentName=name;
            }
        }

        @Override
        public void onDialogNegativeClick(int media_mode) {

        }

        @Override
        public void onDialogNeutralClick(String notes,int media_mode) {

        }
    };
    private void deleteImage() {
    }
    private String getUrlTrail(String url, String bucketName){
        int o1Position  = url.indexOf(bucketName);
        o1Position+=bucketName.length();
        o1Position++;
        return url.substring(o1Position);
    }
    /**
     * Returns the suffix from the last dot, with the dot included: "a/b.jpg" gives ".jpg". A
     * string with no dot makes substring(-1) throw StringIndexOutOfBoundsException.
     */
    private String getUrlExtension(String url){
        int ext = url.lastIndexOf(".");
        String extension = url.substring(ext);
        return extension;
    }
}
