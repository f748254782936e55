package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.SendFriendRequestPopup;
import cz.jaldenix.lovcivrcholu.utils.ui.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends Fragment {

    ListView lv_friends;
    ProgressBar progressBar;
    LinearLayout ll_b_newRequest;
    TextView tv_noData;

    private User loggedUser;
    private List<Friend> friends;
    private AdapterFriends adapterFriends;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_friends,
                container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loggedUser = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        lv_friends = (ListView)view.findViewById(R.id.lv_friends);
        tv_noData = (TextView)view.findViewById(R.id.tv_noData);
        ll_b_newRequest = (LinearLayout)view.findViewById(R.id.ll_b_newRequest);
    }

    @Override
    public void onResume() {
        super.onResume();

        ll_b_newRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFriendRequestPopup();
            }
        });

        lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(friends.get(i).getRequestAccepted() != 0l) {
                    ((MainActivity) getActivity()).showFragment(MainActivity.FriendFragment_ID, friends.get(i).id);
                }
            }
        });

        friends = LovciVrcholu.getDatabaseHelper().getAllFriends();
        showFriendList();
        updateFriendsData();
    }


    private void updateFriendsData() {
        if(friends == null || friends.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        UserDeviceUpdater.updateFriends(getActivity(), false, new TaskListener() {
            @Override
            public void threadComplete(Runnable callingTask, int taskCode, int resultCode, String data, String dataRaw, Object result) {
                if(!isVisible()) {return;}
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        friends = LovciVrcholu.getDatabaseHelper().getAllFriends();
                        Log.v("updateFriendsData", "friends:"+friends.size());
                        tv_noData.setVisibility(friends == null || friends.size() == 0?View.VISIBLE:View.GONE);

                        progressBar.setVisibility(View.GONE);
                        showFriendList();
                    }
                });
            }

            @Override
            public void taskMessage(Runnable callingTask, String message) {}
        });
    }

    private void updateFriendAvatar(final long friendID) {
        UserDeviceUpdater.downloadFriendAvatar(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable callingTask, int taskCode, int resultCode, String data, String dataRaw, Object result) {
                if(!isVisible()) {return;}
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapterFriends.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void taskMessage(Runnable callingTask, String message) {}
        }, true, friendID);
    }


    private void showFriendList() {
        if(friends == null) {friends = new ArrayList<>();}
        if(adapterFriends == null || friends == null || friends.size() == 0) {
            if (friends != null && friends.size() != 0){
                adapterFriends = new AdapterFriends(getContext(), friends);
                lv_friends.setAdapter(adapterFriends);
            } else {
                if (adapterFriends != null && (friends == null || friends.size() == 0)){
                    adapterFriends = null;
                    lv_friends.setAdapter(null);
                }
            }
        } else {
            adapterFriends = new AdapterFriends(getContext(), friends);
            lv_friends.setAdapter(adapterFriends);
        }
        tv_noData.setVisibility(friends == null || friends.size() == 0?View.VISIBLE:View.GONE);
    }

    private void showFriendRequestPopup() {
        final SendFriendRequestPopup popup = new SendFriendRequestPopup(getActivity());
        popup.setCanceledOnTouchOutside(true);
        popup.setCancelable(true);
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(!popup.isCanceled()) {
                    updateFriendsData();
                }
            }
        });
        popup.show();
    }

    private void changeFriendship(Friend friend) {
        if(friend.fromUser == LovciVrcholu.getDatabaseHelper().getLoggedUser().id) {
            if(friend.requestAccepted == 0l) {
                acceptFriendship(friend);
            } else {
                if(friend.requestAccepted != 0l) {
                    deleteFriendship(friend);
                }
            }
        } else {
            if(friend.requestAccepted == 0l) {
                acceptFriendship(friend);
            } else {
                if(friend.requestAccepted != 0l) {
                    deleteFriendship(friend);
                }
            }
        }
    }

    private void changeFriendship2(Friend friend) {
        if(friend.fromUser == LovciVrcholu.getDatabaseHelper().getLoggedUser().id) {
            if(friend.requestAccepted == 0l) {
                deleteFriendship(friend);
            }
        } else {
            if(friend.requestAccepted == 0l) {
                declineFriendship(friend);
            }
        }
    }

    private void acceptFriendship(Friend friend) {
        UserDeviceUpdater.createUpdateFriendRequest(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable callingTask, int taskCode, int resultCode, String data, String dataRaw, Object result) {
                if(!isVisible()) {return;}
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFriendsData();
                    }
                });
            }

            @Override
            public void taskMessage(Runnable callingTask, String message) {}
        }, friend.id, "accept");
    }

    private void declineFriendship(Friend friend) {
        UserDeviceUpdater.createUpdateFriendRequest(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable callingTask, int taskCode, int resultCode, String data, String dataRaw, Object result) {
                if(!isVisible()) {return;}
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFriendsData();
                    }
                });
            }

            @Override
            public void taskMessage(Runnable callingTask, String message) {}
        }, friend.id, "decline");
    }

    private void deleteFriendship(Friend friend) {
        UserDeviceUpdater.createUpdateFriendRequest(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable callingTask, int taskCode, int resultCode, String data, String dataRaw, Object result) {
                if(!isVisible()) {return;}
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFriendsData();
                    }
                });
            }

            @Override
            public void taskMessage(Runnable callingTask, String message) {}
        }, friend.id, "delete");
    }






    class AdapterFriends extends BaseAdapter {
        private List<Friend> items;
        private Context mContext;

        public AdapterFriends(Context mContext, List<Friend> items) {
            this.mContext = mContext;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v= convertView;
            if(v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.friend_list_item, null);
            }

            CircularImageView iv_avatar = (CircularImageView) v.findViewById(R.id.avatar);
            ImageView iv_status = (ImageView)v.findViewById(R.id.iv_status);
            ImageView iv_status2 = (ImageView)v.findViewById(R.id.iv_status2);
            TextView tv_name = (TextView)v.findViewById(R.id.name);
            TextView tv_points = (TextView)v.findViewById(R.id.points);
            TextView tv_lastAscentName = (TextView)v.findViewById(R.id.lastAscentName);
            TextView tv_lastAscentDate = (TextView)v.findViewById(R.id.lastAscentDate);
            TextView tv_lastDateLogin = (TextView)v.findViewById(R.id.lastAscentDateLogin);

            Friend item = items.get(position);

            iv_status.setVisibility(View.GONE);
            iv_status2.setVisibility(View.GONE);

            if(item.fromUser == LovciVrcholu.getDatabaseHelper().getLoggedUser().id) {
                if(item.requestAccepted == 0l) {//čeká to na schválení ze strany friend
                    iv_status.setImageResource(R.drawable.ic_waiting);
                    iv_status2.setImageResource(R.drawable.kruhove_tlacitko_delete2);

                    iv_status.setVisibility(View.VISIBLE);
                    iv_status2.setVisibility(View.VISIBLE);

                } else {
                    if(item.requestAccepted != 0l) {//už jsme přátelé - nabídnout odebrání
                        iv_status.setVisibility(View.VISIBLE);
                        iv_status.setImageResource(R.drawable.kruhove_tlacitko_delete2);
                    }
                }
            } else {//žádost od přítele
                if(item.requestAccepted == 0l) {//čeká to na schválení ze strany loggedUser
                    iv_status.setImageResource(R.drawable.ic_accept);
                    iv_status2.setImageResource(R.drawable.ic_decline);

                    iv_status.setVisibility(View.VISIBLE);
                    iv_status2.setVisibility(View.VISIBLE);
                } else {
                    if(item.requestAccepted != 0l) {//už jsme přátelé - nabídnout odebrání
                        iv_status.setVisibility(View.VISIBLE);
                        iv_status.setImageResource(R.drawable.kruhove_tlacitko_delete2);
                    }
                }
            }

            iv_status.setTag(item);
            iv_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Friend friend = (Friend)v.getTag();
                    changeFriendship(friend);
                }
            });

            iv_status2.setTag(item);
            iv_status2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Friend friend = (Friend)v.getTag();
                    changeFriendship2(friend);
                }
            });


            tv_name.setText(item.getFriendName(loggedUser));
            tv_points.setText(""+item.getFriendPoints(loggedUser));
            tv_lastAscentName.setText(item.getFriendLastAscentName(loggedUser));
            tv_lastAscentDate.setText(item.getFriendLastAscent(loggedUser) == 0?"":Tools.formatDate(item.getFriendLastAscent(loggedUser), "dd.MM.yyyy"));
            tv_lastDateLogin.setText(Tools.formatDate(item.getFriendLastLogin(loggedUser)));

            File avatar = Tools.getFriendAvatarPath(mContext, item.getFriendID(loggedUser));
            if(avatar.exists() && avatar.length() > 0) {
                iv_avatar.setImageBitmap(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
            } else {
                iv_avatar.setImageResource(R.drawable.app_icon);

                if(!item.avatarLoadRunned) {
                    updateFriendAvatar(item.getFriendID(loggedUser));
                    item.avatarLoadRunned = true;
                }
            }

            return v;
        }
    }

}
