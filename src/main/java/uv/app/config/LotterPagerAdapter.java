/*
 * Supplies a single Lotter1Frag page to a ViewPager. getCount limits it to one page, so only
 * position 0 and the title "Home" are ever used.
 */
package uv.app.config;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import caltavel.fragments.Lotter1Frag;

public class LotterPagerAdapter extends FragmentPagerAdapter{

	String titles[]={"Home","Requests","Profile","Update Status","View Status"};
	public LotterPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 leaves this null.
		Fragment frag = null;
		switch (position) {
		case 0:
			frag=Lotter1Frag.newInstance();
			
			break;

	
		default:
			break;
		}
		return frag;
	}
	
	@Override
	public CharSequence getPageTitle(int pos) {
		return titles[pos];
	}

	@Override
	public int getCount() {
		return 1;
	}

}
