/*
 * Shows a work order's media items (pictures, videos or voice notes, chosen by the mode fixed at
 * construction) as a grid of named thumbnails. getView inflates or reuses a row, then
 * onBindViewHolder fills it: it sets the name, sets up rename on long press and loads a thumbnail
 * through setDisplayImage. Pictures come from a local file or from a presigned storage URL, and
 * video frames are decoded off the main thread by ThumbnailExtractorTask. A position-keyed
 * selection map, changed by the selection methods, decides which rows show their checkbox. A
 * rename dialog writes the new name back into the shared media list.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaservices.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaservices.templatewo.model.Media;

public class WorkOrderGridMediaAdapter extends YottaBaseAdapter {

    private Context mContext;
    private List<Media> mediaList;
    /**
     * Chooses the loader in setDisplayImage: 0 loads pictures, 1 videos, 2 the voice icon; any
     * other value leaves the image view untouched.
     */
    private int mode;
    private LayoutInflater inflater;

    private OnItemClickListener mItemClickListener;

    /**
     * Keyed by adapter position, not by item; isPositionChecked reads the stored Media to decide
     * whether that row's checkbox is shown.
     */
    private HashMap<Integer, Media> mSelection = new HashMap<Integer, Media>(); // for storing the selected pos


    public WorkOrderGridMediaAdapter(Context context, List<Media> images, int mode) {
        super(context);
        this.mContext = context;
        this.mediaList = images;
        this.mode = mode;
        // Taken from the context given here, and used only by getView to inflate rows.
        this.inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A convertView handed back by the grid is reused, but a fresh ViewHolder is still built
        // on every call, so the five findViewById lookups run on each bind.
        if (view == null) view = inflater.inflate(R.layout.wo_media_item, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(view);
        onBindViewHolder(viewHolder, i);
        view.setTag(viewHolder);

        return view;
    }

    public List<Media> getList() {
        return mediaList;
    }

    /**
     * Inflates a row with the parent's context and wraps it, without binding any item.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wo_media_item, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Runs for every row shown; each field is set on both branches, so a reused row carries
     * nothing over from its last item.
     */
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Media data = mediaList.get(position);
        holder.placeName.setText(data.attachmentName);
        // The position is stored on the name view so the long-click handler can copy it into
        // selectedPosition, which the rename callback later uses to find the item.
        holder.placeName.setTag(position);
        // Only rows backed by a local file get a rename handler; uploaded-only media cannot be
        // renamed from here, and a recycled row drops the handler of its previous item.
        if (data.localPath != null) {
            holder.placeName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // selectedPosition is one field shared by all rows, so the save callback
                    // renames whatever item sits at this position when the user confirms.
                    selectedPosition = (Integer) v.getTag();
                    showInspMediaRename(data);
                    return true;
                }
            });
        } else {
            holder.placeName.setOnLongClickListener(null);
            holder.placeName.setLongClickable(false);
        }

        // A selected entry shows its checkbox only if its Media has a non-empty localPath (see
        // isPositionChecked).
        holder.isDeleteReady.setVisibility(isPositionChecked(position) ? View.VISIBLE : View.GONE);

        setDisplayImage(data, holder);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    private void setDisplayImage(Media data, ViewHolder holder) {
        // The Media is tagged on the image view before any loading, so ThumbnailExtractorTask can
        // tell whether the row still shows the same item when its frame is ready.
        holder.placeImage.setTag(data);
        switch (mode) {
            case 0:
                loadPicture(data, holder);
                break;
            case 1:
                loadVideo(data, holder);
                break;
            case 2:
                loadVoice(data, holder);
                break;
        }
    }

    private void loadVoice(Media data, ViewHolder holder) {
        // Every voice item gets the same icon; nothing from the Media is read.
        Picasso.get().load(R.drawable.icn_voice_enable).fit().centerInside().into(holder.placeImage);
    }

    private void loadVideo(Media data, ViewHolder holder) {
        // With no local path the generic play icon is shown; with a path that no longer exists
        // nothing is loaded and the view keeps its current image.
        if (TextUtils.isEmpty(data.localPath)) {
            Picasso.get()
                    .load(R.drawable.icn_play_video)
                    .fit()
                    .centerInside()
                    .into(holder.placeImage);
        } else {
            File file = new File(data.localPath);
            if (file.exists()) {
                new ThumbnailExtractorTask(data, holder).execute();
            }
        }
    }

    private void loadPicture(Media data, ViewHolder holder) {
        if (TextUtils.isEmpty(data.localPath)) {
            // Load uploaded Image
            // Get Presigned URL
            YottaStorageService storageService = new YottaStorageService(mContext);
            // The stored uploadedAttachment is turned into a presigned URL on each bind, and a new
            // storage service is created each time.
            Uri imageUrl = Uri.parse(storageService.getPreSignedUrl(data.uploadedAttachment).toString());
            Picasso.get()
                    .load(imageUrl.toString())
                    .placeholder(R.drawable.ic_loading)
                    .fit()
                    .centerInside()
                    .into(holder.placeImage);
        } else {
            // Load Offline image
            File file = new File(data.localPath);
            if (file.exists()) {
                // NO_CACHE skips Picasso's memory cache both for lookup and for storing, so the
                // file is decoded again on each bind.
                Picasso.get()
                        .load(file)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(holder.placeImage);
            }
        }
    }

    /**
     * mContext must be a WoMediaActivity, or the cast throws ClassCastException. The dialog is
     * shown through the activity's framework fragment manager.
     */
    private void showInspMediaRename(Media media) {
        SetMediaNameFragment setMediaNameFragment = new SetMediaNameFragment();
        Bundle extra = new Bundle();
        extra.putInt("MEDIA_MODE", 1803);
        extra.putString("MEDIA_NAME", media.attachmentName);
        setMediaNameFragment.setArguments(extra);
        setMediaNameFragment.setSaveNameListener(saveMediaName);
        setMediaNameFragment.show(((WoMediaActivity)mContext).getFragmentManager(), "Dialog");
    }

    private int selectedPosition;
    /**
     * Only a positive click acts: it sets the name on the Media object held in mediaList and
     * rebinds all rows; the other two clicks do nothing.
     */
    private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
        @Override
        public void onDialogPositiveClick(String mediaName, int mode) {
            mediaList.get(selectedPosition).attachmentName = mediaName;
            notifyDataSetChanged();
        }

        @Override
        public void onDialogNeutralClick(String mediaName, int mode) { }

        @Override
        public void onDialogNegativeClick(int mode) { }
    };

    /**
     * Replaces the map instead of emptying it, so a map returned earlier by getSelection keeps its
     * old entries.
     */
    public void clearSelection() {
        mSelection = new HashMap<Integer, Media>();
        notifyDataSetChanged();
    }

    public HashMap<Integer, Media> getSelection() {
        return mSelection;
    }

    public void setNewSelection(int position, Media value) {
        // Putting the same position again replaces the stored Media; the grid is rebound after
        // each change.
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Media item = mSelection.get(position);
        // For example, a position mapped to a Media with localPath "" returns false, as does a
        // position with no entry.
        return item != null && item.localPath != null && item.localPath.length() > 0;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // Returns the key set of the current map, so later put or remove calls show through it
        // until clearSelection swaps in a new map.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder {

        public LinearLayout placeHolder;
        public TextView placeName;
        public LinearLayout placeNameHolder;
        public ImageView placeImage;
        public CheckBox isDeleteReady;

        public ViewHolder(View view) {
            placeHolder = (LinearLayout) view.findViewById(R.id.mainHolder);
            placeName = (TextView) view.findViewById(R.id.media_name);
            placeNameHolder = (LinearLayout) view.findViewById(R.id.media_holder);
            placeImage = (ImageView) view.findViewById(R.id.media_image);
            isDeleteReady = (CheckBox) view.findViewById(R.id.is_delete_ready);
        }
    }

    public class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {

        private Media media;
        private ViewHolder holder;

        public ThumbnailExtractorTask(Media media, ViewHolder holder) {
            this.media = media;
            this.holder = holder;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs on a worker thread so the decode does not block the UI. createVideoThumbnail
            // returns null when no frame can be extracted, and setImageBitmap(null) then clears
            // the image.
            return ThumbnailUtils.createVideoThumbnail(media.localPath, 1);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Compares by identity with the tag set in setDisplayImage; if the row now shows
            // another item, this frame is dropped.
            if (holder.placeImage.getTag() == media) {
                holder.placeImage.setImageBitmap(bitmap);
            }
        }
    }

}
