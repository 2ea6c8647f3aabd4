package com.ixsaza.app.view.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.controller.ContactsListAdapter;
import com.ixsaza.app.listener.FragmentSelectedListener;
import com.ixsaza.app.model.Contact;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.fragment.SocialUsersFragment;
import com.ixsaza.app.view.fragment.UsersFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Finding friends: users recommended by the server (UsersFragment type 4), the phone's contacts
 * matched against registered users, and Sina Weibo friends, one tab each.
 */
public class FindFriendsActivity extends BaseActivity {

    private static final int[] TAB_TITLES = {R.string.recommend_friends, R.string.contacts_friends, R.string.weibo_friends};

    private FindFriendsPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_find_friends);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.find_friends_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.find_friends_vp);
        mPagerAdapter = new FindFriendsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOffscreenPageLimit(TAB_TITLES.length);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The Weibo list loads the first time its tab is shown.
                Fragment fragment = mPagerAdapter.getRegisteredFragment(position);
                if (fragment instanceof FragmentSelectedListener) {
                    ((FragmentSelectedListener) fragment).selected();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class FindFriendsPagerAdapter extends FragmentPagerAdapter {

        private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public FindFriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return UsersFragment.newInstance(4, null, null, null, 0, null);
                case 1:
                    return new ContactsFragment();
                default:
                    return SocialUsersFragment.newInstance(null, 0);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * The phone's contacts. Their numbers go to the server, which answers with the registered
     * users among them; those contacts get a follow toggle, the others an invitation.
     */
    public static class ContactsFragment extends ListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            final ContactsListAdapter adapter = new ContactsListAdapter(getActivity());
            setListAdapter(adapter);

            final List<Contact> contacts = new ArrayList<Contact>();
            final List<String> numbers = new ArrayList<String>();
            Cursor c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    Contact contact = new Contact();
                    contact.setName(c.getString(0));
                    contacts.add(contact);
                    numbers.add(digits(c.getString(1)));
                }
                c.close();
            }
            adapter.addAll(contacts);
            if (numbers.isEmpty()) {
                return;
            }

            StringBuilder phones = new StringBuilder();
            for (String number : numbers) {
                if (phones.length() > 0) phones.append(",");
                phones.append(number);
            }
            IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
            api.getFriendByPhone(Preference.getUserId(getActivity()), phones.toString(), 1, 100,
                    new IxsazaResultListner() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void callBack(IxsazaResult<?> result) {
                            try {
                                if (result.getCode() == 1 && result.getBody() != null) {
                                    for (User user : (List<User>) result.getBody()) {
                                        int i = numbers.indexOf(digits(user.getPhoneNumber()));
                                        if (i >= 0) contacts.get(i).setUser(user);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else if (result.getCode() != 1) {
                                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void exception(Exception e) {
                            try {
                                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
        }

        /** The number's digits, without the country code 86 before a mobile number. */
        private static String digits(String number) {
            return number == null ? "" : number.replaceAll("\\D", "").replaceFirst("^86(?=1\\d{10}$)", "");
        }
    }
}
