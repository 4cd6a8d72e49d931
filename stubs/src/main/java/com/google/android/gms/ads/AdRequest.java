// Stand-in for Google Mobile Ads' AdRequest: targeting for one banner ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int GENDER_FEMALE = 2;
    private final int gender;

    private AdRequest(int gender) {
        this.gender = gender;
    }

    public static class Builder {
        private int gender;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(gender);
        }
    }
}
