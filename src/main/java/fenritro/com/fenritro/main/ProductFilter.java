/*
 * Filter screen with three tabs, brand, drug and drug type, each backed by a list of
 * IDNameSelectedModel items built in onCreate. Picking a tab highlights its label and rebuilds the
 * checkbox column from that list. Checking or unchecking a box updates the item's selected flag
 * and list_filter_name, and renderFilter then redraws one chip per selected name. Clicking a chip
 * removes its name and unchecks every stored box with that text. Every rebuild appends to
 * list_checkbox and list_filter_view, and neither is cleared, so both also keep views from earlier
 * builds.
 */
package fenritro.com.fenritro.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.model.IDNameSelectedModel;

public class ProductFilter extends AppCompatActivity {
    TextView tvbrand, tvdrug, tvdrugtype, tvapply, tvclearall;
    ImageButton ibclose;
    LinearLayout ll_filter_cat, lladdtext;
    private String TAG = ProductFilter.class.getSimpleName();
    List<CheckBox> list_checkbox = new ArrayList<>();
    List<View> list_filter_view = new ArrayList<>();
    List<IDNameSelectedModel> list_brand = new ArrayList<>();
    List<IDNameSelectedModel> list_drug = new ArrayList<>();
    List<IDNameSelectedModel> list_drug_type = new ArrayList<>();
    /**
     * Chip names in the order they were checked. Boxes and chips are matched by text, so names
     * must differ across the three lists, as Brand1, Drug1 and Drug Type1 do.
     */
    List<String> list_filter_name = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        tvbrand = (TextView) findViewById(R.id.tvbrand);
        tvdrug = (TextView) findViewById(R.id.tvdrug);
        tvdrugtype = (TextView) findViewById(R.id.tvdrugtype);
        tvapply = (TextView) findViewById(R.id.tvapply);
        tvclearall = (TextView) findViewById(R.id.tvclearall);
        ibclose = (ImageButton) findViewById(R.id.ibclose);
        ll_filter_cat = (LinearLayout) findViewById(R.id.ll_filter_cat);
        lladdtext = (LinearLayout) findViewById(R.id.lladdtext);

        //set brand data//
        for (int i = 0; i < 5; i++)
            list_brand.add(new IDNameSelectedModel("" + i, "Brand" + i, false));

        //set drugdata//
        for (int i = 0; i < 6; i++)
            list_drug.add(new IDNameSelectedModel("" + i, "Drug" + i, false));

        //set drug type data//
        for (int i = 0; i < 4; i++)
            list_drug_type.add(new IDNameSelectedModel("" + i, "Drug Type" + i, false));

        // The lists hold 5 brands (ids 0 to 4, names Brand0 to Brand4), 6 drugs and 4 drug types,
        // all unselected; ids repeat across lists but names do not. The brand tab is shown first.
        selectbrand();

        ibclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears a flag on MainActivity before closing the screen.
                MainActivity.fromdetailfull = false;
                finish();
            }
        });

        tvbrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectbrand();
            }
        });

        tvdrug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectdrug();
            }
        });

        tvdrugtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectdrugtype();
            }
        });

        tvapply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvclearall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Rebuilds the column for drug types; selectdrug and selectbrand do the same for their lists.
     * Each box takes its checked state from the model before its listener is set, so restoring a
     * checked box does not add its name to list_filter_name again.
     */
    private void selectdrugtype() {
        tvbrand.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tvdrug.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tvdrugtype.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey));
        // Only the visible column is cleared; boxes from earlier builds stay in list_checkbox,
        // where chip clicks can still uncheck them.
        ll_filter_cat.removeAllViews();
        for (int i = 0; i < list_drug_type.size(); i++) {
            IDNameSelectedModel drugType = list_drug_type.get(i);
            final CheckBox checkBox = new CheckBox(this);
            checkBox.setText(drugType.name);
            list_checkbox.add(checkBox);
            list_checkbox.get(list_checkbox.size() - 1).setChecked(drugType.selected);

            // Captured so the listener updates the model entry this box was built from.
            final int finalI = i;
            list_checkbox.get(list_checkbox.size() - 1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking adds the box's chip, unchecking removes it.
                    if (isChecked) list_filter_name.add(checkBox.getText().toString());
                    else list_filter_name.remove(checkBox.getText().toString());
                    list_drug_type.get(finalI).selected = isChecked;
                    renderFilter();
                }

            });
            ll_filter_cat.addView(list_checkbox.get(list_checkbox.size() - 1));
        }
        // Redraws the chips so the row matches list_filter_name after the switch.
        renderFilter();
    }

    /**
     * Same steps as selectdrugtype, for list_drug, with the drug label highlighted.
     */
    private void selectdrug() {
        tvbrand.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tvdrug.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey));
        tvdrugtype.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        ll_filter_cat.removeAllViews();
        for (int i = 0; i < list_drug.size(); i++) {
            IDNameSelectedModel drug = list_drug.get(i);
            final CheckBox checkBox = new CheckBox(this);
            checkBox.setText(drug.name);
            list_checkbox.add(checkBox);
            list_checkbox.get(list_checkbox.size() - 1).setChecked(drug.selected);
            final int finalI = i;
            list_checkbox.get(list_checkbox.size() - 1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    list_drug.get(finalI).selected = isChecked;
                    // remove with a String argument drops the first equal name, unlike the index
                    // removal in a chip's click handler.
                    if (isChecked) list_filter_name.add(checkBox.getText().toString());
                    else list_filter_name.remove(checkBox.getText().toString());
                    renderFilter();
                }

            });
            ll_filter_cat.addView(list_checkbox.get(list_checkbox.size() - 1));
        }
        renderFilter();
    }

    /**
     * Same steps as selectdrugtype, for list_brand, with the brand label highlighted; onCreate
     * calls this first.
     */
    private void selectbrand() {
        tvbrand.setBackgroundColor(ContextCompat.getColor(this, R.color.light_grey));
        tvdrug.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        tvdrugtype.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        ll_filter_cat.removeAllViews();
        for (int i = 0; i < list_brand.size(); i++) {
            IDNameSelectedModel brand = list_brand.get(i);
            final CheckBox checkBox = new CheckBox(this);
            checkBox.setText(brand.name);
            list_checkbox.add(checkBox);
            list_checkbox.get(list_checkbox.size() - 1).setChecked(brand.selected);
            final int finalI = i;
            list_checkbox.get(list_checkbox.size() - 1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    list_brand.get(finalI).selected = isChecked;
                    if (isChecked) list_filter_name.add(checkBox.getText().toString());
                    else list_filter_name.remove(checkBox.getText().toString());
                    renderFilter();
                }

            });
            ll_filter_cat.addView(list_checkbox.get(list_checkbox.size() - 1));
        }
        renderFilter();
    }

    /**
     * Clears the chip row and rebuilds it from list_filter_name on every call. Tab switches, every
     * checkbox change and every chip click all call it, and a chip click also triggers it through
     * the listeners it fires.
     */
    private void renderFilter() {
        lladdtext.removeAllViews();

        Log.d(TAG, "list_filter_name: " + list_filter_name);


        for (int i = 0; i < list_filter_name.size(); i++) {
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and added to lladdtext further down.
            View v = vi.inflate(R.layout.item_filter_textview, null, false);
            TextView t = (TextView) v.findViewById(R.id.tvfiltername);
            t.setText(list_filter_name.get(i));
            list_filter_view.add(v);
            // Removing a chip re-renders the row, so each chip's captured index matches its
            // position again. It unchecks the chip's boxes, whose listeners clear its selected flag.
            final int finalI = i;
            list_filter_view.get(list_filter_view.size() - 1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView t = (TextView) view.findViewById(R.id.tvfiltername);
                    Toast.makeText(ProductFilter.this, "clicked " + t.getText(), Toast.LENGTH_SHORT).show();
                    // Removes by index, so with names [Brand1, Drug2] clicking the second chip
                    // (finalI 1) leaves [Brand1]. The listeners of the unchecked boxes then try to
                    // remove Drug2 by text and find nothing.
                    list_filter_name.remove(finalI);
                    for (CheckBox box : list_checkbox)
                        if (box.getText().toString().equals(t.getText().toString())) box.setChecked(false);
                    // Redraws after the unchecks, although each listener that fired has already
                    // redrawn once.
                    renderFilter();
                }
            });
            lladdtext.addView(list_filter_view.get(list_filter_view.size() - 1));
        }

    }
}
