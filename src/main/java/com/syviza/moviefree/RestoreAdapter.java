/*
 * Fills a list of restore entries, one row per id, showing the message at the same position. Each
 * row has a restore button and a delete button, both tagged with the row's id and both sharing one
 * caller-supplied listener. That listener tells the buttons apart by view and reads the id from
 * the tag.
 */
package com.syviza.moviefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class RestoreAdapter extends ArrayAdapter<String> {
    private static final String TAG = RestoreAdapter.class.getName();
    ArrayList<String> mIds;
    ArrayList<String> mMessages;
    private Context mContext;
    private View.OnClickListener callbackListener;
    public RestoreAdapter(Context context, ArrayList<String> ids, ArrayList<String> messages, View.OnClickListener listener) {
        // The adapter's count comes from ids, so messages must have at least that many entries, or
        // getView fails.
        super(context, 0, ids);
        this.mContext = context;
        this.mIds = ids;
        this.mMessages = messages;
        this.callbackListener = listener;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String id = mIds.get(position);
        String message = mMessages.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_restore, parent, false);
        }
        TextView tvHome = (TextView) convertView.findViewById(R.id.title);
        tvHome.setText(message);
        Button restore = (Button) convertView.findViewById(R.id.restore);
        // Both buttons carry the id as their tag, so the shared listener can tell which entry was
        // tapped.
        restore.setTag(id);
        restore.setOnClickListener(callbackListener);

        Button btnDelete = (Button) convertView.findViewById(R.id.delete);
        btnDelete.setTag(id);
        btnDelete.setOnClickListener(callbackListener);
        // Return the completed view to render on screen
        return convertView;
    }
}
