/*
 * Reads the bundled countries.json asset into a list of countries sorted by name, and shows each
 * one as a row with its name and phone code. The constructor parses and sorts the whole list once.
 * onCreateViewHolder inflates a row, and onBindViewHolder fills it and sets a click handler that
 * passes that row's Country to the CountryListener given at construction.
 */
package com.dorralio.livesafesdk.login;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.Country;
import com.dorralio.livesafesdk.utils.Assets;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class CountryCodeAdapter extends RecyclerView.Adapter {
    /**
     * Filled and sorted once, in the constructor; getItemCount counts a null list as empty.
     */
    private ArrayList<Country> countries;
    CountryListener countryListener;

    /**
     * Receives the Country of the tapped row; SelectCountryActivity implements it to return that
     * choice as its result.
     */
    interface CountryListener {
        void onCountryClicked(Country country);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCountry, tvCode;

        public ViewHolder(View v) {
            super(v);
            tvCountry = (TextView) v.findViewById(R.id.tvCountry);
            tvCode = (TextView) v.findViewById(R.id.tvCode);
        }
    }

    /**
     * Orders by countryname with String.compareTo, which compares UTF-16 code units and is
     * case-sensitive, so "Zambia" sorts before "albania".
     */
    public class AlphaCountrySort implements Comparator<Country> {
        @Override
        public int compare(Country lhs, Country rhs) {
            return lhs.countryname.compareTo(rhs.countryname);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ls_item_country, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder selfHolder = (ViewHolder) holder;
        // Each bind captures the Country for this position in a new click handler, so a recycled
        // row view reports the country it now shows.
        final Country country = countries.get(position);
        selfHolder.tvCountry.setText(country.countryname);
        selfHolder.tvCode.setText(country.phonecode);
        selfHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryListener.onCountryClicked(country);
            }
        });
    }

    @Override
    public final int getItemCount() {
        if (countries != null) {
            return countries.size();
        } else {
            return 0;
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public CountryCodeAdapter(Context context, CountryListener countryListener) {
        this.countryListener = countryListener;
        // The TypeToken keeps the generic List<Country> type at runtime, which Gson needs to build
        // Country objects rather than generic maps.
        final Type listType = new TypeToken<List<Country>>() {}.getType();
        final Gson gson = new Gson();
        countries = gson.fromJson(Assets.readFile(context, "countries.json"), listType);
        // Sorting before the adapter is attached means every position used by onBindViewHolder and
        // getItemId refers to alphabetical order.
        Collections.sort(countries, new AlphaCountrySort());
    }
}
