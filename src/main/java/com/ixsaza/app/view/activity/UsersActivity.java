/*
 * Shows one list of users inside a single UsersFragment, set up from intent extras. A type code
 * picks the list, and the user, video, keyword and location extras are passed straight on to the
 * fragment. The activity itself only sets the action bar title for that type, shows or hides a
 * search menu action, and handles the up button and that action. Search is visible only on the
 * followings or followers list of the signed-in user. It opens user search, or shows a toast and
 * the sign-in screen when nobody is signed in.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.ixsaza.app.R;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.view.fragment.UsersFragment;

public class UsersActivity extends BaseActivity {

    /**
     * Read from the "type" extra; it stays 0 when the intent carries no extras, which the switch
     * below handles as the nearby list.
     */
    private int mType;
    private User mUser;
    private Video mVideo;
    private String mKeyword;
    private BDLocation mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_users);

        Intent intent = getIntent();
        // Each extra is optional: a missing int key gives 0 and a missing parcelable or string
        // gives null.
        if (intent.getExtras() != null) {
            mType = intent.getExtras().getInt("type");
            mUser = intent.getExtras().getParcelable("user");
            mVideo = intent.getExtras().getParcelable("video");
            mKeyword = intent.getExtras().getString("keyword");
            mLocation = intent.getExtras().getParcelable("location");
        }
        // 0: nearby, 2: followings, 3: followers, 6: search by keyword
        switch (mType) {
            case 2:
                // Comparing with the stored signed-in id picks between the other user's nickname
                // joined to the followings label and the fixed title for one's own followings.
                if (mUser.getId() != Preference.getUserId(this)) {
                    getSupportActionBar().setTitle(mUser.getNickname() + getString(R.string.de) + getString(R.string.following));
                } else {
                    getSupportActionBar().setTitle(R.string.my_followings);
                }
                break;
            case 3:
                // Any exception while building the followers title shows a short toast and
                // finishes the activity.
                try {
                    if (mUser.getId() != Preference.getUserId(this)) {
                        getSupportActionBar().setTitle(mUser.getNickname() + getString(R.string.de) + getString(R.string.follower));
                    } else {
                        getSupportActionBar().setTitle(R.string.my_followers);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "好像此用户不存在哦", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 6:
                getSupportActionBar().setTitle(mKeyword);
                break;
            case 0:
                getSupportActionBar().setTitle(R.string.nearby_users);
                break;
        }

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // UsersFragment, and adding another would stack a second one in the container. The fifth
        // argument is fixed at 0.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, UsersFragment.newInstance(mType, mUser, mVideo, mKeyword, 0, mLocation))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.users, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMi = menu.findItem(R.id.action_search);
        // Runs each time the menu is prepared, so visibility follows the current type and
        // signed-in id rather than being fixed when the menu is inflated.
        searchMi.setVisible((mType == 2 || mType == 3) && mUser.getId() == Preference.getUserId(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                // Sign-in is checked at tap time, not when the menu is built, so a user who signs
                // out elsewhere is sent to sign in.
                if (Preference.isSignedIn(this)) {
                    intentToSearchUser();
                } else {
                    intentToSignInUp();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void intentToSearchUser() {
        Intent intent = new Intent(this, SearchUserActivity.class);
        startActivity(intent);
    }

    private void intentToSignInUp() {
        Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, SignInUpActivity.class);
        startActivity(intent);
    }
}
