/*
 * Shows a bottom sheet of installed apps that can receive a share, plus a copy-to-clipboard cell,
 * and sends the caller's text, subject and optional file to the app that is tapped. The caller
 * attaches an Activity, then calls showShareSheet, which stores the share data and shows the
 * sheet. While the sheet is set up, a background task loads the installed apps and keeps the
 * launchable ones whose package names are in a fixed set. When the task finishes, the adapter is
 * refreshed. Any tap closes the sheet.
 */
package com.priratra.utils.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.priratra.R;
import com.priratra.utils.system.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends BottomSheetDialogFragment {
    /**
     * Apps shown in the grid. It stays empty until the background load finishes and is then
     * replaced by the result, and the grid always has one more cell than this list.
     */
    private List<ApplicationInfo> apps;
    /**
     * Set by initApps from the attached activity; used to filter apps and to load their labels and
     * icons.
     */
    private PackageManager packageManager;
    private Activity activity;
    private String shareText;
    private String shareSubject;
    /**
     * Optional file to attach; when it is null the share goes out as plain text.
     */
    private File shareFile;
    private AppAdapter adapter;

    // Keeps only launchable apps from the list of supported share targets
    private List<ApplicationInfo> filterShareApps(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> finalList = new ArrayList<>();
        // Each entry is checked on its own: an exception skips that entry and the loop goes on.
        for (ApplicationInfo info : list) {
            try {
                String packageName = info.packageName;
                // Apps with no launch intent are dropped before the name test, so an app in the
                // set with no launcher entry is not shown.
                if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                    boolean shouldBeAdded = packageName.equals("com.whatsapp")
                            || packageName.equals("com.android.bluetooth")
                            || packageName.equals("com.twitter.android")
                            || packageName.equals("com.bsb.hike")
                            || packageName.equals("com.google.android.talk")
                            || packageName.equals("com.lenovo.anyshare.gps")
                            || packageName.equals("com.google.android.gm")
                            || packageName.equals("com.google.android.apps.docs")
                            || packageName.equals("com.facebook.katana")
                            || packageName.equals("com.facebook.orca")
                            || packageName.equals("com.facebook.lite")
                            || packageName.equals("com.google.android.apps.plus")
                            || packageName.equals("com.pinterest")
                            || packageName.equals("com.textedin.android")
                            || packageName.equals("com.reddit.frontpage")
                            || packageName.equals("com.tumblr")
                            || packageName.equals("com.imo.android.imoim")
                            || packageName.equals("jp.naver.line.android")
                            || packageName.equals("com.tencent.mm")
                            || packageName.equals("kik.android")
                            || packageName.equals("com.skype.m2")
                            || packageName.equals("org.telegram.messenger")
                            || packageName.equals("com.snapchat.android")
                            || packageName.equals("com.instagram.android")
                            || packageName.equals("org.telegram.messenger")
                            || packageName.equals("com.android.email")
                            || packageName.equals("com.android.mms");
                    if (shouldBeAdded) {
                        finalList.add(info);
                    }
                }
            } catch (Exception e) {
            }
        }
        return finalList;
    }

    /**
     * Needs attachActivity to have run first, since the package manager comes from that activity.
     */
    private void initApps() {
        packageManager = activity.getPackageManager();
        apps = new ArrayList<>();
    }

    /**
     * Puts the text on the clipboard with the toast string as its label, and shows the toast only
     * when the clipboard service was found.
     */
    private void copyToClipboard(String link) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.string_toast_url_copied), link);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            ToastUtils.showToastResource(getActivity(), R.string.string_toast_url_copied, Toast.LENGTH_LONG);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.library_share_files, null);
        dialog.setContentView(view);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.id_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // The app load starts only when no list is held yet, so setting up the sheet again with a
        // loaded list reuses that list.
        if (apps == null || apps.isEmpty()) {
            initApps();
            new LoadAppsTask().execute();
        }
        // setupDialog runs on the main thread, and the task's result is delivered there only after
        // this method returns, so the adapter exists by the time onPostExecute notifies it.
        adapter = new AppAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stores the share data before showing, because the tap handlers read these fields.
     */
    public void showShareSheet(FragmentManager manager, File shareableFile, String shareText, String shareSubject) {
        this.shareSubject = shareSubject;
        this.shareText = shareText;
        this.shareFile = shareableFile;
        show(manager, getTag());
    }

    /**
     * Must be called before the sheet is set up; initApps, the clipboard path and the share path
     * all use this activity.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    private class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.library_share_app_recycler, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // The position one past the last app is the clipboard cell. With no apps loaded that
            // is position 0, and the cell is left unbound until the list arrives.
            if (position == apps.size()) {
                if (apps.size() != 0) {
                    holder.nameView.setText("Copy to\nClipboard");
                    // Padding and tint are set here and undone in the app branch, because a
                    // recycled holder can move between the clipboard cell and an app cell.
                    holder.iconView.setPadding(10, 10, 10, 10);
                    holder.iconView.setImageResource(R.drawable.icon_vd_copy);
                    holder.iconView.setColorFilter(ContextCompat.getColor(activity, R.color.colorIconAlpha));
                }
            } else {
                // The label and icon are loaded from the package manager on each bind.
                ApplicationInfo appInfo = apps.get(position);
                holder.iconView.setPadding(0, 0, 0, 0);
                holder.iconView.clearColorFilter();
                holder.nameView.setText(appInfo.loadLabel(packageManager));
                holder.iconView.setImageDrawable(appInfo.loadIcon(packageManager));
            }
        }

        // One extra cell for the copy-to-clipboard entry
        @Override
        public int getItemCount() {
            return apps.size() + 1;
        }

        class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameView;
            AppCompatImageView iconView;

            AppViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.id_name);
                iconView = (AppCompatImageView) itemView.findViewById(R.id.id_image);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Same rule as in binding: position apps.size() is the clipboard cell, which
                // copies shareText.
                if (getAdapterPosition() == apps.size()) {
                    copyToClipboard(shareText);
                } else {
                    ApplicationInfo appInfo = apps.get(getAdapterPosition());
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // With a file, the stream is attached and the type is set to any. From
                        // Android N the URI comes from the app's FileProvider authority, and older
                        // versions get a file URI.
                        if (shareFile != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, "com.priratra.fileprovider", shareFile) : Uri.fromFile(shareFile));
                            intent.setType("*/*");
                        } else {
                            intent.setType("text/plain");
                        }
                        // Text and subject go on every share, with or without a file.
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        // Targets the tapped package, so no chooser appears; any failure to start
                        // it is swallowed.
                        intent.setPackage(appInfo.packageName);
                        ShareDialog.this.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                // Runs after either branch, so each tap closes the sheet.
                ShareDialog.this.dismiss();
            }
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, List<ApplicationInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ApplicationInfo> doInBackground(Void... params) {
            // Runs off the main thread. The whole list is replaced, not appended to, in
            // onPostExecute, which runs on the main thread and tells the adapter.
            return filterShareApps(packageManager.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES));
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> loaded) {
            super.onPostExecute(loaded);
            // Replaces the list and redraws the grid, which also fills the clipboard cell left
            // blank while no apps were loaded.
            apps = loaded;
            adapter.notifyDataSetChanged();
        }
    }
}
