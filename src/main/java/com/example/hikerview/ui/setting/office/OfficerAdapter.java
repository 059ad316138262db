/*
 * Renders OfficeItem entries as settings rows in a RecyclerView, with each item whose title is
 * empty drawn as a divider line instead. getItemViewType picks the row kind from the title,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only title rows and
 * forwards their taps to the OnClickListener given to the constructor. The adapter holds the
 * caller's list reference, so changes made through getList appear after a notify call.
 */
package com.example.hikerview.ui.setting.office;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.R;
import com.example.hikerview.utils.StringUtil;

import java.util.List;

public class OfficerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<OfficeItem> list;
    private OfficerAdapter.OnClickListener clickListener;

    public OfficerAdapter(Context context, List<OfficeItem> list, OnClickListener clickListener) {
        this.context = context;
        this.list = list;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty title gives type -1 (divider) and any other title gives 1; onCreateViewHolder
        // treats -1 as the divider and every other value as a title row.
        return StringUtil.isEmpty(list.get(position).getTitle()) ? -1 : 1;
    }

    public List<OfficeItem> getList() {
        return list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == -1) {
            return new LineHolder(LayoutInflater.from(context).inflate(R.layout.item_line_card, parent, false));
        }
        return new TitleHolder(LayoutInflater.from(context).inflate(R.layout.item_setting_more, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof TitleHolder) {
            TitleHolder holder = (TitleHolder) viewHolder;
            String title = list.get(position).getTitle();
            holder.title.setText(title);
            // selected picks the right-hand icon: 0 shows an arrow, 1 a filled rect icon, and any
            // other value an outlined rect icon.
            int selected = list.get(position).getSelected();
            if (selected == 0) {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_right));
            } else if (selected == 1) {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_rect_fill2));
            } else {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_rect));
            }
            String desc = list.get(position).getDesc();
            if (desc == null) {
                desc = "";
            }
            holder.desc.setText(desc);
            // The position is read when the tap happens, not at bind time, so the item passed is
            // the one now in that row even after inserts or moves.
            holder.bg.setOnClickListener(v -> {
                clickListener.click(holder.title, list.get(holder.getBindingAdapterPosition()).getTitle(), list.get(holder.getBindingAdapterPosition()));
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnClickListener {
        void click(View view, String title, OfficeItem item);
    }

    private class TitleHolder extends RecyclerView.ViewHolder {

        View bg;
        TextView title;
        TextView desc;
        ImageView imageView;

        TitleHolder(View itemView) {
            super(itemView);
            bg = itemView.findViewById(R.id.bg);
            title = itemView.findViewById(R.id.textView);
            desc = itemView.findViewById(R.id.descView);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }


    /**
     * Divider rows carry no data, so onBindViewHolder leaves them untouched.
     */
    private class LineHolder extends RecyclerView.ViewHolder {
        LineHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
