/*
 * Fragment that shows one series as three swipeable tabs: about, episode guide and news. Once the
 * view exists, onViewCreated fills the ViewPager with the three fragments and then links the
 * TabLayout to it.
 */
package tv.fenvanix.client;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 */
public class MainSerial extends Fragment {
    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_serial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.viewpagerSerial);
        tabLayout = view.findViewById(R.id.tablaySerial);
        setupViewPager(viewPager);
        // The tabs are created from the adapter's pages, so setupViewPager must attach the adapter
        // first.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Tab order follows the order of the addFragment calls. The adapter is built on this fragment's
     * child manager, so the pages belong to this fragment's view and come back with it.
     */
    private void setupViewPager(ViewPager viewPager) {

        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new AboutSerial(), "О сериале");
        adapter.addFragment(new GuideSeries(), "Гид по сериям");
        adapter.addFragment(new NewsSerial(), "Новости");

        viewPager.setAdapter(adapter);
    }
}
