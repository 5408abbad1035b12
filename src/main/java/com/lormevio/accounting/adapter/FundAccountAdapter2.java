/*
 * Feeds an expandable list of fund accounts: top-level accounts are groups, and each group's
 * sub-accounts are looked up in a map keyed by the group's position in the list. setData replaces
 * both collections together and refreshes, so the map keys must match the order of the groups
 * list. getGroupView draws a group row with its icon, name, a joined summary of its children,
 * dividers and an expand indicator, and getChildView draws one sub-account row. Both tint the icon
 * when a skin is applied.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundAccountAdapter2 extends BaseExpandableListAdapter {

    /**
     * Group order defines the keys of childrenByGroup: the group at index i pairs with key i in
     * the map.
     */
    private List<FundAccount> groups = new ArrayList<>();
    /**
     * A group with no key here counts as having no children, so getChildrenCount returns 0 and
     * getChild returns null for it.
     */
    private Map<Integer, List<FundAccount>> childrenByGroup = new HashMap<>();
    private final Context context;

    public FundAccountAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Clears before copying so repeated calls replace rather than append; the child lists stored
     * in the map are the same list objects the caller passed in.
     */
    public void setData(List<FundAccount> groups, Map<Integer, List<FundAccount>> children) {
        this.groups.clear();
        this.childrenByGroup.clear();

        this.groups.addAll(groups);
        this.childrenByGroup.putAll(children);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy, so a caller that edits it must call
     * notifyDataSetChanged itself.
     */
    public List<FundAccount> getGroups() {
        return groups;
    }

    /**
     * Also live: edits to this map change what the views read on their next bind.
     */
    public Map<Integer, List<FundAccount>> getChildrenByGroup() {
        return childrenByGroup;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<FundAccount> children = childrenByGroup.get(groupPosition);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<FundAccount> children = childrenByGroup.get(groupPosition);
        return children == null ? null : children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are derived from positions, e.g. group 2, child 3 gives 2*100+3+1 = 204; with
        // hasStableIds false they are not expected to survive data changes.
        return groupPosition * 100 + childPosition + 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_top_parent_fund, parent, false);
        }
        FundAccount group = groups.get(groupPosition);
        JZImageView fundIcon = (JZImageView) convertView.findViewById(R.id.fund_ic);
        TextView fundName = (TextView) convertView.findViewById(R.id.fund_name);
        TextView tvChildren = (TextView) convertView.findViewById(R.id.tv_children);
        ImageView indicatorView = (ImageView) convertView.findViewById(R.id.indicator);

        View bottomDiv = convertView.findViewById(R.id.bottom_div);
        View topDiv = convertView.findViewById(R.id.top_div);

        String icon = group.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(icon).tintColor(AppUtils.getThemeColor(context, R.color.skin_color_text_second)));
        } else {
            fundIcon.setImageName(icon);
        }
        fundName.setText(group.getAccountName());
        // Default dividers: the bottom one is hidden on the last group, and the top one shows only
        // on the first group.
        bottomDiv.setVisibility(groupPosition == getGroupCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        topDiv.setVisibility(groupPosition != 0 ? View.INVISIBLE : View.VISIBLE);
        // When expanded, the bottom divider is hidden so the first child row follows directly;
        // when collapsed it comes back except on the last group, overriding the default set above.
        if (isExpanded) {
            bottomDiv.setVisibility(View.INVISIBLE);
            indicatorView.setImageResource(R.drawable.ic_triangle_up);
        } else {
            if (groupPosition != getGroupCount()-1 ){
                bottomDiv.setVisibility(View.VISIBLE);
            }
            indicatorView.setImageResource(R.drawable.ic_triangle_down);
        }

        List<FundAccount> children = childrenByGroup.get(groupPosition);
        // The indicator and the summary line show only for groups that have children.
        if (children != null && children.size() > 0) {
            tvChildren.setVisibility(View.VISIBLE);
            StringBuilder stringBuilder = new StringBuilder();
            for (FundAccount childrenFund : children) {
                stringBuilder.append(childrenFund.getAccountName() + "、");
            }
            // Drops the trailing separator, e.g. children A and B build "A、B、", which becomes
            // "A、B"; the size check above keeps the builder non-empty here.
            tvChildren.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            tvChildren.setVisibility(View.GONE);
            indicatorView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_secondary_parent_fund, parent, false);
        }
        JZImageView fundIcon = (JZImageView) convertView.findViewById(R.id.fund_ic);
        TextView fundName = (TextView) convertView.findViewById(R.id.fund_name);
        List<FundAccount> childrenFund = childrenByGroup.get(groupPosition);
        FundAccount child = childrenFund.get(childPosition);
        String icon = child.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(icon).tintColor(AppUtils.getThemeColor(context, R.color.skin_color_text_second)));
        } else {
            fundIcon.setImageName(icon);
        }
        fundName.setText(child.getAccountName());
        View bottomDiv = convertView.findViewById(R.id.bottom_div);
        // Hides the divider under the last child of the group, e.g. with 3 children only position
        // 2 has none.
        bottomDiv.setVisibility(childPosition == childrenFund.size() - 1 ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
