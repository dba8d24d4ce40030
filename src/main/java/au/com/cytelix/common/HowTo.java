/*
 * Presents a three-page swipeable guide. Layouts "howto1" to "howto3" are inflated in order,
 * wrapped in MyPagerAdapter for the "pageDetail" pager and tracked by a circle indicator whose
 * stroke and fill both use the "wine" colour.
 */
package au.com.cytelix.common;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.MyPagerAdapter;
import au.com.cytelix.common.component.U;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class HowTo extends BasicActivity
{
	private LayoutInflater mInflater;
	private ViewPager myViewPager;
	private List<View> mListViews;
	private MyPagerAdapter myAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("howto"));
		setTitles(U.strId("how_to_order"));
		
		mListViews = new ArrayList<View>();
		
		mInflater = getLayoutInflater();
		
		int page = 3;
		// The loop runs from 1 through page inclusive, so page = 3 yields howto1, howto2 and
		// howto3 in that order.
		for(int i=1; i<=page; i++)
		{
			View view = mInflater.inflate(U.getLayout("howto" + i), null);
			mListViews.add(view);
		}
	    
		myAdapter = new MyPagerAdapter(mListViews);
		myViewPager = (ViewPager)findViewById(U.getId("pageDetail"));
	    myViewPager.setAdapter(myAdapter);
	    myViewPager.setCurrentItem(0);
	    
	    CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(U.getId("pageIndicator"));
	    mIndicator.setViewPager(myViewPager);
	    mIndicator.setStrokeColor(U.getColor("wine"));
	    mIndicator.setFillColor(U.getColor("wine"));
	}
}
