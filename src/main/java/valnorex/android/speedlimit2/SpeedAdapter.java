/*
 * Adapts an array of Speed values to list rows that show the number, with a red background for a
 * selected entry and white for the rest. Each row is inflated once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package valnorex.android.speedlimit2;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import valnorex.android.speedlimit2.model.Speed;

public class SpeedAdapter extends ArrayAdapter<Speed> {

  /**
   * Caches the TextView lookup so a recycled row skips findViewById.
   */
  static class ViewHolder {
    public TextView textView;
  }

  private final Activity context;
  
  
  /**
   * The same array passed to the superclass; getView indexes it directly by position.
   */
  private final Speed[] speeds;


  public SpeedAdapter(Activity context, Speed[] speeds) {
    super(context, R.layout.item_speed, speeds);
    this.context = context;
    this.speeds = speeds;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // reuse views
    View rowView = convertView;
    if (rowView == null) {
      LayoutInflater inflater = context.getLayoutInflater();
      rowView = inflater.inflate(R.layout.item_speed, null, true);
      // configure view holder
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.textView = rowView.findViewById(R.id.speedTextView);
      rowView.setTag(viewHolder);
    }

    // fill data
    ViewHolder holder = (ViewHolder) rowView.getTag();
    String s = "" + speeds[position].getSpeed();
    
    holder.textView.setText(s);
    
    // Both branches set a colour because a recycled row may still have the previous row's red
    // background.
    if(speeds[position].isSelected()) {
    	holder.textView.setBackgroundColor(Color.RED);
    }else{
		holder.textView.setBackgroundColor(Color.WHITE);
    }
    
    return rowView;
  }
}
