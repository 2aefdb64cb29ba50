/*
 * Lets the user pick a country and returns it to the activity that started this one. onCreate
 * fills a RecyclerView with a CountryCodeAdapter that reports taps back here. onCountryClicked
 * puts the chosen Country in the result Intent under "countryExtra" and finishes, and the caller
 * reads it back with getCountry.
 */
package com.dorralio.livesafesdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.Country;
import com.dorralio.livesafesdk.common.ThemedActivity;

public class SelectCountryActivity extends ThemedActivity
        implements CountryCodeAdapter.CountryListener {

    /**
     * Reads the same "countryExtra" key that onCountryClicked writes.
     */
    public static Country getCountry(Intent intent) {
        return intent.getParcelableExtra("countryExtra");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ls_activity_select_country);
        RecyclerView countriesRecyclerView =
                (RecyclerView) findViewById(R.id.countriesRecyclerView);
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(this, this);
        countriesRecyclerView.setAdapter(countryCodeAdapter);
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public final void onCountryClicked(Country country) {
        Intent transferCountry = new Intent();
        transferCountry.putExtra("countryExtra", country);
        setResult(Activity.RESULT_OK, transferCountry);
        finish();
    }
}
