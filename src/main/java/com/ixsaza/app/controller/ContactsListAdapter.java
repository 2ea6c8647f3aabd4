/*
 * Lists phone contacts with each contact's name. A contact linked to a registered user also shows
 * the nickname and a follow toggle, and any other contact shows an invite label. Tapping the
 * toggle calls follow, which sends a follow or unfollow request through the shared API instance on
 * behalf of the stored current user. On success the contact's relationship value is changed in
 * place and the list is redrawn so the icon updates; on failure a toast shows the server message
 * or a network error.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Contact;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.util.ArrayAdapterCompat;

public class ContactsListAdapter extends ArrayAdapterCompat<Contact> {

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public ContactsListAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Copied into a final local so the click listener can capture the position.
		final int tempPosition = position;
		ViewHolder holder;
		if (convertView == null) {
			// init
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_contact, parent, false);
			holder.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_contact_user_nickname_tv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.list_item_contact_name_tv);
			holder.followUnfollowIv = (ImageView) convertView.findViewById(R.id.list_item_contact_follow_unfollow_iv);
			holder.inviteTv = (TextView) convertView.findViewById(R.id.list_item_contact_invite_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// setData
		Contact contact = getItem(position);
		// name
		holder.nameTv.setText(contact.getName());
		// Only a non-null user with isRegister equal to 1 gets the toggle; any other case,
		// including a null user, shows the invite label.
		if (contact.getUser() != null && contact.getUser().getIsRegister() == 1) {
			// nickname
			holder.userNicknameTv.setText(contact.getUser().getNickname());
			holder.userNicknameTv.setVisibility(View.VISIBLE);
			setRelationShip(holder.followUnfollowIv, contact.getUser().getRelationship());
			holder.followUnfollowIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The relationship is read again at click time, so the request matches the
					// state left by earlier taps: 0 or 2 sends follow, and 1, 3 or any other value
					// sends unfollow.
					if (getItem(tempPosition).getUser().getRelationship() == 0
							|| getItem(tempPosition).getUser().getRelationship() == 2) {
						follow(tempPosition, true);
					} else {
						follow(tempPosition, false);
					}
				}
			});
			holder.followUnfollowIv.setVisibility(View.VISIBLE);
			holder.inviteTv.setVisibility(View.GONE);
		} else {
			holder.userNicknameTv.setVisibility(View.GONE);
			holder.followUnfollowIv.setVisibility(View.GONE);
			holder.inviteTv.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private void follow(int position, boolean follow) {
		IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
		final Contact contact = getItem(position);
		// The target's id goes out as a string, and the follower is the user id stored in
		// Preference.
		int followId = contact.getUser().getId();
		int followerId = Preference.getUserId(mContext);
		// follow
		api.followAndUnfollow(followerId, String.valueOf(followId), follow?1:0, new IxsazaResultListner() {
			
			@Override
			public void callBack(IxsazaResult<?> result) {
				
				// Any exception in the handler is only printed.
				try {
					
					// Code 1 counts as success; any other code shows the server's message.
					if(result.getCode() == 1){
						
						// The value is read when the reply arrives, not when the tap happened.
						int relationship = contact.getUser().getRelationship();
						// Follow maps 0 and 1 to 1, and 2 and 3 to 3; unfollow maps 0 and 1 to 0,
						// and 2 and 3 to 2, and any other value is kept. For example, unfollow on
						// 3 gives 2, which setRelationShip then draws with ic_unfollow.
						if (follow) {// 关注
							switch (relationship) {
							case 0:
								contact.getUser().setRelationship(1);
								break;
							case 1:
								contact.getUser().setRelationship(1);
								break;
							case 2:
								contact.getUser().setRelationship(3);
								break;
							case 3:
								contact.getUser().setRelationship(3);
								break;
							default:
								break;
							}
						} else {// 取消关注
							switch (relationship) {
							case 0:
								contact.getUser().setRelationship(0);
								break;
							case 1:
								contact.getUser().setRelationship(0);
								break;
							case 2:
								contact.getUser().setRelationship(2);
								break;
							case 3:
								contact.getUser().setRelationship(2);
								break;
							default:
								break;
							}
						}
						// The redraw makes getView call setRelationShip with the new value.
						notifyDataSetChanged();
					}
					else{
						
						Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_LONG).show();
					}
				} 
				catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void exception(Exception e) {
				
				e.printStackTrace();
				// The toast is guarded too, so a failure while showing it is only printed.
				try {
					Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 0 and 2 show ic_unfollow, and 1 and 3 show ic_follow; any other value leaves whatever image
	 * the view already had.
	 */
	private void setRelationShip(ImageView imageView, int relationShip) {
		switch (relationShip) {
		case 0:
			imageView.setImageResource(R.drawable.ic_unfollow);
			break;
		case 1:
			imageView.setImageResource(R.drawable.ic_follow);
			break;
		case 2:
			imageView.setImageResource(R.drawable.ic_unfollow);
			break;
		case 3:
			imageView.setImageResource(R.drawable.ic_follow);
			break;
		default:
			break;
		}
	}

	static class ViewHolder {
		TextView userNicknameTv;
		TextView nameTv;
		ImageView followUnfollowIv;
		TextView inviteTv;
	}
}
