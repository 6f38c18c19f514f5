/*
 * Adapts a list of project inspection attachments to grid cells that show a name strip and a
 * preview. getView reuses or inflates a wo_media_item cell, builds a ViewHolder for it and binds
 * the attachment at that position. setDisplayImage chooses by file extension: png, jpeg, jpg and
 * bmp are loaded with Picasso from a pre-signed storage URL, and anything else gets a file-type
 * icon from getDrawableIcon.
 */
package net.brilazo.yottaservices.projectInspections.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.projectInspections.model.Attachment;

/**
 * Shows each project inspection attachment as an image preview or a file-type icon. The files
 * live in the storage bucket, so previews are loaded through a pre-signed URL. The caller's list
 * is held, not copied, so grid positions match the caller's list.
 */
public class ProjectInspectionFilesAdapter extends YottaBaseAdapter {

    private Context mContext;
    private List<Attachment> attachments;

    public ProjectInspectionFilesAdapter(Context context, List<Attachment> attachments) {
        super(context);
        mContext = context;
        // inflater is not declared in this class; getView uses it to create new cells.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.attachments = attachments;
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
        // The position doubles as the id, so ids follow list order rather than the attachment.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot false leaves the cell unattached, since the grid adds the returned view
            // itself.
            view = inflater.inflate(R.layout.wo_media_item, parent, false);
        }

        // A fresh holder is built on every call, even for a recycled cell, and stored as the
        // view's tag.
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
        // The name strip gets the transparent_black colour so the name stays readable over the
        // preview.
        holder.placeNameHolder.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_black));
        setDisplayImage(attachment, holder.placeImage);
    }

    private void setDisplayImage(Attachment attachment, ImageView imageView) {
        // Empty when the path has no extension, which gives the generic icon.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachment.uploadedAttachment);

        // The check ignores case, so "JPG" counts as an image, while "gif" falls through to the
        // generic document icon.
        if (fileExtension.equalsIgnoreCase("png") || fileExtension.equalsIgnoreCase("jpeg") ||
                fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("bmp")) {
            // The stored value names the object in the bucket; the preview is fetched through a
            // pre-signed URL made for this bind.
            String url = new YottaStorageService(mContext).getPreSignedUrl(attachment.uploadedAttachment).toString();
            // fit() waits until the ImageView has a size, and the loading drawable is shown until
            // the image arrives.
            Picasso.get().load(url).fit().placeholder(R.drawable.ic_loading).centerInside().into(imageView);
        } else {
            Picasso.get().load(getDrawableIcon(fileExtension)).fit().centerInside().into(imageView);
        }
    }

    private int getDrawableIcon(String fileExtension) {
        // Locale.ROOT keeps lower-casing independent of the device language; "PDF" becomes "pdf"
        // and gets the pdf icon.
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
                // Unknown and empty extensions both fall back to the generic document icon.
                return R.drawable.ic_file_type_document;
        }
    }
}
