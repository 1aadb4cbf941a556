/*
 * Shows and saves the app's list preferences (sort order, video format and a hide flag) in the
 * default SharedPreferences, offers theme buttons, and links to other screens through tabs and an
 * options menu. onCreate loads the stored ints into two spinners and a checkbox. The save button
 * calls saveState, which writes the current widget state back and then opens Main. The seven theme
 * toggles act as one exclusive group by clearing all before checking the one pressed, and every
 * theme except theme 0 also opens the dialog built in showUpgrade.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Settings extends Activity {

  CheckBox chkHide;
  private Spinner chcSort, chcFormat;
  private SharedPreferences prefs;
  /**
   * Cached copies of the stored values: intSort and intFormat are spinner positions, and intHide
   * is 1 when checked and 0 otherwise.
   */
  private int intSort, intHide, intFormat;
  private static final String TAG = "Settings";
  RelativeLayout baselayout;
  /**
   * Holds the dialog built by the latest showUpgrade call, so that dialog's button listener can
   * dismiss it.
   */
  private AlertDialog myAlertDialog = null;
  /**
   * Kept mutually exclusive by clearThemeButtons followed by checking the pressed toggle.
   */
  private ToggleButton btnTheme0, btnTheme1, btnTheme2, btnTheme3, btnTheme4, btnTheme5, btnTheme6;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar

    Fabric.with(this, new Crashlytics());

    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // The layout must be set before setListeners and every findViewById below.
    setContentView(R.layout.settings);
    baselayout = (RelativeLayout) findViewById(R.id.baselayout);

    setListeners();

    /* Set up shared prefs */
    chkHide = (CheckBox) findViewById(R.id.chk_hide);

    btnTheme0 = (ToggleButton) findViewById(R.id.btnTheme0);
    btnTheme1 = (ToggleButton) findViewById(R.id.btnTheme1);
    btnTheme2 = (ToggleButton) findViewById(R.id.btnTheme2);
    btnTheme3 = (ToggleButton) findViewById(R.id.btnTheme3);
    btnTheme4 = (ToggleButton) findViewById(R.id.btnTheme4);
    btnTheme5 = (ToggleButton) findViewById(R.id.btnTheme5);
    btnTheme6 = (ToggleButton) findViewById(R.id.btnTheme6);

    // Defaults apply when a key was never saved: sort position 5, hide off and format position 0.
    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    intSort = prefs.getInt("sort", 5);
    intHide = prefs.getInt("hide", 0);
    intFormat = prefs.getInt("format", 0);

    TextView txtVersion = (TextView) findViewById(R.id.version);
    txtVersion.setText("Movie Collection Free version " + Main.VERSION);

    chcSort = (Spinner) findViewById(R.id.chcSort);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
      this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    chcSort.setAdapter(adapter);
    // The stored sort value is a spinner position, so e.g. 5 selects the sixth entry of
    // R.array.sort_prefs; reordering that array changes what saved values mean.
    chcSort.setSelection(intSort);

    // select the video format based upon the users preference saved in shared prefs.
    chcFormat = (Spinner) findViewById(R.id.format);
    ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
        this, R.array.formats, android.R.layout.simple_spinner_item);
    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    chcFormat.setAdapter(adapter2);
    // The saved format value likewise indexes R.array.formats by position.
    chcFormat.setSelection(intFormat);

    // Only the value 1 checks the box; 0 or any other value leaves it unchecked.
    if (intHide == 1) {
      chkHide.setChecked(true);
    }

    // mark background selected
    btnTheme0.setChecked(true);

    Button btnSaveSettings = (Button) findViewById(R.id.save_settings);
    btnSaveSettings.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // commit writes synchronously, so the new values are stored before Main starts; CLEAR_TOP
        // removes screens above an existing Main.
        saveState();
        Intent i2 = new Intent(Settings.this, Main.class);
        i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i2);
      }

    });

    // set up listener for theme changes
    btnTheme0.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Clearing every toggle first leaves only the pressed one checked.
        clearThemeButtons();
        btnTheme0.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_blue);
      }
    });
    btnTheme1.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        clearThemeButtons();
        btnTheme1.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_white);
        // Themes 1 to 6 change this screen's background and then open the upgrade dialog; theme 0
        // only changes the background.
        showUpgrade();
      }
    });
    btnTheme2.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        clearThemeButtons();
        btnTheme2.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_gray);
        showUpgrade();
      }
    });
    btnTheme3.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        clearThemeButtons();
        btnTheme3.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_green);
        showUpgrade();
      }
    });
    btnTheme4.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        clearThemeButtons();
        btnTheme4.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_purple);
        showUpgrade();
      }
    });
    btnTheme5.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        clearThemeButtons();
        btnTheme5.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_pink);
        showUpgrade();
      }
    });
    btnTheme6.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        clearThemeButtons();
        btnTheme6.setChecked(true);
        baselayout.setBackgroundResource(R.drawable.back_gradient_orange);
        showUpgrade();
      }

    });
  }

  /**
   * Unchecks all seven toggles; each theme listener checks its own toggle right after.
   */
  private void clearThemeButtons()
  {
    btnTheme0.setChecked(false);
    btnTheme1.setChecked(false);
    btnTheme2.setChecked(false);
    btnTheme3.setChecked(false);
    btnTheme4.setChecked(false);
    btnTheme5.setChecked(false);
    btnTheme6.setChecked(false);
  }

  private void showUpgrade()
  {
    // A new dialog is created on each call and replaces the previous reference in the field.
    myAlertDialog = new AlertDialog.Builder(this).create();
    myAlertDialog.setIcon(R.drawable.dialog);
    myAlertDialog.setTitle("Not Available in Free Version");
    myAlertDialog
      .setMessage("Selecting a new theme is not available in the free version of this app.\n\n"
                  + "Please purchase the full version to use this feature. "
                  + "(plus, the paid version has no ads!)\n\n"
                  + "Note: If you buy the full version, you don't need to re-enter your movies. "
                  + "Just backup your movies from the free version under Tools and restore them in the paid version.");
    // The positive button, labelled "No Thanks", only dismisses; the negative "More Info" button
    // opens the store listing through ACTION_VIEW on a market URI.
    myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks",
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (myAlertDialog.isShowing()) {
            myAlertDialog.dismiss();
          }
        } // end onClick
      });
    myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info",
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri
            .parse("market://details?id=com.syviza.movie"));
          startActivity(intent);
        } // end onCLick
      });
    myAlertDialog.show();
  }

  /**
   * Needs the layout in place; onCreate calls it right after setContentView.
   */
  private void setListeners() {
    TextView tab1 = (TextView) findViewById(R.id.tab1);
    tab1.setOnClickListener(onClickListener);
    TextView tab2 = (TextView) findViewById(R.id.tab2);
    tab2.setOnClickListener(onClickListener);
    TextView tab3 = (TextView) findViewById(R.id.tab3);
    tab3.setOnClickListener(onClickListener);
    TextView tab4 = (TextView) findViewById(R.id.tab4);
    tab4.setOnClickListener(onClickListener);
  }

  /**
   * tab1 returns to Main with CLEAR_TOP; the other tabs start their screen on top of this one
   * without clearing.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.tab1:
          Intent i1 = new Intent(Settings.this, Main.class);
          // setFlags replaces every flag, so it must come before addFlags, or CLEAR_TOP would be
          // lost.
          i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i1);
          break;
        case R.id.tab2:
          Intent i2 = new Intent(Settings.this, Search.class);
          i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i2);
          break;
        case R.id.tab3:
          Intent i3 = new Intent(Settings.this, Dashboard.class);
          i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i3);
          break;
        case R.id.tab4:
          Intent i4 = new Intent(Settings.this, Wishlist.class);
          i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i4);
          break;
      }
    }
  };

  // COMMIT APP SETTINGS TO PERSISTENT STORAGE.
  private void saveState() {
    // Reads the widgets at click time rather than the values loaded in onCreate, so whatever the
    // user changed on screen is what gets stored.
    SharedPreferences.Editor editor = prefs.edit();
    intSort = chcSort.getSelectedItemPosition();
    editor.putInt("sort", intSort);

    intFormat = chcFormat.getSelectedItemPosition();
    editor.putInt("format", intFormat);

    // The checkbox is saved as an int, 1 or 0, matching what onCreate reads back.
    if (chkHide.isChecked()) {
      intHide = 1;
    } else {
      intHide = 0;
    }
    editor.putInt("hide", intHide);

    // --commit all prefs
    editor.commit();
  }

  /**
   * Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on, so the two methods must
   * stay in step.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0 /* Menu.NONE*/, 0, 0, "Home");
    menu.add(0 /* Menu.NONE*/, 1, 0, "Settings");
    menu.add(0 /* Menu.NONE*/, 2, 0, "Exit");

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId())
    {
    case 0:
      Intent i1 = new Intent(this, Main.class);
      i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i1);
      return true;
    case 1:
      Intent i2 = new Intent(this, Settings.class);
      i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(i2);
      return true;
    // Exit starts Main with CLEAR_TOP and the "mode" extra set to "exit", then finishes this
    // screen so it does not stay on the stack.
    case 2:
      Intent i3 = new Intent(this, Main.class);
      i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      i3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      i3.putExtra("mode", "exit");
      startActivity(i3);
      finish(); // close the current activity
      return true;
    }

    // Unmatched ids return false so the platform can handle them.
    return false;
  }
}
