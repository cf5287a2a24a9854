// Stand-in for the Places SDK for Android (com.google.android.libraries.places) written for this app: a search field that resolves the typed text with android.location.Geocoder.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The field carries the app's id "places_autocomplete_search_input" when the app declares one. On
 * the search (or enter) key the text is geocoded off the main thread, and the first match becomes
 * the Place passed to onPlaceSelected, holding only the fields set with setPlaceFields.
 */
public class AutocompleteSupportFragment extends Fragment {
    private final List<Place.Field> placeFields = new ArrayList<>();
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        EditText input = new EditText(context);
        int id = context.getResources().getIdentifier("places_autocomplete_search_input", "id", context.getPackageName());
        if (id != 0) input.setId(id);
        input.setHint("Search");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Typing alone searches nothing; only the search key, the done key or enter runs a lookup.
        // The Places SDK differs: its field opens a list of predictions that updates as the user
        // types.
        input.setOnEditorActionListener((view, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
            search(context.getApplicationContext(), view.getText().toString().trim());
            return true;
        });
        return input;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        placeFields.clear();
        placeFields.addAll(fields);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(Context context, String text) {
        if (text.isEmpty()) return;
        if (!Places.isInitialized()) {
            deliver(null, new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized."));
            return;
        }
        if (!Geocoder.isPresent()) {
            deliver(null, new Status(CommonStatusCodes.API_NOT_CONNECTED, "No geocoder on this device."));
            return;
        }
        Locale locale = Places.getLocale() != null ? Places.getLocale() : Locale.getDefault();
        List<Place.Field> fields = new ArrayList<>(placeFields);
        Geocoder geocoder = new Geocoder(context, locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    resolved(text, found, fields);
                }

                @Override
                public void onError(String message) {
                    deliver(null, new Status(CommonStatusCodes.NETWORK_ERROR, message));
                }
            });
            return;
        }
        new Thread(() -> {
            try {
                resolved(text, geocoder.getFromLocationName(text, 1), fields);
            } catch (IOException | IllegalArgumentException e) {
                deliver(null, new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()));
            }
        }, "places-geocoder").start();
    }

    private void resolved(String text, List<Address> found, List<Place.Field> fields) {
        if (found == null || found.isEmpty()) {
            deliver(null, new Status(CommonStatusCodes.ERROR, "No place found for \"" + text + "\"."));
            return;
        }
        Address address = found.get(0);
        // The name is the geocoder's feature name, or the typed text when there is none, unlike
        // the Places SDK, where the name comes from the Places API for the prediction the user
        // chose.
        String name = address.getFeatureName() != null ? address.getFeatureName() : text;
        deliver(new Place(
                fields.contains(Place.Field.NAME) ? name : null,
                fields.contains(Place.Field.LAT_LNG) && address.hasLatitude() && address.hasLongitude()
                        ? new LatLng(address.getLatitude(), address.getLongitude()) : null), null);
    }

    private void deliver(Place place, Status error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (place != null) listener.onPlaceSelected(place);
            else listener.onError(error);
        });
    }
}
