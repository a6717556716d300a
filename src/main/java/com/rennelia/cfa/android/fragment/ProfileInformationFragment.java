/*
 * Shows the signed-in user's profile screen: the account and course details, the app version,
 * three legal-page links and a logout button. onCreateView inflates the layout, wires the three
 * links to this fragment's onClick, and sets up a confirmation dialog around the server logout.
 * onResume then calls setProfileInformation, which reads the user, course and schedule from
 * DataStore and fills the detail fields. setProfileInformation needs the view to exist, so it only
 * takes effect once onCreateView has run, which the fragment lifecycle guarantees before onResume.
 */
package com.rennelia.cfa.android.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.DateUtils;
import com.rennelia.cfa.android.utils.DummyUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The click listener is the fragment itself and tells the three legal links apart by view id.
 */
public class ProfileInformationFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; onClick dispatches on the clicked view's id rather than comparing
     * against these references.
     */
    private TextView termsConditions, termsUse, privacyPolicy;


    /**
     * Attaches an empty arguments bundle, so getArguments is non-null but carries no keys.
     */
    public static ProfileInformationFragment newInstance() {
        ProfileInformationFragment fragment = new ProfileInformationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made to the stored user or schedule elsewhere appear
        // when the user comes back to this screen.
        setProfileInformation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_profile_information, container, false);

        TextView versionTextView = layout.findViewById(R.id.textview_version);
        Button logoutButton = layout.findViewById(R.id.button_logout);

        //TERMS AND CONDITIONS TEXTVIEWS
        termsConditions = layout.findViewById(R.id.terms_conditions_txt);
        termsConditions.setOnClickListener(this);

        termsUse = layout.findViewById(R.id.terms_of_use_txt);
        termsUse.setOnClickListener(this);

        privacyPolicy = layout.findViewById(R.id.privacy_policy_txt);
        privacyPolicy.setOnClickListener(this);

        // "-" is what the user sees if the package lookup throws, because the exception is
        // swallowed.
        String version = "-";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ignored) {
        }
        // The version text comes from a formatted string resource, with the version name as its
        // argument.
        versionTextView.setText(getActivity().getResources().getString(R.string.version, version));
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to log out?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The first logout call gets a delegate and true; whichever way it
                                // ends, logout is called again with 200 on success or 0 on failure
                                // and a null delegate, so that overload learns the outcome through
                                // its status argument.
                                DataStore.getServerConnector().logout(getActivity(), new ServerDelegate<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        DataStore.getServerConnector().logout(getActivity(), 200, null);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        DataStore.getServerConnector().logout(getActivity(), 0, null);
                                    }
                                }, true);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        });


        return layout;
    }

    public void setProfileInformation() {
        // getView is null before onCreateView or after the view is destroyed; in that case nothing
        // is filled.
        if(getView() != null) {
            View yourDetailsLayout = getView().findViewById(R.id.layout_your_details);
            View courseDetailsLayout = getView().findViewById(R.id.layout_course_details);

            TextView textviewUsername = yourDetailsLayout.findViewById(R.id.textview_username);
            TextView textviewEmailAddress = yourDetailsLayout.findViewById(R.id.textview_email_address);
            TextView textviewLearningOption = courseDetailsLayout.findViewById(R.id.textview_learning_option);
            TextView textviewExamDate = courseDetailsLayout.findViewById(R.id.textview_exam_date);
            TextView textviewStartDate = courseDetailsLayout.findViewById(R.id.textview_start_date);
            TextView textviewEndDate = courseDetailsLayout.findViewById(R.id.textview_end_date);

            User user = DataStore.getUser();
            if(user != null) {
                textviewUsername.setText(user.getUserName());
                textviewEmailAddress.setText(user.getContactEmail());

                // The learning option is read from the user but shown only when a course is also
                // loaded.
                if(DataStore.getCourse() != null) {
                    textviewLearningOption.setText(user.getLearningOption());
                }
            }
            Schedule schedule = DataStore.getSchedule();
            if(schedule != null){
                // Schedule dates are expected as year-month-day text and are reformatted by
                // DateUtils.getddMMYYYY for display.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                try {
                    // Both dates are parsed before any field is set, so a parse failure leaves the
                    // formatted text unset and the catch block shows the raw strings.
                    start.setTime(sdf.parse(schedule.getStartDate()));
                    end.setTime(sdf.parse(schedule.getEndDate()));
                    String startDate = DateUtils.getddMMYYYY(start);
                    String endDate = DateUtils.getddMMYYYY(end);

                    textviewStartDate.setText(startDate);
                    textviewEndDate.setText(endDate);

                    // The exam date already arrives as a Calendar and needs no parsing; a null
                    // exam date leaves the field as it was.
                    Calendar examDate = schedule.getExamDate();
                    if (examDate != null) {
                        textviewExamDate.setText(DateUtils.getddMMYYYY(examDate));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // In this fallback the stored strings are shown unformatted and the exam date
                    // is not set.
                    textviewStartDate.setText(schedule.getStartDate());
                    textviewEndDate.setText(schedule.getEndDate());
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any view id other than the three links falls through and does nothing.
        switch (v.getId()) {
            case R.id.terms_conditions_txt:
                // Each link opens a fixed web page in the system browser through DummyUtils, not
                // inside the app.
                DummyUtils.openSystemBrowser(getContext(), "https://www.learning.example/course-terms-and-conditions");
                break;
            case R.id.terms_of_use_txt:
                DummyUtils.openSystemBrowser(getContext(), "https://www.group.example/termsofuse");
                break;
            case R.id.privacy_policy_txt:
                DummyUtils.openSystemBrowser(getContext(), "https://www.group.example/privacy");
                break;
        }


    }

}
