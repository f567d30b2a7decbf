/*
 * Builds a tabbed bookmarks screen whose first tab is always the favorites list and whose other
 * tabs appear only for categories 1 to 6 that hold items. onCreateView logs an Answers
 * content-view event, opens the database, reads the saved account login and then calls
 * setupViewPager. That method adds pages to ViewPagerAdapter in a fixed order before setting the
 * adapter. The tabs are then linked to the pager, and each tab gets a custom title view taken from
 * the adapter's title list.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.view.MediumTextView;

public class Bookmarks extends Fragment {

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    //DataBase
    private DBHelper dbHelper;
    private SQLiteDatabase db;

    private SharedPreferences sp;
    private String dblogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fabric is started with Crashlytics only if it is not already initialized, so the Answers
        // call that follows has a running instance.
        if(!Fabric.isInitialized()) {Fabric.with(getActivity(), new Crashlytics());}
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putCustomAttribute("Favorites", "open"));

        View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        // The child fragment manager is used because the pager's pages are nested inside this
        // fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager());

        // On API 21 and above the gradientShadow view is hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) rootView.findViewById(R.id.gradientShadow).setVisibility(View.GONE);

        dbHelper = new DBHelper(getActivity());
        // dbHelper, db and dblogin must be set before setupViewPager, which reads all three.
        db = dbHelper.getWritableDatabase();
        sp = this.getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // dblogin is "" when no acc_login value has been saved, and setupViewPager treats that as
        // signed out.
        dblogin = sp.getString("acc_login", "");

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Each tab's default title is replaced by the adapter's custom view for the same position.
        // The assert is only checked when assertions are enabled.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            assert tab != null;
            tab.setCustomView(adapter.getTabView(i));
        }

        return rootView;
    }

    private void setupViewPager(ViewPager viewPager) {

        // A saved login selects BMAuth for the favorites tab; otherwise BM is used. Both are
        // created with category 0.
        if (!dblogin.equals(""))
            adapter.addFragment(BMAuth.newInstance(0), getString(R.string.favorite));
        else
            adapter.addFragment(BM.newInstance(0), getString(R.string.favorite));

        // Tabs are added in category order and skipped when empty. For example, if only categories
        // 2 and 5 hold items, there are three tabs: favorites, completed and on hold, at positions
        // 0, 1 and 2.
        if(dbHelper.isItemsInCategory(db, 1)) adapter.addFragment(BM.newInstance(1), getString(R.string.watch_status));
        if(dbHelper.isItemsInCategory(db, 2)) adapter.addFragment(BM.newInstance(2), getString(R.string.completed_status));
        if(dbHelper.isItemsInCategory(db, 3)) adapter.addFragment(BM.newInstance(3), getString(R.string.plan_status));
        if(dbHelper.isItemsInCategory(db, 4)) adapter.addFragment(BM.newInstance(4), getString(R.string.dropped_status));
        if(dbHelper.isItemsInCategory(db, 5)) adapter.addFragment(BM.newInstance(5), getString(R.string.hold_status));
        if(dbHelper.isItemsInCategory(db, 6)) adapter.addFragment(BM.newInstance(6), getString(R.string.rewatch_status));

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Pages and titles live in two parallel lists that addFragment keeps at equal length. Position
     * n in the pager is index n in both lists.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public View getTabView(int position) {
            MediumTextView tvTitle = (MediumTextView)LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
            tvTitle.setText(mFragmentTitleList.get(position));
            // Position 0 is marked selected so that its custom view matches the pager's first
            // page.
            if (position == 0)
                tvTitle.setSelected(true);
            return tvTitle;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
