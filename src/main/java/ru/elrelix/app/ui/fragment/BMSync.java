/*
 * Dialog that backs up and restores the app's SQLite database by copying the database file to or
 * from a BACKUP file in an Elrelix folder on external storage. onCreateView prepares the folder,
 * records in success whether it is there, shows the last export time from shared preferences and
 * wires the two buttons. Each button closes the database helper, copies the file with
 * FileUtils.copyFile and reports the outcome in an alert; a successful export also stores and
 * shows a new timestamp under the last_sync key.
 */
package ru.elrelix.app.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.elrelix.app.R;
import ru.elrelix.app.helper.ConstHelper;
import ru.elrelix.app.helper.DBHelper;
import ru.elrelix.app.helper.Helper;
import ru.elrelix.app.util.FileUtils;

public class BMSync extends DialogFragment {
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private Button btnImport, btnExport;
	private String dbUserId, prefLastSync;
	private String dbPath;
	/**
	 * True when the backup folder already existed or mkdirs created it; only export checks it.
	 */
	private boolean success;
	private SharedPreferences sp;
	private SharedPreferences.Editor ed;
	private TextView lastSync;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.TitledDialog);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		if (!Fabric.isInitialized()) {
			Fabric.with(getActivity(), new Crashlytics());
		}
		Answers.getInstance().logContentView(new ContentViewEvent()
				.putCustomAttribute("BMSync", "open"));

		dbHelper = new DBHelper(getActivity());
		// This handle is closed after each successful copy, while the helper is closed before the
		// copy.
		db = dbHelper.getWritableDatabase();

		sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
		ed = sp.edit();
		prefLastSync = sp.getString("last_sync", "");

		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Elrelix");
		success = true;
		if (!folder.exists()) {
			// mkdirs also creates missing parent folders; a false result makes every later export
			// report failure without copying.
			success = folder.mkdirs();
		}
		dbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Elrelix";

		sp = getActivity().getSharedPreferences(ConstHelper.PREFS_NAME, Context.MODE_PRIVATE);
		dbUserId = sp.getString("acc_user", "");
		getDialog().setTitle(R.string.backup);
		final View view = inflater.inflate(R.layout.fragment_bm_sync, null);
		btnImport = (Button) view.findViewById(R.id.btn_import);
		btnExport = (Button) view.findViewById(R.id.btn_export);
		lastSync = (TextView) view.findViewById(R.id.last_sync);
		// An empty string means no export was recorded yet, so the default text is shown instead.
		if (!prefLastSync.equals("")) {
			lastSync.setText(prefLastSync);
		}else{
			lastSync.setText(R.string.last_save_backup);
		}
		// ====================== ClickListener =========================================================================
		btnImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e("Import", "click");
				try {
					// Both buttons use the same fixed file, so each export overwrites the previous
					// backup and import restores whatever that file holds.
					importDatabase(dbPath + "/BACKUP");
				} catch (IOException e1) {
					// Copy errors are only logged; no alert is shown for them.
					e1.printStackTrace();
				}
			}
		});
		btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e("Export", "click");
				try {
					exportDatabase(dbPath + "/BACKUP");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		return view;
	}

	public boolean importDatabase(String dbPath) throws IOException {
		// Close the helper before the database file is replaced
		dbHelper.close();
		File newDb = new File(dbPath);
		// DBHelper.getDatabasePath gives the live database file, which the backup overwrites in
		// place.
		File oldDb = new File(DBHelper.getDatabasePath(getActivity()));
		Log.e("newDb", dbPath);
		Log.e("oldDb", DBHelper.getDatabasePath(getActivity()));
		// A missing backup file leaves the database untouched and returns false after an error
		// alert.
		if (newDb.exists()) {
			FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
			// Closed after the copy so this dialog keeps no open handle on the replaced file.
			db.close();
			Helper.Alert(getString(R.string.warning_backup), getString(R.string.successfully_restored_backup), getActivity());
			return true;
		} else {
			Helper.Alert(getString(R.string.error_backup), getString(R.string.cant_be_restored_backup), getActivity());
			Log.e("Import", "Fail");
			return false;
		}
	}

	public boolean exportDatabase(String dbPath) throws IOException {
		if (success) {
			// Close the helper before the database file is copied
			dbHelper.close();
			File newDb = new File(dbPath);
			File oldDb = new File(DBHelper.getDatabasePath(getActivity()));
			Log.e("newDb", dbPath);
			Log.e("oldDb", DBHelper.getDatabasePath(getActivity()));
			if (oldDb.exists()) {
				FileUtils.copyFile(new FileInputStream(oldDb), new FileOutputStream(newDb));
				db.close();
				// The pattern gives day.month.year hour:minute, the same text shown now and read
				// back from last_sync on the next open.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				String currentDateandTime = sdf.format(new Date());
				lastSync.setText(currentDateandTime);
				// commit writes synchronously, so the stored time is saved before the alert is
				// shown.
				ed.putString("last_sync", currentDateandTime).commit();
				Helper.Alert(getString(R.string.warning_backup), getString(R.string.successfully_saved_backup) + dbPath, getActivity());
				Log.e("Export", "Done");
				return true;
			} else {
				Helper.Alert(getString(R.string.error_backup), getString(R.string.cant_be_saved_backup), getActivity());
				Log.e("Export", "Fail");
			}
		} else {
			Helper.Alert(getString(R.string.error_backup), getString(R.string.cant_be_saved_backup), getActivity());
		}
		// Reached from both failure paths; only a completed copy returns true.
		return false;
	}
}
