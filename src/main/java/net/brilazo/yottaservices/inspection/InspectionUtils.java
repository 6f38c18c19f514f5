/*
 * Stateless helpers for inspection screens. Linear lookups find a table column by question type, a
 * row answer by column id, and the list position of a zone or site by id. Another helper deletes a
 * question's locally stored image, video and audio files. Lookups return the first match, or null
 * or -1 when nothing matches.
 */
package net.brilazo.yottaservices.inspection;

import android.text.TextUtils;

import java.util.List;

import net.brilazo.yottaservices.inspection.model.TableViewAnswers;
import net.brilazo.yottaservices.inspection.model.TableViewColoumns;
import net.brilazo.yottaservices.model.Audio;
import net.brilazo.yottaservices.model.Image;
import net.brilazo.yottaservices.model.Question;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.Video;
import net.brilazo.yottaservices.model.Zone;
import net.brilazo.yottaservices.utils.Utils;

public class InspectionUtils
{
    /**
     * Returns the first column whose questionTypeId matches; an empty list gives null, while a
     * null list throws.
     */
    public TableViewColoumns getColumnForQuestiontype(List<TableViewColoumns> columns, int questionTypeId)
    {
        for (TableViewColoumns col : columns)
        {
            if (col.questionTypeId == questionTypeId)
                return col;
        }
        return null;
    }

    public TableViewAnswers getAnswerForColumnInRow(List<TableViewAnswers> answerList, int colId)
    {
        for (TableViewAnswers answer : answerList)
        {
            if (answer.accountInspectionModelTableViewColumnId == colId)
                return answer;
        }
        return null;
    }

    /**
     * Null lists are skipped, as are entries with a null or empty localPath, so only media with a
     * saved local file are deleted; the video and audio helpers follow the same rule.
     */
    private void deleteImages(List<Image> images)
    {
        if (images != null)
        {
            for (Image image : images)
            {
                if (!TextUtils.isEmpty(image.localPath))
                    Utils.deleteFile(image.localPath);
            }
        }
    }

    private void deleteVideos(List<Video> videos)
    {
        if (videos != null)
        {
            for (Video video : videos)
            {
                if (!TextUtils.isEmpty(video.localPath))
                    Utils.deleteFile(video.localPath);
            }
        }
    }

    private void deleteAudios(List<Audio> audios)
    {
        if (audios != null)
        {
            for (Audio audio : audios)
            {
                if (!TextUtils.isEmpty(audio.localPath))
                    Utils.deleteFile(audio.localPath);
            }
        }
    }

    /**
     * The question and its attachments must be non-null, but each media list may be null.
     */
    public void deleteQuestionMedia(Question question)
    {
        deleteImages(question.attachments.images);
        deleteVideos(question.attachments.videos);
        deleteAudios(question.attachments.audios);
    }

    public int getZonePositionById(List<Zone> zones, String zoneId)
    {
        for (int i = 0; i < zones.size(); i++)
        {
            // Matching ignores case, so 'z1' finds 'Z1'. Each entry's zoneId must be non-null,
            // while a null zoneId argument simply matches nothing and gives -1.
            if (zones.get(i).zoneId.equalsIgnoreCase(zoneId))
                return i;
        }
        return -1;
    }

    public int getSitePosition(List<Site> sites, String siteId)
    {
        for (int i = 0; i < sites.size(); i++)
        {
            if (sites.get(i).siteId.equalsIgnoreCase(siteId))
                return i;
        }
        return -1;
    }
}
