/*
 * Feeds the stored work order templates to a list, one text row per template showing its
 * description. The list is fetched once, in the constructor, through WOController. The project or
 * maintenance set is chosen by the service in use at that moment, and nothing here reloads it, so
 * a later change of service needs a new adapter. getPosition maps a template id back to its row.
 */
package net.brilazo.yottaservices.templatewo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.utils.Utils;

/**
 * The stored work order templates: project templates while the projects service is in use,
 * maintenance templates otherwise.
 */
public class WoTemplatesAdapter extends YottaBaseAdapter {

    /**
     * Set once in the constructor and read by every other method.
     */
    private List<WorkOrderTemplate> list;

    public WoTemplatesAdapter(Context context) {
        super(context);
        WOController controller = new WOController(context);
        // Compares the stored service index with the projects entry; every other service gets the
        // maintenance templates.
        if (Utils.getServiceInUse(context) == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            list = controller.getTemplatesForProjects();
        } else {
            list = controller.getTemplatesForMaintenance();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrderTemplate getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, since only its text changes.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_adapter_item, parent, false);
        }

        ((TextView) convertView).setText(getItem(i).description);
        // The row layout is cast straight to a TextView, so list_adapter_item must have a TextView
        // as its root.
        return convertView;
    }

    /**
     * Returns the position of the template with this id, ignoring case, or -1.
     */
    public int getPosition(String accountTemplateId) {
        // A linear scan: if ids repeat, the first match wins. Templates with a null id are
        // skipped, and a null argument matches nothing because equalsIgnoreCase(null) returns
        // false.
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i).accountTemplateId;
            if (id != null && id.equalsIgnoreCase(accountTemplateId))
                return i;
        }
        return -1;
    }
}
