/*
 * Shows a dialog for picking a country and its dial code, and hands the picked entry to a
 * listener. Building the dialog with an Activity inflates the layout and at once fills the list.
 * When the local country store already holds data, the list comes from the store. Otherwise a
 * network request runs, and its JSON array response is parsed, saved to the store and then shown.
 * Each row shows a flag, the name with its ISO and "+code", and typing in the search field narrows
 * the list. A tap rewrites the entry's dial code, closes the dialog and calls the listener, and
 * release tears the dialog down and cancels the request.
 */
package com.priratra.utils.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.priratra.R;
import com.priratra.model.VehicleInfo;
import com.priratra.network.ErrorHandler;
import com.priratra.network.AuthJsonArrayRequest;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.network.VolleyManager;
import com.priratra.database.CountryDao;
import com.priratra.callbacks.ServiceCallbacks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodeDialog {

    /**
     * Set through setListener and called from the row click handler; release sets it back to null.
     */
    private ServiceCallbacks.VehicleListener listener;

    /**
     * Local store of countries. Its emptiness decides between a network fetch and a local load,
     * and it is written to after a fetch.
     */
    private CountryDao countryRepository;
    /**
     * Full list shown when the search text is empty. It is replaced on each load and cleared by
     * release, and both the adapter and the filter read it.
     */
    private ArrayList<VehicleInfo> countries;
    private AlertDialog dialog;
    private View dialogView;
    /**
     * Animated progress image shown during the network fetch. The response and error handlers test
     * it for null before touching any views.
     */
    private AppCompatImageView progressBar;
    private Activity activity;
    /**
     * Kept so release can cancel the fetch; it stays null when the list came from the local store.
     */
    private AuthJsonArrayRequest request;

    /**
     * Builds nothing: the dialog, view and store stay null, so getCountry, show, dismiss and
     * release need the Activity constructor instead.
     */
    public CountryCodeDialog() {
    }

    /**
     * Builds the dialog right away, which also starts loading the list, so data is loaded as soon
     * as the object exists, not when show is called.
     */
    public CountryCodeDialog(Activity activity) {
        this.activity = activity;
        countryRepository = new CountryDao(activity);
        createDialog();
    }

    /**
     * Queues a network fetch for the country list. On success the response is parsed and stored,
     * then the list is shown. On failure the error goes to the shared handler and the dialog is
     * closed. Both view steps are skipped when progressBar is null.
     */
    private void loadCountries(final CountryDao repository, final Activity activity) {

        request = new AuthJsonArrayRequest("http://api.service.example/public/country/2", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseCountries(response, repository);
                if (progressBar != null)
                    showCountryList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(activity, error);
                if (progressBar != null)
                    dismiss();
            }
        });
        // Nothing is sent until the request is queued here; the stored request field is what lets
        // release cancel it.
        RequestHelper.addRequest(request);
    }

    /**
     * Entries that lack any of countrycode, country, iso or flag, or hold JSON null for one, are
     * skipped instead of failing the whole parse. For example,
     * [{"country":"A","countrycode":91,"iso":"x","flag":"y"},{"country":"B"}] keeps one entry. An
     * entry with an unreadable field, such as a non-numeric countrycode, is skipped as well.
     */
    private void parseCountries(JSONArray countryData, CountryDao repository) {
        // A null array skips both parsing and saving.
        if (countryData != null) {
            try {
                // A fresh list per parse, so a second response never appends to an earlier result.
                countries = new ArrayList<>();
                for (int i = 0; i < countryData.length(); i++) {
                    JSONObject object = countryData.getJSONObject(i);
                    if (hasKey(object, "countrycode") && hasKey(object, "country") && hasKey(object, "iso") && hasKey(object, "flag")) {
                        try {
                            countries.add(new VehicleInfo(object.getString("country"), object.getInt("countrycode"), object.getString("iso"), object.getString("flag")));
                        } catch (JSONException e) {
                        }
                    }
                }
                // Only entries that passed the checks are saved; an empty array still calls
                // saveCountries, with an empty list.
                repository.saveCountries(countries);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * True only for a non-null object that has the key with a non-null value, so a key holding
     * JSON null counts as missing.
     */
    private boolean hasKey(JSONObject obj, String key) {
        return obj != null && obj.has(key) && !obj.isNull(key);
    }

    /**
     * Swaps the progress image for the list container, binds the full list and wires the search
     * field to the adapter.
     */
    private void showCountryList() {
        hideProgress();
        dialogView.findViewById(R.id.id_linear).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.id_dialog_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        final CountryAdapter adapter = new CountryAdapter(countries);
        recyclerView.setAdapter(adapter);

        EditText dialogEditText = (EditText) dialogView.findViewById(R.id.id_edit_country);

        // One list is reused for every keystroke and cleared first, so results never pile up;
        // after the first non-empty search the adapter holds a reference to it.
        final ArrayList<VehicleInfo> filteredCountries = new ArrayList<>();
        dialogEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field restores the full list rather than filtering by an empty
                // string.
                if (TextUtils.isEmpty(s)) {
                    adapter.setCountries(countries);
                } else {
                    filteredCountries.clear();
                    for (VehicleInfo info : countries) {
                        // Case-sensitive substring match on the name: with India and Indonesia,
                        // typing "Ind" keeps both, while "ind" keeps neither.
                        if (info.getName().contains(s)) {
                            filteredCountries.add(info);
                        }
                    }
                    adapter.setCountries(filteredCountries);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // Fetches from the server when nothing is stored locally yet
    private void fetchCountries() {
        // An empty store triggers the network load with progress shown. Otherwise the stored list
        // is shown at once and no request is made.
        if (countryRepository.isEmpty()) {
            showProgress();
            loadCountries(countryRepository, activity);
        } else {
            countries = new ArrayList<>();
            // The store returns the list to use; that result, not the list passed in, becomes
            // countries.
            countries = countryRepository.loadCountries(countries);
            showCountryList();
        }
    }

    private void showProgress() {
        // Shown before the fetch and hidden again by showCountryList through hideProgress.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setImageResource(R.drawable.avd_progress_bar);
    }

    private void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Looks up one country by numeric code in the local store, and returns null while the store is
     * empty, for example before the first fetch has saved anything.
     */
    public VehicleInfo getCountry(int code) {
        return !countryRepository.isEmpty() ? countryRepository.getCountryByCode(code) : null;
    }

    /**
     * Returns this so the call can be chained, for example before show.
     */
    public CountryCodeDialog setListener(ServiceCallbacks.VehicleListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds a cancelable dialog that ignores touches outside it, inflates its view, then starts
     * loading the list. Without an inflater no view is set and no load starts.
     */
    public void createDialog() {
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            dialogView = inflater.inflate(R.layout.dialog_country_code, null);
            progressBar = (AppCompatImageView) dialogView.findViewById(R.id.id_progress_bar);
            dialog.setView(dialogView);
            fetchCountries();
        }
    }

    /**
     * Dismisses the dialog, drops the list, cancels the fetch and nulls the listener and dialog.
     * Because dialog is then null, show and dismiss must not be called afterwards.
     */
    public void release() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (countries != null) {
            countries.clear();
            countries = null;
        }
        RequestCanceller.cancelRequest(request);
        listener = null;
        dialog = null;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Binds each entry to a row and holds its own list reference, which setCountries swaps between
     * the full and the filtered list.
     */
    private class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        ImageLoader imageLoader;
        ArrayList<VehicleInfo> countries;

        CountryAdapter(ArrayList<VehicleInfo> countries) {
            // The shared loader from VolleyManager fetches flag images; loadFlag fetches it again
            // if it is null.
            this.imageLoader = VolleyManager.getInstance().getImageLoader();
            this.countries = countries;
        }

        @Override
        public int getItemCount() {
            return countries.size();
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CountryViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dialog_country_code_recylcer, parent, false));
        }

        /**
         * Row view holding the flag image, dial code and name; a tap on the row picks that entry.
         */
        class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameView;
            NetworkImageView flagView;
            TextView codeView;

            CountryViewHolder(View itemView) {
                super(itemView);
                flagView = (NetworkImageView) itemView.findViewById(R.id.id_dialog_recycler_icon);
                codeView = (TextView) itemView.findViewById(R.id.id_dialog_recycler_code);
                nameView = (TextView) itemView.findViewById(R.id.id_dialog_recycler_name);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The chosen entry is changed in place before it is handed on. Its dial code
                // becomes "+" plus the code, so code 91 yields "+91". The dialog closes before the
                // listener is called, and a listener must have been set before any tap.
                VehicleInfo country = countries.get(getAdapterPosition());
                country.setDialCode("+" + country.getCountryCode());
                country.setFlag(country.getFlag());
                dialog.dismiss();
                listener.onCountry(country);
            }
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            // A row reads "Name (ISO)" and "+code", so an entry named India with iso IN and code
            // 91 shows "India (IN)" and "+91".
            VehicleInfo info = countries.get(position);
            holder.nameView.setText(info.getName() + " (" + info.getIso() + ")");
            holder.codeView.setText("+" + info.getCountryCode());
            // The flag URL is the fixed base followed by the entry's flag field as stored.
            String flagUrl = "http://flags.service.example/CountryFlag/" + info.getFlag();
            loadFlag(flagUrl, holder.flagView);
        }

        /**
         * Requests the image with the same placeholder for loading and for error, then binds the
         * URL to the view.
         */
        void loadFlag(String url, NetworkImageView imageView) {
            if (imageLoader == null) {
                imageLoader = VolleyManager.getInstance().getImageLoader();
            }
            imageLoader.get(url, ImageLoader.getImageListener(imageView, R.drawable.placeholder_image_light, R.drawable.placeholder_image_light));
            imageView.setImageUrl(url, imageLoader);
        }

        /**
         * Swaps the list the rows read from and redraws every row.
         */
        void setCountries(ArrayList<VehicleInfo> countries) {
            this.countries = countries;
            notifyDataSetChanged();
        }
    }
}
