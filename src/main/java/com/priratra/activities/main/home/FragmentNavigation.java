/*
 * Shows the navigation drawer's contents: a profile header plus a two-level list of sections and
 * their items, and opens the matching screen when an entry is tapped. An outer RecyclerView with
 * SectionAdapter shows one row per Category, and each row holds a nested RecyclerView whose
 * ItemAdapter draws that category's NavItems. Selection is stored both as a flag on the NavItem
 * and as the selectedSection/selectedItem indices; a tap or a header click moves it, then notifies
 * the outer adapter so every section rebinds and redraws. The host activity must call setupDrawer
 * to connect this fragment to its DrawerLayout and Toolbar.
 */
package com.priratra.activities.main.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priratra.R;
import com.priratra.activities.common.ActivityChangePassword;
import com.priratra.activities.common.ActivityFeedback;
import com.priratra.activities.common.ActivityUtilityWebview;
import com.priratra.activities.main.garage.ActivityMyGarage;
import com.priratra.activities.main.marker.ActivityMoreData;
import com.priratra.activities.main.profile.ActivityProfile;
import com.priratra.model.Category;
import com.priratra.model.NavItem;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.AppRatingHelper;
import com.priratra.utils.helpers.ImageLoadHelper;
import com.priratra.utils.system.NetworkUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentNavigation extends Fragment{
    /**
     * Created and filled in onViewCreated; stays null before that, which is why
     * SectionAdapter.getItemCount reports zero for a null list.
     */
    private ArrayList<Category> navSections;
    /**
     * These two indices point at the currently highlighted NavItem; -1 in either one means nothing
     * is selected yet, so the clearing step is skipped.
     */
    private int selectedSection = -1;
    private int selectedItem = -1;
    /**
     * Assigned in onViewCreated and used by ItemAdapter.bindItem to resolve icon tint colours.
     */
    private Context context;
    private SectionAdapter sectionAdapter;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private CircleImageView profileImage;
    private TextView profileName;
    private TextView profileDetail;

    /**
     * Opens the profile screen from the header and moves the highlight to the first item of the
     * first section, the Profile entry built in buildSections. Unlike item taps, this path does
     * not check connectivity.
     */
    private void selectProfile()
    {
        startActivity(new Intent(getActivity(), ActivityProfile.class));
        // Un-highlights the old item and drops its flag before the new one is marked, so that only
        // one item shows as selected.
        if (selectedSection != -1 && selectedItem != -1)
        {
            NavItem navItem = navSections.get(selectedSection).getItems().get(selectedItem);
            navItem.setSelected(false);
            navItem.setFlag(null);
        }

        // Hard-coded to section 0, item 0; if buildSections is reordered, this must change with
        // it.
        NavItem navItem = navSections.get(0).getItems().get(0);
        navItem.setSelected(true);
        navItem.setFlag(null);

        selectedSection = 0;
        selectedItem = 0;

        // Rebinding the outer list makes bindSection call refresh on each nested ItemAdapter,
        // which redraws the changed NavItems.
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Appends two categories to navSections, and their item order is the position map used by
     * ItemViewHolder.onClick: section 0 holds Profile, Garage, Bookmarked and Parking Booking, and
     * section 1 holds Feedback, Change Password, About, Rate Us and Privacy Policy. The view
     * argument is not read.
     */
    private void buildSections(View view)
    {
        ArrayList<NavItem> items = new ArrayList<>();
        items.add(new NavItem(R.drawable.icon_vd_nav_profile, getString(R.string.string_activity_name_profile), null,R.color.colorNav));
        items.add(new NavItem(R.drawable.image_nav_garage, getString(R.string.string_activity_name_garage), null, R.color.colorNav));
        items.add(new NavItem(R.drawable.image_nav_bookmar, getString(R.string.string_activity_name_bookmarked), null, R.color.colorNav,1));
        // The third argument is the item's flag text; bindItem shows it in a badge until the item
        // is tapped, when onClick clears it.
        items.add(new NavItem(R.drawable.image_nav_booking, getString(R.string.string_activity_name_parking_booking), "Coming Soon", R.color.colorNav));
        navSections.add(new Category("User Panel", items));

        items = new ArrayList<>();
        items.add(new NavItem(R.drawable.icon_vd_nav_feedback, getString(R.string.string_activity_name_feedback), null, R.color.colorNav));
        items.add(new NavItem(R.drawable.icon_vd_nav_password, getString(R.string.string_activity_name_change_password), null, R.color.colorNav,1));
        items.add(new NavItem(R.drawable.image_nav_about, getString(R.string.string_activity_name_about), null,
                R.color.colorNav));
        items.add(new NavItem(R.drawable.image_nav_rating,getString(R.string.string_activity_rate_us), null,
                R.color.colorNav));
        items.add(new NavItem(R.drawable.icon_vd_nav_privacy, getString(R.string.string_activity_name_privacy_policy), null,R.color.colorNav));
        navSections.add(new Category("Other",items));
    }

    /**
     * Refreshes the header from the session's profile map. A key that is missing or null leaves
     * the matching text view as it was, except the avatar, which falls back to a default image.
     */
    private void updateProfileInfo()
    {
        HashMap<String,String> userDetails=MyApplication.getSession().getProfileMap();
        // Name takes priority over Email; for example, a map with only Email set shows the email
        // address as the header name.
        if(userDetails.get("Name")!=null)
        {
            profileName.setText(userDetails.get("Name"));
        }else if (userDetails.get("Email")!=null)
        {
            profileName.setText(userDetails.get("Email"));
        }

        if (userDetails.get("Mob")!=null)
        {
            profileDetail.setText(userDetails.get("Mob"));
        }

        // A null "Dp" value gets the bundled default icon; any other value is passed to
        // ImageLoadHelper.loadAvatar along with the target view.
        if (userDetails.get("Dp")==null)
        {
            profileImage.setImageResource(R.drawable.icon_user_default);
        }else
        {
            ImageLoadHelper.loadAvatar(userDetails.get("Dp"),profileImage);
        }
    }

    /**
     * Must run before updateProfileInfo, because it assigns the three header views that method
     * writes to; onViewCreated runs it before onResume.
     */
    private void bindViews(View view)
    {
        profileImage = (CircleImageView) view.findViewById(R.id.id_nav_profile_image);
        profileName = (TextView) view.findViewById(R.id.id_nav_profile_name);
        profileDetail = (TextView) view.findViewById(R.id.id_nav_profile_detail);
        view.findViewById(R.id.id_nav_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectProfile();
            }
        });
    }

    /**
     * Builds the toggle that links the drawer to the toolbar's navigation icon, registers it as a
     * drawer listener and returns it so the host can forward its own callbacks to it.
     * onConfigurationChanged relies on this having run first.
     */
    public android.support.v7.app.ActionBarDrawerToggle setupDrawer(DrawerLayout drawerLayout, Toolbar toolbar)
    {
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open , R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView){
                super.onDrawerOpened(drawerView);
                // Records in the session, on the first opening, that the drawer has been opened;
                // later openings find the flag already set and leave it alone.
                if (!MyApplication.getSession().isSharedNav())
                {
                    MyApplication.getSession().setSharedNav(true);
                }
                // Rebinding on each opening makes the items reflect any NavItem changes made while
                // the drawer was closed.
                sectionAdapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState runs after the pending layout pass, so the toggle icon matches the drawer's
        // real open or closed state rather than its state at setup time.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        return drawerToggle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_activity_home_nav,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        bindViews(view);
        // The list has to exist before buildSections fills it and before the adapter is attached,
        // because the adapter reads navSections directly.
        navSections = new ArrayList<>();
        buildSections(view);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.id_recycler_view);
        // The outer list's size does not depend on its contents, so item changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        sectionAdapter = new SectionAdapter();
        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole section list, selection and flag state included, under the class's
        // simple name; this requires Category to be Parcelable.
        outState.putParcelableArrayList(FragmentNavigation.class.getSimpleName(),navSections);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is only assigned in setupDrawer, so that call must happen before any
        // configuration change reaches this fragment.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-reads the session every time onResume runs, so profile edits made elsewhere appear in the
        // header.
        updateProfileInfo();
    }

    /**
     * Binds one category's NavItems into a nested list and turns taps into navigation. It keeps
     * the category's list by reference, so changes made to the NavItems show up on the next
     * refresh.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder>
    {
        /**
         * Resolved when the adapter is created, which happens while a section holder is built, so
         * the fragment is attached to its resources by then.
         */
        private int selectedTextColor=getResources().getColor(R.color.colorPrimaryDark);
        private int normalTextColor=getResources().getColor(R.color.colorNavText);
        private ArrayList<NavItem> items;
        private int sectionIndex;

        /**
         * sectionIndex is the category's position in navSections, and onClick uses it to choose
         * which switch maps a tapped position to a screen.
         */
        private void setData(ArrayList<NavItem> items, int sectionIndex)
        {
            this.items=items;
            this.sectionIndex=sectionIndex;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public ItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
           return createItemHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ItemViewHolder holder, int position)
        {
            bindItem(holder,position);
        }

        public void bindItem(ItemViewHolder holder, int position)
        {
            // The selected item gets the selected view state, primary-dark text and a primary-dark
            // icon tint; the others get normal text and their own colour resource as the tint.
            NavItem navItem=items.get(position);
            holder.nameView.setText(navItem.getName());
            holder.iconView.setImageResource(navItem.getIconRes());
            if (navItem.isSelected())
            {
                holder.itemView.setSelected(true);
                holder.nameView.setTextColor(selectedTextColor);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            }else
            {
                holder.itemView.setSelected(false);
                holder.nameView.setTextColor(normalTextColor);
                holder.iconView.setColorFilter(ContextCompat.getColor(context, navItem.getColorRes()));
            }

            // The badge is shown only while the item has flag text, and it is removed from the
            // layout entirely otherwise.
            if (navItem.getFlag()!=null)
            {
                holder.flagView.setText(navItem.getFlag());
                holder.flagView.setVisibility(View.VISIBLE);
            }else
            {
                holder.flagView.setVisibility(View.GONE);
            }
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType)
        {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_home_nav_recycler_layout, parent, false));
        }

        void refresh()
        {
           notifyDataSetChanged();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private TextView nameView,flagView;
            private AppCompatImageView iconView;
            ItemViewHolder(View itemView)
            {
                super(itemView);
                flagView=(TextView) itemView.findViewById(R.id.id_text_flag);
                nameView=(TextView)itemView.findViewById(R.id.id_text_name);
                iconView=(AppCompatImageView) itemView.findViewById(R.id.id_image);
                itemView.setOnClickListener(this);
            }

            /**
             * Does nothing at all while offline: no screen opens and the highlight stays where it
             * was. Once online, it opens the screen for the tapped (section, position) pair, then
             * moves the highlight to the tapped item.
             */
            @Override
            public void onClick(View v)
            {
                int position = getAdapterPosition();
                if (NetworkUtils.isConnected(getActivity()))
                {
                    Intent intent=null;
                    if(sectionIndex==0)
                    {
                        switch (position)
                        {

                            // Section 0 positions: 0 Profile, 1 Garage, 2 Bookmarked, and 3
                            // Parking Booking, which has no case and so opens nothing.
                            case 0:
                                intent=new Intent(getContext(), ActivityProfile.class);
                                break;

                            case 1:
                                intent=new Intent(getContext(), ActivityMyGarage.class);
                                break;

                            case 2:
                                // Started from the host activity with its REQ_PICK_PLACE, so that
                                // activity receives the result, not this fragment.
                                getActivity().startActivityForResult(new Intent(getContext(), ActivityMoreData.class).
                                                putExtra("14", 0),
                                        ActivityHome.REQ_PICK_PLACE);
                                break;
                        }
                    }else if(sectionIndex==1)
                    {
                        switch (position)
                        {
                            // Section 1 positions: 0 Feedback, 1 Change Password, 2 About, 3 Rate
                            // Us and 4 Privacy Policy.
                            case 0:
                                intent=new Intent(getContext(), ActivityFeedback.class)
                                        .putExtra("10","Report/Help");
                                break;

                            case 1:
                                intent=new Intent(getContext(), ActivityChangePassword.class);
                                break;

                            case 2:
                                // Both web-view items use ActivityUtilityWebview and differ only
                                // by extra "0": 1 for the About item, 0 for the privacy-policy
                                // item.
                                intent=new Intent(getContext(), ActivityUtilityWebview.class)
                                .putExtra("0",1);
                                break;

                            case 3:
                                // Rate Us hands off to the helper and leaves intent null, so the
                                // startActivity step below is skipped.
                                AppRatingHelper.rateApp(getActivity());
                                break;

                            case 4:
                                intent=new Intent(getContext(), ActivityUtilityWebview.class)
                                        .putExtra("0",0);
                                break;
                        }
                    }

                    // intent stays null for Bookmarked, Rate Us and Parking Booking, which either
                    // started their own flow or have nothing to open.
                    if (intent!=null)
                    {
                        startActivity(intent);
                    }

                    // Clear the previous selection, then highlight the tapped item
                    if (selectedSection != -1 && selectedItem != -1) {
                        NavItem navItem = navSections.get(selectedSection).getItems().get(selectedItem);
                        navItem.setSelected(false);
                        // Every section index except 3 clears the old item's flag here; both
                        // sections built by buildSections have indices 0 and 1.
                        if (sectionIndex!=3)
                        {
                            navItem.setFlag(null);
                        }
                    }


                    // The tapped item is still highlighted even when no screen opened. For
                    // example, tapping Parking Booking (section 0, position 3) selects it and
                    // clears its "Coming Soon" badge.
                    NavItem navItem = navSections.get(sectionIndex).getItems().get(position);
                    navItem.setSelected(true);
                    if (sectionIndex != 3) {
                        navItem.setFlag(null);
                    }

                    selectedSection = sectionIndex;
                    selectedItem = position;

                    // Goes through the outer adapter rather than this one, so the previously
                    // selected item in the other section is redrawn as well.
                    sectionAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Produces one row per Category, each holding its own nested list of items.
     */
    private class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder>{


        @Override
        public int getItemCount() {
            return navSections != null ? navSections.size(): 0;
        }

        @Override
        public SectionAdapter.SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSectionHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SectionAdapter.SectionViewHolder holder, int position)
        {
            bindSection(holder, position);
        }

        public void bindSection(SectionViewHolder holder, int position)
        {
            Category category = navSections.get(position);
            // isExpanded records that this category's items were already handed to a nested
            // adapter. The first bind passes the list by reference and sets the flag. Later binds
            // pass it again, since a recycled holder may come back at the other section's
            // position, and redraw so mutations to NavItems appear.
            if (category.isExpanded()) {
                holder.itemAdapter.setData(category.getItems(), position);
                holder.itemAdapter.refresh();
            }else
            {
                category.setExpanded(true);
                holder.itemAdapter.setData(category.getItems(), position);
            }
            // Runs on every bind, so a holder recycled to another position picks up the right
            // title.
            holder.titleView.setText(category.getName());
        }

        public SectionViewHolder createSectionHolder(ViewGroup parent, int viewType)
        {
            return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_home_nav_recycler_layout_parent, parent, false));
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder
        {
            ItemAdapter itemAdapter;
            private TextView titleView;

            /**
             * Each section holder creates its own nested RecyclerView and ItemAdapter once;
             * bindSection then only swaps in that section's data.
             */
            public SectionViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.id_text);
                RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.id_recycler_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                itemAdapter = new ItemAdapter();
                recyclerView.setAdapter(itemAdapter);
            }
        }
    }
}
