/*
 * Shows an indeterminate progress dialog whose message is stored in the fragment's arguments. The
 * fragment must be built through newInstance so that the arguments exist when onCreateDialog reads
 * them.
 */
package com.teltafen.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog with a message, shown while a background step runs.
 */
public class ProgressInfoFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    /**
     * Arguments are restored when the system recreates the fragment, so the message survives
     * rotation. A plain field would not.
     */
    public static ProgressInfoFragment newInstance(String message) {
        ProgressInfoFragment fragment = new ProgressInfoFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Reads the message back under the same key that newInstance used.
        dialog.setMessage(getArguments().getString(MESSAGE));
        // Indeterminate, so the dialog shows activity without a progress value.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
