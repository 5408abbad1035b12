/*
 * Shows a bottom list of expense projects to pick from, with an extra last row that opens the
 * screen for adding a project. The adapter always has one more row than there are projects.
 * Tapping a project row marks it and hands it to ProjectSelectListener, and the dialog is
 * dismissed when a listener is set. Tapping the last row only starts the add screen. setProjects
 * copies the list into both the dialog and the adapter, restores a selection by matching pid, and
 * then resizes the list area. The height is clamped to a dimension resource after each layout
 * pass.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.expense.AddProjectActivity;
import com.lormevio.accounting.jz.expense.EPManageActivity;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class ExpenseProjectDialog extends BottomDialog implements View.OnClickListener {

    private ProjectAdapter adapter;
    private View rootView;
    private int maxHeight;
    /**
     * Copy of the last list passed to setProjects, kept apart from the adapter's own copy.
     */
    private List<ExpenseProject> projects = new ArrayList<>();

    private ProjectSelectListener listener;

    public ExpenseProjectDialog(Context context, ProjectSelectListener listener) {
        super(context);
        setContentView(R.layout.dialog_expense_pj);
        this.listener = listener;
        setupViews(context);
    }

    private void setupViews(Context context) {
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        rootView = findViewById(R.id.rootview);
        RecyclerView rv_project = (RecyclerView) findViewById(R.id.rv_project);
        rv_project.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ProjectAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        rv_project.setAdapter(adapter);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.ll_edit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (listener != null) {
                    // Cancel reports no project and clears the check mark, so the dialog starts
                    // unselected when it is shown again.
                    listener.onProjectSelected(null);
                }
                adapter.setSelected(-1);
                dismiss();
                break;
            case R.id.ll_edit:
                EventTracker.onEvent(getContext(), "project_manager", "添加报销-项目管理");
                // Opens project management without dismissing this dialog.
                getContext().startActivity(new Intent(getContext(), EPManageActivity.class));
                break;
        }
    }

    /**
     * Returns null rather than an empty list when no projects have been set.
     */
    public List<ExpenseProject> getProjects() {
        if (projects.size() == 0) {
            return null;
        }
        return projects;
    }

    public void setProjects(List<ExpenseProject> items, ExpenseProject prj) {
        projects.clear();
        projects.addAll(items);
        // Items must reach the adapter before selectProject runs, because matching is done against
        // the adapter's rows.
        adapter.setItems(items);
        selectProject(prj);
        updateHeight();
    }

    /**
     * Looks for the project whose pid matches prj's pid using TextUtils.equals, so two null pids
     * also match. Every outcome, found or not, also goes through selectItem, which passes the
     * result or null to the listener. Returns true only on a match.
     */
    public boolean selectProject(ExpenseProject prj) {
        if (prj == null) {
            adapter.setSelected(-1);
            selectItem(-1);
            return false;
        }

        List<ExpenseProject> items = adapter.getItems();
        if (items == null || items.size() == 0) {
            adapter.setSelected(-1);
            selectItem(-1);
            return false;
        }

        // The bound getItemCount() - 1 equals the number of projects, so the add row is never
        // compared; e.g. with three projects, i runs from 0 to 2.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            ExpenseProject it = items.get(i);
            if (TextUtils.equals(prj.getPid(), it.getPid())) {
                adapter.setSelected(i);
                selectItem(i);
                return true;
            }
        }
        adapter.setSelected(-1);
        selectItem(-1);
        return false;
    }

    /**
     * The add row index is never below 0, so -1 never opens the add screen. It falls through to
     * clearing the selection and reporting null.
     */
    private void selectItem(int pos) {
        // the last row is the "add project" entry
        if (pos == adapter.getItemCount() - 1) {
            getContext().startActivity(new Intent(getContext(), AddProjectActivity.class));
        } else {
            adapter.setSelected(pos);
            ExpenseProject project = adapter.getSelected();
            if (listener != null) {
                listener.onProjectSelected(project);
                // The dialog closes only when a listener is set.
                dismiss();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        updateHeight();
    }

    /**
     * Posted so the height is read after the pending layout. A view taller than maxHeight is
     * clamped to maxHeight, one exactly at maxHeight keeps its params, and a shorter one goes back
     * to wrap_content so the dialog can shrink.
     */
    private void updateHeight() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = rootView.getLayoutParams();
                if (rootView.getHeight() > maxHeight) {
                    params.height = maxHeight;
                } else if (rootView.getHeight() == maxHeight) {
                    return;
                } else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                rootView.setLayoutParams(params);
            }
        });
    }

    /**
     * Rows 0 to items.size() - 1 show projects and row items.size() is the add row; selectedPos of
     * -1 means nothing is checked.
     */
    private static class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {

        static class ProjectViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView checkIcon;
            ImageView icon;
            View divider;
            TextView dateText;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                divider = itemView.findViewById(R.id.bottom_div);
                dateText = (TextView) itemView.findViewById(R.id.date_p);
            }
        }

        private final Context context;
        private List<ExpenseProject> items = new ArrayList<>();
        private final AdapterView.OnItemClickListener itemClickListener;
        private int selectedPos = -1;

        /**
         * Skin colors are read once when the adapter is built, and the final fields keep those
         * values afterwards.
         */
        private final int primaryColor = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
        private final int secondaryColor = SkinManager.getInstance().getResources().getColor("skin_color_text_second");

        public ProjectAdapter(Context context, AdapterView.OnItemClickListener l) {
            itemClickListener = l;
            this.context = context;
        }

        public void setSelected(int pos) {
            this.selectedPos = pos;
            notifyDataSetChanged();
        }

        public ExpenseProject getSelected() {
            // Any out-of-range position, including -1 and the add row index, gives null.
            if (selectedPos >= 0 && selectedPos < items.size()) {
                return items.get(selectedPos);
            }
            return null;
        }

        public void setItems(List<ExpenseProject> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        public List<ExpenseProject> getItems() {
            return items;
        }

        @Override
        public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_expense_item, parent, false);
            final ProjectViewHolder holder = new ProjectViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at click time rather than captured when the holder
                        // is created, because holders are reused across positions. The AdapterView
                        // argument is null.
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ProjectViewHolder holder, int position) {
            final int count = items.size();
            // This is the add row. Date and divider are hidden, the text uses the secondary color,
            // and the check icon is INVISIBLE rather than GONE, so it still takes up space.
            if (position == count) {
                holder.dateText.setVisibility(View.GONE);
                holder.nameText.setText("添加项目");
                holder.divider.setVisibility(View.GONE);
                holder.nameText.setTextColor(secondaryColor);
                holder.checkIcon.setVisibility(View.INVISIBLE);
                holder.icon.setImageResource(R.drawable.ic_add);
            } else {
                holder.icon.setImageResource(R.drawable.ft_baoxiao);
                ExpenseProject exp = items.get(position);
                holder.nameText.setText(exp.getpName());
                holder.nameText.setTextColor(primaryColor);
                // Only the row at selectedPos shows the check.
                holder.checkIcon.setVisibility(position == selectedPos ? View.VISIBLE : View.GONE);
                holder.divider.setVisibility(View.VISIBLE);

                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(DateUtils.formatDate(exp.getpDate()) + "立项");
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for adding a project, so the count is 1 even with no projects.
            return items.size() + 1;
        }
    }

    /**
     * Receives the chosen project, or null on cancel or when no pid matched.
     */
    public interface ProjectSelectListener {
        void onProjectSelected(ExpenseProject project);
    }

}
