/*
 * Edits the display settings kept in the shared preferences file: onResume fills the fields from
 * the stored values and onPause writes them back, so the values are saved whenever this screen is
 * left rather than by a button. The flight display reads the same file and keys when it resumes.
 */
package uk.co.telvadex.flight_display_plus_britain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class options extends Activity implements DialogInterface.OnClickListener {
	EditText txtGround;
	EditText txtMagvar;
	EditText txtWindSpeed;
	EditText txtWindDir;
	CheckBox chkShowAtt;
	CheckBox chkShowRollScale;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up here are read only in onResume and onPause, which the lifecycle runs
        // after onCreate.
        setContentView(R.layout.options);
        txtGround = findViewById(R.id.editGround);
        txtMagvar = findViewById(R.id.editMagvar);
        chkShowAtt = findViewById(R.id.chkShowAtt);
        chkShowRollScale = findViewById(R.id.chkShowRollScale);

        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onResume() {
		SharedPreferences settings = getSharedPreferences(getString(R.string.settings_filename), MODE_PRIVATE);
		// Ground shows as a whole number, so a stored 123.6 appears as 124 and is saved back as
		// 124 on pause.
		txtGround.setText(new DecimalFormat("0").format(settings.getFloat("ground", 0)));
		// Magvar keeps one decimal, so 3.25 appears as 3.2 or 3.3 depending on rounding. It is
		// written with a dot whatever the locale, as Float.parseFloat reads it back on pause.
		txtMagvar.setText(new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(settings.getFloat("magvar", 0)));
		chkShowAtt.setChecked(settings.getBoolean("showAtt", true));
		chkShowRollScale.setChecked(settings.getBoolean("showRollScale", true));

		super.onResume();
	}

	@Override
	protected void onPause() {
		SharedPreferences settings = getSharedPreferences(getString(R.string.settings_filename), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Fields that don't hold a number keep their stored value
		try {
			editor.putFloat("ground", Float.parseFloat(txtGround.getText().toString()));
		} catch (NumberFormatException e) {
		}
		try {
			editor.putFloat("magvar", Float.parseFloat(txtMagvar.getText().toString()));
		} catch (NumberFormatException e) {
		}
		editor.putBoolean("showAtt", chkShowAtt.isChecked());
		editor.putBoolean("showRollScale", chkShowRollScale.isChecked());
		// commit stores the values synchronously, so they are in place before the flight display's
		// onResume reads them.
		editor.commit();
		
		super.onPause();
	}

	public void onClick(DialogInterface dialog, int which) {
		
	}
}
