/*
 * Holds one person's name, address and contact fields as public mutable state, with helpers that
 * pick a name to show and test whether any direct contact channel is filled.
 */
package unnamed;

/**
 * Profile data with name and contact fields.
 */
public final class Profile {
    public int status;
    public String title;
    public String firstName;
    public String lastName;
    public String nickname;
    public String displayName;
    public int count;
    public String street;
    public String email;
    public String phone;
    public String fax;
    public String website;
    public int rank;
    public int rating;
    public boolean active;

    public Profile() {
        status = 14;
        title = "";
        firstName = "";
        lastName = "";
        nickname = "";
        displayName = "";
        count = 0;
        street = "";
        email = "";
        phone = "";
        fax = "";
        website = "";
        rating = 0;
        active = false;
    }

    /**
     * Returns the first non-empty value of displayName, nickname, firstName and lastName, in that
     * order, so a profile with only firstName set shows it; with none set the result is the empty
     * string, never null.
     */
    public final String getDisplayName() {
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        if (nickname != null && nickname.length() > 0) {
            return nickname;
        }
        if (firstName != null && firstName.length() > 0) {
            return firstName;
        }
        if (lastName != null && lastName.length() > 0) {
            return lastName;
        }
        return "";
    }

    /**
     * Only email, fax and phone count; street and website are ignored.
     */
    public final boolean hasContact() {
        if ((email != null && email.length() > 0)
            || (fax != null && fax.length() > 0)
            || (phone != null && phone.length() > 0)) {
            return true;
        }
        return false;
    }
}
