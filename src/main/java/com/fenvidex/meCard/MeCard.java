/*
 * A plain holder that MeCardParser fills in by writing the package-private fields directly; every
 * text field starts as "", so the getters never return null.
 */
package com.fenvidex.meCard;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a MECARD: contact (see MeCardParser). Missing fields are "".
 */
public class MeCard {
    String surname = "";
    String name = "";
    String address = "";
    String email = "";
    String org = "";
    String url = "";
    String note = "";
    final List<String> telephones = new ArrayList<String>();

    public String getSurname() {
        return surname;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getOrg() {
        return org;
    }

    public String getUrl() {
        return url;
    }

    public String getNote() {
        return note;
    }

    /**
     * Returns the list itself, in the order the TEL fields appeared, so changes made through it
     * change the card.
     */
    public List<String> getTelephones() {
        return telephones;
    }
}
