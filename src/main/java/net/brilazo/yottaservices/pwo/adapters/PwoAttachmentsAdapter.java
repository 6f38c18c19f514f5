/*
 * Shows work order attachments as list tiles, each with its name over a dark strip and a preview.
 * The preview depends on the extension of the attachment's uploaded URL: image types load the
 * remote file through Picasso with a loading placeholder, and other types load a bundled icon
 * chosen by getDrawableIcon. The constructor keeps the caller's list by reference, so every call
 * reads whatever that list holds at the time.
 */
package net.brilazo.yottaservices.pwo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.pwo.model.Attachment;

public class PwoAttachmentsAdapter extends YottaBaseAdapter {

    private Context mContext;
    String[] extensions = {"xls", "xlsx", "doc", "docx", "ppt", "pptx", "pdf", "jpeg", "png", "mp3", "avi"};
    private List<Attachment> attachments;

    public PwoAttachmentsAdapter(Context context, List<Attachment> workorderMedias) {
        super(context);
        setup(context, workorderMedias);
    }

    private void setup(Context context, List<Attachment> workorderMedias) {
        mContext = context;
        // The inflater field is not declared in this class, so it comes from YottaBaseAdapter;
        // setup must run before any getView call, and the constructor makes sure it does.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        attachments = workorderMedias;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Attachment getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.wo_media_item, parent, false);
        }

        // A new holder is built on every call, which looks up the child views again even for a
        // recycled row; it is then stored as the view's tag.
        ViewHolder holder = new ViewHolder(view);
        onBindViewHolder(holder, position);
        view.setTag(holder);
        return view;
    }

    public class ViewHolder {
        public LinearLayout placeHolder;
        public ImageView placeImage;
        public LinearLayout placeNameHolder;
        public TextView placeName;
        public CheckBox isDeleteReady;

        public ViewHolder(View view) {
            placeHolder = view.findViewById(R.id.mainHolder);
            placeName = view.findViewById(R.id.media_name);
            placeNameHolder = view.findViewById(R.id.media_holder);
            placeImage = view.findViewById(R.id.media_image);
            isDeleteReady = view.findViewById(R.id.is_delete_ready);
        }
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Attachment attachment = attachments.get(position);
        holder.placeName.setText(attachment.attachmentName);
        holder.placeNameHolder.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_black));
        setDisplayImage(attachment, holder.placeImage);
    }

    private void setDisplayImage(Attachment workorderMedia, ImageView imageView) {
        // The extension is taken from the URL string, and the checks below ignore case.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(workorderMedia.uploadedAttachment);

        if (fileExtension.equalsIgnoreCase("png") || fileExtension.equalsIgnoreCase("jpeg") ||
                fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("bmp") ||
                fileExtension.equalsIgnoreCase("bmp")) {

            // Image files are fetched from the URL itself and scaled with fit and centerInside so
            // the whole image shows in the ImageView, with the loading drawable shown until the
            // image arrives.
            Picasso.get().load(workorderMedia.uploadedAttachment).fit().placeholder(R.drawable.ic_loading).centerInside().into(imageView);
        }
        else {
            // Any other extension gets a bundled icon resource instead, and unlisted extensions
            // fall back to the generic document icon.
            Picasso.get().load(getDrawableIcon(fileExtension)).fit().centerInside().into(imageView);
        }
    }

    /**
     * Matching ignores case, like the image check above. For example, "PDF" gets the PDF icon.
     */
    private int getDrawableIcon(String fileExtension) {
        // Lowercasing with Locale.ROOT keeps matching independent of the device language; under a
        // Turkish locale a plain toLowerCase would turn "AVI" into a dotless-i form that misses
        // the "avi" case.
        switch (fileExtension.toLowerCase(Locale.ROOT)) {
            case "xls":
            case "xlsx":
                return R.drawable.ic_file_type_xls;
            case "doc":
            case "docx":
                return R.drawable.ic_file_type_word;
            case "ppt":
            case "pptx":
                return R.drawable.ic_file_type_ppt;
            case "pdf":
                return R.drawable.ic_file_type_pdf;
            case "m4a":
            case "mp3":
                return R.drawable.ic_file_type_audio;
            case "avi":
            case "mp4":
                return R.drawable.ic_file_type_video;
            default:
                return R.drawable.ic_file_type_document;
        }
    }

    /**
     * Center-crops a bitmap to a square whose side is the shorter edge; for 400 by 300 the side is
     * 300, x is (400 - 300) / 2 = 50, and y is 0.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // Picasso expects a transformation to recycle its input when it returns a new bitmap;
            // createBitmap can return the source itself when the crop covers all of it, and that
            // bitmap must not be recycled.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // This key becomes part of Picasso's cache key, so cropped results are cached apart
            // from uncropped loads of the same image.
            return "square()";
        }
    }
}
