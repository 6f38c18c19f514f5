/*
 * Turns a list of Document attachments into rows that show the attachment name over a translucent
 * strip, with either a thumbnail or a file-type icon. getView inflates or reuses a row, wraps it
 * in a ViewHolder and passes it to onBindViewHolder. onBindViewHolder fills in the name, decides
 * whether to show the delete button and calls setDisplayImage for the picture. Pictures load
 * through Picasso: image files come from the local file or from a pre-signed storage URL, and
 * every other type gets a drawable chosen by getDrawableIcon. Clicks on the picture or the delete
 * button come back to onClick, which reports the row position to the SelectMediaListener.
 */
package net.brilazo.yottaservices.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.aws.YottaStorageService;
import net.brilazo.yottaservices.model.Document;

public class FileAttachmentsAdapter extends YottaBaseAdapter implements View.OnClickListener{

    private List<Document> attachments;
    private Context mContext;
    /**
     * Receives both open and delete events. It must be set through setDeleteListener before any
     * row is clicked, because onClick calls it directly.
     */
    private SelectMediaListener deleteListener;

    String extensions[] = new String[]{"xls", "xlsx", "doc", "docx", "ppt","pptx", "pdf", "jpeg", "png", "mp3", "avi"};

    public FileAttachmentsAdapter(Context context, List<Document> attachments) {
        super(context);
        setup(context, attachments);
    }

    private void setup(Context context, List<Document> attachments) {
        this.mContext = context;
        // Fills the inherited inflater field that getView uses to build new rows.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.attachments = attachments;
    }

    public void updateAttachments(List<Document> documents) {
        // The list is held by reference, not copied, so later changes to the caller's list also
        // show on the next redraw. notifyDataSetChanged makes the list view ask again for the
        // count and the rows.
        this.attachments = documents;
        notifyDataSetChanged();
    }

    public void setDeleteListener(SelectMediaListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Document getItem(int i) {
        return attachments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.file_item, viewGroup, false);
        }

        // A new ViewHolder is built on every call, which looks up the four child views again, and
        // is then stored in the row's tag.
        ViewHolder holder = new ViewHolder(convertView);
        onBindViewHolder(holder, i);

        convertView.setTag(holder);
        return convertView;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Document file = attachments.get(position);
        holder.placeName.setText(file.attachmentName);
        holder.placeNameHolder.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_black));
        // Only documents with a local path show the delete button, and its tag holds the row
        // position so onClick can report which item to delete. A recycled row bound to a document
        // without a local path hides the button with GONE, so a button left over from the previous
        // binding does not show.
        if (!TextUtils.isEmpty(file.localPath)) {
            holder.deletedMedia.setVisibility(View.VISIBLE);
            holder.deletedMedia.setTag(position);
            holder.deletedMedia.setOnClickListener(this);
        } else {
            holder.deletedMedia.setVisibility(View.GONE);
        }

        setDisplayImage(file, holder.placeImage);
        // The picture always handles clicks, and its Integer tag carries the position that is
        // passed to openMedia.
        holder.placeImage.setOnClickListener(this);
        holder.placeImage.setTag(position);
    }

    private void setDisplayImage(Document file, ImageView placeImage) {
        String ext;
        boolean local = true;
        // The remote path takes priority when both paths are set: awsPath "a/b.png" with localPath
        // "/x/c.pdf" gives ext "png" and loads remotely. With neither path set, ext is "" and the
        // default icon is used, so the local branch is never reached with an empty localPath.
        if (!TextUtils.isEmpty(file.awsPath)) {
            local = false;
            ext = MimeTypeMap.getFileExtensionFromUrl(file.awsPath);
        } else if (!TextUtils.isEmpty(file.localPath)) {
            ext = MimeTypeMap.getFileExtensionFromUrl(file.localPath);
        } else {
            ext = "";
        }

        // The comparison ignores case, so "JPG" also counts as an image. Other types, such as
        // "gif", go to getDrawableIcon instead.
        if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("bmp")) {
            if (local) {
                File imgFile = new File(file.localPath);
                Picasso.get().load(imgFile).fit().placeholder(R.drawable.ic_loading).centerInside().into(placeImage);
            } else {
                // The remote file is fetched through a pre-signed URL that YottaStorageService
                // builds on each bind, and its string form is handed to Picasso.
                Uri url = Uri.parse(new YottaStorageService(mContext).getPreSignedUrl(file.awsPath).toString());
                Picasso.get().load(url.toString()).fit().placeholder(R.drawable.ic_loading).centerInside().into(placeImage);
            }
        } else {
            // Icons are drawable resource ids, loaded without a placeholder.
            Picasso.get().load(getDrawableIcon(ext)).fit().centerInside().into(placeImage);
        }
    }

    /**
     * The switch ignores case, so "PDF" gets the PDF icon too.
     */
    private int getDrawableIcon(String ext) {
        // Any extension not listed, including "" and image types such as "png", maps to the
        // generic document icon.
        int id;
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "pdf":
                id = R.drawable.ic_file_type_pdf;
                break;
            case "avi":
            case "mp4":
                id = R.drawable.ic_file_type_video;
                break;
            case "doc":
            case "docx":
                id = R.drawable.ic_file_type_word;
                break;
            case "ppt":
            case "pptx":
                id = R.drawable.ic_file_type_ppt;
                break;
            case "mp3":
            case "m4a":
                id = R.drawable.ic_file_type_audio;
                break;
            case "xls":
            case "xlsx":
                id = R.drawable.ic_file_type_xls;
                break;
            default:
                id = R.drawable.ic_file_type_document;
                break;
        }
        return id;
    }

    public interface SelectMediaListener {
        void deleteMedia(int pos);

        void openMedia(int pos);
    }

    @Override
    public void onClick(View view) {
        // Events are routed by view id: delete_file goes to deleteMedia and media_image goes to
        // openMedia, and any other id is ignored. The Integer cast works because onBindViewHolder
        // sets the position as the tag on both views.
        if (view.getId() == R.id.delete_file) {
            deleteListener.deleteMedia((Integer) view.getTag());
        } else if (view.getId() == R.id.media_image) {
            deleteListener.openMedia((Integer) view.getTag());
        }
    }

    /**
     * Looks up the row's views by id. placeImage must be the media_image view and deletedMedia the
     * delete_file view, or onClick's id check will not match them.
     */
    public class ViewHolder {
        public TextView placeName;
        public LinearLayout placeNameHolder;
        public ImageView placeImage;
        public ImageView deletedMedia;

        public ViewHolder(View convertView) {
            placeName = (TextView) convertView.findViewById(R.id.media_name);
            placeNameHolder = (LinearLayout) convertView.findViewById(R.id.media_holder);
            placeImage = (ImageView) convertView.findViewById(R.id.media_image);
            deletedMedia = (ImageView) convertView.findViewById(R.id.delete_file);
        }
    }
}
