/*
 * Gives a ViewPager its pages from the caller's list: page i is element i, and the page count
 * follows the list's current size.
 */
package led.am.doit.dohome.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one fragment each, in list order.
 */
public class MainPagerViewAdapter extends FragmentPagerAdapter {
    private final List<Fragment> pages;

    public MainPagerViewAdapter(FragmentManager fm, List<Fragment> pages) {
        // With this behaviour only the page on screen is resumed; neighbouring pages stay at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
