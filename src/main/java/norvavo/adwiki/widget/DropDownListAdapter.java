/*
 * Shows a drop-down list whose rows pair a label with an icon, both taken from a LinkedHashMap
 * that maps label text to a drawable resource id.
 */
package norvavo.adwiki.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import norvavo.adwiki.R;

public class DropDownListAdapter extends ArrayAdapter<String>{

    private final Context context;
    private final LinkedHashMap listItemMap;
    private int cusLayout = R.layout.dropdown_list_layout;
    private int biggestWidth = 0;
    private String[] mapkey;
    private PopUpWindowCustomized popUpWindow = null;

    public DropDownListAdapter(Context _context, int _cusLayout, LinkedHashMap _listItemMap, String[] _key){
        super(_context, _cusLayout, _key);
        this.context = _context;
        this.listItemMap = _listItemMap;
        this.cusLayout = _cusLayout;

        // Keys are copied out in the map's insertion order, so row order follows the order in
        // which entries were put in.
        mapkey = (String[]) listItemMap.keySet().toArray(new String[_listItemMap.size()]);
    }

    public DropDownListAdapter(Context _context, LinkedHashMap _listItemMap, String[] _key){
        super(_context, R.layout.dropdown_list_layout, _key);
        this.context = _context;
        this.listItemMap = _listItemMap;

        mapkey = (String[]) listItemMap.keySet().toArray(new String[_listItemMap.size()]);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a fresh row and ignores convertView; the layout must contain views
        // with the ids label and icon.
        View rowView = inflater.inflate(cusLayout, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        textView.setText(mapkey[position]);
        // The row count comes from the key array passed to the superclass, but labels and icons
        // index the map's keys. So that array must not be longer than the map, and every map value
        // must be a non-null Integer.
        imageView.setImageResource((Integer)listItemMap.get(mapkey[position]));

        return rowView;
    }
}
