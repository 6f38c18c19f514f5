/*
 * Binds a work order's media items to RecyclerView rows, each showing a name, a square-cropped
 * thumbnail and a checkbox. The mode given at construction picks the loader: local or uploaded
 * pictures, video frames decoded in ThumbnailExtractorTask, or a fixed voice icon. Every image is
 * cut to a centered square by CropSquareTransformation. A long press on any row turns on
 * multi-select: from then on all checkboxes show and ordinary clicks are no longer passed to the
 * registered OnItemClickListener.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.templatewo.model.Media;

public class WorkOrderMediaAdapter extends RecyclerView.Adapter<WorkOrderMediaAdapter.ViewHolder> {

    private Context mContext;
    private List<Media> mediaList;
    /**
     * 0 loads pictures, 1 videos, 2 the voice icon; any other value loads nothing.
     */
    private int mode;

    /**
     * Called from ViewHolder.onClick only while multi-select is off; a null listener means clicks
     * are ignored.
     */
    private OnItemClickListener mItemClickListener;

    public WorkOrderMediaAdapter(Context context, List<Media> images, int mode) {
        this.mContext = context;
        this.mediaList = images;
        this.mode = mode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wo_media_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Media data = mediaList.get(position);
        holder.placeName.setText(data.attachmentName);
        // Visibility comes from one adapter-wide flag, so either every row shows its checkbox or
        // none does.
        holder.isDeleteReady.setVisibility(showMultiSelect ? View.VISIBLE : View.GONE);

        setDisplayImage(data, holder);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    private void setDisplayImage(Media data, ViewHolder holder) {
        // The Media is tagged on the image view first; ThumbnailExtractorTask compares against
        // this tag before setting its result.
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
        Picasso.get().load(R.drawable.icn_voice_enable)
                .fit()
                .transform(new CropSquareTransformation())
                .into(holder.placeImage);
    }

    private void loadVideo(Media data, ViewHolder holder) {
        // An item with no local path gets the generic video icon; a path whose file is missing
        // loads nothing.
        if (TextUtils.isEmpty(data.localPath)) {
            Picasso.get()
                    .load(R.drawable.icn_video_enable)
                    .fit()
                    .transform(new CropSquareTransformation())
                    .into(holder.placeImage);
        } else {
            File file = new File(data.localPath);
            if (file.exists()) {
                new ThumbnailExtractorTask(data, holder).execute();
            }
        }
    }

    private void loadPicture(Media data, ViewHolder holder) {
        // uploadedAttachment is passed straight to Picasso as a path or URL string, with a loading
        // placeholder until it arrives.
        if (TextUtils.isEmpty(data.localPath)) {
            // Load uploaded Image
            Picasso.get()
                    .load(data.uploadedAttachment)
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .transform(new CropSquareTransformation())
                    .into(holder.placeImage);
        } else {
            // Load Offline image
            File file = new File(data.localPath);
            if (file.exists()) {
                // NO_CACHE makes Picasso decode the file again on each bind instead of using or
                // filling its memory cache.
                Picasso.get()
                        .load(file)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .transform(new CropSquareTransformation())
                        .into(holder.placeImage);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Starts false; only longClickListener sets it. It controls checkbox visibility in
     * onBindViewHolder and whether onClick forwards clicks.
     */
    private boolean showMultiSelect = false;
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            showMultiSelect = true;
            // Rebinding shows the checkboxes on the rows already on screen.
            notifyDataSetChanged();
            // Returning false leaves the long press unconsumed, so releasing the finger can still
            // deliver a click; onClick ignores it because the flag is already true.
            return false;
        }
    };

    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Cuts the centered square of the shorter side. For example, for a 400x300 bitmap,
            // size is 300, x = (400-300)/2 = 50 and y = 0, giving the 300x300 middle.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso expects a transformation to recycle its input when it returns a different
            // bitmap. createBitmap can return the source itself when it is already square, and
            // that one must not be recycled.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso adds this key to the cache key, so squared results are kept apart from
            // untransformed loads of the same image.
            return "square()";
        }
    }

    /**
     * Click and long-click listeners go on the row's container once, when the holder is created,
     * not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout placeHolder;
        public TextView placeName;
        public LinearLayout placeNameHolder;
        public ImageView placeImage;
        public CheckBox isDeleteReady;

        public ViewHolder(View view) {
            super(view);
            placeHolder = (LinearLayout) view.findViewById(R.id.mainHolder);
            placeName = (TextView) view.findViewById(R.id.media_name);
            placeNameHolder = (LinearLayout) view.findViewById(R.id.media_holder);
            placeImage = (ImageView) view.findViewById(R.id.media_image);
            isDeleteReady = (CheckBox) view.findViewById(R.id.is_delete_ready);

            placeHolder.setOnClickListener(this);
            placeHolder.setOnLongClickListener(longClickListener);
        }

        @Override
        public void onClick(View view) {
            if (showMultiSelect)
                return;
            if (mItemClickListener != null) {
                // The position is read at click time, so it reflects the holder's current item
                // rather than the one bound first.
                mItemClickListener.onItemClick(itemView, getPosition());
                return;
            }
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
            // Runs on a worker thread; createVideoThumbnail may return null, and
            // setImageBitmap(null) then clears the image.
            return ThumbnailUtils.createVideoThumbnail(media.localPath, 1);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A row rebound to another item meanwhile keeps that item's image.
            if (holder.placeImage.getTag() == media) {
                holder.placeImage.setImageBitmap(bitmap);
            }
        }
    }

}
