/*
 * Shows a replay section name from a RecordHeaderModel in the replay_module_name view. A null
 * model leaves the previous text in place, so a recycled header keeps its old title.
 */
package media.itsme.common.viewHolder;

import android.view.View;
import android.widget.TextView;

import media.itsme.common.AppResources.IdRes;
import media.itsme.common.model.RecordHeaderModel;
import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class RecordHeaderViewHolder extends SimpleRecyclerViewHolder {
    private TextView nameText;


    public RecordHeaderViewHolder(View itemView) {
        super(itemView);
        nameText = (TextView)itemView.findViewById(IdRes.replay_module_name);
    }

    @Override
    public void updateFromModel(Object model) {
        RecordHeaderModel recordHeaderModel = (RecordHeaderModel) model;
        if (recordHeaderModel != null) {
            nameText.setText(((RecordHeaderModel) model).mRecordModuleName);
        }
    }
}
