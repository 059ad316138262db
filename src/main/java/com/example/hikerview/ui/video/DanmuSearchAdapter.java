/*
 * Shows danmu search results as one-line rows of Android's simple_list_item_1 layout and reports a
 * tap with the row's position. The adapter reads the caller's list directly, so changes to that
 * list appear only after the caller notifies the adapter.
 */
package com.example.hikerview.ui.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hikerview.ui.video.model.DanmuSearchResult;

import java.util.List;

public class DanmuSearchAdapter extends RecyclerView.Adapter<DanmuSearchAdapter.Holder> {
    private final Context context;
    private final List<DanmuSearchResult> list;
    private final OnItemClickListener listener;

    public DanmuSearchAdapter(Context context, List<DanmuSearchResult> list, OnItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.title.setText(list.get(position).getTitle());
        // The position is read when the click happens, not when the row is bound, so it stays
        // right after items move. It can be RecyclerView.NO_POSITION (-1) while the row is being
        // removed.
        holder.itemView.setOnClickListener(v -> listener.onClick(v, holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            // text1 is the single TextView in simple_list_item_1.
            title = itemView.findViewById(android.R.id.text1);
        }
    }
}
