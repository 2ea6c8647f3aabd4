package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixsaza.app.R;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.view.fragment.PhotoViewFragment;

import java.util.ArrayList;

/**
 * Pages through the "photos" extra full-screen, starting at "pos". "type" picks the photos' host
 * (0: profile photos, 1: chat photos) and goes to each PhotoViewFragment; a tap closes the screen.
 */
public class PhotoViewActivity extends BaseActivity {

    private ArrayList<Photo> mPhotos;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_photo_view);

        Intent intent = getIntent();
        mPhotos = intent.getParcelableArrayListExtra("photos");
        mType = intent.getIntExtra("type", 0);
        int pos = intent.getIntExtra("pos", 0);

        ViewPager viewPager = (ViewPager) findViewById(R.id.photo_view_vp);
        viewPager.setAdapter(new PhotosPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(pos);
    }

    private class PhotosPagerAdapter extends FragmentStatePagerAdapter {

        public PhotosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoViewFragment.newInstance(mPhotos.get(position), mType);
        }

        @Override
        public int getCount() {
            return mPhotos == null ? 0 : mPhotos.size();
        }
    }
}
