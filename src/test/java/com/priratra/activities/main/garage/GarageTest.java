/*
 * Exercises the garage list, the vehicle picker dialog that home opens, and the add-car form, all
 * for a logged-in user whose vehicles live on the backend. The helpers share one pattern. choose
 * waits for the backend's spinner data before picking a type, a brand and a model. type fills in
 * the name and registration and submits. addCar follows the add-car activity that home started,
 * completes it and hands its result back to home, as after a real return. Tests also add vehicles
 * directly through the backend to check that the screens reload from it.
 */
package com.priratra.activities.main.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 23 and 24: the garage, the vehicle picker and the add-car screen, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090);
    }

    /**
     * True only when an adapter is present and one of its items equals the string; a null adapter
     * counts as not holding it.
     */
    private static boolean holds(Adapter adapter, String item) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) if (adapter.getItem(i).equals(item)) return true;
        return false;
    }

    /**
     * Matches the whole text of a visible view in the activity's window, not a substring.
     */
    private static boolean shows(Activity activity, String text) {
        return AppDriver.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Picks the type, then the brand once the backend's brands are in, and waits for the brand's models. */
    private static void choose(ActivityAddCar addCar, int typeId, String brand, String model) {
        Spinner brands = addCar.findViewById(R.id.id_spinner_brand), models = addCar.findViewById(R.id.id_spinner_model);
        // Brands arrive from the backend, and waiting here keeps the type click and the brand
        // selection from acting on an empty spinner.
        AppDriver.idleUntil(() -> holds(brands.getAdapter(), brand), 10000);
        // typeId is the id of one of the type radio buttons.
        addCar.findViewById(typeId).performClick();
        for (int i = 0; i < brands.getCount(); i++) if (brands.getItemAtPosition(i).equals(brand)) brands.setSelection(i);
        // With no model expected, waits for a model adapter that exists but is empty, which is how
        // a brand with no models of that type shows; otherwise waits for the model to appear.
        AppDriver.idleUntil(() -> model == null ? models.getCount() == 0 && models.getAdapter() != null : holds(models.getAdapter(), model), 10000);
        // Gives the screen a further 300 ms after the models arrive, before a model is selected.
        AppDriver.settle(300);
        // Selection goes by matching label; a label that is not present leaves the spinner
        // unchanged.
        if (model != null) for (int i = 0; i < models.getCount(); i++) if (models.getItemAtPosition(i).equals(model)) models.setSelection(i);
    }

    private static void type(Activity activity, String name, String regNo) {
        ((EditText) activity.findViewById(R.id.id_edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.id_edit_reg_no)).setText(regNo);
        activity.findViewById(R.id.id_button_submit).performClick();
    }

    /** Adds a car on the add-car screen the home screen opened, and hands its result back as the system would. */
    private static void addCar(ActivityHome home, String brand, String model, String name, String regNo) {
        // Peeking leaves the intent in place, so it can later be paired with the result through
        // receiveResult.
        Intent started = shadowOf(home).peekNextStartedActivity();
        ActivityAddCar addCar = AppDriver.follow(ActivityAddCar.class);
        // Every car added through this helper is an SUV.
        choose(addCar, R.id.id_radio_suv, brand, model);
        type(addCar, name, regNo);
        // The form finishes itself once the backend accepts the car, and RESULT_OK is required
        // before the result is passed on.
        AppDriver.idleUntil(addCar::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(addCar).getResultCode());
        shadowOf(home).receiveResult(started, shadowOf(addCar).getResultCode(), shadowOf(addCar).getResultIntent());
    }

    @Test
    public void carAddedFromHomeIsListedInGarageAndChosenOnHome() throws Exception {
        AppDriver.logIn(null);
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityHome home = controller.get();
        TextView garageButton = home.findViewById(R.id.id_text_car), count = home.findViewById(R.id.id_text_count);

        // With no car yet, the count frame opens the add-car screen.
        home.findViewById(R.id.id_frame_count).performClick(); // no car yet: the add-car screen
        addCar(home, "Hyundai", "Creta", "Family car", "dl01ab1234");
        // Once the result reaches home, the badge counts the new car.
        assertEquals("1", count.getText().toString());

        // With a car, the same frame opens the garage instead.
        home.findViewById(R.id.id_frame_count).performClick(); // now the garage
        // Home is paused and stopped as if the garage covered it, so the later restart and resume
        // run its return path.
        controller.pause().stop();
        ActivityMyGarage garage = AppDriver.follow(ActivityMyGarage.class);
        RecyclerView list = garage.findViewById(R.id.id_recycler_view);
        AppDriver.idleUntil(() -> list.getChildCount() == 1, 10000);
        // A row shows the name with the registration uppercased and split, so "dl01ab1234" becomes
        // "DL-01AB-1234", followed by the type label with model and brand.
        assertEquals(List.of("Family car ( DL-01AB-1234 )", "SUV - Creta ( Hyundai )"), AppDriver.visibleTexts(list));
        // Tapping the row chooses that car; after resuming, home's car button shows its name.
        list.getChildAt(0).performClick();
        garage.finish();

        controller.restart().resume();
        AppDriver.idleUntil(() -> garageButton.getText().toString().equals("Family car"), 10000);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void pickerAddsACarAndChoosesOne() throws Exception {
        String[] user = AppDriver.logIn(null);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get(); // home opens the picker
        // The picker is the latest dialog that home showed during setup.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView list = picker.findViewById(R.id.id_recycler_view);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(picker).contains(home.getString(R.string.label_main_no_vehicle)), 10000);
        // This car is added on the backend while the picker is open, so it can only show once the
        // picker reloads.
        AppDriver.call("POST", "/public/vehicle/add", new JSONObject().put("Name", "Old one").put("Type", 0).put("Brand", "Tata")
                .put("Model", "Tiago").put("RegNo", "UP16CD4321"), user[1], user[2]); // meanwhile added elsewhere

        picker.findViewById(R.id.id_button_submit).performClick();
        // The picker's add button starts the add-car screen for a result with request code 11.
        assertEquals(11, shadowOf(home).peekNextStartedActivityForResult().requestCode);
        addCar(home, "Mahindra", "Thar", "Weekend", "HR26XY9876");
        // The newly added car becomes the session's chosen vehicle.
        assertEquals("Weekend", MyApplication.getSession().getVehicleName());
        // Each row holds two texts, so two rows give the four expected lines; the reload includes
        // the car added elsewhere.
        AppDriver.idleUntil(() -> list.getChildCount() == 2, 10000);
        assertEquals(List.of("Old one ( UP-16CD-4321 )", "MINI - Tiago ( Tata )", "Weekend ( HR-26XY-9876 )", "SUV - Thar ( Mahindra )"), AppDriver.visibleTexts(list));
        assertFalse(AppDriver.visibleTexts(picker).contains(home.getString(R.string.label_main_no_vehicle)));

        // Choosing a row changes the session's vehicle while the picker stays open.
        list.getChildAt(0).performClick();
        assertEquals("Old one", MyApplication.getSession().getVehicleName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addCarChecksTheFormThenGoesHomeAfterVerification() throws Exception {
        AppDriver.logIn(null);
        // Opened with 1 under "14", the form finishes into home instead of returning a result.
        ActivityAddCar addCar = Robolectric.buildActivity(ActivityAddCar.class, new Intent().putExtra("14", 1)).setup().get();
        // This brand has no model for the SUV type, so submitting leaves no model chosen and is
        // refused.
        choose(addCar, R.id.id_radio_suv, "Honda", null); // Honda makes no SUV
        type(addCar, "City car", "DL3CAF0001");
        AppDriver.idleUntil(() -> shows(addCar, addCar.getString(R.string.string_message_choose_model)), 5000);

        choose(addCar, R.id.id_radio_mini, "Honda", "City");
        // An empty name is refused.
        type(addCar, "", "DL3CAF0001");
        AppDriver.idleUntil(() -> shows(addCar, addCar.getString(R.string.string_messages_cant_empty)), 5000);
        // A short registration with spaces around it is refused by the registration check.
        type(addCar, "City car", " DL3C ");
        AppDriver.idleUntil(() -> shows(addCar, addCar.getString(R.string.string_message_reg_no)), 5000);
        assertFalse(addCar.isFinishing());

        type(addCar, "City car", "DL3CAF0001");
        AppDriver.idleUntil(addCar::isFinishing, 10000);
        // On success the activity started next is ActivityHome.
        assertEquals(ActivityHome.class.getName(), shadowOf(addCar).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void garageShowsItsEmptyStateAndTakesFourCarsAtMost() throws Exception {
        String[] user = AppDriver.logIn(null);
        ActivityMyGarage garage = Robolectric.buildActivity(ActivityMyGarage.class).setup().get();
        // With no car the garage shows the empty message and offers its add button.
        AppDriver.idleUntil(() -> shows(garage, garage.getString(R.string.label_main_no_vehicle)), 10000);
        assertEquals(View.VISIBLE, garage.findViewById(R.id.id_button_submit).getVisibility());

        // Four cars are added on the backend, with registrations MH12AB0001 to MH12AB0004.
        for (int i = 1; i <= 4; i++)
            AppDriver.call("POST", "/public/vehicle/add", new JSONObject().put("Name", "Car " + i).put("Type", 1).put("Brand", "Tata")
                    .put("Model", "Nexon").put("RegNo", "MH12AB000" + i), user[1], user[2]);
        ActivityMyGarage full = Robolectric.buildActivity(ActivityMyGarage.class).setup().get();
        RecyclerView list = full.findViewById(R.id.id_recycler_view);
        AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000);
        // With four cars the add button is hidden and the empty message is gone.
        assertEquals(View.GONE, full.findViewById(R.id.id_button_submit).getVisibility());
        assertFalse(shows(full, full.getString(R.string.label_main_no_vehicle)));
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
