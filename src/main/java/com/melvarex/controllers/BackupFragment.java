/*
 * Lets the user pick an account to use as the backup mail address, and stores that choice. The
 * BackupView's config button calls pickUserAccount, which starts the account picker from the host
 * activity when Google Play Services is available. The result comes back through a delegate that
 * this fragment registers on MainActivity in onActivityCreated; the delegate saves the account
 * name in SecureDataHandler and shows it in the view. onCreateView must run before
 * onActivityCreated, because the latter writes the stored mail into the view the former creates.
 */
package com.melvarex.controllers;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Log;
import com.melvarex.views.plus.BackupView;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class BackupFragment extends Fragment {

    /**
     * Request code that tags the account picker launch, so the result delegate can recognise its
     * own reply among the activity's results.
     */
    private static final int ACTIVITY_RESULT_FROM_ACCOUNT_SELECTION = 610;

    private BackupView backupView;
    private SecureDataHandler secureDataHandler;

    // Backup view callbacks
    private BackupView.BackupViewCallback backupViewCallback = new BackupView.BackupViewCallback() {
        @Override
        public void onConfigMailButtonClicked() {
            pickUserAccount(getActivity());
        }
    };

    // Activity result delegate
    private MainActivity.ActivityResultDelegate activityResultDelegate = new MainActivity.ActivityResultDelegate() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == ACTIVITY_RESULT_FROM_ACCOUNT_SELECTION) {
                if (resultCode == Activity.RESULT_OK) {
                    // The account name is saved first and then shown, so the view displays what
                    // was stored.
                    secureDataHandler.setBackupMail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    backupView.setBackupMail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled picker is only logged, and the previously stored mail stays as
                    // it was.
                    Log.e("Error", "No account selected");
                }
            }

        }
    };

    // Helper methods
    private void pickUserAccount(Activity activity) {
        // The picker offers both the standard Google account type and the legacy IMAP type.
        String[] accountTypes = new String[]{"com.google", "com.google.android.legacyimap"};

        String prompt = getString(R.string.backup_description);

        // Arguments: no preselected account, no filter on allowed accounts, the two types, always
        // prompt even when only one account exists, the description string as the prompt text, and
        // no auth token type, required features or options for adding an account.
        Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, accountTypes, true, prompt,
                null, null, null);

        //Test if there's Google Play Services
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int googleApiState = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if(googleApiState == ConnectionResult.SUCCESS) {
            activity.startActivityForResult(intent, ACTIVITY_RESULT_FROM_ACCOUNT_SELECTION);
        } else {
            // When Play Services is missing or unusable, the library's error dialog is shown
            // instead of the picker; 100 is the request code that dialog uses for its own
            // resolution activity.
            googleApiAvailability.getErrorDialog(activity, googleApiState, 100).show();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Located here because getActivity() should not be called when the fragment is not attached to the activity
        if (isAdded()) {
            ((MainActivity)getActivity()).setActivityResultDelegate(activityResultDelegate);
        }

        // backupView already exists at this point because onCreateView runs earlier in the
        // fragment lifecycle.
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        backupView.setBackupMail(secureDataHandler.getBackupMail());

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        backupView = (BackupView)inflater.inflate(R.layout.backup_layout, container, false);
        backupView.setBackupViewCallback(backupViewCallback);

        return backupView;
    }
}
