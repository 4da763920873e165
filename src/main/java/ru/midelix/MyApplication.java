/*
 * Application subclass that starts crash reporting with the listed report fields, then opens DB
 * with the application context and calls Orders.init, Notes.load and Stp.load, in that order.
 * onTerminate closes DB, but Android calls it only in emulated processes, never on production
 * devices.
 */
package ru.midelix;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import ru.midelix.classes.Stp;

@ReportsCrashes(
		customReportContent = {
				ReportField.APP_VERSION_NAME,
				ReportField.PACKAGE_NAME,
				ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL,
				ReportField.STACK_TRACE,
				ReportField.BRAND,
				ReportField.CRASH_CONFIGURATION,
				ReportField.DISPLAY,
				ReportField.CUSTOM_DATA,
		},
		formUri = "http://app.example/bugs.php")

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Started before any other setup, so a crash in the steps that follow can still be
		// reported.
		ACRA.init(this);
		DB.open(this.getApplicationContext());
		Orders.init();

		Notes.load();
		Stp.load(this.getApplicationContext());
	}

	public void clearAppData() {
		DB.close();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		clearAppData();
	}
}
