package net.brilazo.yottaservices.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.R;
import net.brilazo.yottaservices.adapter.YottaBaseAdapter;
import net.brilazo.yottaservices.controller.InspectionController;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.projectInspections.model.ProjectModel;

/**
 * Spinner rows for the stored inspection models, each shown by its name (toString).
 */
public class InspectionsModelAdapter extends YottaBaseAdapter {

    private List<InspectionModel> list;

    public InspectionsModelAdapter(Context context) {
        super(context);
        list = new InspectionController(context).getModelsforInspections();
    }

    /**
     * Keeps the stored models named by the project's models, in the project's order. Project
     * models with no stored model are left out.
     */
    public InspectionsModelAdapter(Context context, List<ProjectModel> projectModels) {
        super(context);
        list = new ArrayList<>();
        if (projectModels != null) {
            InspectionController controller = new InspectionController(context);
            for (ProjectModel projectModel : projectModels) {
                InspectionModel model = controller.getInspectionMode(projectModel.accountInspectionModelId);
                if (model != null) {
                    list.add(model);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InspectionModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_adapter_item, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).toString());
        return convertView;
    }

    /**
     * Matches the model id ignoring case; -1 when the model is null or not listed.
     */
    public int getPosition(InspectionModel model) {
        if (model == null || model.accountInspectionModelId == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (model.accountInspectionModelId.equalsIgnoreCase(list.get(i).accountInspectionModelId)) {
                return i;
            }
        }
        return -1;
    }
}
