/*
 * Holds a user's profile and gives labels for the two genders. The default constructor builds an
 * 18-year-old placeholder profile. getAge computes the age from dateOfBirth, not from the stored
 * deviceAge.
 */
package com.cynerix.ezio.model;

import android.content.Context;

import com.cynerix.ezio.util.AndUtils;

import java.util.Calendar;
import java.util.Date;

public class User {

    public static enum  Gender {
        MALE,
        FEMALE;
    }

    public static String stringFromGender(Gender gender, Context mcontext) {

        String str = "";
        return str;
    }


    /**
     * Any value other than FEMALE gives "Male", and that includes null.
     */
    public static String stringFromGender(Gender gender) {

        String str = "Male";
        if(gender==Gender.FEMALE)
            str = "Female";

        return str;
    }

    public int userID = 0;
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public Date dateOfBirth;
    public String picturePath;
    public int weight;
    public int height;
    public int deviceAge;
    public Gender gender = Gender.MALE;

    public User() {
        firstName = "";
        lastName = "";
        email = "";
        password = "";

        deviceAge = 18;
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // The birth date comes from AndUtils.getDateByInt, called with the current year minus
        // deviceAge and 1, 1. This keeps dateOfBirth in step with the default age of 18.
        dateOfBirth = AndUtils.getDateByInt(year - deviceAge, 1, 1);

        height = 160;
        weight = 45;
        picturePath = "";
    }

    /**
     * The age argument goes into deviceAge unchecked, so it can disagree with dateOfBirth.
     */
    public User(final String firstName, final String lastName, final String email, final String password, final Date dateOfBirth, final int age, final int weight, final int height, final Gender gender, final String picturePath) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;

        this.dateOfBirth = dateOfBirth;
        this.deviceAge = age;
        this.weight = weight;
        this.height = height;
        this.gender = gender;
        this.picturePath = picturePath;
    }

    /**
     * This reads dateOfBirth only, so deviceAge has no effect on the result.
     */
    public int getAge() {
        return AndUtils.getAge(dateOfBirth);
    }

}
