package com.rennelia.cfa.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.fragment.LearnFragment;
import com.rennelia.cfa.android.fragment.ProfileInformationFragment;
import com.rennelia.cfa.android.fragment.ScheduleFragment;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.CachedJSONLoader;
import com.rennelia.cfa.android.utils.DataStore;

/**
 * Home screen with three tabs: learn, schedule and profile. It shows the last cached course and
 * schedule until the fragments' own server requests replace them.
 */
public class MainActivity extends AppCompatActivity {

    private LearnFragment learnFragment;
    private ScheduleFragment scheduleFragment;
    private ProfileInformationFragment profileInformationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (DataStore.getCourse() != null) setCourseTitle(DataStore.getCourse().getName());

        // A fragment whose view is created after the data arrived (another tab, or after
        // recreation, when the restored fragments are not yet known to the adapter) is filled
        // from DataStore at that point.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                refresh(f);
            }
        }, false);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);

        // Posted to the pager, so it runs after the first layout has created the fragments' views.
        // They request the course and schedule themselves only while DataStore has none.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                loadCachedCourseAndSchedule();
            }
        });
    }

    /**
     * Hands the cached course and schedule on as the fragments' live delegates do. Neither replaces
     * one that is already in DataStore.
     */
    private void loadCachedCourseAndSchedule() {
        CachedJSONLoader cachedJSONLoader = new CachedJSONLoader();
        cachedJSONLoader.loadCourse(this, new ServerDelegate<Course>() {
            @Override
            public void onSuccess(Course result) {
                if (DataStore.getCourse() == null) {
                    DataStore.setCourse(result);
                    AtomUpdater.updateAtomsFromPreferences(MainActivity.this, DataStore.getCourse());
                    setCourseTitle(result.getName());
                    updateUI();
                }
            }

            @Override
            public void onFailure(String errorString) {
            }
        });
        cachedJSONLoader.loadSchedule(this, new ServerDelegate<Schedule>() {
            @Override
            public void onSuccess(Schedule result) {
                if (DataStore.getSchedule() == null) {
                    DataStore.setSchedule(result);
                    updateUI();
                }
            }

            @Override
            public void onFailure(String errorString) {
            }
        });
    }

    public void setCourseTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Refreshes the tabs from DataStore. Fragments that are not added or have no view yet are
     * skipped.
     */
    public void updateUI() {
        refresh(learnFragment);
        refresh(scheduleFragment);
        refresh(profileInformationFragment);
    }

    private void refresh(Fragment fragment) {
        if (fragment == null || !fragment.isAdded() || fragment.getView() == null) {
            return;
        }
        if (fragment instanceof LearnFragment) {
            ((LearnFragment) fragment).updateUI();
        } else if (fragment instanceof ScheduleFragment) {
            ((ScheduleFragment) fragment).loadScheduleIntoUI();
        } else if (fragment instanceof ProfileInformationFragment) {
            ((ProfileInformationFragment) fragment).setProfileInformation();
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new LearnFragment();
                case 1: return new ScheduleFragment();
                default: return ProfileInformationFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.learn);
                case 1: return getString(R.string.schedule);
                default: return getString(R.string.profile);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the fragment manager hands back the restored fragment instead of
            // one from getItem, so the references are taken here.
            Object item = super.instantiateItem(container, position);
            switch (position) {
                case 0: learnFragment = (LearnFragment) item; break;
                case 1: scheduleFragment = (ScheduleFragment) item; break;
                default: profileInformationFragment = (ProfileInformationFragment) item; break;
            }
            return item;
        }
    }
}
