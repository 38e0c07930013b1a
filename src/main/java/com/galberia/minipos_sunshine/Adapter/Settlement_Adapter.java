/*
 * Lists settlement records using the same ordered_item row layout as ordered items. Each record's
 * document number goes in the name field, and its amount goes in the price field with an RM prefix
 * and two decimals.
 */
package com.galberia.minipos_sunshine.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberia.minipos_sunshine.Object.Settlement_Object;
import com.galberia.minipos_sunshine.R;

import java.util.List;

public class Settlement_Adapter extends ArrayAdapter<Settlement_Object>{

    private Context context;
    private List<Settlement_Object> settlement_objectList;

    public Settlement_Adapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.context = context;
        settlement_objectList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row per call, so rows never keep state from a recycled view.
        View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ordered_item, null);

        //Set the display value to the item
        TextView NameTV = v.findViewById(R.id.orderedName_TV);
        TextView PriceTV = v.findViewById(R.id.orderedPrice_TV);

        // The document number fills the text view that other lists use for item names.
        NameTV.setText(settlement_objectList.get(position).getDoc_Num());
        // An amount of 45.5 is shown as RM45.50.
        PriceTV.setText("RM" + String.format("%.2f", settlement_objectList.get(position).getPrice()));

        return v;
    }
}
