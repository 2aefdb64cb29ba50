package com.dorralio.livesafesdk.base;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorralio.livesafesdk.tip.TipType;
import com.dorralio.livesafesdk.utils.Prefs;

import java.util.List;

/**
 * The organization the user reports to, with the tip types it offers.
 */
public final class Organization {
    public int id;
    public String name;
    public Cartel cartel;

    /**
     * Every tip type of the organization, hidden ones included.
     */
    public List<TipType> allTipTypes;

    /**
     * The tip types shown to the user.
     */
    public List<TipType> eventTypes;

    /**
     * The group of organizations this one belongs to.
     */
    public static final class Cartel {
        public int id;
        public String name;
    }

    /**
     * @return the organization saved by saveOrg, or null when none was saved.
     */
    public static Organization getSavedOrg(Context context) {
        String json = Prefs.with(context).read("Organization");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // This plain Gson reads the fields by reflection, so both tip type lists come back exactly
        // as saved.
        return new Gson().fromJson(json, Organization.class);
    }

    public static void saveOrg(Context context, Organization organization) {
        // A null organization is written as the JSON text "null", which getSavedOrg reads back as
        // null.
        Prefs.with(context).write("Organization", new Gson().toJson(organization));
    }
}
