/*
 * Backs a RecyclerView with two lists. items holds everything given, and shown holds what the rows
 * display and what positions index. Replacing or adding items resets shown to all items and
 * refreshes the rows, which drops any active filter. The filter builds a new list from a snapshot
 * of items and swaps it into shown when the results are published.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list of items, each shown in one row of getLayoutResId(), that can be filtered by the text its
 * TextMapper gives for each item. getItems() is the whole list; the rows show the filtered part.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter.ViewHolder> implements Filterable {

    public interface TextMapper<T> {
        String apply(T item);
    }

    private final ArrayList<T> items = new ArrayList<>();
    /**
     * Replaced rather than changed in place, both by every reset and by publishResults.
     */
    private ArrayList<T> shown = new ArrayList<>();
    private TextMapper<T> textMapper;
    /**
     * Set when the first row view is created, so getContext() is null before that.
     */
    private Context context;

    public abstract int getLayoutResId();

    public abstract void bindView(View itemView, T item, int position);

    public Context getContext() {
        return context;
    }

    public void setTextMapper(TextMapper<T> textMapper) {
        this.textMapper = textMapper;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    /** The item shown at this row. */
    public T getItem(int position) {
        return shown.get(position);
    }

    public void setItems(List<T> list) {
        // The copy lets a caller pass getItems() itself. Without it, items.clear() would empty the
        // argument before addItems reads it.
        ArrayList<T> copy = new ArrayList<>(list);
        items.clear();
        addItems(copy);
    }

    /**
     * Appends to the end. With 3 items and 2 added, getItemCount() becomes 5, even if a filter
     * showed only 1 before.
     */
    public void addItems(List<T> list) {
        items.addAll(list);
        shown = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /** Shows this list, in place of what was shown. */
    public void addAll(List<T> list) {
        setItems(list);
    }

    public void clearItems() {
        items.clear();
        shown = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void clear() {
        clearItems();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context).inflate(getLayoutResId(), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindView(holder.itemView, shown.get(position), position);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint acts as an empty one. Trimming and English lowercasing make "
                // Ab " match the text "CAB-12".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ENGLISH);
                ArrayList<T> result = new ArrayList<>();
                // performFiltering runs on the Filter's worker thread, so it reads a snapshot of
                // items.
                for (T item : new ArrayList<>(items)) {
                    // Without a TextMapper, the item's toString() is matched. A null mapped text
                    // matches only the empty query.
                    String text = textMapper == null ? String.valueOf(item) : textMapper.apply(item);
                    if (query.isEmpty() || (text != null && text.toLowerCase(Locale.ENGLISH).contains(query))) {
                        result.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // shown becomes the result list itself, so a later setItems or addItems replaces
                // it.
                shown = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
