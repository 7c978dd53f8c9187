/*
 * Lets the user edit an email address, save it to the server, and optionally resend a verification
 * email. The current address arrives in intent extra "15" and a verified flag in extra "17".
 * onCreate reads both through initViews. The save menu item checks the field, copies its text into
 * email and calls saveEmail. saveEmail posts the address with auth headers and closes the screen
 * once the server sends a reply.
 */
package com.priratra.activities.main.profile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.priratra.R;
import com.priratra.dialog.AccountDialogController;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestHelper;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEmail extends AppCompatActivity
{
    private EditText emailField;
    /**
     * Holds the intent value at start and is replaced by the field text just before saving;
     * saveEmail sends this value, not the EditText contents.
     */
    private String email;
    private UiHelper loader;

    private void initViews()
    {
        emailField=(EditText) findViewById(R.id.id_edit_email);
        email = getIntent().getStringExtra("15");
        if (email != null)
        {
            emailField.setText(email);
            findViewById(R.id.id_button_resend).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Without a network the tap does nothing and shows no message.
                    if(NetworkUtils.isNetworkAvailable(ActivityEmail.this))
                    {
                        AccountDialogController controller = new AccountDialogController(ActivityEmail.this);
                        controller.showEmailVerifyDialog();
                    }
                }
            });
        }
        else
        {
            findViewById(R.id.id_button_resend).setVisibility(View.GONE);
        }
        if(getIntent().getBooleanExtra("17", true))
        {
            findViewById(R.id.id_button_resend).setVisibility(View.GONE);
        }
    }

    private void setupToolbar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.string_activity_name_email));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Inverts the result of UiHelper.validateEmail for the field, so saving goes ahead only when
     * that call returns false.
     */
    private boolean isEmailValid()
    {
        return !(loader.validateEmail(null,emailField));
    }

    private void saveEmail()
    {
        JSONObject object=new JSONObject();
        // A failure to build the body is only logged; the request is still sent, possibly without
        // the Email key.
        try
        {
            object.put("Email", email);
        }catch (JSONException e)
        {
            ToastUtils.logDebug(e.getMessage());
        }

        loader.showProgressDialog();
        RequestHelper.addRequest(new JsonObjectRequest(Request.Method.POST,"https://api.app.example/public/email/add",object,new Response.Listener<NetworkResponse>()
        {
            @Override
            public void onResponse(NetworkResponse response)
            {
                // The screen closes after both a success and a non-success reply, once the dialog
                // is dismissed; only onErrorResponse keeps it open for another try.
                if(RequestHelper.isSuccess(response))
                {
                    ToastUtils.showToastWithTypeCode(ActivityEmail.this, "Email Successfully Updated", 1);
                }
                else
                {
                    SnackbarHelper.showSnackbar(ActivityEmail.this,R.string.connection_something_went_wrong);
                }
                loader.dismissProgressDialog();
                finish();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ErrorHandler.handleError(ActivityEmail.this,error);
                loader.dismissProgressDialog();
            }
        })
        {
            // Sends RequestHelper's auth headers and asks for high priority, so Volley serves this
            // save ahead of normal-priority requests in the same queue.
            @Override
            public Map<String, String> getHeaders()
            {
                return RequestHelper.authHeaders();
            }

            @Override
            public Request.Priority getPriority()
            {
                return Request.Priority.HIGH;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initViews must run after setContentView because it looks up views in the inflated
        // layout.
        super.onCreate(savedInstanceState);
        loader=new UiHelper(this);
        setContentView(R.layout.main_activity_email);
        setupToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.id_menu_save)
        {
            if(isEmailValid() && isEmailValid())
            {
                // email is refreshed from the field here because saveEmail reads the field, not
                // the view.
                email=emailField.getText().toString();
                saveEmail();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
