/*
 * Turns a list of MenuItem_Object into menu rows: getView inflates the menu_item layout, fills in
 * the name and price, and picks a highlighted background when the item is selected, so changing
 * Selected and refreshing the adapter redraws the highlight.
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

public class Menu_Adapter extends ArrayAdapter<MenuItem_Object>{

    private Context context;
    private List<MenuItem_Object> menuItem_objectList;


    /**
     * Keeps the list that was passed in, which getView indexes by position.
     */
    public Menu_Adapter(Context context, int resource,  List objects) {
        super(context, resource, objects);
        this.context = context;
        menuItem_objectList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each row's look
        // comes only from the item at position.
        View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_item, null);

        //Set the display value to the item
        TextView NameTV = v.findViewById(R.id.itemName_TV);
        TextView PriceTV = v.findViewById(R.id.itemPrice_TV);

        NameTV.setText(menuItem_objectList.get(position).getName());
        // Two decimals are always shown, so a price of 3.5 appears as RM3.50.
        PriceTV.setText("RM" +String.format("%.2f",menuItem_objectList.get(position).getPrice()));

        // Selected must be set on every item, because a null Boolean here throws
        // NullPointerException.
        if (menuItem_objectList.get(position).getSelected().equals(true)){
            v.setBackgroundResource(R.drawable.selected_menu_item);
        } else {
            v.setBackgroundResource(R.drawable.black_and_white_button);
        }

        return v;
    }
}
