/*
 * Lets the user pick an icon number from tabbed pages and returns it to the caller as the "icon"
 * extra with RESULT_OK. Page 0 lists recently used icons; each later page lists a category whose
 * icon numbers come from a range of drawable resource ids. A pick moves the icon to the front of
 * the recent list, trims the list and saves it to preferences. The recent list and its size limit
 * are static, so all instances in the process share them.
 */
package com.meldaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.R;
import com.meldaren.util.Utils;

import java.util.ArrayList;

import uk.co.belrevan.edgeeffectoverride.EdgeEffectListView;

public class IconChooser extends Activity {
    
    @SuppressWarnings("unused")
    private static final String TAG = "IconChooser";

    /**
     * Each pair of neighbouring entries bounds one page's drawable ids, so those drawables must
     * have consecutive resource ids. The last entry only marks the end of the final range. Entries
     * 0 and 1 are equal because page 0 shows the recent list instead.
     */
    static final int[] ICON_RANGES = {
        R.drawable.icon_000,
        R.drawable.icon_000,
        R.drawable.icon_100,
        R.drawable.icon_200,
        R.drawable.icon_300,
        R.drawable.icon_400,
        R.drawable.icon_500_dummy
    };
    
    /**
     * One tab icon per page, indexed by pager position; six entries for the six pages.
     */
    static final int[] CATEGORY_ICONS = {
        R.drawable.icon_recent_white,
        R.drawable.icon_food_white,
        R.drawable.icon_business_white,
        R.drawable.icon_leisure_white,
        R.drawable.icon_sports_white,
        R.drawable.icon_other_white,
    };
    
    /**
     * Most recent icons kept, read from resources in getFavIcons.
     */
    private static int sFavIconCount;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icon_chooser);
        
        Intent intent = getIntent();
        // -1 when the caller passes no icon, which matches no button, so nothing is shown as
        // selected.
        mCurrentIcon = intent.getIntExtra("icon", -1);

        // find the ViewPager in the layout
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        
        // set the adapter that will create the tabs
        pager.setAdapter(new IconPageAdapter());

        // give the PagerSlidingTabStrip ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        tabs.setShouldExpand(true);
        tabs.setUnderlineColor(C.ACCENT_COLOR);
        tabs.setIndicatorColor(C.ACCENT_COLOR);
        tabs.setIconColor(C.ACCENT_COLOR);
        tabs.setDividerColor(Color.TRANSPARENT);
        
        tabs.setViewPager(pager);
    }
    
    /**
     * Loaded lazily once per process: saved preferences first, and the default array from
     * resources when nothing is saved or the saved list is empty.
     */
    public ArrayList<Integer> getFavIcons() {
        if (sFavIcons == null) {
            Resources res = getResources();
            // Both statics are set only here, so pushLastUsed needs getFavIcons to have run first.
            // Page 0 calls it when the pager builds that page.
            sFavIconCount = res.getInteger(R.integer.default_recent_icon_count);
            sFavIcons = App.loadIntegersFromPrefs("recent_icons");
            if (sFavIcons == null || sFavIcons.size() == 0) {
                sFavIcons = new ArrayList<Integer>();
                int[] icons = res.getIntArray(R.array.default_recent_icons);
                for (int icon : icons) {
                    sFavIcons.add(icon);
                }
            }
        }
        return sFavIcons;
    }
    
    private void pushLastUsed(int icon) {
        // Removing by indexOf uses the index overload on purpose, since remove(icon) with an int
        // would treat the icon number as a position.
        if (sFavIcons.contains(icon)) {
            sFavIcons.remove(sFavIcons.indexOf(icon));
        }
        // With [102, 5, 7] and 7 picked, the list becomes [7, 102, 5].
        sFavIcons.add(0, icon);
        // With a limit of 3, [9, 7, 102, 5] loses index 3 and becomes [9, 7, 102].
        while (sFavIcons.size() > sFavIconCount) {
            sFavIcons.remove(sFavIconCount);
        }
        App.storeToPrefs("recent_icons", sFavIcons);
    }
    
    public void iconClicked(View button) {
        // getView stores the icon number under R.id.icon; a button without an Integer tag does
        // nothing.
        Object iconTag = button.getTag(R.id.icon);
        if (iconTag instanceof Integer) {
            int icon = (Integer) iconTag;
            Intent intent = new Intent();
            intent.putExtra("icon", icon);
            setResult(RESULT_OK, intent);
            pushLastUsed(icon);
            finish();
        }
    }
    
    public void cancel(View v) {
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Static, so every instance and the page-0 adapter see the same list object.
     */
    private static ArrayList<Integer> sFavIcons;
    private int mCurrentIcon = 102;
    public class IconPageAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        IconPageAdapter() {
        }
        
        @Override
        public int getCount() {
            // The last range entry only marks an end, so 7 entries give 6 pages.
            return ICON_RANGES.length -1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            
            LayoutInflater inflater = LayoutInflater.from(IconChooser.this);
            View view = inflater.inflate(R.layout.icon_chooser_page, container, false);
            
            EdgeEffectListView listView = (EdgeEffectListView) view.findViewById(R.id.list);
            
            ArrayList<Integer> list = getIcons(position);
            IconListAdapter adapter = new IconListAdapter(list);
            listView.setAdapter(adapter);
            
            // The pager needs the page added to the container; the returned view is also the key
            // that isViewFromObject compares.
            container.addView(view);
            return view;
        }

        private ArrayList<Integer> getIcons(int position) {
            // this array contains ids to represent icons
            ArrayList<Integer> list = new ArrayList<Integer>();
            if (position == 0) {
                // Page 0 uses the shared recent list itself, not a copy.
                list = getFavIcons();
            } else {
                int resStart = ICON_RANGES[position];
                int resStop = ICON_RANGES[position+1];
                // Numbering starts at (position-1)*100, one number per drawable id in the range.
                // On page 2 the numbers run from 100, one for each id from icon_100 up to
                // icon_200.
                int icon = (position-1) * 100;
                for (int res=resStart; res<resStop; res++) {
                    list.add(icon);
                    icon++;
                }
            }
            return list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // show no titles, PagerSlidingTabStrip will replace them with icons
            return "page " + position;
        }

        @Override
        public int getPageIconResId(int position) {
            // The tab strip shows this icon in place of the page title.
            return CATEGORY_ICONS[position];
        }
    }
    
    public class IconListAdapter extends BaseAdapter {

        /**
         * Icons per row; getCount and the index math in getView both depend on it.
         */
        int mColumns = 4;
        private ArrayList<Integer> mIds;
        
        public IconListAdapter(ArrayList<Integer> icons) {
            mIds = icons;
        }
        
        @Override
        public int getCount() {
            // Integer division counts only full rows: 10 icons give 2 rows covering the first 8.
            return mIds.size() / mColumns;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(IconChooser.this);
                convertView = inflater.inflate(R.layout.row_icon_chooser, parent, false);
            }
            
            ViewGroup vg = (ViewGroup) convertView;
            View v;
            
            // children 1 to 4 of the row hold the icon buttons
            for (int index=1; index < 5; index++) {
                // Children 1 to 4 are read only if the row has them, and only ImageButton children
                // get an icon.
                if (index < vg.getChildCount()) {
                    v = vg.getChildAt(index);
                    if (v instanceof ImageButton) {
                        // Row 2, child 3 reads mIds.get(4*2 + 3 - 1), which is element 10.
                        Integer iconNumber = mIds.get(mColumns * position + index-1);
                        ((ImageButton) v).setImageResource(Utils.resourceForIcon(iconNumber));
                        v.setTag(R.id.icon, iconNumber);
                        // iconNumber is unboxed for the comparison, so the button with the
                        // caller's current icon shows as selected.
                        v.setSelected(iconNumber == mCurrentIcon);
                    }
                }
            }
            
            return convertView;
        }
    }
}
