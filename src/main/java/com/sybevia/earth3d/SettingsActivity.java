/*
 * Settings screen that mirrors checkbox and seek bar widgets into the private "earth3d"
 * preferences, edits three time offset parameters held by AppThread, and saves or loads numbered
 * state files. onCreate runs initSettings, which builds the id-to-key map and fills the widgets,
 * then bindButtons, which finds the save and load buttons by name and wires the time offset
 * controls. The checkbox and seek bar handlers write preferences through that map. Each time
 * offset has its own step, which the divide and multiply buttons scale by ten and the minus and
 * plus buttons subtract or add. A slot file holds scale, lighting and the AppThread state string,
 * and loading it writes them back.
 */
package com.sybevia.earth3d;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import activity.BaseActivity;

public class SettingsActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    private View settingsView;
    private View debugView;
    private View statesView;
    /**
     * Maps widget ids to preference keys; handlers skip widgets with no entry, and save and load
     * reuse the scale and lighting keys from it.
     */
    private SparseArray<String> prefKeys;
    /**
     * Display only: updateTimeFields writes into these, and typed text is never read back.
     */
    private EditText hoursEdit;
    private EditText daysEdit;
    private EditText monthsEdit;
    /**
     * Steps start at 1 and change only by factors of ten, e.g. one divide gives 0.1 and two give
     * 0.01; they are not stored and return to 1 whenever the activity is recreated.
     */
    private float hoursStep = 1.0f;
    private float daysStep = 1.0f;
    private float monthsStep = 1.0f;

    // Saved states live in the app's external files dir as state.001, state.002, ...
    private String stateFilePath(int i) {
        // %03d pads to three digits, e.g. slot 7 gives state.007, while slot 1000 gives
        // state.1000.
        return getExternalFilesDir(null) + String.format("/state.%03d", i);
    }

    private void initSettings() {
        // Every read and write in this activity uses this private "earth3d" file, not the default
        // preferences that AnalyticsTracker uses for its user id.
        SharedPreferences sharedPreferences = getSharedPreferences("earth3d", MODE_PRIVATE);
        this.prefKeys = new SparseArray<>();
        this.prefKeys.put(R.id.enableLighting, "LightingEnabled");
        this.prefKeys.put(R.id.rotationSpeed, "RotationSpeed");
        this.prefKeys.put(R.id.scale, "Scale");
        this.prefKeys.put(R.id.gyroFactor, "GyroFactor");
        this.prefKeys.put(R.id.dbgLIghtingAllowed, "LightingAllowed");
        this.prefKeys.put(R.id.dbgEnableScattering, "ScatteringEnabled");
        this.prefKeys.put(R.id.dbgEnableBump, "BumpEnabled");
        this.prefKeys.put(R.id.dbgStarsCount, "StarsCount");
        this.prefKeys.put(R.id.dbgDetailedSun, "DetailedSun");
        this.prefKeys.put(R.id.dbgUseDefaults, "UseDefaultSettings");
        int[] checkBoxIds = new int[]{R.id.enableLighting, R.id.dbgLIghtingAllowed, R.id.dbgEnableScattering, R.id.dbgEnableBump, R.id.dbgDetailedSun, R.id.dbgUseDefaults};
        // A checkbox whose key was never stored starts checked.
        for (int id : checkBoxIds) {
            ((CheckBox) findViewById(id)).setChecked(sharedPreferences.getBoolean(this.prefKeys.get(id), true));
        }
        for (int id : new int[]{R.id.rotationSpeed, R.id.scale, R.id.gyroFactor, R.id.dbgStarsCount}) {
            // The listener is attached before setProgress, so if the stored value differs from the
            // bar's current progress, onProgressChanged runs and commits that value again.
            SeekBar seekBar = findViewById(id);
            seekBar.setOnSeekBarChangeListener(this);
            // A seek bar whose key was never stored starts at 50.
            seekBar.setProgress(sharedPreferences.getInt(this.prefKeys.get(id), 50));
            int color = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
            // SRC_IN tints only the progress drawable with the primary color.
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        this.debugView = findViewById(R.id.debugView);
        this.statesView = findViewById(R.id.statesView);
        this.settingsView = findViewById(R.id.settingsView);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.versionText)).setText(String.format(getString(R.string.version_string), packageInfo.versionName, packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version text keeps whatever the layout gave it.
            e.printStackTrace();
        }
    }

    // Binds the numbered save/load buttons (save1, save2, ... / load1, load2, ...) until no more ids exist.
    private void bindButtons() {
        int loadSlot = 1;
        int saveSlot = 1;
        while (true) {
            // getIdentifier returns 0 for an unknown name, so the first missing number ends the
            // scan; with save1, save2 and save4, only the first two get listeners.
            int identifier = getResources().getIdentifier("save" + saveSlot, "id", getPackageName());
            if (identifier == 0) {
                break;
            }
            // A copy for the listener, because saveSlot keeps changing after the listener is created.
            final int slot = saveSlot;
            findViewById(identifier).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SettingsActivity.this.saveStateSlot(slot, view);
                }
            });
            saveSlot++;
        }
        // The load scan counts on its own, so save and load buttons need not come in equal
        // numbers.
        while (true) {
            int identifier = getResources().getIdentifier("load" + loadSlot, "id", getPackageName());
            if (identifier != 0) {
                final int slot = loadSlot;
                findViewById(identifier).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.loadStateSlot(slot, view);
                    }
                });
                loadSlot++;
            } else {
                // Reached once the load scan ends; the time fields are only looked up here, so
                // updateTimeFields cannot run before bindButtons.
                this.hoursEdit = findViewById(R.id.hours);
                this.daysEdit = findViewById(R.id.days);
                this.monthsEdit = findViewById(R.id.months);
                updateTimeFields();
                // Each time unit has four buttons by suffix: 1 divides its step, 2 multiplies it,
                // 3 subtracts it from the offset, 4 adds it.
                findViewById(R.id.hours1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.divideHoursStep(view);
                    }
                });
                findViewById(R.id.hours2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.multiplyHoursStep(view);
                    }
                });
                findViewById(R.id.hours3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.decreaseHours(view);
                    }
                });
                findViewById(R.id.hours4).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.increaseHours(view);
                    }
                });
                findViewById(R.id.days1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.divideDaysStep(view);
                    }
                });
                findViewById(R.id.days2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.multiplyDaysStep(view);
                    }
                });
                findViewById(R.id.days3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.decreaseDays(view);
                    }
                });
                findViewById(R.id.days4).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.increaseDays(view);
                    }
                });
                findViewById(R.id.months1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.divideMonthsStep(view);
                    }
                });
                findViewById(R.id.months2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.multiplyMonthsStep(view);
                    }
                });
                findViewById(R.id.months3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.decreaseMonths(view);
                    }
                });
                findViewById(R.id.months4).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SettingsActivity.this.increaseMonths(view);
                    }
                });
                // The only way out of the loop once all buttons are bound.
                return;
            }
        }
    }

    private void saveStateSlot(int slot, View view) {
        // The clicked view is not used; only the slot number matters.
        saveState(slot);
    }

    private void loadStateSlot(int slot, View view) {
        loadState(slot);
    }

    private void divideMonthsStep(View view) {
        // Only the step changes; the offset and its field stay as they are until plus or minus is
        // pressed.
        this.monthsStep /= 10.0f;
    }

    private void multiplyMonthsStep(View view) {
        this.monthsStep *= 10.0f;
    }

    private void decreaseMonths(View view) {
        // Reads the current AppThread value and writes the result back, e.g. 2.0 months with a
        // step of 0.5 becomes 1.5; the fields are refreshed afterwards.
        AppThread.getInstance().setParameter("TimeOffset.Months", AppThread.getInstance().getParameter("TimeOffset.Months") - this.monthsStep);
        updateTimeFields();
    }

    private void increaseMonths(View view) {
        AppThread.getInstance().setParameter("TimeOffset.Months", AppThread.getInstance().getParameter("TimeOffset.Months") + this.monthsStep);
        updateTimeFields();
    }

    private void divideHoursStep(View view) {
        this.hoursStep /= 10.0f;
    }

    private void multiplyHoursStep(View view) {
        this.hoursStep *= 10.0f;
    }

    private void decreaseHours(View view) {
        // Same read, adjust, write and refresh pattern as the month buttons, using hoursStep.
        AppThread.getInstance().setParameter("TimeOffset.Hours", AppThread.getInstance().getParameter("TimeOffset.Hours") - this.hoursStep);
        updateTimeFields();
    }

    private void increaseHours(View view) {
        AppThread.getInstance().setParameter("TimeOffset.Hours", AppThread.getInstance().getParameter("TimeOffset.Hours") + this.hoursStep);
        updateTimeFields();
    }

    private void divideDaysStep(View view) {
        this.daysStep /= 10.0f;
    }

    private void multiplyDaysStep(View view) {
        this.daysStep *= 10.0f;
    }

    private void decreaseDays(View view) {
        // Same pattern again, using daysStep.
        AppThread.getInstance().setParameter("TimeOffset.Days", AppThread.getInstance().getParameter("TimeOffset.Days") - this.daysStep);
        updateTimeFields();
    }

    private void increaseDays(View view) {
        AppThread.getInstance().setParameter("TimeOffset.Days", AppThread.getInstance().getParameter("TimeOffset.Days") + this.daysStep);
        updateTimeFields();
    }

    private void loadState(int slot) {
        Log.i("SettingsActivity", "loadState: " + slot);
        // Fields are read in exactly the order saveState writes them, so a change to one layout
        // needs the same change to the other.
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(new File(stateFilePath(slot))))) {
            float hours = dataInputStream.readFloat();
            float days = dataInputStream.readFloat();
            float months = dataInputStream.readFloat();
            int scale = dataInputStream.readInt();
            boolean lighting = dataInputStream.readBoolean();
            // Everything after the fixed fields is taken as the state string, sized by
            // available().
            byte[] state = new byte[dataInputStream.available()];
            dataInputStream.read(state, 0, state.length);
            Log.i("SettingsActivity", "lighting: " + lighting);
            Log.i("SettingsActivity", "scale: " + scale);
            SharedPreferences.Editor edit = getSharedPreferences("earth3d", MODE_PRIVATE).edit();
            // Only lighting and scale go to preferences; the time offsets go to AppThread.
            edit.putBoolean(this.prefKeys.get(R.id.enableLighting), lighting);
            edit.putInt(this.prefKeys.get(R.id.scale), scale);
            // commit writes synchronously, so the values are stored before the AppThread
            // parameters change.
            edit.commit();
            AppThread.getInstance().setParameter("TimeOffset.Hours", hours);
            AppThread.getInstance().setParameter("TimeOffset.Days", days);
            AppThread.getInstance().setParameter("TimeOffset.Months", months);
            // Any exception, such as a missing slot file or a truncated one, is logged and ends
            // the load, so later steps do not run.
            AppThread.getInstance().restoreAppState(new String(state));
            // Shows the offsets that were just loaded.
            updateTimeFields();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Intent buildMarketIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // These flags open the target in a separate task and keep it out of this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    // File layout: three time offset floats, scale int, lighting flag, then the app state string.
    private void saveState(int slot) {
        String stateFilePath = stateFilePath(slot);
        Log.i("SettingsActivity", "saveState: " + stateFilePath);
        SharedPreferences sharedPreferences = getSharedPreferences("earth3d", MODE_PRIVATE);
        // FileOutputStream replaces any existing file for the slot.
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(new File(stateFilePath)))) {
            // The three leading floats are written as 0.0f, so loading this slot sets each time
            // offset to zero.
            dataOutputStream.writeFloat(0.0f);
            dataOutputStream.writeFloat(0.0f);
            dataOutputStream.writeFloat(0.0f);
            // Scale and lighting are read with the same defaults initSettings uses, 50 and true.
            dataOutputStream.writeInt(sharedPreferences.getInt(this.prefKeys.get(R.id.scale), 50));
            dataOutputStream.writeBoolean(sharedPreferences.getBoolean(this.prefKeys.get(R.id.enableLighting), true));
            // writeBytes stores the low eight bits of each char, one byte per char; loadState
            // rebuilds the string from those bytes.
            dataOutputStream.writeBytes(AppThread.getInstance().getAppState());
            dataOutputStream.flush();
        } catch (Exception e) {
            // A failed write is only logged; try-with-resources still closes the stream, and any
            // bytes already written stay in the file.
            e.printStackTrace();
        }
    }

    private void updateTimeFields() {
        // %f prints six decimals in the default locale, e.g. 1.5 shows as 1.500000.
        this.hoursEdit.setText(String.format("%f", AppThread.getInstance().getParameter("TimeOffset.Hours")));
        this.daysEdit.setText(String.format("%f", AppThread.getInstance().getParameter("TimeOffset.Days")));
        this.monthsEdit.setText(String.format("%f", AppThread.getInstance().getParameter("TimeOffset.Months")));
    }

    private void showSettingsView() {
        // Only the settings panel shows when the screen opens.
        this.settingsView.setVisibility(View.VISIBLE);
        this.debugView.setVisibility(View.GONE);
        this.statesView.setVisibility(View.GONE);
    }

    public void onCheckBoxClicked(View view) {
        CheckBox checkBox = (CheckBox) view;
        // Checkbox ids not in prefKeys are ignored; a mapped one is stored right away with commit.
        String key = this.prefKeys.get(checkBox.getId());
        if (key != null) {
            SharedPreferences.Editor edit = getSharedPreferences("earth3d", MODE_PRIVATE).edit();
            edit.putBoolean(key, checkBox.isChecked());
            edit.commit();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initSettings and bindButtons look up views, and
        // initSettings sets settingsView, which showSettingsView needs.
        setContentView(R.layout.activity_settings);
        initSettings();
        bindButtons();
        showSettingsView();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // In landscape, adjust the logo and settings panel layout.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            // The cast requires settingsView's parent to be a ConstraintLayout that also holds
            // logoImage.
            ConstraintLayout constraintLayout = (ConstraintLayout) this.settingsView.getParent();
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.constrainWidth(R.id.logoImage, 500);
            constraintSet.constrainWidth(R.id.settingsView, 500);
            constraintSet.applyTo(constraintLayout);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SharedPreferences.Editor edit = getSharedPreferences("earth3d", MODE_PRIVATE).edit();
        String key = this.prefKeys.get(seekBar.getId());
        if (key != null) {
            edit.putInt(key, progress);
            edit.commit();
        }
    }

    /**
     * Tries the market scheme first and, if no activity can handle it, opens the store's web page
     * instead.
     */
    public void rateApp(View view) {
        try {
            startActivity(buildMarketIntent("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(buildMarketIntent("https://play.google.com/store/apps/details"));
        }
    }
}
