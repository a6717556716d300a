/*
 * Holds the logged-in user's profile as mapped by Gson. The text getters for display fields
 * substitute "-" for a null or empty value, while courseId and erpToken are returned as stored,
 * null included. Unlike the other models here, it is not Parcelable.
 */
package com.rennelia.cfa.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {
    @Expose
    @SerializedName ("username")
    private String userName;
    @Expose
    @SerializedName ("first_name")
    private String firstName;
    @Expose
    @SerializedName ("last_name")
    private String lastName;
    @Expose
    @SerializedName ("mobile_phone")
    private String contactPhone;
    @Expose
    @SerializedName ("email")
    private String contactEmail;
    @Expose
    @SerializedName ("learning_option")
    private String learningOption;
    @Expose
    @SerializedName ("current_course_id")
    private String courseId;
    @Expose
    @SerializedName ("erp_token")
    private String erpToken;
    /**
     * Read from "is_demo_user"; the setter for it is named setDemo and the getter isDemo.
     */
    @Expose
    @SerializedName ("is_demo_user")
    private boolean isDemo;
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }
    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }
    public void setLearningOption(String learningOption) {
        this.learningOption = learningOption;
    }
    public void setDemo(boolean isDemo) {
        this.isDemo = isDemo;
    }
    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }
    public void setErpToken(String erpToken) {
        this.erpToken = erpToken;
    }

    /**
     * Returns "-" in place of null or "", so callers never get null here. A value of a single
     * space is returned as is, since only length is checked.
     */
    public String getUserName() {
        return userName != null && userName.length() > 0 ? userName : "-";
    }
    public String getFirstName() {
        return firstName != null && firstName.length() > 0 ? firstName : "-";
    }
    public String getLastName() {
        return lastName != null && lastName.length() > 0 ? lastName : "-";
    }
    public String getContactPhone() {
        return contactPhone != null && contactPhone.length() > 0 ? contactPhone : "-";
    }
    public String getContactEmail() {
        return contactEmail != null && contactEmail.length() > 0 ? contactEmail : "-";
    }
    public String getLearningOption() {
        return learningOption != null && learningOption.length() > 0 ? learningOption : "-";
    }
    public boolean isDemo() {
        return isDemo;
    }
    /**
     * There is no "-" fallback here: a missing course id is returned as null, and the same holds
     * for getErpToken.
     */
    public String getCourseId() {
        return courseId;
    }
    public String getErpToken() {
        return erpToken;
    }
}
