package valnorex.android.speedlimit2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.Set;

import valnorex.android.speedlimit2.Constants;
import valnorex.android.speedlimit2.R;

public class CallListRecycleAdapter extends RecyclerView.Adapter<CallListRecycleAdapter.ViewHolder> {

    private static final String TAG = "CustomAdapter";
    // Bluetooth device names shown in the list
    String[] mDataSet;
    Context context;
    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
  public class ViewHolder extends RecyclerView.ViewHolder {
      protected CheckBox checkBox;
     public ViewHolder(View v) {
        super(v);
        // Define click listener for the ViewHolder's View.
        v.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // getAdapterPosition() returns -1 while the item has no position; selectElement
                // ignores that.
                selectElement(getAdapterPosition());
              }
        });
        checkBox = v.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences preferences = context.getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
            // A copy: a set changed in place and put back equals the stored one and is not written.
            Set<String> stringSet = new HashSet<String>(preferences.getStringSet(Constants.BLUETOOTH_STARTED, new HashSet<String>()));
            if(isChecked) {
              // The checkbox text, a device name, is the key stored in "BLUETOOTH_STARTED".
              stringSet.add(buttonView.getText().toString());
            } else {
              stringSet.remove(buttonView.getText().toString());
            }
            preferences.edit().putStringSet(Constants.BLUETOOTH_STARTED, stringSet).commit();
          }
        });
     }

  }
    int lastSelected = -1;

  void selectElement(int position) {
    if (position > -1 && mDataSet.length > 0) {
    }
  }

  // Provide a suitable constructor (depends on the kind of dataset)
  public CallListRecycleAdapter(String[] dataSet, Context context) {
        mDataSet = dataSet;
        this.context = context;
   }

    /**
     * Only swaps the array; the caller must call notifyDataSetChanged() for the list to redraw.
     */
    public void update(String[] dataSet) {
        mDataSet = dataSet;
    }

    // Create new views (invoked by the layout manager)
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    // Create a new view.
	View v = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.item_bluetooth_name, viewGroup, false);

    return new ViewHolder(v);
   }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(ViewHolder viewHolder, final int position) {
      Log.d(TAG, "Element " + position + " set.");

    String name = mDataSet[position];
      viewHolder.checkBox.setText(name);
    SharedPreferences preferences = context.getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
    Set<String> startedBluetooth = preferences.getStringSet(Constants.BLUETOOTH_STARTED, new HashSet<String>());
    // The text is set first because setChecked fires the listener, which uses the checkbox text as
    // the saved key; a state change here rewrites the saved set.
    viewHolder.checkBox.setChecked(startedBluetooth.contains(name));
  }

    // Return the size of your mDataSet (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // mDataSet must not be null; an empty array gives an empty list.
        return mDataSet.length;
    }
}
