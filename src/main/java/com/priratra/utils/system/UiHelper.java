package com.priratra.utils.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priratra.R;
import com.priratra.fcm.AppPreferences;
import com.priratra.utils.MyApplication;
import com.priratra.utils.customview.CustomRecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every view lookup uses rootView when it is set and falls back to the activity otherwise.
 */
public class UiHelper {

    private Activity activity;

    private ProgressDialog progressDialog;

    private AppCompatImageView progressBar;
    /**
     * Captured once at construction, so a helper kept past midnight still treats the earlier date
     * as today.
     */
    private String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    // For swipe view handling
    private SwipeRefreshLayout refreshLayout;
    private View rootView;

    // Month names used in formatDate(), index 0 is unused
    private static String[] monthNames = {"","Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};

    public UiHelper(Activity activity) {
        this.activity = activity;
        initProgressDialog();
    }

    // Formats a date like: 17 Dec, 2018
    public String formatDate(int date, int month, int year) {
        return (date + " " + monthNames[month] + ", " + year);
    }

    // Give formatted Date and Time, Properly format the Date
    public String formatDateTime(String rawDateTime){

        // Comparing date with today
        if (rawDateTime.substring(0,10).equals(today) ){
            return "Today, "+formatTime(rawDateTime.substring(11, 19));
        }

        // Date, Month and Year
        return formatDate(Integer.parseInt(rawDateTime.substring(8,10)),Integer.parseInt(rawDateTime.substring(5,7)), Integer.parseInt(rawDateTime.substring(0,4)))+" "+formatTime(rawDateTime.substring(11, 19));
    }

    /**
     * Takes 24-hour "HH:mm..." and returns "hh:mm AM/PM" keeping the leading zero. "14:05:00"
     * gives "02:05 PM", "12:30:00" gives "12:30 PM", and midnight "00:15:00" gives "12:15 AM".
     */
    public String formatTime(String inTime) {
        int hour = Integer.parseInt(inTime.substring(0, 2));

        String mFormatedTime;
        // 12:00 PM
        if (hour==12)
            mFormatedTime = inTime.replace(inTime.substring(0, 2), "12").substring(0, 5)+" "+"PM";

            // 01:00 PM to 11:00 PM
        else if (hour>=12)
            mFormatedTime = ((hour-12)<10?("0" + (hour -12)):String.valueOf(hour - 12)) + inTime.substring(2, 5)+" "+"PM";

            // 12:00 AM
        else if (hour==0)
            mFormatedTime = "12" + inTime.substring(2, 5)+" "+"AM";

            // 01:00 AM to 11:00 AM
        else
            mFormatedTime = inTime.substring(0, 5)+" "+"AM";

        return mFormatedTime;
    }

    /**
     * Initialises the progress dialog once; afterwards it can be shown or dismissed from anywhere.
     */
    public void initProgressDialog() {
        // One dialog per helper. Back press cancels it, but a touch outside does not.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Processing..");
    }

    /**
     * Method to hide keyboard. Any error while hiding is ignored.
     */
    public void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus. The resulting exception is
        // swallowed, making the call a no-op.
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }catch (Exception e){
        }
    }

    /**
     * Method to Show Progressbar
     *
     * @param progressBarId R.id.ProgressBar
     */
    public AppCompatImageView showProgressBar(int progressBarId){
        // The found view is stored so hideProgressBar can reach it later.
        if (rootView != null)
            progressBar = (AppCompatImageView)rootView.findViewById(progressBarId);
        else
            progressBar = (AppCompatImageView)activity.findViewById(progressBarId);

        progressBar.setVisibility(View.VISIBLE);
        // The drawable must be set first, because startAnimation animates whatever drawable the
        // view currently holds.
        progressBar.setImageResource(R.drawable.avd_progress_bar);
        startAnimation(progressBar);
        return progressBar;
    }

    // Get Headers with Authentication
    public Map<String, String> getHeaders(){
        // getUidAndToken must return at least two entries: [0] is sent as "Uid" and [1] as "T".
        AppPreferences session = MyApplication.getSession();
        String[] uidAndToken = session.getUidAndToken();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Uid", uidAndToken[0]);
        headers.put("T", uidAndToken[1]);
        return headers;
    }

    /**
     * Method to Check string if it contains any value or not
     * @param jsonObject
     * @param mKeyName
     * @return True if the key exists and is not null
     */
    public boolean hasValue(JSONObject jsonObject, String mKeyName) {
        // Returns false for a null object, a missing key, or a key holding JSON null.
        return jsonObject != null && jsonObject.has(mKeyName) && !jsonObject.isNull(mKeyName);
    }

    /**
     * Start Animation for progress bar
     * @param pbar AppCompatImageView
     */
    public void startAnimation(AppCompatImageView pbar) {

        Drawable drawable = pbar.getDrawable();

        // The platform AnimatedVectorDrawable exists only from API 21; older devices get the
        // compat class. Any other drawable is left still.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable)drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat)drawable).start();
        }
    }

    /**
     * Set maximum valid length for EditText
     *
     * @param edit       view instance
     * @param limitValue maximum number of characters
     */
    public void setMaxLength(EditText edit, int limitValue) {
        // Replaces every existing filter on the field rather than adding to them.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(limitValue);
        edit.setFilters(filters);
    }

    /**
     * Method to Hide Progressbar
     */
    public void hideProgressBar(){
        if(progressBar!=null) {
            progressBar.setImageDrawable(null);
            progressBar.setVisibility(View.GONE);
        }
        stopRefreshing();
    }

    /**
     * Validate Fields Quickly using Utils with Strings
     * @param userInputText
     */
    public boolean validateNotEmpty(EditText userInputText) {
        boolean isError=true;

        if (TextUtils.isEmpty(userInputText.getText().toString())){
            showSnackbar(R.string.string_messages_cant_empty);
            userInputText.requestFocus();
            userInputText.setSelected(true);
            userInputText.setHintTextColor(activity.getResources().getColor(R.color.colorErrorMessage));
            return isError;
        }
        else {
            userInputText.setTextColor(activity.getResources().getColor(R.color.colorTextSuccess));
            userInputText.setSelected(false);
            return false;
        }
    }

    /**
     * Validate Email Input from Edit Text
     *
     * @param loginLayout required ScrollView
     * @param email       required EditText
     * @return True if EditText Value Empty or invalid email.
     */
    public boolean validateEmail(ScrollView loginLayout, EditText email) {
        boolean isError = true;

        // Empty and malformed input get different messages; the format check uses
        // Patterns.EMAIL_ADDRESS.
        if (TextUtils.isEmpty(email.getText().toString())){
            showError(email, loginLayout, R.string.string_messages_cant_empty);
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
            showError(email, loginLayout,R.string.string_messages_email_incorrect);
        }
        else {
            email.setTextColor(activity.getResources().getColor(R.color.colorTextSuccess));
            email.setSelected(false);
            return false;
        }
        return isError;
    }

    /**
     * Validate Phone number from The Edit box
     *
     * @param mLoginLayout required ScrollView
     * @param mPhoneNo required EditText
     * @param mCountryCode country calling code
     * @return True, if field value fails validation test
     */
    public boolean validatePhone(ScrollView mLoginLayout, EditText mPhoneNo, int mCountryCode) {
        boolean isError=true;

        String phoneNo = mPhoneNo.getText().toString();
        // A leading zero is rejected for every country code. Code 91 also needs exactly 10
        // characters starting with 7, 8 or 9: "9876543210" passes, "6123456789" fails. Other codes
        // only need to be non-empty.
        if (TextUtils.isEmpty(phoneNo)){
            showError(mPhoneNo, mLoginLayout, R.string.string_messages_cant_empty);
        }

        else if (phoneNo.startsWith("0")){
            showError(mPhoneNo, mLoginLayout, R.string.string_error_mesage_without_zero);
        }
        // Indian Country Code
        else if (mCountryCode == 91){
            // Indian number length not equal to 10 characters
            if (phoneNo.length() != 10){
                showError(mPhoneNo, mLoginLayout,R.string.string_message_error_number_length);
                return isError;
            }

            // Indian number does not begin 7,8 or 9 characters
            else if (!(phoneNo.startsWith("7") || phoneNo.startsWith("8") || phoneNo.startsWith("9"))){
                showError(mPhoneNo, mLoginLayout,R.string.string_message_number_should_be);
                return isError;
            }
            // Validation Success for indian number
            else {
                mPhoneNo.setTextColor(activity.getResources().getColor(R.color.colorTextSuccess));
                mPhoneNo.setSelected(false);
                return false;
            }
        }
        else {
            mPhoneNo.setTextColor(activity.getResources().getColor(R.color.colorTextSuccess));
            mPhoneNo.setSelected(false);
            return false;
        }
        return isError;
    }

    /**
     * An empty field shows only its hint, so that error colours the hint and uses a snackbar.
     * Other errors use an error toast and colour the typed text. With a ScrollView it scrolls to
     * the top before focusing the field.
     */
    private void showError(EditText errorView, ScrollView scrollView, int messageId) {
        if (messageId == R.string.string_messages_cant_empty){
            errorView.setHintTextColor(activity.getResources().getColor(R.color.colorErrorMessage));
            showSnackbar(messageId);
        }
        else {
            ToastUtils.showToastWithType(activity, activity.getString(messageId));
            errorView.setTextColor(activity.getResources().getColor(R.color.colorErrorMessage));
        }
        errorView.setSelected(true);
        if (scrollView != null)
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        errorView.requestFocus();
    }

    /**
     * Validate Password from Edit Text
     *
     * @param passwordEditText required EditText
     * @return True, If password empty or shorter than 5 characters.
     */
    public boolean validatePassword(EditText passwordEditText) {
        boolean isError= true;

        if (TextUtils.isEmpty(passwordEditText.getText().toString())){
            showError(passwordEditText, null,R.string.string_messages_cant_empty);
        }
        else if (passwordEditText.getText().toString().length()<5){
            showError(passwordEditText, null,R.string.string_utility_password_length);
        }
        else {
            passwordEditText.setTextColor(activity.getResources().getColor(R.color.colorTextSuccess));
            passwordEditText.setSelected(false);
            return false;
        }
        return isError;
    }

    /**
     * Shows progress dialog.
     */
    public void showProgressDialog() {
        progressDialog.show();
    }

    /**
     * Dismisses progress dialog.
     */
    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Shows snackbar with text provided in one of string resources. Uses resource ID as an argument.
     * Falls back to a toast if the snackbar cannot be shown.
     *
     * @param messageResId message resource ID used as the text
     */
    public void showSnackbar(int messageResId) {
        // Snackbar.make throws when the view id_coordinator_layout is missing and no parent is
        // found. The catch then shows the message as an error toast.
        try {
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.id_coordinator_layout), activity.getString(messageResId), Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.colorSnackBar));
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.colorTextWhite));
            snackbar.show();
        }catch (Exception e){
            ToastUtils.showToastWithType(activity, activity.getString(messageResId));
        }
    }

    /**
     * Returns the SwipeRefreshLayout with its color scheme set
     */
    public SwipeRefreshLayout setupSwipeRefresh() {
        // Stores the layout; showRefreshing depends on this having run first.
        if (rootView != null)
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_refresh);
        else
            refreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.id_swipe_refresh);

        refreshLayout.setColorSchemeColors(
                activity.getResources().getColor(R.color.bg_screen1),
                activity.getResources().getColor(R.color.bg_screen2),
                activity.getResources().getColor(R.color.bg_screen3),
                activity.getResources().getColor(R.color.bg_screen4)
        );

        return refreshLayout;
    }

    /**
     * Set Refresh to true
     */
    public void showRefreshing() {
        // Needs setupSwipeRefresh to have run, otherwise refreshLayout is null.
        refreshLayout.setRefreshing(true);
    }

    /**
     * Stops the refresh indicator if present
     */
    private void stopRefreshing() {
        // bypass errors if layout is null here
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the progress bar.
     */
    public void showLoader() {
        showProgressBar(R.id.id_progress_bar);
    }

    /**
     * hide loading from views
     */
    public void hideLoading() {
        hideProgressBar();
        stopRefreshing();
    }

    /**
     * Setup default recyclerview
     */
    public RecyclerView setupRecyclerView() {
        RecyclerView recyclerView;
        if (rootView != null)
            recyclerView = (RecyclerView) rootView.findViewById(R.id.id_recycler_view);
        else
            recyclerView = (RecyclerView) activity.findViewById(R.id.id_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);
        return recyclerView;
    }

    /**
     * Setup CustomRecyclerview with a linear layout manager
     */
    public CustomRecyclerView setupLinearRecyclerView() {
        CustomRecyclerView recyclerView;

        if (rootView != null)
            recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.id_recycler_view);
        else
            recyclerView = (CustomRecyclerView) activity.findViewById(R.id.id_recycler_view);

        recyclerView.setEmptyView(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        return recyclerView;
    }

    /**
     * Setup CustomRecyclerview
     */
    public CustomRecyclerView setupCustomRecyclerView() {
        CustomRecyclerView recyclerView;
        if (rootView != null)
            recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.id_recycler_view);
        else
            recyclerView = (CustomRecyclerView) activity.findViewById(R.id.id_recycler_view);

        recyclerView.setEmptyView(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);
        return recyclerView;
    }

    /**
     * Display the No Internet View
     */
    public void showNoInternet() {
        // Clears both loaders before revealing the no-internet view.
        hideProgressBar();
        stopRefreshing();
        if (rootView != null)
            rootView.findViewById(R.id.id_volley_error_no_internet_linear).setVisibility(View.VISIBLE);
        else
            activity.findViewById(R.id.id_volley_error_no_internet_linear).setVisibility(View.VISIBLE);
    }

    public void hideNoInternet() {
        if (rootView != null)
            rootView.findViewById(R.id.id_volley_error_no_internet_linear).setVisibility(View.GONE);
        else
            activity.findViewById(R.id.id_volley_error_no_internet_linear).setVisibility(View.GONE);
    }

    public View getEmptyView() {
        View emptyView;

        if (rootView != null)
            emptyView = rootView.findViewById(R.id.id_linear_inbox_empty);
        else
            emptyView = activity.findViewById(R.id.id_linear_inbox_empty);

        return emptyView;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model name already begins with it; the comparison is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Example: SDK 28 with release "9" gives "Android SDK: 28 (9)".
        return "Android SDK: " + sdkVersion + " (" + release+")";
    }

    public String getAndroidId() {
        String myAndroidDeviceId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The concatenation turns a null id into the text "null", so this method never returns
        // null.
        return ""+myAndroidDeviceId;
    }
}
