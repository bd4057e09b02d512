package uk.co.tellefen.listengine;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.catalistapp.mab.R;

/**
 * Reads the articles of a feed one page at a time: "EX_RSS_AL" holds them as ARTICLENUM0 ... up to
 * the count "EX_RSS_NA", and the pager opens on "EX_RSS_CA". Each page is a BrowserFragment,
 * without its search button in the feed view ("EX_RSS_VIEW").
 */
public class MabActivityBrowserFrags extends MabBaseActivity {

    private ArticleItem[] articles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mab_activity_browser_frags);

        Bundle articleBundle = getIntent().getBundleExtra("EX_RSS_AL");
        int count = getIntent().getIntExtra("EX_RSS_NA", 0);
        articles = new ArticleItem[articleBundle == null ? 0 : count];
        for (int i = 0; i < articles.length; i++) {
            articles[i] = (ArticleItem) articleBundle.getSerializable("ARTICLENUM" + i);
        }
        if (getIntent().getStringExtra("EX_CUSTOM_TITLE") != null) {
            setTitle(getIntent().getStringExtra("EX_CUSTOM_TITLE"));
        }

        ViewPager pager = (ViewPager) findViewById(R.id.vp_mab_browser_frags);
        pager.setAdapter(new ArticlePagerAdapter(getSupportFragmentManager()));
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra("EX_RSS_CA", 0));
        }
    }

    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new BrowserFragment(articles[position], getIntent().getBooleanExtra("EX_RSS_VIEW", false));
        }

        @Override
        public int getCount() {
            return articles.length;
        }
    }
}
