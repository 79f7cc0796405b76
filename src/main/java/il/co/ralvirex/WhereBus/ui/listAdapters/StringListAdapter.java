/*
 * Shows strings, one per li_stop_simple row, from the list given to the constructor; the adapter
 * holds that same list object rather than a copy.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;

import java.util.ArrayList;

class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.SimpleStringViewHolder>
{
    private ArrayList<String> stringList;

    public class SimpleStringViewHolder extends RecyclerView.ViewHolder {
        public TextView stopsName;

        public SimpleStringViewHolder(View itemView) {
            super(itemView);
            stopsName = (TextView) itemView.findViewById(R.id.li_stop_simple_text);
        }

    }
    public StringListAdapter(ArrayList<String> stringList) {
        this.stringList = stringList;
    }

    @Override
    public SimpleStringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View stopItemView = inflater.inflate(R.layout.li_stop_simple, parent, false);

        SimpleStringViewHolder viewHolder = new SimpleStringViewHolder(stopItemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SimpleStringViewHolder holder, int position) {
        // A null list, or a row whose text view was not found, binds nothing.
        if(stringList != null && holder != null && holder.stopsName != null)
            holder.stopsName.setText(stringList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are requested until refreshList supplies one.
        return stringList == null ? 0 : stringList.size();
    }

    public void refreshList(ArrayList<String> stops)
    {
        // Adopts stops only when no list is held yet; once a list is set, later calls change
        // nothing. Changes made to the held list are not announced by this adapter.
        if(stringList == null)
        {
            stringList = stops;
            notifyDataSetChanged();
        }
    }

}
