/*
 * Shows, for one tracked account chosen in a spinner, the accounts stored as its unfollowings, and
 * lets the user clear that stored list or unfollow every entry. onCreate finds the views and, when
 * storage permission is missing on API 23 or later, asks for it; init then runs either at once or
 * from onRequestPermissionsResult once the permission is granted. init fills the parallel
 * usernames and userIds lists from the tracker, wires the buttons and the spinner, and binds the
 * first account's list. setEmptyText switches between the list and the empty message, and the
 * adapter also calls it.
 */
package me.tellano.followers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.util.ArrayList;

import me.tellano.main.InstaXtreme;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UnfollowingActivity extends Activity {

    /**
     * Parallel to userIds: index i of both lists is the same tracked account, and spinner
     * positions are these same indices.
     */
    private ArrayList<String> usernames = new ArrayList<>();
    private ArrayList<String> userIds = new ArrayList<>();
    private TextView emptyText;
    private RecyclerView unfollowingsList;
    private Spinner usersSpinner;
    private Button clearButton;
    private Button unfollowAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(InstaXtreme.getLayoutEz("unfollowings_act"));
        emptyText = findViewById(InstaXtreme.getIdEz("empty_text"));
        unfollowingsList = findViewById(InstaXtreme.getIdEz("unfollowings_list"));
        unfollowingsList.setLayoutManager(new LinearLayoutManager(this));
        usersSpinner = findViewById(InstaXtreme.getIdEz("users_spinner"));
        if (InstaXtreme.IsBlackTheme)
            ViewCompat.setBackgroundTintList(usersSpinner, ColorStateList.valueOf(InstaXtreme.getColorEz("white")));
        clearButton = findViewById(InstaXtreme.getIdEz("clear"));
        unfollowAllButton = findViewById(InstaXtreme.getIdEz("unfollow_all"));
        // Runtime permission requests exist only from API 23 (M), so on older versions init runs
        // at once; the request code 322 is not read back when the result arrives.
        if (InstaXtreme.hasNotStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 322);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, matching the single permission requested; an empty result
        // array, which Android delivers when the request is interrupted, counts as denied and init
        // does not run.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            Toast.makeText(this, InstaXtreme.getStringEz("permission_error"), Toast.LENGTH_SHORT).show();
        }
    }

    private void init() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored file is named by the selected account's id, an underscore, then the
                // tracker service's unfollowings file name; deleting it only hides the adapter on
                // screen, which keeps its rows.
                File destFile = new File(Tracker.listFolder, userIds.get(usersSpinner.getSelectedItemPosition()) + "_" + TrackerService.unfollowingsFilename);
                if (destFile.exists()) {
                    destFile.delete();
                    setEmptyText(true);
                }
            }
        });
        unfollowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Null until an account with a non-empty stored list has been bound, so the button
                // does nothing before that.
                UnfollowingsAdapter adapter = (UnfollowingsAdapter) unfollowingsList.getAdapter();
                if (adapter != null)
                    adapter.unfollowAll();
            }
        });
        try {
            // Each element is a JSON object whose user_info entry holds the account's name and id.
            JSONArray usersArray = Tracker.getUserArray();
            for (Object object : usersArray) {
                JSONUserHelper userHelper = new JSONUserHelper(((JSONObject) object).get("user_info"));
                usernames.add(userHelper.getUsername());
                userIds.add(userHelper.getId());
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, usernames);
            usersSpinner.setAdapter(spinnerAdapter);
            usersSpinner.setSelection(0);
            usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A null or empty stored list shows the empty message and leaves the previous
                    // adapter in place, only hidden.
                    String userId = userIds.get(position);
                    JSONArray unfollowersArray = Tracker.getUnfollowersList(userId);
                    if (unfollowersArray == null || unfollowersArray.isEmpty()) {
                        setEmptyText(true);
                    } else {
                        setEmptyText(false);
                        // Passing true recycles the previous adapter's rows into the shared pool,
                        // so the new list reuses them and binds each one afresh.
                        unfollowingsList.swapAdapter(new UnfollowingsAdapter(unfollowersArray, userId, UnfollowingActivity.this), true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The first account is bound at once; with no tracked accounts, get(0) throws and the
            // catch below only prints the trace.
            String userId = userIds.get(0);
            JSONArray unfollowersArray = Tracker.getUnfollowersList(userId);
            if (unfollowersArray == null || unfollowersArray.isEmpty()) {
                setEmptyText(true);
            } else {
                setEmptyText(false);
                unfollowingsList.setAdapter(new UnfollowingsAdapter(unfollowersArray, userId, this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private so the adapter can call it after its last row is removed; true hides the
     * list and shows the message, false does the reverse.
     */
    void setEmptyText(boolean isVisible) {
        if (isVisible) {
            unfollowingsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            unfollowingsList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

}
