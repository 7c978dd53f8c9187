/*
 * Shows the signed-in user's profile and lets them change the avatar or open screens to edit the
 * name and email. Each onResume starts ProfileService with a fresh ActionResultReceiver, and the
 * service answers through onResult, which stores the profile and binds it to the views. Tapping
 * the avatar fetches the avatar list into a dialog built once in onCreate. Choosing an entry
 * previews it, posts it to the server and, on success, stores it in the session, which bindProfile
 * reads. The pending Volley requests are kept in fields so a back press can cancel them.
 */
package com.priratra.activities.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.priratra.R;
import com.priratra.activities.main.garage.ActivityMyGarage;
import com.priratra.model.UserProfile;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.network.VolleyManager;
import com.priratra.otp.ActionResultReceiver;
import com.priratra.services.get.ProfileService;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.ImageLoadHelper;
import com.priratra.utils.helpers.LogoutHandler;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;
import com.priratra.utils.customview.CustomRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfile extends AppCompatActivity implements View.OnClickListener, ActionResultReceiver.ResultCallback
{
    private TextView nameText;
    private TextView emailText;
    private CircleImageView avatarImage;
    private AlertDialog avatarDialog;
    private UiHelper loader;
    /**
     * Kept so onBackPressed can cancel it; each fetch or update replaces the previous reference.
     */
    private JsonArrayRequest avatarRequest;
    private JsonObjectRequest updateRequest;
    /**
     * Starts as an empty UserProfile from onCreate and is replaced by each successful sync; the
     * edit screens and the avatar choice read it.
     */
    private UserProfile profile;
    /**
     * Avatar file names from the server, shared with AvatarAdapter. It is created in
     * createAvatarDialog, so that method must run before the adapter is asked for items.
     */
    private ArrayList<String> avatarUrls;
    private AvatarAdapter avatarAdapter;

    private void initViews()
    {
        nameText = (TextView) findViewById(R.id.id_text_name);
        emailText = (TextView) findViewById(R.id.id_text_email);
        avatarImage = (CircleImageView) findViewById(R.id.id_image);

        avatarImage.setOnClickListener(this);
        findViewById(R.id.id_edit_image).setOnClickListener(this);
        findViewById(R.id.id_image_edit_name).setOnClickListener(this);
        findViewById(R.id.id_image_edit_email).setOnClickListener(this);
    }

    private void setupToolbar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(getString(R.string.string_activity_name_profile));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    private void startProfileSync()
    {
        // The Handler is bound to the calling main thread, so onResult runs on the UI thread and
        // may touch views. A new receiver is created for each sync and reaches the service under
        // the "RECEIVER" extra.
        ActionResultReceiver resultReceiver = new ActionResultReceiver(new Handler());
        resultReceiver.setCallback(this);
        startService(new Intent(Intent.ACTION_SYNC,
                null, this, ProfileService.class).putExtra("RECEIVER",
                resultReceiver));
    }

    private void updateAvatar(final String avatar)
    {
        // The chosen file name is sent under "Name"; a JSON failure is ignored and the request
        // still goes out.
        JSONObject object=new JSONObject();
        try
        {
            object.put("Name", avatar);
        }catch (JSONException e)
        {
        }
        updateRequest=new JsonObjectRequest(Request.Method.POST,"https://api.app.example/public/avatar/set",object,new Response.Listener<NetworkResponse>()
        {
            @Override
            public void onResponse(NetworkResponse response)
            {
                // A null response does nothing. On success the session copy is updated so later
                // bindProfile calls show the new avatar. A failed reply only shows a snackbar, and
                // the preview set in AvatarHolder stays until the next bind reloads the session
                // value.
                if (response != null)
                {
                    if(RequestHelper.isSuccess(response))
                    {
                        avatarDialog.dismiss();
                        ToastUtils.showToastWithTypeCode(ActivityProfile.this, "Profile Pic Updated", 1);
                        MyApplication.getSession().saveProfilePic(avatar);
                    }
                    else
                    {
                        SnackbarHelper.showSnackbar(ActivityProfile.this,R.string.connection_something_went_wrong);
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ErrorHandler.handleError(ActivityProfile.this,error);
            }
        });
        RequestHelper.addRequest(updateRequest);
    }

    private void bindProfile()
    {
        // Reveals the content container once a profile is bound. Null fields leave the text the
        // view already shows, and the email heading turns black when the email is verified and the
        // error colour when it is not.
        findViewById(R.id.id_linear_parent).setVisibility(View.VISIBLE);
        TextView emailTitle = (TextView) findViewById(R.id.id_text_email_title);
        TextView contact= (TextView) findViewById(R.id.id_text_contact);
        if (profile.getName() != null)
        {
            nameText.setText(profile.getName());
        }
        if(profile.getContact()!=null)
        {
            contact.setText(profile.getContact());
        }
        if (profile.getEmail() != null)
        {
            emailText.setText(profile.getEmail());
        }
        if(profile.isEmailVerified())
        {
            emailTitle.setTextColor(getResources().getColor(R.color.colorTextBlack));
        }
        else
        {
            emailTitle.setTextColor(getResources().getColor(R.color.colorErrorMessage));
        }

        // The avatar is read from the session, not from profile, so it reflects the last update
        // the server accepted.
        ImageLoadHelper.loadAvatar(MyApplication.getSession().getProfilePic(), avatarImage);
    }

    private void createAvatarDialog()
    {
        // Built once and reused; each later open only fetches the list again.
        avatarDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_profile_pic, null);

        avatarDialog.setCancelable(true);
        avatarDialog.setCanceledOnTouchOutside(true);
        avatarDialog.setView(dialogLayout);

        avatarUrls=new ArrayList<>();
        CustomRecyclerView recyclerView = (CustomRecyclerView) dialogLayout.findViewById(R.id.id_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Two-column grid, with the loader handed to the list as its empty view.
        recyclerView.setEmptyView(loader);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        avatarAdapter=new AvatarAdapter();
        recyclerView.setAdapter(avatarAdapter);
    }

    private void fetchAvatars()
    {
        // Sends RequestHelper's auth headers. A successful reply replaces the list and redraws the
        // grid, while an error leaves the previous list on screen.
        avatarRequest = new JsonArrayRequest(Request.Method.GET, "https://api.app.example/public/avatar/get", null, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                addAvatarUrls(response);
                avatarAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ErrorHandler.handleError(ActivityProfile.this,error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(avatarRequest);
    }

    private void addAvatarUrls(JSONArray source)
    {
        // A null array leaves the current list unchanged. An entry that cannot be read as a string
        // is logged and skipped, so the list can be shorter than the array.
        if (source != null)
        {
            // The list is fetched again each time the dialog opens
            avatarUrls.clear();
            for (int i = 0; i < source.length(); i++)
            {
                try
                {
                    avatarUrls.add(source.getString(i));
                }
                catch (JSONException e)
                {
                    ToastUtils.logDebug(e.getMessage());
                }
            }
        }
    }

    @Override
    public void onResult(int result, Bundle bundle)
    {
        // The progress bar is hidden for every result code. Code 1 carries the profile under "13",
        // and a null value there keeps the previous profile without rebinding; code 2 means no
        // connection; any other code does nothing more.
        loader.hideProgressBar();
        switch (result)
        {
            case 1:
                profile = bundle.getParcelable("13");
                if (profile != null)
                {
                    bindProfile();
                }
                break;
            case 2:
                SnackbarHelper.showSnackbar(this,R.string.connection_check_no_internet);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_profile);
        // loader must exist before createAvatarDialog, which passes it to the grid as its empty
        // view, and before showLoader below.
        loader=new UiHelper(this);
        profile = new UserProfile();
        setupToolbar();
        initViews();
        createAvatarDialog();
        loader.showLoader();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Syncs on every resume, so edits made in ActivityName or ActivityEmail appear when the
        // user comes back.
        startProfileSync();
    }

    @Override
    public void onBackPressed()
    {
        // Cancels both pending avatar requests before leaving; the value RequestCanceller returns
        // replaces each field.
        avatarRequest= RequestCanceller.cancelRequest(avatarRequest);
        updateRequest=RequestCanceller.cancelRequest(updateRequest);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Every action here needs a connection; without one, only a snackbar appears. Before the
        // first sync, the edit screens receive the values of the empty profile.
        if(NetworkUtils.isNetworkAvailable(this))
        {
            switch (view.getId())
            {
                case R.id.id_edit_image:
                    fetchAvatars();
                    avatarDialog.show();
                    break;
                case R.id.id_image:
                    fetchAvatars();
                    avatarDialog.show();
                    break;
                case R.id.id_image_edit_name:
                    startActivity(new Intent(this, ActivityName.class).putExtra("15", profile.getName()));
                    break;
                case R.id.id_image_edit_email:
                    // Extra "17" carries the verified flag, which ActivityEmail uses to hide its
                    // resend button, and "15" carries the current value in both edit screens.
                    startActivity(new Intent(this, ActivityEmail.class)
                            .putExtra("17", profile.isEmailVerified())
                            .putExtra("15", profile.getEmail()));
                    break;
            }
        }
        else
        {
            SnackbarHelper.showSnackbar(this,R.string.connection_check_no_internet);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up button closes the screen directly.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //Handlers Methods
    public void onClickGarage(View view)
    {
        // Public and taking a single View, which is the form the layout android:onClick attribute
        // expects.
        startActivity(new Intent(this, ActivityMyGarage.class));
    }

    public void onClickLogout(View view)
    {
        new LogoutHandler(this).logout();
    }

    /**
     * Raw adapter over the outer avatarUrls list; onBindViewHolder casts to AvatarHolder, the only
     * holder type this adapter creates.
     */
    private class AvatarAdapter extends RecyclerView.Adapter
    {
        ImageLoader imageLoader;

        AvatarAdapter()
        {
            imageLoader = VolleyManager.getInstance().getImageLoader();
        }

        @Override
        public int getItemCount()
        {
            return avatarUrls.size();
        }

        public AvatarHolder createAvatarHolder(ViewGroup parent, int viewType)
        {
            return new AvatarHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_profile_pic_recycler,parent,false));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createAvatarHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindAvatarHolder((AvatarHolder)holder,position);
        }

        public void bindAvatarHolder(AvatarHolder holder, int position)
        {
            // Each entry is a file name appended to the avatar image path; a null entry shows the
            // default user icon instead.
            String url=avatarUrls.get(position);
            if(url!=null)
            {
                ImageLoadHelper.loadImage("https://api.app.example/Src/Images/avatar/" + url, holder.avatarView);
            }
            else
            {
                holder.avatarView.setImageResource(R.drawable.icon_user_default);
            }
        }

        class AvatarHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            NetworkImageView avatarView;

            AvatarHolder(View itemView)
            {
                super(itemView);
                avatarView = (NetworkImageView) itemView.findViewById(R.id.id_image_avatars);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // The new avatar is previewed and the dialog closed before the server answers; the
                // session copy changes only if updateAvatar gets a success reply.
                profile.setAvatar(avatarUrls.get(getAdapterPosition()));
                ImageLoadHelper.loadImage("https://api.app.example/Src/Images/avatar/" + profile.getAvatar(),avatarImage);
                avatarDialog.dismiss();
                updateAvatar(profile.getAvatar());
            }
        }
    }
}
