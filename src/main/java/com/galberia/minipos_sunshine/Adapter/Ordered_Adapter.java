/*
 * Shows ordered items as name and price rows using the ordered_item layout. Each item's price type
 * decides which of its two prices is displayed.
 */
package com.galberia.minipos_sunshine.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberia.minipos_sunshine.Object.MenuItem_Object;
import com.galberia.minipos_sunshine.R;

import java.util.List;

public class Ordered_Adapter extends ArrayAdapter<MenuItem_Object> {

    private Context context;
    private List<MenuItem_Object> menuItem_objectList;

    public Ordered_Adapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.context = context;
        menuItem_objectList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so nothing carries over from a recycled view.
        View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ordered_item, null);

        //Set the display value to the item
        TextView NameTV = v.findViewById(R.id.orderedName_TV);
        TextView PriceTV = v.findViewById(R.id.orderedPrice_TV);

        NameTV.setText(menuItem_objectList.get(position).getName());
        // PriceType "s" shows the fixed Price, and any other value shows OpenPrice. A null
        // PriceType throws NullPointerException, so every ordered item needs it set.
        if (menuItem_objectList.get(position).getPriceType().equals("s")){
            // Formats to two decimals, so 12.0 becomes RM12.00.
            PriceTV.setText("RM" +String.format("%.2f",menuItem_objectList.get(position).getPrice()));
        } else {
            // Items whose type is not "s" need OpenPrice set, because that is the value displayed
            // for them.
            PriceTV.setText("RM" +String.format("%.2f",menuItem_objectList.get(position).getOpenPrice()));
        }


        return v;
    }
}
