// Stand-in for the WebEngage SDK, which no registry here serves: keeps the push registration id it is given.
package com.webengage.sdk.android;

public class WebEngage {
    private static final WebEngage INSTANCE = new WebEngage();
    private String registrationID;

    public static WebEngage get() {
        return INSTANCE;
    }

    public void setRegistrationID(String registrationID) {
        // Only stores it; the WebEngage SDK registers it remotely.
        this.registrationID = registrationID;
    }

    public String getRegistrationID() {
        return registrationID;
    }
}
