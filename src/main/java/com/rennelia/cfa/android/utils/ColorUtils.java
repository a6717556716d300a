/*
 * Maps each topic constant to a fixed, fully opaque color built with Color.argb, for views that
 * are colored by topic; each of the eleven TopicName constants has its own case.
 */
package com.rennelia.cfa.android.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Callers must turn a topic into one of these constants before asking for a color, because
     * there is no lookup by string here.
     */
    public enum TopicName {
        ETHICS_AND_PROFESSIONAL_STANDARDS,
        QUANTITATIVE_METHODS_1,
        FINANCIAL_REPORTING_AND_ANALYSIS,
        EQUITY,
        FIXED_INCOME,
        ALTERNATIVE_INVESTMENTS,
        QUANTITATIVE_METHODS_2,
        CORPORATE_FINANCE,
        DERIVATIVES,
        ECONOMICS,
        PORTFOLIO_MANAGEMENT
    }

    public static int getColor(TopicName topicName) {

        // This value is returned only if no case matches; every constant has a case, so a non-null
        // topic never gets it, and a null topic makes the switch throw NullPointerException.
        int color = 0xffff0000;

        switch (topicName) {
            case ETHICS_AND_PROFESSIONAL_STANDARDS:
                // An alpha of 255 makes every topic color fully opaque.
                color = Color.argb(255, 88, 184, 181);
                break;
            case QUANTITATIVE_METHODS_1:
                color = Color.argb(255, 202, 10, 55);
                break;
            case FINANCIAL_REPORTING_AND_ANALYSIS:
                color = Color.argb(255, 61, 41, 96);
                break;
            case EQUITY:
                color = Color.argb(255, 29, 29, 29);
                break;
            case FIXED_INCOME:
                color = Color.argb(255, 248, 196, 70);
                break;
            case ALTERNATIVE_INVESTMENTS:
                color = Color.argb(255, 71, 169, 222);
                break;
            case QUANTITATIVE_METHODS_2:
                color = Color.argb(255, 201, 24, 58);
                break;
            case CORPORATE_FINANCE:
                color = Color.argb(255, 16, 118, 128);
                break;
            case DERIVATIVES:
                color = Color.argb(255, 230, 58, 103);
                break;
            case ECONOMICS:
                color = Color.argb(255, 87, 156, 60);
                break;
            case PORTFOLIO_MANAGEMENT:
                color = Color.argb(255, 129, 174, 213);
                break;
            default:
                break;
        }
        return color;
    }
}
