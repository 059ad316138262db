/*
 * A RecyclerView adapter that shows each MediaItem in the platform's two-line list row, with the
 * title above the size. It hands clicks and long clicks to one OnItemClickListener along with the
 * row's current position. The list is held by reference, so changes made through getList show only
 * after the caller notifies the adapter.
 */
package com.example.hikerview.ui.setting.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.Holder> {
    private final Context context;
    private final List<MediaItem> list;
    private OnItemClickListener onItemClickListener;

    public MediaListAdapter(Context context, List<MediaItem> list) {
        this.context = context;
        this.list = list;
    }

    public List<MediaItem> getList() {
        return list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaItem item = list.get(position);
        // The "b2" row leads back to the root listing.
        boolean back = "b2".equals(item.getTitle());
        holder.title.setText(back ? "返回上一级" : item.getTitle());
        holder.size.setText(back ? ".." : item.getSize());
        // The position is read at click time, so it stays right after rows move, and it is -1
        // while the row is being removed. The listener must be set before any row is clicked.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onClick(v, holder.getBindingAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            onItemClickListener.onLongClick(v, holder.getBindingAdapterPosition());
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Holds the two text views of simple_list_item_2, found once per row.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView size;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            size = itemView.findViewById(android.R.id.text2);
        }
    }
}
