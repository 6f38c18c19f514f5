/*
 * Fills a grid of media attachments. Each cell shows the attachment's name, a delete checkbox that
 * appears only for selected positions, and a preview chosen by the media type. Images load with
 * Picasso from the local file, or from a pre-signed storage URL when there is no local path.
 * Videos show an icon and then, if the file is on the device, a thumbnail made in the background.
 * Selection is a map from grid position to media, changed through setNewSelection, removeSelection
 * and clearSelection, each of which redraws the grid.
 */
package net.brilazo.yottaservices.inspection.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.model.Media;

/**
 * Grid of one kind of question (or table-row) media: images, videos or audio. The list is the
 * attachment list itself, so removing from getList() removes the attachment. Selected positions
 * are kept for the multi-select delete.
 */
public class InspectionMediaDetailsGridAdapter extends YottaBaseAdapter {

    private List<? extends Media> mediaList;

    /**
     * Keys are positions in mediaList, so they point at the right items only while the list keeps
     * its order and length; selecting a position again replaces its media.
     */
    private HashMap<Integer, Media> mSelection = new HashMap<Integer, Media>();

    public InspectionMediaDetailsGridAdapter(Context context, List<? extends Media> mediaList) {
        super(context);
        this.mediaList = mediaList;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Media getItem(int i) {
        return mediaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressWarnings("rawtypes")
    public List getList() {
        return mediaList;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.inspection_media_item, viewGroup, false);
        }
        Media data = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.media_name);
        ImageView image = (ImageView) view.findViewById(R.id.media_image);
        CheckBox isDeleteReady = (CheckBox) view.findViewById(R.id.is_delete_ready);
        // The tag records which file this recycled ImageView is now meant to show;
        // ThumbnailExtractorTask checks it before drawing, so a late thumbnail for an earlier cell
        // is dropped.
        image.setTag(R.id.media_image, data.localPath);

        name.setText(data.attachmentName);
        isDeleteReady.setVisibility(mSelection.containsKey(position) ? View.VISIBLE : View.GONE);
        isDeleteReady.setChecked(mSelection.containsKey(position));

        // type: 1 image, 2 audio, 3 video
        if (data.type == 2) {
            image.setImageResource(R.drawable.audio_drawable);
        } else if (data.type == 3) {
            loadVideo(data, image);
        } else {
            // Any type other than 2 or 3, including 0 or unknown values, is treated as a picture.
            loadPicture(data, image);
        }
        return view;
    }

    private void loadVideo(Media data, ImageView image) {
        // The video icon is set first, so the cell never keeps a previous cell's image while the
        // thumbnail loads or when there is no local file.
        image.setImageResource(R.drawable.video_drawable);
        if (!TextUtils.isEmpty(data.localPath) && new File(data.localPath).exists()) {
            // Thumbnail extraction reads the video file, so it runs off the UI thread.
            new ThumbnailExtractorTask(data.localPath, image).execute();
        }
    }

    /**
     * A local file is shown directly; an uploaded one through a pre-signed URL of its storage key.
     */
    private void loadPicture(Media data, ImageView image) {
        // A non-empty localPath wins over awsPath: if that file is gone, the generic picture icon
        // is shown and the uploaded copy is not used.
        if (!TextUtils.isEmpty(data.localPath)) {
            File file = new File(data.localPath);
            if (file.exists()) {
                // NO_CACHE skips Picasso's memory cache for local files, so each bind reads the
                // file from disk.
                Picasso.get()
                        .load(file)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(image);
            } else {
                // Cancelling keeps a Picasso load started for this view in an earlier bind from
                // replacing the icon when it finishes.
                Picasso.get().cancelRequest(image);
                image.setImageResource(R.drawable.pictures_drawable);
            }
        } else if (!TextUtils.isEmpty(data.awsPath)) {
            YottaStorageService storageService = new YottaStorageService(mContext);
            Uri imageUrl = Uri.parse(storageService.getPreSignedUrl(data.awsPath).toString());
            Picasso.get()
                    .load(imageUrl.toString())
                    .placeholder(R.drawable.ic_loading)
                    .fit()
                    .centerInside()
                    .into(image);
        } else {
            image.setImageResource(R.drawable.pictures_drawable);
        }
    }

    public void clearSelection() {
        // A new map is made rather than cleared, so a map obtained earlier from getSelection keeps
        // its old entries.
        mSelection = new HashMap<Integer, Media>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, Media> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, Media value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    private static class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {

        private String path;
        private ImageView image;

        ThumbnailExtractorTask(String path, ImageView image) {
            this.path = path;
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return ThumbnailUtils.createVideoThumbnail(path, 1);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && path.equals(image.getTag(R.id.media_image))) {
                image.setImageBitmap(bitmap);
            }
        }
    }
}
