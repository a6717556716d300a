/*
 * Holds the logged-in user, the current course and schedule, and the choice between the live and
 * offline server connectors for the whole process. A lazily created single instance keeps this
 * state, and static methods read and write it. setOnlineMode swaps the connector and then tells
 * every registered OnlineListener, AtomUpdater first. The network-error flag lives in a static
 * field outside the instance.
 */
package com.rennelia.cfa.android.utils;

import android.content.Context;

import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.StudySession;
import com.rennelia.cfa.android.model.Topic;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerConnector;
import com.rennelia.cfa.android.server.live.LiveServerConnector;
import com.rennelia.cfa.android.server.offline.OfflineServerConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataStore {
    private static final String TAG = DataStore.class.getSimpleName();

    /**
     * Created on first use by getSharedInstance and replaced wholesale by init, which drops the
     * stored user, course and schedule and any listeners added since.
     */
    private static DataStore dataStore;

    private List<OnlineListener> onlineListeners = new ArrayList<>();

    private LiveServerConnector liveServerConnector = new LiveServerConnector();
    private OfflineServerConnector offlineServerConnector = new OfflineServerConnector();
    private ServerConnector serverConnector;

    /**
     * Static rather than per instance, so its value survives init(), and it starts as true.
     */
    private static boolean noNetworkOrServerError = true;

    private User user;
    private Course course;
    private Schedule schedule;

    public static DataStore getSharedInstance() {
        if (dataStore == null) {
            dataStore = new DataStore();
        }
        return dataStore;
    }

    private DataStore() {
        // A new instance always starts online, and AtomUpdater is the first listener, so it is
        // notified before any listener added later.
        serverConnector = liveServerConnector;
        onlineListeners.add(AtomUpdater.getSharedInstance());
    }

    public static void init() {
        dataStore = new DataStore();
    }

    public static void setUser(User user) {
        // A null user is ignored, so the previous user stays stored.
        if (user != null) {
            getSharedInstance().user = user;
        }
    }

    public static ServerConnector getServerConnector() {
        return getSharedInstance().serverConnector;
    }

    public static OfflineServerConnector getOfflineServerConnector() {
        return getSharedInstance().offlineServerConnector;
    }

    public static LiveServerConnector getLiveServerConnector() {
        return getSharedInstance().liveServerConnector;
    }

    public static User getUser() {
        return getSharedInstance().user;
    }

    public static Course getCourse() {
        return getSharedInstance().course;
    }

    public static Schedule getSchedule() {
        return getSharedInstance().schedule;
    }

    public static void setCourse(Course course) {
        getSharedInstance().course = course;
        // Filters the given course in place: topics with a null or empty short name are removed,
        // and in each remaining topic every reading whose type is "test" is dropped. A null course
        // is stored and then throws NullPointerException here, and the topic and reading lists
        // must support Iterator.remove.
        for ( Iterator<Topic> iterator = course.getTopics().iterator(); iterator.hasNext(); ) {
            Topic topic = iterator.next();
            if (topic.getShortName() == null || topic.getShortName().equals("")) {
                iterator.remove();
            } else {
                for ( StudySession studySession : topic.getStudySessions()) {
                    for (Iterator<Reading> readingIterator = studySession.getReadings().iterator(); readingIterator.hasNext();) {
                        Reading reading = readingIterator.next();
                        if ("test".equals(reading.getType())) {
                            readingIterator.remove();
                        }
                    }
                }
            }
        }
    }

    public static void setSchedule(Schedule schedule) {
        getSharedInstance().schedule = schedule;
        // Sorting changes the passed schedule itself, and a null schedule is stored and then
        // throws NullPointerException here.
        getSharedInstance().schedule.sortByStartDate();
    }

    public static void setOnlineMode(boolean onlineMode, Context context) {
        // Asking for the mode already in effect does nothing, so listeners hear only real
        // transitions.
        if (onlineMode != isOnlineMode()) {
            getSharedInstance().serverConnector = onlineMode ? getSharedInstance().liveServerConnector : getSharedInstance().offlineServerConnector;

            for (OnlineListener listener : getSharedInstance().onlineListeners) {
                if (onlineMode) {
                    listener.nowOnline(context);
                } else {
                    listener.nowOffline(context);
                }
            }
        }
    }

    public static boolean isOnlineMode() {
        // Online mode is not stored on its own; it is read from which connector is active.
        return getServerConnector() instanceof LiveServerConnector;
    }

    public static void setNoNetworkOrServerError(boolean noNetworkOrServer) {
        DataStore.noNetworkOrServerError = noNetworkOrServer;
    }

    public static boolean noNetworkOrServerError() {
        return noNetworkOrServerError;
    }

    public interface OnlineListener {
        void nowOffline(Context context);
        void nowOnline(Context context);
    }

    public static void addListener(OnlineListener listener) {
        // There is no duplicate check, so adding the same listener twice notifies it twice, and
        // removeListener removes one occurrence per call.
        getSharedInstance().onlineListeners.add(listener);
    }

    public static void removeListener(OnlineListener listener) {
        if (getSharedInstance().onlineListeners.contains(listener)) {
            getSharedInstance().onlineListeners.remove(listener);
        }
    }
}
