/*
 * Builds a row of buttons, one per id and label pair, plus an optional leading button with id -1,
 * and tracks which one is selected. setValues rebuilds all the buttons and a map from id to
 * button. A tap, or setSelectedValue, stores the id and label and recolors every button so that
 * only the matching one looks selected; a tap then also forwards to the caller's listener. Colors
 * are read from the FilterBar style once, at construction. Horizontal scrolling must be configured
 * before setValues, because the layout is chosen while the buttons are built.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBar extends LinearLayout {

    View.OnClickListener filterClick;
    /**
     * Maps each button's id to the button. It is replaced by a new map on every setValues and is
     * used to restyle buttons and look them up by id.
     */
    HashMap<Long, Button> buttonCache;
    /**
     * Each pair's first element must be a Long id and its second a String label; any other types
     * fail the casts in createFilter.
     */
    List<Pair> values;

    /**
     * -1 matches the optional all button, so that button appears selected by default once it is
     * added.
     */
    private long filterId = -1L;
    private String filterValue = "Vše";
    private boolean addAllValue = false;
    private boolean enableHorizontalScroll = false;
    private int screenWidth;

    private int selectedTextColor;
    private int unselectedTextColor;
    private int unselectedColor;
    private int selectedColor;

    public FilterBar(Context context) {
        super(context);
        loadStyle();
    }

    /**
     * Reads four colors from the FilterBar style by styleable index, falling back to color
     * resources when the style leaves one unset: index 0 is the selected background, 1 the
     * selected text, 2 the unselected background and 3 the unselected text.
     */
    private void loadStyle() {
        TypedArray ta = getContext().obtainStyledAttributes(R.style.FilterBar, R.styleable.FilterBar);

        selectedTextColor = ta.getColor(1, getContext().getResources().getColor(R.color.text_light));
        unselectedTextColor = ta.getColor(3, getContext().getResources().getColor(R.color.white));
        selectedColor = ta.getColor(0, getContext().getResources().getColor(R.color.filterbar_button_selected_light));
        unselectedColor = ta.getColor(2, getContext().getResources().getColor(R.color.filterbar_button_unselected_light));

        ta.recycle();
    }

    /**
     * Both overloads drop the previous buttons and rebuild from scratch. The selected id survives,
     * so a rebuilt bar highlights it again if that id is still present.
     */
    public void setValues(List<Pair> values, View.OnClickListener filterClick) {
        this.filterClick = filterClick;
        this.values = values;
        this.addAllValue = false;
        this.buttonCache = new HashMap<>();
        createFilter();
    }

    public void setValues(List<Pair> values, boolean addAllValue, View.OnClickListener filterClick) {
        this.filterClick = filterClick;
        this.values = values;
        this.addAllValue = addAllValue;
        this.buttonCache = new HashMap<>();
        createFilter();
    }

    /**
     * The id is stored even when no button has it; in that case nothing is restyled now, and no
     * button matches on the next rebuild. Because values is checked first, a null buttonCache is
     * never read before the first setValues.
     */
    public void setSelectedValue(long filterId) {
        this.filterId = filterId;
        if (values != null && buttonCache.get(filterId) != null) {
            this.filterValue = buttonCache.get(filterId).getText().toString();
            changeFilterViews();
        }
    }

    private void createFilter() {
        this.removeAllViews();
        this.buttonCache.clear();

        LinearLayout horizontalContainerChild = null;
        LinearLayout.LayoutParams buttonLayout = null;
        // Without scrolling, the buttons share the space through weight 1. With scrolling, they go
        // into a horizontal LinearLayout inside a HorizontalScrollView and keep their own width.
        if (!isEnableHorizontalScroll()) {
            buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayout.weight = 1f;
        } else {
            HorizontalScrollView horizontalContainer = new HorizontalScrollView(getContext());
            horizontalContainer.setBackgroundColor(Color.TRANSPARENT);
            horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            horizontalContainerChild = new LinearLayout(getContext());
            horizontalContainerChild.setOrientation(LinearLayout.HORIZONTAL);
            horizontalContainer.addView(horizontalContainerChild);
            this.addView(horizontalContainer);
            buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A single LayoutParams object, with 4 dp side margins and 8 dp top and bottom margins, is
        // shared by every button.
        buttonLayout.setMargins(Tools.convertDpToPx(getContext(),4),Tools.convertDpToPx(getContext(),8),Tools.convertDpToPx(getContext(),4),Tools.convertDpToPx(getContext(),8));

        if (addAllValue) {
            Button all = new Button(getContext());
            all.setText(getContext().getString(R.string.all));
            all.setTag(-1L);
            all.setLayoutParams(buttonLayout);
            all.setOnClickListener(internalClick);
            all.setBackgroundResource(R.drawable.button_light_selector);
            all.setAllCaps(false);
            if (!isEnableHorizontalScroll())
                this.addView(all);
            else
                horizontalContainerChild.addView(all);
            // Keyed by -1L to match its tag, so a tap on this button sets filterId to -1.
            buttonCache.put(-1L, all);
        }

        for (Pair p : values) {
            Button tempButton = new Button(getContext());
            tempButton.setText(translateCategoryText((String) p.second));
            tempButton.setTag((Long) p.first);
            tempButton.setLayoutParams(buttonLayout);
            tempButton.setOnClickListener(internalClick);
            tempButton.setBackgroundResource(R.drawable.button_light_selector);
            tempButton.setAllCaps(false);
            if (!isEnableHorizontalScroll())
                this.addView(tempButton);
            else {
                // Each scrolling button is at least a third of the given screen width; for
                // example, 1080 gives a 360 px minimum. screenWidth stays 0 unless
                // setEnableHorizontalScroll was called.
                tempButton.setMinWidth(screenWidth/3);
                horizontalContainerChild.addView(tempButton);
            }
            // A duplicate id replaces the earlier button in the map. The earlier button stays in
            // the layout but is no longer restyled.
            buttonCache.put((Long) p.first, tempButton);
        }

        changeFilterViews();
    }

    /**
     * Maps known category keys to string resources by exact match and returns any other label
     * unchanged. text must not be null.
     */
    private String translateCategoryText(String text) {
        if (text.compareTo("PEAKS") == 0)
            return getContext().getString(R.string.stat_category_peaks);
        else if (text.compareTo("POINTS") == 0)
            return getContext().getString(R.string.stat_category_points);
        else if (text.compareTo("UPLOAD_PEAKS") == 0)
            return getContext().getString(R.string.stat_category_uploaded_peaks);
        else if (text.compareTo("FIRST_ON_PEAKS") == 0)
            return getContext().getString(R.string.first_accents);
        else if (text.compareTo("FIRST_ON_PEAKS_COMPLETE") == 0)
            return getContext().getString(R.string.first_accents_last);
        else if (text.compareTo("BASIC_QUIZ") == 0)
            return getContext().getString(R.string.basic_quiz_stats_title);
        else
            return text;
    }

    /**
     * Every button is first reset to the unselected tint, the unselected text color and zero
     * elevation. Then the one whose key equals filterId gets the selected colors and a 10 dp
     * elevation. The Long key is unboxed for the comparison, so ids match by value.
     */
    private void changeFilterViews() {
        for (Map.Entry<Long, Button> i : buttonCache.entrySet()) {
            i.getValue().setBackgroundTintList(ColorStateList.valueOf(unselectedColor));
            i.getValue().setTextColor(unselectedTextColor);
            i.getValue().setElevation(Tools.convertDpToPx(getContext(),0));

            if (i.getKey() == filterId) {
                i.getValue().setBackgroundTintList(ColorStateList.valueOf(selectedColor));
                i.getValue().setTextColor(selectedTextColor);
                i.getValue().setElevation(Tools.convertDpToPx(getContext(),10));
            }
        }
    }

    View.OnClickListener internalClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The label comes from the button text, which is already translated. The tag holds the
            // boxed id set in createFilter, and the cast unboxes it.
            filterValue = ((TextView) view).getText().toString();
            filterId = (long) view.getTag();
            changeFilterViews();

            // The caller's listener runs after the state and colors are updated, so it can read
            // getFilterId and getFilterValue.
            if (filterClick != null) {
                filterClick.onClick(view);
            }
        }
    };

    public String getFilterValue() {
        return filterValue;
    }

    public long getFilterId() {
        return filterId;
    }

    public boolean isEnableHorizontalScroll() {
        return enableHorizontalScroll;
    }

    public void setEnableHorizontalScroll(boolean enableHorizontalScroll, int screenWidth) {
        this.enableHorizontalScroll = enableHorizontalScroll;
        this.screenWidth = screenWidth;
    }
}
