package com.qualeren.TemperatureMonitoring;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference that stores its value as an int,
 * as the settings are read with getInt. An empty entry leaves the value as it was.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return Integer.toString(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        return value != null && !value.isEmpty() && persistInt(Integer.parseInt(value));
    }
}
