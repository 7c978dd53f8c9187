/*
 * Edits the user's display name and posts it to the server. The starting name comes from intent
 * extra "15" and is placed in the field. The save menu item checks through UiHelper that the field
 * is not empty, copies the text into name and calls saveName. saveName shows a progress dialog
 * while the request runs and closes the screen once the server replies.
 */
package com.priratra.activities.main.profile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.priratra.R;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestHelper;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityName extends AppCompatActivity
{
    private EditText nameField;
    /**
     * Holds the intent value until saving, then the field text; saveName serializes this value
     * rather than reading the EditText.
     */
    private String name;
    private UiHelper loader;

    private void initViews()
    {
        nameField=(EditText) findViewById(R.id.id_edit_name);
        name = getIntent().getStringExtra("15");
        // With no extra, the field keeps the text the layout gives it.
        if (name != null)
        {
            nameField.setText(name);
        }
    }

    private void setupToolbar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.string_activity_name_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean isNameValid()
    {
        // Saving proceeds only when UiHelper.validateNotEmpty returns false, which is why its
        // result is inverted here.
        return !(loader.validateNotEmpty(nameField));
    }

    private void saveName()
    {
        JSONObject object=new JSONObject();
        // A JSON failure is only logged, and the request is still sent.
        try
        {
            object.put("Name", name);
        }catch (JSONException e)
        {
            ToastUtils.logDebug(e.getMessage());
        }

        loader.showProgressDialog();
        // The body is passed in its string form, and no headers or priority are overridden, so
        // whatever defaults JsonObjectRequest has apply.
        RequestHelper.addRequest(new JsonObjectRequest(Request.Method.POST,"https://api.app.example/public/profile/updatename",object.toString(),new Response.Listener<NetworkResponse>()
        {
            @Override
            public void onResponse(NetworkResponse response)
            {
                // The dialog is dismissed before any message appears. Both a success and a failed
                // reply then close the screen, while onErrorResponse leaves it open.
                loader.dismissProgressDialog();

                if(RequestHelper.isSuccess(response))
                {
                    ToastUtils.showToastWithTypeCode(ActivityName.this, "Successfully Updated", 1);
                }
                else
                {
                    SnackbarHelper.showSnackbar(ActivityName.this,R.string.connection_something_went_wrong);
                }
                finish();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ErrorHandler.handleError(ActivityName.this,error);
                loader.dismissProgressDialog();
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loader=new UiHelper(this);
        setContentView(R.layout.main_activity_name);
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
        // Only the save item is handled here; every other item, including the up button, falls
        // through to the superclass.
        if(item.getItemId()==R.id.id_menu_save)
        {
            if(isNameValid())
            {
                name=nameField.getText().toString();
                saveName();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
